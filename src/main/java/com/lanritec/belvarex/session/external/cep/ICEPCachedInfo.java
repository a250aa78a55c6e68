/*
 * Contract for event evaluation over cached data: one method works from a previous evaluation
 * context, the other from a new one.
 */
package com.lanritec.belvarex.session.external.cep;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

public interface ICEPCachedInfo
{

  static final String VERSION = ModuleVersion.register("$Id: ICEPCachedInfo.java 28680 2012-06-04 11:39:03Z DevFoxtrot $");

  void performEventEvaluation(ClipboardPage previousEvaluateContext, final IPRThread iCurrentThread);
  /**
   * insertBoundaryMarker lets the caller choose per call whether a boundary marker is inserted.
   */
  void handleEventProcessing(final ClipboardPage iNewEvaluateContext, final IPRThread iCurrentThread, boolean insertBoundaryMarker);
}
