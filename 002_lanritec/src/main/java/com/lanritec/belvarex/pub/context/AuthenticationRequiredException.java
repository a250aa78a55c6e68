package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * An exception class for surfacing notification that the user needs to present authentication information.
 */
public class AuthenticationRequiredException extends PRRuntimeException {

    public static final String COPYRIGHT = "Copyright (c) 2005  Pegasystems Inc.";

    public static final String VERSION = ModuleVersion.register(
            "$Id: AuthenticationRequiredException.java 0 2019-10-10 14:59:53Z - $"); //$NON-NLS-1$

    /**
     * Differs from the sibling exceptions' serial version by one; keep it as is for
     * deserialization compatibility.
     */
    static final long serialVersionUID = 1605070119251920001L;

    /**
     * Defaults to true, so Basic authentication is assumed unless a caller clears it.
     */
    private boolean mUseBasic = true;
    
    /**
     * Both timeout flags default to false and are set only through their setters.
     */
    private boolean mTimedOut = false;

    private boolean mOIDCTimedOut = false;

    /**
     * Null until setChallengeStream is called. The array is stored and returned as the same
     * reference, so changes made by the caller are visible through the getter.
     */
    private byte[] challengeStream = null;

    public byte[] getChallengeStream() {
        return challengeStream;
    }

    public void setChallengeStream(byte[] challengeStream) {
        this.challengeStream = challengeStream;
    }

    public AuthenticationRequiredException() {
        super();
    }

    public AuthenticationRequiredException(Throwable aCause) {
        super(aCause);
    }

    public AuthenticationRequiredException(int aSeverity) {
        super(aSeverity);
    }

    public AuthenticationRequiredException(String aMessage) {
        super(aMessage);
    }

    public AuthenticationRequiredException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }

    public AuthenticationRequiredException(String aMessageName, String aMessageParms) {
        super(aMessageName, aMessageParms);
    }

    public AuthenticationRequiredException(int aSeverity, String aMessageName, String aMessageParms) {
        super(aSeverity, aMessageName, aMessageParms);
    }

    /**
     * Set whether Basic authentication is used.
     * 
     * @param aFlag - whether or not basic authentication is used
     */
    public void setUseBasic(boolean aFlag) {
        mUseBasic = aFlag;
    }

    /**
     * Determine whether basic authentication is used.
     * 
     * @return - true only if basic authentication is used
     */
    public boolean isUseBasic() {
        return mUseBasic;
    }
    
    /**
     * @return true when the request timed out
     */
    public boolean isATimedOutRequest(){
        return mTimedOut;
    }
    
    public void setTimedOutRequest(boolean aFlag){
        mTimedOut = aFlag;
    }
    
    /**
     * @return true when the request timed out for OIDC (OpenID Connect) authentication
     */
    public boolean isOIDCTimedOutRequest(){
        return mOIDCTimedOut;
    }
    
    public void setOIDCTimedOutRequest(boolean aFlag){
        mOIDCTimedOut = aFlag;
    }
}
