/*
 * Keeps one requestor's authentication state and runs its login, re-authentication, timeout and
 * logout steps, while the credential check itself is left to a pluggable scheme chosen through a
 * SchemeRegistryFactory. doAuthentication asks the scheme for an operator page and rejects a
 * change of user during re-validation. On success it hands the page to initializeUser, which sets
 * mState, builds the authorization context and saves the operator; on failure it updates
 * mLoginError, the failure count and the LoginError page. Activity-facing setters pass
 * verifyActivityAccess before they change any state. Per-instance state is written to a map by
 * passivateData and rebuilt by the Map constructor, so the two must keep the same keys.
 */
package com.lanritec.belvarex.session.internal.mgmt.authentication;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.session.internal.authorization.AuthorizationUtils;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;
import com.lanritec.belvarex.session.internal.mgmt.PRRequestorImpl;
import com.lanritec.belvarex.session.internal.mgmt.PRThreadImpl;
import com.lanritec.belvarex.monitor.external.runtime.ApplicationProfiler;
import com.lanritec.belvarex.monitor.internal.runtime.ApplicationProfilerFactory;
import com.lanritec.belvarex.session.internal.mgmt.Executable;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticateHTTP;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticationInterface;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthServiceCache;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;
import com.lanritec.belvarex.session.external.mgmt.authentication.ISecurityPolicy;
import com.lanritec.belvarex.session.internal.mgmt.authentication.engine.SecurityPolicyHandler;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ShutdownHandlerRegistry;
import com.lanritec.belvarex.priv.context.LegacyConfigurationException;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.AuthenticationRequiredException;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.PRAuthentication;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.exec.external.util.PRCryptoUtils;
import com.lanritec.belvarex.util.PRDateTimeUtils;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>Handles authentication of operator and customization for sites using other
 * validation schemes.</p>
 */
public class Authentication implements IAuthentication
{

    /** Current Version ID for CVS */
    public static final String VERSION =
        ModuleVersion.register("$Id: Authentication.java,v 1.68 2007/04/13 13:42:58 jdoe Exp $");

    /** Copyright information */
    public static final String COPYRIGHT =
        "Copyright (c) 2005  Example Corp.";

    /**
     * One logger shared by every instance, for debug traces, failed saves and rejected access
     * checks.
     */
    private static final LogHelper oLog = new LogHelper(Authentication.class);

    /**
     * Values of mState. NOT_INITIALIZED is the start state and the state after
     * noteAuthenticationError. NOT_AUTHENTICATED follows a logout or a failed context setup.
     * TIMED_OUT is set by the timeout checks, and doAuthentication then treats the next attempt as
     * a re-authentication of the same user.
     */
    static final int NOT_INITIALIZED = -1;
    static final int NOT_AUTHENTICATED = 0;
    static final int AUTHENTICATED = 1;
    static final int TIMED_OUT = 2;

    /**
     * Sentinel stored in mNextTimeout by forceTimeout. isTimedOut raises it to 2, a millisecond
     * time already in the past, so an authenticated requestor expires on the next check, and
     * setTimeout leaves it unchanged.
     */
    private static final int FORCED_TIMEOUT = 1;
    /**
     * Lowest interval in seconds that setTimeoutInterval accepts when the scheme supports
     * timeouts; for example, a request for 30 is stored as 60.
     */
    private static final int TIMEOUT_MINIMUM = 60;

    /**
     * Set only in pzInitializeSelf from the authentication/verbosediagnostics setting and exposed
     * through isVerboseDiagnosticsEnabled.
     */
    private static boolean gVerboseDiagnostics;

    // flag controlling the checks made by verifyActivityAccess()
    private static final int SECURE_METHODS_FULLY      = 0;
    /**
     * Modes for verifyActivityAccess. Mode 0 refuses every call. Mode 1 requires every calling
     * activity in the chain to be Code-Security and the scheme to accept the last frame reached.
     * Mode 2 checks only the immediate caller.
     */
    private static final int SECURE_METHODS_PREXTERNAL = 1;
    private static final int SECURE_METHODS_NEVER      = 2;

    /**
     * Read once when the class loads, so a changed setting takes effect only after the class is
     * loaded again. The call passes 2 as the default value, 0 and 2 as the bounds, and the text
     * used for a value outside them.
     */
    private static final int gSecureMethods = PREngineProvider.getExec().getSettings().getAsInt("authentication/trojanhorseprotection", 2,
            "Invalid authentication/trojanhorseprotection setting", 0, 2);

    /**
     * Class-wide scheme cache keyed by scheme name. Every access synchronizes on the map object
     * itself. It is null after shutdownAllSchemes until pzInitializeSelf creates a new one.
     */
    static Map gAuthenticationSchemeMap;

    /**
     * Owning requestor, held as the concrete implementation class because several calls used here
     * exist only on it.
     */
    PRRequestorImpl mRequestor;
    /**
     * Active scheme. It is chosen in initialize or rebuilt from the passivated scheme name, and
     * isAuthenticationAttemptPossible may replace it with the external-assignment singleton.
     */
    private IAuthenticationScheme mSchemeHandler = null;
    private int mState = NOT_INITIALIZED;
    private boolean mIsExternalAssignment = false;
    private String mExternalAssignmentSignature = null;
    private String mUserName = null;
    /**
     * Cleared at the start of each doAuthentication and filled by schemes through
     * setAttemptedUserName; the audit record writes an empty string when it is still null.
     */
    private String mAttemptedUserName = null;
    private boolean mRuleCheckoutAllowed = false;
    private String mLicenseType = null;
    private boolean mUsingApplications = false;
    /**
     * Failed-attempt counter. It is raised by noteAuthenticationFailure and doAuthentication,
     * reset by the timeout checks and the logout methods, and compared against the scheme bias in
     * checkForExcessiveLoginAttempts.
     */
    private int mNumAuthFailures = 0;
    /**
     * Re-authentication interval in seconds, with -1 meaning none. setTimeout multiplies it by
     * 1000 to get mNextTimeout.
     */
    private long mAuthenticationTimeoutInterval = -1;
    /**
     * Absolute expiry time in epoch milliseconds. A value of 0 or less disables the check, and
     * FORCED_TIMEOUT means expire at the next check.
     */
    private long mNextTimeout = -1;
    private boolean mForceBasic = false;
    /**
     * Message of the last failed step. initializeUser and setUserSecurityProfile treat any
     * non-null value as a failure, so clearLoginError must run before a new attempt.
     */
    private String mLoginError = null;
    /**
     * LoginError page on the thread, created lazily by refreshLoginErrorPage and dropped on
     * success, logout and passivation so that it is built again when needed.
     */
    private ClipboardPage mLoginErrorPage = null;

    /**
     * Scheme-owned data that travels through passivation. The setter accepts only Serializable
     * values, so the passivated map can be stored.
     */
    private Object mCustomUserContext = null;
    private IAuthenticationInterface mAuthInterface = null;
    /**
     * The policy handler and the service page it was built from. getPolicyEngine rebuilds the
     * handler whenever the scheme returns a different page object.
     */
    private SecurityPolicyHandler mPolicyHandler = null;
    private ClipboardPage mPolicyHandlerServicePage = null;

    private SchemeRegistryFactory mSchemeFactory = null;
    /**
     * Parameters that chose the scheme. They are kept so that a passivated instance can rebuild
     * the scheme when it cannot be found by name.
     */
    private Map<String, String> mSchemeInitParams = null;
    private boolean mCredentialsFromAuthHeader = false;
    private boolean mIsVirtualUserSession = false;
    private String mOperatorIDPageName = "OperatorID";
    /**
     * Pending flags for the multi-step pre, post and re-authentication security policies. Only a
     * policy state of START or IN_PROGRESS leaves one set.
     */
    private boolean mPreAuthPolicyPending = false;
    private boolean mPostAuthPolicyPending = false;
    private boolean mReAuthPolicyPending = false;
    private boolean mPostAuthFailed = false;
    /**
     * Absolute access-token expiry in epoch milliseconds, where 0 or less means never. Both token
     * values are copied into and out of getAuthState and setAuthState.
     */
    private long mAccessTokenTimeout = -1;
    private long mRefreshTokenTimeout = 0;
    private String mJavaEEAuthPrincipal = null;

    /**
     * These request-scoped fields are never written to the passivated map, and passivateData
     * resets them.
     */
    transient Object mHttpRequestData = null;
    transient ParameterPage mParameterPage = null;
    /**
     * State before the latest initializeUser call. It lets a successful re-authentication after
     * TIMED_OUT skip the full operator setup.
     */
    transient int mPreviousState;

    static
    {
        // Builds the scheme map and registers the shutdown hook when the class is loaded.
        pzInitializeSelf();
    }

    public static void pzInitializeSelf()
    {
        // Each call creates a fresh map, which discards any cached schemes, and registers
        // shutdownAllSchemes with the shutdown handler registry under this method's name.
        gVerboseDiagnostics = PREngineProvider.getExec().getSettings().getAsBoolean("authentication/verbosediagnostics", false);
        gAuthenticationSchemeMap = new HashMap();
        Method shutdownMethod = ShutdownHandlerRegistry.getHandlerMethod(Authentication.class, "shutdownAllSchemes");
        ShutdownHandlerRegistry.register(shutdownMethod, null, "pzInitializeSelf");
    }

    public static final void shutdownAllSchemes()
    {
        // The null check lets shutdown run more than once. The map is emptied under its own lock
        // before the field is dropped, so a thread holding the old map sees it empty.
        if (gAuthenticationSchemeMap != null)
        {
            synchronized (gAuthenticationSchemeMap)
            {
                gAuthenticationSchemeMap.clear();
            }
            // Until pzInitializeSelf runs again, getAuthenticationScheme and
            // setAuthenticationScheme have no map to lock on.
            gAuthenticationSchemeMap = null;
        }
    }

    public void forceSchemeReload()
    {
        // Clears the static cache first, then the registry held by mSchemeFactory. The next
        // initialize or getScheme call then builds a new scheme instead of reusing a cached one.
        if (gAuthenticationSchemeMap != null)
        {
            synchronized (gAuthenticationSchemeMap)
            {
                gAuthenticationSchemeMap.clear();
            }
        }
        // The schemes in use are held by the scheme registry.
        mSchemeFactory.forceClearRegistry();
    }

    public void setAttemptedUserName(String aName)
    {
        mAttemptedUserName = aName;
    }

    public void doAuthentication(IAuthenticationInterface aInterface)
    {
        // The interface is kept so that schemes and later calls can reach the request through
        // getAuthInterface.
        mAuthInterface = aInterface;
        // Assume a failed name.
        mAttemptedUserName = null;

        ApplicationProfiler apReference = null;

        // The profiler is acquired only for threads marked for profiling. The finally block
        // reports the attempt and returns the profiler whatever the outcome.
        if (getThread().getMonThreadState().getProfileThisThread())
        {
            // Acquire an ApplicationProfiler instance since one is needed.
            apReference = PREngineProvider.getMon().getApplicationProfilerFactory().acquire(getThread());
        }

        // Determine whether or not this is a re-auth attempt.
        boolean bTimedOut = (mState == TIMED_OUT);

        // The scheme either returns an operator page, returns null for a failed check, or throws
        // AuthenticationRequiredException to ask for a challenge. The catch block below handles
        // that exception.
        try
        {
            // Try to authenticate the operator.  Could return 'null' to indicate a failure
            // or throw an exception *requesting* an authentication.
            ClipboardPage cpOperator = mSchemeHandler.authenticateOperator(this, aInterface, bTimedOut, getThread().retrieveContext());

            // If successfully authenticated by the scheme ...
            if (cpOperator != null)
            {
                // Get the user name.
                String userName = cpOperator.getString("pyUserIdentifier");

                // During re-authentication after a timeout, the returned user must equal mUserName
                // exactly, case included. Any other name, or a null mUserName, discards the
                // operator page.
                if (bTimedOut)
                {
                    // If re-authentication, this must be called back as the same person.
                    if (mUserName == null ||
                            !mUserName.equals(userName))
                    {
                        // Disregard this authentication because of user switch.
                        cpOperator = null;

                        // Append this failure to any previous failures.
                        if (mLoginError != null &&
                        mLoginError.length() != 0)
                        {
                            // A message already recorded by the scheme is kept, and only the
                            // counter goes up, so the failure is counted once either way.
                            mNumAuthFailures++;
                        }
                        else
                        {
                            // With no earlier message, noteAuthenticationFailure records this one,
                            // raises the counter and clears the thread's activity lists.
                            noteAuthenticationFailure("May not change username during timeout re-validation");
                        }
                    }
                }
                else if (aInterface instanceof IAuthenticateHTTP)
                {
                    // For HTTP requests of a requestor that is not yet authenticated but has a
                    // passivated state ID, the new user must match that ID, compared without
                    // regard to case.
                    String sPassivatedID = mRequestor.getPassivatedStateID();

                    if (sPassivatedID != null &&
                            !isAuthenticated())
                    {
                        // The passivated ID we have is NOT null and we are not authenticated
                        // and the user names don't match: then we are in the case where we
                        // are using passivation and
                        // a different user is being authenticated therefore we have to fail.
                        if (!userName.equalsIgnoreCase(sPassivatedID))
                        {
                            // Disregard this authentication because of user switch.
                            cpOperator = null;

                            // Append this failure to any previous failures.
                            if (mLoginError != null &&
                            mLoginError.length() != 0)
                            {
                                mNumAuthFailures++;
                            }
                            else
                            {
                                noteAuthenticationFailure("May not change username during timeout re-validation");
                            }
                        }
                    }
                }
            }

            // cpOperator is null here either because the scheme failed or because one of the
            // user-switch checks above discarded it.
            if (cpOperator != null)
            {
                // Initialize the 'authenticating' requestor and thread cache with the new values.
                initializeUser(cpOperator, false);

                // If the user was initialized successfully, report success.
                if (mState == AUTHENTICATED)
                {
                    // Clear out and report success.
                    mLoginErrorPage = null;
                    // The success callback runs only after initializeUser reached AUTHENTICATED. A
                    // page that failed the concurrent-session check or the context setup gets
                    // neither callback.
                    mSchemeHandler.onAuthenticationSuccess(this, aInterface, bTimedOut);

                    // HTTP callers are told to redirect only after a timed-out re-authentication;
                    // a first login returns false here.
                    if (aInterface instanceof IAuthenticateHTTP)
                    {
                        ((IAuthenticateHTTP) aInterface).setRedirectRequired(bTimedOut);
                    }
                }
            }
            else
            {
                // Stays true unless an HTTP request asks for one of the activities allowed without
                // login and no error message was recorded.
                boolean doAuthenticationFail = true;

                // A security audit record is written only when a failure message exists. Failures
                // without a message go straight to the failure callback.
                if (mLoginError != null && mLoginError.length() > 0)
                {
                    String userid = (mAttemptedUserName==null) ? "" : mAttemptedUserName;

                    // Build a new security audit record.
                    ClipboardPage logPage = ClipboardPageFactory.acquire();
                    // The record is saved as a Log-SecurityAudit instance carrying the attempted
                    // user, the message, the remote address and host from pxRequestor, and the
                    // current time stamp.
                    logPage.putString("pxObjClass", "Log-SecurityAudit");

                    logPage.putString("pyUserIdentifier", userid);
                    logPage.putString("pyMessage", mLoginError);

                    ClipboardPage pxRequestor = mRequestor.getPage("pxRequestor");

                    // Record where the request came from.
                    logPage.putString("pyRemoteAddr", pxRequestor.getString("pxReqRemoteAddr")  );
                    logPage.putString("pyRemoteHost", pxRequestor.getString("pxReqRemoteHost")  );

                    logPage.putString("pxCreateDateTime", PRDateTimeUtils.getInstance().getCurrentTimeStamp());

                    // A save error is only logged, so a database problem cannot stop
                    // onAuthenticationFailure from running.
                    try
                    {
                        // Persist the audit record.
                        PRThread prtHandle = AuthenticationUtil.getThread(mRequestor);
                        prtHandle.getDatabase().save(logPage, false, false);
                    }
                    catch (DatabaseException e)
                    {
                        oLog.error("Could not save Log-SecurityAlert: " + userid + " - " + mLoginError +
                        "\nerror:" + e.getMessage());
                    }
                }
                else if (aInterface instanceof IAuthenticateHTTP)
                {
                    // Some activities may run without authentication; if one
                    // was requested, don't report a failure.
                    IAuthenticateHTTP hbHandle = (IAuthenticateHTTP) aInterface;

                    // For example, a request whose pyActivity is Code-Security.LogOff skips the
                    // failure callback, so logoff works while unauthenticated.
                    String sActivity = hbHandle.getRequestParameter("pyActivity");
                    if (sActivity != null && isActivityOkWithoutAuthentication(sActivity))
                    {
                        doAuthenticationFail = false;
                    }
                }
                // The failure callback also runs after an audited failure, because only the HTTP
                // branch can clear the flag.
                if(doAuthenticationFail)
                  mSchemeHandler.onAuthenticationFailure(this, aInterface, bTimedOut);
            }

        }
        catch (AuthenticationRequiredException are)
        {
            // Check to see how many times we have tried and failed.
            checkForExcessiveLoginAttempts(false,bTimedOut);
              // Before the challenge goes back to the caller, checkForExcessiveLoginAttempts may
              // instead throw PRSecurityException and mark the requestor to stop once the failure
              // limit is passed.
              throw are;
        }
        finally
        {
            // The profiler is null when the thread is not profiled. When present, it records the
            // attempt and goes back to the factory on success, failure and exception alike.
            if (apReference != null)
            {
                // Abandon the application profiler instance for this requestor
                // and return any holdings (maximum threads tracked) to the pool.
                apReference.reportAuthenticationAttempt();
                PREngineProvider.getMon().getApplicationProfilerFactory().release(apReference);
            }
        }
    }

    /**
     Performs test to verify that an authentication is processable.

     @param aInterface Any container-defined interface instance.  This will be
     queried for information about the request and may be updated
     with data such as the HTTP response, a prompt for authorization,
     or a redirect to a login form.
     @return Returns true if the user can authenticate
     */
    public boolean isAuthenticationAttemptPossible(IAuthenticationInterface aInterface)
    {
        // The external-assignment scheme is tried first. When it accepts the request, it becomes
        // mSchemeHandler for this instance and stays so for later calls.
        boolean bTimedOut = (mState == TIMED_OUT);

        if (SchemePRExtAssign.getInstance().isAuthenticatable(this, aInterface, bTimedOut))
        {
            mSchemeHandler = SchemePRExtAssign.getInstance();
            return true;
        }
        else
        {
            // Otherwise the current scheme decides, with the same timed-out flag that
            // doAuthentication will pass.
            return mSchemeHandler.isAuthenticatable(this, aInterface, bTimedOut);
        }
    }

    public static boolean isVerboseDiagnosticsEnabled()
    {
        // The value is fixed by the last pzInitializeSelf call.
        return gVerboseDiagnostics;
    }

    /**
     * <p>Checks to see if this activity can be run if the user is not
     * authenticated.</p>
     *
     * @param aActivity is the ID of the activity.
     * @return true if the activity can be run without authentication.
     */
    public static boolean isActivityOkWithoutAuthentication(String aActivity)
    {
        // Special exception for logoff.
        if (aActivity != null &&
            (
                aActivity.equalsIgnoreCase("Code-Security.LogOff") ||
                aActivity.equalsIgnoreCase("Code-Security.EndSession") ||
                aActivity.equalsIgnoreCase("Code-Security.AuthenticateSession")||
                aActivity.equalsIgnoreCase("Data-Admin-Operator-ID.saveDeveloperPreferencesXML")
            )
        )
        {
            // Names are compared without regard to case, and a null name or any other activity
            // returns false.
            return true;
        }
        return false;
    }

    public void presentAuthentication()
    {
        // Delegates to the scheme, which decides how the login prompt or challenge is presented.
        mSchemeHandler.onPresentAuthentication(this);
    }

    static IAuthenticationScheme getAuthenticationScheme(String aName)
    {
        // A null or empty name returns null without touching the map, so callers need not check
        // the name first.
        if (aName == null ||
                aName.length() == 0)
        {
            return null;
        }

        IAuthenticationScheme scheme = null;
        // Reads and writes lock the same map, so a lookup never sees a put in progress.
        synchronized (gAuthenticationSchemeMap)
        {
            scheme = (IAuthenticationScheme) gAuthenticationSchemeMap.get(aName);
        }

        return scheme;
    }


    static void setAuthenticationScheme(String aName, IAuthenticationScheme aScheme)
    {
        // An existing entry under the same name is replaced.
        synchronized (gAuthenticationSchemeMap)
        {
            gAuthenticationSchemeMap.put(aName, aScheme);
        }
    }

    /**
     * Kept private so that every instance gets a scheme factory and a requestor through the public
     * constructors.
     */
    private Authentication()
    {
        // Do nothing, must use the Map-argument constructor
    }

    /**
     <p>Create an Authentication instance with the specified parameters</p>
     */
    public Authentication(PRRequestor aRequestor, Map aParams, SchemeRegistryFactory aSchemeFactory)
    {
        // The factory must be set before initialize, because initialize calls getScheme, which
        // uses it.
        mSchemeFactory = aSchemeFactory;
        initialize(aRequestor,aParams);
    }
    
    /**
     <p>Initialize an existing Authentication instance with the specified parameters.
     If the requestor changes, or the retrieved authentication scheme is 
     different, this function selects the new scheme and clears the cached
     login error page and custom user context.</p>
     */
    public void initialize(PRRequestor aRequestor, Map aParams)
    {
        // Re-initialization happens only when the requestor changed, no scheme is set yet, or the
        // factory returns a different scheme object for aParams. The scheme comparison is by
        // identity, and getScheme may run twice on this path.
        if( aRequestor != mRequestor ||
            mSchemeHandler == null ||
            mSchemeHandler != getScheme(aParams) )
        {
            // The cast requires a PRRequestorImpl; any other PRRequestor fails here with
            // ClassCastException.
            mRequestor = (PRRequestorImpl) aRequestor;
            mSchemeInitParams = aParams;

            // The thread is fetched before the scheme changes because its name and page are needed
            // for the path recalculation below.
            PRThread prtHandle = AuthenticationUtil.getThread(mRequestor);
            
            // Retrieve the authentication scheme, possibly caching it for future use.
            mSchemeHandler = getScheme(aParams);

            // Error page and custom context belong to the previous scheme or requestor, so they
            // are dropped. mState and the user name are kept.
            mLoginErrorPage = null;
            mCustomUserContext = null;

            // Calculate the current parameters for this class as requested.
            AuthorizationUtils.getInstance().recalculatePaths(mRequestor.getRequestorPage(), prtHandle.getName(), prtHandle.getThreadPage(), true, mRequestor);
        }
    }

    /**
     <p>Retrieve a scheme using the following scheme semantics</p>
     *
     *         <li>AuthenticationType parameter of J2EEContext specifies a J2EEContext scheme
     *         <li>AuthenticationType parameter of PRSecuredBasic specifies a PRSecuredBasic scheme
     *         <li>AuthenticationType parameter of PRExtAssign specifies a PRExtAssign scheme
     *         <li>AuthenticationType parameter of PRCustom specifies a PRCustom scheme for the AuthService parameter
     *         <li>AuthenticationType parameter of PRExternal specifies a PRExternal scheme for the AuthService parameter
     *         <li>AuthenticationType parameter of PRBasic, no parameter or an unrecognized value specifies a PRBasic scheme
     *         <li>Arguments specified used to fetch a scheme will be available for use by that scheme
     */
    private IAuthenticationScheme getScheme(Map aParams)
    {
        // The scheme registry chooses the scheme by these semantics (PegaAuthentication names a
        // PRAuth scheme of the AuthService, a Constellation application a PRSPA scheme) and caches it.
        return mSchemeFactory.createAndRegisterScheme(this, aParams);
    }

    /**
     <p>Create a Authentication detail capable of passivation and reactivation.</p>
     */
    public Authentication(Map aContext, IPRRequestor aRequestor, SchemeRegistryFactory aSchemeFactory)
    {
        // Rebuilds an instance from a map made by passivateData. Every key that passivateData
        // writes unconditionally as a Long, Boolean or Integer must be present, or unboxing the
        // missing value fails.
        mRequestor = (PRRequestorImpl) aRequestor;
        mSchemeFactory = aSchemeFactory;
        mHttpRequestData = null;
        mParameterPage = null;
        mPreviousState = NOT_INITIALIZED;

        // Resurrect the class from the contents of aContext.
        mAuthenticationTimeoutInterval = ((Long) aContext.get("mAuthenticationTimeoutInterval")).longValue() ;
        mForceBasic = ((Boolean)aContext.get("mForceBasic")).booleanValue();
        mIsExternalAssignment = ((Boolean) aContext.get("mIsExternalAssignment")).booleanValue();
        mExternalAssignmentSignature = (String) aContext.get("mExternalAssignmentSignature");
        mLoginError = (String) aContext.get("mLoginError");
        mNextTimeout = ((Long) aContext.get("mNextTimeout")).longValue();
        mNumAuthFailures = ((Integer) aContext.get("mNumAuthFailures")).intValue();
        mSchemeInitParams = (Map<String, String>) aContext.get("mSchemeInitParams");
        // Compared through Boolean.TRUE.equals, so a map without this key restores false instead
        // of failing.
        mIsVirtualUserSession = Boolean.TRUE.equals(aContext.get("mIsVirtualUserSession"));
        // The scheme is looked up by the unique name that passivateData stored. When the registry
        // has no such scheme, it is rebuilt from the saved init parameters.
        mSchemeHandler = mSchemeFactory.getScheme( (String) aContext.get("mSchemeHandler") );
        if( mSchemeHandler == null ) {
            mSchemeHandler = getScheme( mSchemeInitParams );
        }
        // State is restored as saved, so a requestor that was AUTHENTICATED returns authenticated
        // without calling the scheme again.
        mState =  ((Integer) aContext.get("mState")).intValue();
        mUserName =(String) aContext.get("mUserName");
        mUsingApplications = ((Boolean) aContext.get("mUsingApplications")).booleanValue();
        mRuleCheckoutAllowed = ((Boolean) aContext.get("mRuleCheckoutAllowed")).booleanValue();
        mLicenseType = (String) aContext.get("mLicenseType");

        // The map may hold null here, which restores no custom context.
        mCustomUserContext = aContext.get("mCustomUserContext");

    }

    /**
     <p>Prepare the mutable state within this class for passivation.</p>
     */
    public Map passivateData()
    {
        // Produces the map that the Map constructor reads back. Any field added to one side must
        // be added to the other under the same key.
        Map theContext = new HashMap();

        // Save the class contents into aContext.
        theContext.put("mAuthenticationTimeoutInterval", new Long(mAuthenticationTimeoutInterval)) ;
        theContext.put("mForceBasic", mForceBasic ? Boolean.TRUE : Boolean.FALSE);
        theContext.put("mIsExternalAssignment", mIsExternalAssignment ? Boolean.TRUE : Boolean.FALSE);
        // The signature and the login error are written only when they are non-null; the
        // constructor's casts return null for the missing keys.
        if (mExternalAssignmentSignature != null)
        {
            theContext.put("mExternalAssignmentSignature", mExternalAssignmentSignature);
        }
        if( mLoginError != null )
        {
            theContext.put("mLoginError", mLoginError);
        }
        theContext.put("mNextTimeout", new Long(mNextTimeout) );
        theContext.put("mNumAuthFailures", IntegerPool.get(mNumAuthFailures) );
        // The scheme is stored by its unique name instead of as an object, and the constructor
        // resolves it again.
        theContext.put("mSchemeHandler", mSchemeHandler.getUniqueSchemeName() );
        theContext.put("mState", IntegerPool.get(mState) );
        theContext.put("mUserName", mUserName);
        theContext.put("mUsingApplications", mUsingApplications ? Boolean.TRUE : Boolean.FALSE);
        theContext.put("mRuleCheckoutAllowed", mRuleCheckoutAllowed ? Boolean.TRUE : Boolean.FALSE);
        theContext.put("mLicenseType", mLicenseType);

        theContext.put("mCustomUserContext",mCustomUserContext);
        theContext.put("mSchemeInitParams", mSchemeInitParams);
        theContext.put("mIsVirtualUserSession", mIsVirtualUserSession ? Boolean.TRUE : Boolean.FALSE);

        // Remove the transient cache fields.

        mHttpRequestData = null;
        // Request-scoped fields and the error page are reset here, so the map holds only state
        // that outlives the request.
        mLoginErrorPage = null;
        mParameterPage = null;
        mPreviousState = NOT_INITIALIZED;

        // Records a usage snapshot tagged PASSIVATED before the map is returned.
        mRequestor.getMonRequestorState().takeUsageSnapshot("PASSIVATED");

        return theContext;

    }

    /**
     * <p>
     * Returns a value computed using a non-reversible encryption
     * algorithm based on the supplied string to be encrypted.
     * </p>
     *
     * @param aClearText is the text to encrypt
     * @return String encrypted clear text
     */
    public String getEncryptedString(String aClearText)
    {
        // Uses the engine's one-way digest, so the result cannot be turned back into aClearText.
        return PREngineProvider.getExec().getPRCryptoUtils().digestString(aClearText);
    }

    /**
     * <p>
     *
     * Returns a unique string that will be matched against values of a user
     * identified by the PRAuthenticationExternal interface.
     *
     * </p>
     *
     * @return String that will be matched against values sent by a
     * client IP
     */
    public String getExternalSignature()
    {
        // Each call returns a new random string from AuthenticationUtil; nothing here stores it.
        return AuthenticationUtil.getRandomString();
    }

    /**
     <p>An API that test if the current requestor is authenticated properly.</p>
     @return true only if this requestor has authenticated with the server.
     */
    public boolean isAuthenticated()
    {
        // If the requestor is marked as neededing to be stopped ...
        if ("true".equalsIgnoreCase(mRequestor.getRequestorPage().getString("pxStopPending")))
        {
            // State NOT_AUTHENTICATED means unauthenticated and not timed-out.
            mState = NOT_AUTHENTICATED;
        }

        // A pending stop has already lowered mState above, so a requestor that is stopping answers
        // false and stays NOT_AUTHENTICATED.
        if (mState == AUTHENTICATED)
            return true;
        else
            return false;
    }

    /** INTERNAL method to return state regardless of requestor's face. */
    public boolean isAuthenticatedInternal()
    {
        // Unlike isAuthenticated, this ignores pxStopPending and never changes mState.
        if (mState == AUTHENTICATED)
            return true;
        else
            return false;
    }


    /**
     <p>An API that checks the passed name and password for
     authentication.</p>

     <p>Returns true if the user is properly authenticated otherwise returns
     false.  After calling performAuthentication that successfully
     authenticates, the isAuthenticated method will return true.</p>

     @param aUserIdentifier to authenticate
     @param aPassword for user when authenticating
     @return true if the user is authenticated
     */
    public boolean performAuthentication(String aUserIdentifier, String aPassword)
    {
        // Wraps the pair in BasicCredentials and runs the full doAuthentication path, so the
        // active scheme must accept that interface. An AuthenticationRequiredException from the
        // scheme reaches the caller.
        BasicCredentials bcTemp = new BasicCredentials(aUserIdentifier,aPassword);
        doAuthentication(bcTemp);
        return this.isAuthenticated();

    }

    /**
        Force authentication into the system as specified user.  
        Subsequent pop/push will remember this authenticated user.
        
        @param aUserIdentifier user to force into authentication
    */
    public void forceAuthentication( String aUserIdentifier) 
    {
        // Keys for opening the operator instance of the given user.
        HashStringMap hsmKeys = new HashStringMap();
        hsmKeys.putString("pxObjClass", "Data-Admin-Operator-ID");
        hsmKeys.putString("pyUserIdentifier",aUserIdentifier);

        PRThread prtHandle = AuthenticationUtil.getThread(mRequestor);

        ClipboardPage cpOperator = null;
        try
        {
            // A database error becomes a PRSecurityException that keeps the cause.
            cpOperator = prtHandle.getDatabase().open(hsmKeys, false);
        }
        catch (DatabaseException dbEx)
        {
            throw new PRSecurityException("Unable to authenticate as " + aUserIdentifier, dbEx);
        }

        // A missing operator is refused instead of being created; only setUserSecurityProfile with
        // a parameter page creates operators.
        if (cpOperator == null)
        {
            // no such operator
            throw new PRSecurityException("Unable to authenticate as " +
                aUserIdentifier + "; the operator definition was not found.");
        }   
        
        // No password is checked. initializeUser can still fail on concurrent sessions or context
        // setup without throwing, so callers should check isAuthenticated afterwards.
        initializeUser(cpOperator,false);
    }
    
    /**
     * <p>Sets the Access Group for use by the current requestor.
     * This Access Group must already be accessible to the user.</p>
     *
     * @param aAccessGroupName is the name of the access group name
     * @return boolean indicating whether or not the access group
     * was set.
     * @throws PRSecurityException Access or application errors.
     */
    public boolean setAccessGroup(PublicAPI aCaller, String aAccessGroupName)
        throws PRSecurityException
    {
        // Throws PRSecurityException unless the calling activity passes the current protection
        // mode.
        verifyActivityAccess(aCaller);

        // The list holds only the given group, so the requestor's available access groups are
        // replaced by this one.
        List lstNewList = new ArrayList();
        lstNewList.add(aAccessGroupName);

        try
        {
            // Establish AG and RSs all in one shot.
            mRequestor.getAuthorization().setAvailableAccessGroups(lstNewList, aAccessGroupName);
            // Success means the group and its rulesets were established; no check here restricts
            // the group to those listed for the operator.
            return true;
        }
        catch (BadRulesetException brsEx)
        {
            oLog.error("Error setting Access Group " + aAccessGroupName, brsEx);
            return false;
        }
        catch (LegacyConfigurationException lcEx)
        {
            // A group using the old ruleset list format is refused with an exception instead of a
            // false return.
            throw new PRSecurityException("Unable to set Access Group \"" + aAccessGroupName + "\"; it uses the deprecated RuleSet list format");
        }
        catch (InvalidConfigurationException icEx)
        {
            oLog.error("Error setting Access Group " + aAccessGroupName, icEx);
            return false;
        }
    }

    /**
        Sets the count of failed login attempts for a user.  This can
        be useful in increasing the number of attempts to login for a user.
        
        @param aCaller Reference to the activity that is invoking this method.
        @param aFailCount New count with a minimum value of 0.
        @return boolean True if successful; false otherwise
        @throws PRSecurityException Invalid condition specified.
    */
    public boolean setFailCount( PublicAPI aCaller, int aFailCount)
        throws PRSecurityException
    {
        // Lowering the count lets more attempts pass checkForExcessiveLoginAttempts; for example,
        // setting 0 after three failures allows three more before the limit.
        verifyActivityAccess(aCaller);
        if (aFailCount < 0)
        {
            throw new PRSecurityException("FailCount may not be negative");
        }
        else
        {
            mNumAuthFailures = aFailCount;
            return true;
        }
    }

    /**
        Sets the fact that the current user is or is not authenticated.  
        Note that new requestors current have no user and will remain
        unauthenticated until a successful call to setUserSecurityProfile().
        Note also that changing 'false' to 'true' for this parameter will
        not do anything other than permit queries by the isAuthenticated()
        method if the requestor already has an associated user with the
        requestor.  Subsequent authentication schemes have no way to track
        this since no authentication actually took place.
        
        @param aCaller Reference to the activity that is invoking this method.
        @param aAuthenticationFlag Sets whether or not the user is to be tagged as authenticated.
        @return boolean True if successful; false otherwise
        @throws PRSecurityException Invalid condition specified.
    */
    public boolean setUserAuthenticated( PublicAPI aCaller, boolean aAuthenticationFlag)
        throws PRSecurityException
    {
        // true sets AUTHENTICATED from any state, while false lowers only AUTHENTICATED, so a
        // TIMED_OUT or NOT_INITIALIZED requestor keeps its state.
        verifyActivityAccess(aCaller);
        if( aAuthenticationFlag )
        {
            mState = AUTHENTICATED;
        }
        else if( mState == AUTHENTICATED )
        {
            mState = NOT_AUTHENTICATED;
        }
        return true;
    }

    /**
     * <p>Authenticate a user within the server and set up the security
     * profile.  This includes ensuring that the user is actually
     * available for a login and that the Access Group is one of
     * the Access Group(s) the user has access to.</p>
     *
     * <p>Note: If you authenticate a different operator from the one currently logged in
     *          the new operator will be authenticated under the current thread and the
     *          old operator will NOT be restored. You should consider the use of new threads
     *          to preserve existing users.</p>
     *
     * @param aCaller Reference to the activity that is invoking this method.
     * @param aUserID is the operator ID to be tested for the database.
     * @return boolean indicating whether or not all tests passed and the
     * user was authenticated.
     * @throws PRSecurityException Access or application errors.
     */
    public boolean setUserSecurityProfile( PublicAPI aCaller, String aUserID)
        throws PRSecurityException
    {
        // With no parameter page, the operator instance must already exist, because the overload
        // throws instead of creating it.
        return setUserSecurityProfile( aCaller, aUserID, (ParameterPage)null );
    }

    /**
        Authenticate the user and, if successful, set the user name shown
        for this requestor to the specified value.
        
        @param aCaller Reference to the activity that is invoking this method.
        @param aUserID is the operator ID to be tested for the database.
        @param aAssignedUserName is the user name to record on the requestor page;
                        ignored if null or blank
                        
        @return boolean indicating whether or not all tests passed and the
        user was authenticated.
    */
    public boolean setUserSecurityProfile( PublicAPI aCaller, String aUserID, String aAssignedUserName)
        throws PRSecurityException
    {
        // The display name is applied only after the profile succeeded; a failure throws from the
        // overload before reaching here.
        if (setUserSecurityProfile(aCaller, aUserID))
        {
            if (aAssignedUserName != null &&
                !aAssignedUserName.trim().equals("") )
            {
                // Put the requested user name into the pxRequestor page as
                // if we had populated it from the security credentials.

                ClipboardPage pxRequestor = mRequestor.getPage("pxRequestor");
                // The same name goes to all three properties so the requestor page and its
                // security snapshot agree.
                pxRequestor.putString("pxUserName", aAssignedUserName);
                pxRequestor.putString("pyUserName", aAssignedUserName);
                pxRequestor.putString(".pxSecuritySnapshot.pxUserName", aAssignedUserName);
            }
            return true;
        }

        return false;
    }

    /**
     * <p>Authenticate a user within the server and set up the
     * security profile.  This includes ensuring that the user
     * is actually available for a login and that the Access Group 
     * is one of the Access Group(s) the user has access to.</p>
     *
     * <p>If the operator instance does not exist, it is created from the
     * parameter page (or taken from its "pxOperatorPage" entry) and saved.</p>
     *
     * @param aCaller Reference to the activity that is invoking this method.
     * @param aUserID is the operator ID to be tested for the database.
     * @param aParamPage Contains name-value pairs that correspond to Data- definitions
     * @return boolean indicating whether or not all tests passed and the user was authenticated.
     * @throws PRSecurityException Access or application errors.
     */
    public boolean setUserSecurityProfile( PublicAPI aCaller, String aUserID, ParameterPage aParamPage)
        throws PRSecurityException
    {
        // Verify that the activity is authorized to call this method.
        verifyActivityAccess(aCaller);
        
        // No previous error.
        clearLoginError();

        // A null or blank ID is refused before any database access, after the access check and the
        // error reset above.
        if (aUserID == null ||
            aUserID.trim().equals("") )
        {
            if (oLog.isDebugEnabled())
            {
                oLog.debug("Cannot set user security profile, user ID is not specified");
            }
            throw new PRSecurityException( "Cannot set user security profile, user ID is not specified");
        }

        // The STANDARD thread is created if absent, and the operator is read and saved through its
        // database.
        PRThreadImpl thisThread = (PRThreadImpl) mRequestor.getOrCreateThread("STANDARD");

        HashStringMap dbOpenMap = new HashStringMap();
        ClipboardPage idPage = null;
        dbOpenMap.putString("pyUserIdentifier",aUserID);
        dbOpenMap.putString("pxObjClass",       "Data-Admin-Operator-ID");

        String tempstr ; // Will be used for any new operator instance, otherwise may not get used

        // Get an instance of the Operator from the database.
        try
        {
            // A read error is fatal only without a parameter page. With one, idPage stays null and
            // the method continues to the creation path below.
            idPage = thisThread.getDatabase().open( dbOpenMap, false );
        }
        catch( Exception e )
        {
            oLog.error("Error getting operator id instance", e);
            if( aParamPage == null )
            {
                // If there is no parameter page, this is the only method to pass information on the operator, so
                // throw an exception so that it is not ignored.
                throw new PRSecurityException( e.toString(), e);
            }
        }

        // From here on, a missing operator is either taken from pxOperatorPage or built from the
        // parameter values, and in both cases saved.
        if( idPage == null )
        {
            // Couldn't retrieve the instance of Operator from the database.

            if( oLog.isDebugEnabled())
            {
                oLog.debug(StringUtils.concat(0, "Failed to retrieve Data-Admin-Operator-ID instance for ", aUserID));
            }
            if( aParamPage == null )
            {
                // If there is no parameter page, this is the only method to pass information on the operator, so
                // throw an exception so that it is not ignored.
                throw new PRSecurityException(  StringUtils.concat(0, "Failed to retrieve Data-Admin-Operator-ID instance for ", aUserID ));
            }

            // Check for the special parameter "pxOperatorPage" which contains a pointer to the instance to be used
            // instead of creating an instance for the operator.
            if( aParamPage.containsKey("pxOperatorPage") )
            {
                // A value that is not a ClipboardPage, or a failed lookup, is logged at debug
                // level and leaves idPage null, which the next check turns into an exception.
                try
                {
                    idPage = (ClipboardPage) aParamPage.getObject("pxOperatorPage");
                }
                catch(Exception e)
                {
                    oLog.debug( "Failed to obtain object" , e);
                }

                if( idPage == null )
                {
                    // Found the parameter "pxOperatorPage", but there was no instance.
                    throw new PRSecurityException(  StringUtils.concat(0, "Failed to retrieve Data-Admin-Operator-ID instance for ", aUserID ));

                }

                // The supplied page takes aUserID as its identifier whatever it held, so the saved
                // instance matches the requested user.
                idPage.putString("pyUserIdentifier", aUserID );

                try
                {
                    if( oLog.isDebugEnabled() )
                    {
                        oLog.debug( "Saving operatorID instance to database." );
                    }
                    // A save error stops the profile set-up with a PRSecurityException; the
                    // original exception is only logged.
                    thisThread.getDatabase().save( idPage, false, false );
                }
                catch( Exception e )
                {
                    oLog.error("Cannot save OperatorId instance to database.",e );

                    throw new PRSecurityException(  StringUtils.concat(0, "Failed to create Data-Admin-Operator-ID instance for ", aUserID ));
                }
            }
            else
            {
                // Create the ID instance in the database from the information provided in the parameter page.

                idPage = ClipboardPageFactory.acquire();

                // A new operator gets only the properties listed below, each copied from the
                // parameter page when present.
                idPage.putString("pxObjClass", "Data-Admin-Operator-ID");
                idPage.putString("pyUserIdentifier", aUserID);

                // Since we are creating a new Data-Admin-Operator-ID instance we need to check for many of them
                // in the parameter page.

                if(( tempstr = aParamPage.getString("pyUserName")) != null )
                {
                    // A missing pyUserName becomes "Guest" and a missing pyWorkGroup becomes
                    // "Default"; the organization fields and access groups are simply left unset.
                    idPage.putString("pyUserName", tempstr );
                }
                else
                {
                    idPage.putString("pyUserName", "Guest");
                }

                if(( tempstr = aParamPage.getString("pyOrganization")) != null )
                {
                    idPage.putString("pyOrganization", tempstr );
                }

                if(( tempstr = aParamPage.getString("pyOrgUnit")) != null )
                {
                    idPage.putString("pyOrgUnit", tempstr );
                }

                if(( tempstr = aParamPage.getString("pyOrgDivision")) != null )
                {
                    idPage.putString("pyOrgDivision", tempstr );
                }

                if(( tempstr = aParamPage.getString("pyWorkGroup")) != null )
                {
                    idPage.putString("pyWorkGroup", tempstr );
                }
                else
                {
                    idPage.putString("pyWorkGroup", "Default");
                }

                if(( tempstr = aParamPage.getString("pyAccessGroup")) != null )
                {
                    idPage.putString("pyAccessGroup", tempstr );
                }

                if(( tempstr = aParamPage.getString("pyAccessGroupsAdditional")) != null )
                {
                    idPage.putString("pyAccessGroupsAdditional", tempstr );
                }

                // These are properties that can only be set when creating an Operator.
                idPage.putString("pxCreateDateTime", PRDateTimeUtils.getInstance().getCurrentTimeStamp());
                // The source named in "From" is prefixed; for example, From=Portal gives "External
                // Application: Portal" as both creator fields.
                if(( tempstr = aParamPage.getString("From")) != null )
                {
                    tempstr = StringUtils.concat(0, "External Application: ", tempstr );
                    idPage.putString("pxCreateOperator", tempstr);
                    idPage.putString("pxCreateOpName", tempstr);
                }
                else
                {
                    idPage.putString("pxCreateOperator", "External Application:");
                    idPage.putString("pxCreateOpName", "External Application:");
                }
                try
                {
                    if( oLog.isDebugEnabled())
                    {
                        oLog.debug("Saving operatorID instance to database.");
                    }
                    // The new instance is saved before initializeUser, which saves the operator
                    // page again on success.
                    thisThread.getDatabase().save( idPage, false, false );
                }
                catch( Exception e )
                {
                    oLog.error("Cannot save OperatorId instance to database.", e);

                    throw new PRSecurityException( StringUtils.concat(0, "Failed to create Data-Admin-Operator-ID instance for ", aUserID) );
                }
            }
        }
        else
        {
            // Instance of the operator was retrieved so look for the new user name in the parameter page.
            if( aParamPage!= null &&
                aParamPage.getString("pyUserName") != null &&
                !aParamPage.getString("pyUserName").trim().equals(""))
            {
                // Found the parameter "pyUserName" so set the user's name.
                idPage.putString("pyUserName", aParamPage.getString("pyUserName") );

            }

        }

        // Now that the Operator's ID has been retrieved we can initialize the other roles and rulesets for subsequent
        // operator loading.
        try
        {
            // The rulesets and roles go back to base before the new operator's context is set up,
            // so nothing from a previous operator remains.
            mRequestor.resetRuleSetsAndRoles(getThread());
        }
        catch( RuntimeException dbEx)
        {
            throw new PRSecurityException( "Unable to set RuleSets and Roles", dbEx);
        }


        // We now have the Data-Admin-Operator-ID instance so call the client method that will return the instance
        // containing the new user's information. The idPage is a pointer to the actual ID instance for the operator
        // so it doesn't have to be reloaded after calling this method.
        String sAccessGroupBeforeInit = mRequestor.getAuthorization().getCurrentAccessGroup();

        // With the legacy flag set, initializeUser runs the full setup even right after a timeout,
        // instead of returning early.
        initializeUser(idPage,true);                    // true: Legacy Scheme
        // A failed initialization without its own message still gets one, so the check below
        // always throws when the state is not AUTHENTICATED.
        if( (mState != AUTHENTICATED) && (mLoginError == null) )
        {
            mLoginError = StringUtils.concat(0, "Unable to establish operator context for ", aUserID);
        }

        // Check to see if the login was a success
        if( mLoginError != null )
        {
            // There was a profile error such as unavaiable ruleset or access group
            // so signal a failed authentication.
            noteAuthenticationError( null, null );

            // noteAuthenticationError(null, null) keeps the message, resets the requestor to base
            // and sets NOT_INITIALIZED before this exception is thrown.
            throw new PRSecurityException( mLoginError );
        }

        // If the access group changed, browser requestors are redirected to pick it up.
        String sAccessGroupAfterInit = mRequestor.getAuthorization().getCurrentAccessGroup();
        // When initialization switched the access group, BROWSER and PORTAL requestors get a
        // Code-Security Web-Redirect appended so the page reloads under the new group.
        if (!sAccessGroupAfterInit.equals(sAccessGroupBeforeInit))
        {
            if (mRequestor.getTypeName().equals("BROWSER") || mRequestor.getTypeName().equals("PORTAL"))
            {
                getThread().appendActivity(0, "Rule-Obj-HTML", "Code-Security", "Web-Redirect", null, new ParameterPage());
            }
        }

        // Reached only when no login error was recorded, so the state is AUTHENTICATED whatever
        // initializeUser left.
        mState = AUTHENTICATED;

        return true;    // This method just signals success or exception, everything else should throw PRSecurityException.
    }

    /**
     * <p>Authenticate a user within Pega and set up the security
     * profile.  This includes ensuring that the user is actually
     * available for a login and that the Access Group is one of
     * the Access Group(s) the user has access to.</p>
     *
     * <p>The supplied operator page is used if no operator instance
     * exists yet for the user.</p>
     *
     * @param aCaller Reference to the activity that is invoking this method.
     * @param aUserID is the operator ID to be tested for the database.
     * @param aOperPage is a page containing the operator information to be used to authenticate the user.
     * @return boolean indicating whether or not all tests passed and the user was authenticated.
     * @throws PRSecurityException Access or application errors.
     */
    public boolean setUserSecurityProfile( PublicAPI aCaller, String aUserID, ClipboardPage aOperPage)
        throws PRSecurityException
    {
        // No Operator Page so raise exception.
        if( aOperPage == null )
        {
            // Both checks run before the activity check in the overload it calls, so a bad page is
            // refused even for an unauthorized caller.
            throw new PRSecurityException( "Operator page can't be null.");
        }

        // Operator page is not of the correct page class so raise exception.
        if( aOperPage.getClassName().equalsIgnoreCase( "Data-Admin-Operator-ID" ) == false )
        {
            // The class name is compared without regard to case.
            throw new PRSecurityException( "Operator page must be of page class Data-Admin-Operator-ID.");
        }

        // Shove the operator page into the a parameter page so that it can be pulled out later.
        ParameterPage paramPage = new ParameterPage();
        // Passed as pxOperatorPage, so the overload uses this page only when no operator instance
        // exists in the database; an existing instance takes precedence.
        paramPage.putObject( "pxOperatorPage", aOperPage );

        return setUserSecurityProfile( aCaller, aUserID, paramPage );
    }


    /**
     * <p>Returns the number of times the operator has attempted
     * to authenticate.</p>
     *
     * @return integer count of the number of times the user
     * attempted to authenticate.
     */
    public int getAuthenticationFailCount()
    {
        // Counts failures, not attempts: successes never raise it, and a timeout or logout resets
        // it to 0.
        return mNumAuthFailures;
    }

    public int getSchemeAuthenticationFailBias( boolean aTimedOut )
    {
        // The bias is subtracted from the failure count in checkForExcessiveLoginAttempts, so a
        // scheme can allow more attempts, for example after a timeout.
        return mSchemeHandler.getFailedLoginBias( aTimedOut );
    }

    private void clearLoginError()
    {
        // The page is refreshed as well, so a stale message is not shown with the next response.
        mLoginError = null;
        refreshLoginErrorPage();
    }

    /**
     <p> Make sure that the properties of the loginError page includes the current authentication error, if any exists.
     */
    private void refreshLoginErrorPage()
    {
        // Created once per instance on the requestor's thread and reused, until something sets it
        // to null.
        if (mLoginErrorPage == null)
        {
            // Acquire an LoginError instance for reporting error
            // information to the browser.
            mLoginErrorPage = AuthenticationUtil.getThread(mRequestor).createPage("Code-Security", "LoginError");
        }

        // Initialize the errorMessage field in any case
        mLoginErrorPage.putString("pxErrorMessage",mLoginError==null ? "" : mLoginError);

    }

    /**
        Retrieve a string containing the current authentication error message.
    */
    public String getLoginError()
    {
        return mLoginError;
    }

    /**
     * <p>Returns the set of requestors on this node for the specified user.</p>
     *
     * @param aName user name for which to get requestors
     * @return set of requestors for the user
     */    
    public Set getRequestorsForUser( String aName )
    {        
        // Walks every requestor name on the node and keeps those whose authentication reports the
        // same user name, compared without regard to case.
        PRNodeImpl node = (PRNodeImpl)mRequestor.getNode();    
        HashSet userReqSet = new HashSet();
        
        if( mRequestor != null )
        {
            // Check each of the requestors in the node.
            String[] reqNames = node.getRequestorNames();
            for( int i=0; i< reqNames.length; i++)
            {
                String reqName = reqNames[i];
                // Names that no longer resolve to a requestor are skipped.
                PRRequestorImpl requestor = (PRRequestorImpl)PRNodeImpl.retrieveRequestor(reqName, false);
                if( requestor != null )
                {
                    IAuthentication reqAuth = requestor.getAuthentication();
                    // If this requestor is for the specified user, then include it in the set
                    if (aName.equalsIgnoreCase(reqAuth.getUserName()))
                    {
                        userReqSet.add(requestor);
                    }
                }
            }
        }
        return userReqSet;
    }
    
    /**
     * <p>Records the login error message, if one is given, and resets the
     * requestor back to its base state.  The error is not logged to the audit trail.</p>
     *
     * @param aMessage is the message for why the login failed, or null to keep the current one.
     * @param aException is the cause to log with the message, if any.
     */
    public void noteAuthenticationError(String aMessage, Throwable aException)
    {
        // A null message keeps whatever mLoginError already holds, which is how initializeUser and
        // setUserSecurityProfile reset state without replacing the message.
        if( aMessage != null )
        {
            mLoginError = aMessage;

            if (aException == null)
            {
                oLog.error(aMessage);
            }
            else
            {
                oLog.error(aMessage, aException);
            }
        }

        // And now put the error into the broadcast page to go back to the browser.
        refreshLoginErrorPage();
        // Queued activities are dropped so nothing scheduled for the failed user runs.
        AuthenticationUtil.getThread(mRequestor).clearActivityLists();

        // Unauthorize the requestor back to base settings.
        try
        {
            // A reset failure is only logged, so the state below is still set.
            mRequestor.resetRuleSetsAndRoles(getThread());

        }
        catch( RuntimeException dbEx )
        {
            oLog.error("Error resetting Requestor back to base state",dbEx);
        }

        // NOT_INITIALIZED, not NOT_AUTHENTICATED, so the next attempt is a fresh login instead of
        // a timed-out re-authentication.
        mState = NOT_INITIALIZED;
    }

    /**
     * <p>Records the login error message and counts the failed
     * authentication attempt.</p>
     *
     * @param aMessage is the message for why the login failed.
     */
    public void noteAuthenticationFailure(String aMessage)
    {
        // Unlike noteAuthenticationError, this counts the failure and leaves mState and the
        // rulesets unchanged.
        mLoginError = aMessage;

        mNumAuthFailures++;
        AuthenticationUtil.getThread(mRequestor).clearActivityLists();

        if (oLog.isDebugEnabled())
        {
            oLog.debug(aMessage);
        }

        refreshLoginErrorPage();
    }

    // State variables are for use by the authentication schemes themselves.
    public int getAuthenticationState()
    {
        // Schemes read and set this raw state to drive their own flow; setAuthenticationState
        // accepts any int without checking it.
        return mState;
    }

    public void setAuthenticationState(int aState)
    {
        mState = aState;
    }

    /**
     <p>Gets the user name for the currently authenticated session or null if the user has not
     authenticated thru traditional means.</p>

     @return String object with the identifier of the operator or null if not authenticated.
     */
    public String getUserName()
    {
        return mUserName;
    }

    /**
     * <p>Returns true if the current operator is allowed to check out rules.</p>
     *
     * @return boolean indicating whether or not the operator is allowed to check out rules or not.
     */
    public boolean isRuleCheckoutAllowed()
    {
        return mRuleCheckoutAllowed;
    }

    /**
     * <p>Returns the string containing the license type.</p>
     *
     * @return the license type of the current operator.
     */
    public String getLicenseType()
    {
        return mLicenseType;
    }

    /**
     <p>Forces the authentication timer to expire at the next timeout check, if the
     authentication scheme supports pega managed timeouts.</p>
     */
    public void forceTimeout()
    {
        // Without scheme timeout support the call does nothing, and mNextTimeout keeps its value.
        if( mSchemeHandler.supportsPegaTimeout() )
        {
            mNextTimeout = FORCED_TIMEOUT;
        }
    }

    /**
     <p>Sets the next timeout based on the current time and the timeout interval.  Timed out attempts
     initiate reauthentication attempts.  Note that apart from internal calls this function should
     only be called inside the context of a  call to IAuthenticationScheme.authenticateOperator during
     which the authentication is taking place.</p>
     */
    public void setTimeout()
    {
        // A pending forced timeout is kept, so calling setTimeout during authentication cannot
        // cancel it.
        if( mNextTimeout != FORCED_TIMEOUT )
        {
            if( mAuthenticationTimeoutInterval > 0 )
            {
                // For example, an interval of 300 gives an expiry 300000 ms after now.
                mNextTimeout = System.currentTimeMillis() + (mAuthenticationTimeoutInterval * 1000);
            }
            else
            {
                // With no interval, the next timeout is 0, which isTimedOut treats as never.
                mNextTimeout = 0;
            }
        }
    }

    /**
     <p>Sets the timeout in seconds before pega re-authentication occurs.  A value of less than 0, or a
     scheme that does not support pega timeouts, means no pega timeout.  Smaller values are raised to
     the minimum timeout.</p>
     */
    public void setTimeoutInterval( int aValue )
    {
        // Negative values, or a scheme without timeout support, store -1, which setTimeout turns
        // into no timeout.
        if( aValue < 0 )
        {
            mAuthenticationTimeoutInterval = -1;
        }
        else if( mSchemeHandler.supportsPegaTimeout() )
        {
            if( aValue < TIMEOUT_MINIMUM )
            {
                aValue = TIMEOUT_MINIMUM;
            }

            mAuthenticationTimeoutInterval = aValue;
        }
        else
        {
            mAuthenticationTimeoutInterval = -1;
        }
    }

    /**
     <p>Checks whether an authenticated requestor has passed its next timeout.  A value of 0 or less
     for the next timeout means no timeout check is made; a forced timeout expires immediately.
     When the timeout has passed, the requestor is marked as timed out and its failure count is reset.</p>

     @return true if the requestor has just timed out, false otherwise.
     */
    public boolean isTimedOut()
    {
        // Turn forced timeout into immediate expiration.
        if( mNextTimeout == FORCED_TIMEOUT )
        {
            // Forcing expiration through the this+1 logic for real timeouts.
            mNextTimeout++;
        }

        // Only a positive next timeout is checked, and only an AUTHENTICATED requestor can time
        // out.
        if( mNextTimeout > 0 )
        {
            if( mState == AUTHENTICATED )
            {
                long curTime = System.currentTimeMillis();

                // Equality counts as expired, so a forced timeout raised to 2 always passes this
                // test.
                if( curTime >= mNextTimeout )
                {
                    mState = TIMED_OUT;
                    // Reset so the re-authentication that follows starts with a fresh allowance of
                    // failures.
                    mNumAuthFailures = 0;

                    return true;
                }
            }
        }

        return false;
    }

    public boolean hasTimedOut()
    {
        // Reads the state without checking the clock; only isTimedOut and the other timeout checks
        // move a requestor into TIMED_OUT.
        return ( mState == TIMED_OUT );
    }

    /**
     * Records the fact that a remote address has been
     * explicitly assigned through a different scheme.
     *
     */
    public void setIsExternalAssignment()
    {
        // There is no setter back to false; only the passivated map restores the flag to false.
        mIsExternalAssignment = true;
    }

    /**
     * Returns whether the user was assigned through an
     * external assignment.
     *
     * @return true if the user was externally assigned
     */
    public boolean isExternalAssignment()
    {
        return mIsExternalAssignment;
    }

    /**
     * Returns the signature for a matched external user
     * assignment.
     *
     * @return the external assignment signature, or null if none is set
     */
    public String getExternalAssignmentSignature()
    {
        return mExternalAssignmentSignature;
    }

    /**
     * Sets the external signature for the external authentication
     * lookup to get user identifier.
     *
     * @param aExternalAssignmentSignature the signature to store
     */
    public void setExternalAssignmentSignature(String aExternalAssignmentSignature)
    {
        mExternalAssignmentSignature = aExternalAssignmentSignature;
    }

    /**
     * Returns a unique signature signed for the currently authenticated
     * user as well as the passed *url*.  This signature can be used
     * to confirm that a URL which was sent out to a user has been
     * picked up by the correct user.
     *
     * @param aURL as the URL or unique identifier used to sign
     * @return the signature, or an empty string if aURL is null or empty
     */
    public String generateURLSignature(String aURL)
    {

        // An empty string is returned for a null or empty URL, so no digest is taken of user data
        // alone.
        String sig = "";

        if (aURL == null ||
            aURL.length() == 0)
        {
            return sig;
        }

        // "Sign" the URL string with the Requestor's operator information
        // This is done by trivially concatenating the operator ID and the Requestor's
        // unique ConnectionDateTime and then encryping the string
        // to return a string on which the client can make some comparisons without having
        // to otherwise authenticate any other way.
        ClipboardPage pxRequestor = mRequestor.getPage("pxRequestor");
        // The user identifier and connection time come from the pxRequestor page, so a signature
        // matches only for the same user in the same connection.
        String uid = pxRequestor.getString("pyUserIdentifier");
        String log = pxRequestor.getString("pxConnectionDateTime");

        // The three values are joined with no separator before the engine's one-way digest is
        // taken.
        String workStr = aURL + uid + log;
        sig = PREngineProvider.getExec().getPRCryptoUtils().digestString(workStr);

        return sig;

    }


    /**
     <p>This method sets up the user for subsequent use after authentication has taken place.</p>
     <p>    Handles timeouts for Pega-managed authentications
     Users checking out rules require special checks here.
     </p>
     @param aOperatorPage is the information about the current operator.
     */
    private void initializeUser( ClipboardPage aOperatorPage, boolean aLegacyScheme )
    {
        // A null page returns at once and leaves all state unchanged.
        if (aOperatorPage == null)
            return;

        // Clear old errors.
        clearLoginError();

        // Fetch information about this user.
        mUserName = aOperatorPage.getString("pyUserIdentifier");

        // All node, database and page work below uses this requestor's thread.
        PRThread prtHandle = AuthenticationUtil.getThread(mRequestor);

        // Get the node page and its concurrent sessions setting.
        ClipboardPage cpNode = prtHandle.getNodePage();
        // Note that corrupted nodes may not have a setting
        // delivered to this code.
        String concurrent = cpNode.getString("pxConcurrentSessions");
        // Only the exact value "none" blocks concurrent sessions; any other or missing value
        // allows them.
        if ("none".equals(concurrent))
        {
            // Check to see if the current user has any other
            // requestors already involved with this node.
            Set many = getRequestorsForUser(mUserName);
            // The caller's own requestor is removed first, so it never counts as a second session.
            many.remove(mRequestor);
            if (many.size() > 0)
            {
                // The failure is counted and recorded, but mState is not set to AUTHENTICATED,
                // which callers detect by checking the state.
                noteAuthenticationFailure("Concurrent sessions not allowed.");
                return;
            }
        }

        if (oLog.isDebugEnabled())
        {
            oLog.debug(StringUtils.concat(0, "User ", mUserName, " authenticated"));
        }

        // Need to keep these setting as they are so that we know
        // if a re-auth was successful and what we shouldn't do for
        // a timeout for a user that was never re-authenticated.
        mPreviousState = mState;
        // Set before the checks below, which lower the state again when the context setup or the
        // operator save fails.
        mState = AUTHENTICATED;

        // If previous state was a timed out,
        // then the extra checks below are not needed.
        if (mPreviousState == TIMED_OUT && aLegacyScheme == false)
        {
            // A re-authentication after a timeout keeps the rulesets, access group and license
            // data set at login; only the legacy path repeats the setup.
            return;
        }

        // Rule checkout and license type are read from the operator page for each full setup.
        mRuleCheckoutAllowed = aOperatorPage.getBoolean("pyAllowRuleCheckOut");
        mLicenseType = aOperatorPage.getString("pyLicenseType");

        // Set up the operator's authorization context.
        if ( AuthorizationUtils.getInstance().establishOperatorContext(prtHandle, aOperatorPage) == false )
        {
            // A failed context setup leaves NOT_AUTHENTICATED and withdraws rule checkout; no
            // login error is set here.
            mState = NOT_AUTHENTICATED;
            mRuleCheckoutAllowed = false;
            return;
        }

        // Pages carrying extAssignFlag, such as virtual operators, are never saved.
        if( aOperatorPage.getIfPresent("extAssignFlag") == null )    // save instance to database unless temporary
        {
            try
            {
                // A save failure records an error only when none is present, and the check below
                // then resets the requestor.
                prtHandle.getDatabase().save(aOperatorPage, false, false);    // write Data-Admin-Operator-ID instance to disk, but dont record activity
            }
            catch(Exception exception)
            {
                String message = StringUtils.concat(0, "Cannot save ", aOperatorPage.getClassName(), " instance to database.");
                if( oLog.isWarnEnabled() )
                {
                    oLog.warn(StringUtils.concat(0, "Invalid page data: ", aOperatorPage.getXML()));
                }
                if( mLoginError == null )    // if we don't have a more detailed reason for failure, use exception
                {
                    noteAuthenticationError(StringUtils.concat(0, message, exception.toString()), exception);
                }
            }

        }

        // Any recorded login error means the initialization failed.
        if( mLoginError != null )
        {
            // Covers both a new save error and an older message, resetting to base and
            // NOT_INITIALIZED.
            noteAuthenticationError( null, null );
            return;
        }

        // The broadcast page is refreshed and the old LoginError page removed only after a fully
        // successful setup.
        AuthenticationUtil.updateBroadcastPage(this);

        // Once logged in the previous user's error information is completely history.
        prtHandle.removePage("LoginError");
    }

    /** Unauthenticates any existing user on this requestor. */
    public void unauthenticate()
    {
        // Instrument the time from login to now as a covered period.  Use any of the profiling restrictions specified.
        PRThreadImpl prtiRef = getThread();

        // Profiled threads report the end of the authenticated period before any state is cleared.
        if (prtiRef.getMonThreadState().getProfileThisThread())
        {
            ApplicationProfiler apReportThis = PREngineProvider.getMon().getApplicationProfilerFactory().acquire(prtiRef);

            // Close out this authentication as ended.
            apReportThis.reportUnauthentication();

            PREngineProvider.getMon().getApplicationProfilerFactory().release(apReportThis);
        }
        // Each log-out will also reset the session usage.
        mRequestor.getMonRequestorState().takeUsageSnapshot("TERMINATED");

        ClipboardPage cpRequestor = mRequestor.getRequestorPage();

        // Clear old and irrelevant pages.
        mRequestor.removePage("Org");
        // The pages for organization, division, operator and access group are removed so the next
        // user cannot read them.
        mRequestor.removePage("OrgDivision");
        mRequestor.removePage("OperatorID");
        mRequestor.removePage("AccessGroup");

        // Remove the user's identity properties from the requestor page.
        cpRequestor.remove("pxUserName");
        // The identity and organization properties are removed from the requestor page for the
        // same reason.
        cpRequestor.remove("pyUserName");
        cpRequestor.remove("pxUserIdentifier");
        cpRequestor.remove("pyUserIdentifier");
        cpRequestor.remove("pxOrganization");
        cpRequestor.remove("pxOrgDivision");
        cpRequestor.remove("pxOrgUnit");
        cpRequestor.remove("pxPersonalRuleSetName");
        cpRequestor.remove("pyUserPortals");

        // NOT_AUTHENTICATED, so a later login is not treated as a re-authentication.
        mState = NOT_AUTHENTICATED;
        mUserName = null;
        mRuleCheckoutAllowed = false;
        mLicenseType = null;

        // Clear the login errors.
        mLoginErrorPage = null;
        // Failures are reset at logout, so the next user starts with a full allowance.
        mNumAuthFailures = 0;

        // Unauthorize the requestor back to base settings.
        try
        {
            // A reset failure is only logged, and the logout still counts as complete.
            mRequestor.resetRuleSetsAndRoles(getThread());
        }
        catch( RuntimeException dbEx )
        {
            oLog.error("Error resetting RuleSets and Roles",dbEx);
        }
    }

    /** INTERNAL method to unauthenticate anything regardless of requestors face. */
    public void unauthenticateInternal()
    {
        // Unlike unauthenticate, no pages or requestor properties are removed and no profiler is
        // involved; authorization goes back to the bootstrap session settings.
        mRequestor.getMonRequestorState().takeUsageSnapshot("TERMINATED");
        mState = NOT_AUTHENTICATED;
        mUserName = null;
        mRuleCheckoutAllowed = false;
        mLicenseType = null;
        // Unauthorize the requestor back to base settings.
        mRequestor.setBootstrapSessionAuthorization();
        mLoginErrorPage = null;
        mNumAuthFailures = 0;
    }

    /**
     <p>Validates the credentials against the local database.</p>
     @param aUserName User identifier to check
     @param aEncryptedPassword String containing a previously encrypted password
     @param aPassword String for use as clear-text password, this is ignored if aEncryptedPassword is non-empty.
     @return null or the operator page
     */
    public ClipboardPage validatePegaCredentials(String aUserName, String aEncryptedPassword, String aPassword)
    {
        // Returns the operator page only when the user exists, is not an imported user, and both
        // password and identifier match. Every failure calls noteAuthenticationFailure and returns
        // null.
        ClipboardPage operPage = null;

        StringMap dbOpenMap = new HashStringMap();
        dbOpenMap.putString("pyUserIdentifier", aUserName);
        dbOpenMap.putString("pxObjClass", "Data-Admin-Operator-ID");

        try {
            // A read error is only logged, and the null page then counts as an unknown user.
            operPage = getThread().getDatabase().open(dbOpenMap, false);                // read Data-Admin-Operator-ID instance
        }
        catch (Exception e) {
            oLog.error("Problem reading Data-Admin-Operator-ID instance", e);
        }


        // An unknown user gets the same message as a wrong password.
        if (operPage == null){                                                    // if can't find this operator ID
            noteAuthenticationFailure("Login not accepted. Enter valid user ID and password.");
            return null;
        }

        String sImportedUser = operPage.getString("pyImportedUser");
        // Imported users must authenticate externally and are refused here whatever the password.
        if( sImportedUser.equalsIgnoreCase("true")) {
            noteAuthenticationFailure(StringUtils.concat(0, "Error authenticating ", aUserName, ": This user must use external authentication."));
            return null;
        }

        IPRCrypto crypto = PREngineProvider.getExec().getCrypto();

        // A non-empty encrypted password is used as given. Otherwise the clear-text password, with
        // null treated as empty, is one-way encrypted for comparison.
        String sCheckPassword = aEncryptedPassword;
        if( sCheckPassword == null || sCheckPassword.length() == 0 )
        {
            sCheckPassword = aPassword;
            sCheckPassword = crypto.encryptOneWay(aPassword==null?"":aPassword);
        }

        String dbOperPW = operPage.getString("pyPwdCurrent");                                        // get Password value
        String dbOperNm = operPage.getString("pyUserIdentifier");                                    // get User Name

        // Both tests must pass: samePassword on the stored and supplied values, and the stored
        // identifier equal to aUserName without regard to case.
        if (!(crypto.samePassword(dbOperPW,sCheckPassword) && dbOperNm.equalsIgnoreCase(aUserName))){    // if passwords or UserNames don't match
            noteAuthenticationFailure("Login not accepted. Enter valid user ID and password.");
            return null;
        }

        if (oLog.isDebugEnabled()) oLog.debug(StringUtils.concat(0, aUserName, " passed internal credentials check: "));

        // A successful check only returns the page; setting up the user is left to the caller, for
        // example through doAuthentication.
        return operPage;
    }

    /** @return the requestor this authentication belongs to */
    public IPRRequestor getRequestor()
    {
        return mRequestor;
    }

    /** @return the user name of the last authentication attempt, null when it failed to give one */
    public String getAttemptedUserName()
    {
        return mAttemptedUserName;
    }

    public void setAuthInterface(IAuthenticationInterface aAuth)
    {
        mAuthInterface = aAuth;
    }

    /** @return the interface of the current authentication request */
    public IAuthenticationInterface getAuthInterface()
    {
        return mAuthInterface;
    }

    /** @return the cache of the authentication services */
    public IAuthServiceCache<String, ClipboardPage> getAuthServiceCache()
    {
        // Served by the engine's security cache provider; the returned cache is not held by this
        // instance.
        return PREngineProvider.getSession().getSecurityCacheProvider().getAuthServiceCache();
    }

    /**
     * @return the security policy handler of the scheme's authentication service, rebuilt when the
     *         scheme's service page changes
     */
    public SecurityPolicyHandler getPolicyEngine()
    {
        // The handler is cached per service page object, and a null scheme gives a handler built
        // from a null page.
        ClipboardPage servicePage = mSchemeHandler == null ? null : mSchemeHandler.getAuthServicePage();
        if (mPolicyHandler == null || servicePage != mPolicyHandlerServicePage)
        {
            mPolicyHandler = new SecurityPolicyHandler(servicePage);
            mPolicyHandlerServicePage = servicePage;
        }
        return mPolicyHandler;
    }

    /** The authentication security settings (Declare_AuthPolicies). */
    private ClipboardPage getSecuritySettingsPage()
    {
        // Found by page name on the thread's public API; null when the page is absent.
        return getThread().getPublicAPI().findPage("Declare_AuthPolicies");
    }

    public boolean getSecuritySettingAsBoolean(String aSetting)
    {
        ClipboardPage settings = getSecuritySettingsPage();
        // A missing page or any value other than "true", ignoring case, gives false.
        return settings != null && "true".equalsIgnoreCase(settings.getString(aSetting));
    }

    public String getSecuritySettingAsString(String aSetting)
    {
        ClipboardPage settings = getSecuritySettingsPage();
        // A missing page gives an empty string instead of null.
        return settings == null ? "" : settings.getString(aSetting);
    }

    public int getSecuritySettingAsInt(String aSetting, int aDefault)
    {
        String value = getSecuritySettingAsString(aSetting);
        try
        {
            // The value is trimmed before parsing, so " 5 " gives 5. A blank value gives aDefault,
            // and text such as "abc" gives aDefault after a warning.
            return StringUtils.isBlank(value) ? aDefault : Integer.parseInt(value.trim());
        }
        catch (NumberFormatException nfEx)
        {
            oLog.warn("Security setting " + aSetting + " is not a number: " + value);
            return aDefault;
        }
    }

    /** @return the system setting as a number, or the default when it is absent or no number */
    public long getSetting(String aSetting, long aDefault)
    {
        String value = PREngineProvider.getExec().getSettings().getSetting(aSetting);
        try
        {
            // Same parsing as getSecuritySettingAsInt but as a long, and without a warning on bad
            // input.
            return StringUtils.isBlank(value) ? aDefault : Long.parseLong(value.trim());
        }
        catch (NumberFormatException nfEx)
        {
            return aDefault;
        }
    }

    /** Retrieve the thread associated with this authentication.  This function is written in order to abstract the requestor names to
        threads mapping in order to provide future extensibility on how requestors manage one or more threads.
    */
    public PRThreadImpl getThread()
    {
        // Every call resolves the thread again through AuthenticationUtil, so the result follows
        // the requestor's current thread.
        PRThreadImpl prtHandle = (PRThreadImpl) AuthenticationUtil.getThread(mRequestor);
        return prtHandle;
    }


    /**
     <p>In order to support passivation, any custom information that needs to be
     persisted into the activation token may be stashed into this Object
     field for access later within subsequent authentication scheme calls.</p>
     @return Object containing user customizable information
     */
    public Object getCustomUserContext()
    {
        return mCustomUserContext;
    }

    /**
     * Sets the "custom" user context for this Authentication instance.
     *
     * @param aCustomUserContext is a serializable Object providing additional context for the Authentication instance.
     */
    public void setCustomUserContext(Object aCustomUserContext)
    {
        // Null is allowed and clears the context; any other value must be Serializable or a
        // PRRuntimeException is thrown.
        if (aCustomUserContext != null)
        {
            if (!(aCustomUserContext instanceof Serializable))
            {
                throw new PRRuntimeException("Authentication custom context must be serializable");
            }
        }

        mCustomUserContext = aCustomUserContext;
    }

    /**
     * Stops the requestor if there have been too many failed authentication
     * attempts; otherwise requests a new authentication if aForceChallenge is set.
     */
    public void checkForExcessiveLoginAttempts(boolean aForceChallenge, boolean aTimedOut)
    {
        // Check to see how many times we have tried and failed.
        if (mNumAuthFailures - this.getSchemeAuthenticationFailBias(aTimedOut) > 2)
        {
            // Force the unauthenticated requestor to
            // stop at the next turn of service.
            mRequestor.setPassivatedContext(null, null, null);
            // Raised when failures minus the scheme bias exceed 2; for example, 3 failures with
            // bias 0 stop the requestor, while bias 1 needs 4. The passivated context is cleared
            // and the stop is flagged.
            mRequestor.getRequestorPage().putString("pxStopPending", "true");

            // This exception replaces any challenge, so the caller gets a final failure instead of
            // a new prompt.
            throw new PRSecurityException("Authentication failed.");
        }

        if (aForceChallenge)
        {
            // Below the limit, a forced challenge asks for another login attempt.
            throw new AuthenticationRequiredException();
        }
    }
    
    /**
     * Protects any activity-level API implementation methods from being invoked outside the
     * context of specific activities. Verifies that the PublicAPI instance submitted is both
     * valid and that the current activity is a known Code-Security activity.
     * 
     * @param aCaller is the PublicAPI declared instance (i.e. usually the apiReference variable).
     * @throws PRSecurityException if the activity is not allowed to call this function.
     */
    private void verifyActivityAccess( PublicAPI aCaller ) 
    {
        // In mode 0 every call is refused before the caller is inspected.
        if (gSecureMethods == SECURE_METHODS_FULLY)
        {
            throw new PRSecurityException("Authentication modification using PRAuthentication methods not permitted");
        }

        // Important for the caller reference to be defined.
        if (aCaller == null)
        {
            // A PublicAPI is required, and it must be an Executable so that its activity class and
            // call chain can be read.
            throw new PRSecurityException("PublicAPI instance is a required parameter");
        }

        if (!(aCaller instanceof Executable))
        {
            throw new PRSecurityException("Invalid PublicAPI instance");
        }

        // Immediate caller must be a Code-Security method.
        Executable theExecutable = (Executable)aCaller;
        String activityClassName = theExecutable.getActivityClassName();

        // The prefix check is case-sensitive and expects the upper-case form shown.
        if (!activityClassName.startsWith("RULE-OBJ-ACTIVITY CODE-SECURITY "))
        {
            if (oLog.isDebugEnabled())
            {
                oLog.debug("Activity class for authentication modification must be Code-Security");
            }

            throw new PRSecurityException("Activity class for authentication modification must be Code-Security");
        }

        // Mode 1 goes further than the immediate caller and walks the whole chain of calling
        // activities.
        if (gSecureMethods == SECURE_METHODS_PREXTERNAL)
        {
            Executable prevExecutable = theExecutable;

            // If not called directly from a Code-Security activity, then all callers must be Code-Security as well.
            while (theExecutable != null)
            {
                // The walk stops at the first frame that has no caller.
                if (theExecutable.getCaller() == null)
                {
                    // No previous caller so exit loop
                    break;
                }

                // Check the caller
                prevExecutable = theExecutable;
                // Each frame that has a caller must also be a Code-Security activity; the first
                // one found outside it stops the call.
                activityClassName = theExecutable.getActivityClassName();
                if (activityClassName != null &&
                        activityClassName.startsWith("RULE-OBJ-ACTIVITY CODE-SECURITY "))
                {
                    // Moving to the caller continues the walk up the chain.
                    theExecutable = (Executable) theExecutable.getCaller();
                }
                else
                {
                    if (oLog.isDebugEnabled())
                    {
                        oLog.debug("Authentication modification permitted via privileged path only - invalid caller: " + activityClassName);
                    }

                    throw new PRSecurityException("Authentication modification permitted via privileged path only - invalid caller: " + activityClassName);
                }
            }

            // Now pick the first activity in the series.
            activityClassName = prevExecutable.getActivityClassName();

            // Look at the first activity to be invoked in a series of calls.
            if (!mSchemeHandler.isPriviledgedAuthActivity(activityClassName))
            {
                // Initial activity unknown to the scheme, so it will always be not allowed.
                if (oLog.isDebugEnabled())
                {
                    // The frame recorded last in prevExecutable must be accepted by the scheme's
                    // privileged-activity check; otherwise the call is refused.
                    oLog.debug("Authentication modification permitted if top-most activity is a PRExternal handler - invalid root activity: " + activityClassName);
                }

                throw new PRSecurityException("Authentication modification permitted if top-most activity is a PRExternal handler - invalid root activity: " + activityClassName);
            }
        }
    }


    /**
     * Forces the authentication of the user.  Only a password that was already verified lets the
     * operator in; otherwise the password policy of the pre-authentication phase is still pending
     * and a new authentication is requested.
     */
    public void forceAuthentication(String aUserIdentifier, boolean aIsPasswordVerified)
    {
        // An unverified password makes no change to the user: it records the attempted name, marks
        // the pre-authentication policy pending and asks for authentication.
        if (!aIsPasswordVerified)
        {
            mAttemptedUserName = aUserIdentifier;
            mPreAuthPolicyPending = true;
            throw new AuthenticationRequiredException();
        }
        // A verified password goes through the single-argument overload, which loads the operator
        // from the database.
        forceAuthentication(aUserIdentifier);
    }

    /**
     * Authenticates the anonymous (virtual) user of an anonymous authentication service: the
     * operator lives on the clipboard only and takes the access group of the service.
     */
    public void forceAuthenticationForAnonymousUser(String aUserIdentifier, boolean aIsPasswordVerified, PRRequestor aRequestor, String aAuthServiceName)
    {
        // The service is looked up by name and by the requestor's tenant hash, so a name from
        // another tenant is not found.
        ClipboardPage authServicePage = getAuthServiceCache().getByAuthServiceName(aAuthServiceName, ((IPRRequestor) aRequestor).getTenantIDHash());
        // Only a service whose type is Anonymous, ignoring case, may authenticate a user without
        // an operator record.
        if (authServicePage == null || !"Anonymous".equalsIgnoreCase(authServicePage.getString("pyAuthenticationServiceType")))
        {
            throw new PRSecurityException("Unable to authenticate " + aUserIdentifier + " anonymously; \"" + aAuthServiceName + "\" is not an anonymous authentication service");
        }
        // The virtual user takes the service's access group, and the service name is recorded on
        // the requestor page only after authentication succeeded.
        forceAuthenticationForVirtualUser(aUserIdentifier, authServicePage.getString("pyAccessGroup"), aIsPasswordVerified);
        aRequestor.getRequestorPage().putString("pyAuthenticationService", aAuthServiceName);
    }

    /**
     * Authenticates the anonymous (virtual) user of the requestor in the given access group, for a
     * virtual session that came in without an authentication service.
     */
    public void forceAuthenticationForAnonymousUserwithAccessGroup(String aAccessGroup, boolean aIsPasswordVerified, PRRequestor aRequestor)
    {
        // pyUserIdentifier is preferred, and pxUserIdentifier is used when it is blank.
        String userIdentifier = aRequestor.getRequestorPage().getString("pyUserIdentifier");
        if (StringUtils.isBlank(userIdentifier))
        {
            userIdentifier = aRequestor.getRequestorPage().getString("pxUserIdentifier");
        }
        forceAuthenticationForVirtualUser(userIdentifier, aAccessGroup, aIsPasswordVerified);
    }

    private void forceAuthenticationForVirtualUser(String aUserIdentifier, String aAccessGroup, boolean aIsPasswordVerified)
    {
        // Same pending-policy path as forceAuthentication when the password has not been verified.
        if (!aIsPasswordVerified)
        {
            mAttemptedUserName = aUserIdentifier;
            mPreAuthPolicyPending = true;
            throw new AuthenticationRequiredException();
        }
        // The user and the access group must both be non-blank, because the operator page is built
        // only from them.
        if (StringUtils.isBlank(aUserIdentifier) || StringUtils.isBlank(aAccessGroup))
        {
            throw new PRSecurityException("Unable to authenticate the anonymous user \"" + aUserIdentifier + "\" in access group \"" + aAccessGroup + "\"");
        }
        // The operator exists only on the clipboard, with the identifier used as the display name
        // and the given access group.
        ClipboardPage cpOperator = ClipboardPageFactory.acquire();
        cpOperator.putString("pxObjClass", "Data-Admin-Operator-ID");
        cpOperator.putString("pyUserIdentifier", aUserIdentifier);
        cpOperator.putString("pyUserName", aUserIdentifier);
        cpOperator.putString("pyAccessGroup", aAccessGroup);
        // the virtual operator is never saved as an operator instance
        cpOperator.putString("extAssignFlag", "This is a flag to prevent operator id instance creation");
        // initializeUser does not save the page because of the flag set above, and its failure is
        // turned into an exception carrying mLoginError.
        initializeUser(cpOperator, false);
        if (mState != AUTHENTICATED)
        {
            throw new PRSecurityException("Unable to authenticate the anonymous user \"" + aUserIdentifier + "\": " + mLoginError);
        }
        // Marked only after success, and carried through passivation.
        mIsVirtualUserSession = true;
    }

    /**
     * Sets whether the current user is authenticated, for the engine's own requestors (no activity
     * check).  Setting true keeps the user the requestor already has.
     */
    public boolean setUserAuthenticated(boolean aAuthenticationFlag) throws PRSecurityException
    {
        // Same state rules as the activity-facing overload, but without verifyActivityAccess.
        if (aAuthenticationFlag)
        {
            mState = AUTHENTICATED;
        }
        else if (mState == AUTHENTICATED)
        {
            mState = NOT_AUTHENTICATED;
        }
        return true;
    }

    public String getReAuthURL(com.lanritec.belvarex.priv.PegaAPI aPegaAPI, String aReAuthMode, String aInternalReference)
    {
        // Both calls delegate to the AuthenticationUtil singleton; the second passes this
        // instance's requestor.
        return AuthenticationUtil.getInstance().getReAuthURL(aPegaAPI, aReAuthMode, aInternalReference);
    }

    public void expirePasswordIfRequired(ClipboardPage aOperatorPage)
    {
        AuthenticationUtil.getInstance().expirePasswordIfRequired(mRequestor, aOperatorPage);
    }

    /** Records when the access token expires (ms, 0 or less: never) and the refresh token timeout. */
    public void setAccessTokenTimeoutInterval(long aAccessTokenTimeout, long aRefreshTokenTimeout)
    {
        // Unlike the interval fields, these hold absolute times; for example, a token expiring at
        // now+60000 ms times out one minute from now.
        mAccessTokenTimeout = aAccessTokenTimeout;
        mRefreshTokenTimeout = aRefreshTokenTimeout;
    }

    public long getRefreshTokenTimeoutInterval()
    {
        return mRefreshTokenTimeout;
    }

    private boolean isAccessTokenExpired(long aNow)
    {
        // A value of 0 or less never expires, and equality with aNow counts as expired.
        return mAccessTokenTimeout > 0 && aNow >= mAccessTokenTimeout;
    }

    /**
     * Checks the timeout as isTimedOut() does, also for an expired access token; with
     * aCheckAuthenticated false an expired access token times out any initialized requestor.
     */
    public boolean isTimedOut(boolean aCheckAuthenticated)
    {
        // With aCheckAuthenticated true, only an AUTHENTICATED requestor can expire on the token;
        // with false, any state except NOT_INITIALIZED can.
        if ((mState == AUTHENTICATED || (!aCheckAuthenticated && mState != NOT_INITIALIZED))
                && isAccessTokenExpired(System.currentTimeMillis()))
        {
            mState = TIMED_OUT;
            mNumAuthFailures = 0;
            return true;
        }
        // Without an expired token, the interval-based check runs, and it still requires
        // AUTHENTICATED.
        return isTimedOut();
    }

    /**
     * Tells whether the timeout was reached without timing the requestor out, unless
     * aPauseIfReached asks to mark it timed out.
     */
    public boolean hasTimeoutReached(boolean aCheckAuthenticated, boolean aPauseIfReached)
    {
        // With aCheckAuthenticated set, a requestor that is not AUTHENTICATED always reports
        // false, even one already TIMED_OUT.
        if (aCheckAuthenticated && mState != AUTHENTICATED)
        {
            return false;
        }
        if (mState == TIMED_OUT)
        {
            return true;
        }
        long now = System.currentTimeMillis();
        // A forced timeout counts as reached without being raised as isTimedOut does, so calling
        // this repeatedly keeps reporting it.
        boolean reached = mNextTimeout == FORCED_TIMEOUT || (mNextTimeout > 0 && now >= mNextTimeout) || isAccessTokenExpired(now);
        // The state changes only when the caller asks for it and the requestor is still
        // AUTHENTICATED, and then the failure count is reset as well.
        if (reached && aPauseIfReached && mState == AUTHENTICATED)
        {
            mState = TIMED_OUT;
            mNumAuthFailures = 0;
        }
        return reached;
    }

    /** Asks the external assignment scheme to take the assignment of the request again. */
    public void reRequestExternalAssignment(IAuthenticationInterface aInterface)
    {
        // Always goes to the external-assignment singleton, whatever scheme is active.
        SchemePRExtAssign.getInstance().reRequestAssignment(this, aInterface);
    }

    public void doPreContextInitCheck(Map aConfiguration)
    {
        // Passes the configuration to the active scheme before context initialization.
        mSchemeHandler.onPreContextInitCheck(this, aConfiguration);
    }

    /** Records the principal the Java EE container authenticated for this session. */
    public void registerJavaEEAuthPrincipal()
    {
        // The web principal is preferred, and the EJB caller principal is used when it is blank;
        // without a session context nothing is read.
        ClipboardPage sessionContext = mRequestor.getRequestorPage().getPage("pxSessionContext");
        String principal = sessionContext == null ? null : sessionContext.getString("pxWebUserPrincipal");
        if (StringUtils.isBlank(principal) && sessionContext != null)
        {
            principal = sessionContext.getString("pxEJBCallerPrincipal");
        }
        // A blank principal is stored as null, so callers can test for null alone.
        mJavaEEAuthPrincipal = StringUtils.isBlank(principal) ? null : principal;
    }

    public String getCurrentJavaEEAuthPrincipal()
    {
        return mJavaEEAuthPrincipal;
    }

    public ParameterPage getParameterPage()
    {
        // Request-scoped, so passivateData resets it and it never appears in the passivated map.
        return mParameterPage;
    }

    public void setParameterPage(ParameterPage aParameterPage)
    {
        mParameterPage = aParameterPage;
    }

    public void setRequestor(IPRRequestor aRequestor)
    {
        // Replaces the owner without re-running initialize, so the scheme and cached pages stay as
        // they are.
        mRequestor = (PRRequestorImpl) aRequestor;
    }

    public boolean isSchemePRExternal()
    {
        // True only when the active scheme is a SchemePRExternal instance or subclass.
        return mSchemeHandler instanceof SchemePRExternal;
    }

    public boolean isRedirectToLoginScreenEnabled()
    {
        // Read from AuthenticationSettings on each call; nothing is cached here.
        return AuthenticationSettings.isRedirectToLoginScreenEnabled();
    }

    public void setCredentialsFromAuthHeader(boolean aFromAuthHeader)
    {
        // Kept only in memory; passivateData does not save it.
        mCredentialsFromAuthHeader = aFromAuthHeader;
    }

    public boolean areCredentialsFromAuthHeader()
    {
        return mCredentialsFromAuthHeader;
    }

    /**
     * Runs the pre-authentication policies of the scheme.
     * @return true when they succeeded; a policy still in progress leaves the pre-authentication pending
     */
    public boolean performPreAuthentication(IPRThread aThread, IAuthenticationInterface aInterface)
    {
        // Pending is set for START or IN_PROGRESS and cleared for any other state, and only
        // SUCCESS returns true.
        ISecurityPolicy.PolicyState state = mSchemeHandler.performPreAuthentication(aThread, this, aInterface);
        mPreAuthPolicyPending = state == ISecurityPolicy.PolicyState.IN_PROGRESS || state == ISecurityPolicy.PolicyState.START;
        return state == ISecurityPolicy.PolicyState.SUCCESS;
    }

    /**
     * Runs the post-authentication policies of the scheme.  A failed policy unauthenticates the
     * requestor; a policy still in progress leaves the post-authentication pending.
     */
    public boolean performPostAuthentication(IPRThread aThread, IAuthenticationInterface aInterface)
    {
        // The failed flag and the pending flag are both recomputed on each call, so a later
        // success clears an earlier failure.
        ISecurityPolicy.PolicyState state = mSchemeHandler.performPostAuthentication(aThread, this, aInterface);
        mPostAuthFailed = state == ISecurityPolicy.PolicyState.FAIL;
        mPostAuthPolicyPending = state == ISecurityPolicy.PolicyState.IN_PROGRESS || state == ISecurityPolicy.PolicyState.START;
        if (mPostAuthFailed)
        {
            // A FAIL state logs the user out fully through unauthenticate before false is
            // returned.
            unauthenticate();
        }
        return state == ISecurityPolicy.PolicyState.SUCCESS;
    }

    /**
     * Sends the browser to an authentication screen: the Web-Redirect stream is appended with the
     * screen's activity (Class.Activity) and the parameters of the relogin rule (name=value&...).
     */
    public void redirectToAuthenticationScreenURL(IPRThread aThread, IAuthenticationInterface aInterface, String aAuthType, String aReloginRule)
    {
        // Splits the relogin rule on "&" and keeps pairs with a non-empty name; for "a=1&b&=x",
        // only a=1 is added, because "b" has no "=" and "=x" has an empty name.
        ParameterPage params = new ParameterPage();
        params.putString("pyActivity", aAuthType);
        if (StringUtils.isNotBlank(aReloginRule))
        {
            String[] pairs = aReloginRule.split("&");
            for (int i = 0; i < pairs.length; i++)
            {
                int eq = pairs[i].indexOf('=');
                // Only the first "=" splits a pair, so "q=a=b" gives q with value "a=b".
                if (eq > 0)
                {
                    params.putString(pairs[i].substring(0, eq), pairs[i].substring(eq + 1));
                }
            }
        }
        // Automatic redirect is turned off because an explicit Web-Redirect is appended below.
        if (aInterface instanceof IAuthenticateHTTP)
        {
            ((IAuthenticateHTTP) aInterface).setRedirectRequired(false);
        }
        // The redirect runs as a Code-Security Web-Redirect activity with pyActivity and the
        // parsed pairs as its parameters.
        aThread.appendActivity(0, "Rule-Obj-HTML", "Code-Security", "Web-Redirect", null, params);
    }

    public boolean isPostAuthFailed()
    {
        return mPostAuthFailed;
    }

    public Map<String, String> getSchemeInitParams()
    {
        return mSchemeInitParams;
    }

    public boolean isVirtualUserSession()
    {
        return mIsVirtualUserSession;
    }

    public void setIsVirtualUserSession(boolean aIsVirtualUserSession)
    {
        mIsVirtualUserSession = aIsVirtualUserSession;
    }

    public void setOperatorIDPageName(String aPageName)
    {
        mOperatorIDPageName = aPageName;
    }

    public String getOperatorIDPageName()
    {
        return mOperatorIDPageName;
    }

    public boolean isReAuthPolicyPending()
    {
        return mReAuthPolicyPending;
    }

    public void setReAuthPolicyPending(boolean aPending)
    {
        mReAuthPolicyPending = aPending;
    }

    public void setPostAuthPolicyPending(boolean aPending)
    {
        mPostAuthPolicyPending = aPending;
    }

    public boolean getPostAuthPolicyPending()
    {
        return mPostAuthPolicyPending;
    }

    public void setPreAuthPolicyPending(boolean aPending)
    {
        mPreAuthPolicyPending = aPending;
    }


    /**
     * @return a copy of the authentication state (state, timeout interval and next timeout, token
     *         timeouts), as an associated requestor takes it over from its main requestor
     */
    public com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticationState getAuthState()
    {
        // The state, timeouts and token values are copied into new objects, so later changes here
        // do not affect the copy.
        AuthenticationState state = new AuthenticationState(new java.util.concurrent.atomic.AtomicInteger(mState));
        com.lanritec.platform.web.session.requestor.associaterequestor.internal.AuthenticationTimeoutHandlerImpl timeout =
                new com.lanritec.platform.web.session.requestor.associaterequestor.internal.AuthenticationTimeoutHandlerImpl();
        timeout.updateNextTimeout(mNextTimeout);
        state.setTimeoutHandler(timeout);
        state.setAuthTimeoutInterval(mAuthenticationTimeoutInterval);
        state.setAccessTokenTimeoutInterval(mAccessTokenTimeout, mRefreshTokenTimeout);
        return state;
    }

    /** Takes over the authentication state given by getAuthState() of another requestor. */
    public void setAuthState(com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticationState aState)
    {
        // A null state is ignored and leaves everything unchanged.
        if (aState == null)
        {
            return;
        }
        // The state and token times are taken over, and the next timeout only when a timeout
        // handler is present; the timeout interval is not copied back.
        mState = aState.getState();
        if (aState.getTimeoutHandler() != null)
        {
            mNextTimeout = aState.getTimeoutHandler().getNextTimeout();
        }
        mAccessTokenTimeout = aState.getAccessTokenTimeoutInterval();
        mRefreshTokenTimeout = aState.getRefreshTokenTimeoutInterval();
    }

}
