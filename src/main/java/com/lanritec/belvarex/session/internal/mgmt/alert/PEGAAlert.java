/*
 * Defines an alert that sends itself to an ILogHelper. The default single-argument overload passes
 * no throwable and no trace list, and sets both include flags to false.
 */
package com.lanritec.belvarex.session.internal.mgmt.alert;

import com.lanritec.belvarex.priv.ILogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

public interface PEGAAlert {

  String VERSION = ModuleVersion.register("$Id: PEGAAlert.java Duct Tape$");

  void submitToLogger(ILogHelper oLog, Throwable throwable, List<List> traceList, boolean includeThisTraceList, boolean includeThisPalStat);

  default void submitToLogger(ILogHelper oLog){
    submitToLogger(oLog, null, null, false, false);
  }



}
