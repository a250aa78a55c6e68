package com.lanritec.belvarex.priv.runtime.packaging;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A centralized manager to manage all Recorders which can be used to record and fetch data during analysis phase for a BLOB.
 */
public interface IRecordManager {

  /**
   * Computed once, when the interface is first initialized.
   */
  public static final String VERSION = ModuleVersion
      .register("$Id: IRecordManager.java 0 2019-10-10 14:59:49Z - $");

  /**
   * Each getter returns a raw IRecorder, so the record and result types are unchecked at the call
   * site.
   */
  public IRecorder getParagraphRecorder();

  public IRecorder getReportDefinitionRecorder();

  public IRecorder getMessageRecorder();
}
