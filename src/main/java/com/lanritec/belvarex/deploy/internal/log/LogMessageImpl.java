/*
 * Holds one immutable snapshot of a log's status, percent complete and error text. LogBase builds
 * a fresh instance on every state change and hands it to its listeners and to getLogMessage
 * callers. Equality and hashing both depend on all three fields.
 */
package com.lanritec.belvarex.deploy.internal.log;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.LogMessage;

import java.io.Serializable;

/**
 * Default implementation of LogMessage
 * 
 */
public class LogMessageImpl implements LogMessage, Serializable
{

  @SuppressWarnings("hiding")
  private static final long serialVersionUID = 1L;

  @SuppressWarnings("hiding")
  private static final String VERSION = ModuleVersion.register("$Id: LogMessageImpl.java 122400 2015-01-29 20:54:43Z devuser $");

  private final static LogHelper oLog = new LogHelper(LogMessageImpl.class);

  /**
   * message status
   */
  private final StatusMessage mStatus;

  /**
   * move completion as a number between 0 and 100
   */
  private final float mPercentComplete;

  /**
   * message and or error message
   */
  private final String mErrorMessage;

  public LogMessageImpl(StatusMessage status, float percentComplete)
  {
    // Delegates with an empty error message, which stores the same value that a null message does.
    this(status, percentComplete, "");
  }

  public LogMessageImpl(StatusMessage status, float percentComplete, String errorMessage)
  {
    // Because status is never null, equals can call mStatus.equals without a null check.
    if (status == null) {
      throw new IllegalArgumentException("Log Messages cannot have a null status");
    }

    mStatus = status;
    mPercentComplete = percentComplete;
    // Null becomes "", so equals can dereference mErrorMessage and toString never prints null.
    mErrorMessage = errorMessage == null ? "" : errorMessage;
  }

  @Override
  public StatusMessage getStatus()
  {
    return mStatus;
  }

  @Override
  public float getPercentComplete()
  {
    return mPercentComplete;
  }

  @Override
  public String getErrorMessage()
  {
    return mErrorMessage;
  }

  @Override
  public String toString()
  {
    return "Status = " + mStatus + " % = " + mPercentComplete + " error message = "
        + mErrorMessage;
  }

  @Override
  public int hashCode()
  {
    // Hashing the toString text ties the hash to the same status, percent and message that equals
    // compares.
    return toString().hashCode();
  }

  @Override
  public boolean equals(Object aObj)
  {
    boolean retval = false;
    if (aObj != null) {
      if (aObj instanceof LogMessageImpl) {
        LogMessageImpl other = (LogMessageImpl) aObj;
        // Percent is compared exactly, so 50.0 and 50.01 give unequal messages even when status
        // and text match.
        retval = other.mErrorMessage.equals(mErrorMessage) && other.mPercentComplete == mPercentComplete
            && other.mStatus.equals(mStatus);
      }
    }

    return retval;
  }

}
