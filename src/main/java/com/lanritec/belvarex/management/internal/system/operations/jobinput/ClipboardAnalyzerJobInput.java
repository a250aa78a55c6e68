/*
 * Serializable job input holding one requestor id, fixed at construction, for a job that looks
 * into that requestor's clipboard on the node where it runs.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobinput;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Input of a job that looks into the clipboard of one requestor of the node it runs on: the
 * requestor's id.
 */
public class ClipboardAnalyzerJobInput extends SystemOperationsJobInput
{
  private static final String VERSION = ModuleVersion.register("$Id$");
  private static final long serialVersionUID = 1L;

  private final String mRequestorId;

  public ClipboardAnalyzerJobInput(String aRequestorId)
  {
    mRequestorId = aRequestorId;
  }

  public String getRequestorId()
  {
    return mRequestorId;
  }

  @Override
  public String toString()
  {
    // Renders as "RequestorId:" followed by the id. String concatenation prints a null id as text,
    // giving "RequestorId:null".
    return "RequestorId:" + mRequestorId;
  }
}
