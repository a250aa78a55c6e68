/*
 * Authenticates users through a configurable scheme whose settings come from a
 * Data-Admin-AuthService record, or through a fixed OAuth2 access-token path when the service key
 * is OAuthAuthentication. getInstance keeps one instance per service, tenant hash and secure
 * servlet in the supplied registry. The private constructor reads the record once into fields that
 * every later request on that shared instance uses; only mRuntimeServerPort is filled in later, on
 * first use. authenticateOperator gathers credentials, runs the configured Code-Security activity
 * and checks the operator page it returns, storing challenge, redirect and captcha instructions in
 * the user's CustomContext. onAuthenticationFailure and onAuthenticationSuccess read that context
 * afterwards to show a stream, throw a redirect or replay saved post data, so they depend on
 * authenticateOperator having run first in the same attempt.
 */
package com.lanritec.belvarex.session.internal.mgmt.authentication;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.integration.engine.external.PRIntegrationEngineProvider;
import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.HTTPRedirectException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.AuthenticationRequiredException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.services.oauth2.OAuth2AccessTokenValidationService;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.engineinterface.etier.engine.URLComponents;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.OAuth2AccessTokenHandler;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticateHTTP;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticateService;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticationInterface;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * Authentication scheme for custom authentication services that are
 * configured by a Data-Admin-AuthService instance, including OAuth2
 * access token authentication for services.
 */
public class SchemePRCustom extends AuthenticationScheme
    {
    //-------------------------------------------------------------------------
    // Private constants
    //-------------------------------------------------------------------------
    private static final String VERSION = ModuleVersion.register("$Id: SchemePRCustom.java 190293 2016-05-02 09:45:25Z devuser $");

    //-------------------------------------------------------------------------
    // Private static fields
    //-------------------------------------------------------------------------
    protected static final LogHelper oLog = new LogHelper(SchemePRCustom.class);
    /**
     * Together these three constants build the scheme name: for service MyAuth on secure servlet
     * PRSecure the result is "<<PRCustom: MyAuth:PRSecure>>", with the space after the colon
     * coming from this prefix.
     */
    private static final String CUSTOM_PREFIX_NAME      = "<<PRCustom: "; 
    /**
     * Replaces a null or empty service name and a null secure servlet name, so a null argument to
     * makeUniqueSchemeName never puts the text null into the name.
     */
    private static final String UNDEFINED_SERVICE_NAME  = "[none]"; 
    private static final String CUSTOM_SUFFIX_NAME      = ">>";
    
    //-------------------------------------------------------------------------
    // Private fields
    //-------------------------------------------------------------------------
    private String  mAuthServiceKey     = null;         
    /**
     * Built from the service key and secure servlet only, without the tenant hash that getInstance
     * adds to its cache key; getUniqueSchemeName returns it.
     */
    private String  mUniqueSchemeName   = null;
  
  
    //Get the name of the custom user timeout activity
    private String mTimeoutActivity = "";     //The user-timeout activity that was last saved.
    private String mCustomAuthenticationActivity = null;  //The custom "challenge" activity that was last saved.
    /**
     * Starts true and is only ever set to false, by checkRule or the constructor; getInstance
     * throws rather than caching or returning an instance whose flag is false.
     */
    private boolean mAuthServiceValid = true;  //State of the AuthService during its construction 

    //servlet names and ports used for redirects
    private String  mSecureServletName  = null;         
    /**
     * Both servlet names come from the getInstance parameters and may be null; the runtime servlet
     * is the target of the redirect after a successful login under SSL.
     */
    private String  mRuntimeServletName = null;
    private String  mSecureServerPort   = null;
    /**
     * Filled from pxReqServerPort on the first plain-http request seen under SSL and then kept for
     * every later request on this shared instance, so onAuthenticationSuccess reuses that first
     * port for its redirects.
     */
    private String  mRuntimeServerPort  = null;        
    
    // Related to .authservice page settings.

    private boolean mUseSSL                         = false;
    /**
     * These settings are copied from the auth service record by the constructor. Each basic-auth
     * flag covers one kind of request: the challenge flag covers ordinary logins and the timeout
     * flag covers requests after a session timeout, and methods choose between them with
     * aTimedOut.
     */
    private boolean mUseBasicAuthChallenge          = false;
    private boolean mUseBasicAuthTimeout            = false;
    private boolean mUsePegaCredentials             = false;
    private boolean mIgnoreCredentialsSourceCheck   = false;
    private boolean mSupportsPegaTimeout            = false;
    private boolean mUseTimeoutWarningDialog        = false;
    /**
     * The stream and activity fields hold the bare rule name left after checkRule strips the class
     * prefix; streams the record leaves blank get built-in defaults in the constructor.
     */
    private String  mInitialChallengeStream         = null;
    private String  mChallengeStream                = null;
    private String  mTimeoutStream                  = null;
    private String  mFailStream                     = null;
    /**
     * Used only for the <<DEFAULT_REDIRECT_URL>> challenge; if it is blank, that failure path
     * throws a PRRuntimeException.
     */
    private String  mRedirectURL                    = null;
    private String  mExternalTimeout                = null;
    private String  mTimeoutWarning                 = null;
    /**
     * True when the service key equals OAuthAuthentication exactly, compared case-sensitively;
     * such instances skip the record lookup and change only mFailStream.
     */
    private boolean mIsOAuth2Authentication;

    //-------------------------------------------------------------------------
    // Private static methods
    //-------------------------------------------------------------------------

    /**
     * Make the unique name for the scheme to be used for all instances
     * of the class with the same auth service name and the same secure servlet.
     * @param String aName is the auth service name.
     * @return String the result.
     */
    private static String makeUniqueSchemeName(String aName, String aSecureServletName)
        {
        // Null and empty names both collapse to [none], so those two cases share one scheme name.
        if (aName == null)
            aName = UNDEFINED_SERVICE_NAME;

        if (aName.length() == 0)
            aName = UNDEFINED_SERVICE_NAME;

        // Example: name MyAuth with a null secure servlet gives "<<PRCustom: MyAuth:[none]>>".
        return StringUtils.concat(0, CUSTOM_PREFIX_NAME, aName, ":", (aSecureServletName == null ? UNDEFINED_SERVICE_NAME : aSecureServletName), CUSTOM_SUFFIX_NAME);
        }


    //-----------------------------------------------------------------------
    // Public static methods
    //-----------------------------------------------------------------------

    /**
     * Fetches a shared instance of the scheme for the given
     * authentication object, or creates a new one if necessary.
     * @param IAuthentication the session auth object to use
     * @param String the name of the auth service in use
     * @param Map aParams parameters holding the runtime and secure servlet names
     * @return IAuthenticationScheme the desired instance
     */
    public synchronized static IAuthenticationScheme getInstance(IAuthentication aAuth,
                                                                 String aAuthService,
                                                                 Map<String, String> aParams,
                                                                 SchemeRegistryFactory aSchemeFactory)
        {
        // Get our authentication service names
        String sRuntimeServletName = null;
        String sSecureServletName = null;   // The one that forces SSL
        
        // A null map leaves both servlet names null; the secure one then appears as [none] in the
        // key.
        if (aParams != null)
            {
            // Only these two entries of the map are read; any other entries are ignored.
            sRuntimeServletName = aParams.get("RuntimeServletName");
            sSecureServletName = aParams.get("SecureServletName");
            }

        // The tenant hash separates cached instances per tenant; a missing auth object or
        // requestor leaves it empty, so the key then depends on the service name alone.
        String tenantId = "";
        if (aAuth != null && aAuth.getRequestor() != null)
        {
        	tenantId = aAuth.getRequestor().getTenantIDHash();
        }
      
        if (oLog.isDebugEnabled()){
        	oLog.debug("tenantid hash = " + tenantId);
        	oLog.debug("authServiceName =  " + aAuthService);
        }
        // Check the cache
        String mapKey = makeUniqueSchemeName(aAuthService + tenantId, sSecureServletName);
        if (oLog.isDebugEnabled())
        {
        	oLog.debug("mapKey = " + mapKey);
        }
        // Key example: service MyAuth, tenant hash t1 and secure servlet S give "<<PRCustom:
        // MyAutht1:S>>". String concatenation turns a null service name into the text null, so the
        // [none] substitution does not apply to this key. A cache hit returns the shared instance
        // without any database access.
        IAuthenticationScheme theInstance = aSchemeFactory.getScheme(mapKey);
        
        if (theInstance != null)
            return theInstance;

        // Not in the cache, so create a new instance
        theInstance = null;
        // On a cache miss the constructor loads the auth service record at once; because this
        // method is synchronized, concurrent first requests that go through it build only one
        // instance per key.
        theInstance = new SchemePRCustom(aAuth, aAuthService, sRuntimeServletName, sSecureServletName);
        
        // An invalid record is reported by throwing instead of caching, so each later request for
        // the same key tries the load again.
        if (!((SchemePRCustom)theInstance).mAuthServiceValid)
            {
            throw new PRRuntimeException(StringUtils.concat(0, "Custom authentication failed: invalid Data-Admin-AuthService instance: ", 
                                                             ((SchemePRCustom)theInstance).mAuthServiceKey, "."));
            }
  
        // Registered under the tenant-aware key, not under the name that getUniqueSchemeName
        // returns.
        aSchemeFactory.registerScheme(mapKey, theInstance);
        return theInstance;
        }

    //-------------------------------------------------------------------------
    // Public (non-API) methods
    //-------------------------------------------------------------------------

    /**
     * Default constructor, for tests.
     */
    @VisibleForTesting
    protected SchemePRCustom() {}

    
    /**
     * Standard constructor.
     * The constructor only initializes internal state information, but does not
     * inject or trigger any activities or streams.
     * @param IAuthentication the auth object for the object  
     * @param String the name of the auth service in use
     * @param String the name of the runtime servlet to redirect to
     * @param String the name of the secure servlet used for SSL protection
     */
    private SchemePRCustom(IAuthentication aAuth, 
                           String aAuthService, 
                           String aRuntimeServletName, 
                           String aSecureServletName)
        {
        // Only stores state; aAuth is used just to reach the requestor for reading the record and
        // is not kept.
        mAuthServiceKey    = aAuthService;
        mSecureServletName  = aSecureServletName;
        mRuntimeServletName = aRuntimeServletName;
        mUniqueSchemeName   = makeUniqueSchemeName(mAuthServiceKey, mSecureServletName);
        // The OAuth2 path returns before any record is read, so mFailStream is the only setting it
        // changes and every other field keeps its default.
        mIsOAuth2Authentication = "OAuthAuthentication".equals(mAuthServiceKey);
        if (mIsOAuth2Authentication){
            mFailStream        = "pyShowOAuthErrorMessage";
            return;
        }
        // A fresh page holding only pyName serves as the lookup key for the database open below.
        mAuthServicePage = aAuth.getRequestor().createPage("Data-Admin-AuthService", null);
        mAuthServicePage.putString("pyName", mAuthServiceKey);
        
        if (oLog.isDebugEnabled())
        oLog.debug("Retrieving the Data-Admin-AuthService instance.");
        // We're missing some state; read from the database.
        try
            {
            // The record is read through the requestor's STANDARD thread, which is created here if
            // it does not exist yet.
            PRThread defThread = aAuth.getRequestor().getOrCreateThread("STANDARD");
            mAuthServicePage = defThread.getDatabase().open(mAuthServicePage, false);
            // A null result here and any exception inside this block both end in the catch, which
            // marks the service invalid.
            if (mAuthServicePage == null)
              throw new Exception("Unable to open AuthService definition");
            
            // Valid record was located.  Pull out what we need to know to emulate it here.
            mUseSSL                       = mAuthServicePage.getBoolean("pyUseSSL");
            mUseBasicAuthChallenge        = mAuthServicePage.getBoolean("pyUseBasicAuthChallenge");
            mUseBasicAuthTimeout          = mAuthServicePage.getBoolean("pyUseBasicAuthTimeout");
            mUsePegaCredentials           = mAuthServicePage.getBoolean("pyUsePegaCredentials");
            mSupportsPegaTimeout          = mAuthServicePage.getBoolean("pySupportsPegaTimeout");
            mUseTimeoutWarningDialog      = mAuthServicePage.getBoolean("pyUseTimeoutWarningDialog");
            mInitialChallengeStream       = checkRule(mAuthServicePage.getString("pyInitialChallengeStream"),true);
            mChallengeStream              = checkRule(mAuthServicePage.getString("pyChallengeStream"),true);
            mTimeoutStream                = checkRule(mAuthServicePage.getString("pyTimeoutStream"),true);
            mFailStream                   = checkRule(mAuthServicePage.getString("pyFailStream"),true);
            mRedirectURL                  = mAuthServicePage.getString("pyRedirectURL");
            mCustomAuthenticationActivity = checkRule(mAuthServicePage.getString("pyAuthenticationActivity"),false);
            mTimeoutActivity              = checkRule(mAuthServicePage.getString("pyTimeoutActivity"),false);
            mExternalTimeout              = mAuthServicePage.getString("pyExternalTimeout");
            mTimeoutWarning               = mAuthServicePage.getString("pyTimeoutWarning");
            // Either the py or the pz form of the ignore flag turns the credentials source check
            // off; an absent key counts as false, so neither form has to be present.
            mIgnoreCredentialsSourceCheck = 
                    (mAuthServicePage.containsKey("pyIgnoreCredentialsSourceCheck") && 
                     mAuthServicePage.getBoolean("pyIgnoreCredentialsSourceCheck"));
            mIgnoreCredentialsSourceCheck |=
                    (mAuthServicePage.containsKey("pzIgnoreCredentialsSourceCheck") &&
                     mAuthServicePage.getBoolean("pzIgnoreCredentialsSourceCheck"));
           
            // checkRule may already have cleared the flag because of a foreign class prefix or an
            // empty name; in that case the defaults are skipped and getInstance will throw anyway.
            if (mAuthServiceValid)
            	{  // If we got a good record and all is well, fill in the blanks.
                // The authentication activity is required. checkRule returns null both for a blank
                // entry and for a rejected one, so both cases fail here.
                if (mCustomAuthenticationActivity == null)
                    {   
                    mAuthServiceValid = false;
                    oLog.error(StringUtils.concat(0, "Custom authentication service invalid, an Authentication Activity is required",
                                                         " in the Data-Admin-AuthService instance '", mAuthServiceKey, "'"));
                    }
                // A timeout activity is required only when the record's timeout-support flag is
                // set, because that flag lets the scheme handle session timeouts itself.
                if (mSupportsPegaTimeout && mTimeoutActivity == null)
                    {   
                    mAuthServiceValid = false;
                    oLog.error(StringUtils.concat(0, "Custom authentication service invalid, a Timeout Activity is required",
                                                         " in the Data-Admin-AuthService instance '", mAuthServiceKey, "'"));
                    }
                // Missing streams fall back to built-in rule names; the initial challenge and fail
                // streams switch to Web-Login-SecuredBasic when SSL is required.
                if (mInitialChallengeStream == null)
                    {
                    mInitialChallengeStream = (mUseSSL ? "Web-Login-SecuredBasic" : "Web-Login");
                    }
                if (mChallengeStream == null)
                    {
                    mChallengeStream = "Web-Login";   
                    }
                if (mTimeoutStream == null)
                    {
                    mTimeoutStream = "Web-TimeOut";   
                    }
                if (mFailStream   == null)
                    {
                    mFailStream = (mUseSSL ? "Web-Login-SecuredBasic" : "Web-Login");   
                    }
                }
            }
        catch (Exception E)
            {
            // Bail out
            mAuthServiceValid = false;
            // Any exception keeps the fields read so far but leaves the flag false, so getInstance
            // throws a PRRuntimeException that names the service.
            oLog.error(StringUtils.concat(0, "Custom authentication will fail: Couldn't retrieve the Data-Admin-AuthService instance: ", mAuthServiceKey), E);
            } 
        }

    //-------------------------------------------------------------------------
    // Strips the expected class prefix from a stream or activity name and
    // marks the auth service invalid if the name is unusable.
    //-------------------------------------------------------------------------
    private String checkRule(String aName, boolean aIsStream) 
        {
        boolean isValid = true;
        // The accepted prefix depends on the kind of rule: streams must use @baseclass and
        // activities Code-Security; a name without a dot is taken as already bare.
        String checkClass = (aIsStream ? "@baseclass." : "Code-Security.");
        String msgClass   = (aIsStream ? "stream" : "activity");
        
        // Empty input becomes null and is returned without marking anything invalid; the caller
        // decides whether null is acceptable.
        if (aName != null && aName.length() == 0)
            aName = null;
        if (aName != null)
            {    
            // Examples: stream "@baseclass.Web-Login" becomes "Web-Login"; activity
            // "Code-Security.MyLogin" becomes "MyLogin"; activity "Work-.MyLogin" names another
            // class and is rejected; a plain "MyLogin" passes unchanged.
            if (aName.startsWith(checkClass))
                aName = aName.substring(checkClass.length()).trim();
            else if (aName.indexOf('.') > -1)
                {
                isValid = false;
                oLog.error(StringUtils.concat(0, "Custom authentication service invalid, invalid ", msgClass,
                                              " class specified in the Data-Admin-AuthService instance '", mAuthServiceKey, "'"));
                }
            
            // Catches a prefix with nothing after it, such as "@baseclass.  ", which trims to an
            // empty name.
            if (aName.length() == 0)
                {
                isValid = false;
                oLog.error(StringUtils.concat(0, "Custom authentication service invalid, invalid ", msgClass,
                                              " name specified in the Data-Admin-AuthService instance '", mAuthServiceKey, "'"));
                }
            }
        // A failure both clears the shared validity flag and returns null, so the constructor's
        // null checks also treat the rule as missing.
        if (!isValid)
            {
            mAuthServiceValid = false;
            aName = null;
            }           
        return aName;   
        }

    //-------------------------------------------------------------------------
    // Public abstract and API interface methods
    //-------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override   
    public String getUniqueSchemeName()
        {
        // Fixed at construction and equal for all tenants that use the same service and secure
        // servlet.
        return mUniqueSchemeName;
        }

    //-----------------------------------------------------------------------
    // 
    //-----------------------------------------------------------------------
    @Override
    public ClipboardPage authenticateOperator(IAuthentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut, IExecutable context)
        {
        // Service requests take their own path, which reads request headers instead of form
        // parameters.
        if (aInterface instanceof IAuthenticateService)
            return authenticateOperatorForIntServices(aAuth, aInterface, aTimedOut, context);
        
        // Any other interface type is rejected before a custom context is created or any failure
        // is noted.
        if (!(aInterface instanceof IAuthenticateHTTP))
        	{
        	oLog.error("Custom authentication for non-browser instances has not yet been configured!");
        	return null; // it will be deny access & logoff
        	}
                
        // The CustomContext lives on the user's authentication object and carries state from this
        // call to the later success or failure callbacks; it is created once per user and reused
        // afterwards.
        CustomContext cctx = (CustomContext)aAuth.getCustomUserContext();
        if (cctx == null)
            {
            cctx = new CustomContext();
            aAuth.setCustomUserContext(cctx);
            }
        // Clears the failure instructions from the previous attempt so a stale challenge or
        // redirect cannot drive this attempt's failure handling; the redirect query and captcha
        // flag are not reset here.
        cctx.setFailChallenge(null);
        cctx.setFailRedirectTo(null);
        cctx.setFailPreservePost(false);
        
        // The basic-auth setting is chosen per request kind: the timeout flag after a timeout, the
        // challenge flag otherwise.
        boolean usingBasicAuth = (aTimedOut ? mUseBasicAuthTimeout : mUseBasicAuthChallenge);
        IAuthenticateHTTP hbHandle = (IAuthenticateHTTP)aInterface;
        
        
        String sActivity = hbHandle.getRequestParameter("pyActivity");
        // Activities allowed without login bypass authentication. If the requestor was passivated,
        // it is reactivated and its OperatorID page is returned as the result; otherwise null is
        // returned with no failure noted.
        if (sActivity != null
          && Authentication.isActivityOkWithoutAuthentication(sActivity) == true)
            {
            if (aAuth.getRequestor().getPassivatedStateID() != null) {
            	oLog.error("allowing activation of user: " + aAuth.getRequestor().getPassivatedStateID());
                PREngineProvider.getSession().static_PRNodeImpl().activateRequestorFromPassivatePage(aAuth.getRequestor(), null);
                return aAuth.getRequestor().getPage("OperatorID");
            }
            if (oLog.isDebugEnabled()){
            	oLog.debug("Skipping authentication as the activity : " + sActivity + " is ok to execute without authentication.");
            }
            return null;
            }

        
        //handle HTTP here
        
        String sUserName = null;
        String sPassword = null;
        boolean bPWFromBasicAuth = false;
      
        // Under SSL, a plain http request is bounced through a redirect, any scheme other than
        // http or https is refused, and only https continues.
        if (mUseSSL)
            {
            String sScheme = aAuth.getRequestor().getRequestorPage().getString("pxReqScheme");
            if (sScheme.equalsIgnoreCase("http"))
                {
                ClipboardPage cpThreadPage    = aAuth.getThread().getThreadPage();
                ClipboardPage cpRequestorPage = aAuth.getRequestor().getRequestorPage();

                // The first plain-http port seen is cached on the shared instance and later used
                // by onAuthenticationSuccess to send the user back to the runtime side.
                if (mRuntimeServerPort == null)
                  mRuntimeServerPort = cpRequestorPage.getString("pxReqServerPort");
                
                // After a timeout the original post data is saved only once, so it can be replayed
                // after login; later hops do not overwrite a copy that already exists.
                if (aTimedOut && (cctx.getSavedQueryData() == null))
                    {
                    cctx.setSavedQueryData(hbHandle.getPostDataMap());
                    cctx.setSavedPostDataString(hbHandle.getPostDataString());
                    }
                
                boolean isSAMLType = isSAMLAuthServiceType(mAuthServicePage);
                
                // Thrown as control flow: the caller turns this exception into an HTTP redirect to
                // the URL built by calculateRedirect, which keeps the path and query of the
                // current request.
                throw new HTTPRedirectException(calculateRedirect(aAuth, (IAuthenticateHTTP)aInterface, cpRequestorPage, cpThreadPage, mSecureServletName, mRuntimeServerPort, aTimedOut,isSAMLType));
                }
            else if (!sScheme.equalsIgnoreCase("https"))
                {
                aAuth.noteAuthenticationError("Unknown protocol", null);
                return null;
                }
            boolean failAuth = false;
            // While the failure count is still zero, basic auth always answers with a challenge,
            // even if credentials came with the request; the credentials are read only once the
            // count is non-zero.
            if (aAuth.getAuthenticationFailCount() == 0)
            {
            	failAuth = true;
            }
            if (usingBasicAuth)
                {
                Map mapCreds = aInterface.getInterfaceCredentials();  // Get name/password from basic auth
                if (mapCreds == null || failAuth )
                    {   // <-- We found no credentials from basic auth.
                    aAuth.noteAuthenticationFailure("Credential entry is required");
                    throw new AuthenticationRequiredException();
                    }
                sUserName    = (String)mapCreds.get("UserIdentifier");
                sPassword    = (String)mapCreds.get("Password");
                bPWFromBasicAuth = true; 
                }
            }      
            
        // Form parameters are the fallback when SSL basic auth gave no user name, and the first
        // source when SSL is off.
        if (sUserName == null)
        {
        	sUserName = hbHandle.getRequestParameter("UserIdentifier");
            sPassword = hbHandle.getRequestParameter("Password");
            if(oLog.isDebugEnabled())
            	oLog.debug("Trying to get credentials from query parameters. UserName : " + sUserName +( sPassword==null? " Password empty":" Password not empty"));
        }
           
        // The basic credentials are tried last, and only when basic auth is configured;
        // bPWFromBasicAuth then tells the activity where the password came from.
        if (sUserName == null && usingBasicAuth)
            {
            Map mapCredentials = hbHandle.getInterfaceCredentials();
            if (mapCredentials != null)
                {
                sUserName = (String)mapCredentials.get("UserIdentifier");
                sPassword = (String)mapCredentials.get("Password");
                if(oLog.isDebugEnabled())
                	oLog.debug("Trying to get credentials from Authorization header as query params are empty. UserName : " + sUserName +( sPassword==null? " Password empty":" Password not empty"));
                bPWFromBasicAuth = true;
                }
            }
        

            // On a first-time login the captcha must be shown before credentials are checked: the
            // fail stream marker is set and null is returned, so onAuthenticationFailure shows
            // mFailStream with the captcha turned on.
            if (CaptchaUtil.getInstance().handleFirstTimeLoginFromClient(aAuth,sUserName,(IAuthenticateHTTP)aInterface))
            {
                String challenge = cctx.getFailChallenge();
    			if (challenge == null || challenge.length() == 0)
    			{
    				challenge = "<<DEFAULT_FAIL_STREAM>>";
    				cctx.setFailChallenge(challenge);
    			}
    			cctx.setShowCaptcha(true);
                return null;
            }
         
            // Recorded before captcha validation so that failure accounting can name the user even
            // when the captcha blocks the attempt.
            aAuth.setAttemptedUserName(sUserName);
            
         
            // A wrong captcha fails the attempt without running the activity. The challenge was
            // cleared at the start, so this normally selects the fail stream marker.
            if (!CaptchaUtil.getInstance().validateCaptcha(aAuth,aInterface,sUserName,sPassword))
            {
                String challenge = cctx.getFailChallenge();
    			if (challenge == null || challenge.length() == 0)
    			{
    				challenge = "<<DEFAULT_FAIL_STREAM>>";
    				cctx.setFailChallenge(challenge);
    			}
                return null;
            }
    
              
        
        ClipboardPage operPage = null;
        // Timeout requests run the timeout activity and others run the authentication activity;
        // with no activity configured, operPage stays null.
        String activityName = (aTimedOut ? mTimeoutActivity : mCustomAuthenticationActivity);
        if (activityName != null)
            {
            // Build the primary page for the activity
            ClipboardPage   thePrimaryPage = aAuth.getThread().createPage("Code-Security", null);
            // The parameter page starts with a copy of the post data, wrapped read-only because
            // the same map is also passed as pyQueryMap, and then gets the fixed keys the activity
            // expects.
            ParameterPage   pp = PREngineProvider.getSession().ctorParameterPage();
            Map pdata = Collections.unmodifiableMap(hbHandle.getPostDataMap());
            pp.putAll(pdata);
            // Put the HTTPServlet Request and Response objects in the requestor context
        	aAuth.getRequestor().getRequestorPage().putObject(".pxHTTPServletRequest", hbHandle.getRequestFacade());
        	
        	// The servlet request and response are placed on the requestor page so the activity
        	// can reach them; the response is added only when the request map carries one.
        	Map requestMap = hbHandle.getRequestMap();
        	if(requestMap != null &&  requestMap.get("httpServletResponse") != null)
        	{
        		aAuth.getRequestor().getRequestorPage().putObject(".pxHTTPServletResponse", requestMap.get("httpServletResponse"));
        	}
        	
            //Retrieve the previous post data and pass it to the activity.
            //Otherwise the post data on the page will have only the latest "hops" data
        	String sPreviousPostDataID = (String) pdata.get("pzPostData");
        	// pzPostData names post data stored earlier for a redirect; looking it up passes the
        	// full earlier submission, not just this hop's fields, as pyPostDataMap, which is null
        	// when there is none.
        	Map previousPostDataMap = null;
        	if(!StringUtils.isBlank(sPreviousPostDataID)){
        		previousPostDataMap = aAuth.getRequestor().getPostDataMapForRedirect(sPreviousPostDataID);
        	}
        	pp.putObject("pyPostDataMap", previousPostDataMap);
        	pp.putString("pyQueryString", hbHandle.getQueryString());
        	pp.putString("pyUnmodifiedQueryString", hbHandle.getUnmodifiedQueryString());
            pp.putObject("pyQueryMap", pdata);
            
            // Null credentials are passed as empty strings, so the activity always receives both
            // UserIdentifier and Password.
            pp.putString("UserIdentifier", (sUserName == null ? "" : sUserName));
            pp.putString("Password", (sPassword == null ? "" : sPassword));                
            pp.putString("pyFromBasicAuth", (bPWFromBasicAuth ? "true" : "false"));
            // pyCustomContext makes a round trip: the activity gets the value stored after its
            // last run and may return a new one, which is saved after this run.
            pp.putString("pyCustomContext", cctx.getCustomContext());
            pp.putString("AuthService", mAuthServiceKey);
            
            // Inputs used only on timeout tell the activity whether the client reported an earlier
            // timeout and hand back the timeout context saved last time.
            if (aTimedOut)
                {
                pp.putString("pyWasTimedOut", (hbHandle.isPreviouslyTimedOut() ? "true" : "false"));
                pp.putString("pyTimeoutContext", cctx.getTimeoutContext());
                }

            
            if (oLog.isDebugEnabled()) {
            	oLog.debug("Authentication activity being executed : " + activityName);
            	// The debug dump uses a copy in which the password is replaced by <NOT_EMPTY> or
            	// an empty string, so the real password is not written to the log.
            	ParameterPage tempParamPage = pp.copyValues();
            	tempParamPage.putString("Password", (sPassword == null ? "" : "<NOT_EMPTY>"));    
            	oLog.debug("Parameter page content being passed to the activity : " + tempParamPage.toString());
            }
         
                        
            // A record whose pxInstanceCreatedVersion is set to any non-blank value is refused on
            // this path with a PRRuntimeException.
            if (!(StringUtils.isBlank(mAuthServicePage.getString("pxInstanceCreatedVersion"))))
            {
            	oLog.error("New SAML auth services need to accessed using PRAuth url pattern");
            	throw new PRRuntimeException("New SAML auth services need to accessed using PRAuth url pattern");
            }
            	

            // Run the activity
            Throwable thr = 
              AuthenticationUtil.runActivity(aAuth, "Code-Security", activityName, thePrimaryPage, pp);
            // An error from the activity aborts the attempt with a PRRuntimeException that wraps
            // the throwable, instead of a normal login failure.
            if (thr != null)
                throw new PRRuntimeException(thr);
            // The outputs are copied into the context before success is judged, so that
            // onAuthenticationFailure can act on pyChallenge, pyRedirectTo, pyRedirectQuery and
            // pyPreservePostOnRedirect.
            cctx.setCustomContext(pp.getString("pyCustomContext"));
             
            if (aTimedOut)
                cctx.setTimeoutContext(pp.getString("pyTimeoutContext"));        
            cctx.setFailChallenge(pp.getString("pyChallenge"));
            cctx.setFailRedirectTo(pp.getString("pyRedirectTo"));
            cctx.setFailRedirectQuery(pp.getString("pyRedirectQuery"));
            cctx.setFailPreservePost(pp.getAsBoolean("pyPreservePostOnRedirect"));
            cctx.setShowCaptcha(pp.getAsBoolean("pyShowCaptcha"));
             
            // Handle the auth activity results
            operPage = (ClipboardPage)pp.getObject("pyOperPage");
            // A null pyOperPage means the login failed; a failure message is noted only if the
            // activity set a non-empty pyFailMessage.
            if (operPage == null)
                {   // Bad login, remains logged-out
                String failMessage = pp.getString("pyFailMessage");
                if (failMessage != null && failMessage.length() > 0)
                    aAuth.noteAuthenticationFailure(failMessage);
                }
            else if (!aTimedOut) // break for timeout; only login activity is configured
                {
                // On a timeout request a returned operator page is accepted without the validation
                // and credentials source checks below.
                if (oLog.isDebugEnabled())
                {
					oLog.debug("Operator page obtained after authentication : " + operPage.getXML());
                }
                
                // Check whether D-A-OPID was properly constructed.
                Dictionary dictionary = aAuth.getThread().getDictionary();
                // A page that fails dictionary validation is rejected and logged with its
                // messages; with form login a missing challenge defaults to the standard challenge
                // marker, while basic auth leaves it null.
                if (!dictionary.validate(operPage, false))
                    {
                    if (oLog.isDebugEnabled())
                    {
						oLog.debug(StringUtils.concat(0, "Invalid Generated D-A-Op-ID page by custom authentication:\n", operPage.getXML()));
                    }
                    // If properties were found to be missing, stop the train.
                    oLog.error("Authentication failed because the constructed Data-Admin-Operator-ID instance failed to pass validation.  The most likely cause for this is that your Data-Admin-AuthService record attempts to map directory attributes to PROPERTIES THAT DO NOT BELONG TO DATA-ADMIN-OPERATOR-ID class.  Check your D-A-AuthService record for bad entries or typos. Errors:" + operPage.getMessagesAll());
                    String errMessage = StringUtils.concat(0, "Error authenticating ", sUserName, " via custom authentication: See log for details.");
                    aAuth.noteAuthenticationFailure(errMessage);
                    if (!usingBasicAuth)
                        {
                        String challenge = cctx.getFailChallenge();
                        if (challenge == null || challenge.length() == 0)
                            {
                            challenge = "<<DEFAULT_CHALLENGE>>";
                            cctx.setFailChallenge(challenge);
                            }
                        } 
                    return null;
                    }

                // Example: with the internal-credentials flag on, pyImportedUser "true" is a
                // mismatch, and with the flag off, "false" is one; any other value matches neither
                // case, so the check passes. Either ignore flag skips the check.
                String sImportedUser = operPage.getString("pyImportedUser");       
                boolean credentialsSourceMismatch = 
                        ((mUsePegaCredentials && sImportedUser.equalsIgnoreCase("true")) || 
                         (!mUsePegaCredentials && sImportedUser.equalsIgnoreCase("false"))); 
                if (!mIgnoreCredentialsSourceCheck && credentialsSourceMismatch)
                    {
                    String errMsg = (mUsePegaCredentials ? ": This user must NOT use internal BelvaRex authentication." : 
                                                           ": This user must use internal BelvaRex authentication.");
                    // The user sees a generic message while the log records the specific reason.
                    aAuth.noteAuthenticationFailure("The information you entered was not recognized.");
                    oLog.error(StringUtils.concat(0, "Error authenticating ", sUserName, errMsg));
                    if (!usingBasicAuth)
                        {
                        String challenge = cctx.getFailChallenge();
                        if (challenge == null || challenge.length() == 0)
                            {
                            challenge = "<<DEFAULT_CHALLENGE>>";
                            cctx.setFailChallenge(challenge);
                            }
                        }                    
                    return null;
                    }
                }
            }
        
        // Under SSL, a successful timeout login asks for a redirect, while an ordinary login
        // clears that request.
        if (mUseSSL)
          ((IAuthenticateHTTP)aInterface).setRedirectRequired(aTimedOut);
        
        return operPage;  // Either login succeeded or a rule failure was caught, so return result 
        }

    //-----------------------------------------------------------------------
    // 
    //-----------------------------------------------------------------------
    @Override
    public boolean isAuthenticatable(IAuthentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut)
        {
        // Only browser interfaces can use this scheme; every other interface reports false.
        if (! (aInterface instanceof IAuthenticateHTTP)) return false;
        IAuthenticateHTTP hbHandle = (IAuthenticateHTTP) aInterface;
        String aActivity = hbHandle.getRequestParameter("pyActivity");
        if(aActivity != null)
        {
            // The two captcha-generating activities are matched case-insensitively, including the
            // class prefix, and never need authentication.
            if(aActivity.equalsIgnoreCase("Code-Security.pyGenerateCaptcha") || aActivity.equalsIgnoreCase("Code-Security.pyGenerateCustomCaptcha"))
            return false;
        }
       
        boolean usingBasicAuth = (aTimedOut ? mUseBasicAuthTimeout : mUseBasicAuthChallenge);
        // A known user name goes into the log context; with no name yet, browser and portal
        // requestors get the short timeout.
        String userID = aAuth.getUserName();
        if (userID != null){
            //Log the userid for the custom scheme
              LogContext.put("Userid for custom scheme:",aAuth.getUserName());
            }
        else if(aAuth.getRequestor().getTypeName().equals("BROWSER") || aAuth.getRequestor().getTypeName().equals("PORTAL")){
            //As the user has not even entered the username and pw, just set a short timeout
       aAuth.getRequestor().setShortTimeout(true);
        } 
        // Under SSL only https requests qualify; every other path, including the basic-auth
        // branch, ends in true.
        if (mUseSSL)
            {
            String sScheme = aAuth.getRequestor().getRequestorPage().getString("pxReqScheme");
            if (!sScheme.equalsIgnoreCase("https"))
                return false;  // We don't like this scheme (not SSL)
            
            if (usingBasicAuth)
                {
                Map mapCreds = aInterface.getInterfaceCredentials();
                if (mapCreds != null)
                    {
                    String sUserName = (String)mapCreds.get("UserIdentifier");
                    if (sUserName != null && sUserName.length() > 0)
                        return true; // User defined credentials in basic auth; proceed
                    }
                }
            }
        return true;    // No checks required, so proceed
        }

    //-----------------------------------------------------------------------
    // 
    //-----------------------------------------------------------------------
    @Override
    public void onPresentAuthentication(IAuthentication aAuth)
        {
       
        // Unless the previous attempt already turned the captcha on, the first-time-login captcha
        // rules are applied; the always-show rule is applied in every case.
        CustomContext cctx = (CustomContext)aAuth.getCustomUserContext();

    	if (cctx != null)
    	{
            boolean isShowCaptcha = cctx.isShowCaptchaEnabled();
            if(!isShowCaptcha)
            {
                    CaptchaUtil.getInstance().setShowCaptchaForFirstTimeLogin(aAuth);
            }
            
    	}    
    	CaptchaUtil.getInstance().ensureAlwaysShowCaptcha(aAuth);  
        
         
        
        // Queues the initial challenge stream at position 0 with an empty parameter page.
        aAuth.getThread().appendActivity(0, "Rule-Obj-HTML", "Code-Security", mInitialChallengeStream, null, PREngineProvider.getSession().ctorParameterPage());
        }

    //-----------------------------------------------------------------------
    // 
    //-----------------------------------------------------------------------
    @Override
    public void onAuthenticationFailure(IAuthentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut)
        {
        // Other interface types get no response from this method.
        if(aInterface instanceof IAuthenticateHTTP || aInterface instanceof IAuthenticateService)
        {
        CaptchaUtil.getInstance().ensureAlwaysShowCaptcha(aAuth);
    	CustomContext cctx = (CustomContext)aAuth.getCustomUserContext();
    	if (cctx != null)
    	{
    		// saveQuery decides whether the post data of a timed-out request is kept for replay
    		// after login.
    		boolean saveQuery = false;
    		String challenge = cctx.getFailChallenge();

                boolean isShowCaptcha = cctx.isShowCaptchaEnabled();
                if(!isShowCaptcha)
                {
                    CaptchaUtil.getInstance().setShowCaptchaForFirstTimeLogin(aAuth);
                }
         

    		// Markers: <<DEFAULT_CHALLENGE>> shows the challenge or timeout stream unless basic
    		// auth is in use; <<DEFAULT_FAIL_STREAM>> shows mFailStream;
    		// <<GENERATED_CHALLENGE_STREAM>> shows nothing further; the two redirect markers set a
    		// redirect target; any other non-empty text is treated as a stream name and shown as
    		// is.
    		if (challenge != null)
    		{
    			String redirectTo = null;
    			boolean usingBasicAuth = (aTimedOut ? mUseBasicAuthTimeout : mUseBasicAuthChallenge);
    			if (challenge.equals("<<DEFAULT_CHALLENGE>>"))
    			{
    				if (!usingBasicAuth)
    				{
    					saveQuery = true;
    					AuthenticationUtil.showStream(aAuth, (aTimedOut ? mTimeoutStream : mChallengeStream), "", "@baseclass", false);
    				}
    			}
    			else if (challenge.equals("<<DEFAULT_FAIL_STREAM>>"))
    			{
    				saveQuery = true;
    				// Showing a page turns basic auth off, so the client receives the stream
    				// rather than a basic challenge.
    				usingBasicAuth = false;
    				AuthenticationUtil.showStream(aAuth, mFailStream, "", "@baseclass", false);
    			}
    			else if (challenge.equals("<<GENERATED_CHALLENGE_STREAM>>"))
    			{
    				saveQuery = true;
    			}
    			else if (challenge.equals("<<DEFAULT_REDIRECT_URL>>"))
    			{
    				// Example: mRedirectURL "/login" with redirect query "a=1" gives "/login?a=1";
    				// an empty query leaves the URL unchanged.
    				String redirectQuery = cctx.getFailRedirectQuery();
    				redirectTo = mRedirectURL;
    				if (StringUtils.isBlank(redirectTo))
    					throw new PRRuntimeException("No default redirect URL set in AuthService");
    				if (redirectQuery != null && redirectQuery.length() > 0)
    					redirectTo = StringUtils.concat(0, redirectTo, "?", redirectQuery);
    				// Post data is kept only if the activity set pyPreservePostOnRedirect.
    				saveQuery = cctx.isFailPreservePost();
    			}
    			else if (challenge.equals("<<GENERATED_REDIRECT_URL>>"))
    			{
    				redirectTo = cctx.getFailRedirectTo();
    				saveQuery = cctx.isFailPreservePost();
    				if (StringUtils.isBlank(redirectTo))
    					throw new PRRuntimeException("No redirect URL set by custom authentication activity");		
    			}
    			else if (challenge.length() > 0)
    			{
    				saveQuery = true;
    				usingBasicAuth = false;
    				AuthenticationUtil.showStream(aAuth, challenge, "", "@baseclass", false);
    			}
    			
    			// An empty challenge string matches none of the branches above, so no stream is
    			// shown, no redirect is set and saveQuery stays false.
    			boolean isSAMLType = isSAMLAuthServiceType(mAuthServicePage);

    			// Saving matters only after a timeout. A non-SAML service keeps the first saved
    			// copy; a SAML service saves again on each non-AJAX request and also stores the
    			// data on the requestor under the map's hash code. Without saveQuery, any saved
    			// copy is dropped.
    			if (aTimedOut)
    			{
    				if (saveQuery)
    				{       

    					IAuthenticateHTTP hbHandle = (IAuthenticateHTTP)aInterface;
    					if (!isSAMLType)
    					{
    						if (cctx.getSavedQueryData() == null)
    						{
    							cctx.setSavedQueryData(hbHandle.getPostDataMap());
    							cctx.setSavedPostDataString(hbHandle.getPostDataString());
    						}
    					}
    					else
    					{
    						Map savedQuery = hbHandle.getPostDataMap();
    						// Requests that carry AJAXTrackID are skipped, so AJAX requests do not
    						// replace the saved submission.
    						if (!savedQuery.containsKey("AJAXTrackID"))
    						{
    							String postDataString = hbHandle.getPostDataString();
    							cctx.setSavedQueryData(savedQuery);
    							cctx.setSavedPostDataString(postDataString);

    							aAuth.getRequestor().setPostDataFromRedirect(String.valueOf(savedQuery.hashCode()), savedQuery, postDataString);
    						}
    					}
    				}
    				else
    				{
    					cctx.setSavedQueryData(null);
    					cctx.setSavedPostDataString(null);
    				}
    			}
    			// A redirect target, if there is one, is thrown before any challenge is built.
    			if (redirectTo != null)
    				throw new HTTPRedirectException(redirectTo, false);
    			// The thrown exception carries the response: for services, the HTML already
    			// rendered on the thread page is added as bytes in the platform default charset,
    			// and the basic flag tells the caller whether to send a basic challenge.
    			AuthenticationRequiredException are = new AuthenticationRequiredException();
    			if (aInterface instanceof IAuthenticateService )
    			{
    				are.setChallengeStream(aAuth.getThread().getThreadPage().getString("pxHTMLStream").getBytes());
    			}
    			are.setUseBasic(usingBasicAuth);
    			// For SAML, a timed-out request is flagged only while pxFirstRequestAfterTimeOut
    			// is blank and then sets it; any other request clears it again.
    			if (isSAMLType)
    			{
    				if  (  StringUtils.isBlank(aAuth.getRequestor().getRequestorPage().getString("pxFirstRequestAfterTimeOut")) &&
    						aTimedOut ) {        
    					// Mark only the first request after a timeout
    					aAuth.getRequestor().getRequestorPage().putString("pxFirstRequestAfterTimeOut", "true");
    					are.setTimedOutRequest(aTimedOut);
    				}
    				else 
    				{
    					aAuth.getRequestor().getRequestorPage().putString("pxFirstRequestAfterTimeOut", "");
    				}
    			}
    			throw are;
    		}
    		else
    			throw new PRRuntimeException("No failure response set by custom authentication activity");
    	}

    	// Without a custom context there is no activity output to act on, so the configured fail
    	// stream is queued instead.
    	aAuth.getThread().appendActivity(0, "Rule-Obj-HTML", "Code-Security", mFailStream, null, PREngineProvider.getSession().ctorParameterPage());}
        }
    
    /**
     * Compares pyAuthenticationServiceType with SAML2, ignoring case; a null page gives false.
     */
    public boolean isSAMLAuthServiceType(ClipboardPage authServicePage)
    {
    	boolean isSAMLAuthServiceType = false;
    	if (authServicePage != null)
    	{
    		String authServiceType = authServicePage.getString("pyAuthenticationServiceType");
    		isSAMLAuthServiceType = "SAML2".equalsIgnoreCase(authServiceType);
    	}
    	return isSAMLAuthServiceType;
    }
	
    //-----------------------------------------------------------------------
    // 
    //-----------------------------------------------------------------------
    @Override
    public void onAuthenticationSuccess(IAuthentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut)
        {
        // Only browser logins are redirected; other interfaces return normally.
        if (aInterface instanceof IAuthenticateHTTP)
            {
            // A redirect is needed under SSL, or whenever post data was saved before login and
            // must be replayed.
            boolean mustRedirect = mUseSSL;
            int postDataParam = 0;
            CustomContext cctx = (CustomContext)aAuth.getCustomUserContext();
            if (cctx != null)
                {
                Map savedQuery = cctx.getSavedQueryData();
                String savedPost = cctx.getSavedPostDataString();
                if (savedQuery != null && savedPost != null)
                    {
                    mustRedirect = true;
                    // The saved data goes to the requestor under the map's hash code, and the same
                    // number is put on the redirect; the copies in the context are cleared so the
                    // data is replayed only once.
                    aAuth.getRequestor().setPostDataFromRedirect(String.valueOf(savedQuery.hashCode()), savedQuery, savedPost);
                    postDataParam = savedQuery.hashCode();
                    cctx.setSavedQueryData(null);
                    cctx.setSavedPostDataString(null);
                    }
                }
            if (mustRedirect)
                {
                ClipboardPage cpRequestorPage = aAuth.getRequestor().getRequestorPage();
                ClipboardPage cpThread = aAuth.getThread().getThreadPage();
                String sNewURL = null;
                String useServlet = mRuntimeServletName;
                // The redirect goes to the runtime servlet on the cached runtime port, or on the
                // current request's port if none was cached.
                String usePort = mRuntimeServerPort;
                if (usePort == null)
                  usePort = cpRequestorPage.getString("pxReqServerPort");

                boolean isSAMLType = isSAMLAuthServiceType(mAuthServicePage);
                
                sNewURL = calculateRedirect(aAuth, (IAuthenticateHTTP)aInterface, cpRequestorPage, cpThread, useServlet, usePort, aTimedOut,isSAMLType);

                // The boolean argument is true only when no post data is attached, that is, when
                // postDataParam is 0.
                HTTPRedirectException hre = new HTTPRedirectException(sNewURL, (postDataParam == 0));
                if (postDataParam != 0)
                    hre.setPostDataParam(postDataParam);
                throw hre;
                }
            }
        }

    @Override
    public boolean supportsPegaTimeout()
        {
        // Reflects the record's timeout-support flag; it stays false for OAuth2 instances.
        return mSupportsPegaTimeout;
        }


    /**
     * The bias for the failed login count.
     * @param  aTimedOut
     * @return int the bias that should be applied, either one or zero depending on auth scheme
     */
    @Override
    public int getFailedLoginBias(boolean aTimedOut) 
        {
        // Example: with SSL on and basic auth on for this request kind the bias is 1; every other
        // combination gives 0.
        boolean usingBasicAuth = (aTimedOut ? mUseBasicAuthTimeout : mUseBasicAuthChallenge);
        return (mUseSSL && usingBasicAuth ? 1 : 0);
        }
    

    //-----------------------------------------------------------------------
    // 
    //-----------------------------------------------------------------------
    protected String calculateRedirect(IAuthentication aAuth, IAuthenticateHTTP aInterface, ClipboardPage aRequestorPage, ClipboardPage aThreadPage, String aNewServlet, String aOnPort, boolean aTimedOut, boolean isSAMLType)
        {
        // Example: pxReqURI "/prweb/PRServlet/abc/xyz" with real servlet name "PRServlet" finds
        // the name at index 7; 7+9=16 is short of the length 24, so pathInfo is "/abc/xyz" and the
        // context becomes "/prweb/PRServlet". A URI that ends with the name gives an empty
        // pathInfo.
        String sServletContext = aThreadPage.getString("pxReqURI");
        String sOperationServletName = aRequestorPage.getString("pxReqServletNameReal");
        int nServletNameStart = sServletContext.indexOf(sOperationServletName);
        String pathInfo = null;
         if (oLog.isDebugEnabled())
         {
        	oLog.debug("Calculating the redirect URL for servlet name : " + aNewServlet + " port number : " + aOnPort);
        	oLog.debug("Servlet context : " + sServletContext);
        	oLog.debug("Operation servlet name : " + sOperationServletName);
        }
        // If the servlet name is absent, an error is noted but a URL is still built from the whole
        // URI, with null pathInfo.
        if (nServletNameStart == -1)
            {
            aAuth.noteAuthenticationError("ASSERTION FAILURE: Missing servlet name from calculated URI", null);
            }
        else
            {
            String sSuffix = "";
            // The first occurrence of the name is used, so a servlet name that also appears
            // earlier in the path splits the URI there.
            if (nServletNameStart + sOperationServletName.length() != sServletContext.length())
                sSuffix = sServletContext.substring(nServletNameStart + sOperationServletName.length());
            pathInfo = sSuffix;
            
            sServletContext = sServletContext.substring(0,nServletNameStart) + sOperationServletName; 
            
            if (oLog.isDebugEnabled())
            {
	            oLog.debug("Updated servlet context : " + sServletContext);
	            oLog.debug("Updated pathInfo : " + pathInfo);
            }
            }
        
        // An empty scheme defaults to http; the host is taken from the current request.
        String pxReqScheme = aRequestorPage.getString("pxReqScheme");
        if (pxReqScheme.length() == 0)
        	pxReqScheme = "http";
        String pxReqServer = aRequestorPage.getString("pxReqServer");
      
        String aQueryString = aInterface.getUnmodifiedQueryStringForRedirect();

        
        
        // If the requestor is already authenticated, the query string
        // saved on the requestor is used instead of the one from the request.
        if(aAuth.isAuthenticated()){

            // For an already authenticated requestor, the saved query string is read once, because
            // the getter resets it, and replaces the request's own string if it is not blank.
            String queryStringInRequestor  =aAuth.getRequestor().getAndResetQueryStringForRedirect();
            if(StringUtils.isNotBlank(queryStringInRequestor)){
                if(oLog.isDebugEnabled())
                {
                         oLog.debug("Query string is replaced from Requestor. Query string from requestor is " +
                                                        "[%s]. From request is [%s] ", queryStringInRequestor, aQueryString);
                }
                aQueryString = queryStringInRequestor;
            }

        }
        
                  
        // The URL is built from the current scheme and host, the given port and the trimmed
        // context; the query string is left out only for a SAML service on a timeout.
        URLComponents aURLComponents = new URLComponents();
        aURLComponents.setScheme(pxReqScheme);
        aURLComponents.setHost(pxReqServer);
        aURLComponents.setPort(aOnPort);
        aURLComponents.setContext(sServletContext);
        
        // The query string is not carried over for SAML services on timeout
        if (!isSAMLType || !aTimedOut)
        {
            if(oLog.isDebugEnabled())
                     oLog.debug("Query string parameters : " + aQueryString);
        	aURLComponents.setQueryString(aQueryString);
        	
        }
       
        String sNewURL =  AuthenticationUtil.calculateRedirectURL(aURLComponents, pathInfo);
        if (oLog.isDebugEnabled()){
        	oLog.debug("New URL to which the request is redirected : " + sNewURL);
        }

        return sNewURL;
    }

    //-----------------------------------------------------------------------
    // 
    //-----------------------------------------------------------------------
    @Override
    public boolean isPriviledgedAuthActivity(String aName)
        {
        // No activity is treated as privileged by this scheme.
        return false;
        }

    /**
     * Service counterpart of authenticateOperator: it applies the same context reset, takes
     * credentials from headers and then from the credentials map, and runs either the configured
     * activity or, for OAuth2, the access-token handler. It returns the validated operator page,
     * or null after noting a failure.
     */
    private ClipboardPage authenticateOperatorForIntServices(IAuthentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut, IExecutable context)
        {
        CustomContext cctx = (CustomContext)aAuth.getCustomUserContext();
        if (cctx == null)
            {
            cctx = new CustomContext();
            aAuth.setCustomUserContext(cctx);
            }
        cctx.setFailChallenge(null);
        cctx.setFailRedirectTo(null);
        cctx.setFailPreservePost(false);
        
        IAuthenticateService hbHandle = (IAuthenticateService)aInterface;
        
        String sUserName = null;
        String sPassword = null;
        String requestSOAPEnvelope = null;
        String accessGroup = null;
        String accessToken = null;
        // Under SSL, non-https service requests are refused with an error note; unlike browser
        // requests, plain http gets no redirect.
        if (mUseSSL)
        {
            String sScheme = aAuth.getRequestor().getRequestorPage().getString("pxReqScheme");
            if (!sScheme.equalsIgnoreCase("https"))
            {
                  aAuth.noteAuthenticationError("Unknown protocol", null);
                  return null;
            }
        }
                 
        // The header lookup tries the exact-case name and then the all-lowercase name, separately
        // for user and password.
        if (sUserName == null)
        {
            sUserName = hbHandle.getRequestHeader("UserIdentifier");
            sPassword = hbHandle.getRequestHeader("Password");
            if(sUserName == null){
                sUserName = hbHandle.getRequestHeader("useridentifier");
            }
            if(sPassword == null){
                sPassword = hbHandle.getRequestHeader("password");
            }
        }

        // The credentials map is read only if no user header came; for OAuth2 it also supplies the
        // access group and a token entry.
        if (sUserName == null)
        {
            Map mapCredentials = hbHandle.getInterfaceCredentials();
            if (mapCredentials != null)
            {
                sUserName    = (String)mapCredentials.get("UserIdentifier");
                sPassword    = (String)mapCredentials.get("Password");
                if(mIsOAuth2Authentication){
                    accessGroup    = (String)mapCredentials.get("AccessGroup");
                    accessToken    = (String)mapCredentials.get("PEGAAAT");
                }
            }
        }
        
        // The raw SOAP envelope, if there is one, is passed to the activity as pxReqSOAPEnvelope.
        requestSOAPEnvelope = hbHandle.getRequestSOAPEnvelope();
        
        
        
        aAuth.setAttemptedUserName(sUserName);
        
        ClipboardPage operPage = null;
        String activityName = mCustomAuthenticationActivity;
        // OAuth2 instances enter this block even though they have no activity name.
        if (activityName != null || mIsOAuth2Authentication)
            {
            
            // Build the primary page for the activity
            Map requestMap = hbHandle.getRequestMap();
            ClipboardPage   thePrimaryPage = aAuth.getThread().createPage("Code-Security", null);
            aAuth.getRequestor().getRequestorPage().putObject(".pxHTTPServletRequest", hbHandle.getRequestFacade());
            ParameterPage parameterPage = PREngineProvider.getSession().ctorParameterPage();
            // Put the HTTPServlet Response objects in the requestor context
    		if(requestMap != null &&  requestMap.get("httpServletResponse") != null)
    		{
                aAuth.getRequestor().getRequestorPage().putObject(".pxHTTPServletResponse", requestMap.get("httpServletResponse"));
            }
            parameterPage.putString("UserIdentifier",(sUserName == null ? "" : sUserName));
            parameterPage.putString("Password", (sPassword == null ? "" : sPassword));                
            parameterPage.putString("pxReqSOAPEnvelope", requestSOAPEnvelope);
            
            
            parameterPage.putString("pyCustomContext", cctx.getCustomContext());
            // An access token from the credentials map takes precedence; otherwise the
            // authorization request header is passed on for validation.
            if(mIsOAuth2Authentication){
                if(accessToken != null){
                    parameterPage.putString("Authorization", accessToken);
                }else{
                    //Populating the authorization header in the parameter page for use in AT validation
                    parameterPage.putString("Authorization", hbHandle.getRequestHeader("authorization"));
                }
                parameterPage.putString("AccessGroup", accessGroup);
            }
            parameterPage.putString("AuthService", mAuthServiceKey);
            //Pass the query string and its parsed parameters to the activity
            String queryStringParams = hbHandle.getQueryString();
            // A null query string leaves both pyQueryString and pyQueryMap unset, whereas the
            // browser path always sets them.
            if(queryStringParams != null){
                parameterPage.putString("pyQueryString", queryStringParams);
                Map queryMap = StringUtils.parseQueryString(queryStringParams);
                parameterPage.putObject("pyQueryMap", queryMap);
            }
            // Run the activity
    		Throwable thr = null;
    		//For OAuth2 the access token is validated by the handler instead of running the activity
    		if(mIsOAuth2Authentication){
    		    // On this branch thr stays null; the results are read back from the same parameter
    		    // page, as they are for the activity: pyOperPage, tokenIssuedAt, operatorID,
    		    // clientID and wwwAuthenticate.
    		    oLog.debug("OAuth authentication. Skipping acitivity and calling OAuth2AccessTokenHandler");
    		    OAuth2AccessTokenValidationService  validator = null;
    		    OAuth2AccessTokenHandler accessTokenhandler =
    		            ((PRIntegrationEngineProvider)PREngineProvider.getIntegrationEngine()).getOAuth2AccessTokenHandler(context, parameterPage, validator);
    		    accessTokenhandler.validateAccessTokenAndFetchOperator();
    		    // Runs after validation, so a 401 status already recorded on the response headers
    		    // page can receive its WWW-Authenticate header.
    		    addAuthenticateHeaderForUnAuthorizedService(aAuth, parameterPage); 

               
    		}
    		else {
                oLog.debug("Not OAuth authentication. Calling acitivity:" + activityName);
    		    thr = AuthenticationUtil.runActivity(aAuth, "Code-Security", activityName, thePrimaryPage, parameterPage);
            }

    		// A token issued before a termination request for its operator is refused and revoked,
    		// even if validation produced an operator page.
    		if(mIsOAuth2Authentication && parameterPage != null && parameterPage.get("tokenIssuedAt") != null){
                //Check if any token termination request is received, if so all tokens issued before the request time should be term.
                boolean tokenInvalidated = doesUserExistInTerminatedList(aAuth, parameterPage);
                if(tokenInvalidated){
                    // Session termination is requested and the tokenIssued time is before the requested date. Hence use this token is forbidden.
                    aAuth.noteAuthenticationFailure("Session terminated request issued");
                    return null;
                }
            }
    		if (thr != null)
                throw new PRRuntimeException(thr);
    		
            
            // The same context round trip as on the browser path, but without the captcha or
            // timeout fields.
            cctx.setCustomContext(parameterPage.getString("pyCustomContext")); 
            cctx.setFailChallenge(parameterPage.getString("pyChallenge"));
            cctx.setFailRedirectTo(parameterPage.getString("pyRedirectTo"));
            cctx.setFailRedirectQuery(parameterPage.getString("pyRedirectQuery"));
            cctx.setFailPreservePost(parameterPage.getAsBoolean("pyPreservePostOnRedirect"));
    
            // Handle the auth activity results
            operPage = (ClipboardPage)parameterPage.getObject("pyOperPage");
            if (operPage == null)
                {   // Bad login, remains logged-out
                String failMessage = parameterPage.getString("pyFailMessage");
                if (failMessage != null && failMessage.length() > 0)
                    aAuth.noteAuthenticationFailure(failMessage);
                }
            else //Check for D-A-OPID
                {
                // Check whether D-A-OPID was properly constructed.
                Dictionary dictionary = aAuth.getThread().getDictionary();
                // Unlike the browser path, these checks also run for timed-out requests, and a
                // validation failure always defaults the challenge.
                if (!dictionary.validate(operPage, false))
                    {
                    if (oLog.isDebugEnabled())
                    {
                    	oLog.debug(StringUtils.concat(0, "Invalid Generated D-A-Op-ID page by custom authentication:\n", operPage.getXML()));
                    }
                    // If properties were found to be missing, stop the train.
                    oLog.error("Authentication failed because the constructed Data-Admin-Operator-ID instance failed to pass validation.  The most likely cause for this is that your Data-Admin-AuthService record attempts to map directory attributes to PROPERTIES THAT DO NOT BELONG TO DATA-ADMIN-OPERATOR-ID class.  Check your D-A-AuthService record for bad entries or typos. Errors: " + operPage.getMessagesAll());
                    String errMessage = StringUtils.concat(0, "Error authenticating ", sUserName, " via custom authentication: See log for details.");
                    aAuth.noteAuthenticationFailure(errMessage);
                    String challenge = cctx.getFailChallenge();
                    if (challenge == null || challenge.length() == 0)
                        {
                        challenge = "<<DEFAULT_CHALLENGE>>";
                        cctx.setFailChallenge(challenge);
                        }
                    return null;
                    }                
                String sImportedUser = operPage.getString("pyImportedUser");
                boolean credentialsSourceMismatch =
                        ((mUsePegaCredentials && sImportedUser.equalsIgnoreCase("true")) || 
                         (!mUsePegaCredentials && sImportedUser.equalsIgnoreCase("false")));
                // OAuth2 operators skip the credentials source check; for other operators the full
                // message, including the user name, becomes the noted failure.
                if (!mIgnoreCredentialsSourceCheck && !mIsOAuth2Authentication && credentialsSourceMismatch)
                    {
                    String errMsg = (mUsePegaCredentials ? ": This user must NOT use internal BelvaRex authentication." : 
                                                            ": This user must use internal BelvaRex authentication.");
                    aAuth.noteAuthenticationFailure(StringUtils.concat(0, "Error authenticating ", sUserName, errMsg));
                    String challenge = cctx.getFailChallenge();
                    if (challenge == null || challenge.length() == 0)
                        {
                        challenge = "<<DEFAULT_CHALLENGE>>";
                        cctx.setFailChallenge(challenge);
                        }              
                    return null;
                    }
                }
        }
        
        return operPage;  // Either login succeeded or a rule failure was caught, so return result 
   }

    /**
     * Copies the wwwAuthenticate value onto the live servlet response, but only when the response
     * object is on the requestor page, the pyHTTPResponseHeaders page exists, its pxResultStatus
     * is exactly the string 401 and the value is not blank.
     */
    private void addAuthenticateHeaderForUnAuthorizedService(IAuthentication aAuth, ParameterPage parameterPage) {
        ClipboardPage requestorPage = aAuth.getRequestor().getRequestorPage(); 
    	HttpServletResponse servletResponse = (HttpServletResponse)requestorPage.getObject("pxHTTPServletResponse");
        ClipboardPage pyHTTPResponseHeaders = aAuth.getRequestor().getRequestorPage().getPage("pyHTTPResponseHeaders");
        if(servletResponse != null && pyHTTPResponseHeaders != null){
            String statusCode = pyHTTPResponseHeaders.getString("pxResultStatus");
            if("401".equals(statusCode) && StringUtils.isNotBlank(parameterPage.getString("wwwAuthenticate"))){
                if(oLog.isDebugEnabled()){
                    oLog.debug("Setting WWW-Authenticate header for unauthorized request :" + parameterPage.getString("wwwAuthenticate"));
                }
                servletResponse.setHeader("WWW-Authenticate", parameterPage.getString("wwwAuthenticate"));
            }
        }
        
    }

    /**
     * This scheme needs no checks before the context is initialised.
     */
    @Override
    public void onPreContextInitCheck(IAuthentication aAuth, Map aRequestorDataMap)
        {
            return;
        }

    /** {@inheritDoc} */
    @Override
    public void setAttemptedUserName(Authentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut)
    {
        // The browser branch records a name only under SSL, and reads one only from https
        // requests; an http request under SSL records null.
        if (aInterface instanceof IAuthenticateHTTP)
        {
            boolean usingBasicAuth = (aTimedOut ? mUseBasicAuthTimeout : mUseBasicAuthChallenge);
            IAuthenticateHTTP hbHandle = (IAuthenticateHTTP)aInterface;
            
            String sUserName = null;
            
            if (mUseSSL)
            {
                String sScheme = aAuth.getRequestor().getRequestorPage().getString("pxReqScheme");
                if (sScheme.equalsIgnoreCase("https"))
            {
                if (usingBasicAuth)
                    {
                    Map mapCreds = aInterface.getInterfaceCredentials();  // Get name/password from basic auth
                    if (mapCreds != null)
                        {
                        sUserName    = (String)mapCreds.get("UserIdentifier");
                        }                
                    }
                if (sUserName == null)
                    sUserName = hbHandle.getRequestParameter("UserIdentifier");
            }
                
                aAuth.setAttemptedUserName(sUserName);
            }
        }
        else if (aInterface instanceof IAuthenticateService)
        {
            
            IAuthenticateService hbHandle = (IAuthenticateService)aInterface;
            String sUserName = null;
            
            // The service branch also acts only under SSL: it reads the headers and then the
            // credentials map, and throws AuthenticationRequiredException when no name is found.
            if (mUseSSL)
            {
                if (sUserName == null)
                {
                    sUserName = hbHandle.getRequestHeader("UserIdentifier");
                    if (sUserName == null)
                    {
                       sUserName = hbHandle.getRequestHeader("useridentifier");
                    }
                }

                if (sUserName == null)
                {
                    Map mapCredentials = hbHandle.getInterfaceCredentials();
                    if (mapCredentials != null)
                    {
                        sUserName    = (String)mapCredentials.get("UserIdentifier");
                    }
                }

                if (sUserName == null)
                    throw new AuthenticationRequiredException();
                        
                aAuth.setAttemptedUserName(sUserName);
            }
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public int getMaxLoginAttemptsCount(boolean aTimedOut)
    {
    	// Example: a setting of "5" gives 5; "0" or "-2" falls back to 3; "abc" logs an error and
    	// gives 3; an absent setting gives 3.
    	int count = 3;
    	try{
	    	String attemptCountValue = PREngineProvider.getExec(). 
	    			getSystemSettings().getDynamic("Pega-Engine", "authentication/maxLoginAttemptsCount");
	    	if(null != attemptCountValue){
	    		int countValue = Integer.parseInt(attemptCountValue);
	    		count = (countValue <= 0) ? count:countValue;
	    		
	    	}
    	} catch (NumberFormatException e) {
    		oLog.error("You have specified an incorrect value in the Dynamic System Setting " +
    			"authentication/maxLoginAttemptsCount");
    	}
    	
    	return count;
    }
    
    /** {@inheritDoc} */
    @Override
	public boolean supportsPwdLockOut() {
    	// This scheme does not offer password lockout.
    	return false; 
	}
    
    /** {@inheritDoc} */
    @Override
	public boolean shouldHonorMaxConcurrentSessions() {
		// Limits on concurrent sessions apply to logins through this scheme.
		return true;
	}
 
    /**
     * tokenIssuedAt holds seconds and must be a Long; multiplying by 1000 gives the milliseconds
     * that Date expects, so 1500 becomes 1500000. For a terminated operator, the tokens for its
     * client are revoked before true is returned.
     */
    private boolean doesUserExistInTerminatedList(IAuthentication aAuth, ParameterPage pp) {
        // check if the operator ID is available in the terminated users list.
        String operatorID = pp.getString("operatorID");
        String clientID = pp.getString("clientID");
        Date tokenIssuedTime = new Date((Long)(pp.get("tokenIssuedAt"))*1000);
        if(PREngineProvider.getSession().static_AuthenticationUtil().userExistsInTerminatedList(operatorID, tokenIssuedTime, aAuth.getRequestor().getTenantName())){
            oLog.debug("tokenIssuedTime in date format :" + tokenIssuedTime);
            oLog.debug("Token should bb invalidated as termination request received against this user");
            // The operator exists in the terminated list. Then invalidate the access token.
            ((PRIntegrationEngineProvider)PREngineProvider.getIntegrationEngine()).getServiceUtilsPriv().getOAuth2AccessTokenService().revokeAccessTokenByClientID(aAuth.getThread().getPublicAPI(), clientID, operatorID, null);
            return true;
        }
        
        //The operator doesn't exist so do nothing.
        return false;
    }
    
    /**
     * True only for the OAuthAuthentication service key, fixed at construction.
     */
    public boolean isOAuth2Authentication(){
        return mIsOAuth2Authentication;
    }
    }
