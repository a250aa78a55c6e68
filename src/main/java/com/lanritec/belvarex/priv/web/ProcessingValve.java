package com.lanritec.belvarex.priv.web;

import edu.emory.mathcs.backport.java.util.concurrent.locks.ReentrantLock;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements a processing valve to prevent two threads from performing the same
 *  operation on a single resource - the first active requestor will perform the
 *  work, the second will wait for the first's result instead of doing the work
 *  itself.
 * 
 */
public class ProcessingValve
{
  // Borrowed copyright
  public static final String COPYRIGHT =  "Copyright (c) 2005  Acme Software Ltd.";

  // Revision history
  public static final String VERSION = ModuleVersion.register("$Id: ProcessingValve.java 0 2019-10-10 14:59:52Z - $");

  static final LogHelper oLog = new LogHelper(ProcessingValve.class);
  
  /**
   * Maps request ID to token; a token is present only while a job is in progress.
   */
  private Map mCurrentRequests;
    
  /**
   * Instantiate an ProcessingValve
   */
  public ProcessingValve()
  {
    mCurrentRequests = Collections.synchronizedMap(new HashMap());
  }

  /**
   * Determine whether or not the specified shared resource is currently being
   *  processed, and if not, mark it as "processing".
   * If the resource is currently being processed, the active request is
   *  allowed to complete, and the value from that request is returned.
   * @param aRequest The ID of the jobn being processed - this must be a String
   *  according to the current implementation, since it is used as a Map key.
   * @return A boolean value whether or not the work needs to be done by the
   *  current requestor.  Possible return values:
   *    true  - this requestor should proceed with the actual work
   *    false - some other thread has already completed this work successfully,
   *              and thus it does not need to be performed
   */
  public boolean handleRequest(String aRequest)
  {
    // Loops until it either holds an uncompleted token or sees a successful result.
    for (boolean bAttemptRegistration = true;
            bAttemptRegistration;)
    {
      bAttemptRegistration = false;
      
      RequestToken rtHandle = getToken(aRequest, true);
      // Blocks here while another thread holds this token, i.e. while its job is running.
      rtHandle.lock();
      
      // ---- vv encapsulated Critical Code Section vv ----------------------------
       if (!rtHandle.isJobCompleted())
      {
        // No requestor has handled this token; keep it locked for this
        //  requestor, which now does the work.
        return true;
      }
      else
      {
        // The requestor has already dealt with this, so politely unlock the
        //  token and return the previous value.
        if (rtHandle.getJobStatus() == true)
        {
          // We've completed successfully, so no processing is needed.
          rtHandle.unlock();
          // The token was removed from the map when its result was noted, so a retry creates a new
          // one.
          return false;
        }
        else // false
        {
          // The requestor's job status indicates that it _has not_ completed
          //  whatever work it was supposed to do, so a retry is in order.
          bAttemptRegistration = true;
        }
      }
      // After a failed job the lock is released and a fresh token is registered on the next pass.
      rtHandle.unlock();
      // ---- ^^ encapsulated Critical Code Section ^^ ----------------------------
    }
    // Unreachable in practice; the loop only exits through its returns.
    return true;
  }
    
  /**
   * Wait for any/all pending operations associated with the specified request
   *  to complete before returning control to the caller.
   * If there are no pending operations, this method will return immediately.
   * @param aRequest The ID of the job to wait on - this must be a String type
   *  according to the current implementation, since it is used as a Map key.
   */
  public void waitOnPendingRequests(String aRequest)
  {
    boolean bDone = false;
    do
    {
      // Busy-polls without sleeping until no token exists or the current token is completed.
      RequestToken rtHandle = getToken(aRequest, false);
      if (rtHandle == null)
      {
        bDone = true;
      }
      else
      {
        rtHandle.lock();
        bDone = rtHandle.isJobCompleted();
        rtHandle.unlock();
      } 
    } while (!bDone);
  }
  
  /**
   * Indicate to the ProcessingValve whether the previous job being performed
   *  by the specified requestor has completed successfully or unsuccessfully.
   * IMPORTANT: The value resolved by this method will be returned verbatim to
   *  any/all threads which had previously indicated the same Requestor in a
   *  call to handleRequest() and detected a collision.  Thus, if the value
   *  is set to FALSE, the requestor will need to resubmit it's request.
   * @param aRequest The ID of the job which is being registered finished -
   *  this must be a String according to the current implementation, since it is
   *  used as a Map key.
   * @param aIsComplete Whether the job has completed successfully (true) or
   *  unsuccessfully (false).
   * @throws IllegalStateException if noteRequestStatus is called without an open connection.
   */
  public void noteRequestStatus(String aRequest, boolean aIsComplete)
  {
    // Release the token, record the result and unlock it so that the
    //  requestors waiting on it can read the result.
        RequestToken rtHandle = releaseToken(aRequest);
    // Only the thread that got true from handleRequest still holds this lock, so it must be the
    // one that calls this method.
    if (rtHandle != null)
    {
      rtHandle.setJobCompleted(aIsComplete);
      // Unlocking after setting the result lets waiting threads read it; removing the token first
      // makes later requests start new work.
      rtHandle.unlock();
    }
    else
      throw new IllegalStateException("Attempting to resolve request \"" + aRequest +
                                      "\" with status \"" + aIsComplete + "\" when " +
                                      "no such request is registered");
  }

  /**
   * Get the specified RequestToken if it (still) exists, and optionally create
   *  it if needed.
   */
  private synchronized RequestToken getToken(String aKey, boolean aCreateIfNeeded)
  {
    RequestToken rtHandle = (RequestToken)mCurrentRequests.get(aKey);
    // Creation and lookup run under the valve's monitor, so two callers never create two tokens
    // for one key.
    if ((rtHandle == null) &&
         aCreateIfNeeded)
    {
      rtHandle = new RequestToken();
      mCurrentRequests.put(aKey, rtHandle);
      // Leave locking up to the caller
    }
    return rtHandle;
  }
  
  /**
   * Release the specified RequestToken from ownership by the ProcessingValve.
   */
  private synchronized RequestToken releaseToken(String aKey)
  {
    return (RequestToken)mCurrentRequests.remove(aKey);
  }
  
  /**
   * RequestToken is a pseudo Request; this internal class is used for memory-
   *  resident signalling across multiple threads.
   */
  private class RequestToken
  {
    protected RequestToken()
    {
    }
    
    private ReentrantLock mLock = new ReentrantLock();
    /**
     * Null means the job is in progress; TRUE or FALSE records its outcome.
     */
    private Boolean mJobCompleted = null;
    
    protected void lock()
    {
       boolean bLockAcquired = false;
      do
      {
        // ReentrantLock.lock blocks until acquired, so this loop runs once.
        mLock.lock();
        bLockAcquired = true;
      } while (!bLockAcquired);
    }
    
    protected void unlock()
    {
      mLock.unlock();
    }
    
    protected void setJobCompleted(boolean aValue)
    {
      synchronized(this)
      {
        mJobCompleted = aValue ? Boolean.TRUE : Boolean.FALSE;
      }
    }
    
    protected boolean isJobCompleted()
    {
      synchronized(this)
      {
        return (mJobCompleted != null);
      }
    }
    
    protected boolean getJobStatus()
    {
      synchronized(this)
      {
        if (mJobCompleted != null)
          return mJobCompleted.booleanValue();
        // Callers must check isJobCompleted first.
        throw new IllegalStateException("job has not yet completed.");
      }
    }
  }
}
