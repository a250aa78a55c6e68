package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * Exception class for identifying exceptions that result from access not being
 * authorized.  If this is thrown the message should be send back through any layers
 * with no wrapper and a WWW-Authenticate header.
 */
public class AuthenticationRequiredException extends PRRuntimeException
{
   /*
   Version string
    */
   private static final String VERSION = ModuleVersion.register("$Id: AuthenticationRequiredException.java 37264 2012-10-22 02:27:56Z devuser5 $");

   /**
    * This value differs from the shared value used by the other exceptions in these files. Keep it
    * fixed so serialized instances stay compatible.
    */
   static final long serialVersionUID = 1605070119251920001L;

   /**
    * The default is true, so a 401 with a Basic challenge is sent unless setUseBasic(false) is
    * called before the throw.
    */
   private boolean mUseBasic = true;
   /**
    * The default is false, which means not already authorized. When true, the container is to send
    * a 403 instead of a challenge.
    */
   private boolean mMobileAccessDenied = false;
   /**
    * These are flags, and the default of false means the request is not treated as arriving after
    * a timeout.
    */
   private boolean mTimedOut = false;
   private boolean mOIDCTimedOut = false;
   /**
    * This is null until set. It holds the challenge data the container uses to build the challenge
    * it sends back.
    */
   private byte[] challengeStream = null;

   /**
    *  By default, if the user is forced to login this exception class
    *  will send back a 401 Authentication Required header which may cause
    *  the browser to automatically display the "Basic" login panel.
    *  If the container is configured for single sign on via a front end security
    *  server then the exception may be thrown when basic authentication should not
    *  be used.  In this case the user should call setUseBasic(false) before throwing
    *  an AuthenticationRequiredException.  The default is to use basic.
    *  @param aFlag - true, use basic authentication; false don't use basic authentication.
    */
   public void setUseBasic(boolean aFlag)
   {
      mUseBasic = aFlag;
   }

   /**
    *  Identifies if the container should challenge the caller with a 401 basic authentication
    *  response with a "Basic" header.
    *  @return boolean value, true, use basic authentication; false don't use basic authentication (default is basic).
    */

   public boolean isUseBasic()
   {
      return mUseBasic;
   }

   /**
    *  The default value of false indicates that this is a request when the user is
    *  not already authorized in the current session.
    *  If this value is true, then the user is already authorized, but not enabled (for instance)
    *  for "MobileAccess".  In these cases the container should send back a 403 - forbidden header with no
    *  additional headers identifying the authentication scheme.
    *  @param aFlag - true, user can use basic access, but not http mobile; false (default), user not authorized to even use basic access.
    */
   public void setMobileAccessDenied(boolean aFlag)
   {
      mMobileAccessDenied = aFlag;
   }

   /**
    *  If this value is true, then the user is already authorized, but not
    *  enabled  for "MobileAccess".  In these cases the container should send
    *  back a 403 - forbidden header with no additional headers identifying
    *  the authentication scheme.  For a true response, the user can use basic
    *  access, but not http mobile; for a false response, the user is not
    *  authorized to even use basic access.  The default is that the user is
    *  not authorized even for basic access.
    *  @return boolean value, true if user can use basic access,
    *                         but not http mobile;
    *                         false if the user is not authorized to even use
    *                               basic access.
    */
   public boolean isMobileAccessDenied()
   {
      return mMobileAccessDenied;
   }

    /**
    *  If this value is true, then the user has made a request after the
    *  session initially timed out.
    *  @param aFlag - true, a request came after session timeout have occured;
    *                 false (default), request came before timeout occured.
    */
   public void setTimedOutRequest(boolean aFlag)
   {
      mTimedOut = aFlag;
   }

   /**
    *  If this value is true, then the user has made a request after the
    *  session initially timed out.
    *  @return boolean value, true if a request came after session timeout have occured,
    *                         false if request came before timeout occured.
    */
   public boolean isATimedOutRequest()
   {
      return mTimedOut;
   }

   /**
   *  The challenge data needs to be returned so container can generate appropriate challenge. 
   *  @param aStream - provides challenge for browser display 
   */
   public void setChallengeStream(byte[] aStream)
   {
      // The array is stored as given, and the getter returns the same reference.
      challengeStream  = aStream;
   }

   /**
   *  The challenge data to be returned so container can generate appropriate challenge. 
   *  @return challengeStream - Challenge to be sent to the browser 
   */
   public byte[] getChallengeStream()
   {
      return challengeStream;
   }

   /**
    * The flags keep their field defaults under every constructor; they are set only through the
    * setters.
    */
   public AuthenticationRequiredException() {
      super();
   }

   /**
    * Construct new exception initialized with the specified embedded exception.
    *
    * @param aThrowable another exception or error that is the cause of this one.
    */
   public AuthenticationRequiredException(Throwable aThrowable)
   {
      super(aThrowable);
   }

   /**
    * Construct new exception using a specified severity.
    * @param aSeverity the severity of the exception.
    */
   public AuthenticationRequiredException(int aSeverity) {
      super(aSeverity);
   }

   /**
    * Create a new exception with a specified message.
    *
    * @param aMessage the String text specified for this exception.
    */
   public AuthenticationRequiredException(String aMessage)
   {
      super(aMessage);
   }

   /**
    * Create an exception with a message and cause.
    * @param aMessage a message about the exception that is being raised.
    * @param aCause another throwable that caused this exception.
    */
   public AuthenticationRequiredException(String aMessage, Throwable aCause)
   {
      super(aMessage, aCause);
   }

   /**
      * Construct new exception using a specified message name
      * and a message parameters String.
      *
      * @param aMessageName a String identifying the message text
      * @param aMessageParms a possibly empty message parameters string
      */
   public AuthenticationRequiredException(String aMessageName, String aMessageParms)
   {
      super(aMessageName, aMessageParms);
   }

   /**
    * Construct new exception using specified severity, message name
    * and a message parameters String.
    *
    * @param aSeverity the severity of the exception.
    * @param aMessageName a String identifying the message.
    * @param aMessageParms possibly empty message parameter string.
    */
   public AuthenticationRequiredException(int aSeverity, String aMessageName, String aMessageParms) {
      super(aSeverity, aMessageName, aMessageParms);
   }

   /**
    * If this value is true, then the user has made a request after the
    * session initially timed out due to an OIDC login.
    *
    * @return boolean value, true if a request came after OIDC session timeout,
    *                         false (default) otherwise.
    */
   public boolean isOIDCTimedOutRequest()
   {
      return mOIDCTimedOut;
   }

   /**
    *  Marks whether a request came after an OIDC session timeout.
    *  @param aFlag - true, set when a request comes after OIDC session timeout
    *                 false (default) otherwise.
    */
   public void setOIDCTimedOutRequest(boolean aFlag)
   {
      mOIDCTimedOut = aFlag;
   }   
}
