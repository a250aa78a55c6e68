/*
 * A serializable value object: every field except the requestor ID is fixed at construction, and
 * the message identifier is a random UUID made once per instance. Clones are shallow, so all
 * copies of one original share its identifier, time and message. Each copy gets its own requestor
 * ID, through setPrRequestorID or getCloneUsingMessageIdentifier.
 */
package com.lanritec.belvarex.session.internal.mgmt;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * A request to terminate requestor sessions, as the cluster pulse carries it and the termination
 * cache keeps it: when it was issued, by whom, for which tenant, the message the affected users
 * see, the action, and the identifier under which that message is found. Each affected requestor
 * gets a clone with its own requestor ID and the same message identifier.
 * Only java.lang and java.util types are held: the pulse message is read with that allow-list.
 */
public class PRRequestorInfoForTermination implements Serializable, Cloneable
{
  private static final long serialVersionUID = 1L;

  /**
   * The only mutable field; it stays null until setPrRequestorID or getCloneUsingMessageIdentifier
   * assigns it.
   */
  private String mPrRequestorID;
  private final Date mTerminationReqTime;
  private final String mSourceOperatorID;
  private final String mTenantID;
  private final String mTerminationMessage;
  private final String mAction;
  private final String mMessageIdentifier;

  public PRRequestorInfoForTermination(Date aTerminationReqTime, String aSourceOperatorID, String aTenantID,
                                       String aTerminationMessage, String aAction)
  {
    mTerminationReqTime = aTerminationReqTime;
    mSourceOperatorID = aSourceOperatorID;
    mTenantID = aTenantID;
    mTerminationMessage = aTerminationMessage;
    mAction = aAction;
    // Generated here and never passed in, so two separately constructed requests never share an
    // identifier, while clones always do.
    mMessageIdentifier = UUID.randomUUID().toString();
  }

  /**
   * A copy for another requestor of the same request (same message identifier).
   */
  public PRRequestorInfoForTermination getClone()
  {
    try
    {
      // Object.clone copies fields shallowly: the Date object is shared between copies, not
      // duplicated.
      return (PRRequestorInfoForTermination) clone();
    }
    catch (CloneNotSupportedException e)
    {
      // The class implements Cloneable, so Object.clone does not throw here; the unchecked wrap
      // only meets the checked signature.
      throw new IllegalStateException(e);
    }
  }

  /**
   * A copy keyed by the message identifier in place of a requestor ID, under which the cache
   * finds the message without knowing the requestor.
   */
  public PRRequestorInfoForTermination getCloneUsingMessageIdentifier()
  {
    PRRequestorInfoForTermination copy = getClone();
    // The new ID is set on the copy, so the original keeps its own requestor ID.
    copy.mPrRequestorID = mMessageIdentifier;
    return copy;
  }

  public String getPrRequestorID()
  {
    return mPrRequestorID;
  }

  public void setPrRequestorID(String aPrRequestorID)
  {
    mPrRequestorID = aPrRequestorID;
  }

  public Date getTerminationReqTime()
  {
    return mTerminationReqTime;
  }

  public String getSourceOperatorID()
  {
    return mSourceOperatorID;
  }

  public String getTenantID()
  {
    return mTenantID;
  }

  public String getTerminationMessage()
  {
    return mTerminationMessage;
  }

  public String getAction()
  {
    return mAction;
  }

  public String getMessageIdentifier()
  {
    return mMessageIdentifier;
  }

  /**
   * Milliseconds since the termination was requested.
   */
  public long getRequestLife()
  {
    // Current time minus the request time: a request made 90 seconds ago gives 90000. A null
    // request time throws NullPointerException here.
    return System.currentTimeMillis() - mTerminationReqTime.getTime();
  }
}
