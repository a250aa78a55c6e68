package com.lanritec.belvarex.integration.engine.internal.services;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.integration.engine.external.AlertsHelper;
import com.lanritec.belvarex.integration.engine.external.PRIntegrationEngineProvider;
import com.lanritec.belvarex.integration.engine.external.services.ServiceRequestObject;
import com.lanritec.belvarex.integration.engine.internal.AlertsHelperImpl;
import com.lanritec.belvarex.integration.engine.internal.AutomationMappingUtils;
import com.lanritec.belvarex.integration.engine.internal.FunctionExecutionUtils;
import com.lanritec.belvarex.integration.engine.internal.IntegrationUtils;
import com.lanritec.belvarex.integration.engine.internal.JSONMappingUtils;
import com.lanritec.belvarex.integration.engine.internal.RuleExecutionUtils;
import com.lanritec.belvarex.integration.engine.internal.ServiceDeploymentUtils;
import com.lanritec.belvarex.integration.engine.internal.ServiceMappingUtils;
import com.lanritec.belvarex.integration.engine.internal.mapping.ClipboardAttachment;
import com.lanritec.belvarex.integration.engine.internal.services.soap.security.PegaSOAPSecurityHandler;
import com.lanritec.belvarex.integration.engine.internal.util.OAuth;
import com.lanritec.belvarex.integration.engine.internal.util.OAuthMessage;
import com.lanritec.belvarex.integration.engine.internal.util.PRServiceUtilsPriv;
import com.lanritec.belvarex.integration.engine.internal.util.ServiceAPIUtils;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.LUStatistic;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.priv.InfEngUtils;
import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.SecurityAlertCode;
import com.lanritec.belvarex.priv.authentication.RequestFacade;
import com.lanritec.belvarex.priv.context.LegacyConfigurationException;
import com.lanritec.belvarex.priv.usagemetrics.IUsageEvent;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.priv.util.StackTrace;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.AuthenticationRequiredException;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.StaleRequestorError;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.services.ServiceException;
import com.lanritec.belvarex.pub.services.ServiceInterface;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.external.engineinterface.service.EngineAPI;
import com.lanritec.belvarex.session.external.engineinterface.service.IRequestProcessor;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.ServicePackage;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticateService;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;
import com.lanritec.belvarex.session.internal.mgmt.util.CSRFUtil;
import com.lanritec.belvarex.session.internal.usagemetrics.UsageEvent;
import com.lanritec.belvarex.util.IDirectStreamWriter;
import com.lanritec.belvarex.web.HttpPayload;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.securitycore.jwt.JWTProcessor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Node;

public class ServiceAPI extends EngineAPI implements ServiceInterface, IAuthenticateService {
	private static final String VERSION = ModuleVersion.register("$Id: ServiceAPI.java 202480 2016-07-08 09:24:10Z jdoe $");

	static final LogHelper oLog = new LogHelper(ServiceAPI.class);

	// Methods invoked while the requestor is locked
	private static final Method gRequestorIsValidInnerMethod = PREngineProvider.getSession()
			.getRunnableMethod(ServiceAPI.class, "requestorIsValidInner");
	/**
	 * These methods run through doWithRequestorLocked, so they execute while the target requestor
	 * is locked.
	 */
	private static final Method gPassivateRequestorInnerMethod = PREngineProvider.getSession()
			.getRunnableMethod(ServiceAPI.class, "passivateRequestorInner");
	private static final Method gCloseRequestorInnerMethod = PREngineProvider.getSession()
			.getRunnableMethod(ServiceAPI.class, "closeRequestorInner");
	private static final Method gGetServiceMethodInnerMethod = PREngineProvider.getSession()
			.getRunnableMethod(ServiceAPIUtils.class, "getServiceMethodInner");


	public static final String SESSION_COOKIE = "Pega-RULES";

	/** Service processing step constant */
	public static final int STEP_LOOKUP_SERVICE_PROPERTIES = 0;

	/** Service processing step constant */
	public static final int STEP_INITIALIZE_REQUESTOR = 1;

	/** Service processing step constant */
	public static final int STEP_PERFORM_AUTHENTICATION = 2;

	/** Service processing step constant */
	public static final int STEP_INITIALIZE_PRIMARY_PAGE = 3;

	/** Service processing step constant */
	public static final int STEP_MAP_INBOUND_DATA = 4;

	/** Service processing step constant */
	public static final int STEP_INVOKE_SERVICE_ACTIVITY = 5;

	/** Service processing step constant */
	public static final int STEP_DETERMINE_RESPONSE_TYPE = 6;

	/** Service processing step constant */
	public static final int STEP_MAP_OUTBOUND_DATA = 7;
	
	private List mresponsecookies = new ArrayList();

	public HashMap<String,byte[]> attachments = null;
	
	protected String mTenantName = "shared";
	
	

	private AuthenticationRequiredException authenticationFailed = null;
	/**
	 * Used for oauth. HashMap to store oauth consumer, request and access tokens and secrets which are frequently used to reduce number of DB hits
	 */
	public static Map<String, Map<String,String[]>> OAUTHCACHE = null;
	
	static {
		OAUTHCACHE = new HashMap<String, Map<String,String[]>>(3);

		Map<String, String[]> consumers = Collections.synchronizedMap(new HashMap<String, String[]>(11));
		Map<String, String[]> requesttokens = Collections.synchronizedMap(new HashMap<String, String[]>(11));
		Map<String, String[]> accesstokens = Collections.synchronizedMap(new HashMap<String, String[]>(11));

		OAUTHCACHE.put("consumer", consumers);
		OAUTHCACHE.put("Request", requesttokens);
		OAUTHCACHE.put("Access", accesstokens);
	}
	

	/** Service processing step names */
	public static final String sProcessingStepNames[] = new String[] { "Lookup Service Properties", "Initialize Requestor",
			"Perform Authentication", "Initialize Primary Page", "Map Inbound Data", "Invoke Service Activity",
			"Determine Response Type", "Map Outbound Data" };

	/** Service processing step result - step has not yet been performed. */
	public static final String STEP_RESULT_NOT_ATTEMPTED = "Not Attempted";

	/** Service processing step result - step completed successfully */
	public static final String STEP_RESULT_SUCCESS = "Success";

	/** Service processing step result - step failed */
	public static final String STEP_RESULT_FAILURE = "Failure";

	// Response condition types
	private static final String CONDITION_TYPE_WHEN = "when";
	private static final String CONDITION_TYPE_QUEUE_WHEN = "queue_when";

	// Mapping targets for requestor ID and credentials
	private static final String MAP_REQUESTOR_ID = "requestor id";
	private static final String MAP_USERNAME = "username";
	private static final String MAP_PASSWORD = "password";

	// attachments to service's request are in this page
	private static final String REQUEST_ATTACHMENT_PAGE = "pyRequestAttachmentPage";

	private static final String PROP_ENABLE_SERVICE_SLA = "pyEnableServiceSLA";

	protected static final String REQUESTOR_RETURN_ERR_MSG = "Unable to return requestor to the pool.";
	
	public static final String PY_ATTACHMENT_PAGE = "pyAttachmentPage";

	// Service identification
	protected String mServiceType = null;
	protected String mServicePackage = null;
	protected String mServiceClass = null;
	protected String mServiceMethod = null;

	protected ServiceHandler mServiceState = null;

	protected ProcessingMode mProcessingMode = ProcessingMode.STATELESS;
	private String mHttpMethod = null;

	// Request data
	private String mServiceDefaultFilter = null;
	private String mRequestSOAPEnvelope = null;
	private String mUserName = null;
	private String mPassword = null;
	private String mLogStatSig = null;
	private boolean mTransacted = false;
	private long mDataVolume = 0;
	private boolean mEnableServiceSLA = false;
	private String mLastUpdatedTime = null;

	private HashMap mInitParams = null;

	protected Map mHTTPMapInfo = null;

	private Map mActivityParams = new HashMap();

	private Map mResourcePathParams = new HashMap();
	private Map mRequestHeaders = new HashMap();

	private Map mRequestProperties = new HashMap();
	private List mRequestParams = new ArrayList();

	private Map mRequestAttachments = new LinkedHashMap();
	protected Map mRequestAttachmentsByType = new LinkedHashMap();
	private Map mResponseAttachmentsByType = new HashMap();
	
	private ClipboardPage mListenerPage = null;

	// Miscellaneous data - processed during request processing
	private int mLoggingPushCount = 0;
	protected boolean mMissingCredentials = false;
	private boolean mAuthenticationFailed = false;
	private boolean mStatusValue = false;
	private boolean mCleanupPage = false;
	private boolean mCloseRequestor = false;
	private boolean mClientManagedRequestorId = false;
	private boolean mMissingBasicAuthCredentials = false;
	private String mErrorMessage = null;
	private String mConditionType = null;

	// Response data - written during request processing
	protected String mResponseType = null;
	private int mHTTPStatusCode = 0; // useful for HTTP services
	private Map mResponseHeaders = new HashMap(); // useful for HTTP/SOAP services
	private Map mResponseProperties = new HashMap(); // useful for JSR94 services
	private List mResponseParamValues = new ArrayList();
	private List mResponseParamNames = new ArrayList();
	private List mResponseParamTypes = new ArrayList();
	private List mResponseParamOffsets = new ArrayList();
	private List mResponseParamLengths = new ArrayList();
	private String mProcessingStepResults[] = new String[sProcessingStepNames.length];

	// Objects
	protected ServicePackage mPackageData = null;
	protected ClipboardPage mServicePage = null;
	private ClipboardPage mConditionPage = null;
	private ParameterPage mParamPage = PREngineProvider.getSession().ctorParameterPage();

	// Additional temporary variables
	private String mServiceRuleInsKey = null;
	private String mPrimaryPageName = null;
	private String mPrimaryPageClass = null;
	private String mPrimaryPageModel = null;
	private String mServiceActivity = null;
	private boolean mExpandInputList = false;
	private boolean mExpandOutputList = false;
	private String mRequestorOptions = null;
	private String mDefaultAccessGroup = null;
	private boolean mRequiresAuthentication = false;

	// Rule properties - used during processing
	private ClipboardProperty mServiceActivityParams = null;
	private ClipboardProperty mServiceActivityParamsList = null;
	private ClipboardProperty mRequestHeaderMappings = null;
	private ClipboardProperty mRequestPropertyMappings = null;
	private ClipboardProperty mRequestParamMappings = null;
	private ClipboardProperty mRequestQueryStringMappings = null;
	private ClipboardProperty mResourcePathMappings = null;
	private ClipboardProperty mConditions = null;
	private ClipboardProperty mPageMappings = null;

	// Additional temporary variables for transactional queue processing
	private TracerSession mTracer = null;
	private String mExecutionMode = "sync";
	private String mRequestProcessorName = null;
	private boolean mStatsPerInteraction = false;
	private String mQueueItemID = null;

	private HashMap mServiceParams = null;

	// WS Security related variables - indicates if the SOAP service is secured or unsecured
	private boolean mIsSecured = false;
	private String mWssProfileName = null;

	// Tracing Specific variables
	private boolean mTracingRequest = false;

	protected String mRequestContent = null;
	private String mResponseSessionId = "";
	private String mSessionCookieName = "";
	
	private String oAuthError = null;
	private String oAuthStatus = null;

	private boolean mEvaluateAuthorizationCheck;

	// request object queued when a synchronous queue-on-error request fails
	private ServiceRequestObject sroForQueueOnError = null;

	private PegaSOAPSecurityHandler mSecurityHandler = null;

	private boolean serviceRequestorAuthenticationModified = false;
	/**
	 * Used for applications with PegaAAT authentication. 
	 * The CSRF token from the JWT is validated against the token passed as header
	 * to mitigate CSRF attacks.
	 */
	private String mJwtToken = "";
	
	/** Total request time interaction-alert **/
	private AlertsHelper mTotalReqTimeAlert = new AlertsHelperImpl("Total request time interaction", "PEGA0011",	PREngineProvider.getMon().getPALStatFinder().getTotalRequestTime(),
					new PALDurationStatistic[] { PREngineProvider.getMon().getPALStatFinder().getServiceInMapReqTime(), PREngineProvider.getMon().getPALStatFinder().getServiceOutMapReqTime(),
							PREngineProvider.getMon().getPALStatFinder().getServiceActivityTime(), PREngineProvider.getMon().getPALStatFinder().getParseRuleTime() });
	private String contextPath;
	private String responseCookiePath;
	private String serviceErrorType = "";
	
	public Throwable getThrowableObject() {
		return mExceptionObject;
	}

	public ServiceAPI() {
		super();
		// check only in constructor 
		mEvaluateAuthorizationCheck = true;
		mTotalReqTimeAlert.setEnabled(PREngineProvider.getExec().getSettings().getAsBoolean("alerts/services/totalRequestTime/enabled", true),
				PREngineProvider.getExec().getSettings().getAsInt("alerts/services/totalRequestTime/threshold", 1000));

		mStatsPerInteraction = PREngineProvider.getExec().getSettings().getAsBoolean("services/statsPerInteraction", false);
	}

	public ServiceAPI(ProcessingMode processingMode) {
		this();
		mProcessingMode = processingMode;

		if (processingMode == ProcessingMode.STATELESS) {
			mServiceState = new StatelessServiceHandler(this);
		} else {
			mServiceState = new StatefulServiceHandler(this);
		}
	}

	@Override
	public void setServiceType(String aServiceType) {
		mServiceType = aServiceType;
	}
	
	@Override
	public String getServiceType() {
		return mServiceType;
	}

	public String getResponseSessionId() {
		return mResponseSessionId;
	}

	public void setResponseSessionId(String sessiondId) {
		mResponseSessionId = sessiondId;
	}

	public void setSessionCookieName(String mSessionCookieName) {
		this.mSessionCookieName = mSessionCookieName;
	}

	public ProcessingMode getProcessingMode() {
		return mProcessingMode;
	}

	/**
	 * @return the authenticationFailed
	 */
	public AuthenticationRequiredException getAuthenticationFailed() {
		return authenticationFailed;
	}

	/**
	 * @param are
	 *            the authenticationFailed to set
	 */
	public void setAuthenticationFailed(AuthenticationRequiredException are) {
		this.authenticationFailed = are;
	}

	@Override
	public void setServicePackage(String aServicePackage) {
		mServicePackage = aServicePackage;
	}
	
	public void setServicePage(ClipboardPage aServicePage) {
		mServicePage = aServicePage;
	}

	@Override
	public String getServicePackage() {
		return mServicePackage;
	}

	@Override
	public void setServiceClass(String aServiceClass) {
		mServiceClass = aServiceClass;
	}

	@Override
	public String getServiceClass() {
		return mServiceClass;
	}

	@Override
	public void setServiceMethod(String aServiceMethod) {
		mServiceMethod = aServiceMethod;
	}

	@Override
	public String getServiceMethod() {
		return mServiceMethod;
	}

	/**
	 * If true, modifies the error message to request credentials from the
	 * caller.
	 */
	public void setIfmissingCredentials(boolean aMissingCredentials) {
		mMissingCredentials = aMissingCredentials;
	}

	/**
	 * Initializes service processing with a set of HashMap parameters.
	 */
	@Override
	public void setInitialParameters(HashMap aInitParams) {
		mInitParams = aInitParams;
	}

	/** Sets the map of HTTP request information for mapping to the service. */
	public void setHTTPMapInfo(Map aHTTPMapInfo) {
		mHTTPMapInfo = aHTTPMapInfo;
	}

	
	public Map getHTTPMapInfo() {
		return mHTTPMapInfo;
	}
	
	/** Sets the SOAP envelope received to be persisted in the requestor page. */
	public void setRequestSOAPEnvelope(String aRequestSOAPEnvelope) {
		mRequestSOAPEnvelope = aRequestSOAPEnvelope;
	}

	/** Sets the user credentials on the requestor to use for password-based authentication. */
	@Override
	public void setCredentials(String aUserName, String aPassword) {
		mUserName = aUserName;
		mPassword = aPassword;
	}

	/** Sets whether or not to commit or roll back database changes at the end of processing. */
	@Override
	public void setTransacted(boolean isTransacted) {
		mTransacted = isTransacted;
	}

	/**
	 * Initializes a request header.
	 */
	@Override
	public void setRequestHeader(String aKey, String aVal) {
		mRequestHeaders.put(aKey, aVal);
	}

	public void setRequestHeader(String aKey, Object aVal) {
		mRequestHeaders.put(aKey, aVal);
	}

	/**
	 * Initializes a request property.
	 */
	@Override
	public void setRequestProperty(String aKey, Object aVal) {
		mRequestProperties.put(aKey, aVal);
	}

	/** Adds a request parameter. */
	@Override
	public void addRequestParameter(Object aVal) {
		mRequestParams.add(aVal);
	}

	/** Adds a list of request parameters. */
	@Override
	public void addRequestParameters(List aList) {
		mRequestParams.addAll(aList);
	}

	/** Checks if the request has an attachment for this key in the map of request attachments */
	public boolean isRequestAttachment(String aKey) {
		return mRequestAttachments.containsKey(aKey);
	}

	/** Adds a request attachment in the map of request attachments as mime encoded object in string format */
	@Override
	public void addRequestAttachment(String aKey, String aVal) {
		mRequestAttachments.put(aKey, aVal);
	}

	/**
	 * Sets the security flag to determine if the soap service is secured or not
	 */
	public void setSecurityFlag(boolean isSecured) {
		mIsSecured = isSecured;
	}


	/** Sets the profile name to be used for secure soap service */
	public void setWssProfileName(String profileName) {
		mWssProfileName = profileName;
	}

	/**
	 * Adds a request attachment in the map of attachments with name
	 * guaranteed to be unique
	 */
	public void addRequestAttachmentUnique(String initialName,
			String aVal, int maxAttachments) {
		String proposedName = getUniqueAttachmentName(initialName, maxAttachments);
		oLog.info("Adding attachment '" + proposedName + "'");

		mRequestAttachments.put(proposedName, aVal);
	}
	
	/**
	 * Adds a request attachment in the map of attachments with name
	 * guaranteed to be unique
	 */
	public void addRequestAttachmentUnique(String initialName, String value,
			int maxAttachments, String attachFileName,
			String type, String contentDisposition, String contentId) {
		String proposedName = getUniqueAttachmentName(initialName, maxAttachments);
		oLog.info("Adding clipboard attachment '" + proposedName + "'");
		
		mRequestAttachments.put(proposedName, new ClipboardAttachment(proposedName, type, value,
				attachFileName, contentDisposition, contentId));
	}

	private String getUniqueAttachmentName(String initialName,
			int maxAttachments) {
		String fileExtension = new String("");
		String fileName = new String(initialName);
		// Only the last dot splits off the extension, so "x.tar.gz" becomes "x.tar" plus ".gz". A
		// name without a dot gets its suffix appended at the end.
		int dotPos = initialName.lastIndexOf(".");
		if (dotPos != -1) {
			fileExtension = initialName.substring(dotPos);
			fileName = initialName.substring(0, dotPos);
		}

		String proposedName = initialName;
		int sequence = 1;
		// Tries "name_1.ext", "name_2.ext" and so on while the name is taken. With maxAttachments
		// = 3 and "a.txt", "a_1.txt" and "a_2.txt" already present, the loop stops at "a_2.txt"
		// because the sequence has reached 3, and that name is still in use.
		while (isRequestAttachment(proposedName) && (sequence < maxAttachments)) {
			proposedName = fileName + "_" + (sequence++) + fileExtension;
		}
		// When every candidate was taken, the last proposed name is returned anyway, so the
		// caller's put replaces an existing attachment. That is the "ignored" attachment the
		// warning refers to.
		if (isRequestAttachment(proposedName)) {
			oLog.warnForced("More than (" + maxAttachments + ")"
					+ " attachments with same name, some attachments ignored.");
		}
		return proposedName;
	}

	/** Sets the completion status of the service method invocation. */
	public void setStatusValue(Boolean aStatusValue) {
		this.mStatusValue = aStatusValue;
	}

	/**
	 * Returns true if the service completed without errors.
	 */
	@Override
	public boolean statusIsGood() {
		return this.mStatusValue;
	}

	/**
	 * Returns a readable error message if a runtime error has occurred during request processing.
	 */
	@Override
	public String getErrorMessage() {
		return mErrorMessage;
	}

	/** Returns the exception object */
	@Override
	public Throwable getExceptionObject() {
		return mExceptionObject;
	}

	/** Returns the resulting response content type. */
	@Override
	public String getResponseType() {
		return mResponseType;
	}

	public void setResponseType(String responseType) {
		this.mResponseType = responseType;
	}

	public void setResponseHeaders(Map responseHeaders) {
		this.mResponseHeaders = responseHeaders;
	}
	
	/** Returns how many response headers were generated. */
	@Override
	public int getResponseHeaderCount() {
		return mResponseHeaders.size();
	}

	/** Returns a list of the generated response header keys. */
	@Override
	public Iterator getResponseHeaderKeys() {
		return mResponseHeaders.keySet().iterator();
	}

	/**
	 * Returns the string value of the given response header name, or <code>null</code> if the
	 * header does not exist.
	 */
	@Override
	public String getResponseHeaderValue(String aKey) {
		return (String) mResponseHeaders.get(aKey);
	}

	/** Returns how many response property values were generated. */
	@Override
	public int getResponsePropertyCount() {
		return mResponseProperties.size();
	}

	/** Returns a list of the generated response property keys. */
	@Override
	public Iterator getResponsePropertyKeys() {
		return mResponseProperties.keySet().iterator();
	}

	/**
	 * Returns the object value of the given response property name, or <code>null</code> if the
	 * property does not exist.
	 */
	@Override
	public Object getResponsePropertyValue(String aKey) {
		return mResponseProperties.get(aKey);
	}

	/** Returns how many response parameter values were generated. */
	@Override
	public int getResponseParameterCount() {
		return mResponseParamValues.size();
	}

	/**
	 * Returns the object value of the response parameter at the given index.
	 */
	@Override
	public Object getResponseParameterValue(int aIndex) {
		return mResponseParamValues.get(aIndex);
	}

	public void setResponseParameters(List responseParamValues) {
		this.mResponseParamValues = responseParamValues;
	}

	/** Returns a list of the generated response parameter values. */
	@Override
	public Iterator getResponseParameterValues() {
		return mResponseParamValues.iterator();
	}

	/** Returns the name of the given response parameter. */
	@Override
	public String getResponseParameterName(int aIndex) {
		return (String) mResponseParamNames.get(aIndex);
	}

	/** Returns a list of the generated response parameter names. */
	@Override
	public Iterator getResponseParameterNames() {
		return mResponseParamNames.iterator();
	}

	/** Returns the type of the given response parameter (such as byte[] or String). */
	@Override
	public String getResponseParameterType(int aIndex) {
		return (String) mResponseParamTypes.get(aIndex);
	}

	/** Returns a list of the generated response parameter types. */
	@Override
	public Iterator getResponseParameterTypes() {
		return mResponseParamTypes.iterator();
	}

	/**
	 * Returns the offset of the given response parameter, or -1 if none is set.
	 */
	@Override
	public int getResponseParameterOffset(int aIndex) {
		return ((Integer) mResponseParamOffsets.get(aIndex)).intValue();
	}

	/** Returns a list of the generated response parameter offsets. */
	@Override
	public Iterator getResponseParameterOffsets() {
		return mResponseParamOffsets.iterator();
	}

	/**
	 * Returns the length of the given response parameter, or -1 if none is set.
	 */
	@Override
	public int getResponseParameterLength(int aIndex) {
		return ((Integer) mResponseParamLengths.get(aIndex)).intValue();
	}

	/** Returns a list of the generated response parameter lengths. */
	@Override
	public Iterator getResponseParameterLengths() {
		return mResponseParamLengths.iterator();
	}

	/**
	 * WS Security related information
	 */
	public boolean isSecured() {
		return mIsSecured;
	}

	public boolean isTracingRequest() {
		return mTracingRequest;
	}

	public TracerSession getTracer() {
		return mTracer;
	}

	public String getWssProfileName() {
		return mWssProfileName;
	}
	/**
	 * Returns true if the requestor identified by the requestor ID is still valid.
	 */
	@Override
	@Deprecated
	public boolean requestorIsValid() {
		// Validity is judged by whether the requestor lock call succeeds. Any error, including a
		// recreated requestor, counts as invalid.
		if (mRequestorId != null && mRequestorId.length() > 0) {
			try {
				@SuppressWarnings("unused")
				Object ret = PREngineProvider.getSession().doWithRequestorLocked(mRequestorId, 1, 0L, this, null, null, null, gRequestorIsValidInnerMethod);
				return true;
			} catch (StaleRequestorError e) {
				return false;
			} catch (Throwable e) {
				return false;
			}

		}
		return false;
	}

	@Deprecated
	public void requestorIsValidInner(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo) {
		// A recreated requestor has lost its earlier state, so it is reported as stale instead of
		// valid.
		if (aRequestor.getWasRecreated()) {
			throw new StaleRequestorError();
		}
		aRequestor.updateLastAccess();
	}
	
	
	@Override
	public Object passivateRequestor() {
		Object passivatedContext = null;

		try {
			passivatedContext = PREngineProvider.getSession().doWithRequestorLocked(mRequestorId, 1, 0L, this, null, null, null, gPassivateRequestorInnerMethod);
		} catch (StaleRequestorError e) {
			// ignore
		} catch (Throwable t) {
			// ignore
		}

		return passivatedContext;
	}

	public Object passivateRequestorInner(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo) {
		return PREngineProvider.getSession().static_PRNodeImpl().getContextForPassivation(aRequestor, true, -1, null);
	}

	@Override
	public void activateRequestor(Object aPassivatedContext) {
		IPRRequestor req = PREngineProvider.getSession().static_PRNodeImpl().activateRequestor(aPassivatedContext, null, null, null);
		mRequestorId = req.getId();
	}

	/**
	 * Cleans up the requestor identified by the requestor ID and forgets the ID.
	 */
	@Override
	public void closeRequestor() {
		if (mRequestorId != null && mRequestorId.length() > 0) {
			try {
				Object ret = PREngineProvider.getSession().doWithRequestorLocked(mRequestorId, 1, 0L, this, null, null, null, gCloseRequestorInnerMethod);
			} catch (StaleRequestorError e) {
				// ignore
			} catch (Throwable t) {
				oLog.warn("Ignoring exception thrown during requestor cleanup", t);
			}

			mRequestorId = null;
		}
	}

	public void closeRequestorInner(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo) {
		try {
			cleanupServiceRequestor(aRequestor, ((PRIntegrationEngineProvider) PREngineProvider.getIntegrationEngine()).getServiceRequestorManager().getPackageData(mServicePackage, mTenantName));
		} catch (Throwable e) {
			oLog.warn("Ignoring exception thrown during requestor cleanup", e);
		}
	}

	@Override
	public void preLockSetup() {
		// setting default data values for this service
		resetStateVariables();

		// setup logging for this service
		establishContextForLogging();

		// find the actual service rule
		setupServiceRuleData();

		// find out some values which impact finding a requestor and locking
		// main ones are requestor ID, username, password
		findContextValues();

		// load the service package data
		getPackageDataFromCache();
	}

	protected void establishContextForLogging() {
		LogContext.push(mServiceType);
		mLoggingPushCount++;

		LogContext.push(mServicePackage);
		mLoggingPushCount++;

		LogContext.push(mServiceClass);
		mLoggingPushCount++;

		LogContext.push(mServiceMethod);
		mLoggingPushCount++;

		oLog.info("Processing service request...");
	}

	protected void setupServiceRuleData() {
		mProcessingStepResults[ServiceAPI.STEP_LOOKUP_SERVICE_PROPERTIES] = ServiceAPI.STEP_RESULT_FAILURE;

		try {
			mServicePage = getServiceMethod(mServiceType, mServicePackage, mServiceClass, mServiceMethod, mTenantName);
		} catch (Exception e) {
			throw new ServiceException("Service page lookup failed", "service", e);
		}
		
		//Setting up Service Total Request Time timer, as soon as we get the reference of service page.
		mTotalReqTimeAlert.setRuleKey(mServicePage.getString("pzInsKey"));
		setServiceRuleVariables();

		mProcessingStepResults[ServiceAPI.STEP_LOOKUP_SERVICE_PROPERTIES] = ServiceAPI.STEP_RESULT_SUCCESS;

	}

	// Get package data from the package cache
	protected void getPackageDataFromCache() {
		try {
			mPackageData = ((PRIntegrationEngineProvider) PREngineProvider.getIntegrationEngine()).getServiceRequestorManager().getPackageData(mServicePackage, mTenantName);
		} catch (Exception e) {
			throw new ServiceException("Could not acquire service package data", "service", e);
		}
	}
	
	@VisibleForTesting
	void setPackageData(ServicePackage servicePackage) {
		mPackageData = servicePackage;
	}
	
	@Override
	public boolean queueRequest() {
		boolean queueItNow = false;
		mQueueItemID = null;

		// Check if Asynchronous service form
		if (mExecutionMode.equalsIgnoreCase("async") || mExecutionMode.equalsIgnoreCase("async_oneway")) {
			if (!mPackageData.isStateless()) {
				throw new ServiceException("Could not queue service request for asynchronous execution, service rule belongs to a stateful service package", "service");
			}

			if (mRequestProcessorName == null || mRequestProcessorName.equals("")) {
				throw new ServiceException("Could not queue service request for asynchronous execution, processor name is not specified", "service");
			}

			try {
				oLog.debug("Queueing service request");

				ParameterPage parameterPage = getParameterPage();
				parameterPage.putParamValue("pxReqSOAPEnvelope", mRequestor.getRequestorPage().getString("pxReqSOAPEnvelope"));
				ServiceRequestObject sro = this.getServiceRequestObject();
				mQueueItemID = ((IRequestProcessor) mThread.getRequestProcessor()).queueServiceRequest(sro, true);

				if (mQueueItemID == null || mQueueItemID.equals("")) {
					oLog.debug("Failed to queue service request");
					throw new ServiceException("Failed to queue service request", "service");
				}

				oLog.debug("Queueing service request with ID: " + mQueueItemID);

				queueItNow = true;
			} catch (Exception e) {
				throw new ServiceException("Could not queue service request", "service", e);
			}
		}
		return queueItNow;
	}

	protected void initLockVars() {
		// set processing step result
		mProcessingStepResults[ServiceAPI.STEP_INITIALIZE_REQUESTOR] = ServiceAPI.STEP_RESULT_FAILURE;

		// One lock attempt with an effectively unlimited wait interval.
		mLockAttempts = 1;
		mLockInterval = Long.MAX_VALUE;
	}

	protected boolean isStatelessService() {
		return mPackageData != null && mPackageData.isStateless();
	}

	protected void establishStatelessServiceRequestor() {
		oLog.info("Will borrow stateless service requestor from requestor pool");

		RequestDescriptor requestDesc = ServiceAPIUtils.getRequestDescriptor(mPackageData.getPackageName(), mTenantName);
		establishRequestor(requestDesc);
	}

	protected void establishStatefulServiceRequestor() {
		boolean checkRequestorOptions = false;

		// need to set this up for creating the requestor in the stateful case
		RequestDescriptor requestDesc = ServiceAPIUtils.getRequestDescriptor(null, mTenantName);

		if (mServiceState == null) {
			// determine requestor based on requestor ID
			checkRequestorOptions = true;
		}

		// requestor options "opt" (optional) or "req" (required)
		if (!checkRequestorOptions || (checkRequestorOptions && mRequestorOptions != null && (mRequestorOptions.length() == 0 || "opt".equalsIgnoreCase(mRequestorOptions) || "req".equalsIgnoreCase(mRequestorOptions)))) {

			if (mRequestorId != null && mRequestorId.length() > 0) {
				if (oLog.isInfoEnabled()) {
					oLog.info(StringUtils.concat(0, "Retrieving stateful service requestor: ", mRequestorIdMasker.mask(mRequestorId)));
				}

				establishRequestor(requestDesc);

				if (mRequestor == null) {
					oLog.info("Stateful service requestor has timed out");

					// Throw ServiceException since requestor timeout
					if ("req".equalsIgnoreCase(mRequestorOptions)) {
						throw new ServiceException(StringUtils.concat(0, "Requestor ID '", mRequestorIdMasker.mask(mRequestorId), "' is no longer valid"), "service",
								"requestor expired");
					}
				}
			} else {
				oLog.info("Request for stateful service does not contain a requestor ID");

				// Throw ServiceException since no requestor ID
				if ("req".equalsIgnoreCase(mRequestorOptions)) {
					throw new ServiceException("Required requestor ID not provided for service processing", "service");
				}
			}
		}

		if (mRequestor == null) {

			if (oLog.isInfoEnabled()) {
				oLog.info("Creating new service requestor of type " + requestDesc.getReqType());
			}

			// The id is cleared so that establishRequestor creates a new requestor instead of
			// searching again for the missing one.
			mRequestorId = null;

			establishRequestor(requestDesc);
		}
	}

	/** Finds or borrows the requestor used to process this service request. */
	@Override
	public void findRequestor() {
		// setup variables before stateless or stateful findRequestor gets called
		initLockVars();

		// Stateless services without a handler drop any requestor reference left from the previous
		// request, so a fresh requestor is borrowed from the pool.
		if (isStatelessService()) {
			if (mServiceState == null) {
				mRequestor = null;
				mRequestorId = null;
			}

			establishStatelessServiceRequestor();
		} else {
			if (mServiceState != null) {
				mServiceState.findRequestor();
			}

			establishStatefulServiceRequestor();
		}

		setAuthentication();

		setRequestorID();

		// Transform requestor id into cookie compatible text
		mResponseSessionId = PRModulesProvider.get().getWeb().getResponseProcessor().transformCookieUnsafe(mSessionCookieName, mRequestorId);
	}

	/**
	 * If the service package does not require authentication, marks the requestor as
	 * authenticated and records that the authentication was modified so that it can be reset
	 * when the requestor is released.
	 * */
	protected void setAuthentication() {
		if (!mPackageData.requiresAuthentication()) {
			mRequestor.getAuthentication().setUserAuthenticated(true);
			setServiceRequestorAuthenticationModified(true);
		}
	}

	protected void setRequestorID() {
		mRequestorId = mRequestor.getId();
		if (oLog.isInfoEnabled()) {
			oLog.info(StringUtils.concat(0, "Now using requestor: ", mRequestorIdMasker.mask(mRequestorId)));
		}
	}

	/**
	 * Sets the locked requestor's page and thread context.
	 */
	@Override
	public void withLockSetup() {
		LogContext.push(mRequestorIdMasker.mask(mRequestorId));
		mLoggingPushCount++;

		LogContext.put("RequestorId", mRequestorIdMasker.mask(mRequestorId));
		LogContext.put("CorrelationId", mRequestorIdMasker.mask(mRequestor.getCorrelationId()));

		if (((IPRNode) PREngineProvider.getSession().getNodeContainer()).isMultiTenantEnvironment()) {
			LogContext.put("tenantid", mRequestor.getTenantName());
		}
		LogContext.put("nodeId", this.getCurrentNodeId());
		LogContext.put("nodeType", mRequestor.getNode().getNodeClassificationType());

		initializeThreadContext();

		PREngineProvider.getMon().getInvocationTracker().noteStartServiceInteraction(mRequestor);
		setAlertsInitialWallTime();
		if (mHTTPMapInfo != null) {
			mRequestor.getRequestorPage().putObject("pyServiceHTTPMapInfo", mHTTPMapInfo);
			mRequestor.getRequestorPage().putAll(mHTTPMapInfo);
		}
		if (mRequestSOAPEnvelope != null) {
			mRequestor.getRequestorPage().putString("pxReqSOAPEnvelope", mRequestSOAPEnvelope);
		}

		if (mListenerPage != null) {
			ClipboardPage listenerPage = mRequestor.getPage("pyListenerPage");
			listenerPage.putAll(mListenerPage);
			listenerPage.rename("pyListenerPage");
			if (oLog.isDebugEnabled()) {
				oLog.debug("Assigned this requestor a page 'pyListenerPage' for listener: " + listenerPage.getString("pyListenerName"));
			}
		} else if (mRequestor.pageExists("pyListenerPage")) {
			mRequestor.removePage("pyListenerPage");
		}

		mLogStatSig = StringUtils.concat(0, "ServicePAL.", mServiceType, ".", mServicePackage, ".", mServiceClass, ".", mServiceMethod);

		IAuthorization authObj = (IAuthorization) mThread.getAuthorization();
		if (authObj != null) {
			LogContext.put("app", StringUtils.concat(0, authObj.getApplicationName(), ":", authObj.getApplicationVersion()));
		}

		// PAL statistics for this interaction
		mPAL = (IPAL) mThread.getPAL();
		PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();

		mRequestTime = (PALDuration) mPAL.getStatVal(psf.getTotalRequestTime());

		LUStatistic luStat = mRequestor.getMonRequestorState().getPalSnap();
		if (luStat != null) {
			PREngineProvider.getMon().getLUStatisticFactory().release(mRequestor.getMonRequestorState().getPalSnap());
		}

		mRequestor.getMonRequestorState().setPalSnap(mPAL.getLUStatistic());

		mRequestTime.startTiming();

		((PALCount) mPAL.getStatVal(psf.getServiceDataVolume())).add((int) mDataVolume);
		((PALCount) mPAL.getStatVal(psf.getBytesInput())).add((int) mDataVolume);

		LogContext.put("InteractionNumber", Integer.toString(mPAL.newInteraction()));
		((PALCount) mPAL.getStatVal(psf.getServiceCount())).increment();

		mProcessingStepResults[ServiceAPI.STEP_INITIALIZE_REQUESTOR] = ServiceAPI.STEP_RESULT_SUCCESS;
	}
	
	
	/**
	 * Creates an OAuth message from the HTTP servlet request in the request map.
	 * 
	 * @return OAuthMessage object
	 */
	private OAuthMessage getOAuthMessage() {
		HttpServletRequest request = (HttpServletRequest) mRequestMap.get("httpServletRequest");

		return (OAuth.getMessage(request, null));
	}
	
	// parse an OAuth error string into error and status
	private void parseError(String errorMessage) {

		if (errorMessage != null) {
			// String.split takes a regular expression, and "|" alone is an empty alternation that
			// matches between every character, so the result holds single characters and only a
			// one-character message yields exactly two tokens. Error and status are set only in
			// that case; otherwise the fields keep their earlier values.
			String[] tokens = errorMessage.split("|");
			if (tokens.length == 2) {
				// Each token is expected to look like "name:value"; a token without a colon makes
				// split return one element and index 1 throws ArrayIndexOutOfBoundsException.
				oAuthError = tokens[0].split(":")[1];
				oAuthStatus = tokens[1].split(":")[1];
			}
		}
	}

	public String getOAuthError() {
		return oAuthError;
	}

	public String getOAuthStatus() {
		return oAuthStatus;
	}
	
	// fetch the shared secret from database for the input key. Key could be consumer key, request token or access token
	public String[] getKeyInfo(String key, String type) {
		String[] results = new String[2];
		IExecutable context = PREngineProvider.getSession().getExecutableInstance(mThread);

		try {
			// The cache keys are "consumer", "Request" and "Access". Any other type makes get
			// return null and throws, which is logged and leaves both results null. Entries are
			// never evicted, and the synchronized static maps are shared by all instances.
			if (OAUTHCACHE.get(type).get(key) != null) {
				results = OAUTHCACHE.get(type).get(key);
			} else {
				ParameterPage oAuthParamPage = new ParameterPage();

				if ("consumer".equalsIgnoreCase(type)) {
					oAuthParamPage.putString("consumerKey", key);
				} else {
					oAuthParamPage.putString("token", key);
				}

				oAuthParamPage.putString("tokenType", type);

				StringMap keys = new HashStringMap();

				keys.putString("pxObjClass", "Rule-Obj-Activity");
				keys.putString("pyClassName", "Data-Admin-Security-OAuth-Server");
				keys.putString("pyActivityName", "pyGetSecret");

				context.doAction(keys, mPrimaryPage, oAuthParamPage);

				results[0] = oAuthParamPage.getString("sharedSecret");
				results[1] = oAuthParamPage.getString("operator");

				OAUTHCACHE.get(type).put(key, results);
			}
		} catch (Exception e) {
			oLog.infoForced("Unable to fetch OAuth token info from database" + e.getMessage());
		} finally {
			// The executable context is popped even on failure, so the stack stays balanced.
			context.pop();
		}

		return results;
	}

	@Override
	public Map getRequestMap() {
		return mRequestMap;
	}
	
	public String validateNonce(String nonce, String timestamp, String consumerKey) {
		String status = "false";
		IExecutable stackPtr = PREngineProvider.getSession().getExecutableInstance(mThread);

		try {
			ParameterPage oAuthParamPage = new ParameterPage();
			oAuthParamPage.putString("nonce", nonce);
			oAuthParamPage.putString("timestamp", timestamp);
			oAuthParamPage.putString("consumerKey", consumerKey);

			StringMap keys = new HashStringMap();
			keys.putString("pxObjClass", "Rule-Obj-Activity");
			keys.putString("pyClassName", "Data-Admin-Security-OAuth-Server");
			keys.putString("pyActivityName", "pyValidateNonces");

			stackPtr.doAction(keys, mPrimaryPage, oAuthParamPage);
			status = oAuthParamPage.getString("status");
		} catch (Exception e) {
			// The original exception is not attached as the cause.
			throw new PRRuntimeException("Failed to execute pyValidateNonces activity");
		} finally {
			stackPtr.pop();
		}

		return status;
	}
	
	public void setRequestMap(Map requestMap) {
		if (requestMap != null) {
			mRequestMap = requestMap;
		} else {
			mRequestMap = new HashMap();
		}
	}
	/**
	 * Authenticates the service requestor if required, using the authentication instance of the
	 * requestor. Failed authentication throws a ServiceException.
	 */
	@Override
	public void handleAuthentication() {

		boolean externalAuthRequired = isExternalAuthenticationReuired(mPackageData);

		// Check if authentication is needed
		if (this.mRequiresAuthentication || mPackageData.requiresAuthentication() || (mPackageData.requiresAuthentication() && externalAuthRequired)) {
			mProcessingStepResults[ServiceAPI.STEP_PERFORM_AUTHENTICATION] = ServiceAPI.STEP_RESULT_FAILURE;
			IAuthentication auth = null;
			try {
				if (mInitParams != null && mInitParams.size() > 0) {
					auth = mRequestor.getAuthentication(mInitParams);
				} else {
					auth = mRequestor.getAuthentication();
				}

				// An already authenticated requestor is re-authenticated only when forced custom
				// authentication applies. That never happens for stateless packages, because
				// isExternalAuthenticationReuired returns false for them.
				if (!auth.isAuthenticated() || (externalAuthRequired)) {
					oLog.info("Attempting to authenticate service requestor");

					mServiceParams = new HashMap();

					if (mInitParams != null) {
						mServiceParams.putAll(mInitParams);
					}

					String authenticationService = mPackageData.getAuthenticationService();
					if (authenticationService != null && authenticationService.length() > 0) {
						// A package-level authentication service switches the type to PRCustom.
						// OAUTH2 is checked afterwards and overwrites both keys, so OAUTH2 always
						// wins.
						this.mServiceParams.put("AuthService", mPackageData.getAuthenticationService());
						this.mServiceParams.put("AuthenticationType", "PRCustom");
					}

					if (mPackageData.getAuthenticationType() == ServicePackage.AuthenticationType.OAUTH2) {
						this.mServiceParams.put("AuthenticationType", "PRCustom");
						this.mServiceParams.put("AuthService", "OAuthAuthentication");
					}

					auth.initialize(mRequestor, this.mServiceParams);

					auth.doAuthentication(this);
				}
			} catch (AuthenticationRequiredException e) {

				// The mobile-denied path builds a ready JSON 403 body. The other path copies
				// status and content type from the requestor's pyHTTPResponseHeaders page, which
				// the authentication step may have filled. Both paths still throw, so the caller
				// sees a failure.
				if (e.isMobileAccessDenied()) {
					mHTTPStatusCode = 403;
					mResponseType = "application/json";
					mResponseHeaders.put("X-Mobile-Authorization-Error", "invalid_request");
					mResponseParamValues.add("{\"errors\": [{\"ID\": \"invalid_request\",\"message\": \"Unknown or terminated session.\"}]}");

				} else {
					mMissingCredentials = true;
					mMissingBasicAuthCredentials = e.isUseBasic();
					ClipboardPage responseHeaders = mRequestor.getRequestorPage().getProperty("pyHTTPResponseHeaders").getPageValue();
					String status = responseHeaders.getStringIfPresent("pxResultStatus");
					String contentType = responseHeaders.getStringIfPresent("contentType");
					if (status != null && !("".equals(status))) {
						// Integer.parseInt throws NumberFormatException on a non-numeric
						// pxResultStatus. That exception escapes from inside this catch block and
						// is not wrapped as a ServiceException.
						mHTTPStatusCode = Integer.parseInt(status);
					}
					if (contentType != null && !("".equals(contentType))) {
						mResponseType = contentType;
					}
					// A failure is recorded for later retrieval only when Basic credentials were
					// not requested. For Basic, the client is expected to be challenged instead.
					if (!mMissingBasicAuthCredentials) {
						this.authenticationFailed = e;
					}
				}
				throw new ServiceException("Requestor authentication failed due to missing credentials", "security", e);
			} catch (Exception e) {
				throw new ServiceException("Service requestor could not be authenticated", "security", e);
			}

			// auth is non-null here, because any exception before this point has already been
			// rethrown. A doAuthentication that returns normally but leaves the requestor
			// unauthenticated is treated as a hard failure.
			if (!auth.isAuthenticated()) {
				mAuthenticationFailed = true;
				throw new ServiceException("Authentication failed", "security");
			}

			try {
				// Listener helpers clear this flag so that authentication can run without a
				// service rule lookup. ServiceAPIUtils.getServiceInstance is called only for its
				// side effect of failing when the requestor lacks access.
				if (mEvaluateAuthorizationCheck) {
					ServiceAPIUtils.getServiceInstance(mServiceType, mServicePackage, mServiceClass, mServiceMethod, mRequestor, mTenantName);
				}			
			} catch (Exception e) {
				oLog.warn("Authorization failed, please contact system administrator.", e);
				ServiceException se = new ServiceException("Authorization failed, please contact system administrator.");
				se.setErrorType("privilege");

				throw se;
			}

			mProcessingStepResults[ServiceAPI.STEP_PERFORM_AUTHENTICATION] = ServiceAPI.STEP_RESULT_SUCCESS;
		}

		// debugging
		if (oLog.isDebugEnabled()) {
			oLog.debug(StringUtils.concat(0, "Rulesets available to requestor: ", ((IAuthorization) mRequestor.getAuthorizationHandle()).getRuleSets().toString()));
		}
	}

	/*
	 * Validates the CSRF token passed in the header against the one
	 * present in the JWT. This should be called only in case of service APIs
	 */
	@Override
	public void handleCsrfTokenValidationForServiceAPI() {
		// applies to Constellation applications, or DX API applications with CSRF mitigation,
		// using OAUTH2 service authentication
		JWTProcessor jwtProcessor = null;
		try {
			jwtProcessor =     PRModulesProvider.get().getSecurityCore().getJWTProcessorInstance();
			if (isPegaAATAvailable() &&     mPackageData.getAuthenticationType() == ServicePackage.AuthenticationType.OAUTH2) {
				boolean isConstellationApp = mRequestor.getPage("Application").getBoolean("pyIsConstellationApp");
				boolean isBridgeUseCase = mRequestor.getPage("Application").getBoolean("pxUseDXAPI");
				boolean isCSRFEnabled = CSRFUtil.getInstance().isCSRFMitigationEnabled(mRequestor);
				if (isConstellationApp ||
						(isBridgeUseCase && isCSRFEnabled)) {
					oLog.debug("PEGA AAT is available ");
					// Read the csrf from header and compare it with the one in the claims
					// else fail.
					String csrfTokenInHeader = null;
					csrfTokenInHeader = (String) mRequestHeaders.get("pzctkn");
					String csrfTokenInClaims = null;
					try {
						Object csrfClaim = jwtProcessor.getClaimsMap(mJwtToken).get("csrf");
						if (csrfClaim != null) {
							csrfTokenInClaims = csrfClaim.toString();
						}
					} catch (Exception claimsEx) {
						oLog.error("Error while fetching claims from PegaAAT cookie" + claimsEx);
					}
					// The request is rejected if either token is absent or they differ. A header
					// without a matching claim in the JWT is never accepted.
					if ((null == csrfTokenInHeader) || (null == csrfTokenInClaims) || !csrfTokenInHeader.equals(csrfTokenInClaims)) {
						mHTTPStatusCode = 403;
						String errorMessage = "CSRF token validation failed";
						oLog.alertSecurity(SecurityAlertCode.SECU0008,errorMessage);
						throw new PRSecurityException("Rejecting the request suspecting a CSRF attack");
					}
				} else {
					return;
				}
			}
		} catch (PRSecurityException ex) {
			throw new ServiceException("Rejecting the request suspecting a CSRF attack", "security", ex);
		} catch (Exception ex) {
			oLog.error("Error while fetching claims from PegaAAT cookie" + ex);
		}
	}

	private boolean isPegaAATAvailable() {
		// "none" is treated the same as no token.
		return StringUtils.isNotBlank(mJwtToken) && !"none".equalsIgnoreCase(mJwtToken);
	}
	
	private boolean isAuthorizationHeaderEmpty(){
		return getRequestHeader("authorization") == null;
	}
	
	private void populateJWTCookieInAuthorizationHeader() {
		mParamPage.putString("Authorization", "bearer "+mJwtToken);		
	}
	
	/**
	 * Map certain values and properties form the request into parameters of the parameter page for
	 * the activity.
	 */
	@Override
	public void mapInputData() {
		mProcessingStepResults[STEP_INITIALIZE_PRIMARY_PAGE] = ServiceAPI.STEP_RESULT_FAILURE;


		if( mRequestMap != null){
			Object obj =mRequestMap.get("httpServletRequest");
			if(obj instanceof HttpServletRequest){
				HttpServletRequest req= (HttpServletRequest) obj;

				String queryString= req.getQueryString();
				if(queryString != null){
					mParamPage.putParamValue("queryStringComponent", queryString);
				}
			}				
		}	
		
		setInputStreamOnThread();
		// Find the Primary Page for this service
		mPrimaryPage = ServiceAPIUtils.getPrimaryPage(mThread, mPrimaryPageName, mPrimaryPageClass, mPrimaryPageModel);

		String propertyValue = mServicePage.getString("py"+mHttpMethod+"ServiceActivity"); 

		// adding the activityname to parameterPage
		mParamPage.putString("pyServiceActivity",propertyValue);  
		
		if (!IntegrationUtils.hasValue(mPrimaryPageName)) {
			mPrimaryPageName = mPrimaryPage.getName();

			// remove page at end if not contained locally
			mCleanupPage = true;
		}

		mPrimaryPageClass = mPrimaryPage.getClassName();

		// Success Primary Page
		mProcessingStepResults[STEP_INITIALIZE_PRIMARY_PAGE] = ServiceAPI.STEP_RESULT_SUCCESS;

		mProcessingStepResults[STEP_MAP_INBOUND_DATA] = ServiceAPI.STEP_RESULT_FAILURE;

		oLog.info("Mapping all inbound data values");
		PALDuration timer = (PALDuration) ((IPAL) mThread.getPAL()).getStatVal(PREngineProvider.getMon().getPALStatFinder().getServiceInMapReqTime());
		timer.startTiming();
		PREngineProvider.getMon().getServiceEvent().logInboundDataMappingBegin(mTracer, mServicePage, mPrimaryPage, mParamPage, mRequestHeaders, mRequestProperties, mRequestParams, this.getPRThread());

		String statusVal = ServiceAPI.STEP_RESULT_SUCCESS;
		try {
			ClipboardPage activityParamsAsPage = null;

			if (mServiceActivityParams != null) {
				activityParamsAsPage = mServiceActivityParams.getPageValue();
			}

			if (activityParamsAsPage != null) {
				ServiceAPIUtils.setDefaultActivityParameters(activityParamsAsPage, mParamPage);
			}

			if (mActivityParams != null) {
				for (Object objKey : mActivityParams.keySet()) {
					String key = (String) objKey;
					StringBuilder correctedKey = new StringBuilder();
					// Every character that is not a letter or digit is replaced by '_', so
					// "first-name" and "first.name" both become "first_name", and the later key
					// overwrites the earlier one in the parameter page.
					for (int pos = 0; pos < key.length(); pos++) {
						if (!Character.isLetterOrDigit(key.charAt(pos))) {
							// characters other than letters and digits become underscores
							correctedKey.append('_');
						} else {
							correctedKey.append(key.charAt(pos));
						}
					}

					if (ParameterPage.validName(correctedKey.toString())) {
						mParamPage.put(correctedKey.toString(), mActivityParams.get(key));
					} else {
						oLog.debug("Skipped mapping for : " + key + " as it is an invalid idenitfier");
					}
				}
			}

			ServiceMappingUtils.mapInboundData(mThread, mRequestHeaderMappings, mRequestHeaders, mParamPage, mPrimaryPage);

			if ("REST".equalsIgnoreCase(mServiceType)) {
				// Map query string parameters
				ServiceMappingUtils.mapInboundData(mThread, mRequestQueryStringMappings, mActivityParams, mParamPage, mPrimaryPage);

				
				// mResourcePathMappings is set only for REST rules in setServiceRuleVariables,
				// which is why this read sits inside the REST branch.
				int outputCount = mResourcePathMappings.size();

				ClipboardProperty cpPageGroup = mServicePage.getProperty("pyRESTMethods");
				ClipboardPage restMethodPage = cpPageGroup.getPageValue(this.mHttpMethod);

				ClipboardProperty requestResourceParams = restMethodPage.getProperty("pyRequestResourcePathParameters");
				for (int i = 1; i <= outputCount; i++) {
					ClipboardPage mappingPage = mResourcePathMappings.getPageValue(i);
					String mapTo = mappingPage.getString("pyMapTo");
					// The method page may list fewer resource parameters than the rule-level
					// mappings. Missing entries are appended here, so index i exists on
					// requestResourceParams before it is read below.
					if (i > requestResourceParams.size()) {
						ClipboardPage newPage = mThread.createPage("Embed-InterfaceParameter", null);
						newPage.putString("pyParameterName", mappingPage.getString("pyParameterName"));
						newPage.putString("pyDataType", mappingPage.getString("pyDataType"));
						newPage.putString("pyURISegmentType", mappingPage.getString("pyURISegmentType"));

						requestResourceParams.add(newPage);
					}

					// Copy the mapping target from the resource path mappings unless it is "Input"
					if (!"Input".equals(mapTo)) {
						ClipboardPage targetPage = requestResourceParams.getPageValue(i);
						targetPage.putString("pyMapTo", mapTo);
						targetPage.putString("pyMapToKey", mappingPage.getString("pyMapToKey"));
					}
				}

				// Map the parsed resource path parameters
				ServiceMappingUtils.mapInboundData(mThread, requestResourceParams, mResourcePathParams, mParamPage, mPrimaryPage);

				// If the service activity type is Automation, default all the output params
				if ("Automation".equals(restMethodPage.getString("pyServiceActivityType"))) {
					AutomationMappingUtils.defaultAllOutParameters(mThread, mParamPage, mServiceActivityParamsList);
				}
			}

			// Map request property parameters
			ServiceMappingUtils.mapInboundData(mThread, mRequestPropertyMappings, mRequestProperties, mParamPage, mPrimaryPage);

			// Expand a single list input into the request parameters
			if (mExpandInputList) {
				// JSR94 expand-input mode accepts exactly one argument, a java.util.List whose
				// elements replace the request parameter list.
				if (mRequestParams.size() != 1) {
					throw new PRException("Expecting exactly one input value, actual number of inputs is " + mRequestParams.size());
				}

				Object objVal = mRequestParams.get(0);

				if (objVal == null) {
					throw new PRException("Input list value is null");
				}

				if (!(objVal instanceof List)) {
					throw new PRException("Expecting instance of java.util.List as input, " + "received object of type "
							+ FunctionExecutionUtils.decodeArrayType(objVal.getClass().getName()));
				}

				mRequestParams = new ArrayList((List) objVal);
			}

			boolean bodyIsMap = false;
			if ("REST".equalsIgnoreCase(mServiceType)) {
				ClipboardProperty cpPageGroup = mServicePage.getProperty("pyRESTMethods");
				ClipboardPage restMethodPage = cpPageGroup.getPageValue(this.mHttpMethod);
				bodyIsMap = "multiple".equals(restMethodPage.getString("pyRequestBodyMapTo"));
			}
			if (bodyIsMap) {
				// A multiple-map REST body is taken as the first request parameter and cast to
				// String. An empty parameter list or a non-String body fails here and is reported
				// as an inbound mapping failure.
				String postData = (String) mRequestParams.get(0);
				Map<String, String> jsonDataAsMap = ServiceMappingUtils.parseJSONAsInputMap(postData);
				ServiceMappingUtils.mapInboundData(mThread, mRequestParamMappings, jsonDataAsMap, mParamPage, mPrimaryPage);
			} else {
				ServiceMappingUtils.mapInboundData(mThread, mRequestParamMappings, mPageMappings, mRequestParams, mParamPage, mPrimaryPage);
			}

			if (activityParamsAsPage != null) {
				for (Object objKey : activityParamsAsPage.keySet()) {
					String key = (String) objKey;
					if (key != null && key.length() > 0 && !"pyTempPlaceHolder".equals(key)) {
						Object paramValue = mParamPage.get(key);
						// see if it is a param.paramName and just do the resolution
						if (paramValue instanceof String && ((String) paramValue).toLowerCase().startsWith("param.")) {
							// substring(6) removes the six characters of "param.".
							String resolvedValue = mParamPage.getString(((String) paramValue).substring(6));

							if (resolvedValue.toLowerCase().startsWith("param.")) {
								mParamPage.putString(key, "");
							} else {
								mParamPage.putString(key, resolvedValue);
							}
						}
					}
				}
			}

			mapRequestAttachments();
			PegaSOAPSecurityHandler securityHandler = getSecurityHandler();
			if (securityHandler != null) {
			securityHandler.securityProcessingEpilog(mThread);
			}
			// Clear the request data once it has been mapped
			clearRequestData();

			if (mRequestor != null) {
				mRequestor.clearTraceList();
				mRequestor.setLastInputForDiagnostic(mLogStatSig);
			}

			// Run forward chaining with the mapped parameters
			IExecutable context = PREngineProvider.getSession().getExecutableInstance(mThread);
			try {
				context.setParameterPage(mParamPage);
				InfEngUtils infEngine =  PREngineProvider.getExec().ctorInfEngUtils(mThread);
				infEngine.forwardChain(context);
			} finally {
				context.pop();
			}
		} catch (Exception e) {
			statusVal = ServiceAPI.STEP_RESULT_FAILURE;
			throw new ServiceException("Inbound data mapping failed", "mapping", e);
		} finally {
			PREngineProvider.getMon().getServiceEvent().logInboundDataMappingEnd(mTracer, mServicePage, mPrimaryPage, mParamPage, statusVal, this.getPRThread());
			timer.stopTiming();
		}

		// For sync_queue_on_error, a detached copy of the mapped input is taken now, before the
		// activity can change the pages, so that a later failure queues the original input.
		if (isSynchronousQueueOnErrorRequest()) {
			sroForQueueOnError = getServiceRequestObjectIncludingOtherPages();
		}

		mProcessingStepResults[STEP_MAP_INBOUND_DATA] = ServiceAPI.STEP_RESULT_SUCCESS;
	}

	private void setInputStreamOnThread() {
		if (mRequestMap != null) {
			HttpPayload payload = (HttpPayload) mRequestMap.get("payload");
			HttpPayload.setPayLoadOnThread(payload, mThread);
		}
	}


	/** Runs the activity defined on the service method. */
	@Override
	public void runActivities() {
		mProcessingStepResults[STEP_INVOKE_SERVICE_ACTIVITY] = ServiceAPI.STEP_RESULT_FAILURE;

		PALDuration timer = (PALDuration) ((IPAL) mThread.getPAL()).getStatVal(PREngineProvider.getMon().getPALStatFinder().getServiceActivityTime());
		timer.startTiming();

		try {
			// when the service level agreement flag is enabled, run through a circuit breaker
			if (mEnableServiceSLA) {
				ServiceCircuitBreaker.ServiceCircuitBreakerWrapper serviceCircuitBreaker = ServiceCircuitBreakers.getServiceCircuitBreaker(mServiceRuleInsKey, mLastUpdatedTime, getServicePage());
				if (serviceCircuitBreaker == null) {
					serviceCircuitBreaker = ServiceCircuitBreakers.createServiceCircuitBreaker(mServiceRuleInsKey, mLastUpdatedTime, getServicePage());
				}
				serviceCircuitBreaker.execute(mThread, mPrimaryPage, mParamPage, this.mHttpMethod);
			} else {
				RuleExecutionUtils.runServiceActivity(mThread, mPrimaryPageClass, mServiceActivity, mPrimaryPage, mParamPage);
			}
		} finally {
			timer.stopTiming();
		}

		mProcessingStepResults[STEP_INVOKE_SERVICE_ACTIVITY] = ServiceAPI.STEP_RESULT_SUCCESS;
	}

	/** Maps the defined fields from the parameter page into the response. */
	@Override
	public void mapOutputData() {
		if (mThread != null) {
			PREngineProvider.getGen().getAssemblyCache().releaseTransientRules(mThread.getRequestor().getId());
			// find unique page in case activity switched Pages
			mPrimaryPage = null;
			if (IntegrationUtils.hasValue(mPrimaryPageName)) {
				try {
					mPrimaryPage = ServiceAPIUtils.findValidNamedPage(mThread, mPrimaryPageName, mPrimaryPageClass);
				} catch (Exception e) {
					oLog.debug("unable to lookup primary page for Service. (Name was " + mPrimaryPageName + ")", e);
				}
			}

			if (mPrimaryPage == null) {
				oLog.warn("After activity processing, primary page is no longer valid");
				// Cleanup of a page that no longer exists is skipped, so withLockCleanup does not
				// try to remove it.
				mCleanupPage = false;
			}

			PALDuration timer = (PALDuration) ((IPAL) mThread.getPAL()).getStatVal(PREngineProvider.getMon().getPALStatFinder().getServiceOutMapReqTime());
			timer.startTiming();
			PREngineProvider.getMon().getServiceEvent().logOutboundDataMappingBegin(mTracer, mServicePage, mPrimaryPage, this.getPRThread());

			try {
				// Step results are set only when that step actually runs. An earlier exception
				// leaves both the response-type and outbound-mapping steps marked as Not
				// Attempted.
				if (mExceptionObject == null) {
					oLog.debug("Determining response type");
					try {
						determineResponseType();
						mProcessingStepResults[STEP_DETERMINE_RESPONSE_TYPE] = ServiceAPI.STEP_RESULT_SUCCESS;
					} catch (Exception e) {
						mProcessingStepResults[STEP_DETERMINE_RESPONSE_TYPE] = ServiceAPI.STEP_RESULT_FAILURE;
						mExceptionObject = e;
					}
				}
				ClipboardPage attachPage = mThread.getPage("pyResponseAttachmentPage");
				ClipboardProperty attachNames = attachPage.getProperty("pyAttachNames");
				ClipboardProperty attachTypes = attachPage.getProperty("pyAttachTypes");
				ClipboardProperty attachValues = attachPage.getProperty("pyAttachValues");
				// Clipboard lists are 1-based. The names, types and values lists are read in step,
				// so they must have equal length.
				for(int i =1; i<=attachNames.size();i++){
					mResponseAttachmentsByType.put(attachNames.getStringValue(i),new ClipboardAttachment(attachNames.getStringValue(i),
							attachTypes.getStringValue(i),attachValues.getStringValue(i)));			
				}
				setWriteForDirectStreaming(mThread);

				if (mExceptionObject == null) {
					oLog.debug("Mapping all outbound data values");
					try {
						configureResponse();
						mProcessingStepResults[STEP_MAP_OUTBOUND_DATA] = ServiceAPI.STEP_RESULT_SUCCESS;
					} catch (Exception e) {
						mProcessingStepResults[STEP_MAP_OUTBOUND_DATA] = ServiceAPI.STEP_RESULT_FAILURE;
						mExceptionObject = e;
					}
				}

				String statusVal = ServiceAPI.STEP_RESULT_SUCCESS;
				if (mExceptionObject != null) {
					statusVal = ServiceAPI.STEP_RESULT_FAILURE;
					// generateErrorResponse may select a custom error condition and run
					// configureResponse again for it.
					generateErrorResponse();
				}

				PREngineProvider.getMon().getServiceEvent().logOutboundDataMappingEnd(mTracer, mServicePage, mPrimaryPage, mConditionPage, statusVal, mResponseHeaders, mResponseProperties,
						mResponseParamValues, this.getPRThread());
			} finally {
				if (timer != null) {
					timer.stopTiming();
				}
				// The direct writer set by setWriteForDirectStreaming is removed even on failure,
				// so a pooled requestor does not carry it into the next request.
				mThread.getRequestor().getRequestorPage().remove("pxHTTPDirectWriter");
			}
		} else {
			mStatusValue = false;
			generateErrorMessage();
		}
	}

	/** Cleanup the primary page and the requestor from a successful context */
	@Override
	public void withLockCleanup() {
		oLog.debug("entering withLockCleanup()");

		try {
			mTotalReqTimeAlert.alert(mThread, oLog);
		} catch (IllegalStateException e) {
			oLog.error("Unable to check alerts", e);
		}

		String requestorIdMapped = mParamPage.getString("pyRequestorIdMapped");
		// The flag is consumed and removed so that it does not carry over into the next
		// interaction on a reused parameter page.
		if (requestorIdMapped != null && requestorIdMapped.equals("true")) {
			mClientManagedRequestorId = true;
			mParamPage.remove("pyRequestorIdMapped");
		}

		HttpPayload.clearPayloadOnThread(mThread);

		if (mCleanupPage) {
			mThread.removePage(mPrimaryPageName);
		}

		try {
			// The commit or rollback follows mStatusValue, which is set by configureResponse and
			// the error paths, so it must run after mapOutputData.
			if (mTransacted) {
				if (mStatusValue) {
					mRequestor.getThread().getDatabase().commit();
				} else {
					mRequestor.getThread().getDatabase().rollback();
				}
			}

			// be safe about closing these timers
			if (mRequestTime != null) {
				mRequestTime.stopTiming();
			}

			StatisticsLogHelper.addReading(mLogStatSig, mThread, mRequestor.getId());

			if (mRequestor.getMonRequestorState().isUsageSnapshotRequired()) {
				mRequestor.getMonRequestorState().takeUsageSnapshot("INTERVAL");
			}

			if (mStatsPerInteraction) {
				mRequestor.getPAL().clearStats();
			}
		} catch (Exception e) {
			oLog.warn("Ignoring exception thrown during service cleanup", e);
		}

		// Log service end
		PREngineProvider.getMon().getServiceEvent().logServiceEnd(mTracer, mServicePage, mStatusValue, this.getPRThread());
		if (!mTracingRequest) {
			PREngineProvider.getMon().endTracerRuleWatch(mTracer, mServiceRuleInsKey);
		}

		endRuleWatch();

		if (mRequestor != null) {
			try {
				PRThread prThread = mRequestor.getThread();

				if (prThread != null) {
					prThread.resetRuleImpl();
				}

				// force the trace list to be cleared
				mRequestor.clearTraceList();
				// This reverses the forced authentication set in setAuthentication, before the
				// requestor goes back to a pool where another caller could reuse it.
				if (this.isServiceRequestorAuthenticationModified()) {
					mRequestor.getAuthentication().setUserAuthenticated(false);
				}

				// PAL Stuff
				PREngineProvider.getMon().getInvocationTracker().noteEndServiceInteraction(mRequestor, mServicePage, mServiceType, mServicePackage, mServiceClass, mServiceMethod);

				// Return to the pool or destroy the requestor
				if ((mPackageData.isStateless()) || mCloseRequestor) {
					mRequestorId = "";

					cleanupServiceRequestor(mRequestor, mPackageData);
				}
			} catch (Exception e) {
				oLog.warn("Ignoring exception thrown during requestor cleanup", e);
			}
		}

		// This pops exactly the entries pushed by establishContextForLogging and withLockSetup,
		// leaving the caller's log context balanced.
		while (mLoggingPushCount > 0) {
			LogContext.pop();
			mLoggingPushCount--;
		}

		LogContext.remove("RequestorId");
		LogContext.remove("InteractionNumber");
		LogContext.remove("tenantid");
		LogContext.remove("CorrelationId");
		oLog.debug("leaving withLockDebug()");
	}

	private void endRuleWatch() {
		if (mTracer != null) {
			PREngineProvider.getMon().getTracerSessionRack().endRuleWatchSession(mServiceRuleInsKey, this.getCurrentNodeId());
		}
	}

	private String getCurrentNodeId() {
		return mRequestor.getNode().getNodeUniqueID();
	}

	/**
	 * Cleanup after processing outside the locked context.
	 */
	@Override
	public void postLockCleanup(Throwable aError) {
		oLog.debug("entering postLockCleanup()");

		if (aError != null) {
			mStatusValue = false;
			mExceptionObject = aError;
			generateErrorMessage();
		}

		// postLockCleanup repeats the pop loop because the locked phase may never have run. The
		// counter makes a second pass a no-op.
		while (mLoggingPushCount > 0) {
			LogContext.pop();
			mLoggingPushCount--;
		}

		oLog.debug("leaving postLockCleanup()");
	}

	/** Returns a Map containing credential information from the service caller. */
	@Override
	public Map getInterfaceCredentials() {
		HashMap hmCredentials = new HashMap();

		hmCredentials.put("UserIdentifier", mUserName);
		hmCredentials.put("Password", mPassword);

		if (mActivityParams.get("oauth_token") != null) {
			hmCredentials.put("oauth_token", mActivityParams.get("oauth_token"));
		}
		
		if (mPackageData.getAuthenticationType() == ServicePackage.AuthenticationType.OAUTH2) {
			hmCredentials.put("isOauth2", "true");
			hmCredentials.put("AccessGroup", mPackageData.getDefaultAccessGroup());
			// use the PegaAAT cookie as bearer token when no authorization header is present
			if ( isAuthorizationHeaderEmpty() && isPegaAATAvailable() ) {
				oLog.debug("Auth header empty. Trying to set PegaAAT cookie as header");
				hmCredentials.put("PEGAAAT","bearer "+ mJwtToken);
				// This also puts a bearer token into the parameter page, so the header-based
				// authentication code can find it.
				populateJWTCookieInAuthorizationHeader();
			}
		}
		return hmCredentials;
	}

	/** Returns the SOAP request xml envelope, if applicable. */
	@Override
	public String getRequestSOAPEnvelope() {
		return this.mRequestSOAPEnvelope;
	}

	public void setActivityParameter(String aKey, String aVal) {
		mActivityParams.put(aKey, aVal);
	}

	public Map getActivityParameters() {
		return mActivityParams;
	}

	/**
	 * Sets a resource path parameter; the value is URL-decoded. Sample Usage:
	 * setResourceParameter("{0}", "1"); setResourceParameter("{1}", "abcd");
	 */
	public void setResourceParameter(String aKey, String aVal) {
		aVal = StringUtils.decodeURL(aVal);
		mResourcePathParams.put(aKey, aVal);
	}

	public Map<String, String> getResourceParameters() {
		return mResourcePathParams;
	}

	/** Sets a page containing listener information for mapping to the service. */
	public void setListenerPage(ClipboardPage aPage) {
		mListenerPage = aPage;
	}

	public ParameterPage getParameterPage() {
		return mParamPage;
	}

	/** get the primary page. Must have called mapInputData. */
	@Override
	public ClipboardPage getPrimaryPage() {
		return this.mPrimaryPage;
	}

	public String getServiceActivity() {
		return mServiceActivity;
	}

	/**
	 * Return the name of the request processor to be used for queuing service requests
	 */
	public String getRequestProcessorName() {
		return this.mRequestProcessorName;
	}

	/**
	 * Return the queue item id returned when queueing service
	 */
	public String getQueueItemID() {
		return this.mQueueItemID;
	}

	/** Used in HTTP services. */
	public int getHTTPStatusCode() {
		return mHTTPStatusCode;
	}

	/** Returns the service rule page used during service processing */
	public ClipboardPage getServicePage() {
		if (mServiceState != null) {
			mServicePage = mServiceState.getServicePage(mServicePage);
		}
		return this.mServicePage;
	}

	/**
	 * Indicates whether or not credentials were missing from the request.
	 */
	public boolean missingCredentials() {
		return mMissingCredentials;
	}

	/**
	 * Indicates whether authentication has failed and prevented service method invocation.
	 */
	public boolean authenticationFailed() {
		return mAuthenticationFailed;
	}

	/**
	 * Returns the type of the response condition that was applied, or an empty string.
	 */
	public String getCondition() {
		if (mConditionType != null) {
			return mConditionType;
		} else {
			return "";
		}
	}
	/** Returns true if the applied response condition is a "when" condition. */
	public boolean isConditionWhen() {
		return CONDITION_TYPE_WHEN.equals(mConditionType);
	}
	/** Returns true if the applied response condition is a "queue_when" condition. */
	public boolean isConditionQueueWhen() {
		return CONDITION_TYPE_QUEUE_WHEN.equals(mConditionType);
	}

	public boolean isConditionServiceError() {
		return "mapping".equals(mConditionType) || "security".equals(mConditionType) || "service"
				.equals(mConditionType);
	}

	public String getServiceDefaultFilter() {
		return mServiceDefaultFilter;
	}

	public void setServiceDefaultFilter(String aFilter) {
		mServiceDefaultFilter = aFilter;
	}

	/**
	 * Returns the data volume of the inbound message
	 *
	 * @return the length in bytes
	 */
	public long getDataVolumeSize() {
		return mDataVolume;
	}

	/**
	 * Sets the data volume of the message
	 *
	 * @param aSize
	 *            the length in bytes
	 */
	public void addDataVolumeSize(long aSize) {
		mDataVolume = aSize;
	}

	public void setClientManagedRequestorId(boolean clientManagedRequestorId) {
		this.mClientManagedRequestorId = clientManagedRequestorId;
	}

	public boolean getClientManagedRequestorId() {
		return mClientManagedRequestorId;
	}

	public String getProcessingStepResult(int aIndex) {
		return mProcessingStepResults[aIndex];
	}

	/**
	 * Returns a representation of the results of mapInputData, used in service queuing.
	 *
	 */
	public ServiceRequestObject getServiceRequestObject() {
		ServiceRequestObjectImpl sro = new ServiceRequestObjectImpl();

		sro.setParameterPage(mParamPage);
		sro.setPrimaryPage(mPrimaryPage);
		sro.setRequestor(mRequestor);

		sro.setRequestProcessorName(this.mRequestProcessorName);
		sro.setServiceActivity(mServiceActivity);
		sro.setServiceClass(mServiceClass);
		sro.setServiceMethod(mServiceMethod);
		sro.setServicePackage(mServicePackage);
		sro.setServiceType(mServiceType);

		return sro;
	}

	/**
	 * Returns a representation of the results of mapInputData for synchronous queue on
	 * error service request queueing. The parameter page and primary page are copied so the
	 * result is independent of other processing.
	 *
	 */
	public ServiceRequestObject getServiceRequestObjectIncludingOtherPages() {
		ServiceRequestObjectImpl sro = (ServiceRequestObjectImpl) getServiceRequestObject();
		// The copies keep the queued object independent of later changes to the live pages.
		// getServiceRequestObject shares the live pages instead.
		sro.setParameterPage(mParamPage.copyValues(false));
		sro.setPrimaryPage(mPrimaryPage.copy());

		return sro;
	}
	

	/**
	 * Executes service processing in service simulation mode on the given thread, using the
	 * given service rule page in place of the service rule lookup.
	 */
	public void processSimulation(IPRThread aThread, ClipboardPage aServicePage) {
		oLog.info("Processing service simulation...");

		resetStateVariables();

		// Use provided information in place of runtime information
		mThread = aThread;
		mRequestor = mThread.getRequestor();
		mRequestorId = mRequestor.getId();
		mServicePage = aServicePage;
		mServiceRuleInsKey = mServicePage.getString("pzInsKey");
		this.setTenantName(mRequestor.getTenantName());

		setAlertsInitialWallTime();

		// Manage data volume
		IPAL thePAL = (IPAL) mThread.getPAL();
		((PALCount) thePAL.getStatVal(PREngineProvider.getMon().getPALStatFinder().getServiceDataVolume())).add((int) mDataVolume);

		// Start Tracer
		mTracer = PREngineProvider.getMon().getTracerSessionRack().getSessionWithWatch(mRequestor, mServiceRuleInsKey);
		IExecutable execToManTracer = mThread.retrieveContext();

		if (execToManTracer != null && mTracer != null) {
			execToManTracer.setBackgroundTracerSession(mTracer);
		}

		PREngineProvider.getMon().getServiceEvent().logServiceBegin(mTracer, mServicePage, this.getPRThread());

		setServiceRuleVariables();

		if (mPackageData == null) {
			try {
				loadServicePackageData();
			} catch (Exception e) {
				oLog.warn("Could not acquire service package data", e);
			}
		}

		// Remove an existing primary page for stateless services
		if (mPrimaryPageName.length() > 0 && mThread.pageExists(mPrimaryPageName) && mPackageData != null && mPackageData.isStateless()) {
			mThread.removePage(mPrimaryPageName);
		}

		try {
			mapInputData();

			if (mServiceActivity != null && !"".equals(mServiceActivity)) {
				runSimulationActivity();
			}
		} catch (Throwable e) {
			mExceptionObject = e;
		}

		try {
			mapOutputData();

			// remove page at end if not contained locally
			if (mCleanupPage) {
				mThread.removePage(mPrimaryPageName);
			}
		} catch (Throwable e) {
			this.postLockCleanup(e);
		}

		PREngineProvider.getMon().getServiceEvent().logServiceEnd(mTracer, mServicePage, mStatusValue, this.getPRThread());
		PREngineProvider.getMon().endTracerRuleWatch(mTracer, mServiceRuleInsKey);
	}

	protected void clearRequestorReference() {
		if (mServiceState != null) {
			this.mServiceState.clearRequestorReference();
		} else {
			mRequestor = null;
		}
	}

	/**
	 * Initializes service request processing information to the constructed state.
	 */
	protected void resetStateVariables() {
		// This runs first because a stateful handler holds its own requestor reference, which must
		// be released through it.
		clearRequestorReference();

		mPackageData = null;
		mServicePage = null;
		mThread = null;
		mPAL = null; // clear out the pal object used
		mRequestTime = null;
		mPrimaryPage = null;
		mExceptionObject = null;
		mRequestorCreateStatus = "unable to create requestor";
		mLoggingPushCount = 0;
		mMissingCredentials = false;
		mAuthenticationFailed = false;
		mStatusValue = false;
		mCleanupPage = false;
		mCloseRequestor = false;
		mClientManagedRequestorId = false;
		mErrorMessage = null;
		mResponseType = null;
		mHTTPStatusCode = 0;
		mConditionType = null;
		mConditionPage = null;

		// The parameter page instance is reused across requests and cleared rather than replaced,
		// so anything holding a reference to it sees it emptied.
		mParamPage.clear();

		mResponseHeaders.clear();
		mResponseProperties.clear();
		mResponseParamValues.clear();
		mResponseParamNames.clear();
		mResponseParamTypes.clear();
		mResponseParamOffsets.clear();
		mResponseParamLengths.clear();
		for (int i = 0; i < mProcessingStepResults.length; i++) {
			mProcessingStepResults[i] = ServiceAPI.STEP_RESULT_NOT_ATTEMPTED;
		}
	}

	/** Sets component variables based on the selected service rule method. */
	private void setServiceRuleVariables() {

		mServiceRuleInsKey = mServicePage.getString("pzInsKey");

		mPrimaryPageName = mServicePage.getString("pyPrimaryPageName");
		mPrimaryPageClass = mServicePage.getString("pyPrimaryPageClass");
		mPrimaryPageModel = mServicePage.getString("pyPrimaryPageModel");

		// For REST, every mapping depends on the HTTP method. An unknown or missing method leaves
		// these fields at their previous values, which may be left over from an earlier request.
		if (mServiceType != null && mServiceType.length() > 0 && "REST".equalsIgnoreCase(mServiceType)) {

			// Resource Path Mappings is same for all HTTP methods
			mResourcePathMappings = mServicePage.getProperty("pyResourcePathParams");

			String httpmethod = this.getHTTPMethod();

			// Set page mappings depending on what HTTP method was specified.
			if (httpmethod != null && httpmethod.length() > 0) {

				if ("GET".equalsIgnoreCase(httpmethod)) {
					// GET Request
					mRequestParamMappings = mServicePage.getProperty("pyRequestParameters");
					mServiceActivity = mServicePage.getString("pyGETServiceActivity");
					mServiceActivityParams = mServicePage.getProperty("pyGETServiceActivityParams");
					mServiceActivityParamsList = mServicePage.getProperty("pyGETActivityParams");
					mRequestHeaderMappings = mServicePage.getProperty("pyGETRequestHeaders");
					mRequestQueryStringMappings = mServicePage.getProperty("pyGETRequestQueryString");
					mConditions = mServicePage.getProperty("pyGETResponseConditions");

				} else if ("POST".equalsIgnoreCase(httpmethod)) {
					// POST Request
					mServiceActivity = mServicePage.getString("pyPOSTServiceActivity");
					mServiceActivityParams = mServicePage.getProperty("pyPOSTServiceActivityParams");
					mServiceActivityParamsList = mServicePage.getProperty("pyPOSTActivityParams");
					mRequestHeaderMappings = mServicePage.getProperty("pyPOSTRequestHeaders");
					mConditions = mServicePage.getProperty("pyPOSTResponseConditions");

					mRequestParamMappings = mServicePage.getProperty("pyPOSTRequestParameters");
					mRequestQueryStringMappings = mServicePage.getProperty("pyPOSTRequestQueryString");
				} else if ("PUT".equalsIgnoreCase(httpmethod)) {
					// PUT Request
					mServiceActivity = mServicePage.getString("pyPUTServiceActivity");
					mServiceActivityParams = mServicePage.getProperty("pyPUTServiceActivityParams");
					mServiceActivityParamsList = mServicePage.getProperty("pyPUTActivityParams");
					mRequestHeaderMappings = mServicePage.getProperty("pyPUTRequestHeaders");
					mConditions = mServicePage.getProperty("pyPUTResponseConditions");

					mRequestParamMappings = mServicePage.getProperty("pyPUTRequestParameters");
					mRequestQueryStringMappings = mServicePage.getProperty("pyPUTRequestQueryString");
				} else if ("PATCH".equalsIgnoreCase(httpmethod)) {
					// PATCH Request
					mServiceActivity = mServicePage.getString("pyPATCHServiceActivity");
					mServiceActivityParams = mServicePage.getProperty("pyPATCHServiceActivityParams");
					mServiceActivityParamsList = mServicePage.getProperty("pyPATCHActivityParams");
					mRequestHeaderMappings = mServicePage.getProperty("pyPATCHRequestHeaders");
					mConditions = mServicePage.getProperty("pyPATCHResponseConditions");

					mRequestParamMappings = mServicePage.getProperty("pyPATCHRequestParameters");
					mRequestQueryStringMappings = mServicePage.getProperty("pyPATCHRequestQueryString");
				} else if ("DELETE".equalsIgnoreCase(httpmethod)) {
					// DELETE Request
					mServiceActivity = mServicePage.getString("pyDELETEServiceActivity");
					mServiceActivityParams = mServicePage.getProperty("pyDELETEServiceActivityParams");
					mServiceActivityParamsList = mServicePage.getProperty("pyDELETEActivityParams");
					mRequestHeaderMappings = mServicePage.getProperty("pyDELETERequestHeaders");
					mConditions = mServicePage.getProperty("pyDELETEResponseConditions");

					mRequestParamMappings = mServicePage.getProperty("pyDELETERequestParameters");
					mRequestQueryStringMappings = mServicePage.getProperty("pyDELETERequestQueryString");
				}
			}

		} else {

			// service activity name
			mServiceActivity = mServicePage.getString("pyServiceActivity");

			// service activity param page
			mServiceActivityParams = mServicePage.getProperty("pyServiceActivityParams");

			// list of activity parameters
			mServiceActivityParamsList = mServicePage.getProperty("pyActivityParams");

			// request header mappings
			mRequestHeaderMappings = mServicePage.getProperty("pyRequestHeaders");

			// response conditions
			mConditions = mServicePage.getProperty("pyResponseConditions");

			// request parameter mappings
			mRequestParamMappings = mServicePage.getProperty("pyRequestParameters");
		}

		mServiceDefaultFilter = mServicePage.getString("pyDefaultObjectFilter");

		this.mEnableServiceSLA = mServicePage.getBoolean(PROP_ENABLE_SERVICE_SLA);
		this.mLastUpdatedTime = mServicePage.getString("pxUpdateDateTime");

		mRequestorOptions = mServicePage.getString("pyRequestorOptions");
		mDefaultAccessGroup = mServicePage.getString("pyAccessGroup");
		mRequiresAuthentication = mServicePage.getBoolean("pyRequiresAuthentication");

		mRequestPropertyMappings = mServicePage.getProperty("pyRequestProperties");

		// set mPageMappings for the schema
		mPageMappings = mServicePage.getProperty("pySchemaReferences");

		mExecutionMode = mServicePage.getString("pyExecutionMode");
		// An empty pyExecutionMode falls back to "sync", so queueRequest never queues that
		// request.
		if (mExecutionMode == null || "".equals(mExecutionMode)) {
			mExecutionMode = "sync";
		}

		mRequestProcessorName = mServicePage.getString("pyRequestProcessor");
		if ("JSR94".equals(mServiceType)) {
			mExpandInputList = mServicePage.getProperty("pyExpandInputList").toBoolean(false);
			// The defaults differ: input lists are not expanded unless set, while output lists are
			// expanded unless set.
			mExpandOutputList = mServicePage.getProperty("pyExpandOutputList").toBoolean(true);
		}
	}

	/**
	 * Searches through mapping statements for the requestor ID, username and password values
	 * of the request and stores them for later use.
	 */
	protected void findContextValues() {
		// Each value is taken from the first source that yields a non-empty string, in order
		// headers, properties, parameters. An empty result never overwrites a value that was set
		// earlier.
		String requestorId = findRequestValue(MAP_REQUESTOR_ID, mRequestHeaderMappings, mRequestHeaders);
		if (requestorId == null || requestorId.length() == 0) {
			requestorId = findRequestValue(MAP_REQUESTOR_ID, mRequestPropertyMappings, mRequestProperties);
		}
		if (requestorId == null || requestorId.length() == 0) {
			requestorId = findRequestValue(MAP_REQUESTOR_ID, mRequestParamMappings, mRequestParams);
		}
		if (requestorId != null && requestorId.length() > 0) {
			this.mRequestorId = requestorId;
		}

		String username = findRequestValue(MAP_USERNAME, mRequestHeaderMappings, mRequestHeaders);
		if (username == null || username.length() == 0) {
			username = findRequestValue(MAP_USERNAME, mRequestPropertyMappings, mRequestProperties);
		}
		if (username == null || username.length() == 0) {
			username = findRequestValue(MAP_USERNAME, mRequestParamMappings, mRequestParams);
		}
		if (username != null && username.length() > 0) {
			this.mUserName = username;
		}

		String password = findRequestValue(MAP_PASSWORD, mRequestHeaderMappings, mRequestHeaders);
		if (password == null || password.length() == 0) {
			password = findRequestValue(MAP_PASSWORD, mRequestPropertyMappings, mRequestProperties);
		}
		if (password == null || password.length() == 0) {
			password = findRequestValue(MAP_PASSWORD, mRequestParamMappings, mRequestParams);
		}
		if (password != null && password.length() > 0) {
			this.mPassword = password;
		}
	}

	/**
	 * Sets up the thread, tenant and access group of the service requestor.
	 */
	private void initializeThreadContext() {
		mThread = (IPRThread) mRequestor.getOrCreateThread("STANDARD");
		mRequestor.setProcessingThread(mThread);
		
		mRequestor.setTenantName(mTenantName);
		mRequestor.getRequestorPage().putString("pzTenantName", mTenantName);
		
		// These checks run after the tenant is set, but before access groups are set up. They
		// depend on mRequestorCreateStatus, which resetStateVariables sets to "unable to create
		// requestor" until establishRequestor updates it.
		if ("old requestor recreated (data lost)".equals(mRequestorCreateStatus)) {
			throw new ServiceException("Unusable reqeustor state : old requestor recreated (data lost)", "service", "requestor expired");
		}

		if ("unable to create requestor".equals(mRequestorCreateStatus)) {
			throw new ServiceException("Error :unable to create requestor", "service");
		}

		if ("new requestor created".equals(mRequestorCreateStatus)) {
			// The access group is applied only to newly created requestors. Pooled or stateful
			// requestors keep the groups from their first use.
			if (StringUtils.isBlank(mDefaultAccessGroup)) {
				mDefaultAccessGroup = mPackageData.getDefaultAccessGroup();
			}
			
			// If the access group is still blank after the fallback, it is skipped when the
			// package value is empty; a null package value would throw here.
			if (mDefaultAccessGroup.length() > 0) {
				List accessGroups = new ArrayList(1);
				accessGroups.add(mDefaultAccessGroup);

				if (oLog.isDebugEnabled()) {
					oLog.debug(StringUtils.concat(0, "Setting requestor access group to: ", mDefaultAccessGroup));
				}

				IAuthorization auth = (IAuthorization) mThread.getAuthorization();

				try {
					auth.setAvailableAccessGroups(accessGroups, mDefaultAccessGroup);
				} catch (LegacyConfigurationException lce) {
					auth.convertToLegacyAndApply(mDefaultAccessGroup);
				} catch (Exception e) {
					throw new ServiceException("Could not set access group privileges for service requestor", "service", e);
				}
			}
		}

		startServiceRequestLogging();

		mRequestor.getRequestorPage().getProperty("pxRequestorIsStateless").setValue(mPackageData.isStateless());
	}
	
	protected void startServiceRequestLogging() {
		oLog.debug("Checking tracer rule watch for '" + mServiceRuleInsKey + "'");
		if (isServiceRuleWatchTracingAllowed()) {
			mTracer = getTracerSession(mServiceRuleInsKey, mRequestor);
		}

		mTracingRequest = PREngineProvider.getMon().getServiceEvent().logServiceRequest(mTracer, this.getServicePage(), mServiceType, mRequestContent, this.getPRThread());

		PREngineProvider.getMon().getServiceEvent().logServiceBegin(mTracer, mServicePage, this.getPRThread());
	}

	/**
	 * Returns the requestor page of the service requestor.
	 */
	@Override
	public ClipboardPage getRequestorPage() {
		return mRequestor.getRequestorPage();
	}

	private static TracerSession getTracerSession(String aRuleInsKey, PRRequestor aRequestor) {
		try {
			return PREngineProvider.getMon().getTracerSessionRack().getTracerSessionIfEnabled(aRuleInsKey, aRequestor);
		} catch (Exception e) {
			oLog.warn("Unable to get tracer session for requestor:" + aRequestor.getId(), e);
		}
		return null;
	}

	private void setAlertsInitialWallTime() {

		mTotalReqTimeAlert.setInitialWallTime(mThread);

	}
	/**
	 * Executes the service activity on the current thread as part of service simulation.
	 */
	private void runSimulationActivity() {
		mProcessingStepResults[STEP_INVOKE_SERVICE_ACTIVITY] = ServiceAPI.STEP_RESULT_FAILURE;


		oLog.debug("Invoking service activity");

		PALDuration timer = (PALDuration) ((IPAL) mThread.getPAL()).getStatVal(PREngineProvider.getMon().getPALStatFinder().getServiceActivityTime());	
		timer.startTiming();

		try {
			StringMap keys = new HashStringMap();
			keys.putString("pxObjClass", "Rule-Obj-Activity");
			keys.putString("pyClassName", mPrimaryPageClass);
			keys.putString("pyActivityName", mServiceActivity);

			mThread.getPublicAPI().doActivity(keys, mPrimaryPage, mParamPage);
		} finally {
			timer.stopTiming();
		}

		mProcessingStepResults[STEP_INVOKE_SERVICE_ACTIVITY] = ServiceAPI.STEP_RESULT_SUCCESS;
	}

	/**
	 * Determines which response condition applies to the service request.
	 */
	private void determineResponseType() {
		oLog.debug("Looking for valid response condition");

		// Used for Automation error handling
		String automationErrorClassification = getAutomationErrorClassification(mThread, mParamPage);

		int conditionCount = mConditions.size();
		boolean conditionEvaluatedTrue = false;
		// The first when or automation condition that matches ends the loop. A "default" entry is
		// only a fallback, and a later default overwrites an earlier one while the loop continues.
		// For example, with [default, whenA (true)] whenA wins, and with [default, whenA (false)]
		// the default is used.
		for (int i = 1; !conditionEvaluatedTrue && i <= conditionCount; i++) {
			ClipboardPage tempPage = mConditions.getPageValue(i);

			String condType = tempPage.getString("pyConditionType");
			String condKey = tempPage.getString("pyConditionKey");

			if (condType.equals(CONDITION_TYPE_WHEN) || condType.equals(CONDITION_TYPE_QUEUE_WHEN)) {

				if (oLog.isDebugEnabled()) {
					oLog.debug(StringUtils.concat(0, "Evaluating when block: ", mPrimaryPage.getClassName(), ".", condKey) + " for condition " + condType);
				}

				conditionEvaluatedTrue = PREngineProvider.getExec().evaluateWhenWithNoExistingContext(mThread, mParamPage, mPrimaryPage, condKey);

				if (conditionEvaluatedTrue) {
					oLog.debug("When block " + condKey + " returned true");
					mConditionPage = tempPage;
					// A queue_when match both selects the condition and queues the request at
					// once, without waiting for the outbound mapping.
					if (condType.equals(CONDITION_TYPE_QUEUE_WHEN)) {
						// Queue now...
						evaluateQueueWhen();
					}
				}
			} else if (isResponseConditionForAutomationErrorClassification(tempPage, automationErrorClassification, condType, condKey)) {

				conditionEvaluatedTrue = true;
				mConditionPage = tempPage;
			} else if ("default".equalsIgnoreCase(condType)) {
				mConditionPage = tempPage;
			}
		}

		if (mConditionPage == null) {
			throw new ServiceException("Couldn't determine a valid response condition", "service");
		}
	}

	private static String getAutomationErrorClassification(PRThread thread, ParameterPage paramPage) {
		ClipboardPage automationErrorPage = null;

		Object objAutomationErrorPage = paramPage.getParameterValue("pyAutomationErrors");
		if (objAutomationErrorPage instanceof ClipboardPage) {
			automationErrorPage = (ClipboardPage) objAutomationErrorPage;
		} else if (objAutomationErrorPage instanceof String) {
			String pageName = (String) objAutomationErrorPage;
			automationErrorPage = thread.getPage(pageName, null, false);
		}

		if (automationErrorPage != null) {
			return automationErrorPage.getString("pyErrorClassification");
		} else {
			return "";
		}

	}

	private void evaluateQueueWhen() {
		try {
			oLog.debug("Evaluating 'Queue When' condition");

			if (!mPackageData.isStateless()) {
				throw new ServiceException("Could not queue service request for asynchronous execution, service rule belongs to a stateful service package", "service");
			}

			ServiceRequestObject sro = this.getServiceRequestObject();

			// Passing false here, and in the queue-on-error path, differs from the true passed by
			// queueRequest for async mode.
			mQueueItemID = ((IRequestProcessor) mThread.getRequestProcessor()).queueServiceRequest(sro, false);
			if (oLog.isDebugEnabled()) {
				if (mQueueItemID != null && !mQueueItemID.equals("")) {
					oLog.debug("Queued Execution Request with ID: " + this.mQueueItemID);
				} else {
					oLog.debug("Execution Request was not queued");
				}
			}
		} catch (PRException prex) {
			throw new ServiceException("Couldn't queue service request", "service", prex);
		}

	}

	/**
	 * Identifies the appropriate response based on type of error caused during service mapping,
	 * service method invocation, and response mapping and maps the information accordingly.
	 */
	private void generateErrorResponse() 
	{
		String errorType = "service";

		// Determine condition based on the type of the error
		if (mExceptionObject instanceof ServiceException) {
			String val = ((ServiceException) mExceptionObject).getErrorType();
			if (val != null) {
				errorType = val;
			}
		}

		// A security cause overrides any error type on the ServiceException, so wrapped
		// authentication failures always use the security handler.
		if ((mExceptionObject instanceof PRSecurityException) || ( (mExceptionObject.getCause() != null) && ( (mExceptionObject.getCause() instanceof PRSecurityException) || (mExceptionObject.getCause() instanceof AuthenticationRequiredException) ) )){

			errorType = "security";
		}

		if (oLog.isDebugEnabled()) {
			oLog.debug(StringUtils.concat(0, "Looking for custom ", errorType, " error handler"));
		}
		
		setServiceErrorType(errorType);

		// Synchronous service queue on error
		if (isSynchronousQueueOnErrorRequest()) {
			// Only service errors are queued
			if ("service".equals(errorType)) {
				// Ensure processor name is defined
				if (IntegrationUtils.isBlank(mRequestProcessorName)) {
					throw new ServiceException("Could not queue service request for synchronous execution (queue on error ), processor name is not specified", "service");
				}

				try {
					oLog.debug("Queueing service request");

					mQueueItemID = ((IRequestProcessor) mThread.getRequestProcessor()).queueServiceRequest(sroForQueueOnError, false);

					if (!IntegrationUtils.hasValue(mQueueItemID)) {
						oLog.debug("Failed to queue service request");
						throw new ServiceException("Failed to queue service request", "service");
					}

					// Needs to be available as a parameter so the 'when' clause can check
					mParamPage.put("pxQueueItemID", this.mQueueItemID);

					oLog.debug("Queueing service request with ID: " + mQueueItemID);
				} catch (Exception e) {
					throw new ServiceException("Could not queue service request", "service", e);
				}
			}
		}

		// Used for Automation error handling
		String automationErrorClassification = getAutomationErrorClassification(mThread, mParamPage);

		// Retrieve the defined response condition using the error type by default
		int conditionCount = 0;

		ClipboardPage conditionPage = null;
		if (mConditions != null && !mConditions.isEmpty()) {
			conditionCount = mConditions.size();
			for (int i = 1; i <= conditionCount; i++) {
				ClipboardPage tempPage = mConditions.getPageValue(i);
				String condType = tempPage.getString("pyConditionType");

				// An automation_error match ends the search at once. Otherwise the first condition
				// whose type equals the error type wins, and later matches are ignored because
				// conditionPage is already set.
				if (isResponseConditionForAutomationErrorClassification(tempPage, automationErrorClassification, condType, null)) {
					// An automation_error handler takes precedence over other error handlers
					oLog.debug("Found automation error handler for error classification: " + automationErrorClassification);
					conditionPage = tempPage;
					break;
				}

				if (conditionPage == null) {
					// Keep searching for custom error handler only if there isn't one
					if (condType != null && condType.equalsIgnoreCase(errorType)) {
						oLog.debug("Found custom error handler");
						conditionPage = tempPage;
					}
				}
			}
		}

		if (conditionPage != null) {
			mConditionPage = conditionPage;
		}

		// If a valid response condition is found, maps information accordingly
		if (mConditionPage != null) {
			try {
				configureResponse();
			} catch (Exception e) {
				oLog.warn("Caught exception when configuring custom error message, ignoring", e);
				mStatusValue = false;

				generateErrorMessage();
			}
		} else {
			mStatusValue = false;

			generateErrorMessage();
		}
	}

	/**
	 * Returns true if Automation error handling is used and the provided condition is
	 * for the provided error classification.
	 */
	private static boolean isResponseConditionForAutomationErrorClassification(ClipboardPage responseCondition, String errorClassification, String conditionType, String conditionKey) {
		if (errorClassification == null || "".equals(errorClassification)) {
			return false;
		}

		if (conditionType == null) {
			conditionType = responseCondition.getString("pyConditionType");
		}
		if ("automation_error".equalsIgnoreCase(conditionType)) {
			if (conditionKey == null) {
				conditionKey = responseCondition.getString("pyConditionKey");
			}
			return conditionKey.equalsIgnoreCase(errorClassification);
		} else {
			return false;
		}
	}

	/** Maps information from the current activity context into the response context. */
	private void configureResponse() {
		String serviceModel = "rpc";

		if (mServiceType == null) {
			oLog.warn("Service type is not set, assuming service model RPC");
		} else {
			serviceModel = ServiceDeploymentUtils.getServiceModel(mServiceType);
		}
		if (serviceModel.length() == 0) {
			oLog.warn("Failed to identify service model for service " + mServiceType + ", assuming service model RPC");
			serviceModel = "rpc";
		}

		mConditionType = mConditionPage.getString("pyConditionType");

		/**
		 * The response type is defined in the response condition and may be overridden by a
		 * content-type response header
		 */
		mResponseType = mConditionPage.getString("pyResponseType");

		String sCode = this.mConditionPage.getString("pyHTTPStatusCode");

		// Resolve indirect (=...), quoted and property reference values
		sCode = handleGRSOrPropertyRefOrConstantValue(sCode);
		mResponseType = handleGRSOrPropertyRefOrConstantValue(mResponseType);

		// A non-numeric resolved status code throws NumberFormatException, which is reported as
		// that step's failure. An empty code yields 0, which the direct writer later turns into
		// 200 or 500.
		mHTTPStatusCode = (sCode.length() == 0 ? 0 : Integer.parseInt(sCode));

		// Only a "default" condition, or any condition in the messaging model, counts as success
		// and runs the full response mapping. Every other condition type is treated as an error
		// response.
		boolean serviceStatus = "default".equalsIgnoreCase(mConditionType) || "messaging".equals(serviceModel);

		if (serviceStatus) {

			// Retrieve configured mappings to be applied
			ClipboardProperty headerMappings = mConditionPage.getProperty("pyResponseHeaders");
			ClipboardProperty propertyMappings = mConditionPage.getProperty("pyResponseProperties");
			ClipboardProperty paramMappings = mConditionPage.getProperty("pyResponseParameters");

			try {
				// Maps outbound data
				ServiceMappingUtils.mapOutboundData(mThread, headerMappings, mResponseHeaders, mresponsecookies, mParamPage, mPrimaryPage);
				ServiceMappingUtils.mapOutboundData(mThread, propertyMappings, mResponseProperties, null, mParamPage, mPrimaryPage);

				boolean bodyIsMap = "REST".equalsIgnoreCase(mServiceType) && "multiple".equals(mConditionPage.getString("pyBodyMapFrom"));
				if (bodyIsMap) {
					Map<String, String> outputMapForJSON = new HashMap<String, String>();
					ServiceMappingUtils.mapOutboundData(mThread, paramMappings, outputMapForJSON, null, mParamPage, mPrimaryPage);
					String mapAsJSON = JSONMappingUtils.mergeStringMapIntoJSONObject(outputMapForJSON);
					mResponseParamValues.add(mapAsJSON);
				} else {
					ServiceMappingUtils.mapOutboundData(mThread, paramMappings, mPageMappings, mResponseParamValues, mParamPage, mPrimaryPage, mExpandOutputList);
				}

				Object contentTypeFromResponseHeaders = responseHeaderValue("content-type");

				/**
				 * If there is a content type defined in the response headers use that
				 */
				if (contentTypeFromResponseHeaders instanceof String && ((String) contentTypeFromResponseHeaders).length() > 0) {
					mResponseType = (String) contentTypeFromResponseHeaders;
				}
				// A HashMap response value is taken as an attachment holder. It is replaced in
				// place by its "data" bytes decoded with the platform charset, and only the last
				// such map stays in the attachments field.
				for (int i = 0 ; i < mResponseParamValues.size() ; i++) {
					Object obj = mResponseParamValues.get(i);
					if (obj instanceof HashMap) {
						this.attachments = (HashMap)obj;
						mResponseParamValues.remove(i);
						mResponseParamValues.add(i, new String(attachments.get("data")));
					}
				}

				// Build parameter names, types, offsets and lengths
				int responseParamCount = paramMappings.size();
				for (int i = 1; i <= responseParamCount; i++) {
					ClipboardPage responseParamPage = paramMappings.getPageValue(i);

					final String paramName = responseParamPage.getString("pyParameterName");
					final String dataType = responseParamPage.getString("pyDataType");
					final String mapFrom = responseParamPage.getString("pyMapFrom");

					
					// A first row with empty name, type and source is the empty placeholder row,
					// meaning no parameters are configured.
					if (i == 1 &&  paramName.length() == 0 && dataType.length()==0 && mapFrom.length()==0 ){
						// an empty first parameter means no parameters are defined
						break;
					}
					
					mResponseParamNames.add(paramName);
					mResponseParamTypes.add(dataType);

					ClipboardProperty paramOffset = responseParamPage.getProperty("pyDataOffset");

					// -1 means no offset or length was configured, matching the contract of the
					// getResponseParameterOffset and getResponseParameterLength getters.
					int offsetVal = -1;
					if (paramOffset.hasValidValue()) {
						offsetVal = paramOffset.toInteger();
					}

					mResponseParamOffsets.add(IntegerPool.get(offsetVal));

					ClipboardProperty paramLength = responseParamPage.getProperty("pyDataLength");

					int lengthVal = -1;
					if (paramLength.hasValidValue()) {
						lengthVal = paramLength.toInteger();
					}

					mResponseParamLengths.add(IntegerPool.get(lengthVal));
				}
			} catch (Exception e) {
				throw new ServiceException("Outbound data mapping failed", "mapping", e);
			}
		} else {
			// If the response values were already filled, for example the mobile 403 body added
			// during authentication, the first value becomes the error message and no mappings
			// run.
			if (!mResponseParamValues.isEmpty()) {
				mErrorMessage = (String) mResponseParamValues.get(0);
			} else {
				// Maps custom error message params
				ClipboardProperty paramMappings = mConditionPage.getProperty("pyResponseParameters");
				int responseParamCount = paramMappings.size();
				try {
					for (int i = 1; i <= responseParamCount; i++) {
						ClipboardPage paramPage = paramMappings.getPageValue(i);

						final String paramName = paramPage.getString("pyParameterName");
						final String dataType = paramPage.getString("pyDataType");
						final String mapFrom = paramPage.getString("pyMapFrom");
						
						if (i == 1 &&  paramName.length() == 0 && dataType.length()==0 && mapFrom.length()==0 ){
							// an empty first parameter means no parameters are defined
							break;
						}

						String paramVal = (String) ServiceMappingUtils.getOutboundDataValue(mThread, paramPage, mParamPage, mPrimaryPage, null);
										
						mResponseParamValues.add(paramVal);
												
						mResponseParamNames.add(paramName);						
						// Error responses record the pyMapFrom source in the types list, not the
						// data type.
						mResponseParamTypes.add(mapFrom);						

						if ("pyFaultString".equals(paramName)) {
							mErrorMessage = paramVal;
						}
					}
				} catch (Exception ex) {
					oLog.warn("Failed to form custom error message: " + ex.toString());
				}
			}

			if (mErrorMessage == null || mErrorMessage.length() == 0) {
				oLog.warn("Couldn't resolve custom error message, using default error message");
				generateErrorMessage();
			}
		}

		mStatusValue = serviceStatus;

		// This is read in withLockCleanup to decide whether a stateful requestor is released after
		// this request.
		mCloseRequestor = "close".equalsIgnoreCase(mConditionPage.getString("pyRequestorOptions"));
	}

	private String handleGRSOrPropertyRefOrConstantValue(String value) {
		if (value.length() == 0) {
			return "";
		}

		String result;
		// The checks run in order: a "=" indirect reference, then a quoted constant, then any text
		// with a dot as a property reference. A bare constant such as "200" or "text/xml" without
		// dots is returned unchanged.
		if (value.startsWith("=")) {
			PRServiceUtilsPriv serviceUtilsPriv = PRServiceUtilsPriv.getInstance();
			result = serviceUtilsPriv.getStringIndirect(mPrimaryPage, value);
		} else if (isWrappedWithLeadingAndTrailingQuotes(value)) {
			result = trimFromLeadingAndTrailingQuotes(value);
		} else if (value.contains(".")) {
			// Assume property reference
			try {
				result = (String) ServiceMappingUtils.getOutboundClipboardValue(mThread, "String", "", value, mParamPage, mPrimaryPage, mPageMappings);
				if (result == null) {
					result = "";
				}
			} catch (PRException e) {
				throw new ServiceException("Outbound data mapping failed", "mapping", e);
			}
		} else {
			result = value;
		}
		return result;
	}

	private static boolean isWrappedWithLeadingAndTrailingQuotes(String text) {
		final int len = text.length();
		// len > 2 means an empty quoted string, "\"\"", is not unwrapped.
		return len > 2 && text.charAt(0) == '\"' && text.charAt(len - 1) == '\"';
	}

	private static String trimFromLeadingAndTrailingQuotes(String text) {
		final int len = text.length();

		if (!isWrappedWithLeadingAndTrailingQuotes(text)) {
			return text;
		}

		return text.substring(1, len - 1);
	}

	/*
	 * Looks up a response header value ignoring the case of the header name
	 */
	private Object responseHeaderValue(String caseInsensitiveHeaderName) {
		for (Object headerName : mResponseHeaders.keySet()) {
			if (headerName instanceof String && caseInsensitiveHeaderName.equalsIgnoreCase((String) headerName)) {
				return mResponseHeaders.get(headerName);
			}
		}
		return null;
	}

	/** Records a formatted error message for the cause of the service runtime failure. */
	private void generateErrorMessage() {
		String msg = StringUtils.concat(0, mServiceType, " service [", mServicePackage, "][", mServiceClass, "][", mServiceMethod, "] failed");

		if (mExceptionObject != null) {
			try {
				msg = StringUtils.concat(0, msg, ":", mExceptionObject.getMessage());
				String msgToLog = StringUtils.concat(0, msg, ":", StackTrace.getStackTrace(mExceptionObject));

				// The log level depends on the situation. Basic-auth challenges are debug only,
				// debug mode always logs the full stack, and missing credentials or a failed
				// authentication get the short message.
				if (mMissingBasicAuthCredentials) {
					// if using Basic auth then don't generate error log messages
					oLog.debug(msg + " (will request credentials for Basic Authentication from client)");
				} else if (oLog.isDebugEnabled()) {
					oLog.error(msgToLog, mExceptionObject);
				} else if (!mMissingCredentials && !mAuthenticationFailed) {
					oLog.error(msgToLog, mExceptionObject);
				} else if (oLog.isWarnEnabled()) {
					oLog.error(msg, mExceptionObject);
				}
			}

			catch (Throwable thr) {
				oLog.warn("An error occurred on generating error message. Error message - ", mExceptionObject);
			}
		}

		mErrorMessage = msg;
	}

	/**
	 * Finds the service rule to use for servicing the request.
	 */
	public ClipboardPage getServiceMethod(String aServiceType, String aPackageName, String aClassName, String aMethodName, String aTenantName) throws PRException {

		ClipboardPage servicePage = null;

		if (oLog.isDebugEnabled()) {
			oLog.debug(StringUtils.concat(0, "Looking up ", aServiceType, " service rule ", aPackageName, ".", aClassName, ".", aMethodName));
		}

		if (mServiceState != null) {
			servicePage = mServiceState.getServiceMethod(aServiceType, aPackageName, aClassName, aMethodName, aTenantName, mServicePage);
		} else {

			// The lookup is retried once if the first attempt fails

			String[] parameters = new String[] { aServiceType, aPackageName, aClassName, aMethodName, aTenantName };

			String requestorInfo = PREngineProvider.getSession().getRequestorInfoForPackage(aPackageName);
			requestorInfo = requestorInfo+";"+aTenantName;
			Throwable cause = null;
			// The rule lookup runs under the package's requestor lock and is tried twice. The
			// second failure's cause is unwrapped from InvocationTargetException so that the real
			// PRException reaches the caller.
			try {
				servicePage = (ClipboardPage) PREngineProvider.getSession().doWithRequestorLocked(requestorInfo, 1, 0L, null, null, parameters, null, gGetServiceMethodInnerMethod);
			} catch (PRRuntimeException e) {
				oLog.warn("Failed to read service rule on first attempt, making another attempt to read service rule...", e);
				try {
					servicePage = (ClipboardPage) PREngineProvider.getSession().doWithRequestorLocked(requestorInfo, 1, 0L, null, null, parameters, null,
							gGetServiceMethodInnerMethod);
				} catch (PRRuntimeException e2) {
					oLog.warn("Failed to read service rule on second attempt", e);

					cause = e2.getCause();
					if (cause instanceof InvocationTargetException) {
						cause = ((InvocationTargetException) cause).getTargetException();
					}
				}
			}

			if (servicePage == null) {
				if (cause instanceof PRException) {
					throw (PRException) cause;
				}

				String msg = StringUtils.concat(0, "Couldn't find Rule-Service-", aServiceType, " instance ", aPackageName, ".", aClassName, ".", aMethodName);

				if (cause != null) {
					throw new PRException(msg, cause);
				} else {
					throw new PRException(msg);
				}
			}
		}

		// debugging
		if (oLog.isDebugEnabled()) {
			oLog.debug(StringUtils.concat(0, "Found service rule belonging to ruleset ", servicePage.getString("pyRuleSet"), ":", servicePage.getString("pyRuleSetVersion")));
		}

		return servicePage;
	}

	@Override
	public void processRequest() {
		super.processRequest();

		if (this.mServiceState != null) {
			this.mServiceState.processRequest();
		}
	}

	/**
	 * Returns a service requestor for use by a listener.
	 * 
	 * @param aPackageData
	 *            - the package data to use for the requestor
	 * @param aServicePage
	 *            - the service rule page
	 * @param aServiceRuleInsKey
	 *            - ID of the Rule-Service-* instance
	 * @param aRequestorOptions
	 *            - requestor options from pyRequestorOptions property for the service rule
	 * @param aDefaultAccessGroup
	 *            - the access group to use for new requestors
	 * @param aRequestorId
	 *            - use the provided requestorID in the search for the requestor
	 * @param aServiceType
	 *            - a service type dictated by the inbound listener
	 */
	public static IPRRequestor getServiceRequestorForListener(ServicePackage aPackageData, ClipboardPage aServicePage, String aServiceRuleInsKey, String aRequestorOptions,
			String aDefaultAccessGroup, String aRequestorId, String aServiceType) throws PRException {
		ServiceAPI serviceAPI = new ServiceAPI();

		// Set necessary ServiceAPI parameters before calling findRequestor
		serviceAPI.setServiceType(aServiceType);
		serviceAPI.mPackageData = aPackageData;
		serviceAPI.mServicePage = aServicePage;
		serviceAPI.mServiceRuleInsKey = aServiceRuleInsKey;
		serviceAPI.mRequestorOptions = aRequestorOptions;
		serviceAPI.mDefaultAccessGroup = aDefaultAccessGroup;
		serviceAPI.mRequestorId = aRequestorId;

		try {
			serviceAPI.findRequestor();

			// Stateful or authenticated listener requestors are locked so that no other caller
			// uses them at the same time. Stateless, unauthenticated requestors are left unlocked.
			if (!aPackageData.isStateless() || aPackageData.requiresAuthentication()) {
				try {
					serviceAPI.mRequestor.lockAcquire();
				} catch (Exception e) {
					throw new ServiceException("Could not lock service requestor", "service", e);
				}
			}

			serviceAPI.initializeThreadContext();
		} catch (Exception e) {
			throw new PRException(e);
		}

		return serviceAPI.mRequestor;
	}
	
	/**
	 * Returns a service requestor for use by a file listener.
	 * 
	 * @param aPackageData
	 *            - the package data to use for the requestor
	 * @param aServicePage
	 *            - the service rule page
	 * @param aServiceRuleInsKey
	 *            - ID of the Rule-Service-* instance
	 * @param aRequestorOptions
	 *            - requestor options from pyRequestorOptions property for the service rule
	 * @param aDefaultAccessGroup
	 *            - the access group to use for new requestors
	 * @param aRequestorId
	 *            - use the provided requestorID in the search for the requestor
	 */
	public static IPRRequestor getServiceRequestorForFileListener(ServicePackage aPackageData, ClipboardPage aServicePage, String aServiceRuleInsKey, String aRequestorOptions,
			String aDefaultAccessGroup, String aRequestorId) throws PRException {
		return getServiceRequestorForListener(aPackageData, aServicePage, aServiceRuleInsKey, aRequestorOptions, aDefaultAccessGroup, aRequestorId, "File");
	}

	/**
	 * Releases the specified requestor.
	 */
	public static void releaseServiceRequestorForListener(IPRRequestor aRequestor, ServicePackage aPackageData) throws PRException {
		ServiceAPI serviceAPI = new ServiceAPI();

		serviceAPI.cleanupServiceRequestor(aRequestor, aPackageData);
	}

	/**
	 * Sets up requestor privileges based on a service package by authenticating the requestor.
	 */
	public static void setRequestorPrivileges(IPRRequestor aRequestor, ServicePackage aPackageData, boolean aRequiresAuthentication, String aUserName, String aPassword) throws PRException {
		setRequestorPrivileges(aRequestor, aPackageData, aRequiresAuthentication, aUserName, aPassword, null);
	}

	/**
	 * Sets up requestor privileges based on a service package and the listener type by
	 * authenticating the requestor.
	 */
	public static void setRequestorPrivileges(IPRRequestor aRequestor, ServicePackage aPackageData, boolean aRequiresAuthentication, String aUserName, String aPassword, String aListenerType)
			throws PRException {

		ServiceAPI serviceAPI = new ServiceAPI();

		// Set necessary ServiceAPI parameters before calling handleAuthentication
		serviceAPI.mRequestor = aRequestor;
		serviceAPI.mPackageData = aPackageData;
		serviceAPI.mRequiresAuthentication = aRequiresAuthentication;
		serviceAPI.mUserName = aUserName;
		serviceAPI.mPassword = aPassword;

		if (!StringUtils.isBlank(aListenerType)) {
			serviceAPI.setServiceType(aListenerType);
		}

		// don't check for authorization
		serviceAPI.mEvaluateAuthorizationCheck = false;

		try {
			serviceAPI.handleAuthentication();
			if (aRequiresAuthentication) {
				if (!aRequestor.getAuthentication().isAuthenticated()) {
					String errorMessage = aRequestor.getAuthentication().getLoginError();
					if ((errorMessage == null) || (errorMessage.equals(""))) {
						errorMessage = "Authentication failed";
					}
					throw new Exception(errorMessage);
				}
			}

		} catch (Exception e) {
			throw new PRException(e);
		}
	}

	/**
	 * Removes the HTTPMapInfo and SOAP Envelope properties from the requestor page
	 */
	protected void removeRequestorProperties(IPRRequestor aRequestor) {
		// Remove HTTPMapInfo properties from Requestor Page
		if (aRequestor.getRequestorPage().getObject("pyServiceHTTPMapInfo") != null) {
			// The keys copied onto the requestor page in withLockSetup are removed one by one,
			// because putAll spread them there individually.
			Iterator iterator = ((Map) aRequestor.getRequestorPage().getObject("pyServiceHTTPMapInfo")).keySet().iterator();
			while (iterator.hasNext()) {
				aRequestor.getRequestorPage().remove((String) iterator.next());
			}
			aRequestor.getRequestorPage().remove("pyServiceHTTPMapInfo");
		}
		if (aRequestor.getRequestorPage().getStringIfPresent("pxReqSOAPEnvelope") != null) {
			aRequestor.getRequestorPage().remove("pxReqSOAPEnvelope");
		}
	}

	/**
	 * Returns a service requestor to the requestor pool or destroys it.
	 */
	public void cleanupServiceRequestor(IPRRequestor aRequestor, ServicePackage aPackageData) throws PRException {

		if (mServiceState != null) {
			mServiceState.cleanupServiceRequestor(aRequestor);
		} else {

			removeRequestorProperties(aRequestor);

			// Do not use requestor pools if they are not enabled
			boolean usingPools = ((PRIntegrationEngineProvider) PREngineProvider.getIntegrationEngine()).getServiceRequestorManager().isRequestorPoolsEnabled();

			// Requestors return to the pool only for stateless packages with pools enabled. All
			// others are destroyed.
			if (aPackageData.isStateless() && usingPools) {
				if (oLog.isInfoEnabled()) {
					oLog.info(StringUtils.concat(0, "Returning service requestor ", mRequestorIdMasker.mask(aRequestor.getId()), " to requestor pool"));
				}

				PREngineProvider.getSession().static_RequestorPoolManager().returnRequestor(aPackageData.getPackageName(), aRequestor);
			} else {
				if (oLog.isInfoEnabled()) {
					oLog.info(StringUtils.concat(0, "Destroying service requestor ", mRequestorIdMasker.mask(aRequestor.getId())));
				}

				PREngineProvider.getSession().returnRequestor(aRequestor);
			}
		}

	}

	// For locating parameters that may affect runtime locking
	private static String findRequestValue(String aMapType, ClipboardProperty aMappings, Map aValues) {
		int inputCount = aMappings.size();
		for (int i = 1; i <= inputCount; i++) {
			ClipboardPage mappingPage = aMappings.getPageValue(i);
			String paramName = mappingPage.getString("pyParameterName");
			String mapTo = mappingPage.getString("pyMapTo");

			// Only the first mapping with the matching target counts. A null value there ends the
			// search without looking at later mappings.
			if (mapTo.equalsIgnoreCase(aMapType)) {
				Object val = aValues.get(paramName);
				if (val != null) {
					if (val instanceof Node) {
						return ((Node) val).getTextContent();
					} else {
						return val.toString();
					}
				} else {
					return null;
				}
			}
		}

		return null;
	}

	// For locating parameters that may affect runtime locking
	private static String findRequestValue(String aMapType, ClipboardProperty aMappings, List aValues) {
		int inputCount = aMappings.size();
		for (int i = 1; i <= inputCount; i++) {
			ClipboardPage mappingPage = aMappings.getPageValue(i);
			String mapTo = mappingPage.getString("pyMapTo");

			// Positional parameters are matched by list index. Mapping i reads element i-1, and
			// the search stops once the list runs out.
			if (aValues.size() < i) {
				return null;
			}

			if (mapTo.equalsIgnoreCase(aMapType)) {
				Object val = aValues.get(i - 1);
				if (val != null) {
					return val.toString();
				} else {
					return null;
				}
			}
		}

		return null;
	}

	/** Sets the execution mode */
	public void setExecutionMode(String aExecutionMode) {
		this.mExecutionMode = aExecutionMode;
	}

	/** Gets the execution mode */
	public String getExecutionMode() {
		return this.mExecutionMode;
	}

	/** Sets Request Processor */
	public void setRequestProcessor(String aRequestProcessor) {
		this.mRequestProcessorName = aRequestProcessor;
	}

	/**
	 * Sets the request content
	 *
	 * @param aRequestContent
	 *            String
	 */
	public void setRequestContent(String aRequestContent) {
		mRequestContent = aRequestContent;
	}

	public String getRequestContent() {
		return mRequestContent;
	}

	/** Sets activity name */
	public void setActivityName(String aServiceActivity) {
		this.mServiceActivity = aServiceActivity;
	}

	/**
	 * Sets primary page.
	 */
	public void setPrimaryPage(ClipboardPage aPrimaryPage) {
		this.mPrimaryPage = aPrimaryPage;
	}

	/**
	 * Sets parameter page.
	 * */
	public void setParameterPage(ParameterPage aParameterPage) {
		this.mParamPage = aParameterPage;
	}
	/**
	 * Sets Requestor.
	 */
	public void setRequestor(IPRRequestor aRequestorImpl) {
		this.mRequestor = aRequestorImpl;
	}

	/** Set the thread and its requestor */
	public void setThread(IPRThread aThread) {
		mThread = aThread;
		mRequestor = mThread.getRequestor();
	}

	/**
	 * Adds a request attachment with a type
	 */
	public void addRequestAttachmentbyType(String aName, String aType, String aVal) {
		mRequestAttachmentsByType.put(aName, new ClipboardAttachment(aName, aType, aVal));
	}

	// Map of response attachments
	public Map getResponseAttachments() {
		return mResponseAttachmentsByType;
	}

	public void setResponseAttachments(Map responseAttachmentsByType) {
		mResponseAttachmentsByType = responseAttachmentsByType;
	}

	// Map of request attachments by type
	public Map getRequestAttachments() {
		return mRequestAttachmentsByType;
	}

	/** Returns the listener page */
	public ClipboardPage getListenerPage() {
		return this.mListenerPage;
	}

	/**
	 * Returns the value of the given request header if it is a String, otherwise null.
	 */
	@Override
	public String getRequestHeader(String aHeaderName) {
		Object headerValue = this.mRequestHeaders.get(aHeaderName);
		return (headerValue instanceof String) ? (String) headerValue : null;
	}

	/**
	 * Not supported for ServiceAPI
	 */
	@Override
	public void mapInputDataForNewThread(IPRThread oldThread) {
		throw new PRRuntimeException("This method is not supported for ServiceAPI");
	}

	@Override
	public String switchThreadAndGetAccessGroup(String aNewThread) {
		// This method is not needed by Service API
		return "";
	}

	@Override
	public void setAccessGroup(String aNewThread, String accessGroup) {
		// This method is not needed by Service API
	}
	
	
	public void setHTTPMethod(String httpMethod) {
		this.mHttpMethod = httpMethod;
	}
	
	public String getHTTPMethod(){
		return mHttpMethod;
	}

	public String getTenantName() {
		return mTenantName;
	}

	public void setTenantName(String mTenantName) {
		this.mTenantName = mTenantName;
	}
	public String getServiceRuleInsKey() {
		return mServiceRuleInsKey;
	}

	public void setServiceRuleInsKey(String serviceRuleInsKey) {
		mServiceRuleInsKey = serviceRuleInsKey;
	}

	public void setJwtToken(String aJwtToken) {
		mJwtToken = aJwtToken;
	}

	public PegaSOAPSecurityHandler getSecurityHandler() {
		return mSecurityHandler;
	}

	public void setSecurityHandler(PegaSOAPSecurityHandler securityHandler) {
		this.mSecurityHandler = securityHandler;
	}

	public String configurePegaAPIErrorResponse(ServiceException e, String packageName, String tenantName, String errorCode, String messageKey) {
		PRThread thread = null;
		ClipboardPage error = null;

		thread = mRequestor.getThread("STANDARD");

		IExecutable context = PREngineProvider.getSession().getExecutableInstance((IPRThread) thread);
		error = thread.createPage(mPrimaryPageClass, "");
		ClipboardPage errorPage = error.getProperty("errors").getPageValue(1);
		String message = (e == null) ? "" : e.getMessage();
		String localizedMessage = null;
		if (context != null) {
			localizedMessage = context.getLocalizedTextForString("pyMessageLabel", messageKey);
		} else {
			localizedMessage = message;
		}
		errorPage.putString("ID", errorCode);
		errorPage.putString("message", localizedMessage);
		errorPage.putString("pxObjClass", "Pega-API-Error");

		return error.getJSON(false);
	}

	@Override
	public String getQueryString() {
		return (String) mRequestMap.get("queryString");
	}

	public boolean isServiceRequestorAuthenticationModified() {
		return serviceRequestorAuthenticationModified;
	}

	public void setServiceRequestorAuthenticationModified(boolean serviceRequestorAuthenticationModified) {
		this.serviceRequestorAuthenticationModified = serviceRequestorAuthenticationModified;
	}
	public void setmPrimaryPageClass(String mPrimaryPageClass) {
		this.mPrimaryPageClass = mPrimaryPageClass;
	}

	@Override
	public RequestFacade getRequestFacade() {
		return new RequestFacade((HashMap) mRequestMap, new HashMap());
	}

	public int getResponseCookiesSize() {
		return mresponsecookies.size();
	}

	public String getResponseCookieValue(int index)  {
		return ((String)mresponsecookies.get(index));
	}

	public Iterator getResponseCookieKeys(){
		return mresponsecookies.listIterator();
	}

	public List getResponseCookiesList(){
		return mresponsecookies;
	}
	
	boolean isServiceRuleWatchTracingAllowed() {
		final String SETTING_PURPOSE = "trace/cluster/ServiceRuleWatchMaxProductionLevel";
		final String SETTING_RULESET = "Pega-RulesEngine";
		
		boolean allowed = false;
		
		// Tracing is allowed when the node's production level is at or below the configured
		// maximum. The maximum defaults to 4 when the setting is blank, and tracing is disabled
		// when the setting cannot be parsed.
		int currentproductionLevel = ((IPRNode)mRequestor.getNode()).getProductionLevel();
		String maxServiceRuleWatchProdLevel = PREngineProvider.getExec().getSystemSettings().getDynamic(SETTING_RULESET, SETTING_PURPOSE);
		if (StringUtils.isBlank(maxServiceRuleWatchProdLevel)) {
			maxServiceRuleWatchProdLevel = "4";
			if (oLog.isWarnEnabled()) {
				oLog.warn(SETTING_RULESET + " " + SETTING_PURPOSE + " DSS not found - service rule watch will be set to the default value (" + maxServiceRuleWatchProdLevel + ")");
			}
		}
		
		try {
			if (currentproductionLevel <= Integer.parseInt(maxServiceRuleWatchProdLevel)) {
				allowed = true;
			} else {
				if (oLog.isDebugEnabled()) {
					oLog.debug("Service rule watch is disabled due to insufficient production level (" + currentproductionLevel + ")");
				}
			}
		} catch (NumberFormatException nfe) {
			if (oLog.isWarnEnabled()) {
				oLog.warn("Unable to parse " + SETTING_RULESET + " " + SETTING_PURPOSE + " ("+ maxServiceRuleWatchProdLevel +") - service rule watch is disabled");
			}
		}
		
		return allowed;
	}

	public void cleanup() {

		if (mRequestor != null && !mRequestor.isDestroyed()) {
			boolean usingPools = ((PRIntegrationEngineProvider) PREngineProvider.getIntegrationEngine()).getServiceRequestorManager().isRequestorPoolsEnabled();
			if (usingPools) {
				try {
					PREngineProvider.getSession().static_RequestorPoolManager().returnRequestor(mServicePackage, mRequestor);
				} catch (PRException e) {
					oLog.error(REQUESTOR_RETURN_ERR_MSG, e);
				}
			} else {
				PREngineProvider.getSession().returnRequestor(mRequestor);
			}
		}

		// For STATEFUL mode mServiceState is always set by the constructor that takes a processing
		// mode. The no-argument constructor leaves the default STATELESS mode, so this call is
		// never reached with a null handler.
		if (mProcessingMode == ProcessingMode.STATEFUL) {
			this.mServiceState.cleanup();

		}
	}
	
	public boolean isSynchronousQueueOnErrorRequest() {
		return (mPackageData != null) && (mPackageData.isStateless()) && ("sync_queue_on_error".equals(mExecutionMode));
	}

	public String getServiceErrorType() {
		return serviceErrorType;
	}

	public void setServiceErrorType(String serviceErrorType) {
		this.serviceErrorType = serviceErrorType;
	}
	
	protected void mapRequestAttachments(){
		int attachCount = mRequestAttachments.size();
		if (attachCount > 0) {
			// put in a attach page for data mapping
			ClipboardPage attachPage = mThread.createPage("Data-ServiceMessage", PY_ATTACHMENT_PAGE);

			ClipboardProperty attachNames = attachPage.getProperty("pyAttachNames");
			ClipboardProperty attachValues = attachPage.getProperty("pyAttachValues");

			Iterator attachKeys = mRequestAttachments.keySet().iterator();
			while (attachKeys.hasNext()) {
				String attachName = (String) attachKeys.next();
				attachNames.add(attachName);
				Object attachVal = mRequestAttachments.get(attachName);
				if (attachVal instanceof ClipboardAttachment) {
					ClipboardAttachment clipboardAttach = (ClipboardAttachment) attachVal;
					attachValues.add(clipboardAttach.getAttachmentValue());
					
					String attachType = clipboardAttach.getAttachmentType();
					if (attachType != null) {
						attachPage.getProperty("pyAttachTypes").add(attachType);
					} else {
						// Add empty value so that all other arrays have same size as pagelist
						attachPage.getProperty("pyAttachTypes").add("");
					}

					String attachFileName = clipboardAttach.getAttachmentFileName();
					if (attachFileName != null) {
						attachPage.getProperty("pyAttachFileNames").add(attachFileName);	
					} else {
						// Add empty value so that all other arrays have same size as pagelist
						attachPage.getProperty("pyAttachFileNames").add("");
					}

					String contentDisposition = clipboardAttach.getAttachmentContentDisposition();
					if (contentDisposition != null) {
						attachPage.getProperty("pyAttachContentDisposition").add(contentDisposition);	
					} else {
						// Add empty value so that all other arrays have same size as pagelist
						attachPage.getProperty("pyAttachContentDisposition").add("");
					}
					
					String contentId = clipboardAttach.getAttachmentContentId();
					if (contentId != null) {
						attachPage.getProperty("pyAttachContentId").add(contentId);	
					}
					else {
						// Add empty value so that all other arrays have same size as pagelist
						attachPage.getProperty("pyAttachContentId").add("");
					}
				} else {				
					// A plain string attachment adds only a value, so the type and file-name lists
					// fall out of step with the names whenever plain and typed entries are mixed.
					attachValues.add(attachVal);
				}				
			}
		}
		
		attachCount = mRequestAttachmentsByType.size();
		if(attachCount>0){
			// put in a attach page for data mapping
			ClipboardPage attachPage = mThread.createPage("Data-ServiceMessage", REQUEST_ATTACHMENT_PAGE);
			ClipboardProperty attachNames = attachPage.getProperty("pyAttachNames");
			ClipboardProperty attachTypes = attachPage.getProperty("pyAttachTypes");
			ClipboardProperty attachValues = attachPage.getProperty("pyAttachValues");
			
			Iterator attachKeys = mRequestAttachmentsByType.keySet().iterator();
			while(attachKeys.hasNext()) {
				String attachName = (String)attachKeys.next();
				attachNames.add(attachName);
				ClipboardAttachment anAttachment = (ClipboardAttachment)mRequestAttachmentsByType.get(attachName);
				attachTypes.add(anAttachment.getAttachmentType());
				attachValues.add(anAttachment.getAttachmentValue());
			}
		}
	}

	/*
	 * Remove lingering values saved from last service interaction
	 */
	protected void clearRequestData() {
		mActivityParams.clear();
		mResourcePathParams.clear();
		mRequestHeaders.clear();
		mRequestParams.clear();
		mRequestProperties.clear();
		mRequestAttachments.clear();
	}

	protected void setPrimaryPageName(String aName){
		mPrimaryPageName = aName;
	}

	protected void loadServicePackageData() {
		mPackageData = ((PRIntegrationEngineProvider) PREngineProvider.getIntegrationEngine()).getServiceRequestorManager().getPackageData(mServicePackage, mTenantName);
	}

	private boolean isExternalAuthenticationReuired(ServicePackage packageData) {
		boolean externalAuthRequired = false;

		oLog.debug("Forcing authentication based on configuration in service package");

		if (packageData.isStateless()) {
			return false;
		}

		// custom authentication with forced authentication configured on the service package
		if (packageData.getAuthenticationType() == ServicePackage.AuthenticationType.CUSTOM && packageData.useForceAuthentication()) {
			externalAuthRequired = true;
		}

		return externalAuthRequired;
	}

    public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public void setResponseCookiePath(String responseCookiePath) {
		this.responseCookiePath = responseCookiePath;
	}
	
	@Override
    protected void configureDirectWriter(IDirectStreamWriter directWriter) {
        if (this.responseCookiePath != null) {
            Map<String, Object> cookiesMap = new HashMap<>();
            // The response cookie path name is the key and the context path is the value.
            cookiesMap.put(this.responseCookiePath, this.contextPath);
            //set the requestor id
            cookiesMap.put("com.lanritec.web.response.requestor_id", this.mRequestorId);
            directWriter.setResultMap(cookiesMap);
        }
        directWriter.setRequestorPage(this.getRequestorPage());
        directWriter.setStatusCodeProvider(new IDirectStreamWriter.StatusCodeProvider() {
			@Override
			public int getStatusCode() {
				int code = ServiceAPI.this.getHTTPStatusCode();
				// Status 0 means no explicit code was set. In that case the overall success flag
				// decides between 200 and 500.
				if (code == 0) {
					code = ServiceAPI.this.statusIsGood() ? 200 : 500;
				}
				return code;
			}
        });
    }
	private PRThread getPRThread() {
		if (mThread != null) {
			return mThread.getThread();
		}
		else {
			return null;
		}
	}

	@Override
	public void terminateSession() {

		if (this.mServiceState != null) {
			this.mServiceState.terminateSession();
		}
	}

	@Override
	public void preProcessContent() {
		IPRThread thread = (IPRThread) this.mThread;
		captureUsageDataForService(thread, mServicePage, mRequestMap);
	}

	protected Boolean captureUsageDataForService(IPRThread thread, ClipboardPage aService, Map aRequestMap) {
		
		IExecutable tools = thread.retrieveContext();

		boolean isNewContext = false;
		try{

			IUsageEvent usageEvent = UsageEvent.getPRUsageEventInstance();
			// A context created here is popped in finally. A context borrowed from the thread is
			// left in place.
			if (tools == null) {
				tools = PREngineProvider.getSession().getExecutableInstance(thread);
				isNewContext = true;
			}

			if (UsageEvent.isUsageAnalyticsEnabled("USG-SERVICE-INVOCATION", tools)) {

				ServiceUsageEventProperties servUsage = setUsageData(aService, aRequestMap);

				return usageEvent.captureUsageEvent("USG-SERVICE-INVOCATION", servUsage, tools);
			}
		} catch (Exception e) {
			oLog.error("Exception occurred while capturing usage data for Service: " + aService.getString("pzInsKey"));
			oLog.debug("Exception stack trace: " +  e);
		} finally {
			if(isNewContext) {
				tools.pop();
			}
		}
		return false;
	}

	protected ServiceUsageEventProperties setUsageData(ClipboardPage aService, Map aRequestMap) {
		ServiceUsageEventProperties servUsage = new ServiceUsageEventProperties();
		servUsage.setInskey(aService.getString("pzInsKey"));
		servUsage.setResourceClass(aService.getString("pyPrimaryPageClass"));
		servUsage.setObjclass(aService.getString("pxObjClass"));
		servUsage.setExecutionMode(aService.getString("pyExecutionMode"));
		servUsage.setRuleset(aService.getString("pyRuleSet"));
		servUsage.setMethod((aRequestMap != null && (String) aRequestMap.get("method") != null) ? (String) aRequestMap.get("method") : "") ;

		return servUsage;
    }
}
