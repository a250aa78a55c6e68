package com.lanritec.belvarex.services;

import com.lanritec.belvarex.authentication.Authentication;
import com.lanritec.belvarex.authorization.Authorization;
import com.lanritec.belvarex.authorization.AuthorizationUtils;
import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.clipboard.ClipboardObject;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.infengine.InfEngUtilsImpl;
import com.lanritec.belvarex.engine.pal.LUStatistic;
import com.lanritec.belvarex.engine.pal.LUStatisticFactory;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALDuration;
import com.lanritec.belvarex.engine.pal.PALDurationStatistic;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.engine.tracer.TracerRuleWatchRack;
import com.lanritec.belvarex.engine.tracer.TracerSession;
import com.lanritec.belvarex.engine.tracer.TracerSessionRack;
import com.lanritec.belvarex.engine.tracer.events.ServiceEvent;
import com.lanritec.belvarex.license.InvocationTracker;
import com.lanritec.belvarex.priv.InfEngUtils;
import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.LegacyConfigurationException;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.priv.util.StackTrace;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.AuthenticationRequiredException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.services.ServiceException;
import com.lanritec.belvarex.pub.services.ServiceInterface;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.RulesetList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServiceAPI
    extends EngineAPI
    implements ServiceInterface
{
    public static final String COPYRIGHT = "Copyright (c) 2002  Example Software Inc.";

    public static final String VERSION = ModuleVersion.register("$Id: ServiceAPI.java,v 1.134.2.2 2007/05/23 13:46:28 devuser Exp $");

    /** Logger */
    private static final LogHelper oLog = new LogHelper(ServiceAPI.serviceAPIClass == null ? ServiceAPI.serviceAPIClass = classForName("com.lanritec.belvarex.services.ServiceAPI") : ServiceAPI.serviceAPIClass);

    /** Session cookie name */
    public static final String SESSION_COOKIE = "Pega-RULES";

    /** Processing step codes */
    public static final int STEP_LOOKUP_SERVICE_PROPERTIES = 0;
    public static final int STEP_INITIALIZE_REQUESTOR = 1;
    public static final int STEP_PERFORM_AUTHENTICATION = 2;
    public static final int STEP_INITIALIZE_PRIMARY_PAGE = 3;
    public static final int STEP_MAP_INBOUND_DATA = 4;
    public static final int STEP_INVOKE_SERVICE_ACTIVITY = 5;
    public static final int STEP_DETERMINE_RESPONSE_TYPE = 6;
    public static final int STEP_MAP_OUTBOUND_DATA = 7;

    /** Processing step names */
    public static final String[] sProcessingStepNames = {
        "Lookup Service Properties",
        "Initialize Requestor",
        "Perform Authentication",
        "Initialize Primary Page",
        "Map Inbound Data",
        "Invoke Service Activity",
        "Determine Response Type",
        "Map Outbound Data"
    };

    /** Processing step result values */
    public static final String STEP_RESULT_NOT_ATTEMPTED = "Not Attempted";
    public static final String STEP_RESULT_SUCCESS = "Success";
    public static final String STEP_RESULT_FAILURE = "Failure";

    /** Fail step types */
    private static final String FAIL_SERVICE = "service";
    private static final String FAIL_SECURITY = "security";
    private static final String FAIL_MAPPING = "mapping";

    /** Request values that can be looked up through the mappings */
    private static final String MAP_REQUESTOR_ID = "requestor id";
    private static final String MAP_USERNAME = "username";
    private static final String MAP_PASSWORD = "password";

    /** Service method identifier */
    private String mServiceType = null;
    private String mServicePackage = null;
    private String mServiceClass = null;
    private String mServiceMethod = null;

    /** Action default filter */
    private String mServiceDefaultFilter = null;

    /** Credentials identifying the requestor */
    private String mUserName = null;
    private String mPassword = null;

    /** PAL logging name */
    private String mLogStatSig = null;

    /** Set if this interaction should be wrapped in a transaction */
    private boolean mTransacted = false;

    /** Size of the request data (may be 0) */
    private long mDataVolume = 0;

    /** Initialization parameters for requestor authentication */
    private HashMap mInitParams = null;

    /** Inbound request headers */
    private Map mRequestHeaders = new HashMap();

    /** Inbound request properties */
    private Map mRequestProperties = new HashMap();

    /** Inbound request parameters */
    private List mRequestParams = new ArrayList();

    /* Inbound request attachments, keyed by attachment name. */
    private Map mRequestAttachments = new HashMap();

    /** URI (HTTP URL) parameter to service method */
    private Map mURIParams = new HashMap();

    /** Pre-assembled listener page: the actual page is passed in directly rather than being
     * specified by name and class */
    private ClipboardPage mListenerPage = null;

    /** Processing trackers */
    private int mLoggingPushCount = 0;
    private boolean mMissingCredentials = false;
    private boolean mStatusValue = false;
    private boolean mCleanupPage = false;
    private boolean mCloseRequestor = false;
    private boolean mClientManagedRequestorId = false;
    private String mErrorMessage = null;

    /** Response data */
    private String mResponseType = null;
    private int mHTTPStatusCode = 0;
    private String mConditionType = null;
    private Map mResponseHeaders = new HashMap();
    private Map mResponseProperties = new HashMap();
    private List mResponseParamValues = new ArrayList();
    private List mResponseParamNames = new ArrayList();
    private List mResponseParamTypes = new ArrayList();
    private List mResponseParamOffsets = new ArrayList();
    private List mResponseParamLengths = new ArrayList();

    /** Processing step outcomes */
    private String[] mProcessingStepResults = new String[sProcessingStepNames.length];
        /* Each entry is one of STEP_RESULT_NOT_ATTEMPTED, STEP_RESULT_SUCCESS,
         * or STEP_RESULT_FAILURE */

    /** Service package data */
    private ServicePackage mPackageData = null;

    /** Service form */
    private ClipboardPage mServicePage = null;

    /** Processing data */
    private ClipboardPage mConditionPage = null;
    private ParameterPage mParamPage = new ParameterPage();

    /** Service rule properties */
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

    /** Service rule parameterized values */
    private ClipboardProperty mServiceActivityParams = null;
    private ClipboardProperty mRequestHeaderMappings = null;
    private ClipboardProperty mRequestPropertyMappings = null;
    private ClipboardProperty mRequestParamMappings = null;
    private ClipboardProperty mConditions = null;
    private ClipboardProperty mPageMappings = null;

    /** Tracer session */
    private TracerSession mTracer = null;

    /** Alerting support: generate alerts to the logfile when thresholds have been exceded */
    private AlertsHelper mTotalReqTimeAlert = new AlertsHelper(
        "Total request time interaction",
        "PEGA0011",
        PALStatistic.oTotalRequestTime,
        new PALDurationStatistic[]{
            PALStatistic.oServiceInMapReqTime,
            PALStatistic.oServiceOutMapReqTime,
            PALStatistic.oServiceActivityTime,
            PALStatistic.oParseRuleTime });

    /** Cached class reference used for the logger */
    static Class serviceAPIClass;

    public ServiceAPI()
    {
        mTotalReqTimeAlert.setEnabled(
            Settings.getAsBoolean("alerts/services/totalRequestTime/enabled", true),
            Settings.getAsInt("alerts/services/totalRequestTime/threshold", 1000));
    }

    /* *************************
           ServiceInterface
       ************************** */

    public void setServiceType(String aServiceType)
    {
        mServiceType = aServiceType;
    }

    public String getServiceType()
    {
        return mServiceType;
    }

    public void setServicePackage(String aServicePackage)
    {
        mServicePackage = aServicePackage;
    }

    public String getServicePackage()
    {
        return mServicePackage;
    }

    public void setServiceClass(String aServiceClass)
    {
        mServiceClass = aServiceClass;
    }

    public String getServiceClass()
    {
        return mServiceClass;
    }

    public void setServiceMethod(String aServiceMethod)
    {
        mServiceMethod = aServiceMethod;
    }

    public String getServiceMethod()
    {
        return mServiceMethod;
    }

    public void setInitialParameters(HashMap aInitParams)
    {
        mInitParams = aInitParams;
    }

    public void setCredentials(String aUserName, String aPassword)
    {
        mUserName = aUserName;
        mPassword = aPassword;
    }

    public void setTransacted(boolean isTransacted)
    {
        mTransacted = isTransacted;
    }

    public void setRequestHeader(String aKey, String aVal)
    {
        mRequestHeaders.put(aKey, aVal);
    }

    public void setRequestProperty(String aKey, Object aVal)
    {
        mRequestProperties.put(aKey, aVal);
    }

    public void addRequestParameter(Object aVal)
    {
        mRequestParams.add(aVal);
    }

    public void addRequestParameters(List aList)
    {
        mRequestParams.addAll(aList);
    }

    public void addRequestAttachment(String aKey, String aVal)
    {
        mRequestAttachments.put(aKey, aVal);
    }

    public boolean statusIsGood()
    {
        return mStatusValue;
    }

    public String getErrorMessage()
    {
        return mErrorMessage;
    }

    public Throwable getExceptionObject()
    {
        return mExceptionObject;
    }

    public String getResponseType()
    {
        return mResponseType;
    }

    public int getHTTPStatusCode()
    {
        return mHTTPStatusCode;
    }

    public int getResponseHeaderCount()
    {
        return mResponseHeaders.size();
    }

    /** Get an Iterator over the outbound header keys. */
    public Iterator getResponseHeaderKeys()
    {
        return mResponseHeaders.keySet().iterator();
    }

    /** Get the value of an outbound response header. */
    public String getResponseHeaderValue(String aKey)
    {
        return (String)mResponseHeaders.get(aKey);
    }

    /** Get the number of outbound properties stored by keyed name. */
    public int getResponsePropertyCount()
    {
        return mResponseProperties.size();
    }

    /** Get an Iterator over the keys to outbound properties stored by keyed name. */
    public Iterator getResponsePropertyKeys()
    {
        return mResponseProperties.keySet().iterator();
    }

    /** Get the value of an outbound response property stored by keyed name.
     *   @param aKey String of the name of a property.
     */
    public Object getResponsePropertyValue(String aKey)
    {
        return mResponseProperties.get(aKey);
    }

    public int getResponseParameterCount()
    {
        return mResponseParamValues.size();
    }

    public Object getResponseParameterValue(int aIndex)
    {
        return mResponseParamValues.get(aIndex);
    }

    public Iterator getResponseParameterValues()
    {
        return mResponseParamValues.iterator();
    }

    /** Get the name of the outbound response parameter at a given index. */
    public String getResponseParameterName(int aIndex)
    {
        return (String)mResponseParamNames.get(aIndex);
    }

    /** Get an Iterator over the names of the outbound response parameters. */
    public Iterator getResponseParameterNames()
    {
        return mResponseParamNames.iterator();
    }

    /** Get the data type of the outbound response parameter at a given index. */
    public String getResponseParameterType(int aIndex)
    {
        return (String)mResponseParamTypes.get(aIndex);
    }

    /** Get an Iterator over the data types of the response parameters. */
    public Iterator getResponseParameterTypes()
    {
        return mResponseParamTypes.iterator();
    }

    /** Get the character offset of the data represented by the outbound response
     * parameter at a given index.
     *   @param aIndex An int specifying a parameter index.
     *   @return An int representing character offset, or -1 if no offset
     * has been set.
     */
    public int getResponseParameterOffset(int aIndex)
    {
        return ((Integer)mResponseParamOffsets.get(aIndex)).intValue();
    }

    /** Get an Iterator over the outbound response parameter offsets. */
    public Iterator getResponseParameterOffsets()
    {
        return mResponseParamOffsets.iterator();
    }

    /** Get the length of the data represented by the outbound response
     * parameter at a given index.
     *   @param aIndex An int specifying a parameter index.
     *   @return An int representing length in number of characters, or -1
     * if no length has been set.
     */
    public int getResponseParameterLength(int aIndex)
    {
        return ((Integer)mResponseParamLengths.get(aIndex)).intValue();
    }

    /** Get an Iterator over the outbound response parameter lengths. */
    public Iterator getResponseParameterLengths()
    {
        return mResponseParamLengths.iterator();
    }

    public boolean requestorIsValid()
    {
        if(mRequestorId != null && mRequestorId.length() > 0 &&
            PRNodeImpl.retrieveRequestor(mRequestorId, true) != null)
            return true;
        else
            return false;
    }

    public Object passivateRequestor()
    {
        PRRequestorImpl req = (PRRequestorImpl)PRNodeImpl.retrieveRequestor(mRequestorId, false);

        Object passivatedContext = null;
        // -1 and true are passed through to PRNodeImpl.passivateRequestor as given.
        passivatedContext = PRNodeImpl.passivateRequestor(req, true, -1);
        return passivatedContext;
    }

    public void activateRequestor(Object aPassivatedContext)
    {
        //Move the old requestor to this environment
        PRRequestorImpl req = PRNodeImpl.activateRequestor(aPassivatedContext, null, null);
        mRequestorId = req.getId();
    }

    public void closeRequestor()
    {
        if(mRequestorId != null && mRequestorId.length() > 0)
        {
            PRRequestorImpl requestor = (PRRequestorImpl)PRNodeImpl.retrieveRequestor(mRequestorId, true);
            if( requestor != null )
            {
                mRequestorId = null;
                try
                {
                    cleanupServiceRequestor(requestor, ServiceRequestorPool.getPackageData(mServicePackage));
                }
                catch ( Throwable e )
                {
                    oLog.warn("Ignoring exception thrown during requestor cleanup", e);
                }
            }
        }
    }



    /* *************************
           ServiceInterface
           Processing Steps
       ************************** */

    public void preLockSetup()
    {
        mProcessingStepResults[STEP_LOOKUP_SERVICE_PROPERTIES] = STEP_RESULT_FAILURE;

        // Every request starts from a cleared state. All step results return to "Not Attempted"
        // before this step is marked failed.
        resetStateVariables();

        // Each push is counted so cleanup pops exactly as many entries as were pushed.
        LogContext.push(mServiceType);
        mLoggingPushCount++;
        LogContext.push(mServicePackage);
        mLoggingPushCount++;
        LogContext.push(mServiceClass);
        mLoggingPushCount++;
        LogContext.push(mServiceMethod);
        mLoggingPushCount++;

        mTotalReqTimeAlert.setServiceID(mServiceType, mServicePackage, mServiceClass, mServiceMethod);

        if ( oLog.isInfoEnabled() )
            oLog.info("Processing service request...");

        /* Retrieve the Rule-Service-{ServiceType} page using a borrowed requestor thread in STANDARD context.
         * Page lookup is done on every service call.
         */
        try
        {
            mServicePage = getServiceMethod(mServiceType, mServicePackage, mServiceClass, mServiceMethod);
        }
        catch (Exception e)
        {
            throw new ServiceException("Service page lookup failed", FAIL_SERVICE, e);
        }
        setServiceRuleVariables();

        findContextValues();

        try
        {
            mPackageData = ServiceRequestorPool.getPackageData(mServicePackage);
        }
        catch (Exception e)
        {
            throw new ServiceException("Could not acquire service package data", FAIL_SERVICE, e);
        }

        mProcessingStepResults[STEP_LOOKUP_SERVICE_PROPERTIES] = STEP_RESULT_SUCCESS;
    }

    public void findRequestor()
    {
        mProcessingStepResults[STEP_INITIALIZE_REQUESTOR] = STEP_RESULT_FAILURE;

        // Try the lock once, waiting as long as needed
        mLockAttempts = 1;
        mLockInterval = Long.MAX_VALUE;

        /* For stateless service requestors, get a requestor from the shared requestor pool */
        if ( mPackageData.isStateless() )
        {
            // If anonymous login the requestor is immediately ready
            // Borrow a requestor from the pool
            if(!mPackageData.requiresAuthentication())
            {
                if ( oLog.isInfoEnabled() )
                    oLog.info("Borrowing stateless service requestor from requestor pool");

                try
                {
                    mRequestor = ServiceRequestorPool.borrowRequestor(mPackageData.getPackageName());
                }
                catch (Exception e)
                {
                    throw new ServiceException("Could not acquire pooled service requestor", FAIL_SERVICE, e);
                }
                mRequestorCreateStatus = "pooled requestor returned";
                mRequestorId = mRequestor.getId();
            }
        }
        /* For stateful services, if a requestor ID was provided then use it to retrieve an
         * existing service requestor. If not, a new requestor is created below. */
        else
        if ( mRequestorOptions.length() == 0 ||
        		mRequestorOptions.equalsIgnoreCase("opt") ||
        		mRequestorOptions.equalsIgnoreCase("req") )
        {
            if ( mRequestorId != null && mRequestorId.length() > 0 )
            {
                if ( oLog.isInfoEnabled() )
                    oLog.info(StringUtils.concat(0, "Retrieving stateful service requestor: ", mRequestorId));

                establishRequestor("APP");

                if ( mRequestor == null )
                {
                    if ( oLog.isInfoEnabled() )
                        oLog.info("Stateful service requestor has timed out");

                    /* If the requestor ID is required then fail */
                    if ( mRequestorOptions.equalsIgnoreCase("req") )
                    {
                        throw new ServiceException(StringUtils.concat(0,
                            "Requestor ID '", mRequestorId, "' is no longer valid"), FAIL_SERVICE);
                    }
                    /* If the ID is optional then fall through to create a replacement requestor */
                }
            }
            else
            {
                if ( oLog.isInfoEnabled() )
                    oLog.info("Request for stateful service does not contain a requestor ID");

                /* If the requestor ID is required then fail */
                if ( mRequestorOptions.equalsIgnoreCase("req") )
                {
                    throw new ServiceException(
                        "Required requestor ID not provided for service processing", FAIL_SERVICE);
                }

                /* If the ID is optional then fall through to create a replacement requestor */
            }
        }

        /* If we couldn't identify a service requestor then create a new one */
        if ( mRequestor == null )
        {
            if ( oLog.isInfoEnabled() )
                oLog.info("Creating new service requestor");
			// Clears the stale ID so establishRequestor creates a new requestor. Without this it
			// would try again to look up the requestor that just timed out or was never supplied.
			mRequestorId = null; //create a new requestor rather than look up the old ID
            establishRequestor("APP");
        }
        mRequestorId = mRequestor.getId();

        if ( oLog.isInfoEnabled() )
            oLog.info(StringUtils.concat(0, "Now using requestor: ", mRequestorId));
    }

    public void withLockSetup()
    {
        LogContext.push(mRequestorId);
        mLoggingPushCount++;
        LogContext.put("RequestorId",mRequestorId);

        // set up requestor context and get PAL structures for new thread
        initializeThreadContext();

        InvocationTracker.getInstance().noteStartServiceInteraction(mRequestor);

        setAlertsInitialWallTime();

        /* If a custom listener page has been passed in, use it in place of any Clipboard page in the
         * requestor. If an existing Clipboard page is present then remove it. */
        if ( mListenerPage != null )
        {
            ((ClipboardObject)mListenerPage).setParent(mRequestor);
            mListenerPage.rename("pyListenerPage");
        }
        else
        {
            if ( mRequestor.pageExists("pyListenerPage") )
                mRequestor.removePage("pyListenerPage");
        }

        /* Form the PAL logging name */
        mLogStatSig = StringUtils.concat(0, "ServicePAL.", mServiceType,
            ".", mServicePackage, ".", mServiceClass, ".", mServiceMethod);

        /* Set up PAL request-level timing */
        mPAL = (PALImpl)mThread.getPAL();

        mRequestTime = (PALDuration)mPAL.getStatVal(PALStatistic.oTotalRequestTime);
        LUStatistic luStat = mRequestor.getPalSnap();
        // Releases the previous interaction's PAL snapshot before storing the new one, so each
        // requestor holds at most one snapshot.
        if(luStat!= null)
        {
                LUStatisticFactory.release(mRequestor.getPalSnap());
        }
        mRequestor.setPalSnap(mPAL.getLUStatistic());
        mRequestTime.startTiming();

        /* Track the length of the message */
        ((PALCount)mPAL.getStatVal(PALStatistic.oServiceDataVolume)).add((int)mDataVolume);
        ((PALCount)mPAL.getStatVal(PALStatistic.oBytesInput)).add((int)mDataVolume);
        LogContext.put("InteractionNumber",Integer.toString(mPAL.newInteraction()));

        ((PALCount)mPAL.getStatVal(PALStatistic.oServiceCount)).increment();

        mProcessingStepResults[STEP_INITIALIZE_REQUESTOR] = STEP_RESULT_SUCCESS;
    }

    public void handleAuthentication()
    {
        /* Check for authentication */
        if ( mRequiresAuthentication || mPackageData.requiresAuthentication() )
        {
            mProcessingStepResults[STEP_PERFORM_AUTHENTICATION] = STEP_RESULT_FAILURE;

            Authentication auth = null;

            try
            {
                if (mInitParams != null && mInitParams.size() > 0)
                {
                    auth = mRequestor.getAuthentication(mInitParams);
                }
                else
                {
                    auth = mRequestor.getAuthentication();
                }

                if ( !auth.isAuthenticated() )
                {
                    if ( oLog.isInfoEnabled() )
                        oLog.info("Attempting to authenticate service requestor");

                    auth.initialize(mRequestor, mInitParams);
                    auth.doAuthentication(this);
                }
            }
            catch (AuthenticationRequiredException e)
            {
                mMissingCredentials = true;
                throw new ServiceException(
                    "Requestor authentication failed due to missing credentials", FAIL_SECURITY, e);
            }
            catch (Exception e)
            {
                throw new ServiceException(
                    "Service requestor could not be authenticated", FAIL_SECURITY, e);
            }

            if ( !auth.isAuthenticated() )
                throw new ServiceException("Authentication failed", FAIL_SECURITY);

            String userID = auth.getUserName();
            if (userID != null)
                LogContext.put("userid", userID);

            mProcessingStepResults[STEP_PERFORM_AUTHENTICATION] = STEP_RESULT_SUCCESS;
        }

        if ( oLog.isDebugEnabled() )
            oLog.debug(StringUtils.concat(0, "Rulesets available to requestor: ", mRequestor.getAuthorization().getRuleSets().toString()));
    }

    public void mapInputData()
    {
        mProcessingStepResults[STEP_INITIALIZE_PRIMARY_PAGE] = STEP_RESULT_FAILURE;

        mPrimaryPage = getPrimaryPage(mThread, mPrimaryPageName, mPrimaryPageClass, mPrimaryPageModel);
        // With no configured page name, getPrimaryPage made a "Temp" page. Its real name is kept
        // so the page can be found again after the activity and removed at cleanup.
        if ( mPrimaryPageName.length() == 0 )
        {
            mPrimaryPageName = mPrimaryPage.getName();
            mCleanupPage = true;
        }
        mPrimaryPageClass = mPrimaryPage.getClassName();

        mProcessingStepResults[STEP_INITIALIZE_PRIMARY_PAGE] = STEP_RESULT_SUCCESS;
        mProcessingStepResults[STEP_MAP_INBOUND_DATA] = STEP_RESULT_FAILURE;

        if ( oLog.isInfoEnabled() )
            oLog.info("Mapping all inbound data values");

        PALDuration timer = (PALDuration)((PALImpl)mThread.getPAL()).getStatVal(PALStatistic.oServiceInMapReqTime);
        timer.startTiming();
        ServiceEvent.logInboundDataMappingBegin(
            mTracer, mServicePage, mPrimaryPage, mParamPage,
            mRequestHeaders, mRequestProperties, mRequestParams
        );
        String statusVal = STEP_RESULT_SUCCESS;
        boolean isHTTPHeader = false;
        // URI parameters apply only to HTTP services. They are copied into the parameter page
        // before header mapping, so header, property and parameter mappings can overwrite them.
        if("HTTP".equals(mServiceType)) {
        	isHTTPHeader = true;
        	// copy URI parameters into ParamPage
        	if( !mURIParams.isEmpty() ) 
        	{        		
        		Set keyz = mURIParams.keySet();
        		Iterator it = keyz.iterator();
        		String ky = null;
        		while( it.hasNext() )
        		{
        			ky = (String)it.next();
        			mParamPage.put(ky, mURIParams.get(ky));
        		}
        		mURIParams.clear();
        	}
        }        	
        try
        {
            ServiceHelper.mapInboundData(mThread, mRequestHeaderMappings,
                mRequestHeaders, mParamPage, mPrimaryPage, isHTTPHeader);
            ServiceHelper.mapInboundData(mThread, mRequestPropertyMappings,
                mRequestProperties, mParamPage, mPrimaryPage);
            if ( mExpandInputList )
            {
                /* If we are supposed to take the value of a single parameter as a list of following
                 * parameters then replace the inputs list with expanded list of inputs */
                if ( mRequestParams.size() != 1 )
                {
                    throw new PRException(new StringBuffer()
                        .append("Expecting exactly one input value, actual number of inputs is ")
                        .append(mRequestParams.size()).toString());
                }

                Object objVal = mRequestParams.get(0);
                if ( objVal == null )
                {
                    throw new PRException("Input list value is null");
                }
                if ( !(objVal instanceof List) )
                {
                    throw new PRException(new StringBuffer()
                        .append("Expecting instance of java.util.List as input, received object of type ")
                        .append(ServiceHelper.decodeArrayType(objVal.getClass().getName())).toString());
                }

                /* Replace the raw inputs list with the expanded one */
                mRequestParams = new ArrayList((List)objVal);
            }

            setDefaultActivityParameters(mServiceActivityParams.getPageValue(), mParamPage);

            ServiceHelper.mapInboundData(mThread, mRequestParamMappings,
                mPageMappings, mRequestParams, mParamPage, mPrimaryPage);

            /* If there are any attachments then place them in a temporary page */
            int attachCount = mRequestAttachments.size();
            if ( attachCount > 0 )
            {
                ClipboardPage attachPage = mThread.createPage("Data-ServiceMessage", "pyAttachmentPage");
                ClipboardProperty attachNames = attachPage.getProperty("pyAttachNames");
                ClipboardProperty attachValues = attachPage.getProperty("pyAttachValues");
                for ( Iterator attachKeys = mRequestAttachments.keySet().iterator(); attachKeys.hasNext(); )
                {
                    String attachName = (String)attachKeys.next();
                    attachNames.add(attachName);
                    attachValues.add(mRequestAttachments.get(attachName));
                }
            }

            // Clears inbound buffers once they are mapped, so a reused instance never maps stale
            // request data into the next call.
            mRequestHeaders.clear();
            mRequestParams.clear();
            mRequestProperties.clear();
            mRequestAttachments.clear();

            /* Drive forward-chaining inference activities immediately after inbound data mapping
             * and before the service activity is invoked */
            Executable context = Executable.getInstance(mThread);
            try
            {
                context.setParameterPage(mParamPage);
                InfEngUtils infEngine = new InfEngUtilsImpl(mThread);
                infEngine.forwardChain(mThread.getStepChangeList().values(), context);
            }
            finally
            {
                context.pop();
            }
        }
        catch (Exception e)
        {
            statusVal = STEP_RESULT_FAILURE;
            throw new ServiceException("Inbound data mapping failed", FAIL_MAPPING, e);
        }
        finally
        {
            ServiceEvent.logInboundDataMappingEnd(mTracer, mServicePage, mPrimaryPage, mParamPage, statusVal);
            timer.stopTiming();
        }

        mProcessingStepResults[STEP_MAP_INBOUND_DATA] = STEP_RESULT_SUCCESS;
    }

    /* Run any activities supplied with the service */
    public void runActivities()
    {
        mProcessingStepResults[STEP_INVOKE_SERVICE_ACTIVITY] = STEP_RESULT_FAILURE;

        if ( oLog.isInfoEnabled() )
            oLog.info(StringUtils.concat(0,
                "Invoking activity '", mPrimaryPageClass, ".", mServiceActivity, "'"));

        PALDuration timer = (PALDuration)((PALImpl)mThread.getPAL()).getStatVal(PALStatistic.oServiceActivityTime);
        timer.startTiming();

        try
        {
            mThread.appendActivity(
                1,
                mPrimaryPageClass, mServiceActivity, mPrimaryPage, mParamPage);
            mThread.runActivitiesAlt();
        }
        finally
        {
            timer.stopTiming();
        }

        mProcessingStepResults[STEP_INVOKE_SERVICE_ACTIVITY] = STEP_RESULT_SUCCESS;
    }

    public void mapOutputData()
    {
        /* Without a thread there is nothing to map */
        if ( mThread == null )
        {
            mStatusValue = false;
            generateErrorMessage();
            return;
        }

        /* The primary page is not guaranteed to be valid after activity processing, so reacquire it. */
        mPrimaryPage = findValidNamedPage(mThread, mPrimaryPageName, mPrimaryPageClass);
        if ( mPrimaryPage == null )
        {
            oLog.warn("After activity processing, primary page is no longer valid");
            mCleanupPage = false;
        }

        PALDuration timer = (PALDuration)((PALImpl)mThread.getPAL()).getStatVal(PALStatistic.oServiceOutMapReqTime);
        timer.startTiming();
        ServiceEvent.logOutboundDataMappingBegin(mTracer, mServicePage, mPrimaryPage);

        /* Find an appropriate response type for this service call. Skip if any
         * previous step failed. */
        if ( mExceptionObject == null )
        {
            if ( oLog.isDebugEnabled() )
                oLog.debug("Determining response type");

            try
            {
                determineResponseType();
                mProcessingStepResults[STEP_DETERMINE_RESPONSE_TYPE] = STEP_RESULT_SUCCESS;
            }
            catch (Exception e)
            {
                mProcessingStepResults[STEP_DETERMINE_RESPONSE_TYPE] = STEP_RESULT_FAILURE;
                mExceptionObject = e;
            }
        }

        /* Perform all outbound data mapping. Skip if any previous step failed. */
        if ( mExceptionObject == null )
        {
            if ( oLog.isDebugEnabled() )
            {
                oLog.debug("Mapping all outbound data values");
            }

            try
            {
                configureResponse();
                mProcessingStepResults[STEP_MAP_OUTBOUND_DATA] = STEP_RESULT_SUCCESS;
            }
            catch (Exception e)
            {
                mProcessingStepResults[STEP_MAP_OUTBOUND_DATA] = STEP_RESULT_FAILURE;
                mExceptionObject = e;
            }
        }

        /* If any step failed, the last error is in mExceptionObject */
        String statusVal = STEP_RESULT_SUCCESS;
        if (mExceptionObject != null)
        {
            statusVal = STEP_RESULT_FAILURE;
            /* Look for an error response handler */
            generateErrorResponse();
        }

        ServiceEvent.logOutboundDataMappingEnd(mTracer, mServicePage, mPrimaryPage, mConditionPage,
            statusVal, mResponseHeaders, mResponseProperties, mResponseParamValues);

        timer.stopTiming();
    }

    public void withLockCleanup()
    {
        try
        {
            mTotalReqTimeAlert.alert(mThread, oLog);
        }
        catch(IllegalStateException e)
        {
            oLog.error("Unable to check alerts",e);
        }

        String requestorIdMapped = mParamPage.getString("pyRequestorIdMapped");

        if ( requestorIdMapped != null &&  requestorIdMapped.equals("true") )
        {
            //The requestor ID is managed by the client
            mClientManagedRequestorId = true;
            mParamPage.remove("pyRequestorIdMapped");
        }

        /* Clean up the primary page */
        if ( mCleanupPage )
        {
            mThread.removePage(mPrimaryPageName);
        }

        try
        {
            /* Commit or rollback the transaction if we're using one */
            if ( mTransacted )
            {
                // Commits only when the response was a success. A failed or error-handled request
                // rolls back everything done on the requestor's database in this interaction.
                if ( mStatusValue )
                    mRequestor.getThread().getDatabase().commit();
                else
                    mRequestor.getThread().getDatabase().rollback();
            }
            // Pops every context entry pushed in preLockSetup and withLockSetup. The counter is
            // reset per request in resetStateVariables, so after this loop the log context is back
            // to its state before the request began.
            for ( int i = 0; i < mLoggingPushCount; i++ )
                LogContext.pop();
            if ( mRequestTime != null )
                mRequestTime.stopTiming();

            // Calls mRequestor.getId() before the null check on the next line, so this line
            // assumes a requestor exists. Any exception it raises is swallowed by the surrounding
            // catch.
            StatisticsLogHelper.addReading(mLogStatSig, mThread, mRequestor.getId());
            if (mRequestor != null && mRequestor.isUsageSnapshotRequired())
            {
                mRequestor.takeUsageSnapshot("INTERVAL");
            }
        }
        catch (Exception e)
        {
            /* Ignore any errors during cleanup */
            oLog.warn("Ignoring exception thrown during service cleanup", e);
        }

        ServiceEvent.logServiceEnd(mTracer, mServicePage, mStatusValue);
        TracerRuleWatchRack.endRuleWatch(mTracer, mServiceRuleInsKey);
        if ( mRequestor != null )
        {
            try
            {
                /* Reset the rule instance on the requestor thread */
                PRThread prThread = mRequestor.getThread();
                if ( prThread != null )
                    prThread.resetRuleImpl();

                InvocationTracker.getInstance().
                	noteEndServiceInteraction(mRequestor, mServicePage, mServiceType, mServicePackage, mServiceClass, mServiceMethod);

                /* If it is a stateless requestor or a "close" requestor option has been specified,
                 * disassociate and release the requestor. */
                if ( mPackageData.isStateless() || mCloseRequestor )
                {
                    mRequestorId = "";
                    cleanupServiceRequestor(mRequestor, mPackageData);
                }
            }
            catch (Exception e)
            {
                /* Ignore any errors during requestor cleanup */
                oLog.warn("Ignoring exception thrown during requestor cleanup", e);
            }
        }

        /* Remove the requestor entries from the log context */
        LogContext.remove("RequestorId");
        LogContext.remove("InteractionNumber");
    }

    public void postLockCleanup(Throwable aError)
    {
        /* Store any exception object arising from requestor acquisition problems */
        if ( aError != null )
        {
            mStatusValue = false;
            mExceptionObject = aError;
            generateErrorMessage();
        }

        // Pops only the entries counted in mLoggingPushCount. When a step fails before
        // withLockSetup, the four pushes from preLockSetup are the ones undone here.
        for ( int i = 0; i < mLoggingPushCount; i++ )
            LogContext.pop();
    }

    public Map getInterfaceCredentials()
    {
        HashMap hmCredentials = new HashMap();
        hmCredentials.put("UserIdentifier", mUserName);
        hmCredentials.put("Password", mPassword);
        return hmCredentials;
    }

    /* *************************
           ServiceAPI: Additional Public Methods
       ************************** */

    /** Set a pre-assembled listener Clipboard page. */
    public final void setListenerPage(ClipboardPage aPage)
    {
        mListenerPage = aPage;
    }

    /** Get the service Clipboard page that was used during processing.
     *   @return A ClipboardPage reference, which may be null if the page
     * was not located.
     */
    public final ClipboardPage getServicePage()
    {
        return mServicePage;
    }

    /** Check if the service failed due to missing credentials.
     *   @return A boolean value: True if the service failed during requestor
     * authentication because authentication credentials were missing.
     */
    public final boolean missingCredentials()
    {
        return mMissingCredentials;
    }

    /** Get the name of the condition type used when prioritizing response
     * preparation.
     *   @return A String value. If a condition type has not been determined
     * because the initial response type determination failed then the value
     * will be an empty string.
     */
    public final String getCondition()
    {
        if ( mConditionType != null )
            return mConditionType;
        else
            return "";
    }

    /** Check if the condition type used when prioritizing response preparation
     * is "when".
     *   @return A boolean value: True if a condition type has been determined
     * and it is "when".
     */
    public final boolean isConditionWhen()
    {
        return "when".equals(mConditionType);
    }

    /** Check if the condition type used when prioritizing response preparation
     * is a service error, a security error, or a mapping error.
     *   @return A boolean value: True if a condition type has been determined
     * and it indicates a service failure.
     */
    public final boolean isConditionServiceError()
    {
        if ( FAIL_MAPPING.equals(mConditionType) ||
             FAIL_SECURITY.equals(mConditionType) ||
             FAIL_SERVICE.equals(mConditionType))
            return true;
        else
            return false;
    }

    /** Get the default object filter to use for action processing.
     *   @return A String reference.
     */
    public final String getServiceDefaultFilter()
    {
        return mServiceDefaultFilter;
    }

    /** Allow for subclass to set default object filter from action properties
     * before calling handleServiceRequest().
     */
    public final void setServiceDefaultFilter(String aFilter)
    {
        mServiceDefaultFilter = aFilter;
    }

    /** If you want to track the size of the input data being processed by a service, pass the byte
     * count as a long during data mapping.
     */
    public final void addDataVolumeSize(long aSize)
    {
        mDataVolume = aSize;
    }

    public final void addServiceActivityParams(String name, String val)
    {
        mURIParams.put(name, val);
    }

    /** Check if requestor ID was generated by the client or generated internally. */
    public final boolean getClientManagedRequestorId()
    {
        return mClientManagedRequestorId;
    }

    /** Return the status of a given processing step */
    public final String getProcessingStepResult(int aIndex)
    {
        return mProcessingStepResults[aIndex];
    }

    /* *************************
           ServiceAPI: Simulation Methods
       ************************** */

    /** Copy of the internal processing loop except without instantiating a new requestor. */
    public final void processSimulation(PRThreadImpl aThread, ClipboardPage aServicePage)
    {
        if ( oLog.isInfoEnabled() )
            oLog.info("Processing service simulation...");

        // Simulation reuses the caller's thread and requestor. No requestor is borrowed, locked or
        // released, and withLockCleanup is never run.
        resetStateVariables();

        /* Save the simulation parameters */
        mThread = aThread;
        mRequestor = (PRRequestorImpl)mThread.getRequestor();
        mRequestorId = mRequestor.getId();
        mServicePage = aServicePage;
        mServiceRuleInsKey = mServicePage.getString("pzInsKey");
        setAlertsInitialWallTime();

        /* Save the requestor's PAL structures */
        PALImpl thePAL = (PALImpl)mThread.getPAL();

        /* Track the length of the message */
        ((PALCount)thePAL.getStatVal(PALStatistic.oServiceDataVolume)).add((int)mDataVolume);

        /* Check the tracer and update the rule watch for the invocation */
        mTracer = TracerSessionRack.getSessionWithWatch(mRequestor, mServiceRuleInsKey);
        Executable executable = mThread.retrieveContext();
        if (executable != null)
            executable.setBackgroundTracerSession(mTracer);

        ServiceEvent.logServiceBegin(mTracer, mServicePage);

        /* Extract various rule properties from the clipboard */
        setServiceRuleVariables();

        /* If the primary page is still present from the previous invocation and we are using a
         * stateless requestor, remove it. */
        if ( mPrimaryPageName.length() > 0 && mThread.pageExists(mPrimaryPageName) )
        {
            if ( mPackageData == null )
            {
                try
                {
                    mPackageData = ServiceRequestorPool.getPackageData(mServicePackage);
                }
                catch (Exception e)
                {
                    oLog.warn("Could not acquire service package data", e);
                }
            }
            if ( mPackageData != null && mPackageData.isStateless() )
                mThread.removePage(mPrimaryPageName);
        }

        /* Run inbound data mapping and the service activity. Any exception is captured as the
         * response exception object. */
        try
        {
            mapInputData();
            runSimulationActivity();
        }
        catch (Throwable e)
        {
            mExceptionObject = e;
        }

        /* Run late processing steps */
        try
        {
            mapOutputData();

            /* Remove a temporary primary page */
            if ( mCleanupPage )
                mThread.removePage(mPrimaryPageName);
        }
        catch (Throwable e)
        {
            /* Extract a response object, perform remaining post-processing cleanup */
            postLockCleanup(e);
        }

        ServiceEvent.logServiceEnd(mTracer, mServicePage, mStatusValue);
        TracerRuleWatchRack.endRuleWatch(mTracer, mServiceRuleInsKey);
    }

    /* *************************
           ServiceAPI: Internal Methods
           Static Methods
       ************************** */

    private void resetStateVariables()
    {
        /* Reset the state variables */
        mPackageData = null;
        mServicePage = null;
        mRequestor = null;
        mThread = null;
        mPAL = null;
        mRequestTime = null;
        mPrimaryPage = null;
        mExceptionObject = null;

        mRequestorCreateStatus = "unable to create requestor";
        mLoggingPushCount = 0;
        mMissingCredentials = false;
        mStatusValue = false;
        mCleanupPage = false;
        mCloseRequestor = false;
        mClientManagedRequestorId = false;
        mErrorMessage = null;
        mResponseType = null;
        mHTTPStatusCode = 0;
        mConditionType = null;
        mConditionPage = null;

        /* Reset the processing structures */
        mParamPage.clear();
        mResponseHeaders.clear();
        mResponseProperties.clear();
        mResponseParamValues.clear();
        mResponseParamNames.clear();
        mResponseParamTypes.clear();
        mResponseParamOffsets.clear();
        mResponseParamLengths.clear();

        for ( int i = 0; i < mProcessingStepResults.length; i++ )
            mProcessingStepResults[i] = STEP_RESULT_NOT_ATTEMPTED;
    }

    private void setServiceRuleVariables()
    {
        mServiceRuleInsKey = mServicePage.getString("pzInsKey");
        mPrimaryPageName = mServicePage.getString("pyPrimaryPageName");
        mPrimaryPageClass = mServicePage.getString("pyPrimaryPageClass");
        mPrimaryPageModel = mServicePage.getString("pyPrimaryPageModel");
        mServiceActivity = mServicePage.getString("pyServiceActivity");
        mServiceDefaultFilter = mServicePage.getString("pyDefaultObjectFilter");
        mRequestorOptions = mServicePage.getString("pyRequestorOptions");
        mDefaultAccessGroup = mServicePage.getString("pyAccessGroup");
        mRequiresAuthentication = mServicePage.getBoolean("pyRequiresAuthentication");
        mServiceActivityParams = mServicePage.getProperty("pyServiceActivityParams");
        mRequestHeaderMappings = mServicePage.getProperty("pyRequestHeaders");
        mRequestPropertyMappings = mServicePage.getProperty("pyRequestProperties");
        mRequestParamMappings = mServicePage.getProperty("pyRequestParameters");
        mConditions = mServicePage.getProperty("pyResponseConditions");
        mPageMappings = mServicePage.getProperty("pySchemaReferences");

        /* For JSR-94 services, get properties which control input/output mapping */
        if ( "JSR94".equals(mServiceType) )
        {
            mExpandInputList = mServicePage.getProperty("pyExpandInputList").toBoolean(false);
            mExpandOutputList = mServicePage.getProperty("pyExpandOutputList").toBoolean(true);
        }
    }

    private void findContextValues()
    {
        String requestorId = null;
        if ( requestorId == null || requestorId.length() == 0 )
            requestorId = findRequestValue(MAP_REQUESTOR_ID, mRequestHeaderMappings, mRequestHeaders);
        if ( requestorId == null || requestorId.length() == 0 )
            requestorId = findRequestValue(MAP_REQUESTOR_ID, mRequestPropertyMappings, mRequestProperties);
        if ( requestorId == null || requestorId.length() == 0 )
            requestorId = findRequestValue(MAP_REQUESTOR_ID, mRequestParamMappings, mRequestParams);
        if ( requestorId != null && requestorId.length() > 0 )
            mRequestorId = requestorId;

        String username = null;
        if ( username == null || username.length() == 0 )
            username = findRequestValue(MAP_USERNAME, mRequestHeaderMappings, mRequestHeaders);
        if ( username == null || username.length() == 0 )
            username = findRequestValue(MAP_USERNAME, mRequestPropertyMappings, mRequestProperties);
        if ( username == null || username.length() == 0 )
            username = findRequestValue(MAP_USERNAME, mRequestParamMappings, mRequestParams);
        if ( username != null && username.length() > 0 )
            mUserName = username;

        String password = null;
        if ( password == null || password.length() == 0 )
            password = findRequestValue(MAP_PASSWORD, mRequestHeaderMappings, mRequestHeaders);
        if ( password == null || password.length() == 0 )
            password = findRequestValue(MAP_PASSWORD, mRequestPropertyMappings, mRequestProperties);
        if ( password == null || password.length() == 0 )
            password = findRequestValue(MAP_PASSWORD, mRequestParamMappings, mRequestParams);
        if ( password != null && password.length() > 0 )
            mPassword = password;
    }

    private void initializeThreadContext()
    {
        mThread = (PRThreadImpl)mRequestor.getOrCreateThread("STANDARD");
        mRequestor.setProcessingThread(mThread);

        /* Check the tracer and update the rule watch for the invocation */
        if ( oLog.isDebugEnabled() )
        {
            oLog.debug(new StringBuffer("Checking tracer rule watch for '")
                .append(mServiceRuleInsKey).append("'").toString());
        }
        mTracer = com.lanritec.belvarex.engine.tracer.TracerSessionRack.getSessionWithWatch(mRequestor, mServiceRuleInsKey);
        ServiceEvent.logServiceBegin(mTracer, mServicePage);

        /* Fail for requestor states that can't be used; set up the access group of a newly
         * created requestor. */
        if ( "old requestor recreated (data lost)".equals(mRequestorCreateStatus) )
        {
            throw new ServiceException(
                "Unusable reqeustor state : old requestor recreated (data lost)", FAIL_SERVICE);
        }
        if ( "unable to create requestor".equals(mRequestorCreateStatus) )
        {
            throw new ServiceException(
                "Error :unable to create requestor", FAIL_SERVICE);
        }
        if ( "new requestor created".equals(mRequestorCreateStatus) )
        {
            if ( mDefaultAccessGroup.length() == 0 )
                mDefaultAccessGroup = mPackageData.getDefaultAccessGroup();
            if ( mDefaultAccessGroup.length() > 0 )
            {
                List accessGroups = new ArrayList(1);
                accessGroups.add(mDefaultAccessGroup);

                if ( oLog.isDebugEnabled() )
                    oLog.debug(StringUtils.concat(0, "Setting requestor access group to: ", mDefaultAccessGroup));

                Authorization auth = mRequestor.getAuthorization();
                try
                {
                    auth.setAvailableAccessGroups(mThread, accessGroups, mDefaultAccessGroup);
                }
                catch ( LegacyConfigurationException lce )
                {
                    /* If the requestor authorization is not already legacy then convert it to a
                     * legacy authorization and copy its rulesets and roles manually.
                     */
                    if ( !auth.isLegacySession() )
                    {
                        RulesetList rslCopy = auth.getRuleSets();
                        List lstRoles = auth.getRoles();

                        try
                        {
                            auth.convertToLegacy();
                        }
                        catch (Exception e)
                        {
                            throw new ServiceException(
                                "Could not set legacy access group privileges for service requestor",
                                FAIL_SERVICE, e);
                        }

                        List lstRuleSets = new ArrayList();
                        for ( int i = 0; i < rslCopy.sizeUnlocalized(); i++ )
                            lstRuleSets.add(rslCopy.getUnlocalized(i).toString());
                        auth.alterRuleSetList(4, lstRuleSets);
                        auth.alterRoleList(4, lstRoles);
                    }

                    AuthorizationUtils.applyLegacyAccessGroup(mThread, auth, mDefaultAccessGroup, true);
                    auth.refreshAuthorizationContext(mThread);
                }
                catch (Exception e)
                {
                    throw new ServiceException(
                        "Could not set access group privileges for service requestor", FAIL_SERVICE, e);
                }
            }
        }
        // Records statelessness on the requestor page for every requestor, including pooled and
        // reused ones.
        mRequestor.getRequestorPage().getProperty("pxRequestorIsStateless").setValue(mPackageData.isStateless());
    }

    private void setAlertsInitialWallTime()
    {
        mTotalReqTimeAlert.setInitialWallTime(mThread);
    }

    private void runSimulationActivity()
    {
        mProcessingStepResults[STEP_INVOKE_SERVICE_ACTIVITY] = STEP_RESULT_FAILURE;

        if ( oLog.isDebugEnabled() )
            oLog.debug("Invoking service activity");

        PALDuration timer = (PALDuration)((PALImpl)mThread.getPAL()).getStatVal(PALStatistic.oServiceActivityTime);
        timer.startTiming();

        try
        {
            StringMap keys = new HashStringMap();
            keys.putString("pxObjClass", "Rule-Obj-Activity");
            keys.putString("pyClassName", mPrimaryPageClass);
            keys.putString("pyActivityName", mServiceActivity);

            mThread.getPublicAPI().doActivity(keys, mPrimaryPage, mParamPage);
        }
        finally
        {
            timer.stopTiming();
        }

        mProcessingStepResults[STEP_INVOKE_SERVICE_ACTIVITY] = STEP_RESULT_SUCCESS;
    }

    private void determineResponseType()
    {
        if ( oLog.isDebugEnabled() )
            oLog.debug("Looking for valid response condition");

        int conditionCount = mConditions.size();
        // Condition lists are 1-based. The first "when" that evaluates true wins and ends the
        // search. A "default" entry is remembered but a later one replaces it, so the last default
        // applies only if no "when" matches.
        for ( int i = 1; i <= conditionCount; i++ )
        {
            ClipboardPage tempPage = mConditions.getPageValue(i);
            String condType = tempPage.getString("pyConditionType");
            String condKey = tempPage.getString("pyConditionKey");
            if ( condType.equalsIgnoreCase("when") )
            {
                if ( oLog.isDebugEnabled() )
                {
                    oLog.debug(StringUtils.concat(0,
                        "Evaluating when block: ", mPrimaryPage.getClassName(), ".", condKey));
                }

                boolean whenStatus = ServiceHelper.evaluateWhen(mThread, mParamPage, mPrimaryPage, condKey);
                if ( whenStatus )
                {
                    if ( oLog.isDebugEnabled() )
                        oLog.debug(new StringBuffer().append("When block ").append(condKey).append(" returned true").toString());

                    mConditionPage = tempPage;
                    break;
                }
            }
            else
            if ( condType.equalsIgnoreCase("default") )
                mConditionPage = tempPage;
        }

        // With no matching "when" and no "default" entry, the response type cannot be determined
        // and the request fails as a service error.
        if ( mConditionPage == null )
            throw new ServiceException("Couldn't determine a valid response condition", FAIL_SERVICE);
    }

    private void generateErrorResponse()
    {
        /* Determine which error type to use: service, mapping, or security. Default to
         * service for runtime exceptions. */
        String errorType = FAIL_SERVICE;
        // A ServiceException with a null error type, and any other exception, is treated as a
        // service error. The error type selects the first condition whose pyConditionType matches
        // it, compared case-insensitively.
        if ( mExceptionObject instanceof ServiceException )
        {
            String val = ((ServiceException)mExceptionObject).getErrorType();
            if ( val != null )
                errorType = val;
        }

        if ( oLog.isDebugEnabled() )
            oLog.debug(StringUtils.concat(0, "Looking for custom ", errorType, " error handler"));
        /* Look for a custom error handler of the desired type. */
        int conditionCount = mConditions.size();
        for ( int i = 1; i <= conditionCount; i++ )
        {
            ClipboardPage tempPage = mConditions.getPageValue(i);
            String condType = tempPage.getString("pyConditionType");
            if ( !condType.equalsIgnoreCase(errorType) )
                continue;
            if ( oLog.isDebugEnabled() )
                oLog.debug("Found custom error handler");
            mConditionPage = tempPage;
            break;
        }

        /* Found a valid error handler - configure the response message from it */
        if ( mConditionPage != null )
        {
            try
            {
                configureResponse();
            }
            catch (Exception e)
            {
                oLog.warn("Caught exception when configuring custom error message, ignoring", e);

                mStatusValue = false;
                generateErrorMessage();
            }
        }
        else
        {
            /* Simply set a default response message for a service error */
            mStatusValue = false;
            generateErrorMessage();
        }
    }

    private void configureResponse()
    {
        boolean serviceStatus = false;
        String serviceModel = "rpc";
        if ( mServiceType == null )
            oLog.warn("Service type is not set, assuming service model RPC");
        else
            serviceModel = ServiceHelper.getServiceModel(mServiceType);
        if ( serviceModel.length() == 0 )
        {
            /* The service model can't be determined from the service type: assume RPC */
            oLog.warn(new StringBuffer().append("Failed to identify service model for service ").append(mServiceType).append(", assuming service model RPC").toString());
            serviceModel = "rpc";
        }

        /* Read the response settings from the condition page */
        mConditionType = mConditionPage.getString("pyConditionType");
        mResponseType = mConditionPage.getString("pyResponseType");
        String sCode = mConditionPage.getString("pyHTTPStatusCode");
        if ( sCode == null || sCode.length() == 0 )
            mHTTPStatusCode = 0;
        else
            mHTTPStatusCode = Integer.parseInt(sCode);

        /* Default conditions and messaging models map the response as a success */
        if ( mConditionType.equals("default") || serviceModel.equals("messaging") )
            serviceStatus = true;
        if ( serviceStatus )
        {
            ClipboardProperty headerMappings = mConditionPage.getProperty("pyResponseHeaders");
            ClipboardProperty propertyMappings = mConditionPage.getProperty("pyResponseProperties");
            ClipboardProperty paramMappings = mConditionPage.getProperty("pyResponseParameters");

            try
            {
                ServiceHelper.mapOutboundData(mThread, headerMappings, mResponseHeaders, mParamPage, mPrimaryPage);
                ServiceHelper.mapOutboundData(mThread, propertyMappings, mResponseProperties, mParamPage, mPrimaryPage);
                ServiceHelper.mapOutboundData(
                    mThread, paramMappings, mPageMappings,
                    mResponseParamValues, mParamPage, mPrimaryPage, mExpandOutputList);

                /* Record name, type, offset and length of each response parameter */
                int responseParamCount = paramMappings.size();
                for ( int i = 1; i <= responseParamCount; i++ )
                {
                    ClipboardPage responseParamPage = paramMappings.getPageValue(i);
                    String paramName = responseParamPage.getString("pyParameterName");
                    String paramType = responseParamPage.getString("pyDataType");
                    // An empty first mapping row means no response parameters are defined. For
                    // HTTP a missing name alone is enough to stop. The name, type, offset and
                    // length lists stay parallel because each row adds one entry to every list.
                    if ( (i == 1 && paramName.length() == 0 && paramType.length() == 0) ||
                        (i == 1 && "HTTP".equals(mServiceType) && paramName.length() == 0))
                    {
                        break;
                    }
                    mResponseParamNames.add(paramName);
                    mResponseParamTypes.add(paramType);
                    ClipboardProperty paramOffset = responseParamPage.getProperty("pyDataOffset");
                    // -1 marks an offset or length that is not set, matching the documented return
                    // of getResponseParameterOffset and getResponseParameterLength.
                    int offsetVal = -1;
                    if ( paramOffset.hasValidValue() )
                        offsetVal = paramOffset.toInteger();
                    mResponseParamOffsets.add(IntegerPool.get(offsetVal));
                    ClipboardProperty paramLength = responseParamPage.getProperty("pyDataLength");
                    int lengthVal = -1;
                    if ( paramLength.hasValidValue() )
                        lengthVal = paramLength.toInteger();
                    mResponseParamLengths.add(IntegerPool.get(lengthVal));
                }
            }
            catch (Exception e)
            {
                throw new ServiceException("Outbound data mapping failed", FAIL_MAPPING, e);
            }
        }
        else
        {
            // Uses an already-mapped first response value as the error message. Otherwise it
            // evaluates the first response-parameter mapping on its own, and a failure there falls
            // back to the generated default message.
            if ( mResponseParamValues.size() > 0 )
            {
                mErrorMessage = (String)mResponseParamValues.get(0);
            }
            else
            {
                ClipboardProperty paramMappings = mConditionPage.getProperty("pyResponseParameters");
                // Assumes the condition defines at least one response-parameter mapping.
                ClipboardPage condition = paramMappings.getPageValue(1);
                try
                {
                    mErrorMessage = (String)ServiceHelper.getOutboundDataValue(mThread, condition, mParamPage, mPrimaryPage, null);
                }
                catch (Exception ex)
                {
                    oLog.warn(new StringBuffer().append("Failed to form custom error message: ").append(ex.toString()).toString());
                }
            }
            if ( mErrorMessage == null || mErrorMessage.length() == 0 )
            {
                oLog.warn("Couldn't resolve custom error message, using default error message");
                generateErrorMessage();
            }
        }

        mStatusValue = serviceStatus;
        mConditionType = mConditionPage.getString("pyConditionType");
        // These values are read again after mapping so the status, condition type and "close"
        // requestor option reflect the condition page that was actually used.
        mCloseRequestor = mConditionPage.getString("pyRequestorOptions").equalsIgnoreCase("close");
    }

    private void generateErrorMessage()
    {
        String msg = StringUtils.concat(0, mServiceType, " service [", mServicePackage,
            "][", mServiceClass, "][", mServiceMethod, "] failed");
        // The full stack trace is appended to both the logged error and the message returned to
        // the caller.
        if ( mExceptionObject != null )
            msg = StringUtils.concat(0, msg, ":\n", StackTrace.getStackTrace(mExceptionObject));
        oLog.error(msg);
        mErrorMessage = msg;
    }


    /** Retrieve a Clipboard page containing a service method, using a borrowed requestor from the
     * service requestor pool.
     */
    public static ClipboardPage getServiceMethod(String aServiceType, String aPackageName,
           String aClassName, String aMethodName) throws PRException
    {
        if ( oLog.isInfoEnabled() )
        {
            oLog.info(StringUtils.concat(0,
                "Looking up ", aServiceType, " service rule ", aPackageName, ".",
                aClassName, ".", aMethodName));
        }

        /* If there is a thread context then preserve it for later restoration. */
        PRThread currentThread = ThreadContainer.get();

        PRRequestorImpl requestor = null;
        ClipboardPage servicePage = null;
        try
        {
            /* Borrow a service requestor from ServiceRequestorPool */
            requestor = ServiceRequestorPool.borrowRequestor(aPackageName);
            try
            {
                servicePage = getServiceInstance(aServiceType, aPackageName,
                    aClassName, aMethodName, requestor);
            }
            catch ( PRException ex )
            {
                oLog.error("Failed to get service rule instance: ", ex);
            }

            // Retries once with a fresh pooled requestor. The requestor that failed is destroyed
            // rather than returned, and the thread context is cleared, so the second lookup starts
            // on a clean requestor. A second failure propagates from getServiceInstance as a
            // PRException.
            if ( servicePage == null )
            {
                String requestorID = requestor.getId();
                ServiceRequestorPool.keepRequestor(aPackageName);
                ServiceRequestorPool.destroyRequestor(requestorID);
                ThreadContainer.clear();
                requestor = ServiceRequestorPool.borrowRequestor(aPackageName);

                oLog.warnForced(new StringBuffer().
                    append("Trying a different requestor with id: ").
                    append(requestor.getId()).toString());

                servicePage = getServiceInstance(aServiceType, aPackageName,
                    aClassName, aMethodName, requestor);
            }

            if ( oLog.isInfoEnabled() )
            {
                oLog.info(StringUtils.concat(0,
                    "Found service rule belonging to ruleset ", servicePage.getString("pyRuleSet"),
                    ":", servicePage.getString("pyRuleSetVersion")));
            }
        }
        finally
        {
            /* Give back the service requestor */
            if ( requestor != null )
                ServiceRequestorPool.returnRequestor(aPackageName, requestor);

            /* Restore original requestor thread context */
            if ( currentThread != null )
                ThreadContainer.put(currentThread);
            else
                ThreadContainer.clear();
        }

        return servicePage;
    }

    private static ClipboardPage getServiceInstance(String aServiceType,
            String aPackageName, String aClassName, String aMethodName,
            PRRequestorImpl aRequestor) throws PRException
    {
        PRThreadImpl thread = (PRThreadImpl)aRequestor.getThread("STANDARD");
        ClipboardPage servicePage = ServiceHelper.getServiceMethod(
            thread, aServiceType, aPackageName, aClassName, aMethodName, null);
        if ( servicePage == null )
        {
            String msg = StringUtils.concat(0,
                "Couldn't find Rule-Service-", aServiceType, " instance ", aPackageName, ".",
                aClassName, ".", aMethodName);
            ServicePackage packageData = ServiceRequestorPool.getPackageData(aPackageName);
            if ( !packageData.hasInstance() )
            {
                msg = StringUtils.concat(0, msg,
                    " using default rulesets (Data-Admin-ServicePackage ",
                    aPackageName, " doesn't exist)");
            }
            else
            {
                String accessGroup = packageData.getDefaultAccessGroup();
                if ( accessGroup.length() == 0 )
                {
                    msg = StringUtils.concat(0, msg, " using default rulesets (Data-Admin-ServicePackage ",
                        aPackageName, " has no access group key)");
                }
                else
                {
                    msg = StringUtils.concat(0, msg, " using access group ", accessGroup);
                }
            }
            try
            {
                String errorMessage =  new StringBuffer().
                            append("Requestor with ID:").
                            append(aRequestor.getId()).
                            append(" in the pool for service package ").
                            append(aPackageName).toString();

                    oLog.warnForced(new StringBuffer().
                                append( "Current " ).
                                append(errorMessage).
                                append(" ").
                                append(msg).toString());

                String requestorDefaltAccessGroup = aRequestor.getAuthorization().getDefaultAccessGroup();

                if(!requestorDefaltAccessGroup.equals(packageData.getDefaultAccessGroup()))
                {
                    oLog.warnForced(new StringBuffer().
                                    append(errorMessage).
                                    append(" has a default access group: ").
                                    append(requestorDefaltAccessGroup).
                                    append(" that does not match service package access group ").
                                    append(packageData.getDefaultAccessGroup()).toString());

                }
                else
                {
                    RulesetList rsl = ((PRRequestorImpl)thread.getRequestor()).getAuthorization().getRuleSets();
                    if(rsl == null || rsl.size() == 0)
                        oLog.warnForced(new StringBuffer().
                                    append(errorMessage).
                                    append(" has an empty ruleset list").toString());
                    else
                    {
                        oLog.warnForced(new StringBuffer().
                                    append(errorMessage).
                                    append(" has the following rulesets: ").
                                    append(rsl.toString()).toString());
                    }

                }
            }
            catch ( Exception ex )
            {
                oLog.error(msg);
                oLog.error(new StringBuffer()
                           .append("Failed to verify access group and rulesets of the requestor ")
                           .append(aRequestor.getId()).append(ex.toString()).toString());
            }
            throw new PRException(msg);
        }
        return servicePage;
    }

    /** Create a service requestor and configure it for a given service rule.
     *   @return A PRRequestorImpl instance.
     */
    public static PRRequestorImpl getServiceRequestor(
        ServicePackage aPackageData,
        ClipboardPage aServicePage,
        String aServiceRuleInsKey,
        String aRequestorOptions,
        String aDefaultAccessGroup,
        String aRequestorId
    ) throws PRException
    {
        // A throwaway instance runs the same requestor lookup and setup used in normal processing,
        // outside a service request. Only the fields those steps read are populated.
        ServiceAPI serviceAPI = new ServiceAPI();
        serviceAPI.mPackageData = aPackageData;
        serviceAPI.mServicePage = aServicePage;
        serviceAPI.mServiceRuleInsKey = aServiceRuleInsKey;
        serviceAPI.mRequestorOptions = aRequestorOptions;
        serviceAPI.mDefaultAccessGroup = aDefaultAccessGroup;
        serviceAPI.mRequestorId = aRequestorId;

        try
        {
            serviceAPI.findRequestor();
            serviceAPI.initializeThreadContext();
        }
        catch (Exception e)
        {
            throw new PRException(e);
        }

        return serviceAPI.mRequestor;
    }

    /** Create a service requestor and configure it for a given service rule, for use by a file
     * listener. Stateful requestors are locked.
     */
    public static PRRequestorImpl getServiceRequestorForFileListener(
        ServicePackage aPackageData,
        ClipboardPage aServicePage,
        String aServiceRuleInsKey,
        String aRequestorOptions,
        String aDefaultAccessGroup,
        String aRequestorId
    ) throws PRException
    {
        ServiceAPI serviceAPI = new ServiceAPI();
        serviceAPI.mPackageData = aPackageData;
        serviceAPI.mServicePage = aServicePage;
        serviceAPI.mServiceRuleInsKey = aServiceRuleInsKey;
        serviceAPI.mRequestorOptions = aRequestorOptions;
        serviceAPI.mDefaultAccessGroup = aDefaultAccessGroup;
        serviceAPI.mRequestorId = aRequestorId;

        try
        {
            serviceAPI.findRequestor();

            // For stateful requestors, lock the requestor.
            if(!aPackageData.isStateless())
            {
                try
                {
                    serviceAPI.mRequestor.lockAcquire();
                }
                catch ( Exception e )
                {
                    throw new ServiceException("Could not lock service requestor", FAIL_SERVICE, e);
                }
            }

            serviceAPI.initializeThreadContext();
        }
        catch (Exception e)
        {
            throw new PRException(e);
        }

        return serviceAPI.mRequestor;
    }

    /** Set up a service requestor's privileges before actual service processing. */
    public static void setRequestorPrivileges(
        PRRequestorImpl aRequestor,
        ServicePackage aPackageData,
        boolean aRequiresAuthentication,
        String aUserName,
        String aPassword
    ) throws PRException
    {
        ServiceAPI serviceAPI = new ServiceAPI();
        serviceAPI.mRequestor = aRequestor;
        serviceAPI.mPackageData = aPackageData;
        serviceAPI.mRequiresAuthentication = aRequiresAuthentication;
        serviceAPI.mUserName = aUserName;
        serviceAPI.mPassword = aPassword;

        try
        {
            serviceAPI.handleAuthentication();
            // handleAuthentication skips authentication when neither this flag nor the package
            // requires it. The explicit check reports the login error, or "Authentication failed"
            // when there is none.
            if(aRequiresAuthentication && !aRequestor.getAuthentication().isAuthenticated() )
            {
                String errorMessage = aRequestor.getAuthentication().getLoginError();
                if (errorMessage == null || errorMessage.equals(""))
                {
                        errorMessage = "Authentication failed";
                }

                throw new Exception(errorMessage);
            }
        }
        catch (Exception e)
        {
            throw new PRException(e);
        }
    }

    /** Give a service requestor back to the requestor pool if it is stateless and unauthenticated,
     * otherwise destroy it.
     */
    public static void cleanupServiceRequestor(
        PRRequestorImpl aRequestor,
        ServicePackage aPackageData)
        throws PRException
    {
        /* If this service is stateless (no authentication) then cleanup the requestor by returning it
         * back to the pool */
        if ( aPackageData.isStateless() && !aRequestor.getAuthentication().isAuthenticated() )
        {
            if ( oLog.isInfoEnabled() )
                oLog.info(StringUtils.concat(0, "Returning service requestor ", aRequestor.getId(), " to requestor pool"));

            ServiceRequestorPool.returnRequestor(aPackageData.getPackageName(), aRequestor);
        }

        /* Cleanup other service requestors by destroying them */
        else
        {
            if ( oLog.isInfoEnabled() )
                oLog.info(StringUtils.concat(0, "Destroying service requestor ", aRequestor.getId()));
            PREnvironment.returnRequestor(aRequestor);
        }
    }

    /** Get or create a Clipboard page that will used as the activity target for service processing.
     * Look for an existing page based on an external page name, or create a new page. Apply model
     * properties if a page is created and model class name has been specified. Without a page
     * name, a new page named 'Temp' followed by a hex timestamp is created.
     *    @param aThread Thread to instantiate page reference.
     *    @param aPageName An external page name.
     *    @param aClassName An external page class.
     *    @param aModelName A model name, or an empty string.
     * @return The existing or newly created primary page.
     */
    public static ClipboardPage getPrimaryPage(
        PRThreadImpl aThread,
        String aPageName,
        String aClassName,
        String aModelName)
    {
        ClipboardPage primaryPage = null;

        if ( aPageName.length() > 0 )
        {
            primaryPage = findValidNamedPage(aThread, aPageName, aClassName);
        }
        else
        {
            // Unnamed pages get a name built from the hex clock value, for example "Temp" plus the
            // hex form of the millisecond time. Two calls in the same millisecond on one thread
            // would produce the same name.
            aPageName = StringUtils.concat(0, "Temp", Long.toHexString(System.currentTimeMillis()));
        }

        /* If an existing page could not be found then create a new page. */
        if ( primaryPage != null )
        {
            if ( oLog.isDebugEnabled() )
            {
                oLog.debug(StringUtils.concat(0,
                    "Using existing primary page '", aPageName, "' for service processing"));
            }
        }
        else
        {
            if ( oLog.isDebugEnabled() )
            {
                oLog.debug(StringUtils.concat(0,
                    "Creating new primary page '", aPageName, "' for service processing"));
            }
            primaryPage = aThread.createPage(aClassName, aPageName);

            /* Apply the model rule settings if a model name has been supplied */
            if ( aModelName.length() > 0 )
            {
                if ( oLog.isDebugEnabled() )
                    oLog.debug("Applying model to primary page");
                ServiceHelper.applyModel(aThread, primaryPage, aModelName);
            }
        }
        return primaryPage;
    }

    /** Set the initial values for parameters used in activities from a page of defaults.
     * Quotes are stripped from the values; the key pyTempPlaceHolder is skipped.
     *   @param aDefaultValues A ClipboardPage of default parameters and values.
     *   @param aParamPage A ParameterPage where defined parameter values will
     *    be stored.
     */
    public static void setDefaultActivityParameters(
        ClipboardPage aDefaultValues, ParameterPage aParamPage)
    {
        for ( Iterator itr = aDefaultValues.keySet().iterator(); itr.hasNext(); )
        {
            String key = (String)itr.next();
            // Skips null or empty keys and the placeholder key pyTempPlaceHolder. Values are
            // stored with their surrounding quotes stripped.
            if ( key == null || key.length() <= 0 || key.equals("pyTempPlaceHolder") ) continue;
            ClipboardProperty prop = aDefaultValues.getProperty(key);

            aParamPage.putString(key, StringUtils.stripQuotes(prop.getStringValue()));
        }
    }

    private static ClipboardPage findValidNamedPage(PRThreadImpl aThread, String aPageName, String aClassName)
    {
        if ( oLog.isDebugEnabled() )
        {
            oLog.debug(StringUtils.concat(0, "Looking for existing primary page '", aPageName, "'"));
        }
        ClipboardPage primaryPage = null;
        if ( aThread.pageExists(aPageName) )
        {
            primaryPage = aThread.getPage(aPageName);
            if ( oLog.isDebugEnabled() )
                oLog.debug(StringUtils.concat(0, "Found a page of class ", primaryPage.getClassName()));

            /* The existing page must be of the expected class or one of its descendants */
            ClassInfo classInfo = aThread.getDictionary().getClassInfo(aClassName);
            // Accepts a page whose class is the expected one or a descendant of it. Any other
            // class is treated as not found, so a fresh page is created in its place.
            if ( !classInfo.isDefinitionOf(primaryPage) && !classInfo.isAncestorOf(primaryPage) )
            {
                if ( oLog.isWarnEnabled() )
                {
                    oLog.warn( StringUtils.concat(0,
                        "Existing primary page '", aPageName, "' has invalid class: expecting '",
                        aClassName, "', actual '", primaryPage.getClassName(), "'"));
                }
                primaryPage = null;
            }
        }
        return primaryPage;
    }

    /** Search a ClipboardProperty list to find the parameter that has been mapped to a given map type
     * and return the corresponding value from a given map.
     *   @param aMapType A String value specifying a map type.
     *   @param aMappings A ClipboardProperty list of parameter mappings, which
     * is the set of parameter values for a service Clipboard page.
     *   @param aValues A Map of the values to search, keyed by the value of
     * mapping.pyParameterName.
     * @return A String containing the desired property value, null if no
     * desired property value could be located.
     */
    private static String findRequestValue(String aMapType, ClipboardProperty aMappings, Map aValues)
    {
        int inputCount = aMappings.size();
        for ( int i = 1; i <= inputCount; i++ )
        {
            ClipboardPage mappingPage = aMappings.getPageValue(i);
            String paramName = mappingPage.getString("pyParameterName");
            String mapTo = mappingPage.getString("pyMapTo");
            // An empty first row means the mapping list holds only a placeholder and has no
            // mappings. Matching stops at the first row mapped to the requested type, even if its
            // value is null.
            if ( i == 1 && paramName.length() == 0 )
                break;
            if ( mapTo.equalsIgnoreCase(aMapType) )
            {
                Object val = aValues.get(paramName);
                if ( val != null )
                    return val.toString();
                else
                    return null;
            }
        }

        return null;
    }

    /** Search a ClipboardProperty list to find the parameter that has been mapped to a given map type
     * and return the corresponding value from a given list.
     *   @param aMapType A String value specifying a map type.
     *   @param aMappings A ClipboardProperty list of parameter mappings, which
     * is the set of parameter values for a service Clipboard page.
     *   @param aValues A List of the values to search, in the same order as
     * the mappings.
     * @return A String containing the desired property value, null if no
     * desired property value could be located.
     */
    private static String findRequestValue(String aMapType, ClipboardProperty aMappings, List aValues)
    {
        int inputCount = aMappings.size();
        for ( int i = 1; i <= inputCount; i++ )
        {
            ClipboardPage mappingPage = aMappings.getPageValue(i);
            String dataType = mappingPage.getString("pyDataType");
            String mapTo = mappingPage.getString("pyMapTo");
            // In a positional list the first row's data type, rather than its name, marks an empty
            // mapping list.
            if ( i == 1 && dataType.length() == 0 )
                break;
            // Positional values must be at least as many as the mapping rows scanned. For example,
            // 3 mappings and 2 values return null when the third row is reached.
            if ( aValues.size() < i )
            {
                oLog.error("Input value list has too few elements");
                return null;
            }
            if ( mapTo.equalsIgnoreCase(aMapType) )
            {
                Object val = aValues.get(i - 1);
                if ( val != null )
                    return val.toString();
                else
                    return null;
            }
        }

        return null;
    }

    static Class classForName(String className) {
        try {
            // Throws NoClassDefFoundError so the static logger initializer need not declare a
            // checked exception.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Rethrown as an error so callers need not declare ClassNotFoundException
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
