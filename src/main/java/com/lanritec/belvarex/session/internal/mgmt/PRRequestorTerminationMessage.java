/*
 * Pairs a list of operator IDs with one termination request. The request is built by setReqInfo
 * from its parts, so each call creates a new request object with a new message identifier.
 */
package com.lanritec.belvarex.session.internal.mgmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The pulse message of a requestor termination: the operators whose sessions are affected and
 * the request itself. Serialized into the pulse's parameters; only java.lang and java.util types
 * besides the two termination classes are held.
 */
public class PRRequestorTerminationMessage implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Declared as ArrayList, a serializable type. It starts empty, so getLstOperatorIDs never
   * returns null before a set.
   */
  private ArrayList<String> mLstOperatorIDs = new ArrayList<String>();
  private PRRequestorInfoForTermination mReqInfo;

  public List<String> getLstOperatorIDs()
  {
    // Returns the live list, so changes made by the caller change this message.
    return mLstOperatorIDs;
  }

  public void setLstOperatorIDs(List<String> aOperatorIDs)
  {
    // Copies the argument, so later changes to the caller's list do not reach the message; a null
    // argument throws.
    mLstOperatorIDs = new ArrayList<String>(aOperatorIDs);
  }

  public PRRequestorInfoForTermination getReqInfo()
  {
    // Null until setReqInfo has been called.
    return mReqInfo;
  }

  public void setReqInfo(Date aTerminationReqTime, String aSourceOperatorID, String aTenantID,
                         String aTerminationMessage, String aAction)
  {
    mReqInfo = new PRRequestorInfoForTermination(aTerminationReqTime, aSourceOperatorID, aTenantID,
                                                 aTerminationMessage, aAction);
  }
}
