/*
 * Lets only one thread at a time process a given request key, and lets later callers skip the work
 * once it has succeeded. Each key maps to a RequestToken that holds a lock and a status of
 * pending, true or false. handleRequest returns true to the caller that registers a fresh token
 * and leaves that token locked. That caller must then call noteRequestStatus, which unregisters
 * the token, records the outcome and unlocks it. Callers that were blocked on the lock then return
 * false on success, or retry registration with a new token on failure.
 */
package com.lanritec.belvarex.priv.web;

import com.lanritec.jsr166backport.java.util.concurrent.locks.ReentrantLock;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ProcessingValve
{
   private static final String VERSION = ModuleVersion.register("$Id: ProcessingValve.java 31 2009-06-24 13:38:04Z builduser $");
   static final LogHelper oLog = new LogHelper(ProcessingValve.class);
   
   /**
    * Maps each key to the token of its request in progress; an entry exists only between
    * registration and noteRequestStatus.
    */
   private Map mCurrentRequests = Collections.synchronizedMap(new HashMap());

   public boolean handleRequest(String aRequest)
   {
      /* Attempt to register, waiting on other returned requests (if dups asynchronous),  
         and getting any valued saved, then re-attempting registration. */
      
      for ( boolean bAttemptRegistration = true; bAttemptRegistration; bAttemptRegistration = true )
      {
         bAttemptRegistration = false;
         RequestToken rtHandle = getToken(aRequest, true);
         rtHandle.lock();
         
         // A fresh token has no status yet, so this caller becomes the owner and keeps the lock
         // until noteRequestStatus.
         if ( ! rtHandle.isJobCompleted() )
         {
            return (true);  // this is the first; process it...
         }

         if ( rtHandle.getJobStatus() )   // previous request was successful...
         {
            rtHandle.unlock();
            return (false);  // don't bother processing...
         }
         
         // The earlier run failed and its token was already removed from the map, so the next pass
         // registers a new token, and only one retrying thread gets to own it.
         rtHandle.unlock();
      }

      return(true);
   }
   


   
   public void waitOnPendingRequests(String aRequest)
   {
      boolean bDone = false;
            
      do
      {
         // Blocks on the owner's lock. It ends once the key is no longer registered or its token
         // carries a status.
         RequestToken rtHandle = getToken(aRequest, false);

         if ( rtHandle == null )
         {
            bDone = true;
         }
         else
         {
            rtHandle.lock();
            bDone = rtHandle.isJobCompleted();
            rtHandle.unlock();
         }
         
      } while ( !bDone );

      return;
   }

   public void noteRequestStatus(String aRequest, boolean aIsComplete)
   {
       /* Note the pending request token that this job has concluded
        * and with what disposition. Release resource owner thread  
        * to continue (if any). By default any owners that waiting 
        * will continue after obtaining access to lock.
        */

       RequestToken rtHandle = releaseToken(aRequest);
       
       // The token is removed from the map before it is unlocked, so threads arriving after this
       // call create a new token. The status is set before the unlock, so threads waiting on the
       // lock see it. This must run on the thread that got true from handleRequest, since it
       // releases the lock that thread took.
       if ( rtHandle != null )
       {
          rtHandle.setJobCompleted(aIsComplete);
          rtHandle.unlock();//Signals any other threads requiring access
       }
       else  
       {
          // Reached when the key was never registered or its status was already noted.
          throw new IllegalStateException("Attempting to resolve request \"" + aRequest + "\" with status \"" + aIsComplete + "\" when no such request is registered");          
       }
   }  
   
   /**
    * Synchronized on the valve so that the lookup and the insert happen as one step, and two
    * threads never create separate tokens for the same key.
    */
   private synchronized RequestToken getToken(String aKey, boolean aCreateIfNeeded)
   {
      RequestToken rtHandle = (RequestToken)mCurrentRequests.get(aKey);
      
      if ( ( rtHandle == null ) && ( aCreateIfNeeded ) )
      {
         rtHandle=new RequestToken();
         
         mCurrentRequests.put(aKey, rtHandle);
      }
      
      return(rtHandle);
   }
   
   private synchronized RequestToken releaseToken(String aKey)
   {
      RequestToken rtHandle = (RequestToken)mCurrentRequests.remove(aKey);
      return(rtHandle);
   }
   
   //-------------------------------------------------------
   //-------------------------------------------------------
   // Associated inner class.
   //-------------------------------------------------------
   //-------------------------------------------------------
   
   private class RequestToken
   {
      protected RequestToken()
      {
         //cstor
      }
      
      private ReentrantLock mLock = new ReentrantLock();
      /**
       * Holds null while the job is pending, then TRUE or FALSE for its outcome.
       */
      private Boolean mJobCompleted = null;
      
      protected void lock()
      {
         boolean bLockAcquired = false;
         do
         {
            mLock.lock();
            bLockAcquired=true;
         } while ( ! bLockAcquired );
      }
      
      protected void unlock()
      {
         mLock.unlock();
      }
      
      protected void setJobCompleted(boolean aValue)
      {
         synchronized (this)
         {
           mJobCompleted = aValue ? Boolean.TRUE : Boolean.FALSE;
         }
      }
      
      protected boolean isJobCompleted()
      {
         synchronized (this)
         {
           return (mJobCompleted!=null);
         }
      }
      
      protected boolean getJobStatus()
      {
         synchronized (this)
         {
            if ( mJobCompleted == null )
            {
               throw (new IllegalStateException("job has not yet completed."));
            }
            
            return mJobCompleted.booleanValue();
         }
      }
   }
}
