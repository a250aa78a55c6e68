package com.lanritec.belvarex.web.staticcontent;

import org.apache.commons.io.FilenameUtils;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.staticcontent.StaticContentEnvironment;
import com.lanritec.belvarex.exec.external.basic.staticcontent.StaticContentResolver;
import com.lanritec.belvarex.internal.priv.authorization.RequestorHashInformation;
import com.lanritec.belvarex.priv.FileLockManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.SecurityAlertCode;
import com.lanritec.belvarex.priv.context.web.WebEnvironment;
import com.lanritec.belvarex.priv.context.web.WebTierConstants;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.session.concurrent.MaximumSessionsReachedException;
import com.lanritec.belvarex.priv.storage.StorageUtils;
import com.lanritec.belvarex.priv.util.RequestorIdMasker;
import com.lanritec.belvarex.priv.web.HTTPOperationException;
import com.lanritec.belvarex.priv.web.StaticContentHelper;
import com.lanritec.belvarex.priv.web.StaticContentStats;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRFileUtil;
import com.lanritec.belvarex.pub.util.PRInputStream;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.concurrent.ConcurrentBrowserRequestorsService;
import com.lanritec.belvarex.session.external.mgmt.authentication.AuthenticationSettings;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformation;
import com.lanritec.belvarex.storage.TenantInformationContainer;
import com.lanritec.belvarex.web.impl.HttpUtilities;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.web.request.RequestProcessor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves static content for a web application from the local store. The path used to store and retrieve content is:
 *  [root store path]/[scope]/[hash]/[resource]
 *  
 *  Personal and common files are located through the requestor's hash values. Global and shared files have no hash.
 *  
 *  When serving standard content, the scopes are examined in the following sequence:
 *  
 *  personal
 *  common
 *  global
 *  
 *  Static tag requests are served from the shared scope. Content not found in the store is resolved and extracted
 *  by the engine and then served from the store.
 */
public class StaticContentClient 
{
	//Provides version information for the source of this class
	private static final String VERSION = ModuleVersion.register("$Id: StaticContentClient.java 193892 2016-05-20 16:05:28Z devuser $");

	/**
	 * Logger for this class.
	 */
	static final LogHelper oLog = new LogHelper(StaticContentClient.class);

	/** Signifies that a helper rule must exist to pull static content. */
	private static final int STRICTNESS_REQUIREHOME = 1;
	/** Signifies that paths should be routinely searched for requested files. */
	private static final int STRICTNESS_ENFORCEPATH = 2;
	/** Signifies that files should be searched for case-sensitively. */
	private static final int STRICTNESS_ENFORCECASE = 4;
	
	/** The number of seconds in a day. */
	private static final int ONE_DAY_IN_MILLISECONDS = 24 * 60 * 60;
	/** The maximum caching timeout allowed:  the number of seconds in 10 years. */
	private static final int CACHING_TIMEOUT_MAX_IN_MILLISECONDS = ONE_DAY_IN_MILLISECONDS * 365 * 10;
	/** Default caching timeout for data-content images in days */
	private static final int DEFAULT_CACHING_TIMEOUT_INDAYS_FOR_DATA_CONTENT_IMAGE = 7;

	// Allows guest requestors to access service export content; false by default, it can be
	// configured in prconfig.xml.
	private static boolean allowServiceExportContentsToGuestUsers = PREngineProvider.getExec().getSettings()
			.getAsBoolean("serviceexportcontent/allowguestusers", false);
	
	/**
	 * Controls whether responses should be committed.  Unless configured, this is only enabled when running on
	 * IBM WebSphere Application Server/6.0.
	 */
	private boolean mCommitResponses = false;
	/** Determines whether GZIP may be used during responses. */
	private boolean mServerGZIPEnabled = true;
	/** Determines whether ZIP may be used during responses. */
	private boolean mServerZIPEnabled = false;
	/** Determines whether shrunk JavaScript may be served. */
	private boolean mNodeShrinkJavaScriptEnabled = true;
	
	/**
	 * Default number of seconds before a cached file will expire 
	 * Defaults to 24 hours; may be overridden by configuration.
	 */
	private int mDefaultCachingTimeout = ONE_DAY_IN_MILLISECONDS;  
	
	/**
	 * Browser caching timeout in seconds for data content images.
	 */
	private int mCachingTimeoutForDataContentImage = ONE_DAY_IN_MILLISECONDS * 7;  
	
	/** 
	 * Cache timeout overrides, keyed by lower-case MIME type.
	 */
	private HashMap mOverrides = null;
	
	/**
	 * Static and runtime behavior may be modified via settings.
	 */
	private int mStrictness = 0;
	
	/**
	 * Caches information about whether the node is a web node (W), web testing node (T) or some other node type (I). 
	 */
	private char mNodeTypeChar = 'I';
	
	/**
	 * Caches information about the access group that is enabled for remote web server processing
	 */
	private String mRemoteWebServerAccessGroup = null;
	
	/**
	 * Caches information about whether the "Remote Web Server" has been enabled for this node machine
	 */
	boolean mCaptureStaticContent = false;

	private static final String SLASH = "/";
	private static final String QUOTE = "\"";


	/**
	 * Flag for if we are running in an instance with multiple tenants
	 */
	private final boolean isMT = PREngineProvider.getData().isMultiTenantEnvironment();  

	/**
	 * ITenantInformation is needed for retrieving tenant info when the system is single tenant.
	 */
	private final ITenantInformation mTenantInfoForShared = PREngineProvider.getSession().getTenantInformationCache().getInfoFromHash("shared");

	/**
	 * RequestorIdMasker is used to mask requestor id in error messages.
	 */
	private static final RequestorIdMasker mRequestorIdMasker = new RequestorIdMasker();

	/**
	 * {@link RequestProcessor} reference
	 */
	private static final RequestProcessor mRequestProcessor =PRModulesProvider.get().getWeb().getRequestProcessor();
	
	private static final String APPLICATION_ALIAS_INDICATOR = "/app/";  
	

	StaticContentEnvironment config;
	StaticContentResolver resolver;

	/**
	 * Singleton instance of StaticClient
	 */
	private static StaticContentClient oInstance = new StaticContentClient();


	/**
	 * Method which initializes static content client based on settings from prconfig.xml or initializer file.  This method
	 * <b>must</b> be called so that shared setttings may exist. 
	 * @param aSettings - A collection of configuration settings.
	 * @param config - The static content environment.
	 * @param resolver - The resolver used for engine-level requests.
	 */
	public synchronized static void init(HashMap aSettings,StaticContentEnvironment config,StaticContentResolver resolver)
	{
		oInstance.configure(aSettings, config, resolver);
	}

	/**
	 * Returns the engine-level instance of the static content client.
	 * @return The static content client singleton.
	 */
	public static StaticContentClient getInstance()
	{
		return oInstance;
	}
	
	
	public void configure(HashMap aSettings,StaticContentEnvironment config,StaticContentResolver resolver)
	{
		this.config = config;
		this.resolver = resolver;
		boolean bCommitResponses = false;
		boolean bServerGZIPEnabled = true;
		boolean bServerZIPEnabled = false;
		boolean bNodeShrinkJavaScriptEnabled = true;
		int nDefaultCachingTimeout = -1;
		int nStrictness = 0;
		char nodeTypeChar = 'I';
		String sRemoteWebServerAccessGroup = null;
		boolean isCaptureStaticContent = false;
		int nDefaultCachingTimeoutForDataContentImage = -1;

		// Settings are first gathered into locals and copied to the fields at the end. Any setting
		// that is missing falls back to the defaults given here, not to the earlier field values.
		String sValue = (String) aSettings.get("http/staticcontentcommitall"); //$NON-NLS-1$
		if (sValue != null)
		{
			bCommitResponses = Boolean.valueOf(sValue).booleanValue();
			oLog.info("Commit All Static Content Responses (prconfig.xml): " + bCommitResponses); //$NON-NLS-1$
		}
		else
		{
			//autodetect whether commit is required
			String sASInfo = WebEnvironment.getInstance().getEnvironmentString("com.lanritec.web.server_name_and_version"); //$NON-NLS-1$
			if (sASInfo != null && sASInfo.equals("IBM WebSphere Application Server/6.0")) //$NON-NLS-1$
				bCommitResponses = true;			
			
			oLog.info("Running on AppServer: " + sASInfo); //$NON-NLS-1$
			oLog.info("Commit All Static Content Responses (AutoDetect): " + bCommitResponses); //$NON-NLS-1$
		}

		// Parse out the cache timeout override settings
		Iterator iterKeys = aSettings.keySet().iterator();
		HashMap hmCacheOverrides = null;
		while (iterKeys.hasNext())
		{
			String sKey = (String) iterKeys.next();
			if (sKey.startsWith("http/staticcachingoverride/")) //$NON-NLS-1$
			{
				int nMIMEEnd = sKey.lastIndexOf('/');
				// The override key must have the form
				// "http/staticcachingoverride/<mime>/<setting>", where the MIME part contains its
				// own '/'. For example, "http/staticcachingoverride/image/png/cachetimeout" yields
				// the type "image/png".
				if (nMIMEEnd == -1 || nMIMEEnd == sKey.length() || nMIMEEnd == ("http/staticcachingoverride/").length()+1) //$NON-NLS-1$
					oLog.error("Malformed override setting \"" + sKey + "\""); //$NON-NLS-1$ //$NON-NLS-2$
				else
				{
					String sMIMEType = sKey.substring(("http/staticcachingoverride/").length(), nMIMEEnd); //$NON-NLS-1$
					String sSetting = sKey.substring(nMIMEEnd + 1);
					if (sSetting.equals("cachable")) //$NON-NLS-1$
						oLog.error("The Static Content Caching override setting \"cachable\" is no longer supported"); //$NON-NLS-1$
					else if (sSetting.equals("cachetimeout")) //$NON-NLS-1$
					{
						sValue = (String) aSettings.get(sKey);
						int nOverrideValue = -1;

						try
						{   
							nOverrideValue = Integer.parseInt(sValue);
							// Negative timeouts are treated like unparsable values, and that MIME
							// type is left without an override.
							if (nOverrideValue < 0)
								throw new NumberFormatException();   
						}
						catch (NumberFormatException nfEx)
						{  
							oLog.error("Invalid value \"" + sValue + "\" for \"" + sKey + "\"; this MIME type will use the system default timeout."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							nOverrideValue = -1;
						}

						if (nOverrideValue != -1)
						{
							CacheOverrideSetting cosEntry = new CacheOverrideSetting(this);
							cosEntry.mCachingTimeout = nOverrideValue;
							if (hmCacheOverrides == null)
								hmCacheOverrides = new HashMap();

							if (oLog.isDebugEnabled())
								oLog.error("Setting Cache Timeout for " + sMIMEType + " static content to " + nOverrideValue); //$NON-NLS-1$ //$NON-NLS-2$

							hmCacheOverrides.put(StringUtils.toLowerCase(null, sMIMEType), cosEntry);
						}
					}   
					else
						oLog.error("Invalid setting \"" + sKey + "\""); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			else if (sKey.equals("http/servergzipenabled")) //$NON-NLS-1$
			{
				sValue = (String) aSettings.get(sKey);
				bServerGZIPEnabled = Boolean.valueOf(sValue).booleanValue();
			}
			else if (sKey.equals("http/serverzipenabled")) //$NON-NLS-1$
			{
				sValue = (String) aSettings.get(sKey);
				bServerZIPEnabled = Boolean.valueOf(sValue).booleanValue();
			}
			else if (sKey.equals("http/shrinkjavascriptenabled")) //$NON-NLS-1$
			{
				sValue = (String) aSettings.get(sKey);
				bNodeShrinkJavaScriptEnabled = Boolean.valueOf(sValue).booleanValue();
			}
			else if (sKey.equals("http/defaultcachingtimeout")) //$NON-NLS-1$
			{
				sValue = (String) aSettings.get(sKey);
				
				try
				{
					nDefaultCachingTimeout = Integer.parseInt(sValue);
				}
				catch (NumberFormatException nfEx)
				{
					oLog.error("Unable to parse value for http/defaultcachingtimeout; using system's default of " + ONE_DAY_IN_MILLISECONDS); //$NON-NLS-1$
				}				
			}
			else if (sKey.equals("http/staticcontentstrictness")) //$NON-NLS-1$
			{
				sValue = (String) aSettings.get(sKey);
				StringTokenizer stStrictness = new StringTokenizer(sValue, ",", false); //$NON-NLS-1$
				boolean bDone = false;
				// A "none" or "all" token stops parsing and replaces any flags set so far. The
				// flags listed before it are therefore discarded.
				while (!bDone && stStrictness.hasMoreTokens())
				{
					String sSetting = stStrictness.nextToken();
					if (sSetting.equals("none")) //$NON-NLS-1$
					{
						nStrictness = 0;
						bDone = true;
					}
					else if (sSetting.equals("all")) //$NON-NLS-1$
					{
						nStrictness = STRICTNESS_REQUIREHOME | STRICTNESS_ENFORCEPATH | STRICTNESS_ENFORCECASE;
						bDone = true;
					}
					else if (sSetting.equals("RequireHome")) //$NON-NLS-1$
						nStrictness |= STRICTNESS_REQUIREHOME;
					else if (sSetting.equals("EnforcePaths")) //$NON-NLS-1$
						nStrictness |= STRICTNESS_ENFORCEPATH;
					else if (sSetting.equals("EnforceCase")) //$NON-NLS-1$
						nStrictness |= STRICTNESS_ENFORCECASE;
					else
						oLog.error("Unknown strictness setting \"" + sSetting + "\""); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			else if (sKey.equals("initialization/nodetype")) //$NON-NLS-1$
			{
				sValue = (String)aSettings.get(sKey);
				if(sValue.equalsIgnoreCase("web")) //$NON-NLS-1$
					nodeTypeChar = 'W';
				else if(sValue.equalsIgnoreCase("webtesting")) //$NON-NLS-1$
					nodeTypeChar = 'T';				
			}
			else if (sKey.equals("http/staticcontent/remotewebserveraccessgroupname")) //$NON-NLS-1$
			{
				sRemoteWebServerAccessGroup = (String)aSettings.get(sKey);
			}
			else if (sKey.equals("http/staticcontent/enablecapture")) //$NON-NLS-1$
			{
				sValue = (String)aSettings.get(sKey);
				isCaptureStaticContent = Boolean.valueOf(sValue).booleanValue();
			}
			else if(sKey.equalsIgnoreCase("http/datacontent/image/browserCacheTimeoutInDays")){ //$NON-NLS-1$
				sValue = (String)aSettings.get(sKey);
				int actualValue = -1;
				try {
					actualValue = Integer.parseInt(sValue);
				}
				catch(NumberFormatException nfe){
					// an unparsable value is handled as an invalid one below
				}
				// Zero is accepted and turns off client caching. Both negative and unparsable
				// values fall back to 7 days, which is 7 × 86400 = 604800 seconds.
				if(actualValue < 0) { // "0" days is valid and turns off client caching
					oLog.warnForced(new StringBuilder("Invalid value (").append(sValue) //$NON-NLS-1$
							.append(") was provided for \"").append(sKey).append("\", system defaults to use: ").append(DEFAULT_CACHING_TIMEOUT_INDAYS_FOR_DATA_CONTENT_IMAGE).append("day(s)").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					actualValue = DEFAULT_CACHING_TIMEOUT_INDAYS_FOR_DATA_CONTENT_IMAGE;
				}
				nDefaultCachingTimeoutForDataContentImage = ONE_DAY_IN_MILLISECONDS  * actualValue;
			}
		}

		if(isCaptureStaticContent && sRemoteWebServerAccessGroup!=null)
		{
			oLog.infoForced("Static Content capture for \"Remote Web Server\" is enabled for access group: "+sRemoteWebServerAccessGroup); //$NON-NLS-1$
		}
		
		mCommitResponses = bCommitResponses;
		mServerGZIPEnabled = bServerGZIPEnabled;
		mServerZIPEnabled = bServerZIPEnabled;
		// -1 means the setting was absent or could not be parsed, and the existing timeout is
		// kept.
		if (nDefaultCachingTimeout != -1)
			mDefaultCachingTimeout = nDefaultCachingTimeout;
		mOverrides = hmCacheOverrides;
		mStrictness = nStrictness;
		mNodeShrinkJavaScriptEnabled = bNodeShrinkJavaScriptEnabled;
		mNodeTypeChar = nodeTypeChar;
		mCaptureStaticContent = isCaptureStaticContent;
		mRemoteWebServerAccessGroup = sRemoteWebServerAccessGroup;

		if (nDefaultCachingTimeoutForDataContentImage != -1)
			mCachingTimeoutForDataContentImage = nDefaultCachingTimeoutForDataContentImage;
	}

	/**
	 * @return instance of ConcurrentBrowserRequestorsService from the current engine session.
	 */
	private static ConcurrentBrowserRequestorsService getConcurrentHttpSessioinService(){
		return PREngineProvider.getSession().getConcurrentBrowserRequestorsService();
	}

	/**
	 * This method processes a static content servlet request and returns the corresponding response file.
	 * 
	 * The requestor's hash information is taken from the HTTP session or requested from the engine. Standard requests
	 * are looked up in the personal, common and global scopes of the local store; static tag requests (marked with
	 * "!!.js", "!!.css" or "!!." for images and fonts) are looked up in the shared scope. Content that is not found
	 * is resolved and extracted by the engine and then served from the store. Data content requests are handed to
	 * retrieveDataContent.
	 * 
	 * A 304 status is returned when the client cache headers match the resource:
	 * 
	 * 		If-None-Match:		The ETag returned by the server for the file.
	 * 		If-Modified-Since:  The Last-Modified date returned by the server, optionally followed by a length=### option.
	 * 
	 * @param aContext The servlet context used for MIME type lookups.
	 * @param aHSRequest
	 * @param aHSResponse
	 */
	public void retrieveFile(ServletContext aContext, HttpServletRequest aHSRequest, HttpServletResponse aHSResponse)
		throws ServletException
	{
		StringBuilder tempBuffer = StringBuilderFactory.acquire(1024);
	    
		PreparedServletResponse psrOutput = PreparedServletResponseFactory.acquire();
		boolean isDebugEnabled = oLog.isDebugEnabled();
	    
	    try
	    {
		    psrOutput.initialize(aHSResponse);
	        
	        String sRequestorID = null;
	        try{
	        	sRequestorID = extractBelvaRexCookie(aHSRequest);
	        }
	        catch(Exception e){
	    		sRequestorID = null;
	        	oLog.debug("Cookie extraction failed:%s",e.getMessage());
	    	}

			if (!StringUtils.isBlank(sRequestorID))
				psrOutput.setRequestorID(sRequestorID);

			// check if requestor is exiled or not
			if (PREngineProvider.getSession().getQuiesceManager().isRequestorExiled(sRequestorID)){
				aHSResponse.setStatus(HttpServletResponse.SC_SEE_OTHER);
				aHSResponse.setHeader("Location", aHSRequest.getRequestURI());
				PREngineProvider.getSession().getQuiesceManager().invalidateSession(aHSRequest, aHSResponse);
				return;
			}
	        String sRequest = getPathInfoFromServletRequest(aHSRequest);
	        psrOutput.setPathInfo(sRequest);

			if (isDebugEnabled)
			{	
				oLog.debug(StaticContentHelper.getStringAndClear(tempBuffer.append("StaticContentClient retrieveFile, Path Info: ") //$NON-NLS-1$
																  .append(sRequest).append("\nRequest URL: ") //$NON-NLS-1$
																  .append(aHSRequest.getRequestURL()).append("\nRequestor ID: ") //$NON-NLS-1$
																  .append(mRequestorIdMasker.mask(sRequestorID))));
	            
			}
	        if (sRequest == null || sRequest.length() == 0 || sRequest.charAt(0) != '/')
	        {
				recordAndSendErrorResponse("Invalid static content request", sRequest, aHSRequest, psrOutput, tempBuffer, //$NON-NLS-1$
										   HttpServletResponse.SC_BAD_REQUEST, "Invalid static content request - no leading '/' in request");  //$NON-NLS-1$
	        	return;
			}

	        // detect invalid static content URLs - such as those with encoded '/' characters
	        if(!HttpUtilities.isValidURL(aHSRequest)){
				recordAndSendErrorResponse("Invalid static content request" + sRequest, sRequest, aHSRequest, psrOutput, tempBuffer, //$NON-NLS-1$
						                   HttpServletResponse.SC_BAD_REQUEST);
	        	return; 
	        }
	        
	        // Check last character of URI
	        if (sRequest.charAt(sRequest.length()-1) == '/')
	        {
				recordAndSendErrorResponse("Requested resource not found", sRequest, aHSRequest, psrOutput, tempBuffer, //$NON-NLS-1$
						                   HttpServletResponse.SC_NOT_FOUND);
				return;
	        }

			sRequest = StaticContentHelper.trimAppAlias(sRequest);
			ConcurrentBrowserRequestorsService concurrentHttpSessionService = getConcurrentHttpSessioinService();
			String logMessage = "Blocking session as max allowable active requestor count in the cluster has reached the limit " + String.valueOf(concurrentHttpSessionService.getSessionCount());
			try{
				// Pre-authentication requestors ("{atn}" prefix) and requests without a cookie are
				// exempt from the concurrent-session limit.
				if(!StringUtils.isBlank(sRequestorID) && !sRequestorID.startsWith("{atn}")&& concurrentHttpSessionService.shouldBlockRequestForStaticContent(sRequestorID)){
					PREngineProvider.getSession().getConcurrentBrowserRequestorsService().onExceedMaxSessions();
				}
			}
			catch (MaximumSessionsReachedException msre) {
				// Send error message out if the request count exceeds the limit
				recordAndSendErrorResponse(concurrentHttpSessionService.getBlockedMessage(), sRequest, aHSRequest,
						psrOutput, tempBuffer, HttpServletResponse.SC_FORBIDDEN, logMessage);
				return;
			}
	        // pzConnID is not accepted on web nodes
	        String sConnID = aHSRequest.getParameter("pzConnID");
			// On a web node a pzConnID parameter is reported as a security alert and dropped. Only
			// the cookie then identifies the requestor.
			if (sConnID != null && mNodeTypeChar == 'W')
			{
				oLog.alertSecurity(SecurityAlertCode.SECU0004, "pzConnID is not allowed as URL parameter in WEB node environment");
				sConnID = null;
			}

			RequestorHashInformation requestorHashInfo = null;
			boolean hashCameFromSession = false;
			String plainRequestorId = checkAndNormalizeRequestorID(sRequestorID);

			String sRequestorIDToUse = sConnID != null ? sConnID : plainRequestorId;
			if (sRequestorIDToUse != null)
			{
				requestorHashInfo = (RequestorHashInformation) aHSRequest.getSession().getAttribute("com.lanritec.web.session.static_content_hash_info");
				
				if ( isDebugEnabled )
				{
					oLog.debug("Request [%s], Requestor ID to use is [%s], Requestor Hash information got from HttpSession is [%s]", sRequest, mRequestorIdMasker.mask(sRequestorIDToUse), requestorHashInfo );
				}
				hashCameFromSession = true;
				// Hash information cached in the HTTP session is reused only when it belongs to
				// this same requestor. Otherwise a fresh copy is fetched from the engine.
				if( sRequestorIDToUse != null && (requestorHashInfo == null || !sRequestorIDToUse.equals(requestorHashInfo.getRequestorID()))){
					if (isDebugEnabled)
					{	
						oLog.debug(StaticContentHelper.getStringAndClear(tempBuffer.append("Requestor hash information was not present in the requestor's session reqID=\"") //$NON-NLS-1$
								  .append(mRequestorIdMasker.mask(sRequestorIDToUse))
								  .append("\" following static content request (").append(sRequest).append(")")));    //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					}
					StaticContentStats.getStaticContentStats().incrementNonDBExtractionEtierRequests();
										
					HashMap requestMap = requestHashFromServer(plainRequestorId);
					Object oErrorResponse = getErrorStatusFromHashRequest(requestMap);
					if (oErrorResponse != null)
					{
						int nErrorCode = ((Integer)oErrorResponse).intValue();
						String sErrorMessage = getErrorMessageFromHashRequest(requestMap);
						// A requestor without state is answered with 304, so the browser keeps
						// what it already has instead of showing an error.
						if ("No Requestor State Information Available".equals(sErrorMessage)) //$NON-NLS-1$
							nErrorCode = HttpServletResponse.SC_NOT_MODIFIED;
						recordAndSendErrorResponse("Failed to get requestor hash information (" + sErrorMessage+ ")", //$NON-NLS-1$ //$NON-NLS-2$
								sRequest, aHSRequest, psrOutput, tempBuffer, nErrorCode);
						return;
					}
					requestorHashInfo = getHashFromHashRequest(requestMap);
					hashCameFromSession = false;
				}
			}

			// updated the cookie as appropriate
			if (sConnID != null)
			{
				psrOutput.addCookie("Pega-RULES", sConnID);
				psrOutput.setRequestorID(sRequestorID);
			}

	        if ( requestorHashInfo == null )
	        {
				recordAndSendErrorResponse("Unable to get requestorHashInfo for requestor " + sRequestorID, sRequest, aHSRequest, //$NON-NLS-1$ 
						                   psrOutput, tempBuffer, HttpServletResponse.SC_NOT_MODIFIED);
	        	return;
			}
	        // set the requestor hash information in this requestor's session
	        aHSRequest.getSession().setAttribute("com.lanritec.web.session.static_content_hash_info", requestorHashInfo);

			ITenantInformation tenantInfo = null;
			if (isMT)
			{
				String tenantID = requestorHashInfo.getTenantHash(); 
				if (tenantID == null)
				{
					recordAndSendErrorResponse("Unable to get tenant ID hash from requestor " + sRequestorID, sRequest, aHSRequest, //$NON-NLS-1$
													   psrOutput, tempBuffer, HttpServletResponse.SC_BAD_REQUEST);
					return;
				}

				tenantInfo = PREngineProvider.getSession().getTenantInformationCache().getInfoFromHash(tenantID);
				if ( tenantInfo == null )
				{
					recordAndSendErrorResponse("Unable to get tenant info for tenant ID:" + tenantID, sRequest, aHSRequest, //$NON-NLS-1$
													   psrOutput, tempBuffer, HttpServletResponse.SC_BAD_REQUEST);
					return;
				}				
			}
			else
			{
				// Looked up once at construction, which avoids a cache call per request.
				tenantInfo = mTenantInfoForShared; // looked up once at construction to avoid a cache call per request
			}
			// set tenant info, will be used later
			TenantInformationContainer.put(tenantInfo);

	        // The path is decoded only after the leading-'/' and URL validity checks, so any
	        // encoded characters are seen only by the later lookups.
	        if (sRequest.indexOf('%') != -1)
	            sRequest = StringUtils.decodeURL(sRequest);
			String sRequestLC = StringUtils.toLowerCase(null, sRequest);
			

			//first check if it's a datacontent request or not		
			boolean isDataContentRequest = sRequestLC.startsWith("/datacontent/");
			if(!isDataContentRequest){
				//skip the access group to look for "/datacontent/" after it
				int nEndAccessGroup = sRequest.indexOf('/', 1);
				// Data content may also follow the first path segment. The search starts one
				// character before the segment's closing '/' so that this '/' can match the
				// marker. For "/ag/datacontent/x.png" that '/' is at index 3, and the search
				// starts at index 2.
				isDataContentRequest = sRequestLC.indexOf("/datacontent/", nEndAccessGroup - 1) != -1;
			}		
            if ( isDataContentRequest )
            {
            	retrieveDataContent(aContext, aHSRequest, psrOutput, sRequest, sRequestLC, tenantInfo, isDebugEnabled, tempBuffer);
            	return;
            }

			// at this point we know the client hash is available; the rest of the code in this method uses this hash value...
	        int nEndAccessGroup = sRequest.indexOf('/', 1);
			if (nEndAccessGroup == -1)
			{
				recordAndSendErrorResponse("Invalid URL format for static content request", sRequest, aHSRequest, //$NON-NLS-1$
						                   psrOutput, tempBuffer, HttpServletResponse.SC_BAD_REQUEST);
	            return;
	        }
			ArrayList<String> agArray = parseRequestForAccessGroup( sRequest, nEndAccessGroup, requestorHashInfo, tempBuffer);
			if ( agArray.isEmpty() )
			{
				// An empty parse is retried with fresh server hash information only when the hash
				// came from the session and the cookie is a pre-authentication one. Any other case
				// is rejected as a bad request.
				if ( !hashCameFromSession || !isPreauthRequestor(sRequestorID) )
				{	
					recordAndSendErrorResponse("Unable to extract access group from URL for static content request", sRequest, aHSRequest, //$NON-NLS-1$
							                   psrOutput, tempBuffer, HttpServletResponse.SC_BAD_REQUEST);
		        	return;
				}
				// The Pega-RULES cookie specified an previous "pre-auth" session requestor ID;
				// see if this cookie refers to a session based requestor.

				if (oLog.isDebugEnabled())
					oLog.debug("Getting hash from server for preauth requestor " + mRequestorIdMasker.mask(sRequestorID)); //$NON-NLS-1$

				HashMap requestMap = requestHashFromServer(plainRequestorId);
				Object oErrorResponse = getErrorStatusFromHashRequest(requestMap);
				if (oErrorResponse == null)
				{
					requestorHashInfo = getHashFromHashRequest(requestMap);
					hashCameFromSession = false;
					if (requestorHashInfo == null)
					{
						recordAndSendErrorResponse("Unable to get requestorHashInfo for requestor " + //$NON-NLS-1$ 
								                   mRequestorIdMasker.mask(sRequestorID), sRequest, aHSRequest, psrOutput, tempBuffer, HttpServletResponse.SC_NOT_MODIFIED);
						return;
					}
					agArray = parseRequestForAccessGroup( sRequest, nEndAccessGroup, requestorHashInfo, tempBuffer);
				}
			}
			if ( agArray.isEmpty() )
			{	
				recordAndSendErrorResponse("Unable to extract access group from URL for static content request", sRequest, aHSRequest, //$NON-NLS-1$
										   psrOutput, tempBuffer, HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			String sAccessGroup = agArray.get(0);
			String sResourceRequest = agArray.get(1);
			// A composite URL begins with '!'. With a "/$" segment, everything through the segment
			// after "$" is removed. For "!app/$tp/a.js" the result is "a.js". Without it, the
			// first segment is removed instead.
			boolean bCompositeURLStyle = sResourceRequest.charAt(0) == '!';
	         if (bCompositeURLStyle)
	        {
	            int nDollarSign = sResourceRequest.indexOf("/$"); //$NON-NLS-1$
	            if (nDollarSign != -1)
	            {
	                int nEndOfThreadPurpose = sResourceRequest.indexOf('/', nDollarSign + 2);
	                ++nEndOfThreadPurpose;
	                if (isDebugEnabled)
	                {
						oLog.debug(StaticContentHelper.getStringAndClear(tempBuffer.append("Translating \"").append(sResourceRequest).append("\" to \"") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	        													 	  .append(sResourceRequest.substring(nEndOfThreadPurpose)).append("\""))); //$NON-NLS-1$
	                }
					sResourceRequest = sResourceRequest.substring(nEndOfThreadPurpose);
	            }
	            else
	            {
					int nEndOfAppName = sResourceRequest.indexOf('/') + 1;
	                if (isDebugEnabled)
	                {
						oLog.debug(StaticContentHelper.getStringAndClear(tempBuffer.append("Translating \"").append(sResourceRequest).append("\" to \"") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
																	  .append(sResourceRequest.substring(nEndOfAppName)).append("\"")));         //$NON-NLS-1$
	                }
	                sResourceRequest = sResourceRequest.substring(nEndOfAppName);
				}
			}
			
			if (isDebugEnabled)
			{	
				oLog.debug(StaticContentHelper.getStringAndClear(tempBuffer.append("Processing Static request: ").append(sResourceRequest). //$NON-NLS-1$
														 			  append("\nPersonal Hash: ").append(requestorHashInfo.getHashValue(sAccessGroup, 0)). //$NON-NLS-1$
														 			  append("\nLocalized Hash: ").append(requestorHashInfo.getHashValue(sAccessGroup, 1)). //$NON-NLS-1$
														 			  append("\nProduction Hash: ").append(requestorHashInfo.getHashValue(sAccessGroup, 2)). //$NON-NLS-1$
														 			  append("\nApplication Hash: ").append(requestorHashInfo.getHashValue(sAccessGroup, 3)). //$NON-NLS-1$
														 			  append("\nPersonal RuleSet Hash: ").append(requestorHashInfo.getPersonalRuleSetHash()). //$NON-NLS-1$
														 			  append("\nAccess Group: ").append(sAccessGroup).append("\nResource Request: ").append(sResourceRequest))); //$NON-NLS-1$ //$NON-NLS-2$ 

			}
			// Determine the MIME type as resolved by the app-server, falling back to the special MIME types.
			String sMIMEType = aContext.getMimeType(sResourceRequest);
			if (sMIMEType == null)
			{
				sMIMEType = getSpecialMimeType(sResourceRequest);
				if (isDebugEnabled)
					oLog.debug("MIME Type returned by app server was NULL, and special MIME Types API returned:" + sMIMEType); //$NON-NLS-1$
			}
			else if (isDebugEnabled)
				oLog.debug("MIME Type returned by app server:" + sMIMEType); //$NON-NLS-1$
			
			String sBundleExtension = "";
			boolean bStaticTagRequest = false;
			boolean isBinaryRequest = false;
			String sResourceRequestOriginal = sResourceRequest;
			String sPzInstanceKey = aHSRequest.getParameter("pzInstanceKey");			
			boolean bReturnSpecificInstance=(sPzInstanceKey!=null && sPzInstanceKey.length()>0);
 			if (bReturnSpecificInstance)
			{
				if ( ! validInstanceKey(sPzInstanceKey,sResourceRequest) )
				{
					recordAndSendErrorResponse("Attempt to request Static Content using instance key not an instance of Rule-File-Binary class or unmatched extension",
                                                sRequest, aHSRequest, psrOutput, tempBuffer, HttpServletResponse.SC_NOT_FOUND);
                    return;
				}
			}
			else
			{
				boolean bIsValidStaticTagRequest = true;
				
				// Check to see if this is a static tag request.
				int nFileTypeMarkerIndex = sResourceRequest.indexOf("!!.js"); //$NON-NLS-1$
				// The marker must come after at least one character. The checks run in order:
				// ".js" is tested before ".css", and both before the generic "!!." marker, so the
				// more specific marker always wins.
				if (nFileTypeMarkerIndex > 0)
				{
					bIsValidStaticTagRequest = isValidStaticTagRequest(sResourceRequest);
					if (bIsValidStaticTagRequest)
					{
						bStaticTagRequest = true;
						sResourceRequest = sResourceRequest.substring(0, nFileTypeMarkerIndex);
						sBundleExtension = ".js";
					}
				}
				else
				{
					// Check to see if this is a CSS bundle request.
					nFileTypeMarkerIndex = sResourceRequest.indexOf("!!.css"); //$NON-NLS-1$
					if (nFileTypeMarkerIndex > 0)
					{
						bIsValidStaticTagRequest = isValidStaticTagRequest(sResourceRequest);
						if (bIsValidStaticTagRequest)
						{
							bStaticTagRequest = true;
							sResourceRequest = sResourceRequest.substring(0, nFileTypeMarkerIndex);
							sBundleExtension = ".css";
						}
					}
					else
					{
						// Check to see if this is an image or font requiring asset URL support.
						nFileTypeMarkerIndex = sResourceRequest.indexOf("!!."); //$NON-NLS-1$
						if (nFileTypeMarkerIndex > 0)
						{
							String resReq = sResourceRequest.substring(0, nFileTypeMarkerIndex);
							// The generic "!!." marker counts only for images or fonts. Other
							// types with this marker are handled as standard requests, with the
							// marker still in the name.
							isBinaryRequest = StaticContentHelper.isImageMIMEType(sMIMEType) || isFontRequest(resReq);
							if (isBinaryRequest)
							{
								bIsValidStaticTagRequest = isValidStaticTagRequest(sResourceRequest);
								if (bIsValidStaticTagRequest)
								{
									bStaticTagRequest = true;
									sResourceRequest = resReq;
								}
							}
						}
					}
				}
					
				if (!bIsValidStaticTagRequest)
				{
					recordAndSendErrorResponse("Unable to find file type marker in static content request", sRequest, aHSRequest, //$NON-NLS-1$
											   psrOutput, tempBuffer, HttpServletResponse.SC_BAD_REQUEST);
					return;
				}
			}

			// Create an object for local variables so as not to pass so many as parameters between methods
			ResourceRequestProperties resourceRequestProperties = new ResourceRequestProperties();

			resourceRequestProperties.bStaticTagRequest = bStaticTagRequest;
			resourceRequestProperties.isBinaryRequest = isBinaryRequest;
			
			// Keep the access group from the request; it is used for remote web server processing
			resourceRequestProperties.sObfuscatedAccessGroupName = sAccessGroup;
			resourceRequestProperties.sMIMEType = sMIMEType;
			
			// dynamically generated tags should never expire on the client 
			if(bStaticTagRequest)
			{
				// Static tag names carry a checksum, so their content never changes under a given
				// URL. This is why they can be cached for the maximum period.
				resourceRequestProperties.nCacheTimeout = CACHING_TIMEOUT_MAX_IN_MILLISECONDS; // 10 years
				resourceRequestProperties.sBundleFileExtension = sBundleExtension;
			}
			setResourceRequestProperties(resourceRequestProperties, aHSRequest, sResourceRequestOriginal, isDebugEnabled, tempBuffer);
			
			boolean bIsValidRequest = extractRequestsList(sResourceRequest, psrOutput, resourceRequestProperties, tempBuffer);
			if (!bIsValidRequest)
			{
				sendResponse(psrOutput);
				return;
			}

			psrOutput.setCompressType(resourceRequestProperties.nCompression);

			String sPersonalHashValue = null;
			String sCommonHashValue = null;
			String sApplicationDir = requestorHashInfo.getApplicationPath(sAccessGroup);
	
			boolean bRequestSatisfied = false;

			// Reads and extractions are serialized per resource. In multi-tenant mode the lock key
			// also includes the tenant hash, so tenants do not block one another.
			String requestToWaitOn =  isMT
										? StringUtils.concat(0, sResourceRequest,  tenantInfo.getTenantHash())  // lock per tenant
										: sResourceRequest;
			
			// Specific instance requests skip the lookup under the read lock
			if (!bReturnSpecificInstance)			
			{
				// The first lookup is done under a read lock so that concurrent hits do not
				// serialize. When it misses, the lookup is repeated under the write lock before
				// extracting, because another thread may have extracted the file in the meantime.
				FileLockManager.readLock(requestToWaitOn);
				try			
				{			
					bRequestSatisfied = readFile(aContext, psrOutput, resourceRequestProperties, requestorHashInfo, requestToWaitOn, tenantInfo,sAccessGroup, tempBuffer, sRequestorID, sResourceRequest);
					if(bRequestSatisfied)
					{
						return;
					}
				}
				catch(PRRuntimeException e){
					// illegal characters detected in the requested path are reported as a bad request
					if(e.toString().contains("Illegal characters detected in the path \"")){
						recordAndSendErrorResponse("[retrieveFile] Malformed static content request", sRequest, aHSRequest, //$NON-NLS-1$
				                				   psrOutput, tempBuffer, HttpServletResponse.SC_BAD_REQUEST);
				        return;
					}
					// else
					throw e;
				}
				finally			
				{			
					FileLockManager.readUnlock(requestToWaitOn);
				}			
			}
			// Not found in the store: check again under the write lock and have the engine extract the files as necessary.
			FileLockManager.writeLock(requestToWaitOn);

			try			
			{	
				try{
					bRequestSatisfied = readFile(aContext, psrOutput, resourceRequestProperties, requestorHashInfo, requestToWaitOn, tenantInfo,sAccessGroup, tempBuffer, sRequestorID, sResourceRequest);
					if(bRequestSatisfied)
					{
						return;
					}
				}
				catch(PRRuntimeException e){
					// illegal characters detected in the requested path are reported as a bad request
					if(e.toString().contains("Illegal characters detected in the path \"")){
						recordAndSendErrorResponse("[retrieveFile] Malformed static content request", sRequest, aHSRequest, //$NON-NLS-1$
				                				   psrOutput, tempBuffer, HttpServletResponse.SC_BAD_REQUEST);
				        return;
					}
					// else
					throw e;
				}
				
				if ( isDebugEnabled )
				{
					oLog.debug( StaticContentHelper.getStringAndClear(tempBuffer.append("Attempting engine-level resolution: ").append(sRequest)));
				}
				ArrayList requestsList = psrOutput.getRequestsList();
				// Specific-instance requests are never treated as shared, even when the URL
				// carried a static tag marker.
				String sIsSharedRequest= (bReturnSpecificInstance) ? "false" : Boolean.valueOf(resourceRequestProperties.bStaticTagRequest).toString();
				
				HashMap hmRequest = new HashMap();
				int count=0;
				while ( count<requestsList.size() )
				{
					StaticRequest staticReq = (StaticRequest) requestsList.get(count);
					// Entries already served by the store lookup (status 3) are not sent to the
					// resolver again.
					if ( staticReq.getStatus() == 3 )
					{
						++count;
						continue;
					}

					String sResourceName;
					if ( resourceRequestProperties.bStaticTagRequest )
					{
						staticReq.normalizeResourceName();
						sResourceName = staticReq.getNormalizedResourceName();
					}
					else
					{
						sResourceName = staticReq.getResourceName();
					}

					hmRequest.put("com.lanritec.web.response.requestor_id", sRequestorID);
					hmRequest.put("com.lanritec.web.session.access_group", sAccessGroup );
					if (bReturnSpecificInstance)
					{
						hmRequest.put("com.lanritec.web.response.use_specific_instance", sPzInstanceKey);
					}
					else
					{
						String[] requestInfo = new String[5];
						requestInfo[0] = resourceRequestProperties.sApplicationName;
						requestInfo[1] = sResourceName;
						requestInfo[2] = sIsSharedRequest;
						requestInfo[3] = Boolean.valueOf(staticReq.isBundleType()).toString();
						String sysGen= aHSRequest.getParameter("sysgen");
						if(sysGen!=null)
							requestInfo[4] = sysGen;
						else
							requestInfo[4] = "0";							
						hmRequest.put("com.lanritec.web.staticcontent.requestedresource", requestInfo);
					}
					
					resolver.processRequest(hmRequest, null, tenantInfo);
					
					Object oResponseObject = hmRequest.get("com.lanritec.web.response.force_error_http_status");
					if (oResponseObject != null)
					{
						int nResponseCode = ((Integer)oResponseObject).intValue();
						String sErrorMessage = (String)hmRequest.get("com.lanritec.web.response.force_error_message");
						if ("No Requestor State Information Available".equals(sErrorMessage)) //$NON-NLS-1$
							nResponseCode = HttpServletResponse.SC_NOT_MODIFIED;
						recordAndSendErrorResponse(sErrorMessage, sRequest, aHSRequest, psrOutput, tempBuffer, nResponseCode);
						return;
					}

					String sResolvedHash = (String)hmRequest.get("com.lanritec.web.staticcontent.resolvedhash");
					String sResolvedPath = (String)hmRequest.get("com.lanritec.web.staticcontent.resolvedpath");
					
					if(bReturnSpecificInstance)
					{
						staticReq.setResourceName((String)hmRequest.get("com.lanritec.web.response.use_specific_instance"));
						resourceRequestProperties.nCacheTimeout = 0;
					}
					else
					{
						if(resourceRequestProperties.bStaticTagRequest)
						{
							String sResolvedResourceName = (String)hmRequest.get("com.lanritec.web.staticcontent.requestedresource");
							if (sResolvedResourceName != null)
							{	
								if ( !staticReq.getResourceName().equalsIgnoreCase(sResolvedResourceName) )
								{	
									if ( oLog.isWarnEnabled() )
										oLog.warn(StaticContentHelper.getStringAndClear(tempBuffer.append("Generated different file name due to content change: requested: \"") //$NON-NLS-1$
																								   .append(staticReq.getResourceName()).append("\" generated: \"") //$NON-NLS-1$
																								   .append(sResolvedResourceName).append("\"")));
																								   
									staticReq.setResourceName(sResolvedResourceName);
								}
							}
						}
						// The maximum timeout belongs to static tags and is kept as is. Otherwise
						// the timeout is recomputed from the resolved location. Note that
						// sPersonalHashValue is never assigned in this method, so the else branch
						// always runs.
						if (resourceRequestProperties.nCacheTimeout < CACHING_TIMEOUT_MAX_IN_MILLISECONDS)
						{
							if(sResolvedHash != null && sPersonalHashValue != null)
							{
								String requestsResolvedHash = StaticContentHelper.getStringAndClear(tempBuffer.append(sPersonalHashValue).append('/').append(sCommonHashValue));
								if(sResolvedHash.equals(requestsResolvedHash))
								{
									resourceRequestProperties.nCacheTimeout = 0;
								}
							}
							else
							{
								resourceRequestProperties.nCacheTimeout = getCacheTimeout(resourceRequestProperties, sResourceRequest);
							}
						}   					
					}
					psrOutput.setIsRequiredEtierExtraction(true);
					// Serves only entry "count", using the path and hash returned by the resolver.
					// The whole response is sent once the final entry is satisfied.
					bRequestSatisfied = serveFiles(aContext, psrOutput, resourceRequestProperties, sResolvedPath, sResolvedHash, null, sApplicationDir, count, isDebugEnabled, tenantInfo, tempBuffer);
	
					if (!bRequestSatisfied)
					{
					    String sErrorMessage = StaticContentHelper.getStringAndClear(tempBuffer.append("Unable to obtain content for resolved file: ").append( sResourceRequest));
						recordAndSendErrorResponse(sErrorMessage, sRequest, aHSRequest, psrOutput, tempBuffer, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	
						return;
					}
					// The same map is reused for the next entry, so it must be cleared of the
					// previous results.
					hmRequest.clear();
					++count;
				}
			}			
			finally			
			{			
				FileLockManager.writeUnlock(requestToWaitOn);
		 	}
		}
	    finally
	    {
			TenantInformationContainer.clear();
		    PreparedServletResponseFactory.release(psrOutput);
		    StringBuilderFactory.release(tempBuffer);
	    }
	}

	/**
	 * method to check font type request
	 * @param sResourceRequest
	 * @return true if the request ends with a font file extension
	 */
	private boolean isFontRequest(String sResourceRequest) {
		return sResourceRequest.endsWith("woff") || sResourceRequest.endsWith("woff2")
				|| sResourceRequest.endsWith("otf") || sResourceRequest.endsWith("ttf")
				|| sResourceRequest.endsWith("eot");
	}

	/**
	 * Method for determining if session based rf_ID is valid an if so normalize the string.
	 * @param sRequestorID String requestor id specified directly or from cookie
	 * @return normalized requestor id
	 */
	protected String checkAndNormalizeRequestorID(String sRequestorID)
	{
		return resolver.checkAndNormalizeRequestorID(sRequestorID);
	}
	
	
	/**
	 * Returns the path info of the request.
	 * @param aHSRequest The HttpServletRequest input.
	 * @return String The pathInfo of the request.
	 */
	String getPathInfoFromServletRequest(HttpServletRequest aHSRequest)
	{
		return aHSRequest.getPathInfo();
	}

	/**
	 * Extracts Pega-RULES cookie value from HttpServletReQuest
	 * @param aHSRequest from which cookie has to be extracted.
	 * @return String.
	 */
	protected String extractBelvaRexCookie(HttpServletRequest aHSRequest)
	{
		String sRequestorID = null;
		Map hMap = new HashMap();
		HttpUtilities.getCookieData(aHSRequest, hMap);
		Map cookieMap = (Map) hMap.get("cookies");

		if(cookieMap != null)
		{
			sRequestorID = (String)cookieMap.get("Pega-RULES");    		
			if ( StringUtils.isBlank(sRequestorID) )
			{
				oLog.debug("BelvaRex cookie empty"); //$NON-NLS-1$
			}
			else if(!sRequestorID.startsWith("{atn}") && !sRequestorID.equals("none"))//Possible encrypted Requestor ID. translating it 
			{
				sRequestorID = transformSessionIdentifier(sRequestorID);
			}
		}
		return sRequestorID;
	}

	/**
	 * @param aSessionID the cookie value
	 * @return the transformed session identifier
	 */
	protected String transformSessionIdentifier(String aSessionID)
	{
			oLog.debug("Attempting cookie decryption");
			// Cookie values that cannot be transformed are rejected with 403.
			Optional<String> transformedValue = mRequestProcessor.transformCookie("Pega-RULES", aSessionID);
			if (!transformedValue.isPresent())
			{
				throw new HTTPOperationException(HttpServletResponse.SC_FORBIDDEN, "Invalid Session Id");  //$NON-NLS-1$
			}
			return transformedValue.get();
	}

	/**
	 *  see if pzInstanceKey is viable for staticContent request
	 *  
	 * @param aSPzInstanceKey
	 * @param aSResourceRequest
	 * @return true if format and extension match, false if either fail
	 */
	private boolean validInstanceKey(String aSPzInstanceKey, String aSResourceRequest) 
	{
		// The key must name a Rule-File-Binary instance and contain "!" plus the lower-cased
		// extension of the request. A request without an extension must instead contain "! ".
		boolean valid = aSPzInstanceKey.startsWith( "RULE-FILE-BINARY" );
		if ( valid ) {
			// get the extension of the resourceRequest
			String extn = FilenameUtils.getExtension(aSResourceRequest);
			String searchString = null;
			if ( StringUtils.isBlank(extn)) 
			{
				searchString = "! ";
			}
			else 
			{
				searchString = "!" + extn.toLowerCase();
			}
			if ( ! aSPzInstanceKey.toLowerCase().contains(searchString)) 
			{
				valid = false;
			}
		}
		return valid;
	}

	/**
	 * Serves a data content request of the form "/datacontent/[...path...]/[fileName].[fileType]".
	 * The file is served from the local data content directory when present; otherwise it is extracted by the
	 * resolver and then served.
	 */
	private void retrieveDataContent(ServletContext aContext, HttpServletRequest aHSRequest, PreparedServletResponse aPSResponse, String aDataContentRequest, String aDataContentRequestLC, ITenantInformation aTenantInfo, boolean aIsDebugEnabled, StringBuilder aTempBuf ) throws ServletException
	{
		// Determine if request type is standard
		aPSResponse.setRequestType("standard");

		// Verify if the file name has proper extension located at end of string
		int nLastIndexOfSlash = aDataContentRequest.lastIndexOf(SLASH);
		// The dot is searched for only after the last '/', so a dot in a directory name does not
		// count as the extension.
		int nLastIndexOfDot = aDataContentRequest.indexOf('.',nLastIndexOfSlash);

   		int dcMarkerInx = aDataContentRequestLC.indexOf("/datacontent/");
   		String dataContentFileLC = aDataContentRequestLC.substring(dcMarkerInx+"/datacontent/".length());

 		String sRuleType =null; 		
 		if((sRuleType =PRFileUtil.guessDataContentFileType(aDataContentRequest)) == null){
			recordAndSendErrorResponse("Invalid URL provided for datacontent request. URL should be in the format of either '/datacontent/image/[pathName]/[fileName].[fileType]' or '/datacontent/image/[fileName].[fileType]'", aDataContentRequest, aHSRequest, aPSResponse, aTempBuf, HttpServletResponse.SC_BAD_REQUEST);
 			return;
 		}
		else if(nLastIndexOfDot == -1) 
		{
			recordAndSendErrorResponse("Invalid URL provided for datacontent request (unable to locate file extension)", aDataContentRequest, aHSRequest, aPSResponse, aTempBuf, HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		else if(aDataContentRequest.contains("..")){
			recordAndSendErrorResponse("Invalid path provided for datacontent request (path should not contain consecutive periods (..))", aDataContentRequest, aHSRequest, aPSResponse, aTempBuf, HttpServletResponse.SC_BAD_REQUEST);
			return;
		}		
		// Create an object for local variables so as not to pass so many as parameters between methods
		ResourceRequestProperties resourceRequestProperties = new ResourceRequestProperties();

		String sMIMEType = aContext.getMimeType(aDataContentRequest);
		if (sMIMEType == null)
		{
			sMIMEType = getSpecialMimeType(aDataContentRequest);
			if (aIsDebugEnabled)
				oLog.debug("MIME Type returned by app server was NULL, and special MIME Types API returned:" + sMIMEType); //$NON-NLS-1$
		}
		else if (aIsDebugEnabled)
			oLog.debug("MIME Type returned by app server:" + sMIMEType); //$NON-NLS-1$

		resourceRequestProperties.sMIMEType = sMIMEType;
		resourceRequestProperties.isBinaryRequest = StaticContentHelper.isImageMIMEType(sMIMEType);
		resourceRequestProperties.nCachingTimeoutForDataContentImage = this.mCachingTimeoutForDataContentImage;

		setResourceRequestProperties(resourceRequestProperties, aHSRequest, aDataContentRequest, false, aTempBuf);


		String aDataContentRequestAsWrittenToDirectory = StaticContentHelper.getStringAndClear(aTempBuf.append(this.config.getDataContentPath()).append(dataContentFileLC));

		boolean bRequestSatisfied = false;

		// Per-file lock key, which also includes the tenant hash in multi-tenant mode.
		String dataRequestToWaitOn =  isMT
				? StringUtils.concat(0, dataContentFileLC,  aTenantInfo.getTenantHash())  // lock per tenant
				: dataContentFileLC;
		
		FileLockManager.readLock(dataRequestToWaitOn);
		
		try			
		{		
			bRequestSatisfied = serveDataFiles(aPSResponse, resourceRequestProperties, aDataContentRequestAsWrittenToDirectory, aIsDebugEnabled, aTempBuf);
	
			if(bRequestSatisfied)
			{
				return;
			}
		}		
		finally			
		{			
			FileLockManager.readUnlock(dataRequestToWaitOn);
	 	}

		// Not found on disk: check again under the write lock and extract the file as necessary.
		FileLockManager.writeLock(dataRequestToWaitOn);
		try			
		{	

			bRequestSatisfied = serveDataFiles(aPSResponse, resourceRequestProperties, aDataContentRequestAsWrittenToDirectory, aIsDebugEnabled, aTempBuf);

			if(bRequestSatisfied)
			{
				return;
			}

			boolean isEmptyPath =  false;
			try{
				isEmptyPath =  StaticContentHelper.isPathEmptyInDataContentClearTextURL(dataContentFileLC);
			}
			catch(IllegalArgumentException ill){
				// the request does not have the expected "[fileName].[fileType]" form
				String sErrorMessage = "Invalid URL ("+ aDataContentRequest + ") provided for datacontent request. URL should be in the format of either '/datacontent/image/[pathName]/[fileName].[fileType]' or '/datacontent/image/[fileName].[fileType]'";
				recordAndSendErrorResponse(sErrorMessage, aDataContentRequest, aHSRequest, aPSResponse, aTempBuf, HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
	        
        	String sFileName; 
        	String sFileType; 
        	String sFilePath;
        	
            if(isEmptyPath){
            	sFileName = StaticContentHelper.findFileNameInDataContentClearTextURLs(dataContentFileLC);
        		sFileType = StaticContentHelper.findFileTypeInDataContentClearTextURLs(dataContentFileLC);
            	sFilePath ="";            		
            }
            else{
            	sFileName = StaticContentHelper.findFileNameInDataContentClearTextURLs(dataContentFileLC);
        		sFileType = StaticContentHelper.findFileTypeInDataContentClearTextURLs(dataContentFileLC);
        		sFilePath = StaticContentHelper.findFilePathInDataContentClearTextURLs(dataContentFileLC);
            }
			Map hmResults = this.resolver.extractDataContent(aDataContentRequestAsWrittenToDirectory, sRuleType, sFileName, sFileType, sFilePath, aTenantInfo);

			Object oResponseObject = hmResults.get("com.lanritec.web.response.force_error_http_status");
			if (oResponseObject != null)
			{
				int nResponseCode = ((Integer)oResponseObject).intValue();
				String sErrorMessage = (String)hmResults.get("com.lanritec.web.response.force_error_message");
				recordAndSendErrorResponse(sErrorMessage, aDataContentRequest, aHSRequest, aPSResponse, aTempBuf, nResponseCode);
				return;
			}

			aPSResponse.setIsRequiredEtierExtraction(true);

			// fetch data-content file to be served from local drive        	
			bRequestSatisfied = serveDataFiles(aPSResponse, resourceRequestProperties, aDataContentRequestAsWrittenToDirectory, aIsDebugEnabled, aTempBuf);
 
			if(bRequestSatisfied)
			{
				return;
			}
			String sErrorMessage = StaticContentHelper.getStringAndClear(aTempBuf.append("Unable to obtain content for data content request: ").append( aDataContentRequest));
			recordAndSendErrorResponse(sErrorMessage, aDataContentRequest, aHSRequest, aPSResponse, aTempBuf, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);				
		}			
		finally			
		{			
			FileLockManager.writeUnlock(dataRequestToWaitOn);
	 	}    	
	}
	
	
	/**
	 * This method finds and serves the static content files provided the path and hash.
	 * It does handle conditional get requests, and will apply compression where requested.
	 * Roll-ups of the provided files will be handled by this method.
	 * @param aContext 
	 * @param aResponse The response which will be the recipient of the file(s).
	 * @param aResourceRequestProperties The runtime resource request parameter properties.
	 * @param aQualifier
	 * @param aHashValue
	 * @param aCommonHashValue
	 * @param aApplicationDir
	 * @param aMissingResourceIndex - The index of the request which needs to be served.  If a negative value is received, 
	 * 								  all requests which have not been served are processed.
	 * @param aIsDebugEnabled Indicates whether debug logging is enabled.
	 * @param aTempBuf Temporary String building space.
	 * @return boolean - True if the requested static content has been successfully served and false if not.
	 * @throws ServletException
	 */
	private boolean serveFiles(ServletContext aContext, PreparedServletResponse aResponse, ResourceRequestProperties aResourceRequestProperties, String aQualifier, String aHashValue, String aCommonHashValue, String aApplicationDir, int aMissingResourceIndex, boolean aIsDebugEnabled, ITenantInformation aTenantInfo, StringBuilder aTempBuf)
		throws ServletException
	{
		// Build the base URL
		aTempBuf.append(this.config.getRootStorePath()).append(aQualifier).append('/');
		if(aHashValue != null)
		{
			aTempBuf.append(aHashValue).append('/');
			if ( (aQualifier.equals(this.config.getPersonalScope())) && aCommonHashValue != null)
			{
				aTempBuf.append(aCommonHashValue).append('/');
			}
		}
		String sBaseURL = StaticContentHelper.getStringAndClear(aTempBuf);

		long lFileSize = -1; // stays -1 when no compressed edition is served
		InputStream isContent = null;
		
		// This is just to cut down on coding logic for processing one or more resources.
		boolean bProcessingAggregate = aResponse.isAggregateRequest();
		
		// If a missing resource index is specified, override request-level information, serving only that file
		boolean bOverride = aMissingResourceIndex > -1;
		
		boolean bFoundResource = false;
		boolean bProcessList = true;
		ArrayList requestsList = aResponse.getRequestsList();
		for ( int count=0; bProcessList && count<requestsList.size(); ++count)
		{
			// With an override index, the loop body runs exactly once and only for that entry.
			// Without one, every entry not yet served is visited.
			bProcessList = !bOverride;
			StaticRequest staticReq = (StaticRequest) requestsList.get(bOverride ? aMissingResourceIndex : count);

			// Status 3 marks an entry already served. Status 2 entries are skipped unless they are
			// explicitly asked for through the override index.
			if (staticReq.getStatus() == 3 ||
			    (!bOverride && staticReq.getStatus() == 2) )
				continue;

			String sResourceName = null;
			if (staticReq.isJavaScript())
			{
				aTempBuf.append(staticReq.getResourceName());
				// JavaScript is stored in two editions. The suffix picks the shrunk or the
				// original file according to the request's shrink setting.
				aTempBuf.append(aResourceRequestProperties.bShrinkJavaScriptEnabled ? "_shrk" : "_orig");
				sResourceName = StaticContentHelper.getStringAndClear(aTempBuf);
			}
			else
			{
				sResourceName = staticReq.getResourceName();
			}
			String sResourceName_orig = sResourceName;
			
			// Case sensitivity is not applied to the global scope.
			if (!aResourceRequestProperties.bCaseSensitive && !this.config.getGlobalScope().equals(aQualifier))
				sResourceName = StringUtils.toLowerCase(null, sResourceName);
			
			// Check on the current level and return the desired resource if it is served.
			aTempBuf.append(sBaseURL);
			if(aResourceRequestProperties.bStaticTagRequest)
			{
				aTempBuf.append(staticReq.getRuleType()).append('/');
			}

			aTempBuf.append(sResourceName);
			String sCheckURL = StaticContentHelper.getStringAndClear(aTempBuf);
						
			if (aIsDebugEnabled)
			{
				oLog.debug(StaticContentHelper.getStringAndClear(aTempBuf.append("Checking: ").append(sCheckURL))); //$NON-NLS-1$
			}
			// a '*' in the file path is reported with the details of the lookup
			if(sCheckURL.indexOf("*")>=0){
				oLog.warn("attempt to serve static content file , \n\t sCheckURL = "+sCheckURL+", \n\t sBaseURL = "+sBaseURL+", \n\t StaticContentConstants.ROOT_STORE_PATH = "+ this.config.getRootStorePath() +", \n\t aQualifier = "+aQualifier+", \n\t aHashValue = "+aHashValue+", \n\t aCommonHashValue = "+aCommonHashValue+", \n\t sResourceName_orig(from HttpRequest's pathinfo) = "+sResourceName_orig+", \n\t sResourceName = "+sResourceName+", \n\t staticReq.isJavaScript() = "+staticReq.isJavaScript()+", \n\t aResourceRequestProperties.bShrinkJavaScriptEnabled = "+aResourceRequestProperties.bShrinkJavaScriptEnabled+", \n\t bStaticTagRequest = "+aResourceRequestProperties.bStaticTagRequest+", \n\t ruleType = "+staticReq.getRuleType()+", \n\t bOverride = "+bOverride+", \n\t count = "+count);
			}

			PRFile prfCheck = new PRFile(sCheckURL);
			boolean bExists = prfCheck.exists();
			
			// For standard non-bundle requests, a miss is retried under the requestor's
			// application directory.
			if (!aResourceRequestProperties.bStaticTagRequest && !bExists && !staticReq.isBundleType() &&
				aApplicationDir != null && !sResourceName.startsWith(aApplicationDir))
			{
				// Look for the resource under the application directory as well.
				sCheckURL = StaticContentHelper.getStringAndClear(aTempBuf.append(sBaseURL).append(aApplicationDir).append('/').append(sResourceName));
				prfCheck = new PRFile(sCheckURL);
				bExists = prfCheck.exists();
			}

			// Pre-authentication requestors may not read service export files from the global
			// scope. When access is denied, the file is treated as not found.
			boolean hasValidAccess = hasAccessToServiceExport(aResponse.getRequestorID(), aQualifier, sCheckURL);
			if (bExists && hasValidAccess)
			{
				bFoundResource = true;
				if (aIsDebugEnabled)
					oLog.debug("File resolved!:" + prfCheck.getAbsolutePath()); //$NON-NLS-1$
		    	
		    	staticReq.setStatus(3);
	            
				// For an aggregate, headers are written only once the last member is found, so the
				// ETag and date reflect all files. The 304 check is made against that combined
				// state.
				if ( !bProcessingAggregate || aResponse.foundAllResources() )
				{
					// Cache headers are set once the last resource of an aggregate has been found.
					boolean isClientCacheOk = setClientCacheHeaders(aResponse, aResourceRequestProperties, aHashValue, aTempBuf, aIsDebugEnabled, prfCheck);
					if (isClientCacheOk)
					{
						// We're done!
						return true;
					}

		            // skip this if the files are aggregated together
		            if (!bProcessingAggregate)
			        {
			    		// nCompression is 1 for gzip and 2 for compress. The compressed file is a
			    		// sibling of the plain file, and it is used only when it exists on disk.
			    		if(aResourceRequestProperties.nCompression == 1)
						{
	
							PRFile prfGZIP = StorageUtils.getCompressedPRFile(prfCheck, "_gzip");
							if(prfGZIP.exists())
							{
								try
								{
									isContent = new PRInputStream(prfGZIP);
									lFileSize = prfGZIP.length();
									aResponse.setHeader("Content-Encoding", "gzip"); //$NON-NLS-1$ //$NON-NLS-2$ 
									if(aIsDebugEnabled)
										oLog.debug("Returning GZIP edition"); //$NON-NLS-1$	
								}
								catch(FileNotFoundException fnfEx)
								{
									throw new ServletException("Unable to locate compressed file", fnfEx); //$NON-NLS-1$
								}
							}
						}
						else if(aResourceRequestProperties.nCompression == 2)
						{
							PRFile prfZIP = StorageUtils.getCompressedPRFile(prfCheck, "_zip");
							try
							{
								if(prfZIP.exists())
								{
									isContent = new PRInputStream(prfZIP.getAbsolutePath());
									lFileSize = prfZIP.length();
									aResponse.setHeader("Content-Encoding", "x-compress"); //$NON-NLS-1$ //$NON-NLS-2$
									if(aIsDebugEnabled)
										oLog.debug("Returning ZIP edition"); //$NON-NLS-1$	
								}
							}
							catch(FileNotFoundException fnfEx)
							{
								throw new ServletException("Unable to locate compressed file", fnfEx); //$NON-NLS-1$
							}
						}
						// lFileSize stays at -1 when no compressed edition was opened.
						aResponse.setContentLength((int)lFileSize);	
			        } // if (!bProcessingAggregate)

					if ( staticReq.isNotCacheable() ) {
						aResponse.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
					}

					if(!aResponse.isContentTypeSet())
						aResponse.setContentType(aResourceRequestProperties.sMIMEType);
				}
	
				// Open the file itself unless a compressed edition has been opened.
				if (isContent == null)
				{
					try
					{
						isContent = new PRInputStream(prfCheck);
					}
					catch(FileNotFoundException fnfEx)
					{
						throw new ServletException("Unable to locate file", fnfEx); //$NON-NLS-1$
					}
				}

				staticReq.setInputStream(isContent);
				staticReq.setResourceURL(((PRInputStream) isContent).getURLSpecification());
				// The stream now belongs to the request.
				isContent = null;
			}
		}
		// The response is sent only when every entry in the list is satisfied. A partial aggregate
		// returns false, or in override mode returns whether that single entry was found.
		if (aResponse.foundAllResources())
		{
			try
			{
				aResponse.setContent();
			}
			catch(IOException ioEx)
			{
				String sErrorMessage = StaticContentHelper.getStringAndClear(aTempBuf.append("Unable to set response content for request: ").append(aResponse.getPathInfo())); //$NON-NLS-1$
				oLog.error(sErrorMessage, ioEx);
				return false;
				
			}
			if (aResourceRequestProperties.bCaptureStaticContent && aResourceRequestProperties.sRemoteWebServerAccessGroup != null)
			{
				extractRemoteWebServerFiles(aResponse, aResourceRequestProperties);
			}

			sendResponse(aResponse);
			
			return true;
		}
		else if (bOverride)
			return bFoundResource;
		else
			return false;
	}

	/**
	 * @return the service export path, without a trailing separator
	 */
	private static String getServiceExport(){
		String serviceExportPath = WebEnvironment.getInstance().getEnvironmentSetting(
				"com.lanritec.web.etier_init_info",
				"initialization/pxserviceexportpath", null);
		
		// The setting is assumed to be non-empty. Any trailing separator is removed so that the
		// prefix comparison works with either path form.
		char lastChar = serviceExportPath.charAt(serviceExportPath.length() -1);
		if(lastChar == '/' || lastChar == '\\'){
			serviceExportPath = serviceExportPath.substring(0, serviceExportPath.length() - 1);
		}		
		return serviceExportPath;
	}
	/**
	 * Method to determine whether the given requestor has access to files under the service export path.
	 * Pre-authenticated requestors are denied access to such files in the global scope, unless the system is
	 * multi-tenant or guest access is allowed by configuration.
	 * 
	 * @param requestorId
	 * @param aQualifier
	 * @param sCheckURL
	 * @return true and false
	 */
	private boolean hasAccessToServiceExport(String requestorId, String aQualifier, String sCheckURL){
		
		boolean isValidAccess = true;
		if(isMT || allowServiceExportContentsToGuestUsers){
			return true;
		}
		
		if(isPreauthRequestor(requestorId) ){
			String serviceExportPath = getServiceExport();
			if(aQualifier != null 
				&& aQualifier.endsWith("global")
				&& sCheckURL.toLowerCase().startsWith(serviceExportPath.toLowerCase())){
				isValidAccess = false;
			}
		}
		return isValidAccess;
	}
	
	/**
	 * Builds the ETag and Last-Modified headers from the newest modification time seen so far in
	 * the response, so an aggregate is keyed on its most recent member. Returns true only when a
	 * 304 has already been sent; on false the caller must still send the content.
	 */
	private static boolean setClientCacheHeaders(PreparedServletResponse aResponse, ResourceRequestProperties aResourceRequestProperties, String aHashValue, StringBuilder aTempBuf, boolean isDebugEnabled, PRFile aResouceFile)
		throws ServletException
	{
		long lLastModified = aResouceFile.lastModified();
        if (lLastModified > aResponse.getLatestLastModified())
	        aResponse.setLatestLastModified(lLastModified);
		// HTTP dates carry whole seconds, so the millisecond part is dropped before comparing with
		// If-Modified-Since. For example, 1700000000123 becomes 1700000000000.
		long lNormalizedFileTime = aResponse.getLatestLastModified() - (aResponse.getLatestLastModified() % 1000);
				
		String sServerETag;
		if (aHashValue != null)
		{
			// Personal and common files have a requestor hash, which is included in the ETag.
			sServerETag = StaticContentHelper.getStringAndClear(aTempBuf.append(aHashValue).append(aResponse.getLatestLastModified())); 
		}
		else
		{
			sServerETag = Long.toString(aResponse.getLatestLastModified());
		}

		if ( isDebugEnabled ) 
		{
			oLog.debug(StaticContentHelper.getStringAndClear(aTempBuf.append("Resource Last Modified Date (Original): ").append(new Date(aResponse.getLatestLastModified())). //$NON-NLS-1$
																 append(" (").append(aResponse.getLatestLastModified()).append(")"). //$NON-NLS-1$ //$NON-NLS-2$
															append("\nResource Last Modified Date (Normalized): ").append(new Date(lNormalizedFileTime)). //$NON-NLS-1$
																 append(" (").append(lNormalizedFileTime).append(")"). //$NON-NLS-1$ //$NON-NLS-2$
															append("\nResource Calculated ETag: ").append(sServerETag). //$NON-NLS-1$
															append("\nResource Size: ").append(aResouceFile.length()))); //$NON-NLS-1$
		}
		// Each validator the client sent must match: the ETag, the normalized date, and the length
		// option. A validator the client left out is ignored. When none were sent, the result
		// stays false and the full content is returned.
		boolean bClientCacheOK = false;
		 
		if(aResourceRequestProperties.sClientCachedETag != null)					
			bClientCacheOK = aResourceRequestProperties.sClientCachedETag.equals(sServerETag);
		if(aResourceRequestProperties.dtClientCachedLastModified != null){
			boolean bLMMatch = aResourceRequestProperties.dtClientCachedLastModified.getTime() == lNormalizedFileTime;
			bClientCacheOK = (aResourceRequestProperties.sClientCachedETag != null) ? (bClientCacheOK & bLMMatch) : bLMMatch;			
		}
		if(aResourceRequestProperties.nClientCachedSize != -1)
		{
			boolean bSizeMatch = aResourceRequestProperties.nClientCachedSize==aResouceFile.length();
			bClientCacheOK = ((aResourceRequestProperties.sClientCachedETag == null) && (aResourceRequestProperties.dtClientCachedLastModified == null)) 
			? bSizeMatch 
			: (bClientCacheOK & bSizeMatch);
		}

		if( !aResponse.isContentTypeSet() )
			aResponse.setContentType(aResourceRequestProperties.sMIMEType);
		if (bClientCacheOK)
		{
			if(isDebugEnabled)
				oLog.debug("Returning 304"); //$NON-NLS-1$
			aResponse.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			aResponse.setHeader("ETag", sServerETag); //$NON-NLS-1$
			aResponse.setDateHeader("Last-Modified", aResponse.getLatestLastModified()); //$NON-NLS-1$
			aResponse.setHeader("Cache-Control", StaticContentHelper.getStringAndClear(aTempBuf.append("max-age=").append(aResourceRequestProperties.nCacheTimeout))); 
			sendResponse(aResponse);
			// We're done!
			return true;
		}
		else
		{
			if(isDebugEnabled)
				oLog.debug("Returning 200");
			aResponse.setStatus(HttpServletResponse.SC_OK);
			aResponse.setHeader("ETag", sServerETag); //$NON-NLS-1$
			aResponse.setDateHeader("Last-Modified", aResponse.getLatestLastModified()); //$NON-NLS-1$
			aResponse.setHeader("Cache-Control", StaticContentHelper.getStringAndClear(aTempBuf.append("max-age=").append(aResourceRequestProperties.nCacheTimeout))); 
		}
		// We're NOT done!
		return false;
	}

	/**
	 * Serves a data content file from the local store if it exists.
	 * @param aResponse
	 * @param aResourceRequestProperties
	 * @param aDataContentPath
	 * @param aIsDebugEnabled
	 * @param aTempBuf
	 * @return true if the file was found and the response was sent
	 * @throws ServletException
	 */
	private static boolean serveDataFiles(PreparedServletResponse aResponse, ResourceRequestProperties aResourceRequestProperties, String aDataContentPath, boolean aIsDebugEnabled, StringBuilder aTempBuf) throws ServletException
	{
		InputStream isContent = null;
		
		if (aIsDebugEnabled)
		{
			oLog.debug(StaticContentHelper.getStringAndClear(aTempBuf.append("Checking data content file: ").append(aDataContentPath)));
		}

		PRFile prfCheck = new PRFile(aDataContentPath);
		boolean bExists = prfCheck.exists();
		
		if (bExists)
		{
			if (aIsDebugEnabled)
				oLog.debug(StaticContentHelper.getStringAndClear(aTempBuf.append("Found data content file: ").append(aDataContentPath))); //$NON-NLS-1$

			// set the client cache headers and get the caching status.
			boolean isClientCacheOk = setClientCacheHeaders(aResponse, aResourceRequestProperties, null, aTempBuf, aIsDebugEnabled, prfCheck);

			if(isClientCacheOk)
			{
				// in the case that data is cached on the client, we don't need to send any content to client.
				return true;
			}

			// No compressed editions are served for data content.
			try
			{
				isContent = new PRInputStream(prfCheck);
				aResponse.setContent(isContent);

			}
			catch(FileNotFoundException fnfEx)
			{
				throw new ServletException("Unable to locate data content file", fnfEx);
			}

			// send response now
			sendResponse(aResponse);
			return true;
		}

		return false;
		
	}
	
	
	
	/**
	 * This method processes the resource part of the request path indicating which file(s) will be retrieved and
	 * fills the request list of the response accordingly. Static tag requests may aggregate several files separated
	 * by '!'; every static tag file name must carry a checksum marker ('_').
	 * 
	 * @param aResource The static content resource to be fetched.
	 * @param aResponse - The servlet response object.
	 * @param aResourceRequestProperties - The runtime resource request parameter properties.
	 * @param aTempBuf - Temporary String building space.
	 * @return True if the list is valid and False if it is not.
	 */
	private static boolean extractRequestsList(String aResource, PreparedServletResponse aResponse, ResourceRequestProperties aResourceRequestProperties, StringBuilder aTempBuf)
	{
		if (aResourceRequestProperties.bStaticTagRequest)
		{
			aResponse.setRequestType("autogenerated");

			int nLastSlash = aResource.lastIndexOf('/');
	
			// Process a multi-part request.
            if (aResource.indexOf("!") != -1)
			{	
				// Indicate that this is an aggregate request.
				aResponse.setIsAggregateRequest(true);

				String[] aAggregateFiles = null;
				String sPathPrefix = null;
				if (nLastSlash > -1)
				{
					// Parse out the last component of the path.
					aAggregateFiles  = aResource.substring(nLastSlash + 1).split("!"); //$NON-NLS-1$
					// Get the path indicating the application and context.
					sPathPrefix = aResource.substring(0, nLastSlash + 1);
					int nFirstSlash = sPathPrefix.indexOf('/');
					int nAppStart = 0;
					if (nFirstSlash == 0 && nLastSlash > 0)
					{
						// The path starts with '/', so the application name starts after it.
						nFirstSlash = sPathPrefix.indexOf('/', 1);
						++nAppStart;
					}
					// Store the application name for the files.
					aResourceRequestProperties.sApplicationName = sPathPrefix.substring(nAppStart, nFirstSlash);
				}
				else
				{
					// No path for any component.
					aAggregateFiles = aResource.split("!");
				}
				
				for ( int idx=0; idx<aAggregateFiles.length; idx++ )
				{
					String sResourceName = null;
					String sRuleType = null;
					// An element without the bundle extension is a bundle name, and the extension
					// is appended to it. Elements that already have the extension require an
					// application path prefix.
					if (!aAggregateFiles[idx].endsWith(aResourceRequestProperties.sBundleFileExtension))
					{
						// This is a bundle; append the bundle file extension.
						sRuleType = "Rule-File-Bundle";
						sResourceName = StaticContentHelper.getStringAndClear(aTempBuf.append(aAggregateFiles[idx]).append(aResourceRequestProperties.sBundleFileExtension));
					}
					else
					{
						// Make sure we have an application path to get standard Static Tag resources from.
						if (sPathPrefix != null && sPathPrefix.length() > 0)
						{
							sResourceName = aAggregateFiles[idx];
							sRuleType = "Rule-File-Text";
						}
						else
						{
							if (WebTierConstants.oLogHTTP400.isInfoEnabled())
							{
								StringBuilder sbFileList = new StringBuilder();
								for (int i = 0; i < aAggregateFiles.length; i++)
								{
									sbFileList.append(aAggregateFiles[i]);
									if (i+1 != aAggregateFiles.length)
										sbFileList.append(", ");
								}
								
								WebTierConstants.oLogHTTP400.info("Unable to extract file in aggregated static tag request given: " + aResource + " (file_request" + " = \"" + aAggregateFiles[idx] + "\", res_name = \"" + sResourceName + "\", file_list = \"" + sbFileList.toString() + "\")");
							}
							String sErrorMsg = StaticContentHelper.getStringAndClear(aTempBuf.append("Invalid aggregate StaticTag request (file \"").append(aAggregateFiles[idx])
																		   .append("\" requested with no application path specified!): ").append(aResource));
							aResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, sErrorMsg);
							if (oLog.isWarnEnabled())
								oLog.warn(sErrorMsg);
							return false;
						}
					}
					// The last '_' is the checksum marker. It must not be the first character or
					// the last one. For example, "a_12.js" gives the marker at index 1.
					int nCheckSumMarker = sResourceName.lastIndexOf("_"); //$NON-NLS-1$
					if (nCheckSumMarker < 1 || nCheckSumMarker == sResourceName.length()-1)
					{
						if (WebTierConstants.oLogHTTP400.isInfoEnabled())
						{
							StringBuilder sbFileList = new StringBuilder();
							for (int i = 0; i < aAggregateFiles.length; i++)
							{
								sbFileList.append(aAggregateFiles[i]);
								if (i+1 != aAggregateFiles.length)
									sbFileList.append(", ");
							}
							
							WebTierConstants.oLogHTTP400.info("No checksum found in name of aggregated request element: " + aResource + " (file_request" + " = \"" + aAggregateFiles[idx] + "\", res_name = \"" + sResourceName + "\", file_list = \"" + sbFileList.toString() + "\")");
						}
						String sErrorMsg = StaticContentHelper.getStringAndClear(aTempBuf.append("Invalid StaticTag request (file \"").append(sResourceName).append("\" requested with no checksum marker in the name!): ").append(aResource));
						aResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, sErrorMsg);
						if (oLog.isWarnEnabled())
						    oLog.warn(sErrorMsg);
						return false;
					}
					StaticRequest stRequest = new StaticRequest(sResourceName, sRuleType);
					stRequest.setChecksumMarkerIndex(nCheckSumMarker);
					aResponse.addToRequestsList(stRequest);
				}
		    }
            else
            {
				// This is a single file request.
				String sResourceName = null;
				String sRuleType = null;
				if (!aResource.endsWith(aResourceRequestProperties.sBundleFileExtension))
				{
					// This is a bundle request.  Do not parse out a path, but just take the last item in the directory.
					sRuleType = "Rule-File-Bundle";
		    		sResourceName = StaticContentHelper.getStringAndClear(aTempBuf.append(nLastSlash > -1 ? aResource.substring(nLastSlash + 1) : aResource).append(aResourceRequestProperties.sBundleFileExtension));
				}
            	else
            	{
					if (nLastSlash > -1)
					{
						// Parse the last component of the path.
						String sPathPrefix = aResource.substring(0, nLastSlash + 1);
						sResourceName = aResource.substring(nLastSlash + 1);
						int nFirstSlash = sPathPrefix.indexOf('/');
						int nAppStart = 0;
						if (nFirstSlash == 0 && nLastSlash > 0)
						{
							// The path starts with '/', so the application name starts after it.
							nFirstSlash = sPathPrefix.indexOf('/', 1);
							++nAppStart;
						}
						// Store the application name for the file.
						aResourceRequestProperties.sApplicationName = sPathPrefix.substring(nAppStart, nFirstSlash);
					    sRuleType = aResourceRequestProperties.isBinaryRequest ? "Rule-File-Binary" : "Rule-File-Text";
					}
					else
					{
						// Only binary requests may come without an application path.
						if(!aResourceRequestProperties.isBinaryRequest) {
							if (WebTierConstants.oLogHTTP400.isInfoEnabled())
								WebTierConstants.oLogHTTP400.info("Invalid static tag request given - no app path specified: " + aResource + " (res_name = \"" + sResourceName + "\")");

							String sErrorMsg = StaticContentHelper.getStringAndClear(aTempBuf.append("Invalid StaticTag request (file \"").append(aResource).append("\" requested with no application path specified!): ").append(aResource));
							aResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, sErrorMsg);
							if (oLog.isWarnEnabled())
								oLog.warn(sErrorMsg);
							return false;
						} else {
							sResourceName = aResource;
							sRuleType = "Rule-File-Binary";
						}
					}
					
					int nCheckSumMarker = sResourceName.lastIndexOf("_"); //$NON-NLS-1$
					if (nCheckSumMarker < 1 || nCheckSumMarker == sResourceName.length()-1)
					{
						if (WebTierConstants.oLogHTTP400.isInfoEnabled())
							WebTierConstants.oLogHTTP400.info("No static tag checksum marker found in: " + aResource + " (res_name = \"" + sResourceName + "\")");							
						String sErrorMsg = StaticContentHelper.getStringAndClear(aTempBuf.append("Invalid StaticTag request (file \"").append(sResourceName).append("\" requested with no checksum marker in the name!): ").append(aResource));
						aResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, sErrorMsg);
						if (oLog.isWarnEnabled())
						    oLog.warn(sErrorMsg);
						return false;
					}
					StaticRequest stRequest = new StaticRequest(sResourceName, sRuleType);
					stRequest.setChecksumMarkerIndex(nCheckSumMarker);
					aResponse.addToRequestsList(stRequest);
            	}
            }

		}
		else
		{
			//start of standard (non-static tag request)
			aResponse.setRequestType("standard");

			// A standard request needs a dot after its first character, and a type that
			// guessRuleFileType accepts.
			int nDotIndex = aResource.lastIndexOf('.');
				
			boolean isInValidRequest = true;				
			if (nDotIndex > 0)
			{
				try{
					String sRuleType = PRFileUtil.guessRuleFileType(aResource);
					aResponse.addToRequestsList( new StaticRequest(aResource, sRuleType) );
					isInValidRequest = false;
				}
				catch(IllegalArgumentException e){
					isInValidRequest = true;
				}
			}
			
			if(isInValidRequest){
				if (WebTierConstants.oLogHTTP400.isInfoEnabled())
					WebTierConstants.oLogHTTP400.info("Unable to locate terminator in request: " + aResource);							
			
				String sErrorMsg = StaticContentHelper.getStringAndClear(aTempBuf.append(
					"Invalid static content request: (file \"").append(aResource)
					.append("\" must have name and extension: foo.js)").append(aResource));
				aResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, sErrorMsg);
				if (oLog.isWarnEnabled())
					oLog.warn(sErrorMsg);
				return false;
			}				
		}
		return true;
	}

	
	
	
	/**
	 * This method will call an engine-level method to extract the Personal Tier copies of the rule files if they don't 
	 * exist during request resolution.  
	 * 
	 * @param aHashValue Disk cache hash value.
	 * @param aCommonHashValue The common (localized) hash value.
	 * @param aAccessGroup The access group specified in the request.
	 * @param aPSOutput The servlet response object.
	 * @param aRequestorID Includes the requestor ID for retrieval of hash information, the bundle definition, and extraction.
	 * @param aResource The static content resource for which personal attachments may have to be extracted.
	 * @return True if the Personal Tier files have been retrieved or were already found on disk, false if the
	 *         extraction returned no result.
	 * @throws ServletException
	 */
	private boolean extractPersonalRules(String aHashValue, String aCommonHashValue, String aAccessGroup, PreparedServletResponse aPSOutput, String aRequestorID, String aResource, ITenantInformation aTenantInfo, StringBuilder aTempBuf) 
		throws ServletException
	{
		String sCheckURL = StaticContentHelper.getStringAndClear(aTempBuf.append(this.config.getRootStorePath()).append(this.config.getPersonalScope()).append('/').append(aHashValue).append('/').append(aCommonHashValue));
		PRFile prDirCheck = new PRFile(sCheckURL);
		// Personal rule files are extracted only while the personal hash directory does not exist.
		// Once it exists, this step is skipped.
		if (!prDirCheck.exists())
		{
			long lDuration = -1;
			if (oLog.isInfoEnabled())
				lDuration = System.currentTimeMillis();
			
			// The personal directory does not exist yet; have the engine extract the personal rule files.
		    HashMap hmRequest = new HashMap();
		    hmRequest.put("com.lanritec.web.staticcontent.dopersonalextraction", Boolean.TRUE);

		    hmRequest.put("com.lanritec.web.response.requestor_id", aRequestorID);
		    hmRequest.put("com.lanritec.web.session.access_group", aAccessGroup );
            
			HashMap hmResults = this.resolver.processRequest(hmRequest);
			if (hmResults == null)
				return false;

			Integer resultCount = (Integer) hmResults.get("com.lanritec.web.staticcontent.dopersonalextraction");
			if (resultCount == null)
				return false;
				
			int nPersonalRuleFileCount = (resultCount).intValue();
			
			if ( oLog.isInfoEnabled() && nPersonalRuleFileCount > 0)
			{
				lDuration = System.currentTimeMillis() - lDuration;
				oLog.info(StaticContentHelper.getStringAndClear(aTempBuf.append("extracted ").append(nPersonalRuleFileCount). //$NON-NLS-1$
														append(" checked-out Rule-File-* instances following resource request \"").append(aResource). //$NON-NLS-1$
														append("\" into user's personal directory: ").append(sCheckURL).append("\" in ").append(lDuration). //$NON-NLS-1$ //$NON-NLS-2$
														append(" ms"))); //$NON-NLS-1$
			}
		}
		return true;
	}
	
	
	/**
	 * This method returns the browser cache's timeout for the request depending on the file type.  It will also
	 * take into consideration any cache override settings.
	 * @param aResourceRequestProperties The runtime resource request parameter properties.
	 * @param aRequestedResource The name of the resource file which was requested and is being cached.
	 * @return The client-cached expiration timeout for the resource.
	 */
	private static int getCacheTimeout(ResourceRequestProperties aResourceRequestProperties, String aRequestedResource)
	{
		// Determine whether the resource timeout has been overridden in the request.  A -1 represents use default.
		if (aResourceRequestProperties.nExpirationPeriod != -1)
			return aResourceRequestProperties.nExpirationPeriod;

		// setting the cache timeout if the request is for data-content image
	    if (aResourceRequestProperties.nCachingTimeoutForDataContentImage != -1)
        {
            return aResourceRequestProperties.nCachingTimeoutForDataContentImage;
        }

	    int nReturn = aResourceRequestProperties.nDefaultCachingTimeout;
		// First check for override settings.
		int nExtension = aRequestedResource.lastIndexOf('.');
		if (nExtension == -1)
			return nReturn; // File has no extension - use default caching timeout.

		if (aResourceRequestProperties.hmSettings != null && aResourceRequestProperties.sMIMEType != null)
		{
			// Only MIME type overrides are supported.
			CacheOverrideSetting cosEntry = (CacheOverrideSetting) aResourceRequestProperties.hmSettings.get(StringUtils.toLowerCase(null, aResourceRequestProperties.sMIMEType));
			if (cosEntry != null)
			{
				// A MIME type match was found on the file type.
				return cosEntry.mCachingTimeout;
			}
		}

		String sExtension = StringUtils.toLowerCase(null, aRequestedResource.substring(nExtension + 1));
		// cab files, visio images and "_notcached" resources are not cached
		if (sExtension.equals("cab") || (aRequestedResource.indexOf("visioimages") != -1) || (aRequestedResource.indexOf("_notcached") != -1)) //$NON-NLS-1$ //$NON-NLS-2$
			return 0;

		return nReturn;
	}
	
	/**
	 * Looks for the requested files in the store and serves them when found: the shared scope for static tag
	 * requests, otherwise the personal, common and global scopes in that order.
	 */
	private boolean readFile(ServletContext aContext, PreparedServletResponse psrOutput, ResourceRequestProperties resourceRequestProperties,
			RequestorHashInformation requestorHashInfo, String requestToWaitOn, ITenantInformation tenantInfo, String sAccessGroup, StringBuilder tempBuffer,
			String sRequestorID, String sResourceRequest) throws PRRuntimeException, ServletException {
		String sPersonalHashValue = null;
		String sCommonHashValue = null;
		String sApplicationDir = requestorHashInfo.getApplicationPath(sAccessGroup);
		boolean bRequestSatisfied = false;

		// JavaScript shrinking applies only when both the node and the access group allow it.
		resourceRequestProperties.bShrinkJavaScriptEnabled = resourceRequestProperties.bShrinkJavaScriptEnabled && requestorHashInfo.getShrinkJavaScriptEnabled(sAccessGroup);

		boolean bTryLookupAgain = false;
		if (resourceRequestProperties.bStaticTagRequest)
		{
			bRequestSatisfied = serveFiles(aContext, psrOutput, resourceRequestProperties, this.config.getSharedScope(), null, null, sApplicationDir, -1, oLog.isDebugEnabled(), tenantInfo, tempBuffer);
			if (bRequestSatisfied)
				return bRequestSatisfied;
		}
		else
		{
			sPersonalHashValue = requestorHashInfo.getPersonalRuleSetHash();
			sCommonHashValue = requestorHashInfo.getHashValue(sAccessGroup, 1);
			if (sPersonalHashValue != null)
			{
				// Personal tier exists (not guest)
				if (! bTryLookupAgain)
				{					
					if (!extractPersonalRules(sPersonalHashValue, sCommonHashValue, sAccessGroup, psrOutput, sRequestorID, sResourceRequest, tenantInfo, tempBuffer))
						return bRequestSatisfied;
				}

				// personal scope files are not cachable for the client, except for dynamic tags!

				// save the timeout overide from the request if it exists (used for non-static tags)
				int nCacheTimeoutOrig = resourceRequestProperties.nCacheTimeout;

				// override the timeout to ZERO for client caching, regardless of passed values as personal scope is never to be cached by client
				if (resourceRequestProperties.nCacheTimeout != CACHING_TIMEOUT_MAX_IN_MILLISECONDS)
					resourceRequestProperties.nCacheTimeout = 0;

				// Check the Personal Tier directory first.
				bRequestSatisfied = serveFiles(aContext, psrOutput, resourceRequestProperties, this.config.getPersonalScope(), sPersonalHashValue, sCommonHashValue, sApplicationDir, -1, oLog.isDebugEnabled(), tenantInfo, tempBuffer);
				if (bRequestSatisfied)
					return bRequestSatisfied;

				// restore the saved cacheTimeout
				resourceRequestProperties.nCacheTimeout = nCacheTimeoutOrig;
			}
			if (sCommonHashValue != null)
			{
				// Next, scan for any localized resources.
				bRequestSatisfied = serveFiles(aContext, psrOutput, resourceRequestProperties, this.config.getCommonScope(), sCommonHashValue, null, sApplicationDir, -1, oLog.isDebugEnabled(), tenantInfo, tempBuffer);
				if (bRequestSatisfied)
					return bRequestSatisfied;
			}

			// Finally, retrieve any global resources.
			bRequestSatisfied = serveFiles(aContext, psrOutput, resourceRequestProperties, this.config.getGlobalScope(), null, null, sApplicationDir, -1, oLog.isDebugEnabled(), tenantInfo, tempBuffer);
			if (bRequestSatisfied)
				return bRequestSatisfied;
		}
		return bRequestSatisfied;
	}
	
	/**
	 * Gets the MIME type for resources the app server has no mapping for
	 * @param sResource a given string
	 * @return MimeType
	 */
	private static String getSpecialMimeType(String sResource)
	{
		if(sResource == null) return null;

		if (sResource.endsWith(".svg") || sResource.endsWith(".svgz"))
		{
			return "image/svg+xml";
		}
		else	
		{
			return "application/octet-stream";
		}
	}
	
	/**
	 * Returns whether a commit of the response is desired
	 * @return boolean 
	 */
	public boolean isCommitRequired()
	{
		return this.mCommitResponses;
	}
	
	/**
	 * Sends the provided response.
	 * @param aPSResponse The response to be sent.  
	 * @throws ServletException a wrapper of IOException
	 */
	private static void sendResponse(PreparedServletResponse aPSResponse) throws ServletException
	{
		try
		{
			aPSResponse.sendResponse();
		}
		catch(IOException ioEx)
		{
			throw new ServletException("Error while sending response", ioEx); //$NON-NLS-1$
		}
	}

	
	/**
	 *  Sets up the properties of the resource request
	 */
	private void setResourceRequestProperties(ResourceRequestProperties aResourceRequestProperties, HttpServletRequest aRequest, String aResourceRequest, boolean aIsDebugEnabled, StringBuilder aTempBuf)
	{
		// Set the request parameter properties
		aResourceRequestProperties.bServerGZIPEnabled = this.mServerGZIPEnabled;
		aResourceRequestProperties.bServerZIPEnabled = this.mServerZIPEnabled;
		aResourceRequestProperties.bShrinkJavaScriptEnabled = this.mNodeShrinkJavaScriptEnabled;
		aResourceRequestProperties.bCaseSensitive = (this.mStrictness & STRICTNESS_ENFORCECASE) != 0;
		aResourceRequestProperties.hmSettings = this.mOverrides;
		aResourceRequestProperties.nDefaultCachingTimeout = this.mDefaultCachingTimeout;
		aResourceRequestProperties.sRemoteWebServerAccessGroup = this.mRemoteWebServerAccessGroup;
		aResourceRequestProperties.bCaptureStaticContent = this.mCaptureStaticContent;
		aResourceRequestProperties.mResourceRequest = aResourceRequest;
		// Obtain the contents of the If-None-Match and If-Modified-Since headers.
		aResourceRequestProperties.sClientCachedETag = aRequest.getHeader("If-None-Match");
		String sIfModifiedSince = aRequest.getHeader("If-Modified-Since");
		String sAcceptEncoding = aRequest.getHeader("Accept-Encoding");
	
		int nCompression = 0;
		
		if (aIsDebugEnabled)
		{
			oLog.debug(StaticContentHelper.getStringAndClear(aTempBuf.append("If-None-Match: ").append(aResourceRequestProperties.sClientCachedETag). //$NON-NLS-1$
		 													  append("\nIf-Modified-Since: ").append(sIfModifiedSince).append("\nAccept-Encoding: ").append(sAcceptEncoding))); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		if (sIfModifiedSince != null)
		{
			// First, strip any of the length information attached to the end of the date for file length validation.
			int nOptionIndex = sIfModifiedSince.indexOf(';');
			if (nOptionIndex != -1)
			{
				String sOptionString = sIfModifiedSince.substring(nOptionIndex + 1);
				sIfModifiedSince = sIfModifiedSince.substring(0, nOptionIndex);
	
				int nLengthStart = sOptionString.indexOf("length=");
				if (nLengthStart != -1)
				{
					// Length information was found; it ends at the next ';' or ','.
					nLengthStart += 7;
					
					int nSemiSep = sOptionString.indexOf(';', nLengthStart);
					int nCommaSep = sOptionString.indexOf(',', nLengthStart);
					
					String sNumericalLength = null;
					if (nSemiSep == -1 && nCommaSep == -1)
					{
						// Just take from the length location to the end.
						sNumericalLength = sOptionString.substring(nLengthStart);
					}
					else
					{
						// Another optional field follows, so stop at the lesser delimiter.
						int nEndingPoint = -1;
						
						if (nSemiSep != -1 && nCommaSep != -1)
						{
							nEndingPoint = (nSemiSep < nCommaSep ? nSemiSep : nCommaSep);
						}
						else
						{
							nEndingPoint = (nSemiSep != -1 ? nSemiSep : nCommaSep);
						}
						sNumericalLength = sOptionString.substring(nLengthStart, nEndingPoint);
					}
					if (aIsDebugEnabled)
					{	
						oLog.debug(StaticContentHelper.getStringAndClear(aTempBuf.append("Parsed out length of \"").append(sNumericalLength).append("\""))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					}
					try
					{
						aResourceRequestProperties.nClientCachedSize = Integer.parseInt(sNumericalLength);
					
					}
					catch(NumberFormatException nfEx)
					{
						oLog.error(StaticContentHelper.getStringAndClear(aTempBuf.append("Internal Error: Problems encountered while parsing this: If-Modified-Since: "). //$NON-NLS-1$
							                                      append(aRequest.getHeader("If-Modified-Since"))));  //$NON-NLS-1$
					}
				}
			}
			aResourceRequestProperties.dtClientCachedLastModified = PRDateFormat.parseHTTPDateTime(sIfModifiedSince);
		}
		if(aIsDebugEnabled)
			oLog.debug(StaticContentHelper.getStringAndClear(aTempBuf.append("Client Cached File Length: ").append(aResourceRequestProperties.nClientCachedSize)	 //$NON-NLS-1$
		    		.append("\nClient Cached Last Modified: ").append(aResourceRequestProperties.dtClientCachedLastModified))); //$NON-NLS-1$
	
		// gzip is preferred. The compress encoding is chosen only when gzip was not selected.
		if (aResourceRequestProperties.bServerGZIPEnabled && sAcceptEncoding != null && sAcceptEncoding.indexOf("gzip") != -1) //$NON-NLS-1$
			nCompression = 1;
		if (nCompression == 0 && aResourceRequestProperties.bServerZIPEnabled && sAcceptEncoding != null && sAcceptEncoding.indexOf("compress") != -1) //$NON-NLS-1$
			nCompression = 2;
	
		aResourceRequestProperties.nCompression = nCompression;
	
		// Text types are always served with the UTF-8 charset.
		if (aResourceRequestProperties.sMIMEType.startsWith("text/")) //$NON-NLS-1$
			aResourceRequestProperties.sMIMEType = StaticContentHelper.getStringAndClear(aTempBuf.append(aResourceRequestProperties.sMIMEType).append(";charset=").append("UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
	
		// Check for cache timeout override.
		String sExpirationPeriod = aRequest.getParameter("pzExpirationPeriod");
		if (sExpirationPeriod != null)
		{
			try
			{
				aResourceRequestProperties.nExpirationPeriod = Integer.parseInt(sExpirationPeriod);
			}
			catch(NumberFormatException nfEx)
			{
				oLog.error(StaticContentHelper.getStringAndClear(aTempBuf.append("Invalid ").append("pzExpirationPeriod"). //$NON-NLS-1$
				                                 append(" value \"").append(sExpirationPeriod).append("\" in request for "). //$NON-NLS-1$ //$NON-NLS-2$
				                                 append(aResourceRequest))); 
				aResourceRequestProperties.nExpirationPeriod = -1; //reset to default on failure.
			}
		}

		if (!aResourceRequestProperties.bStaticTagRequest)
		{
			// Static tag requests keep the maximum caching timeout.
			if (aResourceRequestProperties.nCacheTimeout != CACHING_TIMEOUT_MAX_IN_MILLISECONDS)
		    	aResourceRequestProperties.nCacheTimeout = getCacheTimeout(aResourceRequestProperties, aResourceRequest);
		}
	}

	/**
	 * Cache each settings in a structure
	 */
	private static class ResourceRequestProperties
	{
		protected ResourceRequestProperties() {}

		protected String	mResourceRequest = null;
		
		protected boolean	bServerGZIPEnabled = false;
		protected boolean	bServerZIPEnabled = false;
		protected boolean	bShrinkJavaScriptEnabled = true;

		protected int		nCompression = -1;
		protected int		nCacheTimeout = -1;
		protected int nCachingTimeoutForDataContentImage = -1;
		protected int		nExpirationPeriod = -1;
		protected String	sMIMEType = null;
		
		protected String	sClientCachedETag = null;
		protected int		nClientCachedSize = -1;
		protected Date		dtClientCachedLastModified = null;
		
		protected boolean	bCaseSensitive = true;
		
		protected int		nDefaultCachingTimeout = -1;
		
		protected HashMap	hmSettings = null;
		
		protected String	sRemoteWebServerAccessGroup = null;			//the AG that has been enabled for Remote Web Server processing
		protected boolean	bCaptureStaticContent = false;				//(for Remote Web Server processing) 
		protected String	sObfuscatedAccessGroupName = null;			//AG needed for repackaging of the files.
		
		protected boolean	bStaticTagRequest = false;
		protected String	sBundleFileExtension = "";
		protected boolean 	isBinaryRequest = false;			
		protected String	sApplicationName = null;
		protected String	sRuleType = null;
		
	}
	
	
	/**
	 *  Extracts the served files for remote web server packaging when the clear text access group of the request
	 *  matches the access group configured for remote web server processing.
	 *  
	 * @param aResponse
	 * @param aResourceRequestProperties
	 * @throws ServletException
	 */
	private void extractRemoteWebServerFiles(PreparedServletResponse aResponse, ResourceRequestProperties aResourceRequestProperties) throws ServletException
	{
		HashMap hmRequest = new HashMap();
		hmRequest.put("com.lanritec.web.staticcontent.return_accessgroupname",aResourceRequestProperties.sObfuscatedAccessGroupName);

		HashMap hmResults = this.resolver.processRequest(hmRequest);
		String sClearTextAccessGroupName=null;
		if (hmResults != null)
		{
            String sErrorMessage = (String)hmResults.get("com.lanritec.web.response.force_error_message"); //$NON-NLS-1$
            if(sErrorMessage != null)
            {	
                if ( oLog.isWarnEnabled() )
                	oLog.warn(StringUtils.concat(0, "Failed to get clear text access group name for remote web server extraction; request url: ", aResponse.getPathInfo(), "; Cause: ", sErrorMessage)); //$NON-NLS-1$ //$NON-NLS-2$
                return;
            }

    		sClearTextAccessGroupName	= (String) hmResults.get("com.lanritec.web.staticcontent.return_accessgroupname");
    		hmResults = null;
		}	
		// Files are captured only when the clear-text access group matches the configured one, and
		// the copy is missing or has a different modification time.
		if(sClearTextAccessGroupName != null && aResourceRequestProperties.sRemoteWebServerAccessGroup.equalsIgnoreCase(sClearTextAccessGroupName))
		{
			String sFileDestinationPath = StringUtils.concat(0, this.config.getRemoteWebServerFilesPath(), aResourceRequestProperties.mResourceRequest);
			PRFile prFileDestination = new PRFile( sFileDestinationPath );
			if (( !prFileDestination.exists() ) || (aResponse.getLatestLastModified() != prFileDestination.lastModified())	)
			{
				ArrayList requestsList = aResponse.getRequestsList();
				String[] extractArray = new String[requestsList.size()+3];
				
				extractArray[0] = sClearTextAccessGroupName;
				extractArray[1] = prFileDestination.getAbsolutePath(); 
				extractArray[2] = Long.toString(aResponse.getLatestLastModified());
				for ( int i=0; i<requestsList.size(); ++i)
				{	
					StaticRequest staticReq = (StaticRequest) requestsList.get(i);					
					// pass the uncompressed path of each served file
					extractArray[i+3] = StorageUtils.getUnCompressedPath(staticReq.getResourceURL());
				}
				hmRequest.clear();
				hmRequest.put("com.lanritec.web.staticcontent.remotewebserverextraction",extractArray);

				hmResults = this.resolver.processRequest(hmRequest);
				if (hmResults != null)
				{
                    String sErrorMessage = (String)hmResults.get("com.lanritec.web.response.force_error_message"); //$NON-NLS-1$
                    if(sErrorMessage != null)
                    {
            		    oLog.error(StringUtils.concat(0, "Failed to extract file for remote web server packaging; request url: ", aResponse.getPathInfo(), "\n", sErrorMessage)); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
			}
		}
	}
 
	/**
	 * Checks if the resource request is a valid static tag request, i.e. contains a "_1" checksum marker.
	 * 
	 * @param aResourceRequest A resource request.
	 * @return true if the request is a valid static tag request, and false otherwise.
	 */
	private static boolean isValidStaticTagRequest(String aResourceRequest)
	{
		// Only the presence of "_1" after the first character is checked here.
		int nChecksumMarker = aResourceRequest.indexOf("_1"); //$NON-NLS-1$
		
		return (nChecksumMarker > 0 );
	} 
	
	/**
	 * Logs and sends an error response with the given message and response code 
	 * @param aMessage - The error message.
	 * @param aRequestURL - the request URL from client
	 * @param aHSRequest - The servlet request from which the referer will be extracted
	 * @param aHSResponse - the servlet response where the sent error will be transmitted to.
	 * @param aTempBuf - A temporary buffer provided to minimize overhead allocation.
	 * @param aHttpServletResponseCode - The HttpServletResponse code to be sent.
	 * @throws ServletException
	 */
	void recordAndSendErrorResponse(String aMessage, String aRequestURL, HttpServletRequest aHSRequest, PreparedServletResponse aHSResponse, StringBuilder aTempBuf, int aHttpServletResponseCode)
		throws ServletException
	{
		recordAndSendErrorResponse(aMessage, aRequestURL, aHSRequest, aHSResponse, aTempBuf, aHttpServletResponseCode, null) ;
	}
	
	/**
	 * Logs and sends an error response with the given message and response code 
	 * @param aErrMessageToSendToClient - The error message sent to the client.
	 * @param aRequestURL - the request URL from client
	 * @param aHSRequest - The servlet request from which the referer will be extracted
	 * @param aHSResponse - the servlet response where the sent error will be transmitted to.
	 * @param aTempBuf - A temporary buffer provided to minimize overhead allocation.
	 * @param aHttpServletResponseCode - The HttpServletResponse code to be sent.
	 * @param aErrMessageToLog - The message to log instead of the client message, if not null.
	 * @throws ServletException
	 */
	private static void recordAndSendErrorResponse(String aErrMessageToSendToClient, String aRequestURL, HttpServletRequest aHSRequest, PreparedServletResponse aHSResponse, StringBuilder aTempBuf, int aHttpServletResponseCode, String aErrMessageToLog)
			throws ServletException
	{
		String sReferer = aHSRequest.getHeader("Referer");
		if (sReferer == null)
		{
			sReferer = "not available"; //$NON-NLS-1$
		}
		
		String sReqID = aHSResponse.getRequestorID();
		if(sReqID == null){
			sReqID = "not available"; //$NON-NLS-1$
		}
    	
		String errorMessage = StaticContentHelper.getStringAndClear(aTempBuf.append(aErrMessageToLog == null ? aErrMessageToSendToClient : aErrMessageToLog)
                                                                              .append(" resulted in \"").append(aHttpServletResponseCode). //$NON-NLS-1$
                                                                              append("\" http response from request ").append(aRequestURL). //$NON-NLS-1$
                                                                              append(" requestor=").append(mRequestorIdMasker.mask(sReqID)). //$NON-NLS-1$
                                                                              append(" referrer=").append(sReferer)); //$NON-NLS-1$
		if (HttpServletResponse.SC_INTERNAL_SERVER_ERROR == aHttpServletResponseCode)
		{
			oLog.warnForced(errorMessage);
		}
		
		if (oLog.isDebugEnabled()) 
		{
			oLog.debug(errorMessage);
		} 
		else 
		{		
			// Log to the HTTP status specific logger, if there is one
			LogHelper aHttpLogger = null;
			
			switch (aHttpServletResponseCode)
			{
				case 304:
					aHttpLogger = WebTierConstants.oLogHTTP304; 
					break; 
				case 400:
					aHttpLogger = WebTierConstants.oLogHTTP400; 
					break; 
				case 404: 
					aHttpLogger = WebTierConstants.oLogHTTP404; 
					break;
				case 500:
					aHttpLogger = WebTierConstants.oLogHTTP500;
					break;
			}
			
			if (aHttpLogger != null)
			{
				if (aHttpLogger.isInfoEnabled()) 
				{
						aHttpLogger.info(errorMessage);
				}
			}
		}
		
		// The client receives only its own message plus a pointer to the logs. The detailed
		// message with the masked requestor and the referrer goes only to the logs.
		aHSResponse.sendError(aHttpServletResponseCode, StaticContentHelper.getStringAndClear(aTempBuf.append(aErrMessageToSendToClient).append(". See logs for details."))); //$NON-NLS-1$
		sendResponse(aHSResponse);
	}
	
	protected HashMap requestHashFromServer(String sRequestorID)
	{
		HashMap requestMap = new HashMap();
		requestMap.put("com.lanritec.web.staticcontent.getinfo", Boolean.TRUE);
		requestMap.put("com.lanritec.web.response.requestor_id", sRequestorID);
		
		this.resolver.processRequest(requestMap);

		if (oLog.isDebugEnabled())
			oLog.debug("requestHashFromServer for requestor " + mRequestorIdMasker.mask(sRequestorID) + " found requestMap = " + requestMap);

		return requestMap;
	}
		
	private Object getErrorStatusFromHashRequest(HashMap requestMap)
	{
		return requestMap.get("com.lanritec.web.response.force_error_http_status"); 			
	}

	private String getErrorMessageFromHashRequest(HashMap requestMap)
	{
		return (String)requestMap.get("com.lanritec.web.response.force_error_message"); 
	}

	private RequestorHashInformation getHashFromHashRequest(HashMap requestMap)
	{
		return (RequestorHashInformation)requestMap.get("com.lanritec.web.session.static_content_hash_info");
	}

	private boolean isPreauthRequestor(String sRequestorID)
	{
		// A pre-authentication requestor has no ID, or one that starts with "{atn}", optionally
		// wrapped in quotes. This applies only when the pre-authentication cookie is in use.
		return (AuthenticationSettings.gUsePreAuthenticationCookie &&
			      ( ( sRequestorID == null || sRequestorID.startsWith("{atn}") ) ||
			        ( sRequestorID.startsWith("\"{atn}") && sRequestorID.endsWith("\"")))); 
	}

	/**
	 * Returns an empty list when no access group prefix of the path has a production hash (index
	 * 2) for this requestor. Otherwise it returns [access group, resource path].
	 */
	private ArrayList parseRequestForAccessGroup( String sRequest, int nEndAccessGroup, RequestorHashInformation requestorHashInfo, StringBuilder tempBuffer)
	{
		String sAccessGroup = null;
		boolean bFoundAccessGroup = false;
    	ArrayList<String> agArray = new ArrayList<String>(2);
 
    	if (oLog.isDebugEnabled())
    		oLog.debug("Parsing request for access group " + sRequest + " requestorHashInformation = " + requestorHashInfo );
    	
    	// A '*' inside the path, not at the first or last position, marks the end of the access
    	// group. The search then starts just past it.
    	int idx = sRequest.indexOf('*');
		if ( (idx >= 1) && (idx < (sRequest.length()-1)) )
		{
			nEndAccessGroup = idx + 1;
		}

		String sAccessGroupInURL = "";
		while (bFoundAccessGroup == false)
    	{
    		sAccessGroup = sRequest.substring(1, nEndAccessGroup); 
    		sAccessGroupInURL = sAccessGroup;
    		// The access group is normalized before each lookup: a space becomes '+', a '['
    		// becomes '(' in multi-tenant mode, and every '(' is removed.
    		if(sAccessGroup.indexOf(' ') != -1) sAccessGroup = sAccessGroup.replace(' ','+');
    		if(isMT && sAccessGroup.indexOf('[') > -1) sAccessGroup = sAccessGroup.replace('[','(');
    		if(sAccessGroup.indexOf('(') > -1) sAccessGroup = sAccessGroup.replace(Character.toString('('), ""); 
    		
		        if(null == requestorHashInfo.getHashValue(sAccessGroup, 2))	
			{
				sAccessGroup = StaticContentHelper.getStringAndClear( tempBuffer.append(sAccessGroup).append("/"));
				// When neither the bare name nor the name with a trailing '/' has a hash, the
				// candidate is widened to the next '/' segment and the lookup repeats.
				if(null == requestorHashInfo.getHashValue(sAccessGroup, 2))
				{
			        nEndAccessGroup = sRequest.indexOf('/', nEndAccessGroup + 1);	
			
				        if (nEndAccessGroup == -1)
			    	{
			    		// Without a resource request, it can't be a valid request.
			    		return agArray;
				}
			} 
				else
				{
					bFoundAccessGroup = true;
    		}
			}
			else
			{
				bFoundAccessGroup = true;
			}
    	}

		// Skips any further copies of the access group text found after the match, so a URL with
		// the group repeated still resolves to the resource after the last copy.
		for (idx = sRequest.indexOf(sAccessGroupInURL,nEndAccessGroup); idx > -1; idx = sRequest.indexOf(sAccessGroupInURL,nEndAccessGroup))
		{
			nEndAccessGroup += sAccessGroupInURL.length() + 1;
		} 

		String sResourceRequest = sRequest.substring(nEndAccessGroup + 1);
    	
    	if (oLog.isDebugEnabled())
    		oLog.debug("Found access group " + sAccessGroup + " in request " + sResourceRequest );
    	
    	agArray.add(sAccessGroup);
    	agArray.add(sResourceRequest);
    	
    	return agArray;
	}
}
