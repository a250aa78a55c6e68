/*
 * Subclasses Authentication only to hold this instance's monitor around each overridden method,
 * which then just delegates to the superclass. Java monitors are reentrant, so a superclass method
 * that calls another synchronized override on the same thread goes on without deadlock. Methods of
 * Authentication not overridden here run without the lock. A new method there that reads or
 * changes the state therefore needs a synchronized override here too.
 */
package com.lanritec.belvarex.session.internal.mgmt.authentication;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticationInterface;

import java.util.Map;

/**
 * Authentication of a requestor whose PRThreads run at the same time (multi-threaded BROWSER
 * requestors, see MultiThreadRequestorFactory): every method that reads and changes the
 * authentication state runs under the lock of this instance, so the threads of the requestor see
 * one consistent state.
 */
public class SyncAuthentication extends Authentication
{
    public static final String VERSION = ModuleVersion.register("$Id: SyncAuthentication.java $");

    /**
     * Constructors take no lock, so nothing may hand the instance to another thread before
     * construction finishes.
     */
    public SyncAuthentication(PRRequestor aRequestor, Map aParams, SchemeRegistryFactory aSchemeFactory)
    {
        super(aRequestor, aParams, aSchemeFactory);
    }

    public SyncAuthentication(Map aContext, IPRRequestor aRequestor, SchemeRegistryFactory aSchemeFactory)
    {
        super(aContext, aRequestor, aSchemeFactory);
    }

    @Override
    public synchronized void initialize(PRRequestor aRequestor, Map aParams)
    {
        super.initialize(aRequestor, aParams);
    }

    @Override
    public synchronized void doAuthentication(IAuthenticationInterface aInterface)
    {
        // The whole authentication run holds the lock. The requestor's other threads wait at any
        // synchronized method until it ends.
        super.doAuthentication(aInterface);
    }

    /**
     * Even plain reads take the lock, so a thread sees state written by another thread under it
     * and never a half-finished update.
     */
    @Override
    public synchronized boolean isAuthenticated()
    {
        return super.isAuthenticated();
    }

    @Override
    public synchronized boolean isAuthenticatedInternal()
    {
        return super.isAuthenticatedInternal();
    }

    @Override
    public synchronized void forceAuthentication(String aUserIdentifier)
    {
        super.forceAuthentication(aUserIdentifier);
    }

    @Override
    public synchronized void forceAuthentication(String aUserIdentifier, boolean aIsPasswordVerified)
    {
        super.forceAuthentication(aUserIdentifier, aIsPasswordVerified);
    }

    @Override
    public synchronized void forceAuthenticationForAnonymousUser(String aUserIdentifier, boolean aIsPasswordVerified, PRRequestor aRequestor, String aAuthServiceName)
    {
        super.forceAuthenticationForAnonymousUser(aUserIdentifier, aIsPasswordVerified, aRequestor, aAuthServiceName);
    }

    @Override
    public synchronized void forceAuthenticationForAnonymousUserwithAccessGroup(String aAccessGroup, boolean aIsPasswordVerified, PRRequestor aRequestor)
    {
        super.forceAuthenticationForAnonymousUserwithAccessGroup(aAccessGroup, aIsPasswordVerified, aRequestor);
    }

    @Override
    public synchronized boolean setUserAuthenticated(boolean aAuthenticationFlag) throws PRSecurityException
    {
        // The checked PRSecurityException passes through, and the lock is released as it is
        // thrown.
        return super.setUserAuthenticated(aAuthenticationFlag);
    }

    @Override
    public synchronized void unauthenticate()
    {
        super.unauthenticate();
    }

    @Override
    public synchronized void unauthenticateInternal()
    {
        super.unauthenticateInternal();
    }

    @Override
    public synchronized void noteAuthenticationError(String aMessage, Throwable aException)
    {
        super.noteAuthenticationError(aMessage, aException);
    }

    @Override
    public synchronized void noteAuthenticationFailure(String aMessage)
    {
        super.noteAuthenticationFailure(aMessage);
    }

    @Override
    public synchronized int getAuthenticationState()
    {
        // Getting and setting the state each lock separately. A caller that reads and then sets
        // must hold this instance's lock itself to keep the pair atomic.
        return super.getAuthenticationState();
    }

    @Override
    public synchronized void setAuthenticationState(int aState)
    {
        // Takes the same lock as the getter, so a state set here is seen by the next synchronized
        // read on any thread.
        super.setAuthenticationState(aState);
    }

    @Override
    public synchronized void forceTimeout()
    {
        super.forceTimeout();
    }

    @Override
    public synchronized void setTimeout()
    {
        super.setTimeout();
    }

    @Override
    public synchronized boolean isTimedOut()
    {
        return super.isTimedOut();
    }

    @Override
    public synchronized boolean isTimedOut(boolean aCheckAuthenticated)
    {
        return super.isTimedOut(aCheckAuthenticated);
    }

    @Override
    public synchronized boolean hasTimeoutReached(boolean aCheckAuthenticated, boolean aPauseIfReached)
    {
        // The timeout check and the optional pause happen in one lock hold, so no other thread
        // changes the state between them.
        return super.hasTimeoutReached(aCheckAuthenticated, aPauseIfReached);
    }

    @Override
    public synchronized boolean hasTimedOut()
    {
        return super.hasTimedOut();
    }

    @Override
    public synchronized void checkForExcessiveLoginAttempts(boolean aForceChallenge, boolean aTimedOut)
    {
        // Runs under the lock so that concurrent checks on one requestor do not interleave.
        super.checkForExcessiveLoginAttempts(aForceChallenge, aTimedOut);
    }

    @Override
    public synchronized boolean performPreAuthentication(IPRThread aThread, IAuthenticationInterface aInterface)
    {
        // Pre- and post-authentication hold the lock for their whole run with the caller's thread
        // and interface.
        return super.performPreAuthentication(aThread, aInterface);
    }

    @Override
    public synchronized boolean performPostAuthentication(IPRThread aThread, IAuthenticationInterface aInterface)
    {
        return super.performPostAuthentication(aThread, aInterface);
    }

    @Override
    public synchronized ClipboardPage validatePegaCredentials(String aUserName, String aEncryptedPassword, String aPassword)
    {
        // Credential checks are serialized too, so only one runs at a time per requestor.
        return super.validatePegaCredentials(aUserName, aEncryptedPassword, aPassword);
    }

    @Override
    public synchronized Map passivateData()
    {
        // The passivated map is built under the lock, so it reflects one consistent state.
        return super.passivateData();
    }
}
