/*
 * Decides whether an incoming HTTP request may proceed under CSRF protection, and issues the
 * per-requestor and per-thread tokens that later requests must carry. A single eagerly built
 * instance holds the current settings: activity and stream lists, the referrer whitelist, the
 * secure-all flag and the SameSite value. initConfiguration loads these settings, and noteChange
 * or pulseChange rewrite them one at a time when a setting changes. Tokens are made by addToken or
 * generatePushServerToken and stored on the requestor. Request handling then calls
 * validateReferer, validateCSRFToken and validateBrowserFingerprint, which check the request
 * headers and parameters against that stored state.
 */
package com.lanritec.belvarex.session.internal.mgmt.util;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.SecurityAlertCode;
import com.lanritec.belvarex.priv.context.HTTPRedirectException;
import com.lanritec.belvarex.priv.context.embedded.EmbeddedEnvironment;
import com.lanritec.belvarex.priv.context.web.WebEnvironment;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.engineinterface.etier.engine.URLComponents;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticateHTTP;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;
import com.lanritec.belvarex.session.internal.mgmt.PRThreadImpl;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.web.request.internal.HttpRequestMapper;
import com.lanritec.platform.web.request.internal.HttpRequestMapperImpl;
import com.lanritec.platform.web.request.internal.URLComponentProcessor;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * CSRFUtil is a singleton class. It provides helper methods to generate, validate and
 * manage CSRF tokens.
 */
public class CSRFUtil 
{
  private static final String VERSION = ModuleVersion.register("$Id: CSRFUtil.java 205507 2016-07-27 11:31:42Z devuser $");
  
  /**
   * Shared by every method here for debug, info and error output. Push-server token creation logs
   * through the separate oPushCSRFLog instead.
   */
  static LogHelper oLog = new LogHelper(CSRFUtil.class);
  private static final LogHelper oPushCSRFLog = new LogHelper("PushCSRFLogger");
  /**
   * Created when the class loads through the private no-argument constructor, so all fields start
   * at their declared defaults until initConfiguration runs.
   */
  private static final CSRFUtil gInstance = new CSRFUtil();
  /**
   * Key used to read the request path from the requestor data map, so that referrer rejection
   * messages can include the URL.
   */
  private static final String gPxReqPathInfoReal = "pxReqPathInfoReal";
  private static final String gPegaEngine = "Pega-Engine";

  /**
   * The four sets below hold only trimmed, lower-cased, non-blank names, as built by
   * parseAndReturnSet. Their setters replace the contents in place, so the set objects themselves
   * never change.
   */
  private Set<String> gSecuredActivities =  new HashSet<String>();
  private Set<String> gAllowedActivities = new HashSet<String>();
  private Set<String> gSecuredStreams = new HashSet<String>();
  private Set<String> gAllowedStreams = new HashSet<String>();
  /**
   * Split on commas from the validreferers setting. Despite the name, isValidReferer compares each
   * entry as a literal prefix or exact string and never compiles it as a pattern. Null means no
   * whitelist.
   */
  private String[] gValidReferersRegexp = null;
  private boolean gCSRFAttackMitigation;
  private boolean gSecureAll;
  private boolean gAllowReferrersWithExactMatchOnly;
  private boolean gEnableWhitelistReferrer = true;
  //Alphabets are case insensitives in samesite cookie attribute
  private String sameSiteCookieAttributeValue = "Lax";
  /**
   * Source of the random seed behind every CSRF and push-server token made by generateCSRFToken.
   */
  private SecureRandom gSecureRandom = new SecureRandom();
  private static final String METHOD = "method";
  
  
  public static final String CSRF_ERROR_MESSAGE  ="Rejecting the request suspecting a CSRF attack";
  public static final String SESSION_HIJACK_ERROR_MESSAGE  ="Rejecting the request suspecting the request is from a stolen session";//NOSONAR
  
  private CSRFUtil()
  {
  }
  
  public String getSameSiteCookieAttributeValue() 
  {
    return sameSiteCookieAttributeValue;
  }

  /**
   * Normalises any case of the three known values to one spelling, so "strict" is stored as
   * "Strict". Anything else, including null or blank, is stored as an empty string.
   */
  public void setSameSiteCookieAttributeValue(String sameSiteCookieAttributeValue) 
  {
    if ("Lax".equalsIgnoreCase(sameSiteCookieAttributeValue))
      this.sameSiteCookieAttributeValue = "Lax";
    else if ("Strict".equalsIgnoreCase(sameSiteCookieAttributeValue))
      this.sameSiteCookieAttributeValue = "Strict";
    else if ("None".equalsIgnoreCase(sameSiteCookieAttributeValue))
      this.sameSiteCookieAttributeValue = "None";
    else  
      this.sameSiteCookieAttributeValue = "";
  }

  public static final CSRFUtil getInstance()
  {
    return gInstance;
  }

  /**
   * Checks the pzCTkn token against several threads in order: the requested thread, then the
   * referrer thread, then the portal thread for doUIAction calls. Each thread check also tries the
   * thread's parent paths. If none match, the request still passes when its activity is on the
   * fixed skip list. Returns false when the token is blank.
   */
  public final boolean validateCSRFToken(IPRRequestor aRequestor,HttpRequestMapper aRequestMapper, String aQueryDataString, IAuthenticateHTTP authenticateHTTP)
  {
    String threadName = aRequestMapper.getThreadName();
    String aReferer = authenticateHTTP.getRequestHeader("Referer");
    // Worked out before any early return, so both the failure log and the second token check can
    // use it.
    String refthreadName = fetchReferrerThreadName(authenticateHTTP);   
    String token = "";
    if(oLog.isDebugEnabled()){
    	oLog.debug("Performing CSRF Validation for requestor with id : " + aRequestor.getId());
    	oLog.debug("Requested threadName  : " + threadName);
    	oLog.debug("queryString : " + aQueryDataString);
    }
    boolean result = false;
    oLog.info("Checking the type of request and fetching the CSRFToken.");
    // AJAX calls send the token in a header, while form posts send it as a request parameter.
    if(isAjaxRequest(authenticateHTTP)) 
    {
      token = authenticateHTTP.getRequestHeader("pzCTkn");
    }
    else
    {
      // A GET that names a pzPostData key known to the requestor replays earlier post data, so it
      // falls through to full token checking like a POST.
      if(authenticateHTTP.getRequestMap().get(METHOD).toString().equalsIgnoreCase("GET") && !isPostDataRedirectRequest(aRequestor, authenticateHTTP))
      {
        // Plain GET requests are not token-validated unless they replay redirected post data
        return true;
      }
      token = authenticateHTTP.getRequestParameter("pzCTkn");
    }
    if(StringUtils.isBlank(token))
    {
      oLog.error("CSRF Mitigation - valid CSRFToken is not present in the request made by the thread with name " + threadName);
      return false;
    }
    result = isValidToken(aRequestor, threadName, token);
    oLog.debug("CSRFToken not matching with the token present on the requestor thread with name " + threadName + ". Validating referrer thread" );
    // The referrer thread is tried only when the requested thread (or one of its parent paths) did
    // not accept the token.
    result  = result?true:isValidToken(aRequestor, refthreadName, token);
    if(!result)
    {
      if(shouldValidateAgainstPortalThread(authenticateHTTP))
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("CSRF token mismatch on current and referrer thread. Checking against Portal thread for activity "+ authenticateHTTP.getRequestParameter("pyActivity"));
        }
        // The portal thread name comes from a request parameter, so this third check runs only for
        // the doUIAction activity chosen by shouldValidateAgainstPortalThread.
        String portalThreadName = authenticateHTTP.getRequestParameter("portalThreadName");
        if(isValidToken(aRequestor, portalThreadName, token))
        {
          return true;
        }
      }
      // Replaces the false result with the skip-list answer, so DoClose and similar activities
      // pass even with a token that does not match.
      result = canSkipActivityValidation(authenticateHTTP);
      if(!result) {
    	  logValidationFailureInfo(threadName, token, aRequestor, aQueryDataString, aReferer, refthreadName);
      }
    }
    return result;
  }

  /**
   * True only when pzPostData is non-blank and the requestor returns a stored post-data map for
   * that key.
   */
  private boolean isPostDataRedirectRequest(IPRRequestor aRequestor, IAuthenticateHTTP authenticateHTTP) 
  {
    return StringUtils.isNotBlank(authenticateHTTP.getRequestParameter("pzPostData")) && aRequestor.getPostDataMapForRedirect(authenticateHTTP.getRequestParameter("pzPostData")) != null;
  }

  private boolean shouldValidateAgainstPortalThread(IAuthenticateHTTP authenticateHTTP)
  {
    String activity = authenticateHTTP.getRequestParameter("pyActivity");
    activity = StringUtils.isNotBlank(activity)?activity.trim().toLowerCase():"";
    try
    {
      activity = URLDecoder.decode(activity, StandardCharsets.UTF_8.toString());
    }
    catch (UnsupportedEncodingException e) 
    {
      oLog.info("Unsupported encoding while checking for activity name");
    }
    return ("@baseclass.doUIAction".equalsIgnoreCase(activity));
  }

  /**
   * Always logs the thread names, the token, the referrer and the query string as errors. The
   * per-thread token dump is added only at debug level.
   */
  private void logValidationFailureInfo(String threadName, String token, IPRRequestor aRequestor, String aQueryDataString, String referrer, String refererThreadName) 
  {
		oLog.error("CSRFToken validation failed for the requested thread with name : " + threadName + "and the referrer thread with name : " + refererThreadName + " with token : " + token);
		oLog.error("referrer : " + referrer);
		oLog.error("queryString : " + aQueryDataString);
		if(oLog.isDebugEnabled()){
			Set<String> threadNameSet = aRequestor.getThreadNames();
			oLog.debug("Dumping the requestor threads with their corresponding token values");
			for(String currThreadName : threadNameSet)
			{
				String tokenOnThread = aRequestor.getToken(currThreadName);
				oLog.debug("ThreadName : " + currThreadName + " token : " + tokenOnThread);
			}
			oLog.debug("requestor token : " + aRequestor.getToken(aRequestor.getId()));
		}
	}

  /**
   * Finds the thread name the referring page belonged to. It falls back to the referrerThreadName
   * parameter when there is no Referer header, and returns an empty string when no pattern
   * applies.
   */
  protected String fetchReferrerThreadName(IAuthenticateHTTP authenticateHTTP)
  {
    String refthreadName = "";
    String aReferer = authenticateHTTP.getRequestHeader("Referer");
    if(StringUtils.isBlank(aReferer))
    {
      refthreadName = authenticateHTTP.getRequestParameter("referrerThreadName");
      oLog.debug("Referrer is not available. Fetched from request, refered threadname is : " +  refthreadName);
      return refthreadName;
    }
    // refLength is the index of the last character. The later checks need "!" to come before that
    // index so that the name after it is never empty. A one-character referrer is not decoded.
    int refLength = aReferer.length()-1;
    aReferer = refLength<=0?aReferer:URLDecoder.decode(aReferer);
    oLog.debug("Computing the referrer thread name.");
    if(aReferer.contains("pyPreActivity=Embed-PortalLayout.RedirectAndRun") || aReferer.contains("pyActivity=Embed-PortalLayout.RedirectAndRun") ||
      aReferer.contains("launchPortal=true") || aReferer.contains("pyActivity=pzRunActionWrapper") )
    {
      // The lazy group stops at the next "&", so "...&ThreadName=OpenPortal&x=1" yields
      // "OpenPortal". A ThreadName that is the last parameter, with no "&" after it, leaves the
      // name empty.
      Pattern pattern = Pattern.compile("&(ThreadName=.*?)&");
      Matcher matcher = pattern.matcher(aReferer);
      refthreadName = matcher.find() ?matcher.group(1).split("=")[1]:refthreadName;
      oLog.debug("LaunchPortal Scenario or redirect scenario. refered threadname is : " +  refthreadName);
    }
    else if(StringUtils.isNotBlank(aReferer) && aReferer.indexOf("?")>1 && aReferer.indexOf("!")>1 && aReferer.indexOf("!")<refLength)
    {
      // For a path such as "/prweb/app/!STANDARD?pyActivity=X", this takes the text between "!"
      // and "?", which is "STANDARD".
      refthreadName = aReferer.substring(aReferer.indexOf("!")+1, aReferer.indexOf("?"));
      oLog.debug("thread creation scenario. refered threadname is : " +  refthreadName);
    }
    else if(StringUtils.isNotBlank(aReferer) && aReferer.indexOf("!")>1 && aReferer.indexOf("!")<refLength)
    {
      // With no query string, everything after "!" is the thread name, so "/prweb/app/!OpenPortal"
      // yields "OpenPortal".
      refthreadName = aReferer.substring(aReferer.indexOf("!")+1);
      oLog.debug("thread creation scenario. refered threadname is : " +  refthreadName);
    }
    return refthreadName;
  }

  /**
   * Tries the full thread name and then each parent path, cutting at the last "/" each time. For
   * "A/B/C" it tries "A/B/C", "A/B" and then "A", and stops at the first match. A null name is
   * false. An empty name is tried once as an empty string.
   */
  protected boolean isValidToken(IPRRequestor aRequestor, String threadName, String token)
  {
    boolean isValid = false;
    String curThreadName = threadName;
    if(curThreadName!=null)
    {
      int index = curThreadName.length();
      do
      {
        curThreadName = curThreadName.substring(0, index);
        if(aRequestor.isValidToken(curThreadName, token))
        {
          isValid = true;
          break;
        }
        index = curThreadName.lastIndexOf("/");
      }while(index > 0);
    }
    return isValid;
  }

  /**
   * Same request routing as token checking: the pzBFP header for AJAX calls, and the pzBFP
   * parameter for other non-GET requests. Plain GETs always pass. The requestor's
   * setOrValidateBrowserFingerprint call alone decides the result; the checks after it only add
   * log lines.
   */
  public final boolean validateBrowserFingerprint( IPRRequestor aRequestor, String aQueryDataString, IAuthenticateHTTP authenticateHTTP)
  {
    oLog.debug("Performing BrowserFingerprint Validation for requestor with id: " + aRequestor.getId());
    String browserFingerprint = "";
    oLog.debug("Checking the type of request and fetching the BrowserFingerprint..");
    if(isAjaxRequest(authenticateHTTP)) 
    {
      browserFingerprint = authenticateHTTP.getRequestHeader("pzBFP");
    }
    else
    {
      if(authenticateHTTP.getRequestMap().get(METHOD).toString().equalsIgnoreCase("GET"))
      {
        return true;
      }
      browserFingerprint = authenticateHTTP.getRequestParameter("pzBFP");
    }
    boolean isValidFP = aRequestor.setOrValidateBrowserFingerprint(browserFingerprint);
    if(!isValidFP)
    {
      oLog.error("BrowserFingerprint : " + browserFingerprint + " in the request is not matching with the one in requestor");
    }
    if(!isValidFP && StringUtils.isBlank(browserFingerprint) || "undefined".equals(browserFingerprint))
    {
      oLog.error("Valid BrowserFingerprint is not set in the request. Fingerprint : " + browserFingerprint );
    }
    return isValidFP;
  }
  
  /**
   * Reads the lower-cased "x-requested-with" entry from the headers map inside the request map.
   * Each entry there is a list of values, and the request counts as AJAX only when one value is
   * exactly "XMLHttpRequest".
   */
  protected boolean isAjaxRequest(IAuthenticateHTTP authenticateHTTP)
  {
    Map reqHeader = (Map)authenticateHTTP.getRequestMap().get("headers");
    List<String> ajaxReqHeaders = (List<String>)reqHeader.get("X-Requested-With".toLowerCase());
    return ajaxReqHeaders!=null && ajaxReqHeaders.contains("XMLHttpRequest");
  }
  
  @VisibleForTesting
  CSRFUtil(IPRNode node, boolean gCSRFAttackMitigation, boolean gSecureall, boolean genableWhitelistReferrer,
		  String securedActivities, String allowedActivities, String securedStreams, String allowedStreams,
		  String sValidReferersRegexp,boolean gAllowReferrersWithExactMatchOnly) {
	  this.gCSRFAttackMitigation = gCSRFAttackMitigation;
	  ClipboardPage processPage = node.getPage("pxProcess");
	  processPage.getProperty(".pxCsrfMitigation").setValue(gCSRFAttackMitigation);
	  this.gSecureAll = gSecureall;
	  this.gAllowReferrersWithExactMatchOnly = gAllowReferrersWithExactMatchOnly;
      this.gEnableWhitelistReferrer = genableWhitelistReferrer;

      populateSecuredActivities(securedActivities);
      populateAllowedActivities(allowedActivities);
      populateSecuredStreams(securedStreams);
      populateAllowedStreams(allowedStreams);
      // Comma split with no trimming. A null argument leaves the whitelist unset rather than
      // empty.
      this.gValidReferersRegexp = sValidReferersRegexp!=null?sValidReferersRegexp.split(","):null;
  }
  
  /**
   * Loads every CSRF setting from the dynamic system settings and overwrites the singleton's
   * state. Missing boolean settings become false through Boolean.valueOf(null), except
   * enableWhitelistReferrer, which keeps its current value when blank.
   */
  public void initConfiguration()
  {
    String stemp = PREngineProvider.getExec().getSystemSettings().getDynamic(gPegaEngine, "security/csrf/mitigation");
    gCSRFAttackMitigation = Boolean.valueOf(stemp).booleanValue();

    ClipboardPage processPage = PRNodeImpl.getInstance().getPage("pxProcess");
    // Copies the mitigation flag onto the node's pxProcess page so the page and the field agree.
    // updateCSRFMitigationSetting repeats this on later changes.
    processPage.getProperty(".pxCsrfMitigation").setValue(gCSRFAttackMitigation);

    String sSecureall = PREngineProvider.getExec().getSystemSettings().getDynamic(gPegaEngine, "security/csrf/secureall");
    gSecureAll = Boolean.valueOf(sSecureall);

    String enableWhitelistReferrer =PREngineProvider.getExec().getSystemSettings().getDynamic(gPegaEngine, "security/csrf/enableWhitelistReferrer");
    if (enableWhitelistReferrer != null  && !StringUtils.isBlank(enableWhitelistReferrer))
    {
      gEnableWhitelistReferrer = Boolean.valueOf(enableWhitelistReferrer);
    }
    String securedActivities = PREngineProvider.getExec().getSystemSettings().getDynamic(gPegaEngine, "security/csrf/securedActivities");
    populateSecuredActivities(securedActivities);

    String allowedActivities = PREngineProvider.getExec().getSystemSettings().getDynamic(gPegaEngine, "security/csrf/allowedActivities");
    populateAllowedActivities(allowedActivities);

    String securedStreams = PREngineProvider.getExec().getSystemSettings().getDynamic(gPegaEngine, "security/csrf/securedStreams");
    populateSecuredStreams(securedStreams);

    String allowedStreams = PREngineProvider.getExec().getSystemSettings().getDynamic(gPegaEngine, "security/csrf/allowedStreams");
    populateAllowedStreams(allowedStreams);

    String sAllowReferrersWithExactMatchOnly = PREngineProvider.getExec().getSystemSettings().getDynamic(gPegaEngine, "security/csrf/allowReferrersWithExactMatchOnly");
    gAllowReferrersWithExactMatchOnly = Boolean.valueOf(sAllowReferrersWithExactMatchOnly);
    String sValidReferersRegexp = PREngineProvider.getExec().getSystemSettings().getDynamic(gPegaEngine, "security/csrf/validreferers");
    gValidReferersRegexp = sValidReferersRegexp!=null?sValidReferersRegexp.split(","):null;

    String sameSiteCookieAttribute = PREngineProvider.getExec().getSystemSettings().getDynamic(gPegaEngine, "security/csrf/samesitecookieattributevalue", false);
    // In embedded JUnit runs the SameSite value is always blanked, whatever the setting says.
    if(isJunitMode())
    {
      setSameSiteCookieAttributeValue("");
    }
    else
    {
      // When the value is None and the web setting http/setsecurecookie is not "true", this only
      // writes a warning. The value is stored either way.
      if("None".equals(sameSiteCookieAttribute) && Boolean.valueOf(WebEnvironment.getInstance().getEnvironmentSetting("com.lanritec.web.etier_init_info", "http/setsecurecookie", "false")) != true)
      {
        oLog.infoForced("If Samesite cookie attribute value is set to None, most of the modern browsers only send cookies over https connection");
      }
      setSameSiteCookieAttributeValue(sameSiteCookieAttribute);
    }
  }

  private void populateAllowedActivities( String allowedActivities)
  {
    setAllowedActivities(parseAndReturnSet(allowedActivities));
  }


  private void populateSecuredStreams( String securedStreams)
  {
    setSecuredStreams(parseAndReturnSet(securedStreams));
  }
  
  private void populateSecuredActivities(String securedActivities)
  {
    setSecuredActivities(parseAndReturnSet(securedActivities));
  }

  private void populateAllowedStreams( String allowedStreams)
  {
    setAllowedStreams(parseAndReturnSet(allowedStreams));
  }

  /**
   * Splits on commas and keeps trimmed, lower-cased, non-blank entries, so " A.B , ,c " gives
   * {"a.b", "c"}. Null or blank input gives an empty set, never null.
   */
  private Set<String> parseAndReturnSet(String listOfEntries)
  {
    Set<String> allowedEntrySet = new HashSet<String>();
    if(!StringUtils.isBlank(listOfEntries))
    {
      for (String entry : listOfEntries.split(","))
      {
        if (StringUtils.isNotBlank(entry.trim()))
        {
          allowedEntrySet.add(entry.trim().toLowerCase());
        }
      }
    }
    return allowedEntrySet;
  }
  
  /**
   * Thread tokens are stored on the requestor, keyed by thread name.
   */
  public String getToken(PRThread aThread)
  {
    return ((IPRRequestor)aThread.getRequestor()).getToken(aThread.getName());
  }
  
  /**
   * The argument must be an HTTPRedirectException, otherwise the cast throws ClassCastException.
   * The URL is rebuilt only when it has no CSRF token yet and the requestor is authenticated.
   * Otherwise the same exception object is returned unchanged.
   */
  public Throwable constructRedirectExceptionWithNewUrl(Throwable mExceptionObject, IPRRequestor mRequestor)
  {
    Throwable exception = mExceptionObject;
    String location = ((HTTPRedirectException)exception).getRedirectLocation();
    if (location != null) 
    {
      if (!HttpRequestMapperImpl.isCSRFTokenPresent(location) && mRequestor.getAuthentication(false) !=null && mRequestor.getAuthentication(false).isAuthenticated()) 
      {
        URLComponentProcessor urlComponentProcessor = PRModulesProvider.get().getWeb().getURLComponentProcessor();
        // Parses the location into parts so the token of the target thread can be added before the
        // URL is rebuilt with the base URL. A new exception is created rather than the old one
        // being changed.
        URLComponents componentData = urlComponentProcessor.parseURL(location);
        String threadName = componentData.getThreadName();
        String csrfToken = mRequestor.getToken(threadName);
        componentData.setCsrfToken(csrfToken);
        String newLocation = urlComponentProcessor.buildWithBaseURL(componentData);
        if (oLog.isDebugEnabled()) 
        {
          oLog.debug("Modified Redirect URL : " + location + " to include CSRF Token. Modified Redirect URL : " + newLocation  + "; for requestor ID : " + mRequestor.getId());
        }
        exception = new HTTPRedirectException(newLocation);
      }
      if(oLog.isDebugEnabled()) 
      {
        oLog.debug("Redirect URL not modified as redirect location is null. Requestor ID : " +  mRequestor.getId()); 
      }
    }
    return exception;
  }
  

  /**
   * Makes the session-level token, keyed by the requestor id, which getSessionToken reads back. It
   * also puts the token on the requestor page as pzCTkn.
   */
  public void addToken(IPRRequestor mRequestor)
  {
    if (oLog.isDebugEnabled()) 
    {
      oLog.debug("Assigning CSRF Token to requestor with Pega-RULES: " + mRequestor.getId());
    }

    String csrfToken = generateCSRFToken(); 
    mRequestor.addCSRFToken(mRequestor.getId(), csrfToken);
    mRequestor.getRequestorPage().putString("pzCTkn", csrfToken);
  }
  
  /**
   * Push-server tokens come from the same generator but are stored separately on the requestor,
   * not in the thread-keyed token map.
   */
  public void generatePushServerToken(IPRRequestor mRequestor)
  {
    mRequestor.setPushServerCSRFToken(generateCSRFToken());
    if (oPushCSRFLog.isDebugEnabled()) 
    {
      oPushCSRFLog.debug(new Exception(), "Generated Push server CSRF Token to requestor with Pega-RULES: %s", mRequestor.getId());
    }
  }

  /**
   * Digests the decimal form of a random long through the engine's crypto utilities, so the token
   * does not expose the raw random value.
   */
  private String generateCSRFToken()
  {
    String ctString = Long.toString(gSecureRandom.nextLong());
    String token = PREngineProvider.getExec().getPRCryptoUtils().digestString(ctString);  
    if (oLog.isDebugEnabled()) 
    {
      oLog.debug("Generated CSRF Token");
    }
    return token;
  }
  
  /**
   * Adds a session token only for PRExternal-scheme authentication, and only when the requestor
   * has none yet. Calling it again does not replace an existing token.
   */
  @Deprecated
  public void generateCSRFSessionTokenForPRExternal(IPRRequestor aRequestor)
  {
    IAuthentication auth = aRequestor.getAuthentication();
    if (auth.isSchemePRExternal())
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug("generateCSRFSessionTokenForPRExternal() : Generating CSRF Session Token for PRExternal");
      }

      if (getSessionToken(aRequestor) == null)
      {
        addToken(aRequestor);
      }
    }
  }

  /**
   * Only BROWSER requestors get thread tokens. A thread that already has one keeps it, so repeated
   * calls never rotate the token.
   */
  public void addToken(PRThreadImpl theThread)
  {
    String threadName = theThread.getName();
    if (oLog.isDebugEnabled()) 
    {
      oLog.debug("Assigning CSRF Token to the thread with Pega-RULES: " + threadName + " for requestor: " + theThread.getRequestor().getId());
    }
    if("BROWSER".equals(theThread.getRequestor().getTypeName()))
    {
      if(getToken(theThread) != null)  
        oLog.info("The Thread " + threadName + " already has token");   
      else
      {
        String token = generateCSRFToken();
        if (oLog.isDebugEnabled())
        {
          oLog.debug("Assigning CSRF Token to the thread : " + threadName);
        }
        theThread.getRequestor().addCSRFToken(threadName,token);
      }
    }
  }

  /**
   * Builds a base URL carrying the thread's token, the thread name, the encoded access group, and
   * the servlet name and context path read from the requestor page. The URL component processor
   * does the actual URL assembly.
   */
  public String createReqBaseURIWithCSRFToken(IPRRequestor aRequestor, String aThreadName, String sEncodedAG)
  {
    if (oLog.isDebugEnabled()) 
    {
     oLog.debug("Adding CSRF Token to the URL to enable CSRF Validation..."); 
    }   
    String csrfToken = aRequestor.getToken(aThreadName); 
    ClipboardPage requestorPage = aRequestor.getRequestorPage();
    String servletName = requestorPage.getString("pxReqServletNameReal");
    String aBaseURI = requestorPage.getString("pxReqContextPath");
    
    URLComponents urlComponents = new URLComponents();               
    urlComponents.setCsrfToken(csrfToken);
    urlComponents.setThreadName(aThreadName);
    urlComponents.setAccessGroup(sEncodedAG);
    urlComponents.setServletName(servletName);
    urlComponents.setBaseURI(aBaseURI);
    String reqBaseURIWithToken = PRModulesProvider.get().getWeb().getURLComponentProcessor().buildWithBaseURL(urlComponents);
    if (oLog.isDebugEnabled()) 
    {
       oLog.debug("ReqBaseURIWithCSRFToken..." + reqBaseURIWithToken);
    }
    return reqBaseURIWithToken;
  }

  public void removeToken(IPRRequestor mRequestor, String mName)
  {
    mRequestor.removeToken(mName);
  }
  
  /**
   * Mitigation applies only when the global flag is on and the requestor type is BROWSER.
   */
  public boolean isCSRFMitigationEnabled(PRRequestor mRequestor)
  {
    return ((gCSRFAttackMitigation) && ("BROWSER".equals(mRequestor.getTypeName())));
  }

  /**
   * The session token is the one stored under the requestor's own id, the same key
   * addToken(IPRRequestor) writes.
   */
  public String getSessionToken(PRRequestor requestor)
  {
    return ((IPRRequestor)requestor).getToken(requestor.getId());
  }


  /**
   * Returns true or throws, never returns false. A present Referer must pass isValidReferer. A
   * blank Referer is allowed only for external-assignment authentication. On rejection, an error
   * map and a 403 status are put into aResultMap before the PRSecurityException is thrown, so the
   * caller can still build the response.
   */
  public boolean validateReferer(IAuthentication aAuthentication, IAuthenticateHTTP authenticateHTTP, Map aResultMap, String aRequestorId,Map aRequestorDataMap) throws PRSecurityException
  {
    String aReferer = authenticateHTTP.getRequestHeader("Referer");
    String aHost = authenticateHTTP.getRequestHeader("host");

    if(aReferer!=null && !StringUtils.isBlank(aReferer)) 
    {
      if(!isValidReferer(aReferer, aHost)) 
      {
        String sPathInfo = (String) aRequestorDataMap.get(gPxReqPathInfoReal);
        String errorMessage = "Invalid Referer: " + aReferer + " for requestor: " + aRequestorId;
        if(sPathInfo != null)
        {
          String aQueryDataString = authenticateHTTP.getQueryString();
          String queryString = aQueryDataString != null ? "?" + aQueryDataString : "";
          errorMessage = errorMessage + " and URL: " + sPathInfo + queryString;
        }
        oLog.error(errorMessage);
        oLog.alertSecurity(SecurityAlertCode.SECU0008, errorMessage);
        Map hmResults = new HashMap();
        hmResults.put("com.lanritec.web.response.error_information.status", "fail");
        hmResults.put("com.lanritec.web.response.error_information.message", CSRFUtil.CSRF_ERROR_MESSAGE);
        aResultMap.put("com.lanritec.web.response.error_information", hmResults);
        aResultMap.put("com.lanritec.web.response.http_status", IntegerPool.get(403));
        throw new PRSecurityException(CSRFUtil.CSRF_ERROR_MESSAGE + errorMessage);
      }
    }
    else if(!aAuthentication.isExternalAssignment())
    {
      String sPathInfo = (String) aRequestorDataMap.get(gPxReqPathInfoReal);
      String errorMessage = "Empty Referer sent for requestor: " + aRequestorId;
      if(sPathInfo != null)
      {
        String aQueryDataString = authenticateHTTP.getQueryString();
        String queryString = aQueryDataString != null ? "?" + aQueryDataString : "";
        errorMessage = errorMessage + " and URL: " + sPathInfo + queryString;
      }
      oLog.error(errorMessage);
      oLog.alertSecurity(SecurityAlertCode.SECU0008, errorMessage);
      HashMap hmResults = new HashMap();
      hmResults.put("com.lanritec.web.response.error_information.status", "fail");
      hmResults.put("com.lanritec.web.response.error_information.message", CSRFUtil.CSRF_ERROR_MESSAGE);
      aResultMap.put("com.lanritec.web.response.error_information", hmResults);
      aResultMap.put("com.lanritec.web.response.http_status", IntegerPool.get(403));
      throw new PRSecurityException(CSRFUtil.CSRF_ERROR_MESSAGE + errorMessage);
    }
    return true;
  }

  
  /**
   * An activity, when present, decides the result on its own and pyStream is not looked at. A name
   * matches on its full lower-cased form or on the part after its first dot. For example, an entry
   * "pymobilesnapstart" matches "Any-Class.pyMobileSnapStart".
   */
  public boolean isActivityOrStreamInAllowedList(IAuthenticateHTTP authenticateHTTP)
  {
    if(oLog.isDebugEnabled())
    {
      oLog.debug("CSRF Mitigation: isActivityOrStreamInAllowedList. ");
    }
    String activityName = authenticateHTTP.getRequestParameter("pyActivity");

    if (!StringUtils.isBlank(activityName) )
    {
      String lcActName = activityName.trim().toLowerCase();
      if (gAllowedActivities.contains(lcActName))
        return true;
      else if (lcActName.contains(".") && gAllowedActivities.contains(lcActName.substring(lcActName.indexOf(".") + 1)))
        return true;
      else
        return false;
    }
    else
    {
      String streamName = authenticateHTTP.getRequestParameter("pyStream");

      if (!StringUtils.isBlank(streamName) )
      {
        // Streams drop everything up to and including the first dot before the lookup, so only the
        // unqualified name is compared.
        if (streamName.contains(".") )
        {
          streamName = streamName.substring(streamName.indexOf(".") + 1);
        }

        if (gAllowedStreams.contains(streamName.trim().toLowerCase()) )
          return true;
        else
          return false;
      }
    }
    return false;
  }

  /**
   * Same matching as the allowed list, but every miss, including a request with neither an
   * activity nor a stream, falls back to the secure-all flag instead of false.
   */
  public boolean isActivityOrStreamInSecuredList(IAuthenticateHTTP authenticateHTTP)
  {
    if(oLog.isDebugEnabled())
    {
      oLog.debug("CSRF Mitigation: isActivityOrStreamInSecuredList. ");
    }
    String activityName = authenticateHTTP.getRequestParameter("pyActivity");

    if (!StringUtils.isBlank(activityName) )
    {
      String lcActName = activityName.trim().toLowerCase();
      if (gSecuredActivities.contains(lcActName))
        return true;
      else if (lcActName.contains(".") && gSecuredActivities.contains(lcActName.substring(lcActName.indexOf(".") + 1)))
        return true;
      else
        return gSecureAll;
    }
    else
    {
      String streamName = authenticateHTTP.getRequestParameter("pyStream");

      if (!StringUtils.isBlank(streamName) )
      {
        if (streamName.contains(".") )
        {
          streamName = streamName.substring(streamName.indexOf(".") + 1);
        }

        if (gSecuredStreams.contains(streamName.trim().toLowerCase()) )
          return true;
        else
          return gSecureAll;
      }
      else
      {
        return gSecureAll;
      }
    }
  }
 /**
  * Tests if the concerned host is part of the URL, irrespective of match or starts with
  * Allows to have Referer as cases like http://host.example.com:123/ ; query string is ignored
  * Examples of passing tests when Host header is example.com or host.example.com (with match)
  * 1) Referer=http://example.com
  * 2) Referer=http://example.com:123
  * 3) Referer=http://example.com/somepage
  * 4) Referer=http://host.example.com:123/docs?abcd=efgh
  * 5) Referer=http://host.example.com:123/docs
  * 
  * Examples of failing tests when Host header is example.com (without match)
  * 1) Referer=http://malicious.example.com/something/tryagain?query=queryval
  * @param aReferer
  * @param aHost
  * @return true or false
  */
  private boolean isValidReferer(String aReferer, String aHost)
  {
    // Two stages: first the request Host is checked against the Referer, and only if that fails is
    // the whitelist consulted.
    boolean result = false;
    final String host = aHost;
    if (!StringUtils.isBlank(host))
    {
      if (!gAllowReferrersWithExactMatchOnly)
      {
        //Allowing cases where host" is part of referer URL (e.g with whitelist hosts)
        //Disallowing referers like http://malicious.example.com/page
        final String hostRegEx= "https?://" + Pattern.quote(host) + "(?=[/:?#]|$)";
        final Pattern pattern = Pattern.compile(hostRegEx);
        final Matcher matcher = pattern.matcher(aReferer);
        if(matcher.find())
        {
          //Matching at first location in the referer that matched
          if(matcher.start() == 0 ) 
          {
            result =  true;
          }
          else
          {
            result =  false;
          }
        }
        else
        {
          result =  false;
        }
      }
      else
      {
        //Only the exact host is allowed in referer URL 
        //AND also allows matching with valid referers
        result = (aReferer.startsWith("http://" + host + "/"))||(aReferer.equals("http://" + host))|| aReferer.startsWith("https://" + host + "/")||(aReferer.equals("https://" + host));
      }
    }

    if (!result)
    {
      if(gValidReferersRegexp != null)
      {
        for(String current:gValidReferersRegexp) 
        {
          if (!gAllowReferrersWithExactMatchOnly)
          {
            //Allowing cases of current configurations and Not exactly matching, like http://whitelisted.example?myquery=queryvalue
            if (!StringUtils.isBlank(current)  && startsWithReferrerPrefix(aReferer, current))
            {
              result = true;
              break;
            }
          }
          else
          {
            // In exact mode a whitelist entry must equal the Referer or be followed directly by
            // "/".
            if((aReferer.startsWith(current + "/"))||(aReferer.equals(current)))
            {
              result = true;
              break;
            }
          }
        }
      } 
    }
    return result;
  }

  private static boolean startsWithReferrerPrefix(String aReferer, String prefix)
  {
    if (!aReferer.startsWith(prefix))
      return false;
    if (aReferer.length() == prefix.length())
      return true;
    int schemeEnd = prefix.indexOf("://");
    int authorityStart = schemeEnd < 0 ? 0 : schemeEnd + 3;
    if (prefix.indexOf('/', authorityStart) >= 0)
      return true;
    char next = aReferer.charAt(prefix.length());
    return next == '/' || next == ':' || next == '?' || next == '#';
  }

  /**
   * The new value is read from the changed settings page, and a delete event passes null. For a
   * null value, booleans become false, the lists become empty (allowed activities keep their
   * defaults), the whitelist is unset and SameSite becomes an empty string.
   */
  public void noteChange(ClipboardPage aKeys, boolean aDeleteFromDatabase, IPRThread prThread)
  {
    // The purpose is lower-cased so that it matches the all-lower-case case labels below. Settings
    // not listed there are ignored.
    String settingName =  aKeys.getString(".pyPurpose").toLowerCase();
    String settingValue = aDeleteFromDatabase ? null : aKeys.getString(".pySetting");

    if (oLog.isDebugEnabled()) 
    {
      oLog.debug("CSRF Setting: " + settingName + " is updated with value: " + settingValue + " on node change event");
    }
    
    switch (settingName) 
    {
      case "security/csrf/secureall":
        gSecureAll = Boolean.valueOf(settingValue);
        break;
      case "security/csrf/allowedactivities":
        populateAllowedActivities(settingValue);
        break;
      case "security/csrf/securedactivities":
        populateSecuredActivities(settingValue);
        break;
      case "security/csrf/securedstreams":
        populateSecuredStreams(settingValue);
        break;
      case "security/csrf/allowedstreams":
        populateAllowedStreams(settingValue);
        break;
      case "security/csrf/validreferers":
        gValidReferersRegexp = settingValue!=null?settingValue.split(","):null;
        break;
      case "security/csrf/enablewhitelistreferrer":
        gEnableWhitelistReferrer = Boolean.valueOf(settingValue);
        break;
      case "security/csrf/mitigation":
        updateCSRFMitigationSetting(settingValue);
        break;
      case "security/csrf/samesitecookieattributevalue":
        setSameSiteCookieAttributeValue(settingValue);
        break;
      case "security/csrf/allowreferrerswithexactmatchonly":
        gAllowReferrersWithExactMatchOnly = Boolean.valueOf(settingValue);
        break;
      default:
        break;
    }
  }
  
  /**
   * Unlike noteChange, this re-reads the current value from the dynamic system settings using the
   * lower-cased setting name. It then applies the same per-setting updates.
   */
  public void pulseChange(StringMap aKeys, IPRThread prThread)
  {
    String settingName = aKeys.getString("pyPurpose").toLowerCase();
    String settingValue = PREngineProvider.getExec().getSystemSettings().getDynamic(gPegaEngine, settingName);

    if (oLog.isDebugEnabled()) 
    {
      oLog.debug("CSRF Setting: " + settingName + " is updated with value: " + settingValue + " on pulse change event");
    }
    
    switch (settingName) 
    {
      case "security/csrf/secureall":
        gSecureAll = Boolean.valueOf(settingValue);
        break;
      case "security/csrf/allowedactivities":
        populateAllowedActivities(settingValue);
        break;
      case "security/csrf/securedactivities":
        populateSecuredActivities(settingValue);
        break;
      case "security/csrf/securedstreams":
        populateSecuredStreams(settingValue);
        break;
      case "security/csrf/allowedstreams":
        populateAllowedStreams(settingValue);
        break;
      case "security/csrf/validreferers":
        gValidReferersRegexp = settingValue!=null?settingValue.split(","):null;
        break;
      case "security/csrf/enablewhitelistreferrer":
        gEnableWhitelistReferrer = Boolean.valueOf(settingValue);
        break;
      case "security/csrf/mitigation":
        updateCSRFMitigationSetting(settingValue);
        break;
      case "security/csrf/samesitecookieattributevalue":
        setSameSiteCookieAttributeValue(settingValue);
        break;
      case "security/csrf/allowreferrerswithexactmatchonly":
        gAllowReferrersWithExactMatchOnly = Boolean.valueOf(settingValue);
        break;
      default:
        break;
    }
  }

  /**
   * Keeps the pxProcess page property in step with the field whenever mitigation is switched at
   * runtime.
   */
  private void updateCSRFMitigationSetting(String settingValue)
  {
    gCSRFAttackMitigation = Boolean.valueOf(settingValue);
    ClipboardPage processPage = PRNodeImpl.getInstance().getPage("pxProcess");
    processPage.getProperty(".pxCsrfMitigation").setValue(gCSRFAttackMitigation);
  }
  
  /**
   * Replaces the contents rather than the set object, so views returned earlier by the getter show
   * the new entries. Entries are stored exactly as given, so callers must lower-case them for the
   * lookups to match.
   */
  public synchronized void setSecuredActivities(Set<String> gSecuredActivities)
  {
    this.gSecuredActivities.clear();
    this.gSecuredActivities.addAll(gSecuredActivities);
  }

  public Set<String> getSecuredActivities()
  {
    // Returns a read-only view of the live set, not a copy.
    return Collections.unmodifiableSet(gSecuredActivities);
  }
  
  public synchronized void setSecuredStreams(Set<String> gSecuredStreams)
  {
    this.gSecuredStreams.clear();
    this.gSecuredStreams.addAll(gSecuredStreams);
  }
  
  public Set<String> getSecuredStreams()
  {
    return Collections.unmodifiableSet(gSecuredStreams);
  }

  /**
   * The default activities are always merged in, so even an empty configuration leaves them
   * allowed.
   */
  public synchronized void setAllowedActivities(Set<String> gAllowedActivities)
  {
    this.gAllowedActivities.clear();
    this.gAllowedActivities.addAll(gAllowedActivities);
    this.gAllowedActivities.addAll(getDefaultAllowedActivities());
  }
  
  public  Set<String> getAllowedActivities()
  {
    return Collections.unmodifiableSet(gAllowedActivities);
  }

  public synchronized void setAllowedStreams(Set<String> gAllowedStreams)
  {
    this.gAllowedStreams.clear();
    this.gAllowedStreams.addAll(gAllowedStreams);
  }
  
  public Set<String> getAllowedStreams()
  {
    return Collections.unmodifiableSet(gAllowedStreams);
  }

  public String[] getValidReferersRegexp()
  {
    return gValidReferersRegexp;
  }

  public void setValidReferersRegexp(String[] gValidReferersRegexp)
  {
    this.gValidReferersRegexp = gValidReferersRegexp;
  }

  public boolean isCSRFAttackMitigation()
  {
    return gCSRFAttackMitigation;
  }

  public void setCSRFAttackMitigation(boolean gCSRFAttackMitigation)
  {
    this.gCSRFAttackMitigation = gCSRFAttackMitigation;
  }

  public boolean isSecureAll()
  {
    return gSecureAll;
  }

  public void setSecureAll(boolean gSecureAll)
  {
    this.gSecureAll = gSecureAll;
  }

  public boolean isEnableWhitelistReferrer()
  {
      return gEnableWhitelistReferrer;
  }

  public void setEnableWhitelistReferrer(boolean gEnableWhitelistReferrer)
  {
    this.gEnableWhitelistReferrer = gEnableWhitelistReferrer;
  }
  
  /**
   * Activities that are always allowed, in addition to the configured ones.
   * @return non-null set
   */
  protected Set<String> getDefaultAllowedActivities() 
  {
    // Entries are lower-cased to match the lookups. The unqualified names also match any class
    // prefix through the after-the-first-dot rule in isActivityOrStreamInAllowedList.
    Set<String> defActSet = new HashSet<String>();
    defActSet.add("Data-Portal.pzGetMobileAppConfiguration".toLowerCase());
    defActSet.add("Data-Portal.pzGetAccessGroupDetails".toLowerCase());
    defActSet.add("Code-Security.LogOff".toLowerCase());
    defActSet.add("Data-Admin-Operator-ID.pzChangePassword".toLowerCase());
    defActSet.add("pyRegisterPushNotificationsTokenAndCategories".toLowerCase());
    defActSet.add("Data-Mobile-Search.pyMobileSearch".toLowerCase());
    defActSet.add("pyMobileSnapStart".toLowerCase());
    defActSet.add("Code-Security.Login".toLowerCase());
    return  defActSet;
  }
  
  /**
   * The activity is lower-cased and compared case-insensitively against a fixed set of plain
   * names. A class-qualified name such as "Work-.DoClose" does not match.
   */
  private boolean canSkipActivityValidation(IAuthenticateHTTP authenticateHTTP)
  {
    boolean canSkip = false;
    String activity = authenticateHTTP.getRequestParameter("pyActivity");
    activity = StringUtils.isNotBlank(activity)?activity.trim().toLowerCase():"";
    if (activity.equalsIgnoreCase("pzUnsubscribeFromPush") || activity.equalsIgnoreCase("DoClose") || activity.equalsIgnoreCase("pyDeleteDocumentPg") ||
        activity.equalsIgnoreCase("pzDoCloseWrapper") || activity.equalsIgnoreCase("pyOnbeforeWindowClose"))
    {
      canSkip = true;
    }
    return canSkip;
  }
    
  // Used for Junit tests to see if the test is run using embedded
  private boolean isJunitMode()
  {
    // True only when the embedded environment holds Boolean.TRUE under the JUnit init key. A
    // missing entry counts as false.
    return Boolean.TRUE.equals(EmbeddedEnvironment.getInstance().getEnvironmentObject("com.lanritec.embedded.init.junit"));
  }
}
