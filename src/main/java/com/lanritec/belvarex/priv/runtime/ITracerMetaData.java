package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 * Tracer metadata of generated Java; provides a snapshot of the local variables.
 * 
 * <!-- REGISTER_VERSION --><br>
 * $Id: ITracerMetaData.java 28678 2012-06-04 11:27:29Z $
 */
public interface ITracerMetaData extends GeneratedJava
{
  /**
   * Holds the value ModuleVersion.register returns for this file's revision string, registered
   * when the interface is initialized.
   */
  static final String VERSION = ModuleVersion.register("$Id: ITracerMetaData.java 28678 2012-06-04 11:27:29Z DevUserJ $");

  /**
   * Marker stored in place of a null local variable in the snapshot. Compare against this
   * constant, not against null.
   */
  String LV_NULL_VALUE = "#pz#null-value#";

  /**
   * Returns the local variables as a StringMap. A null value shows up as LV_NULL_VALUE.
   */
  public StringMap snapshotLocalVariables();

}
