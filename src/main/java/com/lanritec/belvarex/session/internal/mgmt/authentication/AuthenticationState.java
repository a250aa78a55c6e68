package com.lanritec.belvarex.session.internal.mgmt.authentication;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.authentication.AuthenticationTimeoutHandler;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticationState;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Internal implementation for the IAuthenticationState
 *
 */
public class AuthenticationState implements IAuthenticationState
{

   /**
    * VERSION is a variable that is updated by the source control system with the latest
    * version number information
    */
   @SuppressWarnings("all")
   private static final String VERSION = ModuleVersion.register("$Id: $");

   /**
    * State codes held in mState; NOT_INITIALIZED is the value before any authentication attempt
    * and after reset().
    */
   public static final int NOT_INITIALIZED = -1;
   public static final int NOT_AUTHENTICATED = 0;
   public static final int AUTHENTICATED = 1;
   public static final int TIMED_OUT = 2;

   /**
    * Sentinel next-timeout value meaning "time out now". It must be non-zero because 0 means "no
    * timeout" in isTimedOut; setTimeout never overwrites it.
    */
   static final int FORCED_TIMEOUT = 1; //it should be a non-zero length

   private AtomicInteger mState;

   private AuthenticationTimeoutHandler mTimeoutHandler;

   /**
    * the number of second the use's session should live for.
    */
   private volatile long mAuthenticationTimeoutInterval = -1;

   /** the epoch time in milliseconds the use's access token should live for.*/
   private long mAccessTokenTimeout = -1;
   /** the epoch time in milliseconds the use's refresh token should live for.*/
   private long mRefreshTokenTimeout = 0;

   public AuthenticationState()
   {
      mState = new AtomicInteger(NOT_INITIALIZED);
   }

   /**
    * ctor for cloning
    */
   public AuthenticationState(AtomicInteger aState)
   {
      // Shares the given AtomicInteger rather than copying it, so a state rebuilt from a map
      // changes together with the original.
      mState = aState;
   }

   @Override
   public void setTimeoutHandler(AuthenticationTimeoutHandler aTimeoutHandler)
   {
      mTimeoutHandler = aTimeoutHandler;
   }

   @Override
   public AuthenticationTimeoutHandler getTimeoutHandler()
   {
      return mTimeoutHandler;
   }

   @Override
   public void setAuthTimeoutInterval(long interval)
   {
      mAuthenticationTimeoutInterval = interval;
   }

   /**
    * @return true if a forced timeout has been registered by the handler
    */
   @Override
   public boolean hasTimedOut()
   {
      return mState.get() == TIMED_OUT;
   }

   /**
    * marks the current thread as timed-out in a way that needs to be done atomically.
    */
   @Override
   synchronized public void markTimedOut()
   {
      mState.set(TIMED_OUT);
   }

   /**
    * @return true if the state is authenticated
    */
   @Override
   public boolean isAuthenticated()
   {
      return mState.get() == AUTHENTICATED;
   }

   /**
    * Atomically combines {@link #markAuthenticate(boolean)} with {@link #updateTimeoutToNextInterval()}
    */
   @Override
   public void authenticateAndUpdateTimeout()
   {
      // The lock keeps markTimedOut and updateIfTimedOut's re-check from running between setting
      // AUTHENTICATED and arming the timeout.
      synchronized (this)
      {
         markAuthenticate(true);
         updateTimeoutToNextInterval();
      }
   }

   @Override
   public void serializeToMap(Map<String, Object> theContext, boolean shouldSerializeTH)
   {
      theContext.put("mAuthenticationTimeoutInterval", mAuthenticationTimeoutInterval);

      if (shouldSerializeTH)
      {
         // mState and the timeout handler are written only when requested; createFromMap then
         // reads them back as null.
         theContext.put("mState", mState);
         theContext.put("mTimeoutHandler", mTimeoutHandler);
      }
   }

   static AuthenticationState createFromMap(Map<String, Object> theContext)
   {
      AuthenticationState cur = new AuthenticationState((AtomicInteger)theContext.get("mState"));
      cur.setTimeoutHandler((AuthenticationTimeoutHandler)theContext.get("mTimeoutHandler"));
      // Unboxing throws NullPointerException if the map has no interval entry.
      cur.mAuthenticationTimeoutInterval = (Long)theContext.get("mAuthenticationTimeoutInterval");

      return cur;
   }

   /**
    * marks the current thread as un-authenticated (i.e. not-authenticated).
    */
   @Override
   public void markUnAuthenticate()
   {
      mState.set(NOT_AUTHENTICATED);
   }

   /**
    *
    * this method will be called by auth methods against the thread.
    * This can only unAuthenticate a state that is currently authenticated.
    */
   @Override
   public void markAuthenticate(boolean aAuthenticationFlag)
   {
      if (aAuthenticationFlag)
      {
         mState.set(AUTHENTICATED);
      }
      else
      {
         // A false flag leaves TIMED_OUT or NOT_INITIALIZED unchanged; only AUTHENTICATED becomes
         // NOT_AUTHENTICATED.
         mState.compareAndSet(AUTHENTICATED, NOT_AUTHENTICATED);
      }
   }

   /**
    * resets the authentication state
    */
   @Override
   public void reset()
   {
      mState.set(NOT_INITIALIZED);
   }


   /**
    * returns the current authentication state 
    */
   @Override
   public int getState()
   {
      return mState.get();
   }

   @Override
   public void updateNextTimeout(long timeout)
   {
      // Throws NullPointerException if no timeout handler has been set.
      mTimeoutHandler.updateNextTimeout(timeout);
   }

   @Override
   public long getNextTime()
   {
      return mTimeoutHandler.getNextTimeout();
   }

   @Override
   public void updateTimeoutToNextInterval()
   {
      // Timeouts are only armed for an authenticated state.
      if (isAuthenticated())
      {
         setTimeout(mAuthenticationTimeoutInterval);
      }
   }

   private void setTimeout(long timeoutInt)
   {
      // Leaves a forced timeout in place so that a refresh cannot cancel it.
      if (mTimeoutHandler.getNextTimeout() != FORCED_TIMEOUT)
      {
         if (timeoutInt > 0)
         {
            // The interval is in seconds; for example, 1800 s gives now + 1,800,000 ms. A zero or
            // negative interval stores 0, which means no timeout.
            updateNextTimeout(System.currentTimeMillis() + timeoutInt * 1000);
         }
         else
         {
            updateNextTimeout(0);
         }
      }
   }

   @Override
   public boolean isTimedOut()
   {
      // True only while AUTHENTICATED with a positive deadline that has passed; a state already
      // marked TIMED_OUT returns false here.
      return mState.get() == AUTHENTICATED && mTimeoutHandler.getNextTimeout() > 0
         && System.currentTimeMillis() >= mTimeoutHandler.getNextTimeout();

   }

   @Override
   public void setState(int aState)
   {
      mState.set(aState);
   }

   @Override
   public void setAccessTokenTimeoutInterval(long accessTokenTimeout, long refreshTokenTimeout)
   {
      this.mAccessTokenTimeout = accessTokenTimeout;
      this.mRefreshTokenTimeout = refreshTokenTimeout;
   }

   /**
    * Updates state to TIMED_OUT if the authentication is timed-out
    * @return a value indicating whether the authentication has timed-out or not
    */
   @Override
   public boolean updateIfTimedOut(boolean aOkToChangeState)
   {
      boolean isTimeout = isTimeOut();
      // Bumps the forced value from 1 to 2, so a forced timeout triggers once and later calls are
      // ordinary past-deadline checks.
      if (getNextTime() == AuthenticationState.FORCED_TIMEOUT && aOkToChangeState)
      {
         updateNextTimeout(getNextTime() + 1);
      }

      // Re-check under the lock before marking as timed out
      if (isTimeout)
      {
         // Double-checked: the state is tested again under the lock because another thread may
         // have re-authenticated in the meantime.
         synchronized (this)
         {
            isTimeout = isTimeOut();
            if (isTimeout && aOkToChangeState)
            {
               markTimedOut();
            }
         }
      }
      return isTimeout;
   }


   private boolean isTimeOut()
   {
      boolean isAccessTokenTimedOut = false;

      long curTime = System.currentTimeMillis();
      // A zero or negative access-token time means no token expiry.
      if (mAccessTokenTimeout > 0 && curTime >= mAccessTokenTimeout)
      {
         isAccessTokenTimedOut = true;
      }
      boolean isTimeout = isAccessTokenTimedOut || isTimedOut(); // TODO: make this optional?
      
      return isTimeout;
   }

   @Override
   public long getAccessTokenTimeoutInterval()
   {
      return mAccessTokenTimeout;
   }

   @Override
   public long getRefreshTokenTimeoutInterval()
   {
      return mRefreshTokenTimeout;
   }


}
