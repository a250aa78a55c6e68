/*
 * Carries one browser request to an asynchronous service, from the time it is made until the
 * services manager reports its outcome. The identity, the channel, the data page and the cancel
 * flag are fixed at construction. The service input data, the execution status and the error are
 * filled in later through setters. ServiceRequestBundle.onNotify writes the status and error when
 * the service reports back, and isErroredOut reads only the status.
 */
package com.lanritec.belvarex.nonblockingui;

import com.lanritec.belvarex.exec.external.async.AsyncServiceInputData;
import com.lanritec.belvarex.exec.external.async.ExecutionState;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * One request of a browser to an asynchronous service (a channel such as an asynchronous data
 * page or activity): who asks (requestor and thread), which service and with what data, and the
 * state of its execution as the services manager reports it back, with the error when it failed.
 * A cancel request asks the service to stop instead.
 */
public class ServiceRequest
{
  private static final String VERSION = ModuleVersion.register("$Id: ServiceRequest.java $");

  /**
   * Fixed for the life of the request; the bundle uses this id as its map key.
   */
  private final String mId;
  private final String mRequestorID;
  private final String mThreadId;
  private final String mChannel;
  private final ClipboardPage mDataPage;
  private final boolean mCancelRequest;
  /**
   * Stays null until setAsyncServiceInputData is called.
   */
  private AsyncServiceInputData mAsyncServiceInputData;
  /**
   * Every request starts as NOT_STARTED until a status is set.
   */
  private ExecutionState.EXECUTION_STATUS mStatus = ExecutionState.EXECUTION_STATUS.NOT_STARTED;
  /**
   * Stays null unless a failure is reported with an error.
   */
  private Throwable mServiceError;

  /**
   * Takes the values as given; nulls are not rejected.
   */
  public ServiceRequest(String aId, String aRequestorID, String aThreadId, String aChannel, ClipboardPage aDataPage,
    boolean aCancelRequest)
  {
    mId = aId;
    mRequestorID = aRequestorID;
    mThreadId = aThreadId;
    mChannel = aChannel;
    mDataPage = aDataPage;
    mCancelRequest = aCancelRequest;
  }

  /** The id of the service (its subscription) that the browser uses. */
  public String getId()
  {
    return mId;
  }

  public String getRequestorID()
  {
    return mRequestorID;
  }

  public String getThreadId()
  {
    return mThreadId;
  }

  /** The name of the asynchronous service the request is for. */
  public String getChannel()
  {
    return mChannel;
  }

  /** The page with the request's data, as the browser sent it. */
  public ClipboardPage getDataPage()
  {
    return mDataPage;
  }

  public boolean isCancelRequest()
  {
    return mCancelRequest;
  }

  public AsyncServiceInputData getAsyncServiceInputData()
  {
    return mAsyncServiceInputData;
  }

  public void setAsyncServiceInputData(AsyncServiceInputData aAsyncServiceInputData)
  {
    mAsyncServiceInputData = aAsyncServiceInputData;
  }

  public ExecutionState.EXECUTION_STATUS getStatus()
  {
    return mStatus;
  }

  /**
   * Replaces the status with no check on the order of transitions.
   */
  public void setStatus(ExecutionState.EXECUTION_STATUS aStatus)
  {
    mStatus = aStatus;
  }

  public Throwable getServiceError()
  {
    return mServiceError;
  }

  /**
   * The error is kept even if the status is later changed away from ERRORED_OUT.
   */
  public void setServiceError(Throwable aServiceError)
  {
    mServiceError = aServiceError;
  }

  /** Whether the service failed for this request. */
  public boolean isErroredOut()
  {
    // Depends only on the status: a request with a stored error but another status returns false.
    return mStatus == ExecutionState.EXECUTION_STATUS.ERRORED_OUT;
  }

  @Override
  public String toString()
  {
    // The ", cancel" part appears only for cancel requests, so the string tells the two kinds
    // apart.
    return "ServiceRequest[" + mChannel + " " + mId + ", requestor " + mRequestorID + ", " + mStatus
      + (mCancelRequest ? ", cancel" : "") + "]";
  }
}
