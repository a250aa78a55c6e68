/*
 * Adapts one HTTP interaction, delivered as a map of request fields, to the engine's requestor and
 * thread model, and answers with a map of response fields keyed by com.lanritec.web.response.*.
 * invoke stores the request map and runs the inherited processRequest. The public phase methods
 * then do the work: merge query and non-XML post data into one parameter map, find or create the
 * requestor, authenticate, pick the thread and access group from the path info (redirecting when
 * they do not fit), queue an activity or stream, and turn the thread's output into status, headers
 * and bytes. Per-request state sits in instance fields that cleanForReuse resets so a pooled
 * instance can serve another request, while statics hold settings read once at class load and a
 * bounded map of replaced requestor ids. setRequestMap must run before anything that reads
 * mMappedQueryData, and withLockSetup creates the mDefaultPage that handleAuthentication and
 * mapInputData write into.
 */
package com.lanritec.belvarex.session.internal.engineinterface.service;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.session.internal.mgmt.authentication.Authentication;
import com.lanritec.belvarex.session.internal.mgmt.authentication.AuthenticationUtil;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticateHTTP;
import com.lanritec.belvarex.session.internal.authorization.AuthorizationUtils;
import com.lanritec.belvarex.session.internal.authorization.ContextMap;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.session.internal.mgmt.PREnvironment;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;
import com.lanritec.belvarex.session.internal.mgmt.PRThreadImpl;
import com.lanritec.belvarex.session.internal.engineinterface.input.HandleInput;
import com.lanritec.belvarex.monitor.external.pal.LUStatistic;
import com.lanritec.belvarex.monitor.external.pal.LUStatisticFactory;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.internal.pal.PALImpl;
import com.lanritec.belvarex.monitor.external.pal.PALStatistic;
import com.lanritec.belvarex.session.internal.mgmt.Executable;
import com.lanritec.belvarex.session.external.engineinterface.service.EngineAPI;
import com.lanritec.belvarex.monitor.external.tracer.TracerSessionRack;
import com.lanritec.belvarex.session.internal.engineinterface.etier.engine.PRDiagnosticStream;
import com.lanritec.belvarex.session.external.engineinterface.etier.engine.WebRequestBase;
import com.lanritec.belvarex.internal.etier.interfaces.EngineServant;
import com.lanritec.belvarex.monitor.external.license.InvocationTracker;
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
import com.lanritec.belvarex.priv.factory.GenericPoolable;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.priv.web.HTTPOperationException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.context.AbandonProcessingException;
import com.lanritec.belvarex.pub.context.AuthenticationRequiredException;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.Base64Util;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.monitor.external.IHTTPLogger;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.mgmt.base.MultiThreadHelper;
import com.lanritec.belvarex.util.IDirectStreamWriter;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.session.internal.authorization.Authorization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * A service component to handle incoming Http requests.
 */

public class HttpAPI extends EngineAPI implements EngineServant, GenericPoolable, IAuthenticateHTTP
{

	/*******************************************************************************/
	/* Engine Interface                                                            */
	/*******************************************************************************/
	public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
	/**
	 * ModuleVersion.register runs during class initialisation, and its return value becomes the
	 * constant.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: HttpAPI.java,v 1.132 2007/05/04 18:55:57 builder Exp $");

	private static final LogHelper oLog = new LogHelper(HttpAPI.class);

	/**
	 * Frame name used by mapInputData when the request carries no pzFromFrame, and by
	 * returnHTMLFrame when the thread page names no pyHTMLFrame.
	 */
	private static final String sDefaultFrame = "STANDARD";

	/**
	 * The three alert settings are read once by pzInitializeSelf, with defaults enabled=true,
	 * excludeAssembly=false and warnMs=1000, and are used only by withLockCleanup.
	 */
	private static boolean gInteractionTimeAlertEnabled;
	private static boolean gInteractionTimeAlertExcludeAssembly;
	private static int gInteractionTimeAlertWarnMS;

	/**
	 * When true, a pzAuth=guest parameter lets an unauthenticated request run its activity or
	 * stream; pzInitializeSelf forces it to true after reading the setting.
	 */
	private static boolean gAuthSupportOldStyleGuestAccess;
	/**
	 * True only when the setting, the system property and a production level of 2 or less all
	 * agree; handleAuthentication then honours the test cookie that chooses the authentication
	 * service.
	 */
	private static boolean gSupportCustomJUnitAuthTesting;

	/**
	 * Raw request fields as the container delivered them (queryString, cookies, headers, method,
	 * serverName and others); invoke adds the caller principal to this map.
	 */
	private Map mRequestMap;
	/**
	 * The URL query string exactly as received, null when there was none; mapOutputData uses it to
	 * rebuild the URL when the HTTP context is recalculated.
	 */
	private String mQueryDataOnly;
	/**
	 * After setRequestMap this is never null: it holds the query string with any non-XML post body
	 * appended after an '&'.
	 */
	private String mQueryDataString = null;
	/**
	 * After setRequestMap this holds only an XML post body; non-XML bodies are merged into the
	 * query and this is set to "". mapInputData may replace it with post data saved across a
	 * redirect.
	 */
	private String mPostDataString = null;
	private byte[] mPostDataBytes = null;
	/**
	 * Copy of mQueryDataString with the value of the first password parameter masked; it is the
	 * only form written to the requestor's trace list.
	 */
	private String mQueryDataStringForTrace = null;
	/**
	 * Parameter name to value, built from the query and the non-XML post body; a post value
	 * replaces a query value of the same name, and a query-string Password holds its base-64
	 * decoded cleartext.
	 */
	private Map mMappedQueryData = null;
	private String mRemoteClientID;
	/**
	 * Response fields that invoke hands back; the phase methods fill it, and postLockCleanup adds
	 * the final status, headers and bytes.
	 */
	private Map mResultMap = null;
	/**
	 * Created lazily; it collects the exceptions and values that
	 * PRDiagnosticStream.prepareStatusInfo turns into the error_information response field.
	 */
	private Map mDiagMap = null;
	private Map mResultHeaders = new HashMap();
	/**
	 * Zero until one of the return methods or a custom pxResultStatus sets it; the direct writer
	 * reports 0 as 200.
	 */
	private int mResultStatus;
	private byte[] mResultBytes;
	/**
	 * Requestor fields that WebRequestBase derives from the request headers; withLockSetup copies
	 * them onto the pxRequestor page, and establishRuntimeContext reads the path info and context
	 * URI from them. The field is never reassigned, so cleanForReuse clears it in place.
	 */
	private Map mRequestorDataMap = new HashMap();
	/**
	 * Parameters that input processing produces, plus values handleAuthentication adds;
	 * mapInputData copies them into the parameter page of the queued activity and reads the final
	 * pyActivity and pyStream from here.
	 */
	private StringMap mDefaultPage = null;
	/**
	 * Wall-clock seconds that the cumulative request-time and assembly-time statistics showed when
	 * the interaction began; withLockCleanup subtracts them to get this interaction's share.
	 */
	private double mInitialInteractionElapsed;
	private double mInitialJavaAssemblyHLElapsed;
	/**
	 * Query and post strings captured before the non-XML body is merged into the query; they feed
	 * the HTTP logger and the query part of redirect URLs.
	 */
	private String mUnmodifiedQueryString = null;
	private String mUnmodifiedPostString = null;
	/**
	 * Access group segment taken from the path info by establishRuntimeContext, cut after a '*'
	 * when one appears.
	 */
	private String mAccessGroupHash = null;

	/**
	 * Set when the authentication times out during this request; getInterfaceCredentials then
	 * returns null, so a Basic header the browser keeps resending cannot log the user straight
	 * back in.
	 */
	private boolean mCredentialsStale = false;
	/**
	 * Both flags are set only through setRedirectRequired; handleAuthentication passes the first
	 * to establishRuntimeContext and empties the query string when the second is false.
	 */
	private boolean mRedirectRequired = false;
	private boolean mPreservePostOnRedirect = true;
	private boolean mPreviouslyTimedOut = false;
	public static final int POOL_DEFAULT_SIZE = 50;
	public static final int POOL_LIMIT_SIZE   = 200;

	// Initialize statics used in processing settings
	static
	{
		// Runs pzInitializeSelf during class loading, so the engine provider and the pxProcess
		// page must be available before this class is first touched.
		pzInitializeSelf();
	}

	/**
	 * Reads the settings into the static flags and registers cleanupInitializations as a shutdown
	 * handler under this method's name; it is public so it can be run again.
	 */
	public static final void pzInitializeSelf ()
	{
		gInteractionTimeAlertEnabled = PREngineProvider.getExec().getSettings().getAsBoolean("alerts/browser/interactionTimeThreshold/enabled", true);
		gInteractionTimeAlertExcludeAssembly = PREngineProvider.getExec().getSettings().getAsBoolean("alerts/browser/interactionTimeThreshold/excludeAssembly", false);
		gInteractionTimeAlertWarnMS = PREngineProvider.getExec().getSettings().getAsInt("alerts/browser/interactionTimeThreshold/warnMs", 1000);

		gAuthSupportOldStyleGuestAccess = PREngineProvider.getExec().getSettings().getAsBoolean("authentication/SupportOldStyleGuestAccess", true);
		gAuthSupportOldStyleGuestAccess = true;				    // so far cannot change

		// custom JUnit authentication testing needs the setting, the system property and a low production level
		boolean junitInSettings = PREngineProvider.getExec().getSettings().getAsBoolean("authentication/SupportCustomJUnitAuthTesting", false);
		boolean junitInProperties = StringUtils.interpretBoolean(System.getProperty("SupportCustomJUnitAuthTesting"));
		ClipboardPage cpProcess = PREngineProvider.getSession().getNodeContainer().getPage("pxProcess");
		// Example: the setting is true and the system property interprets as true; production
		// level 2 turns the JUnit support on, while level 3 leaves it off.
		int iProductionLevel = cpProcess.getPage("pxAdminSystem").getInteger("pyProductionLevel");
		gSupportCustomJUnitAuthTesting = junitInSettings && junitInProperties && iProductionLevel <= 2;


		Method shutdownMethod = ShutdownHandlerRegistry.getHandlerMethod(HttpAPI.class, "cleanupInitializations");

		ShutdownHandlerRegistry.register(shutdownMethod, null, "pzInitializeSelf");
	}

	public static final void cleanupInitializations()
	{
	}


	/**
	 * Resets every per-request field so a pooled instance keeps nothing from the previous request.
	 * mResultHeaders is left null, so setRequestMap has to run before anything writes a header.
	 */
	public void cleanForReuse ()
	{
		super.cleanForReuse();

		mAccessGroupHash = null;

		mCredentialsStale = false;

		mInitialInteractionElapsed = 0.0;
		mInitialJavaAssemblyHLElapsed = 0.0;

		mRedirectRequired = false;
		mPreservePostOnRedirect = true;
		mPreviouslyTimedOut = false;

		mRequestMap = null;
		mQueryDataOnly = null;
		mQueryDataString = null;
		mPostDataString = null;
		mPostDataBytes = null;
		mQueryDataStringForTrace = null;
		mMappedQueryData = null;
		mRemoteClientID = null;
		mUnmodifiedQueryString = null;
		mUnmodifiedPostString = null;

		mResultMap = null;
		mDiagMap = null;
		mResultHeaders = null;
		mResultStatus = 0;
		mResultBytes = null;

		mRequestorDataMap.clear();

		mDefaultPage = null;
	}
	
    /**
     * aInput[0] must be the request map. The caller principal in aInfo, which may be null, is
     * stored under the same key in that map. processRequest runs only when the node is usable;
     * otherwise a 503 with a fixed message is returned. A Throwable from processRequest is logged,
     * kept as UncaughtException in the diagnostics and serialised into error_information instead
     * of being rethrown. Whatever happens, the result map carries
     * maintain_session_and_cookie=true, and it is returned inside an array taken from
     * ObjectArrayFactory.
     */
    public Object[] invoke(Object[] aInput, Map aInfo)
    {
        // init for errors
        Map resultMap = null;
        Throwable theError = null;
        try {
        	String principalName = aInfo != null ? (String)aInfo.get("com.lanritec.enterprise.caller_principal") : null;
        	
            // extract input values...
            Map theRequest = (Map) aInput[0];
            
            // add the optional principal info for the caller to request (may be null)
            theRequest.put("com.lanritec.enterprise.caller_principal", principalName);
            
            // load for use in processRequest...
            mRequestMap = theRequest;

            // get outputs
            if (oNode != null && oNode.isUsable()) {
                try {
                    processRequest();
                } catch (Throwable e) {
                    theError = e;
                    oLog.error("Unexpected error during processing",e);
                    if (e instanceof DumpContextError) {
                        oLog.error("Dump Context in HttpAPI.invoke() : Request Map = " + theRequest);
                    }
                } finally
                {
                    // The result map is still null when processing failed before setRequestMap
                    // created it; the later blocks then start with an empty map.
                    try {
                        resultMap = getResultMap();
                    } catch (NullPointerException npe) {
                        // do nothing
                    }

                    // clean up
                    LogContext.clear(); // don't let any old context values linger
                }
            } else {
                resultMap = new HashMap();
                resultMap.put("com.lanritec.web.response.force_error_http_status",IntegerPool.get(503));
                resultMap.put("com.lanritec.web.response.force_error_message","BelvaRex server not available");
            }

            // handle any uncaught errors
            if (theError != null)
            {
                // An uncaught error still produces a response map, so the caller always gets
                // error_information and never an exception from this path.
                if (resultMap == null) {
                    resultMap = new HashMap();
                }

                // prepare error information
                if (mDiagMap == null) {
                    mDiagMap = new HashMap();
                }
                mDiagMap.put("UncaughtException", theError);
                // stick in returned Map
                resultMap.put("com.lanritec.web.response.error_information",
                        PRDiagnosticStream.prepareStatusInfo(null,mDiagMap,false));
            }
        } finally {
        	if (resultMap == null)
        		resultMap = new HashMap();
        	resultMap.put("com.lanritec.web.response.maintain_session_and_cookie","true");
		}

        // send output values back
        return ObjectArrayFactory.acquire(resultMap);
    }

	/*******************************************************************************/
	/* Request processing                                                          */
	/*******************************************************************************/

	private void identifyTargetRequestor ()
	{
		// The requestor id comes from the requestor cookie first, then from the pzConnID
		// parameter, then from the id the HTTP session passed in. A cookie value of "none" yields
		// null, and in that case the other two sources are not consulted.
		String requestorId = getCookie("Pega-RULES");

		if (requestorId == null)
		{
			requestorId = getRequestParameter("pzConnID");
			// fall back to the requestor id handed over by the http session
			if (requestorId == null)
				requestorId = (String)mRequestMap.get("com.lanritec.web.request.http_session_from_session");
		}
		else if ("none".equals(requestorId))
			requestorId = null;

		setRequestorId(requestorId);
	}

	/**
	 * Parses the raw request into the query, post and parameter fields and creates fresh result
	 * and header maps. A non-empty query-string Password must be valid base 64, otherwise a 400 is
	 * thrown. Example: query "a=1" with form post "b=2" gives mQueryDataString "a=1&b=2",
	 * parameters {a=1, b=2} and mPostDataString "". An XML body stays in mPostDataString and is
	 * not parsed as parameters.
	 */
	public void setRequestMap (Map aMap)
	{
		mRequestMap = aMap;
		mResultMap = new HashMap();
		mResultHeaders = new HashMap();

		Map mappedPostData = null;

		mQueryDataString = (String)aMap.get("queryString");
		mQueryDataOnly = mQueryDataString;
		if (mQueryDataString == null)
			mQueryDataString = "";
		else
		{
			mMappedQueryData = new HashMap();
			StringUtils.parseURLParameters(mMappedQueryData, mQueryDataString, "UTF-8");

			// a password passed on the query string must be base-64 encoded
			String pw = (String)mMappedQueryData.get("Password");
			// Only a password on the query string is decoded; a Password in a non-XML post body is
			// used exactly as sent.
			if (pw != null && pw.length() > 0)
			{
				String cleartext = Base64Util.decode(pw);
				if (cleartext == null)
				{
					HttpServiceProcessingException ex = new HttpServiceProcessingException("Invalid base-64 encoding for password on GET request");
					ex.setUseHttpError(400);
					throw ex;
				}
				mMappedQueryData.put("Password", cleartext);
			}
		}

		String encoding = WebRequestBase.translateEncoding((String)aMap.get("characterEncoding"));
		// A fileUploadString takes precedence over postDataBytes; the bytes are decoded with the
		// request's translated character encoding, and a failed decode counts as an empty body.
		mPostDataString = (String)aMap.get("fileUploadString");
		if (mPostDataString == null)
		{
			mPostDataBytes = (byte[])aMap.get("postDataBytes");
			if (mPostDataBytes == null)
				mPostDataString = "";
			else
			{
				mPostDataString = StringUtils.xlateBytesToString(mPostDataBytes, -1, encoding);
				if (mPostDataString == null)
					mPostDataString = "";
			}
		}

		// Captured before the non-XML body is merged into the query, so the logger and redirect
		// URLs see the request as it was sent.
		mUnmodifiedQueryString = mQueryDataString;
		mUnmodifiedPostString = mPostDataString;

		// non-XML post data is treated as additional request parameters
		if (!mPostDataString.regionMatches(true, 0, "<?xml", 0, 5))
		{
			// Raw post bytes are parsed with the request's own encoding, while a string body is
			// parsed as UTF-8.
			if (mPostDataBytes != null)
			{
				mappedPostData = new HashMap();
				StringUtils.parseURLParameters(mappedPostData, mPostDataBytes, encoding);
			}
			else if (mPostDataString.length() > 0)
			{
				mappedPostData = new HashMap();
				StringUtils.parseURLParameters(mappedPostData, mPostDataString, "UTF-8");
			}

			if (mPostDataString.length() > 0)
			{
				if (mQueryDataString.length() > 0)
					mQueryDataString = StringUtils.concat(0, mQueryDataString, "&", mPostDataString);
				else
					mQueryDataString = mPostDataString;
			}
			mPostDataString = "";
		}

		// With both maps present, putAll lets a post parameter overwrite a query parameter of the
		// same name; with only post data, the post map itself becomes the parameter map.
		if (mMappedQueryData == null && mappedPostData == null)
			mMappedQueryData = new HashMap();
		else if (mappedPostData != null)
		{
			if (mMappedQueryData == null)
			{
				mMappedQueryData = mappedPostData;
				mappedPostData = null;
			}
			else if (mappedPostData != null)
				mMappedQueryData.putAll(mappedPostData);
		}

		// keep passwords out of the trace
		String queryStringData = "&" + mQueryDataString.toLowerCase();
		// A leading '&' is added so that a password given as the first parameter is also found,
		// and the lowercase copy makes the match ignore case. Example: "user=x&Password=s&b=1" is
		// traced as "user=x&Password=[password removed]&b=1".
		if (queryStringData.indexOf("&password=") > -1)
			mQueryDataStringForTrace = removePasswordFromQueryString("&" + mQueryDataString, queryStringData).substring(1);
		else
			mQueryDataStringForTrace = mQueryDataString;

		mRemoteClientID = (String)mRequestMap.get("remoteHost");

		// Must follow the parsing above, because identifyTargetRequestor reads the pzConnID
		// parameter from mMappedQueryData.
		identifyTargetRequestor();

		WebRequestBase.mapHeadersToRequestorData(mRequestMap, mRequestorDataMap);
	}

	/**
	 * Returns null both when the request has no cookie map and when the named cookie is missing.
	 */
	public String getCookie (String aKey)
	{
		String value = null;
		Map cookies = (Map)mRequestMap.get("cookies");
		if (cookies != null)
			value = (String)cookies.get(aKey);
		return value;
	}

	/**
	 * The header map is keyed by lowercase name and holds a list per header, so the key is
	 * lowercased and only the first value is returned; null when the header is absent or empty.
	 */
	public String getRequestHeader (String aKey)
	{
		String value = null;
		Map headers = (Map)mRequestMap.get("headers");
		if (headers != null)
		{
			List allHeaders = (List)headers.get(aKey.toLowerCase());
			if (allHeaders != null && allHeaders.size() > 0)
				value = (String)allHeaders.get(0);
		}
		return value;
	}

	/**
	 * Requires setRequestMap to have built the parameter map; values are Strings after any
	 * decoding or merging done there.
	 */
	public String getRequestParameter (String aKey)
	{
		return (String)mMappedQueryData.get(aKey);
	}

	public Map getResultMap ()
	{
		return mResultMap;
	}

	public void setRedirectRequired (boolean aPreservePost)
	{
		mRedirectRequired = true;
		mPreservePostOnRedirect = aPreservePost;
	}

	/**
	 * Parses the map that invoke stored, then pushes the server name and client host onto
	 * LogContext; invoke clears that context when processing ends.
	 */
	public void preLockSetup ()
	{
		setRequestMap(mRequestMap);

		LogContext.push ((String) mRequestMap.get("serverName"));
		LogContext.push (mRemoteClientID);
	}

	/**
	 * A pyRequestorType outside APP, BROWSER, PORTAL and BATCH falls back to BROWSER.
	 * establishRequestor may give the requestor a different id from the one the request named;
	 * such a replacement is recorded in gUnknownRequestorMap. The method throws
	 * HttpServiceProcessingException with session invalidation and status 410 when a recreated
	 * requestor cannot serve the request, and 500 when no requestor exists at all.
	 */
	public void findRequestor ()
	{

		// only the known requestor types are accepted
		String reqType = "BROWSER";
		if (mMappedQueryData.containsKey("pyRequestorType"))
		{
			reqType = (String)mMappedQueryData.get("pyRequestorType");
			if (! (reqType.equals("APP") || reqType.equals("BROWSER") ||
					reqType.equals("PORTAL") || reqType.equals("BATCH")))
				reqType = "BROWSER";
		}

		// Find/create a Requestor for this http interaction.  The Requestor
		// will be found if we continue an existing session, otherwise it will
		// be created.
		String sRequestedId = mRequestorId;
		establishRequestor(new RequestDescriptor(PRRequestor.RequestorType.toEnum(reqType)));
		if (sRequestedId != null && sRequestedId.length() > 0 && mRequestorId != null && !sRequestedId.equals(mRequestorId))
			gUnknownRequestorMap.put(sRequestedId, mRequestorId);

		// if old requestor recreated (lost data)
		if (mRequestorCreateStatus == "old requestor recreated (data lost)")
		{
			// if posting xml or not doing a pyActivity or pyStream...
			boolean isOK = false;

			// A recreated requestor has lost its clipboard, so the request may go on only when it
			// does not depend on prior state: an XML post, no pyActivity or pyStream, an activity
			// Authentication exempts, or pzAuth=guest.
			if (mPostDataString.regionMatches(true, 0, "<?xml", 0, 5))
				isOK = true;
			else if (!mMappedQueryData.containsKey("pyActivity") && !mMappedQueryData.containsKey("pyStream"))
				isOK = true;
			else
			{
				String activity = (String)mMappedQueryData.get("pyActivity");

				String auth = (String)mMappedQueryData.get("pzAuth");

				if (Authentication.isActivityOkWithoutAuthentication(activity))
					isOK = true;
				else if ("guest".equals(auth))
					isOK = true;
			}

			if (!isOK)
			{
				// The requestor is handed back and the id and session link are cleared before
				// throwing, so the client drops its reference to the lost session.
				PREngineProvider.getSession().returnRequestor(mRequestor);

				mResultMap.put("com.lanritec.web.response.requestor_id", null);
				mResultMap.put("com.lanritec.web.response.session_to_session", "com.lanritec.web.response.session_to_session_clear");

				// stop processing
				HttpServiceProcessingException ex = new HttpServiceProcessingException("Requestor state cannot be restored");
				ex.setInvalidateSession(true);
				ex.setUseHttpError(410);
				throw ex;
			}
		}

		if (mRequestor == null)
		{
			mResultMap.put("com.lanritec.web.response.requestor_id", null);
			mResultMap.put("com.lanritec.web.response.session_to_session", "com.lanritec.web.response.session_to_session_clear");

			// stop processing
			HttpServiceProcessingException ex = new HttpServiceProcessingException("Unable to create requestor");
			ex.setInvalidateSession(true);
			ex.setUseHttpError(500);
			throw ex;
	    }

	    // clear any previously set short timeout value
	    mRequestor.setShortTimeout(false);
	}

	/**
	 * Requires a requestor from findRequestor. The last used thread becomes the processing thread
	 * before establishRuntimeContext(false) runs, because that call reads the authorization of the
	 * current thread; it may throw HTTPRedirectException or switch mThread. The method then swaps
	 * the PAL snapshot, starts the request timer, creates a fresh pxSessionContext page, copies
	 * the header-derived fields onto pxRequestor, recalculates authorization paths and sets the
	 * locale.
	 */
	public void withLockSetup ()
	{
		// add values to result map
		mResultMap.put("com.lanritec.web.response.requestor_id", mRequestorId);
		mResultMap.put("com.lanritec.web.response.cookie_path", mRequestorDataMap.get("pxReqContextPath"));
		// extend the LogContext with the requestor id
		LogContext.put("RequestorId", mRequestorId);

		// do the HTTP logging if enabled
		IHTTPLogger httpLogger = mRequestor.getMonRequestorState().getHTTPLogger();
		if (httpLogger != null)
			httpLogger.noteRequest(mUnmodifiedQueryString,mUnmodifiedPostString);

		// put the client IP address in the requestor page
		mRequestor.setClientIPAddress(mRemoteClientID);

		// remember the ID to annotate subsequent errors
		String createStatus = getRequestorCreateStatus();
		mRequestor.setLastInputForDiagnostic(createStatus);

		// establish runtime context; it reads the authorization of the current thread, which
		// processRequestInner has cleared: the last used one is current until the context names one
		mRequestor.setProcessingThread(mRequestor.getOrCreateLastUsedThread());
		establishRuntimeContext (false);

		// inform requestor that the interaction has begun
		PREngineProvider.getMon().getInvocationTracker().noteStartHTTPInteraction(mRequestor);

		// take out a copy of the PAL snapshot
		mPAL = (PALImpl) mThread.getPAL();
		// The previous interaction's snapshot goes back to the LUStatisticFactory before the
		// current PAL's snapshot replaces it on the requestor state.
		LUStatistic luStat = mRequestor.getMonRequestorState().getPalSnap();
		if (luStat != null) 
			PREngineProvider.getMon().getLUStatisticFactory().release(mRequestor.getMonRequestorState().getPalSnap());

		mRequestor.getMonRequestorState().setPalSnap(mPAL.getLUStatistic());

		// explicitly must start the total request time counter
		mRequestTime = (PALDuration)mPAL.getStatVal(PREngineProvider.getMon().getPALStatFinder().getTotalRequestTime());
		// The total-request-time statistic accumulates across interactions, so its reading is
		// taken before startTiming. Example: 12.5 s now and 13.8 s at cleanup means this
		// interaction took 1300 ms.
		mInitialInteractionElapsed = mRequestTime.getTimes().getWallSeconds();
		mRequestTime.startTiming();
		mInitialJavaAssemblyHLElapsed = ((PALDuration)mPAL.getStatVal(PREngineProvider.getMon().getPALStatFinder().getJavaAssembleHLTime())).getTimes().getWallSeconds();

		// getInteraction is read before mapInputData calls newInteraction, so one is added to
		// label the interaction being processed.
		LogContext.put("InteractionNumber", Integer.toString(mPAL.getInteraction() + 1));

		mRequestorPage = mRequestor.getPage("pxRequestor");

		// add a pxSessionContext page to the requestor
		ClipboardPage cpSessionContext = ClipboardPageFactory.acquire();
		cpSessionContext.putString("pxObjClass","Embed-SessionContext");
		mRequestorPage.putPage ("pxSessionContext",cpSessionContext);

		// remember the previous locale
		String sCurrentLocale = mRequestorPage.getStringIfPresent("pxReqLocale");

		// update with current values
		mRequestorPage.putAll(mRequestorDataMap);

		((AuthorizationUtils)PREngineProvider.getSession().static_AuthorizationUtils()).recalculatePaths(mRequestorPage,mThread.getName(),mThread.getThreadPage(),((Authorization)mThread.getAuthorization()).isClipboardCompatibilityEnabled(),mRequestor);

		mRequestorPage.putObject("pxHTTPServletVersion", mRequestMap.get("com.lanritec.web.request.request_servlet_version"));

		// switch the thread locale only if it changed
		if( sCurrentLocale == null || !sCurrentLocale.equals( mRequestorDataMap.get("pxReqLocale") ) )
		{
			// The locale is reset only when pxReqLocale changed. An invalid locale falls back to
			// the server default; if that also fails it is only logged and the thread keeps its
			// previous locale.
			try
			{
				mThread.setLocaleName(PRThread.LOCALE_DEFAULT, mRequestorPage.getString("pxReqLocale"));
			}
			catch (InvalidLocaleException ilEx)
			{
				oLog.error("Requestor " + mRequestorId + 
						   " provided the invalid Locale '" + mRequestorPage.getString("pxReqLocale") + 
						   "'; defaulting to server locale (" + ilEx.getMessage() + ")");

				// Maybe the defaulted locale is also invalid (this is really unlikely)
				try
				{
					mThread.setLocaleName(PRThread.LOCALE_DEFAULT, Locale.getDefault().toString());
				}
				catch (InvalidLocaleException ilExImpossible)
				{
					oLog.error("Unable to set locale for requestor " + mRequestorId + 
							   "; Server default locale " + Locale.getDefault().toString() + 
							   " is invalid (" + ilExImpossible.getMessage() + ")");
				}
			}
		}

		mDefaultPage = new HashStringMap();	  // create this here for use by deferred and external activities
	}

	/**
	 * Chooses the Authentication object, from the servlet init parameters when there are any, and
	 * decides whether the request may proceed unauthenticated. doAuthentication runs at most once
	 * per call, tracked by tryAuthentication. A timeout detected in this request marks the
	 * credentials stale, and an authenticated requestor restores any passivated state. The method
	 * ends with establishRuntimeContext, which may redirect; a PRSecurityException is recorded as
	 * SecurityException in the diagnostics and rethrown, so postLockCleanup does not report it
	 * twice.
	 */
	public void handleAuthentication ()
	{

		try
		{
			Authentication auth = null;

			// Every call to doAuthentication below first checks this flag and then clears it, so
			// the user is challenged at most once per request.
			boolean tryAuthentication = true;

			// try to find any authentication specification for the servlet itself
			Map servletInitialParameters = (Map)mRequestMap.get("com.lanritec.web.request.request_servlet_initparam");
			if (servletInitialParameters != null && servletInitialParameters.size() > 0)
			{
				HashMap params = (HashMap)servletInitialParameters;

				// support for testing custom authentication services
				if (gSupportCustomJUnitAuthTesting)
				{
					String sAuthType = (String)params.get("AuthenticationType");
					if ("PRCustom".equals(sAuthType))
					{
						String sUserAgent = getRequestHeader("User-Agent");
						String sAuthService = getCookie("PRJUnitAuthService");
						if (sAuthService != null && sAuthService.startsWith("CustomJUnit") && "Jakarta Commons-HttpClient/3.1-beta1".equals(sUserAgent))
						{
							// The init parameter map is cloned before the test service is added,
							// so the servlet's shared map is not changed.
							params = (HashMap)params.clone();
							params.put("AuthService", sAuthService);
							servletInitialParameters = params;
						}
					}
				}

				auth = (Authentication)mRequestor.getAuthentication((HashMap)servletInitialParameters);
			}
			else
			{
				auth = (Authentication)mRequestor.getAuthentication();
			}

			// pyPrimaryPageName takes precedence over pzPrimaryPageName; without either, the
			// thread's own primary page is used.
			String sPrimaryPageName = (String)mMappedQueryData.get("pyPrimaryPageName");
			if (sPrimaryPageName == null)
				sPrimaryPageName = (String)mMappedQueryData.get("pzPrimaryPageName");

			if (sPrimaryPageName != null)
				mPrimaryPage = mThread.getPage(sPrimaryPageName);
			else
				mPrimaryPage = mThread.getPrimaryPage();

			// a request for the login screen drops the activity and guest flag
			boolean bRemovedForLoginScreen = false;
			String sActivityCheck = (String)mMappedQueryData.get("pyActivity");
			// A request for the login activity drops pyActivity and pzAuth, so it falls through to
			// the authentication logic instead of running the login activity as guest.
			if (sActivityCheck != null && sActivityCheck.equals("Code-Security.Login"))
			{
				mMappedQueryData.remove("pyActivity");
				mMappedQueryData.remove("pzAuth");
				bRemovedForLoginScreen = true;
			}


			String sAuthFlag = (String)mMappedQueryData.get("pzAuth");		 // can be null

			// hasTimedOut gives the state from before this request and isTimedOut the state now;
			// only a change from false to true marks the credentials stale.
			mPreviouslyTimedOut = auth.hasTimedOut();
			boolean isTimedOut = auth.isTimedOut();
			if (isTimedOut && !mPreviouslyTimedOut)
				mCredentialsStale = true;

			if (!auth.isAuthenticated())
			{
				// let the authentication object do any setup needed
				auth.initialize(mRequestor,servletInitialParameters);

				// An attempt is made only when the request carries something to authenticate with,
				// or the requestor has passivated state to restore, and the request is not flagged
				// as guest.
				if ((auth.isAuthenticationAttemptPossible(this) || mRequestor.getPassivatedStateID() != null) && (sAuthFlag == null || !sAuthFlag.equals("guest")))
				{
					if (tryAuthentication)
					{
						auth.doAuthentication(this);
						tryAuthentication = false;
					}
				}

				// restore passivated state once authenticated
				String sPassivatedID = mRequestor.getPassivatedStateID();
				// Passivated state is restored only after authentication succeeded, and the
				// primary page is looked up again because the restored clipboard may hold a
				// different page of that name.
				if (sPassivatedID != null && auth.isAuthenticated())
				{
					PRNodeImpl.getInstance().activateRequestorFromPassivatePage(mRequestor, null);

					// the primary page may have changed with the restored state
					if (sPrimaryPageName != null && sPrimaryPageName.length() > 0)
					{
						if (oLog.isDebugEnabled())
							oLog.debug(mRemoteClientID + ": Setting primary page to " + sPrimaryPageName);

						mPrimaryPage = mThread.getPage(sPrimaryPageName);
					}
				}
			}
			else if (auth.isExternalAssignment())
			{
				// The URL contains a token that represents the current state of the requestor
				String reqString = (String)mRequestMap.get("requestURI") + "?"+(String)mRequestMap.get("queryString");
				// An invalid token, or an attempt to process a second assignment, reroutes the
				// request to a deny stream run as guest instead of throwing; the token is checked
				// against requestURI?queryString.
				if (!AuthenticationUtil.validateExternalAssignmentToken(mRequestor,reqString))
				{
					if (oLog.isWarnEnabled()) {
						oLog.warn ("Invalid External assignment state; URL was "+mQueryDataString);
					}
					removeRequestParameter ("pyActivity");
					setRequestParameter ("pyStream","DenyExternalState");
					setRequestParameter ("pzAuth","guest");
				}

				if (!AuthenticationUtil.validateSameExternalAssignment(auth, reqString))
				{
					oLog.warn ("Invalid External assignment request; cannot process multiple assignments");
					removeRequestParameter ("pyActivity");
					setRequestParameter ("pyStream","DenyExternalReplay");
					setRequestParameter ("pzAuth","guest");
				}

			}

			// decide whether the request needs authentication
			if (!auth.isAuthenticated())
			{
				// The request needs authentication unless a rule below clears it, but the final
				// check only runs when bDoFinalAuthCheck is set, that is for a non-exempt activity
				// or a stream. A request with neither, or with a timeout activity, passes without
				// a final check.
				boolean bRequestRequiresAuth = true;
				boolean bDoFinalAuthCheck = false;

				String sActivityParam = (String)mMappedQueryData.get("pyActivity");	 // can be null
				String sTOActivity = (String)mMappedQueryData.get("pyTimeoutActivity");	 // can be null
				// A pyTimeoutActivity always runs unauthenticated; the query string and the
				// earlier timeout state go to the default page for that activity.
				if (sTOActivity != null)
				{
					bRequestRequiresAuth = false;
					mDefaultPage.putString("pyQueryString", mQueryDataString); // can be blank
					mDefaultPage.putString("pyWasTimedOut",mPreviouslyTimedOut ? "true" : "false");
				}
				else if (sActivityParam != null)
				{
					if (Authentication.isActivityOkWithoutAuthentication(sActivityParam))
						bRequestRequiresAuth = false;					   // no need to check further
					else
					{
						// split the activity into class and name
						String sActivityOnClass = null;
						String sActivityName = null;

						// Example: "Work-.Open" gives class "Work-" and name "Open"; "Open" takes
						// the class of the primary page, or @baseclass when there is none; "Open."
						// is rejected with a PRRuntimeException.
						int nSepIndex = sActivityParam.indexOf('.');
						if (nSepIndex != -1)
						{
							if (nSepIndex + 1 == sActivityParam.length())
								throw new PRRuntimeException("Invalid activity specification");

							sActivityOnClass = sActivityParam.substring(0, nSepIndex);
							sActivityName = sActivityParam.substring(nSepIndex + 1);
						}
						else
						{
							sActivityOnClass = mPrimaryPage != null ? mPrimaryPage.getString("pxObjClass") : "@baseclass";
							if (sActivityOnClass.equals(""))
								sActivityOnClass = "@baseclass";

							sActivityName = sActivityParam;
						}

						// authenticate if the current requestor may not execute this activity
						if (!mRequestor.getAuthorization().haveAccess(null,sActivityOnClass, 4,mPrimaryPage))
						{
							if (tryAuthentication)
							{
								auth.doAuthentication(this);
								tryAuthentication = false;
							}
						}

						if (!auth.isAuthenticated())
						{
							// With guest support, an unauthenticated request still needing
							// authentication gets through only with pzAuth=guest.
							if (gAuthSupportOldStyleGuestAccess)
							{
								sAuthFlag = (String)mMappedQueryData.get("pzAuth");
								if (sAuthFlag != null && sAuthFlag.equals("guest"))
								{
									bRequestRequiresAuth = false;					// let them in
									mDefaultPage.putString("pyQueryString", mQueryDataString);	 // can be blank
								}
							}
							else
							{
								// check whether the activity rule allows guest execution
								HashStringMap hsmKeys = new HashStringMap();
								hsmKeys.putString("pxObjClass", "Rule-Obj-Activity");
								hsmKeys.putString("pyClassName", sActivityOnClass);
								hsmKeys.putString("pyActivityName", sActivityName);
								ClipboardPage cpCheck = null;
								try
								{
									cpCheck = mThread.getDatabase().open(hsmKeys, false);
								}
								catch (DatabaseException dbEx)
								{
									oLog.error("Unable to validate guest execution rights of activity " + sActivityOnClass + "." + sActivityName + " due to exception", dbEx);
								}
								if (cpCheck == null)
									throw new SecurityException("Unable to determine privileges for request");

								bRequestRequiresAuth = cpCheck.getBoolean("pyAuthenticatedOnly");
							}
							bDoFinalAuthCheck = true;
						}
					}
				}
				else
				{
					// parameter to download a non-activity stream
					String sStreamParam = (String)mMappedQueryData.get("pyStream"); // can be null
					// A stream needs authentication unless pzAuth=guest, and only when no
					// pyActivity is present, since the activity branch takes precedence.
					if (sStreamParam != null)
					{

						if (gAuthSupportOldStyleGuestAccess)
						{
							sAuthFlag = (String)mMappedQueryData.get("pzAuth");
							if (sAuthFlag != null && sAuthFlag.equals("guest"))
								bRequestRequiresAuth = false;
						}
						bDoFinalAuthCheck = true;
					}
				}

				// now do the check
				if (bDoFinalAuthCheck && bRequestRequiresAuth && !auth.isAuthenticated())
				{
					// Last chance: the request still needs authentication, so authentication is
					// attempted if it was not tried earlier; if the user is still unauthenticated,
					// checkForExcessiveLoginAttempts ends the request.
					if (tryAuthentication)
					{
						auth.doAuthentication(this);
						tryAuthentication = false;
					}

					if (!auth.isAuthenticated())
						auth.checkForExcessiveLoginAttempts(true,false); 			// throws exception
				}
			}

			// A known user goes into the log context; an unauthenticated BROWSER or PORTAL
			// requestor gets the short timeout instead.
			String userID = auth.getUserName();
			if (userID != null)
			{
				// extend the LogContext with the user name...
				LogContext.put("userid", auth.getUserName());
			}	else if (mRequestor.getTypeName().equals("BROWSER") || mRequestor.getTypeName().equals("PORTAL"))
			{
				// unauthenticated browser requestors get the short timeout
				mRequestor.setShortTimeout(true);
			}

		// && binds tighter than ||, so the query is dropped either after a successful login
		// request or whenever the redirect must not preserve post data.
		if (auth.isAuthenticated() && bRemovedForLoginScreen || mPreservePostOnRedirect == false)
		{
			// toss the query string and flag it so that a redirect on POST would not preserve it
			mQueryDataString = "";
            // The false PreservePost value tells mapOutputData not to save the post data for the
            // redirect.
            mRequestMap.put("PreservePost",Boolean.FALSE);
		}

		// set up the runtime context for the authorization data and access group used for this request;
		// this may redirect the request
			establishRuntimeContext (mRedirectRequired);

		}
		catch (PRSecurityException prsEx)
		{
			// Recording the exception here lets postLockCleanup see the SecurityException key and
			// skip a second error report.
			if (mDiagMap == null) mDiagMap = new HashMap();
			mDiagMap.put ("SecurityException", prsEx);
			throw prsEx;
		}
	}	// handleAuthentication


	/**
	 * Restores post data saved by a redirect when pzPostData names it, then checks the transaction
	 * frame; on a frame mismatch the method returns before any input is processed or activity
	 * queued. Otherwise an XML body is adopted into the primary page, the parameters are processed
	 * into mDefaultPage, and declarative rules forward-chain over the thread's step changes.
	 * Exactly one activity is then queued: the timeout or requested activity, a stream, or the
	 * operator's starting activity, unless it is the login activity or an external assignment.
	 */
	public void mapInputData ()
	{
    	// If this is a redirect, use any post data saved from the prior request
    	// in place of the post data of this request.
    
    	String sPreviousPostDataID = (String)mMappedQueryData.get("pzPostData");
    	if (sPreviousPostDataID != null)
    	{
    		Map mapPrevPostData = mRequestor.getPostDataMapForRedirect(sPreviousPostDataID);
    		String sPrevPostString = mRequestor.getPostDataStringForRedirect(sPreviousPostDataID);
    
    		if (mapPrevPostData == null)
    			oLog.warn("pzPostData specified in request, but no data available to process");
    		else
    		{
    			// the id must match the saved data
    			int nPostDataID = Integer.parseInt(sPreviousPostDataID);
    			// Example: the saved map hashed to 12345 and the redirect URL carried
    			// pzPostData=12345; any other number only logs a warning and the saved parameters
    			// are not applied.
    			if (mapPrevPostData.hashCode() == nPostDataID)
    			{
    				mMappedQueryData.putAll(mapPrevPostData);
    				mPostDataString = sPrevPostString;
    
    				if (mPrimaryPage == null)
    				{
    					String sPrimaryPageName = (String)mMappedQueryData.get("pyPrimaryPageName");
    					if (sPrimaryPageName == null)
    						sPrimaryPageName = (String)mMappedQueryData.get("pzPrimaryPageName");
    
    					if (sPrimaryPageName != null)
    						mPrimaryPage = mThread.getPage(sPrimaryPageName);
    					else
    						mPrimaryPage = mThread.getPrimaryPage();
    				}
    			}
    			else
    				oLog.warn("Invalid pzPostData specified for request");
    		}
    	}
    
    	// saved post data must not carry over to another transaction
    	mRequestor.clearPostData(sPreviousPostDataID);
		// Check for a frame mismatch, e.g. when the user went back to a prior transaction frame;
		// in that case the input is not processed
		if (mMappedQueryData != null)
		{
			String pzTransactionId = (String)mMappedQueryData.get("pzTransactionId");
			if (pzTransactionId == null)
			{
				if (oLog.isDebugEnabled())
					oLog.debug("processTransactionFrame(): pzTransactionId: blank");
			}
			else
			{
				// Lookup the frame that the request is in.
				String pzFromFrame = (String)mMappedQueryData.get("pzFromFrame");
				if (pzFromFrame == null || pzFromFrame.length() ==0)
				{
					if (oLog.isDebugEnabled())
						oLog.debug("processTransactionFrame(): frame name not specified - ignoring");
				}
				else
				{
					if (oLog.isDebugEnabled())
					{
						oLog.debug("processTransactionFrame(): Incoming pzFromFrame = '" + pzFromFrame + "'\n" +
								"processTransactionFrame(): Incoming pzTransactionId = '" + pzTransactionId + "'");
					}
		
					// A false result means the request came from a stale frame, for instance after
					// the browser went back, so nothing of it is processed.
					if (mThread.checkTransactionId(pzFromFrame,pzTransactionId) == false)
						return;
				}
			}
		}


		String pzFromFrame = null;
		if (mMappedQueryData != null)
			pzFromFrame = (String)mMappedQueryData.get("pzFromFrame");
		if (pzFromFrame == null || pzFromFrame.length() ==0)
			pzFromFrame = sDefaultFrame;

		// Frame names default to STANDARD, both here and for the HTML frame in returnHTMLFrame.
		mThread.prepareTransactionProcessing(pzFromFrame);


			// clear out any old page messages from pages prior to form processing
			if (mPrimaryPage != null) ((ClipboardPageAPI)mPrimaryPage).clearPageMessages(true);

			HandleInput inputHandler = new HandleInput(mThread);

			// mPostDataString is non-empty here only for an XML body or for a post string restored
			// from a redirect.
			if (mPostDataString.length() > 0)
			{
				try
				{
					if (oLog.isDebugEnabled()){
						oLog.debug(mRemoteClientID + ": XML data returned: " + mPostDataString);
					}
		
					// put as xml
					if (mPrimaryPage == null)
					{
						mPrimaryPage = mThread.getPage("");
					}
					// The primary page is cleared before adopting the XML, so it holds only what
					// the post sent; the raw bytes are used when present to keep their own
					// encoding.
					mPrimaryPage.clear();
					if (mPostDataBytes != null)
					{
						((ClipboardPageAPI)mPrimaryPage).adoptXMLForm(mPostDataBytes);
					}
					else
					{
						mPrimaryPage.adoptXMLForm(mPostDataString);
					}

					// deal with page with content
					inputHandler.acceptInputPage(mPrimaryPage);
				}
				catch (InvalidStreamError ex)
				{
					// Invalid XML does not stop the request: the error is put on the primary page
					// and input processing goes on with the parameters.
					mPrimaryPage.putString(".pxHTTPErrorMsg", "Failed to load XML from http post data...");
					mPrimaryPage.putString(".pxHTTPExceptionMsg", ex.getMessage());
					oLog.error(mRemoteClientID + ": Error adopting XML from post data",ex);
				}

		}	// end of if +ve post data string length

		try
		{
			// Errors during input processing are logged and kept as inputProcessingException in
			// the diagnostics; processing continues so the activity still runs and the error
			// appears in the response.
			inputHandler.inputProcessing(mMappedQueryData,mDefaultPage);
		}
		catch (PRRuntimeException prre)
		{
			oLog.error(mRemoteClientID + ": Error processing input",prre);
			this.setDiagnosticValue ("inputProcessingException",prre);
		}
		catch (Exception ex)
		{
			oLog.error(mRemoteClientID + ": Error processing input",ex);
			this.setDiagnosticValue ("inputProcessingException",ex);
		}

		inputHandler.finishProcessing(mPrimaryPage);

		// The input byte count adds the character lengths of the query and post strings, not the
		// raw byte count of the request.
		mPAL.newInteraction();
		((PALCount)mPAL.getStatVal(PREngineProvider.getMon().getPALStatFinder().getBytesInput())).add(mQueryDataString.length()+mPostDataString.length());


		ParameterPage paramPage = new ParameterPage();
		paramPage.putAll(mDefaultPage);

        // Let's invoke the declarative rule processing...
        Executable declRulesExecutable = (Executable)mThread.retrieveContext();
		// An executable kept in the thread context is reused; otherwise a new one is created for
		// this thread.
		if (declRulesExecutable == null)
        {
            declRulesExecutable = (Executable)Executable.getInstance(mThread);
        }
        declRulesExecutable.setParameterPage(paramPage);
		try
		{
			declRulesExecutable.setInputProcessing(true);

			// Now we apply any changes here...
			InfEngUtils infEngine = mThread.getInfEngUtils();
			// Forward chaining runs with the input-processing flag set; the finally block clears
			// the flag and the thread context even when chaining throws.
			infEngine.forwardChain(mThread.getStepChangeList().values(),declRulesExecutable); 	// may throw exception

		}
		finally
		{
			declRulesExecutable.setInputProcessing(false);
			mThread.updateContext(null);
		}

		// Look again in the default page for updated stream and activity data
		String pyActivity = mDefaultPage.getString("pyActivity");

		// a timeout activity takes precedence
		String timeoutActivity = mDefaultPage.getString("pyTimeoutActivity");
		// A timeout activity replaces any pyActivity, since it was the reason the request was
		// allowed through unauthenticated.
		if (timeoutActivity != null && timeoutActivity.length() > 0)
			pyActivity = timeoutActivity;

		String pyActivitySubclass = mDefaultPage.getString("pyActivitySubclass");

		String pyStream = mDefaultPage.getString("pyStream");

		if (pyActivity != null && pyActivity.length() > 0)
		{
			// The login activity is never queued; handleAuthentication already removed it from the
			// parameters, so reaching this point means input processing set it.
			if (!"Code-Security.Login".equals(pyActivity))
			{
				mRequestor.setLastInputForDiagnostic("Activity=" + pyActivity);

				String className = null;
				// Example: "Data-Portal.Show" gives class "Data-Portal" and activity "Show"; a
				// bare name takes the primary page's class, then pyTargetObjClass, then
				// @baseclass.
				int pos = pyActivity.indexOf('.');
				if (pos >= 0)
				{
					className = pyActivity.substring(0, pos);
					pyActivity = pyActivity.substring(pos + 1);
				}
				else
				{
					if (mPrimaryPage != null)
						className = mPrimaryPage.getClassName();
					if (className == null || className.length() == 0)
						className = paramPage.getString("pyTargetObjClass");
				}
				if (className == null || className.length() == 0)
						className = "@baseclass";

				// added for assistants
				if (pyActivitySubclass != null && pyActivitySubclass.length() > 0)
				{
					// With pyActivitySubclass present, the class is replaced by it and the
					// activity becomes ExecuteRule, whatever activity was requested.
					className = pyActivitySubclass;
					pyActivity = "ExecuteRule";
				}

				mThread.appendActivity(1,
						className,
						pyActivity,mPrimaryPage,paramPage);

				if (oLog.isDebugEnabled())
							oLog.debug(mRemoteClientID + ": Running activity: " +
								className + "." + pyActivity);
			}
		}
		else if (pyStream != null && pyStream.length() > 0)
		{
			mRequestor.setLastInputForDiagnostic("Stream=" + pyStream);

			// A stream is queued as a Rule-Obj-HTML activity that receives the stream name.
			mThread.appendActivity(1,
			    "Rule-Obj-HTML",
			    "Rule-Obj-HTML",
		        pyStream,mPrimaryPage,paramPage);
		}
		// without activity or stream, run the default portal unless this is an external assignment
		else if (!mRequestor.getAuthentication().isExternalAssignment())
		{
				String defaultActClass = "Data-Portal";
				String defaultActName  = "Show";

				// Example: "Work-.Open" runs Open on Work-; "Open" or ".Open" runs Open on
				// @baseclass; an empty value keeps Data-Portal.Show.
				String startingActivity = mRequestor.getRequestorPage().getString("pyOperatorStartingActivity");
				if (startingActivity.length() > 0)
				{
					// holds either "className.actName", "actName", or ".actName"

					int dotPos = startingActivity.indexOf(".");
					if (dotPos < 0)
					{
						defaultActClass = "@baseclass";
						defaultActName = startingActivity;
					}
					else if (dotPos == 0)
					{
						defaultActClass = "@baseclass";
						defaultActName = startingActivity.substring(1);
					}
					else if (dotPos > 0)
					{
						defaultActClass = startingActivity.substring(0,dotPos);
						defaultActName = startingActivity.substring(dotPos+1);
					}
				}

				mRequestor.setLastInputForDiagnostic(StringUtils.concat(0,
						"default portal: ", defaultActClass, ".", defaultActName));

				// The default activity always runs on the pyPortal page, which replaces the
				// primary page for the rest of the interaction.
				mPrimaryPage = mThread.getPage("pyPortal");

				mThread.appendActivity(1,
							defaultActClass,
							defaultActName,mPrimaryPage,paramPage);

				if (oLog.isDebugEnabled())
					oLog.debug(mRemoteClientID + ": Running activity: " + defaultActClass + "." + defaultActName);
		}


		// setup logging for trace request
		mRequestor.clearTraceList();
		// The trace receives the password-masked query string, not the raw one.
		mRequestor.addTraceElement(mQueryDataStringForTrace);

	}

	public void runActivities ()
	{
		mThread.runActivitiesAlt();
	}

	/**
	 * A redirect exception keeps the post data of a POST when both the exception and the request
	 * allow it and returns at once, so no output is built and the requestor is not persisted. Any
	 * other exception except AuthenticationRequiredException is logged, reported in
	 * error_information and cleared, so postLockCleanup does not report it again. Output is then
	 * chosen in a fixed order: context-recalculation redirect, pyReturnFile, pyXMLStream,
	 * pyFileDownload, and finally the HTML frame.
	 */
	public void mapOutputData ()
	{
		if (mExceptionObject != null)
		{
			if (mExceptionObject instanceof HTTPRedirectException)
			{
    			// For a POST, keep the post data across the redirect if the application asked for it
    		    String sHTTPMethod = (String)mRequestMap.get("method");
    			boolean preservePost = ((HTTPRedirectException)mExceptionObject).isPreservePost();
    			Boolean bPreservePost = (Boolean)mRequestMap.get("PreservePost");
		        if (sHTTPMethod != null && sHTTPMethod.equals("POST") &&
		        	preservePost &&
		        	(bPreservePost == null || bPreservePost == Boolean.TRUE))
		        {
	        		// The saved data is keyed by the string form of the parameter map's hashCode;
	        		// the same number becomes the redirect's pzPostData, which mapInputData checks
	        		// against the saved map.
	        		mRequestor.setPostDataFromRedirect(String.valueOf(mMappedQueryData.hashCode()),mMappedQueryData,mPostDataString);
	        		((HTTPRedirectException)mExceptionObject).setPostDataParam (mMappedQueryData.hashCode());
		        }
		        return;
			}
			else if (!(mExceptionObject instanceof AuthenticationRequiredException)) {
				if (mDiagMap == null)
				{
					mDiagMap = new HashMap();
				}
				mDiagMap.put("UnhandledException",mExceptionObject);

				oLog.error(mRemoteClientID + ": " + mExceptionObject.getClass().getName(),mExceptionObject);

				mResultMap.put("com.lanritec.web.response.error_information",
							   PRDiagnosticStream.prepareStatusInfo(mThread,mDiagMap,mResultStatus == 204));

				mExceptionObject = null;
			}
		}

		ClipboardPage threadPage = mThread.getThreadPage();

		try
		{
			// A pending stop removes the requestor id from the response, so the client loses its
			// link to this requestor.
			if (mRequestorPage != null && "true".equalsIgnoreCase(mRequestorPage.getString("pxStopPending")))
			{
				mResultMap.put("com.lanritec.web.response.requestor_id", null);
			}
			else
	        {
				mResultMap.put("com.lanritec.web.response.requestor_id", mRequestorId);

				mResultMap.put("com.lanritec.web.session.static_content_hash_info",mRequestor.getSessionAuthorization().getHashInfo());
	        }

			// redirect to the recalculated HTTP context
			if (mRequestor.isHTTPContextRecalculationRequired())
			{
				// Example: context URI "/app-root", pxReqURI "/app/x" and context path "/app" give
				// "/app-root/x?" followed by the original query.
				String sNewURL = StringUtils.concat(0,
								mRequestorPage.getString("pxReqContextURI"),
								mRequestorPage.getString("pxReqURI").substring( mRequestorPage.getString("pxReqContextPath").length()),
								"?",mQueryDataOnly != null ? mQueryDataOnly : ""
								);

				mRequestor.setRecalculateHTTPContext(false);

				mResultStatus = 302;
				String location = sNewURL;
				mResultHeaders.put("Location",location);
			}
			// else check for custom file return from threadPage prop
			else if (!threadPage.getProperty("pyReturnFile").isEmpty()) 
			{
				String resultFile = threadPage.getString("pyReturnFile");
				mResultMap.put ("com.lanritec.web.response.return_file",resultFile);
				mResultStatus = 200;
				returnCustomHeaders(); // can override default headers	
			}
			// else check for pyXMLStream from threadPage prop
			else if (!threadPage.getProperty("pyXMLStream").isEmpty()) {
				ClipboardProperty filename = null;
				// A FileDownload value in pyHTTPResponseHeaders turns the XML stream into a file
				// download; the property is removed so it is not sent again as a header.
				if ((filename = mRequestorPage.getIfPresent(".pyHTTPResponseHeaders.FileDownload")) == null) {
					if (oLog.isDebugEnabled()) {
						oLog.debug(mRemoteClientID + ": Returning pyXMLStream from pxThread.");
                    }
                    
					String xmlResult = (String)threadPage.getString("pyXMLStream");
            		// The stream is returned as XML only when it begins with an XML declaration,
            		// compared without regard to case.
            		if (xmlResult.regionMatches(true, 0, "<?xml", 0, 5)) {
                    	returnXML(xmlResult);      
            		} else {
            			returnHTML(xmlResult);      // stream content is not XML
                    }
                } else {
					String fileResult = (String) filename.getStringValue();
					filename.removeFromClipboard();
					if (oLog.isDebugEnabled()) {
						oLog.debug(mRemoteClientID + ": Returning file: " + fileResult + ".");
                    }
                    
					returnFile(fileResult);    
                }
			}			
			else if (mRequestorPage.containsKey("pyFileDownload"))
			{
				if (oLog.isDebugEnabled())
				{
					oLog.debug(mRemoteClientID + ": Returning pyFileDownload from pxRequestor.");
				}

				String fileResult = mRequestorPage.getString("pyFileDownload");
				returnFile(fileResult);
			}
			else
			{
				returnHTMLFrame();
			}
		}
		finally
		{
			// The output properties are removed even when building the output throws, so a later
			// interaction does not send them again.
			mRequestorPage.remove("pyFileDownload");
			threadPage.remove("pyXMLStream");
			threadPage.remove("pyReturnFile");
		}

		String requestedCompression = "";
		if (mRequestorPage != null)
			requestedCompression = mRequestorPage.getStringIfPresent(".pyHttpCompression");
			// A pyHttpCompression value on the requestor page overrides the inherited
			// useCompression default for this response.
			boolean usingCompression = requestedCompression == null ?
				useCompression : FUAUtil.parseBoolean(requestedCompression);
			mResultMap.put("com.lanritec.web.response.use_compression", usingCompression);

		// See if we are supposed to persist the Requestor
		if ( sPersistRequestor.equalsIgnoreCase("AtInteractionEnd")
			 || sPersistRequestor.equalsIgnoreCase("UseHttpSession"))
		{
			// UseHttpSession additionally hands the requestor id to the HTTP session; both
			// settings passivate the requestor to the database, and the time this takes is counted
			// in its own PAL statistic.
			if (sPersistRequestor.equalsIgnoreCase("UseHttpSession") && mRequestor != null)
			{
				mResultMap.put("com.lanritec.web.response.session_to_session",mRequestor.getId());
			}

			((PALCount) mPAL.getStatVal(PREngineProvider.getMon().getPALStatFinder().getSavedContextAfterInteractionCount())).increment();
			PALDuration saveTimer =
				(PALDuration) mPAL.getStatVal(
										  PREngineProvider.getMon().getPALStatFinder().getSavedContextAfterInteractionTime());
			try
			{
				saveTimer.startTiming();
				PRNodeImpl.passivateRequestorToDBObsolete(mRequestor, "at interaction end", null);
			}
			finally
			{
				saveTimer.stopTiming();
			}
		}

	}		// mapOutputData()


	/**
	 * Collects the response for the HTTP logger, raises the elapsed-time alert, counts the output
	 * bytes and releases per-interaction requestor state. Each step checks the field it needs for
	 * null, so it also runs after an early failure.
	 */
	public void withLockCleanup()
	{
		// Collect all of the requestor information before it is gone
		IHTTPLogger httpLogger = mRequestor.getMonRequestorState().getHTTPLogger();
		if (httpLogger != null)
			httpLogger.noteResponse(mResultStatus,mResultBytes);

		if (mRequestTime != null)
		{
			mRequestTime.stopTiming();
			if (gInteractionTimeAlertEnabled)
			{
				double currentElapsedIteractionTime = mRequestTime.getTimes().getWallSeconds();
				// Example: threshold 1000 ms, interaction delta 1500 ms and assembly delta 700 ms;
				// with excludeAssembly on, 1500 - 700 = 800 stays under the threshold, so nothing
				// is reported.
				double interactionTimeDelta = (currentElapsedIteractionTime - mInitialInteractionElapsed) * 1000.0;
				if (interactionTimeDelta > gInteractionTimeAlertWarnMS)
				{
					boolean process = true;
					double currentJavaAssemblyHLTimeTime = ((PALDuration)mPAL.getStatVal(PREngineProvider.getMon().getPALStatFinder().getJavaAssembleHLTime())).getTimes().getWallSeconds();
					double javaAssemblyHLTimeDelta = (currentJavaAssemblyHLTimeTime - mInitialJavaAssemblyHLElapsed) * 1000.0;

					if (gInteractionTimeAlertExcludeAssembly && (interactionTimeDelta - javaAssemblyHLTimeDelta) <= gInteractionTimeAlertWarnMS)
						process = false;

					// interactions being traced are not reported
					if (process && !PREngineProvider.getMon().getTracerSessionRack().isTracing(mRequestor.getId()))
					{
						NumberFormat nf = NumberFormat.getInstance();
						nf.setMaximumFractionDigits(0);
						nf.setGroupingUsed(false);

						// Besides the message, the alert carries the measured time and the
						// threshold as numbers.
						oLog.alert("PEGA0001",
						"HTTP interaction has exceeded the elapsed time alert threshold of " + String.valueOf(gInteractionTimeAlertWarnMS) + " ms: " +
						nf.format(interactionTimeDelta) + " ms.",
						(long)interactionTimeDelta,
						gInteractionTimeAlertWarnMS,
						(Throwable) null);
					}
				}
			}
		}

		// stash the number of output bytes
		if (mPAL != null)
		{
			// The output byte count is the length of the UTF-8 response body; file downloads and
			// redirects that carry no body add nothing.
			if (mResultBytes != null) ((PALCount)mPAL.getStatVal(PREngineProvider.getMon().getPALStatFinder().getBytesOutput())).add(mResultBytes.length);
		}


		if (mRequestor != null)
		{
			mRequestor.clearWasRestoredFromPassivatedData();

			PRThread rThread = mRequestor.getThread();
			if(rThread != null) {
				rThread.resetRuleImpl();
			}

			// Invalidate the personal rules containers, kept by personal ruleset in the assembly cache
			if (mRequestor.hasPersonalRuleset())
				((com.lanritec.belvarex.generation.internal.cache.AssemblyCacheInternal) PREngineProvider.getGen().getAssemblyCache()).clearCheckedOutRulesCache();

			if (mRequestor.getMonRequestorState().isUsageSnapshotRequired())
				mRequestor.getMonRequestorState().takeUsageSnapshot("INTERVAL");

			// drop a generated default primary page
			if (mPrimaryPage != null)
			{
				String primaryPageName = mPrimaryPage.getName();
				// Only primary pages whose names start with defaultPrimary are removed from the
				// thread.
				if (primaryPageName.startsWith("defaultPrimary"))
					mThread.removePage(primaryPageName);
			}

			boolean stopPending = false;
    	    if (mRequestorPage != null )
    	    {
    	    	mRequestorPage.remove("pxHTTPServletRequest");
    	    	stopPending = "true".equalsIgnoreCase(mRequestorPage.getString("pxStopPending"));
    	    	boolean timeoutPending = "true".equalsIgnoreCase(mRequestorPage.getString("pxTimeoutPending"));

				// The authentication timeout is renewed only when no stop or timeout is pending,
				// so an interaction that ends the session does not extend it.
				if (!stopPending && !timeoutPending) {
					mRequestor.addTraceElement("Http input processing complete");

					Authentication auth = (Authentication)mRequestor.getAuthentication();
					if (auth.isAuthenticated())
						auth.setTimeout();
				}
				else if (stopPending)
	        	{
					mResultMap.put("com.lanritec.web.response.requestor_id", null);
					mResultMap.put("com.lanritec.web.response.session_to_session","com.lanritec.web.response.session_to_session_clear");
	        	}
			}

			PREngineProvider.getMon().getInvocationTracker().noteEndHTTPInteraction (mRequestor);

			mRequestor.clearProcessingThread ();

		}

		LogContext.remove("userid");
		LogContext.remove("RequestorId");
		LogContext.remove("InteractionNumber");

	}	// end of stopping

	/**
	 * Reports the exception the phases kept in mExceptionObject, or else aError, and writes the
	 * final status, headers and body into the result map. Service and operation exceptions force
	 * an error status and message; a redirect becomes a 303 with Location and no body; an
	 * AuthenticationRequiredException for Basic auth becomes a 401 challenge; an abandoned request
	 * is silent. A security exception is reported only when handleAuthentication has not recorded
	 * it already.
	 */
	public void postLockCleanup(Throwable aError)
	{
		Throwable ex = (mExceptionObject == null) ? aError : mExceptionObject;

		int forceResultStatus = -1;
		String forceMessage  = null;

		mUnmodifiedQueryString = null;
		mUnmodifiedPostString = null;

		if (ex != null)
		{
			if (ex instanceof HttpServiceProcessingException)
			{
				HttpServiceProcessingException hex = (HttpServiceProcessingException)ex;

				forceResultStatus = hex.getStatusCode();
				forceMessage = hex.getMessage();

				if (hex.getInvalidateSession())
				{
					mResultMap.put("com.lanritec.web.response.requestor_id", null);
					mResultMap.put("com.lanritec.web.response.session_to_session","com.lanritec.web.response.session_to_session_clear");
				}
				oLog.warn("Returning HTTP processing exception",hex);
			}
			else if (ex instanceof HTTPOperationException)
			{
				HTTPOperationException hex = (HTTPOperationException)ex;

				forceResultStatus = hex.getStatusCode();
				forceMessage = hex.getErrorMessage();

				oLog.warn("Returning HTTP Operation Error: " + forceMessage,hex);
			}
			else if (ex instanceof HTTPRedirectException)
			{
				HTTPRedirectException hrEx = (HTTPRedirectException)ex;

				mResultStatus = 303;
				String location = hrEx.getRedirectLocation();
				mResultHeaders.put("Location",location);
				mResultBytes = null;
			}
			else if (ex instanceof AuthenticationRequiredException)
			{
				// The Basic challenge is sent only when there was a body to replace; the realm
				// holds the server name and the current time in hex, so each challenge has a
				// different realm.
				if (((AuthenticationRequiredException)ex).isUseBasic() && mResultBytes != null)
				{
					forceResultStatus = -1;
					mResultStatus = 401;

					StringBuffer sb = StringBufferFactory.acquire(128);

					String serverName = "(BelvaRex)";
					if (mRequestMap != null)
					{
						String server = (String)mRequestMap.get("serverName");
						if (server != null)
							serverName = server;
					}

					sb.append("Basic realm=\"").append(serverName).append(" at ").append(Long.toHexString(System.currentTimeMillis())).append("\"");
					String temp = StringBufferFactory.exchangeForString(sb);

					mResultHeaders.put("WWW-Authenticate",temp);
					mResultBytes = null;
				}
			}
			else if (ex instanceof AbandonProcessingException)
			{
				// abandoned processing is not reported
			}
			else if (ex instanceof PRSecurityException)
			{
				// report the security exception unless it was already recorded
				if (mDiagMap == null || (!mDiagMap.containsKey("SecurityException")))
	            {
					if (mDiagMap == null) mDiagMap = new HashMap();
					mDiagMap.put("SecurityException",ex);

					// stick in returned Map
					mResultMap.put("com.lanritec.web.response.error_information",PRDiagnosticStream.prepareStatusInfo(null,mDiagMap,false));
	            }

			}
			else
			{
				oLog.error(mRemoteClientID + ": " + ex.getClass().getName(),ex);

				if (mDiagMap == null)
				{
					mDiagMap = new HashMap();
				}
				mDiagMap.put("UnhandledException",ex);

				// stick in returned Map
				mResultMap.put("com.lanritec.web.response.error_information",PRDiagnosticStream.prepareStatusInfo(null,mDiagMap,false));
			}

		} // end of if caught exception

		// A forced status of -1 means none; any other value goes into force_error_http_status
		// together with the message, independent of http_status.
		if (forceResultStatus >= 0)
	        mResultMap.put("com.lanritec.web.response.force_error_http_status",IntegerPool.get(forceResultStatus));

		if (forceMessage != null)
			mResultMap.put("com.lanritec.web.response.force_error_message",forceMessage);


		mResultMap.put("com.lanritec.web.response.http_status",IntegerPool.get(mResultStatus));
		mResultMap.put("com.lanritec.web.response.headers",mResultHeaders);
		mResultMap.put("com.lanritec.web.response.result_bytes",mResultBytes);
	}


	/*******************************************************************************/
	/* Utility methods                                                             */
	/*******************************************************************************/
	/**
	 * Utility routine for collecting or creating the specified diagnostic value
	 */
	private void setDiagnosticValue (String aKey,Object aValue)
	{
		if (mDiagMap == null)
		{
			mDiagMap = new HashMap();
		}
		mDiagMap.put(aKey,aValue);
	}


	/**
	 * Copy the http headers set on the requestor page into the outgoing response headers.
	 */
	private void returnCustomHeaders ()
	{
		// Moves the properties of pyHTTPResponseHeaders into the response headers, renaming known
		// names and turning '_' into '-' (X_Frame_Options becomes X-Frame-Options). pxResultStatus
		// sets mResultStatus instead of a header, with 500 when it is not a number. Properties
		// that are not single values are removed without being sent, and pxObjClass stays on the
		// page. All other processed names are removed after the loop, so each header is sent once.
		if (mRequestorPage != null)
		{
			ClipboardPage headers = mRequestorPage.getPage("pyHTTPResponseHeaders");
			if (headers != null)
			{
				ArrayList removalList = new ArrayList();

				Collection values = headers.values();

				for (Iterator propIter = values.iterator(); propIter.hasNext();)
				{
					ClipboardProperty header = (ClipboardProperty)propIter.next();
					String name = header.getName();
					String value = null;

					try
					{
						value = header.getStringValue();
					}
					catch (WrongModeException ex)
					{
						// not a single value - skip it
						removalList.add(name);
						continue;
					}

					String headerName = name;

					if ("contentType".equals(name))
						headerName = "Content-Type";
					else if ("ContentDisposition".equals(name))
						headerName = "Content-Disposition";
					else if ("cacheControl".equals(name))
						headerName = "Cache-Control";
					else if ("ETag".equals(name))
						headerName = "ETag";
					else if (name.equals("LastModified"))
						headerName = "Last-Modified";
					// grab user specified HTTP response status and skip adding the http header
					else if ("pxResultStatus".equals(name))
					{
						// An empty header name means the status is applied but never sent as a
						// header, though the property is still removed below.
						headerName = "";
						if (value.length() > 0)
						{
							try
							{
								mResultStatus = Integer.parseInt(value);
							}
							catch (NumberFormatException ex)
							{
								mResultStatus = 500;
							}
						}
					}
					else
					{
						// property names use '_' where header names use '-'
						if(name.indexOf('_')!=-1)
							headerName = StringUtils.replaceAll(name,"_","-");	
					}

					if (!"pxObjClass".equals(name))
					{
						if (oLog.isDebugEnabled() && headerName.length() > 0)
							oLog.debug("Adding HTTP header = " + headerName + ": " + value);

						// skip any props that would send a blank HTTP response header name
						if (headerName.length() > 0)
							mResultHeaders.put(headerName, value);

						// cannot remove from the collection while iterating through it
						removalList.add(name);
					}
				}

				Iterator nameIter = removalList.iterator();
				while (nameIter.hasNext())
				{
					headers.remove (nameIter.next());
				}

			}
		}
	}

	private void returnFile (String aResult)
	{
		if (oLog.isDebugEnabled())
		{
			oLog.debug("Returning file to client: " + aResult);
		}

		String extType = "*";
		String ext = null;
		int pos = aResult.lastIndexOf(".");
		if (pos > -1)
		{
			ext = aResult.substring(pos + 1);

			if ("doc".equals(ext) ||
				"txt".equals(ext) ||
				"rtf".equals(ext) ||
				"pdf".equals(ext))
			{
				extType = ext;
			}
		}

		mResultStatus = 200;

		mResultMap.put ("com.lanritec.web.response.content_type","application/"+extType);
		// An Expires date in the past makes the downloaded file count as already expired for
		// caches.
		mResultHeaders.put("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");

		// first apply custom settings (could include overriding the content-Type)
		returnCustomHeaders();

		// default the disposition only if not set by custom headers
		if (!mResultHeaders.containsKey("Content-Disposition"))
		{
			int idx = aResult.lastIndexOf('/')+1;

			mResultHeaders.put("Content-Disposition",StringUtils.concat(0,"attachment;filename=\"",aResult.substring(idx),"\""));
		}
		if (!mResultHeaders.containsKey("pxHandler"))
			mResultHeaders.put("pxHandler","File Download");

		mResultMap.put("com.lanritec.web.response.download_file",aResult);
	}



	/**
	 * Return the HTML stream of the thread, saving it as the data of its frame.
	 */
	private void returnHTMLFrame ()
	{
		String result = null;

		// The HTML stream is taken only when there are no diagnostics, or when the only reason for
		// them is a loginError; otherwise null goes to returnHTML, which then reports the error.
		if ((mDiagMap == null || mDiagMap.containsKey("loginError")) && mThread != null)
		{
			ClipboardPage threadPage = mThread.getThreadPage();

			// is a frame name specified in the thread page?
			String frameName = threadPage.getString("pyHTMLFrame");

			// otherwise, use the default frame
			if (frameName == null || frameName.length() == 0)
			{
				if (oLog.isDebugEnabled())
				{
					oLog.debug("pyHTMLFrame not specified, defaulting to " + sDefaultFrame);
				}
				frameName = sDefaultFrame;
			}

			result = (String)threadPage.getString("pxHTMLStream");

			// and remove it from the thread, to enable thread to be reused in same interaction
			threadPage.remove("pxHTMLStream");

			// The stream is removed from the thread page and stored as the frame's data, so the
			// thread can build another stream in the same interaction.
			mThread.saveFrameData(frameName,result,false);
		}

		returnHTML(result);
	}

	private void returnHTML (String aResult)
	{
		// XML content is returned as XML
		if (aResult != null && aResult.regionMatches(true, 0, "<?xml", 0, 5))
		{
			returnXML(aResult);
			return;
		}

		boolean bApplyCustomHeaders = true;
		mResultStatus = 200;
		mResultMap.put ("com.lanritec.web.response.content_type","text/html;charset=UTF-8");

		// An empty body is handled by case: a good method status without a custom pxResultStatus
		// gives 204 with error_information and no custom headers; a status that is not good gives
		// error_information with 200; a custom status with a good method status returns the empty
		// body with the custom headers.
		if(aResult==null||aResult.length()==0)
		{
			int nStatusCode = -1;
			boolean bHasNonGoodStatus = false;

			if (mRequestorPage!=null)
			{
				ClipboardPage cpResponseHeaders = mRequestorPage.getPage("pyHTTPResponseHeaders");
				if (cpResponseHeaders!=null)
				{
					String sValue = cpResponseHeaders.getString("pxResultStatus");
					if (sValue.length()>0)
					{
						try {
							nStatusCode = Integer.parseInt(sValue);
						} catch (NumberFormatException nfEx) {
							nStatusCode = -1;
						}
					}
				}
			}

			if (mThread!=null)
			{
				ClipboardPage cpThread = mThread.getThreadPage();
				if (cpThread!=null)
				{
					// The method status counts as good only when it starts with "good", ignoring
					// case.
					bHasNonGoodStatus = !cpThread.getString("pxMethodStatus").toLowerCase().startsWith("good");
				}
			}

			if (bHasNonGoodStatus || nStatusCode==-1)
			{
				if (!bHasNonGoodStatus&&nStatusCode==-1)
				{
					mResultStatus =  204;
					bApplyCustomHeaders = false;
				}
				mResultMap.put("com.lanritec.web.response.error_information",PRDiagnosticStream.prepareStatusInfo(mThread,mDiagMap,mResultStatus == 204));
			}
		}

		if (bApplyCustomHeaders) returnCustomHeaders();

		if (oLog.isDebugEnabled()) oLog.debug("Returning HTML to client: " + aResult);

		returnOutputBytes(aResult);

	}

	private void returnXML (String aResult)
	{
		if (oLog.isDebugEnabled())
		{
			oLog.debug("Returning XML to client: " + aResult);
		}

		mResultStatus = 200;
		mResultMap.put ("com.lanritec.web.response.content_type","text/xml;charset=UTF-8");
		// first apply custom settings (could include overriding the content-Type)
		returnCustomHeaders();

		returnOutputBytes(aResult);
	}


	/**
	 * Always encodes as UTF-8 and returns the body length, 0 for a null body.
	 */
	private int returnOutputBytes (String aResult)
	{
		int actualLen = 0;			// the default also for the error case...

		try
		{
			if (aResult == null)
				mResultBytes = null;
			else
				mResultBytes = aResult.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException uee)
		{
			oLog.error("Cannot encode output for return to client.",uee);
		}

		if (mResultBytes != null)
			actualLen = mResultBytes.length;

		return actualLen;
	}

	/*******************************************************************************/
	/* Support for custom header authentication                                    */
	/*******************************************************************************/


	/**
	 * returns a map with the user id and password if in base64 encoding.
	 * <p>
	 *

	 * @return		 a map with the user id and password if in base64 encoding; otherwise null if none can be found

	 */
	public Map getInterfaceCredentials ()
	{
		// credentials are not used after an inactivity timeout
		if (mCredentialsStale)
			return null;

		// obtain the header
		String sAuthHeader = getRequestHeader("authorization");

		// if the header is not null
		if (sAuthHeader != null)
		{
			// Only a header of the form "Basic <credentials>" is used, and the scheme name must
			// match "Basic" exactly, case included. The decoded bytes become a String in the
			// platform's default charset. Example: decoded "ann:pw:x" gives user "ann" and
			// password "pw:x"; without a colon, the whole text is the user and the password is
			// empty. A decoding error yields an empty user and password, not null.
			if (oLog.isDebugEnabled())
				oLog.debug("Encoded authorization header received");

			// the key information is provided in the second string token
			StringTokenizer tok = new StringTokenizer(sAuthHeader);
			String type = tok.hasMoreElements() ? tok.nextToken() : null;
			String cookie = tok.hasMoreElements() ? tok.nextToken() : null;

			// only Basic authentication is supported
			if ("Basic".equals(type) && cookie != null)
			{
				try
				{
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					ByteArrayInputStream bais = new ByteArrayInputStream(cookie.getBytes());
					InputStream is = Base64Util.decode(bais);
					byte[] buffer = new byte[4096];
					int len;
					while ((len = is.read(buffer)) != -1)
						baos.write(buffer, 0, len);
					is.close();
					cookie = baos.toString();
				}
				catch (Exception e)
				{
					oLog.error("Exception decoding authorization data", e);
					// force blank user and password if we got an exception
					cookie = ":";
				}
				// split the username and password at the first colon
				int colon = cookie.indexOf(':');
				String username = colon >= 0 ? cookie.substring(0, colon) : cookie;
				String password = colon >= 0 ? cookie.substring(colon + 1) : "";
				HashMap hmValues = new HashMap();
				hmValues.put("UserIdentifier", username);
				hmValues.put("Password", password);
				return hmValues;
			}
		}

		return null;
	}

	/*******************************************************************************/
	/* Methods called by the Requestor related object                              */
	/*******************************************************************************/



	/**
	 * Returns the query string, including any form post data.
	 */
	public String getQueryString ()
	{
		// Includes any non-XML post body, and is emptied by handleAuthentication after a login
		// request or when post data must not be preserved.
		return mQueryDataString;
	}

	public String getUnmodifiedQueryString ()
	{
		// Used as the query part of redirect URLs, so a redirect repeats the original query rather
		// than the merged post data.
		return mUnmodifiedQueryString;
	}

	/**
	 * Returns the XML post data, or an empty string.
	 */
	public String getPostDataString ()
	{
		return mPostDataString;
	}

	/**
	 * To access the Map of query/post pairs
	 */
	public Map getPostDataMap ()
	{
		// The live parameter map is returned, so changes a caller makes are seen by the rest of
		// this request's processing.
		return mMappedQueryData;
	}

	public boolean isPreviouslyTimedOut ()
	{
		// Set from Authentication.hasTimedOut in handleAuthentication, before any timeout this
		// request itself detects.
		return mPreviouslyTimedOut;
	}

	/**
	 * Select the thread and access group named by the path info; redirects to a
	 * proper context URL when the path info does not identify a usable context.
	 */
	private void establishRuntimeContext (boolean aRedirectRequired)
	{
		// Path info is expected as /<access group>/!<thread name>. The method returns only after a
		// thread has been found and its access group made active; in every other case, including
		// empty path info, it throws HTTPRedirectException to a URL built from the chosen access
		// group and thread, or IllegalStateException when the context URI, access group or thread
		// name is blank. Example: "/Sales/!STANDARD" selects access group "Sales" and thread
		// "STANDARD".
		String sPathInfo = (String)mRequestorDataMap.get("pxReqPathInfoReal");
		String sUseThreadName = "STANDARD";
		String sUseAccessGroup = ContextMap.getInstance().getString(mRequestor.getAuthorization().getCurrentAccessGroup(), mRequestor.getTenantIdentifier());
		String sCurrentAccessGroup = sUseAccessGroup;
		boolean bUseQueryParameters = true;
		boolean bRedirectNeeded = aRedirectRequired;

		// path info has the form /<access group>/!<thread name>
		if (sPathInfo != null && !sPathInfo.equals(""))
		{
			int nAGStart = sPathInfo.indexOf('/');
			if (nAGStart == -1)
				throw new IllegalStateException("No start to path information");

			int nAGEnd = sPathInfo.indexOf("/!", nAGStart + 1);
			// The path is accepted only when it starts with '/' and a "/!" separator follows the
			// access group; any other shape skips to the redirect with the current access group.
			if (nAGStart == 0 && nAGEnd != nAGStart && nAGEnd != -1 && nAGEnd + 1 != sPathInfo.length()
					&& sPathInfo.charAt(nAGEnd + 1) == '!')
			{
				sUseAccessGroup = sPathInfo.substring(nAGStart + 1, nAGEnd);

				// anything after the '*' is dropped and forces a redirect
				int idx = sUseAccessGroup.indexOf("*");
				// Example: "Sales*abc" becomes "Sales*" and forces a redirect; a '*' in last
				// position is kept as it is.
				if (idx >= 0 && idx < sUseAccessGroup.length() - 1)
				{
					sUseAccessGroup = sUseAccessGroup.substring(0, idx + 1);
					bRedirectNeeded = true;
				}
				mAccessGroupHash = sUseAccessGroup;

				String sThreadName = sPathInfo.substring(nAGEnd + 2);
				// A forced redirect for an external assignment keeps the requestor's current
				// access group, whatever group the URL names.
				if (aRedirectRequired && mRequestor.getAuthentication().isExternalAssignment())
				{
					sUseAccessGroup = sCurrentAccessGroup;
					mAccessGroupHash = sUseAccessGroup;
				}
				else if (!bRedirectNeeded && !sThreadName.equals("_new") && !sThreadName.endsWith("_new"))
				{
					sUseThreadName = sThreadName;
					if (mRequestor.getAuthorization().isValidAccessGroup(ContextMap.getInstance().getContextConfig(sUseAccessGroup).getAccessGroup()))
					{
						mThread = (PRThreadImpl)mRequestor.getOrCreateThread(sThreadName);
						mThread.getThreadPage().putString(".pyThreadUse", "");
						mRequestor.setProcessingThread(mThread);
						try
						{
							// setActiveAccessGroup returning false falls through to a redirect
							// with the current access group. Its locale, ruleset and configuration
							// exceptions become PRSecurityException, which handleAuthentication
							// records before rethrowing.
							if (mRequestor.getAuthorization().setActiveAccessGroup(mThread, ContextMap.getInstance().getContextConfig(sUseAccessGroup).getAccessGroup()))
								return;
						}
						catch (InvalidLocaleException ilEx)
						{
							throw new PRSecurityException("Unable to switch to application " + sUseAccessGroup, ilEx);
						}
						catch (BadRulesetException brsEx)
						{
							throw new PRSecurityException("Unable to switch to application " + sUseAccessGroup, brsEx);
						}
						catch (InvalidConfigurationException icEx)
						{
							throw new PRSecurityException("Unable to switch to application " + sUseAccessGroup, icEx);
						}
					}
					sUseAccessGroup = ContextMap.getInstance().getString(mRequestor.getAuthorization().getCurrentAccessGroup(), mRequestor.getTenantIdentifier());
				}

				if (!sThreadName.equals("_new") && !sThreadName.endsWith("_new"))
				{
					if (sThreadName.length() > 0)
						sUseThreadName = sThreadName;
				}
				else
				{
					// A name of "_new", or ending in "_new", asks for a new thread with a unique
					// name; only an exact "_new" keeps the query parameters in the redirect.
					sUseThreadName = mRequestor.getUniqueThreadName();
					bUseQueryParameters = sThreadName.equals("_new");
				}
			}
		}

		String sRequestContextURI = StringUtils.concat(0, mRequestorDataMap.get("pxReqContextURI"), "/",
				mRequestorDataMap.get("pxReqServletNameReal"));
		if (sRequestContextURI != null && !sRequestContextURI.trim().equals(""))
		{
			if (sUseAccessGroup != null && !sUseAccessGroup.trim().equals(""))
			{
				if (sUseThreadName != null && !sUseThreadName.trim().equals(""))
				{
					String sNewURL = StringUtils.concat(0, sRequestContextURI, "/",
							StringUtils.encodeURL(sUseAccessGroup), "/!", sUseThreadName,
							"?" + (bUseQueryParameters ? getUnmodifiedQueryString() : ""));

					if (oLog.isWarnEnabled())
					{
						oLog.warn("Redirecting due to "
								+ (aRedirectRequired ? "forced redirect after authentication" : "problematic context url")
								+ "\nfrom: " + sPathInfo + "\n  to: " + sNewURL);
					}

					// external assignments carry a token for the new URL
					if (mRequestor.getAuthentication().isExternalAssignment())
					{
						String useQuery = "";
						if (bUseQueryParameters)
						{
							useQuery = getUnmodifiedQueryString();
							// Any pzSUS token already in the query is cut off with everything
							// after it, so the token is computed over the remaining query and
							// appended only once.
							int idx = useQuery.indexOf("&pzSUS=");
							if (idx >= 0)
								useQuery = useQuery.substring(0, idx);
						}

						String relativeURI = sNewURL;
						int jdx = relativeURI.indexOf('?');
						if (jdx >= 0)
							relativeURI = relativeURI.substring(0, jdx);

						// Everything up to the first '/' after "://" is removed, so the token is
						// computed over the path and query of the new URL, without scheme and
						// host.
						jdx = relativeURI.indexOf("://");
						if (jdx >= 0)
						{
							jdx += 3;
							int kdx = relativeURI.indexOf('/', jdx);
							if (kdx >= 0)
								relativeURI = relativeURI.substring(kdx);
							else
								relativeURI = relativeURI.substring(jdx);
						}

						String relURL = StringUtils.concat(0, relativeURI, "?", useQuery);
						String token = AuthenticationUtil.getInstance().generateExternalAssignmentToken(mRequestor, relURL);
						if (token != null)
						{
							int idx = sNewURL.indexOf("&pzSUS=");
							if (idx >= 0)
								sNewURL = sNewURL.substring(0, idx);
							sNewURL = StringUtils.concat(0, sNewURL, "&pzSUS=", token);
						}
					}
					throw new HTTPRedirectException(sNewURL);
				}
				throw new IllegalStateException("Unknown/Unspecified Thread Name for Requestor");
			}
			throw new IllegalStateException("Unknown/Unspecified Access Group for Requestor");
		}
		throw new IllegalStateException("Unknown/Unspecified HTTP Context for Requestor");
	}

	/**
	 * Utility provided to remove from mMappedQueryData.
	 */
    public void removeRequestParameter(String aName) {
        mMappedQueryData.remove(aName);
    }
	/**
	 * Utility provided to add to mMappedQueryData.
	 */
    public void setRequestParameter(String aName, String aValue) {
        mMappedQueryData.put(aName,aValue);
    }

	/**
	 * Both strings must have the same length, aLCQueryString being the lowercase copy, because
	 * positions found in it are used to cut the original. 10 is the length of "&password="; only
	 * the first occurrence is masked, up to the next '&' or the end of the string.
	 */
	private String removePasswordFromQueryString (String aQueryString,String aLCQueryString)
	{
		if (aQueryString == null)
			return null;

		String rString = aQueryString;
		int pos = aLCQueryString.indexOf("&password=");
		if (pos > -1)
		{
			int ePos = aLCQueryString.indexOf("&",pos + 10);
			if (ePos > -1)
			{
				rString = StringUtils.concat(0,aQueryString.substring(0,pos+10),"[password removed]",aQueryString.substring(ePos));
			}
			else
			{
				rString = StringUtils.concat(0,aQueryString.substring(0,pos+10),"[password removed]");
			}

		}
		return rString;
	}

    public String getAccessGroupHash() {
    	return mAccessGroupHash;
    }

    /**
     * Returns a facade over the request map and the request parameters.
     */
    public RequestFacade getRequestFacade() {
        // Both maps must be HashMaps; the facade gets the live request and parameter maps.
        return new RequestFacade((HashMap)this.mRequestMap,(HashMap)this.mMappedQueryData);
    }

    /**
     * Takes over the current access group of the thread the request ran on and moves the request
     * to the thread named as the response thread.
     */
    @Override
    public String switchThreadAndGetAccessGroup(String aThreadName) {
        String accessGroup = mRequestor.getAuthorization().getCurrentAccessGroup();
        mThread = (IPRThread)mRequestor.getOrCreateThread(aThreadName);
        mRequestor.setProcessingThread(mThread);
        return accessGroup;
    }

    /**
     * Makes the access group the request ran under the active one of the response thread, when
     * that thread runs under another.
     */
    @Override
    public void setAccessGroup(String aThreadName, String aAccessGroup) {
        // Does nothing for a blank group or for the group already current; a failure to switch is
        // logged and never rethrown.
        if (StringUtils.isBlank(aAccessGroup) || aAccessGroup.equals(mRequestor.getAuthorization().getCurrentAccessGroup()))
            return;
        try {
            if (!mRequestor.getAuthorization().setActiveAccessGroup(mThread, aAccessGroup))
                oLog.warn("Access group " + aAccessGroup + " could not be made active on thread " + aThreadName);
        } catch (Exception e) {
            oLog.error("Unable to switch thread " + aThreadName + " to access group " + aAccessGroup, e);
        }
    }

    /**
     * The primary page the request names is looked up again on the response thread.
     */
    @Override
    public void mapInputDataForNewThread(IPRThread aOldThread) {
        String sPrimaryPageName = (String)mMappedQueryData.get("pyPrimaryPageName");
        if (sPrimaryPageName == null)
            sPrimaryPageName = (String)mMappedQueryData.get("pzPrimaryPageName");
        // Uses the same pyPrimaryPageName then pzPrimaryPageName order as handleAuthentication,
        // but looks the page up on the thread mThread now points to.
        mPrimaryPage = (sPrimaryPageName != null) ? mThread.getPage(sPrimaryPageName) : mThread.getPrimaryPage();
    }

    /**
     * The CSRF token of a service package request; requests of this API come from a browser,
     * not through a service package, so there is no such token to check.
     */
    @Override
    public void handleCsrfTokenValidationForServiceAPI() {
    }

    /**
     * The direct writer sends the requestor id and cookie path of the result map and the response
     * status of this interaction.
     */
    @Override
    protected void configureDirectWriter(IDirectStreamWriter aDirectWriter) {
        aDirectWriter.setResultMap(mResultMap);
        aDirectWriter.setRequestorPage(getRequestorPage());
        aDirectWriter.setStatusCodeProvider(new IDirectStreamWriter.StatusCodeProvider() {
            @Override
            public int getStatusCode() {
                // Zero means no return method has set a status yet, which is reported as 200.
                return mResultStatus == 0 ? 200 : mResultStatus;
            }
        });
    }

    /**
     * Used when a multi-threaded requestor switches threads: the request then reads and writes
     * the thread's own copy of the requestor page.
     */
    public void initilializeRequestorPage(ClipboardPage aRequestorPage) {
        mRequestorPage = aRequestorPage;
    }

    /**
     * Gives the thread the locale of the request held on the requestor page (the server locale
     * when the request's is invalid); the user agent values arrive with the request data on the
     * same page.
     */
    public void initializeLocaleAndUserAgents(IPRThread aThread, ClipboardPage aRequestorPage) {
        // Unlike withLockSetup, a blank locale leaves the thread's locale untouched; an invalid
        // one falls back to the server default.
        String sLocale = aRequestorPage.getStringIfPresent("pxReqLocale");
        if (StringUtils.isBlank(sLocale))
            return;
        try {
            aThread.setLocaleName(PRThread.LOCALE_DEFAULT, sLocale);
        } catch (InvalidLocaleException ilEx) {
            oLog.error("Requestor " + mRequestorId + " provided the invalid Locale '" + sLocale
                    + "'; defaulting to server locale (" + ilEx.getMessage() + ")");
            try {
                aThread.setLocaleName(PRThread.LOCALE_DEFAULT, Locale.getDefault().toString());
            } catch (InvalidLocaleException ilExImpossible) {
                oLog.error("Unable to set locale for requestor " + mRequestorId + "; Server default locale "
                        + Locale.getDefault().toString() + " is invalid (" + ilExImpossible.getMessage() + ")");
            }
        }
    }

    /**
     * Writes the changes the thread made to its copy of the requestor page back to the
     * requestor's page, when the thread is given up.
     */
    public void mergeThreadLocalChangesToRequestor(IPRThread aThread) {
        MultiThreadHelper.getInstance().mergeThreadLocalChangesToRequestor(aThread);
    }

    @Override
    public Map getRequestMap() {
        return mRequestMap;
    }

    /**
     * A snap-start request logs on and starts processing in one URL: it carries the user
     * identifier (and password) of the operator among its parameters.
     */
    @Override
    public boolean isSnapStartRequest() {
        // False before setRequestMap has built the parameter map.
        return mMappedQueryData != null && mMappedQueryData.containsKey("UserIdentifier");
    }

    /** Requestor ids a request named that were unknown here, with the id of the requestor made in their place. */
    private static final Map gUnknownRequestorMap = java.util.Collections.synchronizedMap(new java.util.LinkedHashMap() {
        // The LinkedHashMap keeps insertion order, so once an insert pushes the size past 1000 the
        // oldest mapping is dropped; the synchronized wrapper lets concurrent requests share it.
        // UNKNOWN_REQUESTOR_MAP_SIZE is a compile-time constant, so using it here does not depend
        // on it being declared later.
        @Override
        protected boolean removeEldestEntry(Map.Entry aEldest) {
            return size() > UNKNOWN_REQUESTOR_MAP_SIZE;
        }
    });

    private static final int UNKNOWN_REQUESTOR_MAP_SIZE = 1000;

    /**
     * The requestor that was created or recreated for a request naming the given unknown requestor
     * id, so that the other requests still naming it (static content, say) reach that requestor;
     * null when there is none.
     */
    public static String getActualRequestorForUnknownRequestorProcessing(String aUnknownRequestorId) {
        // Returns null for a null id and for ids that were never replaced or have already been
        // evicted.
        return aUnknownRequestorId == null ? null : (String)gUnknownRequestorMap.get(aUnknownRequestorId);
    }

    /**
     * Whether the user agent is that of the Pega Mobile Client 8 app: it names the mobile SDK
     * (PegaMobileSDK/version) at major version 8 or later.
     */
    public static boolean isPMC8AppUserAgent(String aUserAgent) {
        if (aUserAgent == null)
            return false;
        // Reads the run of digits right after the SDK marker. Example: ".../8.2" gives 8 and true,
        // ".../7.1" gives false. A missing number, or a run of six or more digits, gives false,
        // which also keeps parseInt within int range.
        int pos = aUserAgent.indexOf("PegaMobileSDK/");
        if (pos < 0)
            return false;
        int start = pos + "PegaMobileSDK/".length();
        int end = start;
        while (end < aUserAgent.length() && Character.isDigit(aUserAgent.charAt(end)))
            end++;
        return end > start && end - start < 6 && Integer.parseInt(aUserAgent.substring(start, end)) >= 8;
    }

    /**
     * Puts back the requestor page the request works on after it ran an activity on another
     * thread of a multi-threaded requestor.
     */
    public void setRequestorPage(ClipboardPage aRequestorPage) {
        // Puts back the requestor page this request reads and writes, which mapOutputData and
        // withLockCleanup use later.
        mRequestorPage = aRequestorPage;
    }
}
