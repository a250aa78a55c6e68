/*
 * Serializable job input carrying a single requestor id or key. It is set once in the constructor
 * and read through getRequestorId, and unlike ClipboardAnalyzerJobInput it keeps the default
 * toString.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobinput;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Job input which consists of a single requestor id (or, for the jobs that look a requestor up by
 * it, the key that identifies the requestor).
 */
public class RequestorIdJobInput extends SystemOperationsJobInput {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final long serialVersionUID = 1L;

  private final String mRequestorId;

  public RequestorIdJobInput(String aRequestorId) {
    mRequestorId = aRequestorId;
  }

  public String getRequestorId() {
    return mRequestorId;
  }
}
