/*
 * Runs browser logins through a single-sign-on handler chosen by an auth service definition, and
 * builds and caches one scheme object per service. getInstance looks up a scheme in the
 * SchemeRegistryFactory under a key made from the service name, the tenant hash and the secure
 * servlet name. On a miss it builds one from the tenant's auth service page, and on either path it
 * copies the service alias and type onto the requestor page. authenticateOperator loads a
 * ParameterPage with request data and runs the handler while holding a lock on the execution
 * context. It then reads the operator page and the failure directives back from that page into a
 * CustomContext held on the IAuthentication. onAuthenticationFailure and onAuthenticationSuccess
 * later use that CustomContext to show challenge streams or throw redirects, and the pre- and
 * post-authentication hooks run policy-engine checks against the same service page.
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
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.AuthenticationRequiredException;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.engineinterface.etier.engine.URLComponents;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.SSOHandler;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticateHTTP;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticateService;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticationInterface;
import com.lanritec.belvarex.session.external.mgmt.authentication.ISecurityPolicy;
import com.lanritec.belvarex.session.internal.engineinterface.service.HttpAPI;
import com.lanritec.belvarex.session.internal.mgmt.authentication.engine.policies.CAPTCHAPolicy;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * getInstance reuses an instance for every request whose service name, tenant hash and secure
 * servlet name give the same registry key. Of the fields declared here, only mSSOHandler is
 * written outside the constructor.
 */
public class SchemePRAuth extends AuthenticationScheme
{
  // Class version marker
  private static final String VERSION = ModuleVersion.register("$Id: SchemePRAuth.java 190293 2017-05-02 09:45:25Z Sam Sample $");


  //Logger for this class
  protected static final LogHelper oLog = new LogHelper(SchemePRAuth.class);

  // Constants used to generate private scheme name
  protected static final String CUSTOM_PREFIX_NAME      = "<<PRAuth: ";
  /**
   * makeUniqueSchemeName joins prefix, name, a colon, the secure servlet name and suffix, and uses
   * this placeholder in place of either part when it is null.
   */
  protected static final String UNDEFINED_SERVICE_NAME  = "[none]";
  protected static final String CUSTOM_SUFFIX_NAME      = ">>";

  private static final String DATA_PAGE_AUTH_SERVICES_LIST   = "D_pzGetAuthServicesList";

  // Used for Platform Authentication(default authentication service)
  public static final String DEFAULT_PLATFORM_AUTHENTICATION = "Platform Authentication";
  public  static final String sPropNameForDefault_Platform = "pyName";

  /**
   * Auth service name. It is blank only in the no-argument instance, and then authenticateOperator
   * throws while performPreAuthentication sends the user to the service selector.
   */
  protected String mAuthServiceKey;
  /**
   * Replaced on every authenticateOperator call; performPostAuthentication uses it only when the
   * CustomContext holds no handler.
   */
  private SSOHandler mSSOHandler = null;

  /**
   * A later authenticateOperator call on the same instance overwrites whatever is set here.
   */
  public void setSSOHandler(SSOHandler SSOHandler)
  {
    mSSOHandler = SSOHandler;
  }
  
  // Unique scheme name
  private String  mUniqueSchemeName = null;
  
  /**
   * getInstance throws PRRuntimeException if a newly built instance has this set to false.
   */
  private boolean mAuthServiceValid = true;

  /**
   * Forms the second part of mUniqueSchemeName; the no-argument constructor passes "PRAuth".
   */
  protected String mSecureServletName;
  /**
   * Passed to calculateRedirect on a success redirect, where it appears only in debug logging.
   */
  protected String mRuntimeServletName;
  /**
   * When null, onAuthenticationSuccess takes the port from the request's pxReqServerPort instead.
   */
  private String  mRuntimeServerPort;
  /**
   * Read from the service page in the constructor and returned by the timeout-support override
   * below; stays false when there is no page.
   */
  private boolean mSupportsPegaTimeout = false;

  // Authentication Service type
  protected String mAuthServiceAlias;
  /**
   * Picks the SSO handler and controls the Basic, TokenCredentials and Anonymous branches during
   * and after authentication.
   */
  protected String  mAuthServiceType;
  private String mExternalTimeout = null;


  /**
   * Static instance gettor
   * <p>
   * This is invoked by Authentication after getting Auth Service name, so we
   * only need to obtain Auth Service reference here, not name.
   *
   * @return IAuthenticationScheme instance
   */
  public static synchronized IAuthenticationScheme getInstance(IAuthentication aAuth, Map<String,String> aParams, SchemeRegistryFactory aSchemeFactory )
  {
    // Both names stay null when aParams is null, so the key's secure part becomes the "[none]"
    // placeholder.
    String sRuntimeServletName = null;
    String sSecureServletName = null;
    // get requestor page
    ClipboardPage aRequestorPage = aAuth.getThread().getRequestorPage();
    // get auth service name for bootstrapping
    String authServiceName = aRequestorPage.getString("pyAuthenticationService");
    // get parameters
    if (aParams != null)
    {
      sRuntimeServletName = aParams.get("RuntimeServletName");
      sSecureServletName = aParams.get("SecureServletName");
    }

    // Add system identifiers
    aRequestorPage.putString("pyAuthenticationService", authServiceName);
    // Marks the requestor with this scheme's type before any lookup, so the mark is set whether or
    // not a scheme is found.
    aRequestorPage.putString("pxReqAuthSchemeType","SchemePRAuth");

    // With no requestor the tenant part is empty and the key depends on the service name alone.
    String tenantId = "";
    if(aAuth != null && aAuth.getRequestor() != null)
    {
      tenantId = aAuth.getRequestor().getTenantIDHash();
    }
    
    if (oLog.isDebugEnabled())
    {
      oLog.debug( "tenantid hash = "+tenantId );
      oLog.debug( "authServiceName =  "+ authServiceName );
    }
      
    // build key and search
    String mapKey = makeUniqueSchemeName(authServiceName + tenantId, sSecureServletName);
    
    if (oLog.isDebugEnabled())
    {
      oLog.debug( "mapKey = "+mapKey );

    }

    // The name and tenant hash are joined before makeUniqueSchemeName is called. For example,
    // service "SSO1", tenant hash "ab12" and secure servlet "PRAuth" give "<<PRAuth:
    // SSO1ab12:PRAuth>>", and a null service name becomes the text null rather than "[none]".
    IAuthenticationScheme theInstance = aSchemeFactory.getScheme(mapKey);

    // If found, return it
    if( theInstance != null )
    {      
    	 // On a cache hit, the cached instance's alias and type are copied onto the requestor
    	 // page, as the constructor does for a new instance.
    	 aAuth.getThread().getRequestorPage().putString("pyAuthServiceAlias",
     			((SchemePRAuth)theInstance).mAuthServiceAlias);
    	 oLog.debug("Instance found in aSchemeFactory "+mapKey );
         oLog.debug("Auth service alias set : "+((SchemePRAuth)theInstance).mAuthServiceAlias);
      
      aAuth.getThread().getRequestorPage().putString("pyAuthenticationServiceType", 
    		  ((SchemePRAuth)theInstance).mAuthServiceType);
      
      if (oLog.isDebugEnabled())
      {
    	  oLog.debug("Auth service type : " + ((SchemePRAuth)theInstance).mAuthServiceType);
    	  oLog.debug("Auth service alias set : "+((SchemePRAuth)theInstance).mAuthServiceAlias);
      }      
      
      return theInstance;
    }

    theInstance = null;

    oLog.debug("Creating new SchemePRAuth instance for " + authServiceName );
    // Open AuthService
    ClipboardPage authServicePage = ((Authentication)aAuth).getAuthServiceCache().getByAuthServiceName(authServiceName,aAuth.getRequestor().getTenantIDHash()) ;
    // A service missing from this tenant's cache gives the default instance with a blank key,
    // which leads to the service-selector path instead of a handler call.
    if(authServicePage == null)
    {
       oLog.debug("Unable to open AuthService definition "+authServiceName+ "initializing SchemePRAuth with defaults " );
       return new SchemePRAuth();
    }
    // build instance
    
    
    String authServiceAlias = authServicePage.getString("pyAuthServiceAlias");
    String authServiceType = authServicePage.getString("pyAuthenticationServiceType");
    // The constructor also writes the alias and type onto the requestor page, because the service
    // page is non-null here.
    theInstance = new SchemePRAuth( aAuth, authServiceName, authServiceAlias,authServiceType, authServicePage, sRuntimeServletName, sSecureServletName);

    // flat-out error if cooked here
    if( !((SchemePRAuth)theInstance).mAuthServiceValid)
    {
      // Reached only if the new instance has mAuthServiceValid set to false.
      throw new PRRuntimeException(StringUtils.concat( 0, "Pega authentication failed: invalid Data-Admin-AuthService instance: ",
              authServiceName, "." ));
    }

    // outtie
    return theInstance;
  }

  /**
   * Base ctor is used to bootstrap Unauthenticated requestor and used as
   * last-ditch catch-all.
   */
  protected  SchemePRAuth()
  {
    // Every argument is null except the secure servlet name, so the scheme name is "<<PRAuth:
    // [none]:PRAuth>>" and no requestor page is touched.
    this( null, null,null,null,null,null,"PRAuth");
  }

  /**
   * Base ctor to initialize from authservice with IAuthentication param.
   */
  protected SchemePRAuth(IAuthentication aAuth, String aAuthService, String authServiceAlias, String authServiceType,
                         ClipboardPage authServicePage, String aRuntimeServletName, String aSecureServletName)
  {
    mAuthServiceKey = aAuthService;
    mSecureServletName = aSecureServletName;
    mRuntimeServletName = aRuntimeServletName;
    // Unlike the lookup key in getInstance, this name leaves out the tenant hash: service "SSO1"
    // with servlet "PRAuth" gives "<<PRAuth: SSO1:PRAuth>>".
    mUniqueSchemeName = makeUniqueSchemeName( mAuthServiceKey, mSecureServletName);
    mAuthServicePage = authServicePage;
    mAuthServiceAlias = authServiceAlias;
    mAuthServiceType = authServiceType;
    
    // Within this class the page is null only through the no-argument constructor, where aAuth is
    // also null. The timeout settings and requestor-page writes are therefore skipped.
    if (mAuthServicePage != null)
    {
      mSupportsPegaTimeout = mAuthServicePage.getBoolean("pySupportsPegaTimeout");
    	mExternalTimeout = mAuthServicePage.getString("pyExternalTimeout");
    	
      aAuth.getThread().getRequestorPage().putString("pyAuthServiceAlias",
				mAuthServiceAlias);
      oLog.debug("Auth service alias set from SchemePRAuth constructor : "+mAuthServiceAlias);
      
      aAuth.getThread().getRequestorPage().putString("pyAuthenticationServiceType", 
    		  mAuthServiceType);
      oLog.debug("Auth service type set from SchemePRAuth constructor : "+mAuthServiceType);
    }
  }

  /**
   * Overrides AuthenticationScheme.getUniqueSchemeName().
   *
   * @return String scheme name
   */
  @Override
  public String getUniqueSchemeName()
  {
    // Fixed at construction; see the constructor for how it differs from the registry key.
    return mUniqueSchemeName;
  }

  /**
   * This is the core authenticate() implementation.
   */
  @Override
  public ClipboardPage authenticateOperator( IAuthentication aAuth,
    IAuthenticationInterface aInterface, boolean aTimedOut, IExecutable context)
  {
    
    // With a blank service key, a node-crash requestor gets AuthenticationRequiredException here,
    // and any other requestor falls through to the PRRuntimeException below. A blank key therefore
    // never reaches the handler.
    if(StringUtils.isBlank(mAuthServiceKey ))
    {
      if(aAuth.getRequestor().isRequiresSpecialProcessingForNodeCrash())
      {
        oLog.debug(("Unable to fetch authservice instance to login.Node crash scenario : "));
        throw new AuthenticationRequiredException();
      }
      oLog.debug(("Unable to fetch authservice instance to login. "));
    }
    if(StringUtils.isBlank(mAuthServiceKey ))
    {
      throw new PRRuntimeException("Unable to fetch authservice instance to login");
    }

    // Service (non-browser) interfaces are rejected outright. onAuthenticationFailure still
    // accepts them.
    if(aInterface instanceof IAuthenticateService)
    {
      throw new PRRuntimeException("PRAuth is not supported for int services");
    }

      // HTTP Authentication...
    else if (aInterface instanceof IAuthenticateHTTP)
    {
      // Clears the challenge, the redirect target and the preserve-post flag left by an earlier
      // attempt, while keeping the saved query, post data and custom context.
      CustomContext cctx = resetCustomContext(aAuth);

      IAuthenticateHTTP hbHandle = (IAuthenticateHTTP) aInterface;

      // Activities allowed without login skip the handler and return null. A requestor with
      // passivated state is reactivated instead, and its existing OperatorID page is returned.
      String sActivity = hbHandle.getRequestParameter("pyActivity");
      if (sActivity != null && Authentication.isActivityOkWithoutAuthentication(sActivity))
      {

        // Handling passivated session connected again: when an access token gets associated with an old passivated session, we have to allow the authentication to succeed
        if(aAuth.getRequestor().getPassivatedStateID() !=null)
        {
          oLog.error("allowing activation of user: "+aAuth.getRequestor().getPassivatedStateID());
          PREngineProvider.getSession().static_PRNodeImpl().activateRequestorFromPassivatePage(aAuth.getRequestor(),null);
          return  aAuth.getRequestor().getPage("OperatorID");
        }
        if (oLog.isDebugEnabled())
        {
          oLog.debug("Skipping authentication as the activity : "+sActivity+" is ok to execute without authentication.");
        }
        return null;
      }
      ClipboardPage operPage = null;
      
      // The handler receives this page when it is looked up, and its results are read back from
      // the same page after authenticate returns.
      ParameterPage pp = PREngineProvider.getSession().ctorParameterPage();
      
      Map pdata = hbHandle.getPostDataMap();
      // Because the view is unmodifiable, the handler cannot change the request's post data
      // through pyQueryMap.
      pdata = Collections.unmodifiableMap(pdata);
      pp.putAll(pdata);
          
      // Gives the handler access to the raw request through the requestor page.
      aAuth.getRequestor().getRequestorPage().putObject(".pxHTTPServletRequest", hbHandle.getRequestFacade());
      
      // pzPostData names post data saved earlier for a redirect. When it is present, that map is
      // passed on as pyPostDataMap; otherwise pyPostDataMap is null.
      String sPreviousPostDataID = (String)pdata.get("pzPostData");
      Map previousPostDataMap = null;
      if (!StringUtils.isBlank(sPreviousPostDataID))
      {
        previousPostDataMap = aAuth.getRequestor().getPostDataMapForRedirect(sPreviousPostDataID);
      }
      
      pp.putObject("pyPostDataMap", previousPostDataMap);
      pp.putString("pyQueryString", hbHandle.getQueryString());
      pp.putString("pyUnmodifiedQueryString", hbHandle.getUnmodifiedQueryString());
      pp.putObject("pyQueryMap",pdata);
      // The custom context goes out through pyCustomContext, and the handler's updated value is
      // read back into cctx after it runs.
      pp.putString("pyCustomContext", cctx.getCustomContext());
      pp.putString("AuthService", mAuthServiceKey);
      Throwable thr = null;

      // Calls that share this IExecutable run the handler lookup, the authentication and the
      // reading of results one at a time, so one call cannot change another's parameters
      // mid-flight.
      synchronized (context)
      {

        try
        {
          // mSSOHandler is an instance field on a cached scheme shared by requestors; the handler
          // for this call is also kept in the authentication's context for performPostAuthentication.
          SSOHandler ssoHandler = ((PRIntegrationEngineProvider)PREngineProvider.getIntegrationEngine()).getSSOHandler(context,mAuthServiceType, pp);
          mSSOHandler = ssoHandler;
          cctx.setSSOHandler(ssoHandler);

          //To check if authservice has been created with new version of PRPC or Not
          String instanceCreated = mAuthServicePage.getString("pxInstanceCreatedVersion");

          // A service page without pxInstanceCreatedVersion is refused before the handler runs;
          // the stored error is rethrown below as a PRRuntimeException.
          if (StringUtils.isBlank(instanceCreated))
          {

            thr = new PRRuntimeException("PegaAuth url cannot be used for this Auth Service as it is created in old version");
          }
          else
          {

            pp.putParamValue("AuthService", mAuthServiceKey);
            //execute
            if (aTimedOut)
            {
              // For a timed-out request: removes the stored query-string parameter, blanks
              // SAMLResponse, resets the requestor's pxTimedOut flag, and passes the
              // previous-timeout flag and the saved timeout context to the handler.
              oLog.info("Executing timeout flow for PRAuth flow ");
              ClipboardPage requestorPage = context.findPage("pxRequestor");
              requestorPage.remove("pxQueryStringParam");
              pp.putString("SAMLResponse", "");
              requestorPage.putString("pxTimedOut", "false");
              pp.putString("pyWasTimedOut", hbHandle.isPreviouslyTimedOut() ? "true" : "false");
              pp.putString("pyTimeoutContext", cctx.getTimeoutContext());
            }
            // The handler reports its outcome through the parameter page (pyOperPage,
            // pyFailMessage, pyChallenge and so on) rather than through a return value.
            ssoHandler.authenticate(mAuthServicePage, aAuth, hbHandle);
          }

        }
        catch (Exception e)
        {

          // Every exception is kept so the checks below can separate redirects from other
          // failures.
          thr=e;
        }

        if (thr != null)
        {
          // Redirects propagate unchanged so the response still redirects. Any other error is
          // wrapped in a PRRuntimeException that keeps its message and cause.
          if (thr instanceof HTTPRedirectException)
          {
            throw (HTTPRedirectException) thr;
          }
          else
          {

            throw new PRRuntimeException(thr.getMessage(), thr);
          }
        }



        // Copies the handler's directives into the CustomContext for onAuthenticationFailure to
        // use. The timeout context is copied back only on a timed-out attempt.
        cctx.setCustomContext(pp.getString("pyCustomContext"));
        if (aTimedOut)
          cctx.setTimeoutContext(pp.getString("pyTimeoutContext"));
        cctx.setFailChallenge(pp.getString("pyChallenge"));
        cctx.setFailRedirectTo(pp.getString("pyRedirectTo"));
        cctx.setFailRedirectQuery(pp.getString("pyRedirectQuery"));
        cctx.setFailPreservePost(pp.getAsBoolean("pyPreservePostOnRedirect"));
        cctx.setShowCaptcha(pp.getAsBoolean("pyShowCaptcha"));

        // A null operator page means the attempt failed.
        operPage = (ClipboardPage)pp.getObject("pyOperPage");

        if (operPage == null)
        {
          // An empty or missing message records nothing, and the caller just receives null.
          String failMessage = pp.getString("pyFailMessage");
          if (failMessage != null && failMessage.length() > 0)
          {
            aAuth.noteAuthenticationFailure(failMessage);
          }
        }
        else if (!aTimedOut)
        {
          if (oLog.isDebugEnabled())
          {
            
            oLog.debug("Operator page obtained after authentication : "+operPage.getXML());
          }
          // These checks run only when the attempt did not time out; a timed-out attempt returns
          // its operator page unchecked.
          String sUserName = operPage.getString("pyUserIdentifier");
          boolean isImportedUser = operPage.getBoolean("pyImportedUser");
        
          // Validate the operPage against the Dictionary
          Dictionary dictionary =  aAuth.getThread().getDictionary();

         // Only imported users are checked against the dictionary. A failure sets the default
         // challenge if none was given, so onAuthenticationFailure shows the selector screen.
         if(isImportedUser && !dictionary.validate(operPage, false))
          {             
             if (oLog.isDebugEnabled())
              {
                oLog.debug( StringUtils.concat( 0, "Invalid Generated D-A-Op-ID page by custom authentication:\n", operPage.getXML() ) );
              }
            
             oLog.error("Authentication failed because the constructed Data-Admin-Operator-ID instance failed to pass validation.  The most likely cause for this is that your Data-Admin-AuthService record attempts to map directory attributes to PROPERTIES THAT DO NOT BELONG TO DATA-ADMIN-OPERATOR-ID class.  Check your D-A-AuthService record for bad entries or typos." );
             String errMessage = StringUtils.concat( 0, "Error authenticating ",operPage.getString("pyUserIdentifier"),
                  " via PRAuth authentication: See log for details." );
             aAuth.noteAuthenticationFailure(errMessage);

             String challenge = cctx.getFailChallenge();
             if (challenge == null || challenge.length() == 0)
             {
               cctx.setFailChallenge("<<DEFAULT_CHALLENGE>>");
             }
             return null;
         }

        // Reads the imported flag again as a string, because the service-type checks below compare
        // it as text.
        String sImportedUser = operPage.getString("pyImportedUser");
          // For Basic services, an imported user is refused when the service page's
          // operator-location flag reads "false".
          if ("Basic".equalsIgnoreCase(mAuthServiceType))
        {  
            if (sImportedUser.equalsIgnoreCase("true") && mAuthServicePage.getString("pyOpIsInNonPegaDB").equalsIgnoreCase("false"))
          {      
            aAuth.noteAuthenticationFailure("The information you entered was not recognized.");
              oLog.error(StringUtils.concat( 0, "Error authenticating ", sUserName, ": This user must NOT use internal BelvaRex authentication." ));
              String challenge = cctx.getFailChallenge();
              if (challenge == null || challenge.length() == 0)
              {
                cctx.setFailChallenge("<<DEFAULT_CHALLENGE>>");
              }
              return null;
          }
      }
        else if ("false".equalsIgnoreCase(sImportedUser)
            && !"TokenCredentials".equalsIgnoreCase(mAuthServiceType))
      {
          // For any type other than Basic or TokenCredentials, a user whose imported flag is
          // "false" is refused. For example, type "SAML" with "false" fails, while
          // TokenCredentials with "false" succeeds.
          aAuth.noteAuthenticationFailure("The information you entered was not recognized.");
          oLog.error(StringUtils.concat( 0, "Error authenticating ", sUserName, ": This user must use internal BelvaRex authentication." ));
          String challenge = cctx.getFailChallenge();
          if (challenge == null || challenge.length() == 0)
          {
            cctx.setFailChallenge("<<DEFAULT_CHALLENGE>>");
          }
          return null;
      }
    }
        }

      // Either null, when the handler produced no operator, or the handler's operator page after
      // the checks above.
      return operPage;

    }
    else
    {
      // Any interface that is neither HTTP nor service ends up here with null.
      oLog.error("PRAuth authentication for non-browser instances has not yet been configured!");
      return null;
    }

  }

  /**
   * Returns an available CustomContext for this authentication cycle.  If none
   * already exists, it will spawn and attach a new one to aAuth.
   *
   * @param  aAuth
   * @return existing CustomContext or newly-allocated one
   */
  private CustomContext resetCustomContext( IAuthentication aAuth )
  {
    // The CustomContext lives on the IAuthentication, so the saved query, post data and custom
    // context carry over between attempts. Only the failure directives below are cleared, and the
    // redirect query and the CAPTCHA flag are not.
    CustomContext cctx  = (CustomContext) aAuth.getCustomUserContext();
    if (cctx == null)
    {
      cctx = new CustomContext();
      aAuth.setCustomUserContext(cctx);
    }
    cctx.setFailChallenge(null);
    cctx.setFailRedirectTo(null);
    cctx.setFailPreservePost(false);
    return cctx;
  }
  /*
   * Checks whether PRAuth interface is supported
   * @return true if PRAuth is supported
   */
  @Override
  public boolean isAuthenticatable(IAuthentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut)
  {
    // Only PRAuth is specific to BROWSER instances
    if (! (aInterface instanceof IAuthenticateHTTP))
    {
      // Every non-HTTP interface is declined.
      return false;
    }
    
    IAuthenticateHTTP hbHandle = (IAuthenticateHTTP) aInterface;
    String aActivity = hbHandle.getRequestParameter("pyActivity");
    // CAPTCHA image requests are declined, so generating a CAPTCHA does not itself start a login.
    if (aActivity != null && (aActivity.equalsIgnoreCase("Code-Security.pyGenerateCaptcha") || aActivity.equalsIgnoreCase("Code-Security.pyGenerateCustomCaptcha")))
    {
      return false;
    }

    // Set the short timeout for BROWSER/PORTAL requestors without any user name
    String userID = aAuth.getUserName();
    // A known user name is added to the log context. For an anonymous BROWSER or PORTAL requestor,
    // the short timeout is turned on instead.
    if(userID!=null)
    {
      LogContext.put("Userid for PRAuth scheme:", aAuth.getUserName());
    }
   else
    {
      if(aAuth.getRequestor().getTypeName().equals("BROWSER") || aAuth.getRequestor().getTypeName().equals("PORTAL") )
      {
        aAuth.getRequestor().setShortTimeout(true);
      }

    }

    // Every other HTTP request is accepted.
    return true;
  }
  /**
   * This method is called when new Authentication Session is started
   * yet there was no OPER to migrate.
   */
  @Override
  public void onPresentAuthentication( IAuthentication aAuth )
  {
    oLog.debug("On Present authentication if authservice selected is blank");
    // A mobile client without a pending 401 challenge gets the JSON 403 response and nothing more.
    if(isPIMC8UserAgent(aAuth) && !unauthorizedResponseAlreadySet(aAuth))
    {
      setMobileAccessErrorHTTPResponse(aAuth);
      return;
    }
    // With no service chosen, the service-selector activity is appended with an empty parameter
    // page.
    if(StringUtils.isBlank(mAuthServiceKey))
    { 
      aAuth.getThread().appendActivity( 0, "Rule-Obj-Activity","Code-Security","pzAuthServiceSelector", null, PREngineProvider.getSession().ctorParameterPage() );
    }
  }

  /**
   * Requires the interface to be an HttpAPI. Parameters are stored only when the query string
   * contains client_id. For example, context URI "/prweb", servlet "app" and path info "/x" give
   * resourcePath "/prweb/app/x". The page is attached back to aAuth only in that case.
   */
  private void setParameterPageForAuthorizeEndpointBasicAuthLogInFailure(IAuthentication aAuth, IAuthenticationInterface aInterface){
    ParameterPage cp = aAuth.getParameterPage();
    if(cp == null)
    {
      cp = new ParameterPage();
    }

    // Store provided parameters to pre-auth flow into prevQueryString parameter page value to be used as pre-auth-criteria
    String queryString = ((HttpAPI)aInterface).getQueryString();
    if(!queryString.isEmpty() && queryString.contains("client_id")){
      String prevQueryString = ((HttpAPI)aInterface).getUnmodifiedQueryStringForRedirect();
      cp.putParamValue("prevQueryString", prevQueryString);
      ClipboardPage requestor = ((HttpAPI)aInterface).getRequestor().getRequestorPage();
      String resourcePath = requestor.getString("pxReqContextURI") +"/" + requestor.getString("pxReqServletNameReal") + requestor.getString("pxReqPathInfoReal");
      if(oLog.isDebugEnabled()) {
        oLog.debug("Calculated resourcePath : " + resourcePath);
        oLog.debug("requestURL : " + (String)((HttpAPI) aInterface).getRequestMap().get("requestURL"));
      }
      cp.putParamValue("resourcePath", resourcePath);
      aAuth.setParameterPage(cp);
    }
  }

  /**
   * This method is called when authentication fails
   */
  @Override
  public void onAuthenticationFailure( IAuthentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut )
  {
     // Same mobile guard as onPresentAuthentication, checked before any challenge handling.
     if(isPIMC8UserAgent(aAuth) && !unauthorizedResponseAlreadySet(aAuth))
    {
      setMobileAccessErrorHTTPResponse(aAuth);
      return;
    }
    if (aInterface instanceof IAuthenticateHTTP || aInterface instanceof IAuthenticateService)
    {
      // The context is null when authenticateOperator never ran for this authentication; that case
      // is handled by the final else branch.
      CustomContext cctx = (CustomContext) aAuth.getCustomUserContext();
      if (cctx != null)
      {
        String challenge = cctx.getFailChallenge();
        // A non-null challenge always ends in AuthenticationRequiredException. A null challenge
        // leads to a redirect to the policy error screen instead.
        if (challenge != null)
        {
          // Show the failure challenge stream
          setParameterPageForAuthorizeEndpointBasicAuthLogInFailure(aAuth, aInterface);
          // Challenge markers: DEFAULT_CHALLENGE shows the selector stream. DEFAULT_FAIL_STREAM
          // shows the same stream, adding the CAPTCHA directive when the policy is present and its
          // conditions hold. GENERATED_CHALLENGE_STREAM shows nothing here. Any other non-empty
          // value is used as a stream name in @baseClass.
          if (challenge.equals("<<DEFAULT_CHALLENGE>>"))
          {
              AuthenticationUtil.showStream(aAuth, "pyDisplayAuthScreenSelector", "", "Code-Security", false);
          }
          else if (challenge.equals("<<DEFAULT_FAIL_STREAM>>"))
          {
            if (((Authentication)aAuth).getPolicyEngine().ContainsPolicy(ISecurityPolicy.SecurityPolicyType.CAPTCHA.getSecurityPolicyName()))
            {
              if (CAPTCHAPolicy.shouldShowCAPTCHAonInitialLogin(aAuth) || CAPTCHAPolicy.shouldShowCAPTCHAOnFailure(aAuth))
              {
                CAPTCHAPolicy.setDirectiveToShowCAPTCHA(aAuth.getRequestor().getRequestorPage());
              }
            }
            AuthenticationUtil.showStream(aAuth, "pyDisplayAuthScreenSelector", "", "Code-Security", false);
          }
          else if (!challenge.equals("<<GENERATED_CHALLENGE_STREAM>>"))
          {
            if(challenge != null && challenge.length() > 0)
            {
              AuthenticationUtil.showStream(aAuth, challenge, "", "@baseClass", false);
            }
          }

          // Basic challenges are turned off. Only service interfaces carry the rendered HTML
          // stream in the exception.
          AuthenticationRequiredException are = new AuthenticationRequiredException();
        
            if (aInterface instanceof IAuthenticateService)
            {
              are.setChallengeStream(aAuth.getThread().getThreadPage().getString("pxHTMLStream").getBytes());
            }
            
            are.setUseBasic(false);
            
            // restricting the timeout context processing for 2 requests
            if (StringUtils.isBlank(aAuth.getRequestor().getRequestorPage().getString("pxFirstRequestAfterTimeOut")) && aTimedOut)
            {
              // Consecutive timed-out failures are flagged twice and then reset. The first sets
              // the first marker and flags, the second sets the second marker and flags, and the
              // third clears both without flagging. Any failure that did not time out also clears
              // both.
              aAuth.getRequestor().getRequestorPage().putString("pxFirstRequestAfterTimeOut", "true");
              setTimeoutFlagInException(aAuth, are);
            }
            else if(StringUtils.isBlank(aAuth.getRequestor().getRequestorPage().getString("pxSecondRequestAfterTimeOut")) && aTimedOut)
            {
              aAuth.getRequestor().getRequestorPage().putString("pxSecondRequestAfterTimeOut", "true");
              setTimeoutFlagInException(aAuth, are);
            }
            else
            {
              aAuth.getRequestor().getRequestorPage().putString("pxFirstRequestAfterTimeOut", "");
              aAuth.getRequestor().getRequestorPage().putString("pxSecondRequestAfterTimeOut", "");
            }

            throw are;
        }
        else
        {
          // The login error, or a default message, goes into the authError query parameter of the
          // policy error screen.
          String errorMsg = aAuth.getLoginError();
          if (StringUtils.isBlank(errorMsg))
          {
            errorMsg = "No failure response set by custom authentication activity"; 
          }

          aAuth.redirectToAuthenticationScreenURL(aAuth.getThread(), aInterface,
                      "Code-Security.pzShowAuthPolicyError", "authError="+errorMsg);
        }
      }
      else
      {
        // With no CustomContext, a node-crash requestor is redirected first. If that call returns,
        // the selector HTML rule is appended, as for every other requestor.
        if(aAuth.getThread().getRequestor().isRequiresSpecialProcessingForNodeCrash())
        {
          oLog.error("Node crash, auth failure. so redirecting");
          aAuth.redirectToAuthenticationScreenURL(aAuth.getThread(), aInterface, "Code-Security.pyDisplayAuthScreenSelector","test");
        }
        aAuth.getThread().appendActivity( 0, "Rule-Obj-HTML","Code-Security","pyDisplayAuthScreenSelector", null, PREngineProvider.getSession().ctorParameterPage() );
      }
    }
  }

  /**
   * Method to set the timed out flag in Auth request exception based on
   * authentication service type e.g. for OIDC based request this flag is set to true for tracking
   * @param aAuth
   * @param are
   */
  private void setTimeoutFlagInException(IAuthentication aAuth,
          AuthenticationRequiredException are) {
    
    // Reads the type from the requestor page, where getInstance or the constructor stored it,
    // rather than from mAuthServiceType.
    if("OIDC".equalsIgnoreCase(aAuth.getRequestor().getRequestorPage().getString("pyAuthenticationServiceType")))
    {
      are.setOIDCTimedOutRequest(true);
    }
    else
    {
      are.setTimedOutRequest(true);
    }
  }

  
  /**
   * This method is called after an authentication succeeds
   */
  @Override
  public void onAuthenticationSuccess( IAuthentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut )
  {
    if ( aInterface instanceof IAuthenticateHTTP )
    {
      boolean mustRedirect = false;
      int postDataParam = 0;
      CustomContext cctx = (CustomContext) aAuth.getCustomUserContext();
      // if case of re auth of virtual user we need to clear this flag
      if (!"Anonymous".equalsIgnoreCase(mAuthServiceType) && aAuth.isVirtualUserSession())
      {
        // Re-authenticating a virtual user through any service other than Anonymous marks the
        // requestor as re-authenticated and clears the virtual-user and pending re-auth flags.
        aAuth.getRequestor().getRequestorPage().putString("pzIsReAuthenticatedUser", "true");
        aAuth.setIsVirtualUserSession(false);
        aAuth.setReAuthPolicyPending(false);
      }
      if (cctx != null)
      {
        // If we have saved query and post data:
        //
        // 1. set the post data into the requestor
        // 2. redirect.
        //
        Map savedQuery = cctx.getSavedQueryData();
        String savedPost = cctx.getSavedPostDataString();
        // A redirect happens only when both the saved query and the saved post data exist. When
        // the attempt did not time out, they are stored under the query map's hash code. For
        // example, hash 12345 is stored under key "12345" with postDataParam 12345.
        if (savedQuery != null && savedPost != null)
        {
          // Push it into the tank
          mustRedirect = true;
          if (!aTimedOut)
          {
            aAuth.getRequestor().setPostDataFromRedirect(String.valueOf(savedQuery.hashCode()), savedQuery, savedPost);
            postDataParam = savedQuery.hashCode();
          }
          
          // Destroy!
          cctx.setSavedQueryData(null);
          cctx.setSavedPostDataString(null);
        }
      }
      if (mustRedirect)
      {
        ClipboardPage cpRequestorPage = aAuth.getRequestor().getRequestorPage();
        ClipboardPage cpThread = aAuth.getThread().getThreadPage();

        // use default servlet name + server port, falling back to the
        // request's server port if none is set
        String useServlet = mRuntimeServletName;
        // The field is never assigned in this class, so the port comes from pxReqServerPort.
        String usePort = mRuntimeServerPort;
        if (usePort == null)
        {
          usePort = cpRequestorPage.getString("pxReqServerPort");
        }
        String newURL = calculateRedirect(aAuth, (IAuthenticateHTTP)aInterface,
                                          cpRequestorPage, cpThread,
                                          useServlet,
                                          usePort, aTimedOut);
        // The second argument is true exactly when postDataParam is 0. That covers a timed-out
        // attempt and also a saved query whose hash code is 0.
        HTTPRedirectException hre = new HTTPRedirectException(newURL, (postDataParam == 0));
        if (postDataParam != 0)
        {
          hre.setPostDataParam(postDataParam);
        }
        // Success with saved data always leaves by this exception; without saved data, the method
        // returns normally.
        throw hre;
      }
    }
  }

  @Override
  public boolean supportsPegaTimeout()
  {
    return mSupportsPegaTimeout;
  }

  @Override
  public int getFailedLoginBias(boolean aTimedOut)
  {
    return aTimedOut ? 1 : 0;
  }
    
  /**
   * Builds the redirect URL from the request's scheme, host, the given port, the servlet context
   * cut off after the servlet name, the remaining path, and the unmodified query string.
   * aNewServlet appears only in debug logging.
   */
  private static String calculateRedirect(IAuthentication aAuth, IAuthenticateHTTP aInterface,
          ClipboardPage aRequestorPage, ClipboardPage aThreadPage,
          String aNewServlet, String aOnPort, boolean aTimedOut)
  {
    // First, pull the servlet context from the threadPage
    String sServletContext = aThreadPage.getString("pxReqURI");

    // Next pull the servlet name from the requestor page
    String sOperationServletName = aRequestorPage.getString("pxReqServletNameReal");

    // Parse the URI in order to obtain any path portions
    // following the operation servlet name.
    int nServletNameStart = sServletContext.indexOf(sOperationServletName);
    String pathInfo = null;

    if (oLog.isDebugEnabled())
    {
      oLog.debug( "Calculating the redirect URL for servlet name : "+ aNewServlet + " port number : "+aOnPort );
      oLog.debug( "Servlet context : "+sServletContext );
      oLog.debug( "Operation servlet name : "+sOperationServletName );

    }
    // When the servlet name is not found, an error is noted, the full URI is kept as the context,
    // and pathInfo stays null.
    if(nServletNameStart == -1)
    {
      aAuth.noteAuthenticationError( "ASSERTION FAILURE: Missing servlet name from calculated URI", null );
    }
    else
    {
      String sSuffix = "";

      // indexOf finds the first occurrence. For example, "/prweb/app/x/y" with servlet "app" gives
      // index 7, the context "/prweb/app" and pathInfo "/x/y". When the name ends the URI,
      // pathInfo is "".
      if (nServletNameStart + sOperationServletName.length() != sServletContext.length())
      {
        sSuffix = sServletContext.substring(nServletNameStart + sOperationServletName.length());
      }

      pathInfo = sSuffix;

      // Fix the servlet context
      sServletContext = sServletContext.substring(0, nServletNameStart) + sOperationServletName;

      if (oLog.isDebugEnabled())
      {
        oLog.debug( "Updated servlet context : "+sServletContext );
        oLog.debug( "Updated pathInfo : "+pathInfo );

      }
    }
    String pxReqScheme = aRequestorPage.getString("pxReqScheme");

    // An empty scheme defaults to http.
    if(pxReqScheme.length() == 0)
    {
      pxReqScheme = "http";
    }
    String pxReqServer = aRequestorPage.getString("pxReqServer");
    String aQueryString = aInterface.getUnmodifiedQueryString();
    URLComponents aURLComponents = new URLComponents();
    aURLComponents.setScheme(pxReqScheme);
    aURLComponents.setHost(pxReqServer);
    aURLComponents.setPort(aOnPort);
    aURLComponents.setContext(sServletContext);
    // The original query string is dropped on a timed-out redirect.
    if (!aTimedOut)
    {
       aURLComponents.setQueryString(aQueryString);
    }
    
    String sNewURL = AuthenticationUtil.calculateRedirectURL(aURLComponents, pathInfo);
    if (oLog.isDebugEnabled())
    {
      oLog.debug("New URL to which the request is redirected : "+sNewURL);
    }
    return sNewURL;

  }

  /**
   * This method should return true for any authentication activity that
   * allows the bootstrapping process.
   */
  @Override
  public boolean isPriviledgedAuthActivity( String aName )
  {
    // No activity is treated as privileged during bootstrapping.
    return false;
  }


  /**
   * This method is called before (re)initailizing the context.
   */
  @Override
  public void onPreContextInitCheck( IAuthentication aAuth, Map aRequestorDataMap )
  {
    // Nothing to do during pre-init check.
  }
  
  /**
   * Sets the attempted user name from the interface credentials.
   */
  @Override
  public void setAttemptedUserName( Authentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut )
  {
    // For HTTP interfaces with credentials, set attempted name from the credentials
    if((aInterface instanceof IAuthenticateHTTP) && (aInterface.getInterfaceCredentials() != null))
    {
      // The attempted name comes from the UserIdentifier credential, and only for HTTP interfaces
      // that have credentials.
      aAuth.setAttemptedUserName((String)aInterface.getInterfaceCredentials().get("UserIdentifier"));
    }
  }
  
  /**
   * Getting the maximum number of failed login attempts from the Dynamic System Setting. If the setting is not there then make it as three.
   * @return maximum number of login attempts
   */
  @Override
  public int getMaxLoginAttemptsCount(boolean aTimedOut)
  {

  // Defaults to 3. A positive integer setting replaces it, zero or a negative value keeps 3, and
  // non-numeric text is logged and keeps 3: "5" gives 5, "0" gives 3, "abc" gives 3.
  int maxLoginAttemptsCount = 3;
  try
  {
      String authsettingvalue = PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-Engine","authentication/maxLoginAttemptsCount");
      if(null != authsettingvalue)
      {
        int authsetting = Integer.parseInt(authsettingvalue);
        maxLoginAttemptsCount =  authsetting <= 0 ? maxLoginAttemptsCount : authsetting; 
      }
  }
  catch(NumberFormatException formatException)
  {
    oLog.error("You have specified an incorrect value in the Dynamic System Setting authentication/maxLoginAttemptsCount");
  }

  return maxLoginAttemptsCount;
  }
  /**
   * This method informs if authentication scheme supports Pwd Lockout
   * @return boolean true if authentication scheme is supporting password lockout
   */
  @Override
  public boolean supportsPwdLockOut()
  {
    return false;
  }
  
  @Override
  public boolean shouldHonorMaxConcurrentSessions()
  {
  	return true;
  }

  @Override
  public ISecurityPolicy.PolicyState performPostAuthentication(IPRThread prThread, Authentication authentication,
      IAuthenticationInterface aHttpAuthHandler) {

    // Uses the handler that authenticateOperator set for this authentication, falling back to
    // mSSOHandler when none was recorded.
    CustomContext cctx = (CustomContext) authentication.getCustomUserContext();
    SSOHandler ssoHandler = (cctx != null) ? cctx.getSSOHandler() : null;
    if (ssoHandler == null)
    {
      ssoHandler = mSSOHandler;
    }
    // An invalid access group fails at once, without running the post-authentication policies.
    boolean validAG = ssoHandler.validateAccessGroup();
    if(!validAG)
    {
      return ISecurityPolicy.PolicyState.FAIL;
    }
    else
    {
      // Post-authentication policies run against this scheme's service page.
      return authentication.getPolicyEngine().execute(ISecurityPolicy.AuthType.POST_AUTH, authentication,mAuthServicePage, aHttpAuthHandler);
    }
  }

  @Override
  public ISecurityPolicy.PolicyState performPreAuthentication(IPRThread prThread, Authentication authentication,
      IAuthenticationInterface aHttpAuthHandler)
  {
    
    IExecutable executable = null;
    boolean isNewContextCreated = false;
    try{
    // A context created here is popped in the finally block on every exit, including the early
    // FAIL return and exceptions.
    if(prThread.retrieveContext() == null){
      executable = PREngineProvider.getSession().getExecutableInstance(prThread);
      isNewContextCreated = true ;
      oLog.debug("New context is created while executing pre auth");
    }
    // The handler is cast to IAuthenticateHTTP, so this hook expects an HTTP interface.
    authentication.getRequestor().getRequestorPage().putObject(".pxHTTPServletRequest", ((IAuthenticateHTTP)aHttpAuthHandler).getRequestFacade());
    // Mobile Access: if Authservice is not configured/available, 403 response will be sent
    if(StringUtils.isBlank(mAuthServiceKey ) && isPIMC8UserAgent(authentication) && !unauthorizedResponseAlreadySet(authentication))
    { 
      // A mobile client with no service configured gets the JSON 403 and FAIL, and no policies
      // run.
      setMobileAccessErrorHTTPResponse(authentication);
      return ISecurityPolicy.PolicyState.FAIL;
    }
    if(StringUtils.isBlank(mAuthServiceKey ))
      { 
        // Sets the CAPTCHA flag from the platform service before the redirect to the selector. If
        // the redirect returns, the pre-authentication policies below still run.
        showCaptchaForInitialPRAuth(authentication);
        oLog.debug("Show pre login screen for user to select auth service ");
        authentication.redirectToAuthenticationScreenURL(authentication.getThread(), authentication.getAuthInterface(), "Code-Security.pzAuthServiceSelector", "");
      }
      // Runs against mAuthServicePage, which is null for the no-argument instance.
      return authentication.getPolicyEngine().execute(ISecurityPolicy.AuthType.PRE_AUTH, authentication,mAuthServicePage, aHttpAuthHandler);
    }finally
    {
      if(isNewContextCreated)
      {
        popContext(executable);
      }
    }
  }

  private void popContext( IExecutable executable)
  {
    // A null executable only skips the pop; the debug message is logged either way.
    if(executable!=null)
    {
      executable.pop();
    }
    oLog.debug("Poping New context created after execution of pre auth");
  }
  
  /**
   * Check whether user agent type is Pega mobile client
   * @param aAuth
   * @return true for a Pega mobile client user agent
   */
  private boolean isPIMC8UserAgent(IAuthentication aAuth){

    // Uses the string form of the user-agent header value.
    String userAgent = aAuth.getRequestor().getHTTPHeaders("user-agent").toString();
    return HttpAPI.isPMC8AppUserAgent(userAgent);
    
  }

  /**
   * True only when a response object exists, it already has WWW-Authenticate, and the response
   * headers page holds status "401". In that case the mobile 403 does not replace a pending
   * challenge.
   */
  private boolean unauthorizedResponseAlreadySet(IAuthentication aAuth){
    // no need to send x-mobile-authorization-error if a 401 challenge is already set
    ClipboardPage requestorPage = aAuth.getRequestor().getRequestorPage();
    
    ClipboardPage responseHeaders = requestorPage.getProperty("pyHTTPResponseHeaders").getPageValue(); 
    HttpServletResponse response = (HttpServletResponse)requestorPage.getObject("pxHTTPServletResponse");
    return response!=null && response.containsHeader("WWW-Authenticate")  && "401".equals(responseHeaders.getString("pxResultStatus"));
  }

  /**
   * Writes a JSON content type, a JSON error body into the thread page's pyXMLStream, the mobile
   * error header and status 403. The response is written only through these clipboard pages.
   */
  private void setMobileAccessErrorHTTPResponse(IAuthentication aAuth){// Mobile Access: if Authservice is not configured/available, 403 response will be sent
    ClipboardPage requestorPage = aAuth.getRequestor().getRequestorPage();
    requestorPage.putString(".pyHTTPResponseHeaders.contentType", "application/json");// invalid mobile auth response json
    aAuth.getThread().getThreadPage().putString("pyXMLStream", "{\"errors\": [{\"ID\": \"invalid_request\",\"message\": \"Unknown or terminated session.\"}]}");
    ClipboardPage responseHeaders = requestorPage.getProperty("pyHTTPResponseHeaders").getPageValue();
    responseHeaders.putString("X_Mobile_Authorization_Error", "invalid_request");
	// In case of authentication failure setting the status to actual 403
    responseHeaders.putString("pxResultStatus",String.valueOf(HttpServletResponse.SC_FORBIDDEN));
    return ;
  }

  /**
   * Acts only when the platform service exists and is enabled. It scans the service's security
   * policies for the CAPTCHA policy by name, ignoring case. It can set showCAPTCHA to "true" but
   * never clears it.
   */
  void showCaptchaForInitialPRAuth(IAuthentication aAuth)
  {
    
    ClipboardPage authServicePage = getPlatformPage((Authentication)aAuth);
    if(authServicePage == null)
    {
      oLog.debug("Platform Authentication is null");
      return;
    }
    if(authServicePage.getBoolean("pyEnableAuthService"))
    {
      Iterator<ClipboardProperty> policyItr =  authServicePage.getProperty(".pySecurityPolicies").iterator() ;

      while(policyItr.hasNext())
      {
        ClipboardPage policyPage = policyItr.next().getPageValue();
        if(policyPage.getString("pyPolicyName").equalsIgnoreCase(ISecurityPolicy.SecurityPolicyType.CAPTCHA.getSecurityPolicyName()))
        {
          if(CAPTCHAPolicy.shouldShowCAPTCHAonInitialLogin(aAuth))
          {
            aAuth.getRequestor().getRequestorPage().putString("showCAPTCHA", "true");
          }
        }
      }
    }
  }
  
  /**
   * Looks up the fixed platform service name for the requestor's tenant; returns null when that
   * tenant has none.
   */
  static ClipboardPage getPlatformPage(Authentication auth)
  {
    oLog.debug("Fetching Platform Authentication instance");
    ClipboardPage authServicePage = auth.getAuthServiceCache().getByAuthServiceName(DEFAULT_PLATFORM_AUTHENTICATION, auth.getRequestor().getTenantIDHash());
    return authServicePage;
  }
  
  /**
   * Private method to generate the scheme name and retain for future
   */
  @VisibleForTesting
  protected static String makeUniqueSchemeName(String aName, String aSecureServletName)
  {
    // A null name or servlet becomes "[none]"; for example, ("X", null) gives "<<PRAuth:
    // X:[none]>>".
    aName = ( aName == null ) ? UNDEFINED_SERVICE_NAME : aName;
    // <<PRAuth: Name:Secure>>
    return StringUtils.concat( 0,
        CUSTOM_PREFIX_NAME,
        aName, ":", ( aSecureServletName == null ) ? UNDEFINED_SERVICE_NAME: aSecureServletName,
        CUSTOM_SUFFIX_NAME );
  }
}
