/*
 * Adapts one request map from an HTTP processing layer into an engine interaction and turns the
 * outcome back into a response map. invoke hands the request to setRequestMap, which decodes query
 * and post data, merges them into one parameter map and picks the requestor id. The inherited
 * processRequest then drives the lifecycle hooks declared here: find the requestor, set up under
 * its lock, authenticate, map input, run activities, map output and clean up. These hooks share
 * state only through instance fields. Results build up in mResultMap, mResultHeaders,
 * mResultStatus and mResultBytes, and postLockCleanup copies them into the map that invoke
 * returns; instances are pooled and cleanForReuse resets that state.
 */
package com.lanritec.belvarex.services;

import com.lanritec.belvarex.authentication.Authentication;
import com.lanritec.belvarex.authorization.ContextMap;
import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.dictionary.HandleInput;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.InfEngUtils;
import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ShutdownHandlerRegistry;
import com.lanritec.belvarex.priv.authentication.RequestFacade;
import com.lanritec.belvarex.priv.context.DumpContextError;
import com.lanritec.belvarex.priv.context.HTTPRedirectException;
import com.lanritec.belvarex.priv.context.web.HttpServiceProcessingException;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.Base64Util;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.util.HTTPLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The instance is poolable: per-request fields are reset by cleanForReuse and reallocated by
 * setRequestMap. The class also serves as the HTTP source that authentication code queries through
 * getInterfaceCredentials, getRequestHeader, getRequestParameter and setRequestParameter.
 */
public class HttpAPI extends EngineAPI
  implements com.lanritec.belvarex.etier.interfaces.EngineServant, com.lanritec.belvarex.priv.factory.GenericPoolable,
             com.lanritec.belvarex.authentication.IAuthenticateHTTP
{

  /**
  Initialize this class
  */
  public static final void pzInitializeSelf ()
  {
    // Settings are read only once, from the static initializer. When an entry is absent its
    // default applies: the alert is on, interactions that assembled Java are excluded, the
    // threshold is 1000 ms, and old-style guest access is allowed. With the default threshold, any
    // interaction whose locked time exceeds one second becomes an alert candidate in
    // withLockCleanup.
    gInteractionTimeAlertEnabled = Settings.getAsBoolean("alerts/browser/interactionTimeThreshold/enabled", true);
    gInteractionTimeAlertExcludeAssembly = Settings.getAsBoolean("alerts/browser/interactionTimeThreshold/excludeAssembly", true);
    gInteractionTimeAlertWarnMS = Settings.getAsInt("alerts/browser/interactionTimeThreshold/warnMs", 1000);
    gAuthSupportOldStyleGuestAccess = Settings.getAsBoolean("authentication/SupportOldStyleGuestAccess", true);

    // Register "ShutdownHandler" method with ShutdownHandlerRegistry
    java.lang.reflect.Method shutdownMethod = ShutdownHandlerRegistry.getHandlerMethod(
      (httpAPIClass == null ? (httpAPIClass = classForName ("com.lanritec.belvarex.services.HttpAPI")) : httpAPIClass), "cleanupInitializations");
    // Registers cleanupInitializations as the shutdown handler for this initializer. The preceding
    // line looks the method up through httpAPIClass, which is filled lazily via classForName the
    // first time it is null.
    ShutdownHandlerRegistry.register(shutdownMethod, null, "pzInitializeSelf");
  }

  /**
  Clean up whatever has been initialized
  */
  public static final void cleanupInitializations ()
  {
    // NO-OP at this time.
  }

  public static final String COPYRIGHT = "Copyright (c) 2005  Acme Software Inc.";

  /**
   * Registers this module's revision identifier string with ModuleVersion when the class loads.
   */
  public static final String VERSION = ModuleVersion.register("$Id: HttpAPI.java,v 1.88 2006/06/14 22:40:47 jdoe Exp $");

  // Logging

  private final static LogHelper oLog = new LogHelper((HttpAPI.httpAPIClass == null ? (httpAPIClass = classForName ("com.lanritec.belvarex.services.HttpAPI")) : HttpAPI.httpAPIClass));

  // Constants

  private final static String sDefaultFrame = "STANDARD";

  // Alert configuration

  private static boolean gInteractionTimeAlertEnabled;
  /**
   * When true, a slow interaction is not alerted if the Java assembly count rose during it, so
   * time spent assembling rules does not trigger the warning.
   */
  private static boolean gInteractionTimeAlertExcludeAssembly;
  /**
   * Alert threshold in milliseconds. withLockCleanup compares it with the elapsed wall-time
   * difference, converted to ms.
   */
  private static int gInteractionTimeAlertWarnMS;

  // Pre-Initialization parameters

  private static boolean gAuthSupportOldStyleGuestAccess;

  // Input processing fields

  private Map mRequestMap;
  /**
   * Raw query string exactly as received; null when the request had none. mapOutputData reuses it
   * to rebuild the URL for a context recalculation redirect.
   */
  private String mQueryDataOnly;
  /**
   * Starts as the query string, or "" when there is none. setRequestMap then appends a non-XML
   * post body with "&". It is the string that getQueryString returns, that redirect URLs carry and
   * that input byte counting measures.
   */
  private String mQueryDataString = null;
  /**
   * After setRequestMap this holds only an XML body; form-encoded bodies are folded into the query
   * data and this is set to "". mapInputData may replace it with post data stored for a redirect.
   */
  private String mPostDataString = null;
  /**
   * Raw post bytes from the request map. When present they are preferred over the decoded string
   * for both form parsing and XML adoption.
   */
  private byte[] mPostDataBytes = null;
  /**
   * Query data as written to traces, with any password value replaced by a marker.
   */
  private String mQueryDataStringForTrace = null;
  /**
   * Decoded parameters from the query string and a form-encoded body. Post values override query
   * values on duplicate keys because they are added with putAll afterwards.
   */
  private Map mMappedQueryData = null;
  /**
   * Remote host of the request. It prefixes log messages and is stored as the requestor's client
   * IP address.
   */
  private String mRemoteClientID;

  // Output processing fields

  private Map mResultMap = null;
  /**
   * Created lazily. Holds diagnostic entries for prepareStatusInfo. While it stays null,
   * returnHTMLFrame treats the interaction as successful and emits the frame stream.
   */
  private Map mDiagMap = null;
  /**
   * Response headers. cleanForReuse sets this to null and setRequestMap allocates a fresh map for
   * each request.
   */
  private Map mResultHeaders = new HashMap();
  /**
   * HTTP status of the response. It stays 0 until a return method, redirect or authentication
   * challenge sets it, and postLockCleanup writes it into the result map.
   */
  private int mResultStatus;
  /**
   * UTF-8 encoding of the HTML or XML body. It is null for files, redirects and 401 challenges.
   */
  private byte[] mResultBytes;

  // Core processing fields

  private Map mRequestorDataMap = new HashMap();
  /**
   * Collects the values that HandleInput.inputProcessing extracts, such as pyActivity and
   * pyStream. withLockSetup creates it, and mapInputData copies it into the activity parameter
   * page.
   */
  private StringMap mDefaultPage = null;
  /**
   * Wall seconds on the request timer, captured in withLockSetup before timing restarts;
   * withLockCleanup subtracts it to measure this interaction alone.
   */
  private double mInitialInteractionElapsed;
  /**
   * Java assembly count captured with the elapsed time, so withLockCleanup can tell whether
   * assembly happened during the interaction.
   */
  private int mInitialJavaAssemblyCount;

  // Input/Output processing fields that should be removed after use

  private String mUnmodifiedQueryString = null;
  /**
   * This and mUnmodifiedQueryString hold the request text before merging. They exist only until
   * withLockSetup passes them to HTTPLogger.noteRequest and nulls them.
   */
  private String mUnmodifiedPostString = null;

  // Access Group Hash String

  private String mAccessGroupHash = null;

  public final static int POOL_DEFAULT_SIZE = 50;
  public final static int POOL_LIMIT_SIZE = 200;

  static {
    // Runs after the static field initializers that precede it in text order. The alert and guest
    // flags have no initializers of their own, so the values assigned here are not overwritten.
    pzInitializeSelf();
  }

  /**
  Clean up data structures between uses in a pool
  */
  public void cleanForReuse ()
  {
    // Resets per-request state so a pooled instance starts clean. setRequestMap must run before
    // the next use, because it re-creates the result and header maps that are nulled here.
    super.cleanForReuse();
    mRequestMap = null;
    mQueryDataOnly = null;
    mQueryDataString = null;
    mPostDataString = null;
    mPostDataBytes = null;
    mQueryDataStringForTrace = null;
    mMappedQueryData = null;
    mRemoteClientID = null;

    mResultMap = null;
    mDiagMap = null;
    mResultHeaders = null;
    mResultStatus = 0;
    mResultBytes = null;

    // The requestor data map is allocated once per instance and only cleared, so the same map
    // object is reused across pooled requests.
    mRequestorDataMap.clear();
    mDefaultPage = null;
  }

  /**
  Handle incoming requests from a processing layer
  */
  public Object [] invoke (Object [] aInput, Map aInfo)
  {
    Map resultMap = null;
    Throwable theError = null;
    try {
      String principalName = null;
      if (aInfo != null) {
        // The caller principal comes only from aInfo. When aInfo is null, null is still written
        // into the request map, replacing any principal the request itself carried.
        principalName = (String) aInfo.get("com.lanritec.enterprise.caller_principal");
      }
      // The first input element must be the request Map; any other type makes this cast throw
      // before the inner try, so no result map is produced for that call.
      Map theRequest = (Map) aInput[0];

      // Put caller principal name in the input map when it is passed from runner
      theRequest.put("com.lanritec.enterprise.caller_principal", principalName);

      setRequestMap(theRequest);
      // Processing runs only when the inherited node exists and reports itself usable; otherwise
      // the else branch answers with a forced 503.
      if ((oNode != null) && oNode.isUsable()) {
        try {
          // Server name and remote host are pushed onto the log context for this request. The
          // finally block clears the whole log context again.
          LogContext.push((String) mRequestMap.get("serverName"));
          LogContext.push((String) mRequestMap.get("remoteHost"));

          processRequest();
        }
        catch (Throwable e) {
          // Catching Throwable means every failure inside processing still yields a response; the
          // error is reported through mDiagMap after the finally block.
          theError = e;
          oLog.error("Unexpected error during processing", e);
          // For a DumpContextError the entire request map is logged as well, to show what the
          // request carried.
          if (e instanceof DumpContextError) {
            oLog.error(new StringBuffer("Dump Context in HttpAPI.invoke() : Request Map = ").append(theRequest).toString());
          }
        }
        finally {
          try {resultMap = getResultMap();} catch (java.lang.NullPointerException npe) {}
          LogContext.clear();
        }
      }
      else {
        // No usable node: the response is built from the forced error status 503 and a fixed
        // message rather than from processing results.
        resultMap = new HashMap();
        resultMap.put ("com.lanritec.web.response.force_error_http_status", com.lanritec.belvarex.priv.util.IntegerPool.get(503));
        resultMap.put ("com.lanritec.web.response.force_error_message", "BelvaRex server not available");
      }

      // An uncaught error is added to mDiagMap under UncaughtException, next to any entries that
      // earlier steps recorded, and rendered with no thread as error information.
      if (theError != null) {
        if (resultMap == null) {
          resultMap = new HashMap();
        }
        if (mDiagMap == null) {
          mDiagMap = new HashMap();
        }
        mDiagMap.put("UncaughtException", theError);
        resultMap.put("com.lanritec.web.response.error_information",
          com.lanritec.belvarex.etier.engine.PRDiagnosticStream.prepareStatusInfo(null, mDiagMap,false));
      }
    }
    finally {
      // This finally guarantees a non-null map carrying the default session and cookie behavior.
      // An exception raised before the inner try still propagates after it runs.
      if (resultMap == null) {
        resultMap = new HashMap();
      }

      // Default response when no behavior is set.
      //  - Cookie has same lifespan as session
      resultMap.put ("com.lanritec.web.response.maintain_session_and_cookie", "true");
    }

    // The result map is wrapped as the single element of a pooled Object array.
    return ObjectArrayFactory.acquire(resultMap);
  }

  /**
  Input processing step of incoming request
  */
  private void identifyTargetRequestor ()
  {
    // Requestor id precedence is: the requestor cookie, then the pzConnID request parameter, then
    // the session attribute from the request map. This reads mMappedQueryData, so setRequestMap
    // must have filled it first.
    String requestorId = getCookie("Pega-RULES");
    if (requestorId == null) {
      requestorId = getRequestParameter("pzConnID");
      if (requestorId == null) {
        requestorId = (String) mRequestMap.get("com.lanritec.web.request.http_session_from_session");
      }
    }
    else {
      // A cookie value of "none" is treated as if it were simply missing.
      if ("none".equals(requestorId)) {
        // A cookie of "none" yields a null id without trying the parameter or the session
        // fallback. With cookie "none" and pzConnID "X", the id is still null.
        requestorId = null;
      }
    }
    setRequestorId(requestorId);
  }

  /**
  Set the request map for the incoming request
  @param aMap map with the request data as passed in from the processing layer
  */
  public void setRequestMap (Map aMap)
  {
    // Entry point for each request. It must run before any lifecycle method, because they all read
    // the maps and strings built here.
    mRequestMap = aMap;

    // Fresh result and header maps per request, since cleanForReuse nulled the header map.
    mResultMap = new HashMap();
    mResultHeaders = new HashMap();

    Map mappedPostData = null;

    // An absent query string leaves mMappedQueryData null until the merge step below.
    mQueryDataString = (String) aMap.get("queryString");
    mQueryDataOnly = mQueryDataString;
    if (mQueryDataString == null) {
      mQueryDataString = "";
    }
    else {
      mMappedQueryData = new HashMap();
      // Query parameters are always decoded as UTF-8, whatever the request's character encoding.
      com.lanritec.belvarex.pub.util.StringUtils.parseURLParameters(mMappedQueryData, mQueryDataString, "UTF-8");

      // Handle decoding passwords
      String pw = (String) mMappedQueryData.get("Password");
      if ((pw != null) && (pw.length() > 0)) {
        // Only the mapped Password value is Base64-decoded; mQueryDataString and the trace copy
        // keep the text as received.
        mMappedQueryData.put("Password", com.lanritec.belvarex.pub.util.Base64Util.decode(pw));
      }
    }

    // The request's character encoding, translated, is used only for decoding the post bytes.
    String encoding = com.lanritec.belvarex.etier.engine.WebRequestBase.translateEncoding((String) aMap.get("characterEncoding"));
    // A fileUploadString entry takes precedence over postDataBytes. Without either, the body is
    // "". A byte-to-string conversion that returns null is also treated as "".
    mPostDataString = (String) aMap.get("fileUploadString");
    if (mPostDataString == null) {
      mPostDataBytes = (byte[]) aMap.get("postDataBytes");
      if (mPostDataBytes == null) {
        mPostDataString = "";
      }
      else {
        mPostDataString = com.lanritec.belvarex.pub.util.StringUtils.xlateBytesToString(mPostDataBytes, -1, encoding);
        if (mPostDataString == null) {
          mPostDataString = "";
        }
      }
    }

    // Kept unmodified for request logging
    mUnmodifiedQueryString = mQueryDataString;
    // Captured before the form body is merged into the query, so the request log sees both parts
    // separately.
    mUnmodifiedPostString = mPostDataString;

    // A body that does not start with "<?xml" (ignoring case) is treated as form data: it is
    // parsed into a map, appended to the query string and then emptied. Example: query "a=1" and
    // body "b=2" become mQueryDataString "a=1&b=2" with mPostDataString "". An XML body is left
    // for mapInputData.
    if (!mPostDataString.regionMatches(true, 0, "<?xml", 0, 5)) {
      // convert post to hash map
      if (mPostDataBytes != null) {
        mappedPostData = new HashMap();
        // Raw bytes are parsed with the request encoding; a body that arrived as a string is
        // parsed as UTF-8.
        com.lanritec.belvarex.pub.util.StringUtils.parseURLParameters(mappedPostData, mPostDataBytes, encoding);
      }
      else if (mPostDataString.length() > 0) {
        mappedPostData = new HashMap();
        com.lanritec.belvarex.pub.util.StringUtils.parseURLParameters(mappedPostData, mPostDataString, "UTF-8");
      }

      if (mPostDataString.length() > 0) {
        if (mQueryDataString.length() > 0) {
          mQueryDataString = com.lanritec.belvarex.pub.util.StringUtils.concat(0, mQueryDataString, "&", mPostDataString);
        }
        else {
          mQueryDataString = mPostDataString;
        }
      }
      mPostDataString = "";
    }

    // Merges the parameter maps. With neither present an empty map is created, so later lookups
    // never meet a null map. With only post data, the post map is adopted. With both, post values
    // win, so query "a=1" and post "a=2" give a=2.
    if ((mMappedQueryData == null) && (mappedPostData == null)) {
      mMappedQueryData = new HashMap();
    }
    else if (mappedPostData != null) {
      if (mMappedQueryData == null) {
        mMappedQueryData = mappedPostData;
        mappedPostData = null;
      }
      else if (mappedPostData != null) {
        mMappedQueryData.putAll(mappedPostData);
      }
    }

    // The search uses a lowercased copy with a leading "&", so a password parameter in first
    // position is found and any casing matches. Example: "x=1&Password=abc&y=2" becomes
    // "x=1&Password=[password removed]&y=2" after the added "&" is stripped by substring(1).
    String queryStringData = "&" + mQueryDataString.toLowerCase();
    if (queryStringData.indexOf("&password=") > -1) {
      mQueryDataStringForTrace = removePasswordFromQueryString("&" + mQueryDataString, queryStringData).substring(1);
    }
    else {
      mQueryDataStringForTrace = mQueryDataString;
    }

    // The remote host is read here for tracing and for setClientIPAddress in withLockSetup.
    mRemoteClientID = (String) mRequestMap.get("remoteHost");

    // Runs after the parameter merge because it may fall back to the pzConnID parameter.
    identifyTargetRequestor();

    // Copies request headers and request attributes into mRequestorDataMap. withLockSetup later
    // applies that map to the requestor page, and establishRuntimeContext reads path entries from
    // it.
    com.lanritec.belvarex.etier.engine.WebRequestBase.mapHeadersToRequestorData(mRequestMap, mRequestorDataMap);
  }

  /**
  Get a value from the cookie on the request
  @param aKey key to value to read
  @return appropriate value
  */
  public String getCookie (String aKey)
  {
    String value = null;
    // Returns null both when the request has no cookie map and when the key is missing.
    Map cookies = (Map) mRequestMap.get("cookies");
    if (cookies != null) {
      value = (String) cookies.get(aKey);
    }
    return value;
  }

  /**
  Get a header value from the request
  @param aKey key to value to read
  @return appropriate value
  */
  public String getRequestHeader (String aKey)
  {
    String value = null;
    Map headers = (Map) mRequestMap.get("headers");
    if (headers != null) {
      // Header names are looked up in lowercase, and only the first value of a repeated header is
      // returned; an empty value list gives null.
      List allHeaders = (List) headers.get(aKey.toLowerCase());
      if ((allHeaders != null) && (allHeaders.size() > 0)) {
        value = (String) allHeaders.get(0);
      }
    }
    return value;
  }

  /**
  Get a parameter value from the query parameter string
  @param aKey key for the parameter
  @return current value
  */
  public String getRequestParameter (String aKey)
  {
    // Reads the merged query and post map, so post values override query values and Password is
    // already Base64-decoded.
    return (String) mMappedQueryData.get(aKey);
  }

  /**
  Get the destination for the results
  @return the result map
  */
  public Map getResultMap ()
  {
    // The map that mapOutputData and postLockCleanup fill and that invoke returns.
    return mResultMap;
  }

  public void preLockSetup ()
  {
  }

  /**
  Find or create a requestor to support the request
  */
  public void findRequestor ()
  {
    // Requestor type defaults to BROWSER. A pyRequestorType other than APP, BROWSER, PORTAL or
    // BATCH is coerced back to BROWSER; for example, "FOO" becomes BROWSER.
    String reqType = "BROWSER";

    if (mMappedQueryData.containsKey("pyRequestorType")) {
      reqType = (String) mMappedQueryData.get("pyRequestorType");

      if (!reqType.equals("APP") &&
        !reqType.equals("BROWSER") &&
        !reqType.equals("PORTAL") &&
        !reqType.equals("BATCH")) reqType = "BROWSER";
    }

    // The inherited establishRequestor is expected to set mRequestor; a null afterwards aborts the
    // request.
    establishRequestor(reqType);
    if (mRequestor == null) {
      // postLockCleanup maps this exception to forced status 500 with its message. Because
      // invalidation is set, it also clears the requestor id and the session link in the response.
      HttpServiceProcessingException ex = new HttpServiceProcessingException("Unable to create requestor");
      ex.setInvalidateSession(true);
      ex.setUseHttpError(500);
      throw ex;
    }
    // Starts with the normal timeout; handleAuthentication switches to the short timeout for
    // unauthenticated BROWSER and PORTAL requestors.
    mRequestor.setShortTimeout(false);
  }

  /**
  Setup entire request within locked requestor
  */
  public void withLockSetup ()
  {
    // prepare requestor id to be returned in the response map
    mResultMap.put("com.lanritec.web.response.requestor_id", mRequestorId);
    // The requestor id and cookie path are placed in the result map early, so an exception later
    // in the interaction still returns them.
    mResultMap.put("com.lanritec.web.response.cookie_path",
      mRequestorDataMap.get("pxReqContextPath"));

    LogContext.put("RequestorId", mRequestorId);

    // The request is logged with the text as received; the copies are then dropped so they are
    // held no longer than needed.
    HTTPLogger.noteRequest(mRequestor,
      mUnmodifiedQueryString,
      mUnmodifiedPostString);

    mUnmodifiedQueryString = null;
    mUnmodifiedPostString = null;

    mRequestor.setClientIPAddress(mRemoteClientID);

    // The creation status becomes the requestor's last input for diagnostics, and the
    // password-masked query goes to the request trace.
    String createStatus = getRequestorCreateStatus();
    mRequestor.setLastInputForDiagnostic(createStatus);
    mRequestor.addRRTraceElement(-1, mQueryDataStringForTrace);

    // The following must be in the requestor lock
    //   Establishes the runtime context, so the primary page is valid
    establishRuntimeContext();

    // mThread is set by establishRuntimeContext above, which must succeed first; when it throws a
    // redirect, the rest of this setup is skipped.
    mPAL = (com.lanritec.belvarex.engine.pal.PALImpl) mThread.getPAL();

    // Baseline values are taken before timing restarts. Example: if the timer reads 12.0 wall
    // seconds now and 13.5 at cleanup, the interaction took 1500 ms.
    mRequestTime = (com.lanritec.belvarex.engine.pal.PALDuration) mPAL.getStatVal(
      com.lanritec.belvarex.engine.pal.PALStatistic.oTotalRequestTime);
    mInitialInteractionElapsed = mRequestTime.getTimes().getWallSeconds();
    mInitialJavaAssemblyCount  = ((com.lanritec.belvarex.engine.pal.PALCount)mPAL.getStatVal(
      com.lanritec.belvarex.engine.pal.PALStatistic.oJavaAssembleCount)).getCount();

    mRequestTime.startTiming(); // From here, we measure the time spent within the lock

    // The interaction number is logged as the current count plus one, because mapInputData calls
    // newInteraction later in the same request.
    LogContext.put("InteractionNumber", Integer.toString(mPAL.getInteraction() + 1));

    mRequestorPage = mRequestor.getPage("pxRequestor");

    // A new session context page replaces any previous one on every request.
    ClipboardPage cpSessionContext = com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory.acquire();
    cpSessionContext.putString("pxObjClass", "Embed-SessionContext");
    mRequestorPage.putPage("pxSessionContext", cpSessionContext);

    // The previous locale is read before putAll, because putAll may overwrite pxReqLocale with the
    // value sent in this request.
    String sCurrentLocale = mRequestorPage.getStringIfPresent("pxReqLocale");
    mRequestorPage.putAll(mRequestorDataMap);

    // Paths are recalculated from the requestor page that now holds this request's data.
    com.lanritec.belvarex.authorization.AuthorizationUtils.recalculatePaths(mRequestorPage, mThread.getName(), mThread.getThreadPage());

    // Put servlet version onto requestor page
    mRequestorPage.putObject("pxHTTPServletVersion", mRequestMap.get("com.lanritec.web.request.request_servlet_version"));

    // Request locale must be properly reassigned if changed
    if ((sCurrentLocale == null) || (! sCurrentLocale.equals(mRequestorDataMap.get("pxReqLocale")))) {
      try {
        // The locale is reset when none was stored or when it differs from the requestor data map.
        // An invalid locale falls back to the JVM default locale and is logged, not raised.
        mThread.setLocaleName(mRequestorPage.getString("pxReqLocale"));
      }
      catch (com.lanritec.belvarex.pub.context.InvalidLocaleException ilEx) {
        // Locale is not valid; attempt to default to the server's default locale, but log issue
        oLog.error(com.lanritec.belvarex.pub.util.StringUtils.concat(0, "Requestor ", mRequestorId, " provided the invalid Locale '",
          mRequestorPage.getString("pxReqLocale"), "'; defaulting to server locale (", ilEx.getMessage(), ")"));
        try {
          // If even the JVM default locale is rejected, the failure is only logged and the
          // requestor keeps its previous locale.
          mThread.setLocaleName(java.util.Locale.getDefault().toString());
        }
        catch (com.lanritec.belvarex.pub.context.InvalidLocaleException ilExImpossible) {
          // The server's default locale is not expected to be invalid.
          oLog.error(com.lanritec.belvarex.pub.util.StringUtils.concat(0, "Unable to set locale for requestor ",
            mRequestorId, "; Server default locale ", java.util.Locale.getDefault().toString(), " is invalid (", ilExImpossible.getMessage(), ")"));
        }
      }
    }

    // A new default page for this request; mapInputData relies on it being set here.
    mDefaultPage = new HashStringMap();
  }

  /**
  Handle any incoming authentication
  */
  public void handleAuthentication ()
  {
    try {
      Authentication auth = null;
      // Servlet init parameters, when present and non-empty, select the authentication configured
      // for them; they must be a HashMap because of the cast.
      Map servletInitialParameters = (Map) mRequestMap.get("com.lanritec.web.request.request_servlet_initparam");
      if ( (servletInitialParameters != null) && (servletInitialParameters.size() > 0) ) {
        auth = mRequestor.getAuthentication((HashMap)servletInitialParameters);
      }
      else {
        auth = mRequestor.getAuthentication();
      }

      // Determine a suggested primary page
      String sPrimaryPageName = (String) mMappedQueryData.get("pyPrimaryPageName");
      // pyPrimaryPageName is preferred over pzPrimaryPageName. With neither, the thread's current
      // primary page is used.
      if (sPrimaryPageName == null) {
        sPrimaryPageName = (String) mMappedQueryData.get("pzPrimaryPageName");
      }
      if (sPrimaryPageName != null) {
        mPrimaryPage = mThread.getPage(sPrimaryPageName);
      }
      else {
        mPrimaryPage = mThread.getPrimaryPage();
      }

      // A request for the login activity has pyActivity and pzAuth removed, so that activity is
      // never run as input and the request cannot claim guest access. The flag set here later
      // drops the query data once authentication succeeds.
      boolean bRemovedForLoginScreen = false;
      String sActivityCheck = (String) mMappedQueryData.get("pyActivity");
      if ( (sActivityCheck != null) && (sActivityCheck.equals("Code-Security.Login")) ) {
        mMappedQueryData.remove("pyActivity");
        mMappedQueryData.remove("pzAuth");

        bRemovedForLoginScreen = true;
      }

      // The guest flag is read after that removal, so a login request never carries "guest".
      String sAuthFlag = (String) mMappedQueryData.get("pzAuth");

      if (auth.isTimedOut()) {
        // Timed out authentication will be considered unauthenticated at this point.
        //  If the user intended guest access, proceed.
      }

      // Authentication is attempted only while the requestor is unauthenticated. It runs when the
      // scheme says an attempt is possible or passivated state exists, unless pzAuth is "guest".
      if (! auth.isAuthenticated()) {
        auth.initialize(mRequestor, servletInitialParameters);
        if ( (auth.isAuthenticationAttemptPossible(this) || mRequestor.getPassivatedStateID() != null)
          && ( (sAuthFlag == null) || (! sAuthFlag.equals("guest"))) ) {
          auth.doAuthentication(this);
        }
        // At this point, if the user is authenticated, potentially a reactivated requestor will
        //  kick in by referencing the user identifier.
        String sPassivatedID;
        // Passivated state can be restored only by the user it belongs to, compared without regard
        // to case. A mismatch drops that state, marks the requestor to stop and raises a
        // SecurityException.
        if ( ((sPassivatedID = mRequestor.getPassivatedStateID()) != null) && auth.isAuthenticated()) {
          // Determine if the authenticated user is the correct user for the authenticating requestor; if
          //  so, proceed with activation; if not, raise error.

          if (! auth.getUserName().equalsIgnoreCase(sPassivatedID)) {
            // Drop the passivated context and mark the requestor to be stopped
            mRequestor.setPassivatedContext(null, null);
            mRequestor.getRequestorPage().putString(".pxStopPending", "true");

            // Verbose diagnostics log both user names and name the owner in the exception.
            // Otherwise the message names only the signed-in user.
            if (Authentication.isVerboseDiagnosticsEnabled()) {
              // Be more verbose in diagnostics
              oLog.fatal(com.lanritec.belvarex.pub.util.StringUtils.concat(0, "User ", auth.getUserName(), " attempted to sign in as ", sPassivatedID));
              throw new SecurityException(com.lanritec.belvarex.pub.util.StringUtils.concat(0, "Unable to restore requestor \"",
                mRequestorId, "\"; the user ", auth.getUserName(), " attempted to activate a requestor owned by ", sPassivatedID));
            }
            else {
              throw new SecurityException(com.lanritec.belvarex.pub.util.StringUtils.concat(0, "Unable to restore requestor \"",
                mRequestorId, "\"; this requestor is not owned by ", auth.getUserName()));
            }
          }

          // After reactivation, the requested primary page is looked up again, because activation
          // replaces the thread's pages.
          com.lanritec.belvarex.engine.context.PRNodeImpl.activateRequestorFromPassivatePage(mRequestor, null);

          if ((sPrimaryPageName != null) && (sPrimaryPageName.length() > 0)) {
            if (oLog.isDebugEnabled()) {
              oLog.debug(com.lanritec.belvarex.pub.util.StringUtils.concat(0, mRemoteClientID, ": Setting primary page to ", sPrimaryPageName));
            }
            mPrimaryPage = mThread.getPage(sPrimaryPageName);
          }
        }
      }
      else if (auth.isExternalAssignment()) {
        // For an external assignment, the request URI plus "?" plus the raw query string must
        // carry a valid token. Otherwise the expected token is logged at warn level and the
        // request is refused.
        String reqString = new StringBuffer().append((String) mRequestMap.get("requestURI")).append("?").append((String) mRequestMap.get("queryString")).toString();
        if (!com.lanritec.belvarex.authentication.AuthenticationUtil.validateExternalAssignmentToken(mRequestor, reqString)) {
          // Need to abort
          if (oLog.isWarnEnabled()) {
            oLog.warn(new StringBuffer("Invalid External assignment state; was expecting \"").append(com.lanritec.belvarex.authentication.AuthenticationUtil.generateExternalAssignmentToken(mRequestor, reqString)).append("\" but URL was ").append(mQueryDataString).toString());
          }
          throw new SecurityException("Invalid session state for external assignment");
        }
      }

      // Decides whether an unauthenticated request may proceed as a guest. bRequestRequiresAuth
      // starts true, and each branch below may clear it or insist on authentication.
      if (! auth.isAuthenticated()) {
        // Determine whether guest access is allowed
        boolean bRequestRequiresAuth = true;
        String sActivityParam = (String) mMappedQueryData.get("pyActivity");
        String sTOActivity = (String) mMappedQueryData.get("pyTimeoutActivity");
        // Any pyTimeoutActivity makes the request guest-allowed, without further checks.
        if (sTOActivity != null) {
          // A timeout activity is always considered guest-based.
          bRequestRequiresAuth = false;
        }
        else if (sActivityParam != null) {
          // The authentication scheme's own list of activities allowed without authentication is
          // consulted first.
          if (auth.isActivityOkWithoutAuthentication(sActivityParam)) {
            // The authentication scheme allows this activity without authentication
            bRequestRequiresAuth = false;
          }
          else {
            // Determine the class name to do a guest check against
            String sActivityOnClass = null;
            String sActivityName = null;
            // A value "Class.Activity" is split at the first dot; for example, "Data-X.Show" gives
            // class "Data-X" and activity "Show". A value ending in a dot, such as "Data-X.", is
            // rejected.
            int nSepIndex = sActivityParam.indexOf('.');
            if (nSepIndex != -1) {
              // If we have a dot in the string, there are two "parts": first is the class name, second is the activity name
              if (nSepIndex + 1 == sActivityParam.length()) {
                throw new PRRuntimeException("Invalid activity specification");
              }

              sActivityOnClass = sActivityParam.substring(0, nSepIndex);
              sActivityName = sActivityParam.substring(nSepIndex + 1);
            }
            else {
              // In this case, it's just an activity in the class of the primary page
              sActivityOnClass = ((mPrimaryPage != null) ? mPrimaryPage.getString("pxObjClass") : "@baseclass");
              // Without a dot, the primary page's class is used, and @baseclass is used when there
              // is no primary page or its class is empty.
              if (sActivityOnClass.equals("")) {
                sActivityOnClass = "@baseclass";
              }

              sActivityName = sActivityParam;
            }

            // Without execute access to the class, authentication is attempted
            if (! mRequestor.getAuthorization().haveAccess(null, sActivityOnClass, 4, mPrimaryPage)) {
              // When the requestor lacks the access checked above on that class, authentication is
              // attempted before any guest rule is considered.
              auth.doAuthentication(this);
            }

            if (! auth.isAuthenticated()) {
              // Not authenticated; check whether the activity is open for guests
              if (sActivityParam.equals("Data-Admin-Operator-ID.saveDeveloperPreferencesXML")) {
                // Guests are allowed to save developer preferences without additional auth
                bRequestRequiresAuth = false;
              }
              else if (gAuthSupportOldStyleGuestAccess) {
                // Old-style guest access trusts a pzAuth of "guest" taken from the request
                // parameters.
                sAuthFlag = (String) mMappedQueryData.get("pzAuth");
                if ( (sAuthFlag != null) && sAuthFlag.equals("guest")) {
                  bRequestRequiresAuth = false;
                }
              }
              else {
                // The guest flag is not taken from the query string or the post data;
                //  it MUST come from the definition of the activity requested
                HashStringMap hsmKeys = new HashStringMap();
                // Keys for opening the activity rule itself, so that the guest decision comes from
                // the rule definition rather than from request data.
                hsmKeys.putString("pxObjClass", "Rule-Obj-Activity");
                hsmKeys.putString("pyClassName", sActivityOnClass);
                hsmKeys.putString("pyActivityName", sActivityName);

                ClipboardPage cpCheck = null;
                try {
                  // A database failure is logged and leaves cpCheck null, which then refuses the
                  // request.
                  cpCheck = mThread.getDatabase().open(hsmKeys, false);
                }
                catch (com.lanritec.belvarex.pub.database.DatabaseException de) {
                  oLog.error(com.lanritec.belvarex.pub.util.StringUtils.concat(0, "Unable to validate guest execution rights of activity ",
                    sActivityOnClass, ".", sActivityName, " due to exception"), de);
                }

                // A missing rule and a failed lookup both end in a SecurityException, not in guest
                // access.
                if (cpCheck == null) {
                  throw new SecurityException("Unable to determine privileges for request");
                }
                else {
                  // The rule's pyAuthenticatedOnly value alone decides whether authentication is
                  // required.
                  bRequestRequiresAuth = cpCheck.getBoolean("pyAuthenticatedOnly");
                }
              }

              // When authentication is required and a further attempt fails, more than 4 failures
              // (for example, the fifth) mark the requestor to stop and raise PRSecurityException.
              // Earlier failures raise AuthenticationRequiredException, which postLockCleanup
              // turns into a 401 challenge.
              if (bRequestRequiresAuth) {
                auth.doAuthentication(this);
                if (! auth.isAuthenticated()) {
                  if (auth.getAuthenticationFailCount() > 4) {
                    mRequestor.getRequestorPage().putString("pxStopPending", "true");
                    throw new com.lanritec.belvarex.pub.context.PRSecurityException("Authentication failed.");
                  }
                  else {
                    throw new com.lanritec.belvarex.pub.context.AuthenticationRequiredException();
                  }
                }
              }
            }
          }
        }
        else {
          // Check to see if this is a stream reference, might be allowed as a guest
          String sStreamParam = (String) mMappedQueryData.get("pyStream");
          // A stream request without pyActivity can be a guest request only through the old-style
          // pzAuth flag; with that support off, authentication is always demanded.
          if (sStreamParam != null) {
            // Stream name provided.  Check for the old style guest flag.
            if (gAuthSupportOldStyleGuestAccess) {
              sAuthFlag = (String) mMappedQueryData.get("pzAuth");
              if ( (sAuthFlag != null) && sAuthFlag.equals("guest")) {
                bRequestRequiresAuth = false;
              }
            }

            if (bRequestRequiresAuth) {
              auth.doAuthentication(this);
              if (! auth.isAuthenticated()) {
                if (auth.getAuthenticationFailCount() > 4) {
                  mRequestor.getRequestorPage().putString("pxStopPending", "true");
                  throw new com.lanritec.belvarex.pub.context.PRSecurityException("Authentication failed.");
                }
                else {
                  throw new com.lanritec.belvarex.pub.context.AuthenticationRequiredException();
                }
              }
            }
          }
        }
      }

      // A signed-in user name is added to the log context. Unauthenticated BROWSER and PORTAL
      // requestors get the short timeout instead.
      String userID = auth.getUserName();
      if (userID != null) {
        LogContext.put("userid", auth.getUserName());
      }
      else if (mRequestor.getTypeName().equals("BROWSER") || mRequestor.getTypeName().equals("PORTAL")) {
        mRequestor.setShortTimeout(true);
      }

      // After a login screen request, drop the query data and do not preserve the post
      if (auth.isAuthenticated() && bRemovedForLoginScreen) {
        // After a successful sign-in from the login screen, the query data is dropped.
        // PreservePost is set to false so that mapOutputData does not keep the login post for a
        // redirect.
        mQueryDataString = "";
        mRequestMap.put("PreservePost", Boolean.FALSE);
      }

      // The runtime context is established again after authentication, because the requestor's
      // access group may have changed; this can throw a redirect.
      establishRuntimeContext();
    }
    catch (PRSecurityException prsEx) {
      // The security failure is recorded under SecurityException before being rethrown, and
      // postLockCleanup skips a PRSecurityException whose key is already present.
      if (mDiagMap == null) {
        mDiagMap = new HashMap();
      }
      mDiagMap.put("SecurityException",  prsEx);
      mResultMap.put ("com.lanritec.web.response.error_information",
        com.lanritec.belvarex.etier.engine.PRDiagnosticStream.prepareStatusInfo(mThread, mDiagMap,false));
      throw prsEx;
    }
  }

  /**
   * Prepares the interaction: it restores post data kept for a redirect, checks frame transaction
   * ids, loads XML input into the primary page, applies parameters through HandleInput, runs
   * declarative rules, and finally appends the activity, stream or starting activity to run.
   */
  public void mapInputData ()
  {
    // pzPostData must equal the hash code of the post map that mapOutputData stored before a
    // redirect. Only a match merges that map back and restores its post string.
    String sPreviousPostDataID = (String) mMappedQueryData.get("pzPostData");
    if (sPreviousPostDataID != null) {
      Map mapPrevPostData = mRequestor.getPostDataMapForRedirect();
      String sPrevPostString = mRequestor.getPostDataStringForRedirect();
      if (mapPrevPostData == null) {
        oLog.warn("pzPostData specified in request, but no data available to process");
      }
      else {
        int nPostDataID = Integer.parseInt(sPreviousPostDataID);
        if (mapPrevPostData.hashCode() != nPostDataID) {
          oLog.warn("Invalid pzPostData specified for request");
        }
        else {
          mMappedQueryData.putAll(mapPrevPostData);
          mPostDataString = sPrevPostString;
        }
      }
    }

    // Stored redirect post data is cleared whether or not it was used, so it applies to at most
    // one following request.
    mRequestor.setPostDataFromRedirect(null, null);

    // Check for an incoming transaction ID
    if (mMappedQueryData != null) {
      // A transaction id is checked only when a pzFromFrame is also given; without a frame name
      // the check is skipped.
      String pzTransactionId = (String)mMappedQueryData.get("pzTransactionId");
      if (pzTransactionId == null) {
        if (oLog.isDebugEnabled()) {
          oLog.debug("processTransactionFrame(): pzTransactionId: blank");
        }
      }
      else {
        String pzFromFrame = (String)mMappedQueryData.get("pzFromFrame");
        if (pzFromFrame == null || pzFromFrame.length() == 0) {
          if (oLog.isDebugEnabled()) {
            oLog.debug("processTransactionFrame(): frame name not specified - ignoring");
          }
        }
        else {
          if (oLog.isDebugEnabled()) {
            oLog.debug(com.lanritec.belvarex.pub.util.StringUtils.concat(0,
              "processTransactionFrame(): Incoming pzFromFrame = '",
              pzFromFrame, "'\n",
              "processTransactionFrame(): Incoming pzTransactionId = '",
              pzTransactionId, "'" ));
          }

          // drop out of processing if the transaction ids are not consistent
          if (mThread.checkTransactionId(pzFromFrame, pzTransactionId) == false) {
            // Inconsistent transaction ids end input mapping here: no input is applied and this
            // method appends no activity.
            return;
          }
        }
      }
    }
    String pzFromFrame = null;
    if ( mMappedQueryData != null)
      pzFromFrame = (String)mMappedQueryData.get("pzFromFrame");

    if ((pzFromFrame == null) ||
      (pzFromFrame.length() == 0)) {
      // Requests without a frame name use the STANDARD frame, whose transaction id is then
      // advanced.
      pzFromFrame = sDefaultFrame;
    }

    // Increment the pzTransactionId for this particular frame
    mThread.prepareTransactionProcessing(pzFromFrame);

    // Clear out page messages from primary page
    if (mPrimaryPage != null) {
      ((ClipboardPageAPI) mPrimaryPage).clearPageMessages(true);
    }

    // Create HandleInput
    HandleInput func = new HandleInput(mThread);

    // Only XML bodies remain in mPostDataString at this point, because setRequestMap emptied form
    // bodies.
    if (mPostDataString.length() > 0) {
      try {
        if (oLog.isDebugEnabled()) {
          oLog.debug(com.lanritec.belvarex.pub.util.StringUtils.concat(0, mRemoteClientID, ": XML data returned: ", mPostDataString));
        }

        // Load properties from incoming XML into primary page
        if (mPrimaryPage == null) {
          // With no primary page, the page named "" is used as the XML target.
          mPrimaryPage = mThread.getPage("");
        }

        // The primary page is cleared first, so the XML replaces its contents instead of merging
        // into them.
        mPrimaryPage.clear();
        // Raw bytes are preferred for adoption, so the XML parser sees the body as sent rather
        // than a re-decoded string.
        if (mPostDataBytes != null) {
          ((ClipboardPageAPI)mPrimaryPage).adoptXMLForm(mPostDataBytes);
        }
        else {
          mPrimaryPage.adoptXMLForm(mPostDataString);
        }
        func.acceptInputPage(mPrimaryPage);
      }
      catch (com.lanritec.belvarex.pub.clipboard.InvalidStreamError ex) {
        // A parse failure is recorded on the primary page and logged; input processing continues
        // with the remaining parameters.
        mPrimaryPage.putString(".pxHTTPErrorMsg", "Failed to load XML from http post data...");
        mPrimaryPage.putString(".pxHTTPExceptionMsg", ex.getMessage());
        oLog.error(com.lanritec.belvarex.pub.util.StringUtils.concat(0, mRemoteClientID, ": Error adopting XML from post data"), ex);
      }
    }

    // Apply incoming data
    try {
      // Fills mDefaultPage from the merged parameters. Failures are stored under
      // inputProcessingException, and because that makes mDiagMap non-null, returnHTMLFrame will
      // not emit the frame stream.
      func.inputProcessing(mMappedQueryData, mDefaultPage);
    }
    catch(PRRuntimeException prre) {
      oLog.error(com.lanritec.belvarex.pub.util.StringUtils.concat(0, mRemoteClientID, ": Error processing input"), prre);
      setDiagnosticValue("inputProcessingException", prre);
    }
    catch(Exception ex) {
      oLog.error(com.lanritec.belvarex.pub.util.StringUtils.concat(0, mRemoteClientID, ": Error processing input"), ex);
      setDiagnosticValue("inputProcessingException", ex);
    }

    // Completes input on the primary page even when inputProcessing failed.
    func.finishProcessing(mPrimaryPage);

    // Counts a new interaction; the next statement adds the lengths of the query string and the
    // remaining post string to the input byte statistic.
    mPAL.newInteraction();

    ((com.lanritec.belvarex.engine.pal.PALCount)mPAL.getStatVal(
      com.lanritec.belvarex.engine.pal.PALStatistic.oBytesInput)).add(mQueryDataString.length() + mPostDataString.length());

    // The activity parameters start as a copy of the collected default values.
    ParameterPage paramPage = new ParameterPage();
    paramPage.putAll(mDefaultPage);

    // Run any ParamChange declarative rules in case they set any other values

    Executable declRulesExecutable = mThread.retrieveContext();
    // The thread's saved executable is reused when present; otherwise a new one is created for the
    // forward chaining.
    if (declRulesExecutable == null) {
      declRulesExecutable = Executable.getInstance(mThread);
    }
    declRulesExecutable.setParameterPage(paramPage);

    try {
      // The input-processing flag is set only while declarative rules run on the step change list.
      // The finally block clears it and the thread's saved context even if chaining fails.
      declRulesExecutable.setInputProcessing(true);
      InfEngUtils infEngine = mThread.getInfEngUtils();
      infEngine.forwardChain(mThread.getStepChangeList().values(), declRulesExecutable);
    }
    finally {
      declRulesExecutable.setInputProcessing(false);
      mThread.updateContext(null);
    }

    // Values are read after forward chaining, so rules may have changed pyActivity, pyStream or
    // the subclass.
    String pyActivity = mDefaultPage.getString("pyActivity");

    // A pyTimeoutActivity from the request overrides pyActivity.
    String timeoutActivity = mDefaultPage.getString("pyTimeoutActivity");
    if ((timeoutActivity != null) && (timeoutActivity.length() > 0)) {
      // A non-empty pyTimeoutActivity replaces pyActivity.
      pyActivity = timeoutActivity;
    }

    // A non-empty pyActivitySubclass redirects the call to ExecuteRule on that class below.
    String pyActivitySubclass = mDefaultPage.getString("pyActivitySubclass");
    String pyStream = mDefaultPage.getString("pyStream");

    // Run activity if provided by forward chaining, else
    // run HTML stream if provided by forward chaining else
    // run the default starting activity
    if ((pyActivity != null) && (pyActivity.length() > 0)) {
      // A value of the form "ClassName.ActivityName" is split into ClassName and ActivityName
      if (! "Code-Security.Login".equals(pyActivity)) {
        // The login activity is never appended here; only other activities become the last
        // diagnostic input and are queued.
        mRequestor.setLastInputForDiagnostic(pyActivity);

        String className = null;

        // "Class.Activity" is split at the first dot; for example, "Data-X.Show" queues Show on
        // Data-X.
        int pos = pyActivity.indexOf('.');
        if (pos >= 0){
          className = pyActivity.substring(0, pos);
          pyActivity = pyActivity.substring(pos + 1);
        }
        else { // infer ClassName from the primary page
          // Without a dot, the class comes from the primary page, then from the pyTargetObjClass
          // parameter, then defaults to @baseclass.
          if (mPrimaryPage != null) {
            className = mPrimaryPage.getClassName();
          }

          if ((className == null) || (className.length() == 0)) {
            className = paramPage.getString("pyTargetObjClass");
          }
        }

        if ((className == null) || (className.length() == 0)) {
          className = "@baseclass";
        }

        // A subclass overrides the class resolved above and always runs the activity ExecuteRule.
        if ((pyActivitySubclass != null) && (pyActivitySubclass.length() > 0)) {
          className = pyActivitySubclass;
          pyActivity = "ExecuteRule";
        }
        // Activities are only queued here; runActivities executes them.
        mThread.appendActivity(1, className, pyActivity, mPrimaryPage, paramPage);

        if (oLog.isDebugEnabled()) {
          oLog.debug(com.lanritec.belvarex.pub.util.StringUtils.concat(0, mRemoteClientID, ": Running activity: ", className, ".", pyActivity));
        }
      }
    }
    else if ((pyStream != null) && (pyStream.length() > 0)) {
      // An HTML stream runs through the Rule-Obj-HTML handler with the stream name and the same
      // parameters.
      mRequestor.setLastInputForDiagnostic(pyStream);
      mThread.appendActivity(1, "Rule-Obj-HTML", "Rule-Obj-HTML", pyStream, mPrimaryPage, paramPage);
    }
    else {
      // Run the operator's starting activity unless this is an external assignment
      if (! mRequestor.getAuthentication().isExternalAssignment()) {
        // Without an activity or stream, the operator's starting activity runs on the pyPortal
        // page; external assignments skip this. The default is Data-Portal.Show.
        String defaultActClass = "Data-Portal";
        String defaultActName = "Show";
        String startingActivity = mRequestor.getRequestorPage().getString("pyOperatorStartingActivity");
        // "Start" and ".Start" both run Start on @baseclass, while "MyClass.Start" runs Start on
        // MyClass. An empty value keeps Data-Portal.Show.
        if (startingActivity.length() > 0) {
          int dotPos = startingActivity.indexOf(".");
          if (dotPos < 0){
            defaultActClass = "@baseclass";
            defaultActName = startingActivity;
          }
          else if (dotPos == 0){
            defaultActClass = "@baseclass";
            defaultActName = startingActivity.substring(1);
          }
          else if (dotPos > 0){
            defaultActClass = startingActivity.substring(0, dotPos);
            defaultActName = startingActivity.substring(dotPos + 1);
          }
        }

        mRequestor.setLastInputForDiagnostic(com.lanritec.belvarex.pub.util.StringUtils.concat(0, "default portal: ", defaultActClass, ".", defaultActName));
        // The primary page is switched to pyPortal, so withLockCleanup and later steps see that
        // page.
        mPrimaryPage = mThread.getPage("pyPortal");
        mThread.appendActivity(1, defaultActClass, defaultActName, mPrimaryPage, paramPage);

        if (oLog.isDebugEnabled()) {
          oLog.debug(com.lanritec.belvarex.pub.util.StringUtils.concat(0, mRemoteClientID, ": Running activity: ", defaultActClass, ".", defaultActName));
        }
      }
    }

    // The trace list is reset and begins with the password-masked query for this interaction.
    mRequestor.clearTraceList();
    mRequestor.addTraceElement(mQueryDataStringForTrace);
  }

  /**
  Run the actual actitivies as a result of the processing
  */
  public void runActivities ()
  {
    // Runs the activities that mapInputData appended to the thread.
    mThread.runActivitiesAlt();
  }

  /**
  After processing, map the result data to where it needs to be returned
  */
  public void mapOutputData ()
  {
    // mExceptionObject is the inherited exception captured during processing; redirects and
    // sign-on errors are left for postLockCleanup.
    if (mExceptionObject != null) {
      if (mExceptionObject instanceof HTTPRedirectException) {
        // If the original request was a POST and there is no indication to the contrary
        //  we preserve post data in the session for later use in the redirected window.
        String sHTTPMethod = (String) mRequestMap.get("method");
        // PreservePost is false only after a login-screen sign-in in handleAuthentication; null
        // means preserve.
        Boolean bPreservePost = (Boolean) mRequestMap.get("PreservePost");

        // For a POST, the merged parameters and post string are stored on the requestor, and their
        // hash code goes onto the redirect. mapInputData checks that value through pzPostData.
        if ( (sHTTPMethod != null) && sHTTPMethod.equals("POST")
          && ((bPreservePost == null) || (bPreservePost == Boolean.TRUE))) {
          // Returning skips building any body; postLockCleanup produces the 303 and Location
          // header from the same exception.
          mRequestor.setPostDataFromRedirect(mMappedQueryData, mPostDataString);
          ((HTTPRedirectException) mExceptionObject).setPostDataParam(mMappedQueryData.hashCode());
        }

        // The redirect itself is produced in post lock cleanup
        return;
      }
      else if (mExceptionObject instanceof com.lanritec.belvarex.pub.context.AuthenticationRequiredException) {
        // Sign-on error.  Do not log as an error.
      }
      else {
        // Other exceptions are logged and rendered as error information. Clearing mExceptionObject
        // then makes postLockCleanup fall back to its aError argument.
        if (mDiagMap == null) {
          mDiagMap = new HashMap();
        }
        mDiagMap.put("UnhandledException", mExceptionObject);

        oLog.error(com.lanritec.belvarex.pub.util.StringUtils.concat(0,
          mRemoteClientID, ": ", mExceptionObject.getClass().getName()), mExceptionObject);

        // The boolean argument is true when the response is a 204; at this point mResultStatus
        // still holds any earlier value.
        mResultMap.put("com.lanritec.web.response.error_information",
          com.lanritec.belvarex.etier.engine.PRDiagnosticStream.prepareStatusInfo(mThread, mDiagMap,
            (mResultStatus == 204)));

        //  Clear out mExceptionObject
        mExceptionObject = null;
      }
    }

    // Determine what to return
    ClipboardPage threadPage = mThread.getThreadPage();

    try {
      // A requestor marked to stop gets a null requestor id in the response; otherwise the id and
      // the static content hash information are returned.
      if (mRequestorPage != null && "true".equalsIgnoreCase(mRequestorPage.getString("pxStopPending"))) {
        // If requestor is marked for stop strip the requestor ID from the result
        mResultMap.put ("com.lanritec.web.response.requestor_id", null);
      }
      else {
        mResultMap.put ("com.lanritec.web.response.requestor_id", mRequestorId);
        mResultMap.put ("com.lanritec.web.session.static_content_hash_info", mRequestor.getAuthorization().getHashInfo());
      }

      // A pending context recalculation answers 302. The location is the context URI plus the
      // request URI with its context path removed, plus the raw query; a context path "/ctx" and
      // request URI "/ctx/srv/A" contribute "/srv/A".
      if (mRequestor.isHTTPContextRecalculationRequired()) {
        String sNewURL = com.lanritec.belvarex.pub.util.StringUtils.concat(0, mRequestorPage.getString("pxReqContextURI"),
          mRequestorPage.getString("pxReqURI").substring(mRequestorPage.getString("pxReqContextPath").length()),
          "?", (mQueryDataOnly != null ?  mQueryDataOnly : ""));

        mRequestor.setRecalculateHTTPContext(false);

        mResultStatus = 302;
        mResultHeaders.put("Location", sNewURL);
      }
      else if (!threadPage.getProperty("pyReturnFile").isEmpty()) {
        // A pyReturnFile value is returned by name with status 200, together with any custom
        // headers.
        String resultFile = threadPage.getString("pyReturnFile");
        mResultMap.put ("com.lanritec.web.response.return_file", resultFile);
        mResultStatus = 200;
        returnCustomHeaders();
      }
      else if (!threadPage.getProperty("pyXMLStream").isEmpty()) {
        // Check for a file download header, otherwise return the stream
        ClipboardProperty filename = null;
        // A FileDownload response header turns pyXMLStream into a file download. The property is
        // removed first, so it is not also sent as a header.
        if ((filename = mRequestorPage.getIfPresent(".pyHTTPResponseHeaders.FileDownload")) != null) {
          String fileResult = filename.getStringValue();
          filename.removeFromClipboard();
          if (oLog.isDebugEnabled()) {
            oLog.debug(com.lanritec.belvarex.pub.util.StringUtils.concat(0, mRemoteClientID, ": Returning file: ", fileResult, "."));
          }
          returnFile(fileResult);
        }
        else {
          if (oLog.isDebugEnabled()) {
            oLog.debug(com.lanritec.belvarex.pub.util.StringUtils.concat(0, mRemoteClientID, ": Returning pyXMLStream from pxThread."));
          }
          // A stream beginning with "<?xml", ignoring case, is returned as text/xml; anything else
          // as HTML.
          String xmlResult = threadPage.getString("pyXMLStream");
          // Return xml instead of HTML if the stream is XML:
          if (xmlResult.regionMatches(true, 0, "<?xml", 0, 5))
            returnXML(xmlResult);
          else
            returnHTML(xmlResult);
        }
      }
      else if (mRequestorPage.containsKey("pyFileDownload")) {
        if (oLog.isDebugEnabled()) {
          oLog.debug(com.lanritec.belvarex.pub.util.StringUtils.concat(0, mRemoteClientID, ": Returning pyFileDownload from pxRequestor."));
        }
        // pyFileDownload on the requestor page is checked after the thread-page outputs.
        String fileResult = mRequestorPage.getString("pyFileDownload");
        returnFile(fileResult);
      }
      else {
        // The default is the HTML frame built from the thread's HTML stream.
        returnHTMLFrame();
      }
    }
    finally {
      // The output properties are removed even when building the response fails, so they cannot
      // leak into the next interaction.
      mRequestorPage.remove("pyFileDownload");
      threadPage.remove("pyXMLStream");
      threadPage.remove("pyReturnFile");
    }

    // A .pyHttpCompression value on the requestor page overrides the inherited useCompression
    // default; when it is absent, the default applies.
    String requestedCompression = "";

    if (mRequestorPage != null) {
      requestedCompression = mRequestorPage.getStringIfPresent(".pyHttpCompression");
    }

    boolean usingCompression = (requestedCompression == null) ?
      useCompression : FUAUtil.parseBoolean(requestedCompression);

    mResultMap.put ("com.lanritec.web.response.use_compression", usingCompression);

    // Persist the requestor at the end of the interaction if so configured
    if (sPersistRequestor.equalsIgnoreCase("AtInteractionEnd") || sPersistRequestor.equalsIgnoreCase("UseHttpSession")) {
      // When persistence uses the HTTP session, the requestor id is also returned for storage in
      // the session.
      if (sPersistRequestor.equalsIgnoreCase("UseHttpSession") && (mRequestor != null)) {
        mResultMap.put("com.lanritec.web.response.session_to_session", mRequestor.getId());
      }

      ((com.lanritec.belvarex.engine.pal.PALCount)mPAL.getStatVal(
        com.lanritec.belvarex.engine.pal.PALStatistic.oSavedContextAfterInteractionCount)).increment();

      // The requestor is passivated to the database inside a timer, which is stopped in finally
      // even when passivation fails.
      com.lanritec.belvarex.engine.pal.PALDuration saveTimer =
        (com.lanritec.belvarex.engine.pal.PALDuration) mPAL.getStatVal(com.lanritec.belvarex.engine.pal.PALStatistic.oSavedContextAfterInteractionTime);

      try {
        saveTimer.startTiming();
        com.lanritec.belvarex.engine.context.PRNodeImpl.passivateRequestorToDB(mRequestor, "at interaction end", null); // Passivate to DB
      }
      finally {
        saveTimer.stopTiming();
      }
    }
  }

  /**
  Clean up data after the request is processed, within the lock
  */
  public void withLockCleanup ()
  {
    // Logs the response status and bytes that this interaction produced.
    HTTPLogger.noteResponse(mRequestor,
        mResultStatus,
        mResultBytes);

    // The request timer exists only once withLockSetup has reached the statistics setup.
    if (mRequestTime != null) {
      mRequestTime.stopTiming();

      if (gInteractionTimeAlertEnabled) {
        double currentElapsedIteractionTime = mRequestTime.getTimes().getWallSeconds();
        // The difference in wall seconds is converted to ms. For example, 12.0 s at setup and 13.5
        // s now gives 1500 ms, which exceeds the default threshold of 1000.
        double interactionTimeDelta = (currentElapsedIteractionTime - mInitialInteractionElapsed)*1000.0; // In ms.

        if (interactionTimeDelta > gInteractionTimeAlertWarnMS) {
          com.lanritec.belvarex.engine.pal.PALCount javaAssemblyCount = (com.lanritec.belvarex.engine.pal.PALCount) mPAL.getStatVal(com.lanritec.belvarex.engine.pal.PALStatistic.oJavaAssembleCount);
          int finalAssemblyCount = javaAssemblyCount.getCount();
          int javaAssemblyDelta = (finalAssemblyCount - mInitialJavaAssemblyCount);

          // With exclusion on, an interaction during which the Java assembly count rose raises no
          // alert.
          if ((javaAssemblyDelta == 0) || (! gInteractionTimeAlertExcludeAssembly)) {
            NumberFormat nf = NumberFormat.getInstance();
            nf.setMaximumFractionDigits(3);
            nf.setGroupingUsed(false);

            // Only log the activity if assembly didn't occur in this interaction OR if we're not excluding on assembly
            String reqProcessingIndicator = "pyActivity";
            // The alert names pyActivity from the request parameters, or pyStream when pyActivity
            // is absent or empty.
            String reqProcessing = (String) mMappedQueryData.get(reqProcessingIndicator);
            if ((reqProcessing == null) || reqProcessing.equals("")) {
              reqProcessingIndicator = "pyStream";
              reqProcessing = (String) mMappedQueryData.get(reqProcessingIndicator);
            }

            String processing = "";
            if ((reqProcessing != null) && ! reqProcessing.equals("")) {
              processing = com.lanritec.belvarex.pub.util.StringUtils.concat(0, reqProcessingIndicator, "=", reqProcessing);
            }

            // The alert message carries the threshold, the measured time to three decimals without
            // grouping, and the request URL with the processing parameter.
            oLog.alert(new com.lanritec.belvarex.priv.util.LogMessage("PEGA0001", com.lanritec.belvarex.pub.util.StringUtils.concat(0, "HTTP interaction has exceeded the elapsed time alert threshold of ",
              String.valueOf(gInteractionTimeAlertWarnMS), " ms: ", nf.format(interactionTimeDelta),
              " ms. request: ", mRequestMap.get("requestURL"), "?", processing), (long)interactionTimeDelta, gInteractionTimeAlertWarnMS)); // Alert!
          }
        }
      }
    }

    // Output bytes are counted only when a body was built.
    if ((mPAL != null) && (mResultBytes != null)) {
      ((com.lanritec.belvarex.engine.pal.PALCount)mPAL.getStatVal(
        com.lanritec.belvarex.engine.pal.PALStatistic.oBytesOutput)).add(mResultBytes.length);
    }

    if (mRequestor != null) {
      mRequestor.clearWasRestoredFromPassivatedData();
      PRThread rThread = mRequestor.getThread();
      if( rThread != null) {
        rThread.resetRuleImpl();
      }

      // Per-interaction requestor caches are invalidated and a usage snapshot is taken when one is
      // due.
      mRequestor.getPRC().invalidate();

      if( mRequestor.isUsageSnapshotRequired()){
        mRequestor.takeUsageSnapshot("INTERVAL");
      }

      // Primary pages whose names start with defaultPrimary are temporary for the interaction and
      // are removed from the thread.
      if (mPrimaryPage != null) {
        String primaryPageName = mPrimaryPage.getName();
        if(primaryPageName.startsWith("defaultPrimary")){
          mThread.removePage(primaryPageName);
        }
      }

      if (mRequestorPage != null) {
        // The servlet request entry is removed from the requestor page before the stop and timeout
        // checks.
        mRequestorPage.remove("pxHTTPServletRequest");

        // Check to see if the requestor is pending stop or timeout.
        boolean stopPending = "true".equalsIgnoreCase(mRequestorPage.getString("pxStopPending"));
        // Only a requestor that is neither stopping nor timing out refreshes its authentication
        // timeout.
        boolean timeoutPending = "true".equalsIgnoreCase(mRequestorPage.getString("pxTimeoutPending"));

        if (!stopPending && !timeoutPending) {
          mRequestor.addTraceElement("Http input processing complete");

          // Refresh the authentication timeout
          Authentication auth = mRequestor.getAuthentication();
          if (auth.isAuthenticated()) {
            auth.setTimeout();
          }
        }
        else if (stopPending) {
          // If requestor is marked for stop strip the requestor ID from the result
          mResultMap.put ("com.lanritec.web.response.requestor_id", null);
          // A requestor marked to stop loses both its requestor id and its session link in the
          // response.
          mResultMap.put ("com.lanritec.web.response.session_to_session", "com.lanritec.web.response.session_to_session_clear");
        }
      }

      // Detaches the thread that establishRuntimeContext assigned to the requestor.
      mRequestor.clearProcessingThread();
    }

    // Removes the keys this request added; invoke clears the rest of the log context afterwards.
    LogContext.remove("userid");
    LogContext.remove("RequestorId");
    LogContext.remove("InteractionNumber");
  }

  /**
  Clean up data that needs to be after we unlock the requestor, i.e. if an exception was thrown while inside the requestor lock
  @param aError an optional exception object that was thrown while inside the requestor lock
  */
  public void postLockCleanup (Throwable aError)
  {
    // An exception still held in mExceptionObject takes precedence over the one passed in;
    // mapOutputData clears that field when it has already reported it.
    Throwable ex = (mExceptionObject == null) ? aError : mExceptionObject;

    // -1 means no forced status; only a value of 0 or more is written to the result map.
    int forceResultStatus = -1;
    String forceMessage = null;

    if (ex != null) {
      // Switch off the types of exception we expect
      if (ex instanceof HttpServiceProcessingException) {
        // The exception's status code and message become the forced error response. Session
        // invalidation clears the requestor id and session link, as for the failure in
        // findRequestor.
        HttpServiceProcessingException hex = (HttpServiceProcessingException) ex;
        forceResultStatus = hex.getStatusCode();
        forceMessage = hex.getMessage();
        if (hex.getInvalidateSession()) {
          mResultMap.put ("com.lanritec.web.response.requestor_id", null);
          mResultMap.put ("com.lanritec.web.response.session_to_session", "com.lanritec.web.response.session_to_session_clear");
        }
        oLog.warn("Returning HTTP processing exception", hex);
      }
      else if (ex instanceof com.lanritec.belvarex.priv.web.HTTPOperationException) {
        com.lanritec.belvarex.priv.web.HTTPOperationException hex = (com.lanritec.belvarex.priv.web.HTTPOperationException) ex;
        forceResultStatus = hex.getStatusCode();
        forceMessage = hex.getErrorMessage();
        oLog.warn(com.lanritec.belvarex.pub.util.StringUtils.concat(0, "Returning HTTP Operation Error: ", forceMessage), hex);
      }
      else if (ex instanceof com.lanritec.belvarex.priv.context.HTTPRedirectException) {
        // Redirects answer 303 with the target in Location and no body, whatever a return method
        // set earlier.
        HTTPRedirectException hrEx = (HTTPRedirectException) ex;

        mResultStatus = 303;
        mResultHeaders.put("Location", hrEx.getRedirectLocation());
        mResultBytes = null;
      }
      else if (ex instanceof com.lanritec.belvarex.pub.context.AuthenticationRequiredException) {
        // A sign-on error answers 401 with a Basic challenge. The realm is the server name plus "
        // at " plus the current time in hex, so it differs between responses; "(BelvaRex)" is used
        // when the server name is unknown.
        forceResultStatus = -1;
        mResultStatus = 401;
        StringBuffer sb = StringBufferFactory.acquire(128);
        String serverName = "(BelvaRex)";
        if (mRequestMap != null) {
          String server = (String) mRequestMap.get("serverName");
          if (server != null) {
            serverName = server;
          }
        }
        // A 401 response carries a WWW-Authenticate header with a challenge for the requested resource.
        sb.append("Basic realm=\"").append(serverName).append(" at ").append(Long.toHexString(System.currentTimeMillis())).append("\"");

        mResultHeaders.put("WWW-Authenticate", StringBufferFactory.exchangeForString(sb));
        mResultBytes = null;
      }
      else if ((Object) ex instanceof com.lanritec.belvarex.pub.context.AbandonProcessingException) {
        // Processing was abandoned and already handled.  No-op.
      }
      else if (ex instanceof PRSecurityException) {
        // Handle security exceptions; may have already been handled elsewhere
        if ((mDiagMap == null) || (! mDiagMap.containsKey("SecurityException"))) {
          // Security exceptions are rendered only when handleAuthentication has not already
          // recorded one under SecurityException.
          if (mDiagMap == null) {
            mDiagMap = new HashMap();
          }
          mDiagMap.put("SecurityException",  ex);
          mResultMap.put ("com.lanritec.web.response.error_information",
            com.lanritec.belvarex.etier.engine.PRDiagnosticStream.prepareStatusInfo(null, mDiagMap, false));
        }
      }
      else {
        // Any other exception is logged and rendered under UnhandledException, with no thread.
        oLog.error(com.lanritec.belvarex.pub.util.StringUtils.concat(0, mRemoteClientID, ": ", ex.getClass().getName()), ex);
        if (mDiagMap == null) {
          mDiagMap = new HashMap();
        }
        mDiagMap.put("UnhandledException", ex);
        mResultMap.put ("com.lanritec.web.response.error_information",
          com.lanritec.belvarex.etier.engine.PRDiagnosticStream.prepareStatusInfo(null, mDiagMap,false));
      }
    }

    if (forceResultStatus >= 0) {
      mResultMap.put ("com.lanritec.web.response.force_error_http_status", com.lanritec.belvarex.priv.util.IntegerPool.get(forceResultStatus));
    }

    if (forceMessage != null) {
      mResultMap.put ("com.lanritec.web.response.force_error_message", forceMessage);
    }

    // These final entries are always written; when no branch set a body, mResultBytes is still
    // null.
    mResultMap.put ("com.lanritec.web.response.http_status", com.lanritec.belvarex.priv.util.IntegerPool.get(mResultStatus));
    mResultMap.put ("com.lanritec.web.response.headers", mResultHeaders);
    mResultMap.put ("com.lanritec.web.response.result_bytes", mResultBytes);
  }

  /**
   * Creates mDiagMap on first use, which also makes returnHTMLFrame skip the frame stream.
   */
  private void setDiagnosticValue (String aKey, Object aValue)
  {
    if (mDiagMap == null) {
      mDiagMap = new HashMap();
    }
    mDiagMap.put(aKey, aValue);
  }

  /**
   * Copies properties of the requestor's pyHTTPResponseHeaders page into response headers. Known
   * names are rewritten, so "cacheControl" set to "no-cache" becomes "Cache-Control: no-cache",
   * and other names pass through unchanged. Copied properties are removed from the page so they
   * apply to one response only.
   */
  private void returnCustomHeaders ()
  {
    if (mRequestorPage != null) {
      ClipboardPage headers = mRequestorPage.getPage("pyHTTPResponseHeaders");
      if (headers != null) {
        ArrayList removalList = new ArrayList();

        Collection values = headers.values();

        Iterator propIter = values.iterator();
        while (propIter.hasNext()) {
          ClipboardProperty header = (ClipboardProperty) propIter.next();

          String name = header.getName();
          String value = null;

          try {
            value = header.getStringValue();
          }
          catch (WrongModeException ex) {
            // A property that cannot be read as a string is dropped from the page without becoming
            // a header.
            removalList.add(name);
            continue;
          }

          String headerName = name;
          if ("contentType".equals(name)) {
            headerName = "Content-Type";
          }
          else if ("ContentDisposition".equals(name)) {
            headerName = "Content-Disposition";
          }
          else if ("cacheControl".equals(name)) {
            headerName = "Cache-Control";
          }
          else if ("ETag".equals(name)) {
            headerName = "ETag";
          }
          else if (name.equals("LastModified")) {
            headerName = "Last-Modified";
          }
          else if ("pxResultStatus".equals(name)) {
            // pxResultStatus sets the response status instead of a header; a non-numeric value
            // gives 500 and an empty value leaves the status unchanged.
            headerName = "";

            if (value.length() > 0) {
              try {
                mResultStatus = Integer.parseInt(value);
              }
              catch (NumberFormatException ex) {
                mResultStatus = 500;
              }
            }
          }

          // pxObjClass is neither sent nor removed, so the headers page keeps its class.
          if (!"pxObjClass".equals(name)) {
            if (oLog.isDebugEnabled() && headerName.length() > 0) {
              oLog.debug(com.lanritec.belvarex.pub.util.StringUtils.concat(0, "Adding HTTP header = ",
                headerName, ": ", value));
            }

            if (headerName.length() > 0) {
              mResultHeaders.put(headerName, value);
            }

            removalList.add(name);
          }
        }

        // Removal happens after iteration so that the page's values collection is not modified
        // while it is being iterated.
        Iterator nameIter = removalList.iterator();
        while (nameIter.hasNext()) {
          headers.remove(nameIter.next());
        }
      }
    }
  }

  /**
   * Prepares a file download by name; the body is not read here, and the file name is handed on in
   * the result map.
   */
  private void returnFile (String aResult)
  {
    if (oLog.isDebugEnabled()) {
      oLog.debug(com.lanritec.belvarex.pub.util.StringUtils.concat(0, "Returning file to client: ", aResult));
    }
    String extType = "*"; // default
    String ext = null;
    int pos = aResult.lastIndexOf(".");
    if (pos > -1) {
      ext = aResult.substring(pos + 1);
      if ("doc".equals(ext) || "txt".equals(ext) || "rtf".equals(ext) || "pdf".equals(ext)) {
        extType = ext;
      }
    }
    mResultStatus = 200;
    mResultMap.put ("com.lanritec.web.response.content_type", new StringBuffer("application/").append(extType).toString());

    // A fixed Expires value in the past, so the download is treated as already expired.
    mResultHeaders.put("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");

    // Return custom headers (if any)
    returnCustomHeaders();

    // Without a custom Content-Disposition, the file name after the last "/" is used as the
    // attachment name; "/out/report.pdf" gives filename="report.pdf".
    if (! mResultHeaders.containsKey("Content-Disposition")) {
      int idx = aResult.lastIndexOf('/') + 1;
      mResultHeaders.put("Content-Disposition",
        com.lanritec.belvarex.pub.util.StringUtils.concat(0, "attachment;filename=\"", aResult.substring(idx), "\""));
    }

    if (! mResultHeaders.containsKey("pxHandler")) {
      mResultHeaders.put("pxHandler", "File Download");
    }

    mResultMap.put ("com.lanritec.web.response.download_file", aResult);

    if (mRequestor != null) {
      // The file's length is read only for the request trace entry.
      com.lanritec.belvarex.pub.util.PRFile download = new com.lanritec.belvarex.pub.util.PRFile(aResult);
      mRequestor.addTraceElement(aResult);
      mRequestor.addRRTraceElement((int)download.length(), aResult);
    }
  }

  private void returnHTMLFrame()
  {
    String result = null;

    // The frame stream is used only when there are no diagnostics, or when the only reason for
    // diagnostics includes loginError. Otherwise result stays null and returnHTML treats the body
    // as empty.
    if ( ((mDiagMap == null) || mDiagMap.containsKey("loginError")) && (mThread != null)) {
      // For a successful status, add to the frame.
      String frameName;
      ClipboardPage threadPage = mThread.getThreadPage();
      frameName = threadPage.getString("pyHTMLFrame");
      if ( (frameName == null) || (frameName.length() == 0)) {
        if (oLog.isDebugEnabled()) {
          oLog.debug(com.lanritec.belvarex.pub.util.StringUtils.concat(0, "pyHTMLFrame not specified, defaulting to ", sDefaultFrame));
        }
        frameName = sDefaultFrame;
      }

      // The stream is removed from the thread page after reading and saved as the data of the
      // chosen frame.
      result = threadPage.getString("pxHTMLStream");
      threadPage.remove("pxHTMLStream");
      mThread.saveFrameData(frameName, result);
    }

    returnHTML(result);
  }

  private void returnHTML (String aResult)
  {
    // By default, we'll do all the header manipulation prior to rendering HTML
    boolean bApplyCustomHeaders = true;
    // Status 200 and the HTML content type are set first; an empty body may change the status
    // below.
    mResultStatus = 200;
    mResultMap.put ("com.lanritec.web.response.content_type", "text/html;charset=UTF-8");

    // Handle an empty result
    if ( (aResult == null) || (aResult.length() == 0)) {
      // Use the default - based on whether or not anyone returned error information
      int nStatusCode = -1;
      // Looks for an explicit pxResultStatus on the response headers page; a missing, empty or
      // non-numeric value leaves -1.
      boolean bHasNonGoodStatus = false;
      if (mRequestorPage != null) {
        ClipboardPage cpResponseHeaders = mRequestorPage.getPage("pyHTTPResponseHeaders");
        if (cpResponseHeaders != null) {
          String sValue = cpResponseHeaders.getString("pxResultStatus");
          if (sValue.length() > 0) {
            try {
              nStatusCode = Integer.parseInt(sValue);
            }
            catch (NumberFormatException nfEx) {
              nStatusCode = -1;
            }
          }
        }
      }

      if (mThread != null) {
        ClipboardPage cpThread = mThread.getThreadPage();
        if (cpThread != null) {
          // A method status that does not start with "good", ignoring case, counts as a failure.
          bHasNonGoodStatus = (! cpThread.getString("pxMethodStatus").toLowerCase().startsWith("good"));
        }
      }

      // With an empty body, a failure status or the absence of any explicit status adds error
      // information. Without a failure and without a status, the response becomes 204 and custom
      // headers are skipped. With an explicit status and a good method status, nothing is added.
      if (bHasNonGoodStatus || (nStatusCode == -1)) {
        // With a non-good status or no explicit status code and an empty stream, return status information
        if (! bHasNonGoodStatus && (nStatusCode == -1)) {
          // Special case, we have no errors and no explicit status, so return 204
          mResultStatus = 204;
          bApplyCustomHeaders = false;
        }

        mResultMap.put ("com.lanritec.web.response.error_information",
          com.lanritec.belvarex.etier.engine.PRDiagnosticStream.prepareStatusInfo(mThread, mDiagMap,
            (mResultStatus == 204)));
      }
    }

    // Return custom headers (if any)
    if (bApplyCustomHeaders) {
      returnCustomHeaders();
    }

    if (oLog.isDebugEnabled()) {
      oLog.debug(com.lanritec.belvarex.pub.util.StringUtils.concat(0, "Returning HTML to client: ", aResult));
    }

    // The body is encoded as UTF-8, and its encoded length goes to the request trace.
    int actualLen = returnOutputBytes(aResult);
    if (mRequestor != null) {
      mRequestor.addTraceElement(aResult);
      mRequestor.addRRTraceElement(actualLen, aResult);
    }
  }

  private void returnXML (String aResult)
  {
    if (oLog.isDebugEnabled()) {
      oLog.debug(com.lanritec.belvarex.pub.util.StringUtils.concat(0, "Returning XML to client: ", aResult));
    }

    // Like returnHTML, but with an XML content type and no handling of empty bodies.
    mResultStatus = 200;
    mResultMap.put ("com.lanritec.web.response.content_type", "text/xml;charset=UTF-8");

    // Return custom headers (if any)
    returnCustomHeaders();
    int actualLen = returnOutputBytes(aResult);
    if (mRequestor != null) {
      mRequestor.addTraceElement(aResult);
      mRequestor.addRRTraceElement(actualLen, aResult);
    }
  }

  private int returnOutputBytes (String aResult)
  {
    // A null string gives null bytes and a length of 0; an encoding failure is logged and also
    // returns 0 unless bytes were already set.
    int actualLen = 0;
    try {
      if (aResult == null) {
        mResultBytes = null;
      }
      else {
        mResultBytes = aResult.getBytes("UTF-8");
      }
    }
    catch (java.io.UnsupportedEncodingException uee) {
      oLog.error("Cannot encode output for return to client.", uee);
    }
    if (mResultBytes != null) {
      actualLen = mResultBytes.length;
    }
    return actualLen;
  }

  /**
   * Reads Basic credentials from the Authorization header for the authentication code. It returns
   * a map with UserIdentifier and Password, or null when the header is absent or not of type
   * Basic.
   */
  public Map getInterfaceCredentials ()
  {
    // Do what's needed to get the user ID & password
    String sAuthHeader = getRequestHeader ("authorization"); //  should be "Basic " + Base64.encode(username + ':' + password)
    if (sAuthHeader != null) {
      if (oLog.isDebugEnabled()) {
        oLog.debug("Encoded authorization header received");
      }
      // The header is split on whitespace; the first token must be exactly "Basic", with that
      // case, and the second is the encoded value.
      StringTokenizer tok = new StringTokenizer(sAuthHeader);
      String type = tok.hasMoreElements() ? (String) tok.nextToken() : null;
      String cookie = tok.hasMoreElements() ? (String) tok.nextToken() : null;
      if ("Basic".equals(type) && cookie != null) {
        try {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          ByteArrayInputStream bais = new ByteArrayInputStream(cookie.getBytes());

          // The encoded value is decoded in 4096-byte reads and converted to a string with the
          // platform default charset.
          InputStream is = Base64Util.decode(bais);
          byte[] buffer = new byte[4096];
          int len; // number of actually read bytes
          while ((len = is.read(buffer)) != -1) {
            baos.write(buffer, 0, len);
          }
          is.close();
          cookie = baos.toString();
        }
        catch (Exception e) {
          oLog.error("Exception decoding authorization data", e);
          // A decoding failure yields ":", which gives an empty user name and an empty password.
          cookie = ":";
        }
        // Splits at the first colon only, so "user1:pa:ss" gives user "user1" and password
        // "pa:ss"; without a colon the whole value is the user name and the password is "".
        int sep = cookie.indexOf(':');
        String username = (sep >= 0) ? cookie.substring(0, sep) : cookie;
        String password = (sep >= 0) ? cookie.substring(sep + 1) : "";
        HashMap hmValues = new HashMap();
        hmValues.put("UserIdentifier", username);
        hmValues.put("Password", password);
        return hmValues;
      }
    }
    // Also reached when the header is present but not Basic, or when the encoded part is missing.
    return null;
  }

  public String getQueryString ()
  {
    // Returns the merged query and form data; after a login-screen sign-in this is "".
    return mQueryDataString;
  }

  /**
   establish the runtime context based on the data given in the URL
  */
  private void establishRuntimeContext ()
  {
    // If needed, create a new thread, persist threads, handle errors in the parameter set
    String sPathInfo = (String) mRequestorDataMap.get("pxReqPathInfoReal");
    // Assigns the thread and access group named by the request path, or throws. Only a valid path
    // whose access group can be activated returns normally; every other case throws
    // HTTPRedirectException to a defaulted URL, IllegalStateException or PRSecurityException.
    String sUseThreadName = "STANDARD";
    String sUseAccessGroup = ContextMap.getString(mRequestor.getAuthorization().getCurrentAccessGroup());
    boolean bUseQueryParameters = true;

    boolean bRedirectNeeded = false;

    // The expected path form is "/<accessGroup>/!<thread>". For "/AG1/!T1": nAGStart is 0, nAGEnd
    // is 4, and the character at 5 is '!', so the access group is "AG1" and the thread is "T1".
    if ( (sPathInfo != null) && (! sPathInfo.equals(""))) {
      // Use the URL-specified context for setup.
      // All data from pxReqPathInfo beyond the servlet name is part of the AccessGroup
      //  and Thread Name.  Since we need to parse carefully with content from both, use
      //  not only slashes to break it up, but also our "/!" special identifier for the thread
      int nAGStart = sPathInfo.indexOf('/');
      // A path without any "/" is rejected outright rather than redirected.
      if (nAGStart == -1) {
        throw new IllegalStateException("No start to path information");
      }

      int nAGEnd = sPathInfo.indexOf("/!", nAGStart + 1);
      if (    (nAGStart == 0)
           && (nAGEnd != nAGStart)
           && (nAGEnd != -1)
           && (nAGEnd + 1 != sPathInfo.length())
           && (sPathInfo.charAt(nAGEnd + 1) == '!')) {
        // We have a valid indicator of an Access Group at this point, and from that, an available thread name.
        //  A wild card in the access group truncates it and requires a redirect.

        sUseAccessGroup = sPathInfo.substring(nAGStart + 1, nAGEnd);
        // A wildcard before the last character truncates the group after the "*" and forces a
        // redirect; "AB*CD" becomes "AB*", while "AB*" stays as it is without a redirect.
        int idx = sUseAccessGroup.indexOf("*");
        if (idx >= 0 && idx < sUseAccessGroup.length()-1) {
          sUseAccessGroup = sUseAccessGroup.substring(0, idx+1);
          bRedirectNeeded = true;
        }
        // Keeps the access group taken from the path for getAccessGroupHash.
        mAccessGroupHash = sUseAccessGroup;
        String sThreadName = sPathInfo.substring(nAGEnd + 2);

        // Thread names equal to "_new" or ending in "_new" never switch to an existing thread;
        // they lead to a redirect with a fresh name below.
        if ( (! bRedirectNeeded) && (! sThreadName.equals("_new")) && (! sThreadName.endsWith("_new"))) {
          // Switch to thread sThreadName with an access context of sAccessGroup
          sUseThreadName = sThreadName;

          // An invalid access group falls through to a redirect that uses the requestor's current
          // access group.
          if (mRequestor.getAuthorization().isValidAccessGroup(ContextMap.getAccessGroup(sUseAccessGroup))) {

            // The named thread is fetched or created, marked as used and made the requestor's
            // processing thread before the access group switch.
            mThread = (com.lanritec.belvarex.engine.context.PRThreadImpl)mRequestor.getOrCreateThread(sThreadName);

            // Mark the thread as used
            mThread.getThreadPage().putString(".pyThreadUse", "");

            mRequestor.setProcessingThread(mThread);

            // Set the access group this Requestor is logging into
            try {
              // A successful switch is the only normal return; a refused switch falls through to
              // the redirect.
              if (mRequestor.getAuthorization().setActiveAccessGroup(mThread, ContextMap.getAccessGroup(sUseAccessGroup))) {
                // Return if success, otherwise redirect below
                return;
              }
            }
            catch (com.lanritec.belvarex.pub.context.InvalidLocaleException ilEx) {
              // Locale, ruleset and configuration failures during the switch are all reported as a
              // PRSecurityException naming the access group.
              throw new PRSecurityException(com.lanritec.belvarex.pub.util.StringUtils.concat(0,
                "Unable to switch to application ", sUseAccessGroup), ilEx);
            }
            catch (com.lanritec.belvarex.pub.database.BadRulesetException brsEx) {
              throw new PRSecurityException(com.lanritec.belvarex.pub.util.StringUtils.concat(0,
                "Unable to switch to application ", sUseAccessGroup), brsEx);
            }
            catch (com.lanritec.belvarex.pub.context.InvalidConfigurationException icEx) {
              throw new PRSecurityException(com.lanritec.belvarex.pub.util.StringUtils.concat(0,
                "Unable to switch to application ", sUseAccessGroup), icEx);
            }
          }

          // Resort to the current access group for the redirect below
          sUseAccessGroup = ContextMap.getString(mRequestor.getAuthorization().getCurrentAccessGroup());
        }

        // "_new" requests a unique thread name. Query parameters carry over only for exactly
        // "_new", so "T1_new" redirects without them.
        if (sThreadName.equals("_new") || sThreadName.endsWith("_new")) {
          sUseThreadName = mRequestor.getUniqueThreadName();
          bUseQueryParameters = sThreadName.equals("_new");
        }
      }
    }

    // Other null cases to default a context URI, access group, and thread name; also switch to a new unique thread
    String sRequestContextURI = com.lanritec.belvarex.pub.util.StringUtils.concat(0, mRequestorDataMap.get("pxReqContextURI"), "/", mRequestorDataMap.get("pxReqServletNameReal"));
    // The redirect target is built from the requestor's context URI and servlet name; an empty
    // result is rejected.
    if ( (sRequestContextURI == null) || sRequestContextURI.trim().equals("") ) {
      throw new IllegalStateException("Unknown/Unspecified HTTP Context for Requestor");
    }

    // The access group and thread name must be non-blank; by default they are the current access
    // group and STANDARD.
    if ( (sUseAccessGroup == null) || sUseAccessGroup.trim().equals("")) {
      throw new IllegalStateException("Unknown/Unspecified Access Group for Requestor");
    }

    if ( (sUseThreadName == null) || sUseThreadName.trim().equals("") ) {
      throw new IllegalStateException("Unknown/Unspecified Thread Name for Requestor");
    }

    // throw a redirect with the defaulted values
    String sNewURL = com.lanritec.belvarex.pub.util.StringUtils.concat(0, sRequestContextURI, "/",
      com.lanritec.belvarex.pub.util.StringUtils.encodeURL(sUseAccessGroup), "/!", sUseThreadName,
      new StringBuffer("?").append(bUseQueryParameters ? getQueryString() : "").toString());

    // Logs the original path and the new URL whenever a redirect is built.
    if (oLog.isWarnEnabled()) {
      oLog.warn(new StringBuffer("Redirecting due to problematic context url\n").append("from: ")
        .append(sPathInfo).append("\n  to: ").append(sNewURL).toString());
    }

    // External assignments get a pzSUS token appended, computed over the request URI plus the same
    // query part.
    if (mRequestor.getAuthentication().isExternalAssignment()) {
      // Append on a token
      // Regenerate the URL used without tokenized QS or pathInfo
      String relURL = com.lanritec.belvarex.pub.util.StringUtils.concat(0, mRequestorPage.getString("pxReqURI"),
        new StringBuffer("?").append(bUseQueryParameters ? getQueryString() : "").toString());
      String token = com.lanritec.belvarex.authentication.AuthenticationUtil.generateExternalAssignmentToken(mRequestor, relURL);
      if (token != null) {
        sNewURL = com.lanritec.belvarex.pub.util.StringUtils.concat(0, sNewURL, "&pzSUS=", token);
      }
    }

    // postLockCleanup turns this exception into a 303 with the URL in Location.
    throw new HTTPRedirectException(sNewURL);
  }

  /**
  Set an input parameter for the request.
  */
  public void setRequestParameter (String aName, String aValue)
  {
    // Writes into the merged parameter map, so later lookups through getRequestParameter and input
    // mapping see the value.
    mMappedQueryData.put(aName, aValue);
  }

  /**
   * Filled lazily by the static initializer and the logger setup through classForName.
   */
  static Class httpAPIClass;

  /**
   * Converts the checked lookup failure into a NoClassDefFoundError carrying the same message.
   */
  static Class classForName (String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException cnfEx) {
      throw new NoClassDefFoundError(cnfEx.getMessage());
    }
  }

  /**
  * Replace the password parameter value in the query string.
  * @param aQueryString - the query string to protect
  * @param aLCQueryString - the lowercased query string
  */
  private String removePasswordFromQueryString( String aQueryString, String aLCQueryString ) {
    // Masks only the first password parameter. A null query gives null; otherwise the value up to
    // the next "&" is replaced, or the rest of the string when no "&" follows. For example,
    // "&a=1&password=x" gives "&a=1&password=[password removed]".
    if (aQueryString == null) return null;

    // Use lowercased value to search
    int pos = aLCQueryString.indexOf("&password=");
    if (pos > -1) {
      int ePos = aLCQueryString.indexOf("&", pos+10);
      if (ePos > -1) {
        return com.lanritec.belvarex.pub.util.StringUtils.concat(0, aQueryString.substring(0, pos+10), "[password removed]", aQueryString.substring(ePos));
      }
      else {
        return com.lanritec.belvarex.pub.util.StringUtils.concat(0, aQueryString.substring(0, pos+10), "[password removed]");
      }
    }
    else {
      return aQueryString;
    }
  }

  /**
  * Get the access group taken from the request path.
  */
  public String getAccessGroupHash() {
    // The access group taken from the request path; it is set only when establishRuntimeContext
    // parsed a valid path.
    return mAccessGroupHash;
  }

  /**
  * Get a facade over the request data and the mapped query data.
  */
  public RequestFacade getRequestFacade() {
    // Both maps are cast to HashMap; mMappedQueryData is always created as a HashMap in this code,
    // and the request map must be one as supplied by the caller.
    return new RequestFacade((java.util.HashMap)mRequestMap,(java.util.HashMap)mMappedQueryData);
  }

}
