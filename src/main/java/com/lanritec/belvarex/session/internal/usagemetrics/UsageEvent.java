/*
 * Builds one usage-metrics event and hands it to a pluggable collector. An event carries an event
 * type and a JSON properties string, plus request and node metadata read from clipboard pages
 * through the PublicAPI. Instances come from the static getPRUsageEventInstance factories, and the
 * constructor picks the collector from an engine setting. The captureUsageEvent overloads turn a
 * parameter page or properties object into JSON, set the type, fill the metadata, then check that
 * the type is enabled before calling collectUsageEvent. Failures are raised as alerts and reported
 * as false rather than thrown, and the fields are filled in a set order because later steps read
 * earlier ones.
 */
package com.lanritec.belvarex.session.internal.usagemetrics;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.AlertEvent;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.context.PegaThread;
import com.lanritec.belvarex.priv.usagemetrics.IUsageEvent;
import com.lanritec.belvarex.priv.usagemetrics.UsageEventProperties;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.pal.PAL;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Usage event carrying the event data and the request metadata
 *
 */
public class UsageEvent implements IUsageEvent {
	/**
	 * Import CVS Version and register module
	 */
	private static final String VERSION = ModuleVersion.register("$Id: UsageEvent.java, 2019-10-25 John Smith $");

	/**
	 * Log for this class
	 */
	protected static final LogHelper oLog = new LogHelper(String.class);

	/**
	 * Name of the requestor page
	 */
	private static final String REQUESTOR_PAGE_NAME = "pxRequestor";
	
	/**
	 * Name of the requestor ID key
	 */
	private static final String REQUESTOR_ID_KEY = "pzRequestorId";

	/**
	 * PDC id constant
	 */
	private static final String PDC_MSG_ID = "USGMTR001";
	
	/**
	 * Error message for empty event type and malformed event properties json
	 */
	private static final String ERROR_MSG = "Streaming of the usage data failed as event type is empty or event properties json is malformed ";

	/**
	 * Engine setting key whose value names the collector class to use; when the setting is absent
	 * the default class below is used instead.
	 */
	private static final String USG_METRICS_COLLECTORCLASS     = "usagemetrics/collectorClass";    // usage metrics collector classname
	private static final String USG_METRICS_DEFAULT_COLLECTORCLASS = "com.lanritec.belvarex.session.internal.usagemetrics.UsageEventCollectorToLogger";    // default usage metrics implementation


	/**
	 * One formatter per event instance; its time zone is forced to UTC each time a timestamp is
	 * taken, so the stored time does not depend on the server zone.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Set once at construction from the engine setting and used by captureUsageEvent(PublicAPI) to
	 * deliver the event; setUsageEventCollectorInstance can replace it.
	 */
	private UsageEventCollector usageEventCollectorInstance;

	// Event specific fields
	private String eventType;
	private String eventProperties;

	// Request metadata fields
	private String environmentType;
	private String deploymentName;
	private String deploymentTopology;
	private String customerID;
	private String platformVersion;
	private String requestorType;
	private String userID;
	private String sessionID;
	private String url;
	private String productionLevel;
	private String accessGroup;
	private String userAgent;
	private String messageTimeStamp;
	private String applicationStack;
	private String usageIdentifier;
	private String portal;
	private String harnessName;
	private String harnessClass;
	private String requestorRemoteAddress;
	/**
	 * Stays 0 unless setInteractionID finds a PAL.
	 */
	private int interactionID;

	public int getInteractionID() {
		return interactionID;
	}

	public String getEventType() {
		return eventType;
	}

	public String getEventPropertiesJSON() {
		return eventProperties;
	}

	public String getEnvironmentType() {
		return environmentType;
	}

	public String getDeploymentName() {
		return deploymentName;
	}

	public String getDeploymentTopology() {
		return deploymentTopology;
	}

	public String getCustomerID() {
		return customerID;
	}

	public String getPlatformVersion() {
		return platformVersion;
	}

	public String getRequestorType() {
		return requestorType;
	}

	public String getUserID() {
		return userID;
	}

	public String getSessionID() {
		return sessionID;
	}

	public String getUrl() {
		return url;
	}

	public String getProductionLevel() {
		return productionLevel;
	}

	public String getAccessGroup() {
		return accessGroup;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public String getMessageTimeStamp() {
		return messageTimeStamp;
	}

	public String getApplicationStack() {
		return applicationStack;
	}

	public String getUsageIdentifier() {
		return usageIdentifier;
	}

	public String getPortal(){ return portal;}

	public String getRequestorRemoteAddress(){ return requestorRemoteAddress;}

	public String getHarnessClass(){ return harnessClass;}
	
	public String getHarnessName(){ return harnessName;}
	
	/**
	 * Expose the page name and key used to read the requestor ID, so callers can look up the same
	 * clipboard data.
	 */
	public static String getRequestorPageName() {
		return REQUESTOR_PAGE_NAME;
	}
	
	public static String getRequestorIdKey() {
		return REQUESTOR_ID_KEY;
	}

	/**
	 * This setter and the other public String setters that follow store the value as given and
	 * always return true; among the setters, only setEventPropertiesJSON can return false.
	 */
	@Override
	public boolean setApplicationStack(String applicationStack) {
		this.applicationStack = applicationStack;
		return true;
	}

	/**
	 * Reads the flattened application stack and joins each non-null entry as product name, colon,
	 * version, prepending each one, so the order is reversed. For example, entries A 1.0 then B
	 * 2.0 build "B:2.0|A:1.0|", and the final substring drops the trailing bar. Any exception is
	 * logged and leaves the stored stack unchanged.
	 */
	public void setApplicationStack(PublicAPI tools){

		List<ClipboardPage> appStack = new ArrayList<ClipboardPage>();
		try {
			appStack = ((PegaAPI) tools).getFlattenedApplicationStack();

			int nLength = appStack.size();

			String appMetaData="";

			for (int i = 0; i < nLength; i++) {

				if(appStack.get(i)!=null)
				{
					appMetaData= appStack.get(i).getProperty("pyProductName").getStringValue() + ":" + appStack.get(i).getProperty("pyProductVersion").getStringValue() +"|"+ appMetaData;
				}

			}

			setApplicationStack(appMetaData.substring(0,appMetaData.length()-1));



		} catch (InvalidConfigurationException ex) {
			oLog.error("Invalid configuration exception in getFlattenedApplicationStack", ex);
		} catch (DatabaseException ex) {
			oLog.error("Databese exception in getFlattenedApplicationStack", ex);
		}catch(Exception e){
			oLog.error("Error while setting the application stack ");
		}

	}

	@Override
	public boolean setPortal(String portal){
		this.portal = portal;
		return true;
	}

	@Override
	public boolean setHarnessName(String harnessName){
		this.harnessName = harnessName;
		return true;
	}

	@Override
	public boolean setHarnessClass(String harnessClass){
		this.harnessClass = harnessClass;
		return true;
	}

	@Override
	public boolean setUserAgent(String userAgent){
		this.userAgent = userAgent;
		return true;
	}

	@Override
	public boolean setRequestorRemoteAddress(String requestorRemoteAddress){
		this.requestorRemoteAddress = requestorRemoteAddress;
		return true;
	}
	
	@Override
	public boolean setUserID(String userID){
		this.userID = userID;
		return true;
	}
	
	@Override
	public boolean setUrl(String url){
		this.url = url;
		return true;
	}
	
	@Override
	public boolean setRequestorType(String requestorType){
		this.requestorType = requestorType;
		return true;
	}

	@Override
	public boolean setAccessGroup(String accessGroup){
		this.accessGroup = accessGroup;
		return true;
	}
	
	@Override
	public boolean setSessionID(String sessionID){
		this.sessionID = sessionID;
		return true;
	}
		
	private void setEventType(String eventType) {
		this.eventType = eventType;
	}

	/**
	 * Replaces the collector chosen at construction, so later captures go to the given collector.
	 */
	public void setUsageEventCollectorInstance(UsageEventCollector usageEventCollectorInstance)
	{
		this.usageEventCollectorInstance = usageEventCollectorInstance;
	}

	/**
	 * Rejects invalid JSON with an alert and keeps the previous value. Valid JSON has its CR and
	 * LF characters removed, so the collector can splice it raw into a single-line log message.
	 */
	@Override
	public boolean setEventPropertiesJSON(String eventProperties) {

		if (!isValidJson(eventProperties))
		{
			handleException("Streaming of the usage data failed as event properties json is malformed ");
			return false;
		}
		else{
			eventProperties = eventProperties.replace("\n", "").replace("\r", "");
			this.eventProperties = eventProperties;
			return true;
		}
	}

	/**
	 * Picks the user ID in this order: the operator page's encrypted ID, then the encrypted user
	 * details from the requestor metadata data page when that ID is blank, then the requestor type
	 * when there is no operator page. Any exception sets "NA" and raises an alert. Because of the
	 * fallback, requestorType must be set before this runs, as populateBasicMetaData does.
	 */
	public void setUserID(PublicAPI tools){
		ClipboardPage op = tools.findPage("OperatorID");
		try{
			if(op != null){
				String encryptedID = op.getProperty("pzEncryptedID").getStringValue();
				if(encryptedID.equals("") || encryptedID == null)
					userID = tools.findPage("D_pzUsageMetricsRequestorMetaData").getProperty("pyEncryptedUserDetails").getStringValue();				
				else
					userID = encryptedID;
			}else{
				userID = requestorType;
			}
		}catch(Exception e){
			userID = "NA";
			handleException("Unable to get encrypted user id"+e.getMessage());
		}
	}
	
	public void setUsageIdentifier(String usageIdentifier)
	{
		this.usageIdentifier	= usageIdentifier;
	}
	
	/**
	 * Leaves interactionID unchanged when the API has no PAL.
	 */
	private void setInteractionID(PublicAPI tools) {
		PAL pal =  tools.getPAL();
		if(pal != null)this.interactionID = pal.getInteraction();
	}
	
	/**
	 * Chooses only the collector; metadata is filled later by captureUsageEvent(String, String,
	 * PublicAPI).
	 */
	protected UsageEvent(){
		usageEventCollectorInstance = getUsageEventCollectorInstance();
	}

	/**
	 * Fills node and request metadata at creation, so the caller only needs setEventPropertiesJSON
	 * followed by captureUsageEvent(PublicAPI).
	 */
	protected UsageEvent(String eventType, PublicAPI tools){
		
		setEventType(eventType);
		usageEventCollectorInstance = getUsageEventCollectorInstance();
		populateNodelevelMetaData(tools);
		populateBasicMetaData(tools);
	}
	
	/**
	 * The type is set first because populateBasicMetaData reads it to decide on additional
	 * content. The result of setEventPropertiesJSON is ignored here, since the final capture
	 * validates the properties again.
	 */
	@Override
	public boolean captureUsageEvent(String eventType, String eventProperties, PublicAPI tools) {
		// Capture the event type
		setEventType(eventType);
		
		setEventPropertiesJSON(eventProperties);
		
		populateBasicMetaData(tools);

		populateNodelevelMetaData(tools);

		return captureUsageEvent(tools);
	}

	/**
	 * Register the event
	 *
	 * @return true if successful
	 */
	@Override
	public boolean captureUsageEvent(PublicAPI tools)
	{
		// A null type returns false without an alert. An empty type, invalid properties or a type
		// disabled in D_pzUsageEvent each raise the same alert and return false. Only an enabled
		// event reaches the collector, whose result is returned.
		if(eventType != null){
			// Check if Usage Metrics is enabled, if not skip logging
			if(eventType.isEmpty() || !isValidJson(eventProperties) || !isUsageAnalyticsEnabled(eventType, tools)) {
				handleException(ERROR_MSG);
				oLog.debug(ERROR_MSG);
				return false;
			}
			else {
				oLog.debug("Registering event with EventType: "+eventType+", Eventproperties: "+eventProperties);
				return usageEventCollectorInstance.collectUsageEvent(this);
			}
		}else{
			return false;
		}
	}

	/**
	 * Serializes the parameter page to JSON with Gson and delegates to the String overload. A
	 * serialization failure or a null page is logged and returns false.
	 */
	@Override
	public boolean captureUsageEvent(String eventType, ParameterPage aParams, PublicAPI tools){
		if(aParams != null){
			String json = "";
			try{
				json = new Gson().toJson(aParams);
			}catch(Exception ex){
				oLog.error("Error while capturing Usage Data From Parameter Page"+ex.getMessage(),ex);
				return false;
			}
			return captureUsageEvent(eventType, json, tools);
		}else{
			oLog.error("ERROR:Usage Parameter page is null");
			return false;
		}
	}

	/**
	 * Same as the parameter-page overload, but it serializes a UsageEventProperties object.
	 */
	@Override
	public boolean captureUsageEvent(String eventType, UsageEventProperties usagePage, PublicAPI tools)
	{
		if(usagePage != null){
			String json = "";
			try{
				json = new Gson().toJson(usagePage);			 
			}catch(Exception ex){
				oLog.error("Error while capturing Usage Data"+ex.getMessage(),ex);
				return false;
			}
			return captureUsageEvent(eventType, json, tools);
		}else{
			oLog.error("ERROR:UsageEventProperies Object is null");
			return false;
		}
	}

	/**
	 * Public factories: the no-argument form only chooses a collector, while the other also fills
	 * metadata for the given type.
	 */
	public static IUsageEvent getPRUsageEventInstance() {
		return new UsageEvent();
	}
	
	public static IUsageEvent getPRUsageEventInstance(String eventType, PublicAPI tools) {
		return new UsageEvent(eventType, tools);
	}

	/**
	 * Uses the usagemetrics/collectorClass setting when it is present, otherwise the logger
	 * collector, and passes the class name to UsageEventCollectorFactory.
	 */
	protected UsageEventCollector getUsageEventCollectorInstance() {
		
		String usgCollectorClass = PREngineProvider.getExec().getSettings().getSetting(USG_METRICS_COLLECTORCLASS)==null?USG_METRICS_DEFAULT_COLLECTORCLASS:PREngineProvider.getExec().getSettings().getSetting(USG_METRICS_COLLECTORCLASS);
		return UsageEventCollectorFactory.getInstance(usgCollectorClass!=null?usgCollectorClass:USG_METRICS_DEFAULT_COLLECTORCLASS);
	}

	/**
	 * Copies environment fields from D_pzEnvironmentDetails, or raises an alert and leaves them
	 * unset when that page is missing. The timestamp is taken on every call, with millisecond
	 * precision in UTC.
	 */
	protected  void populateNodelevelMetaData(PublicAPI tools) {
		ClipboardPage nodeMetaData = tools.findPage("D_pzEnvironmentDetails");

		// Get the environment details clipboard page if available
		if (nodeMetaData != null) {
			environmentType = nodeMetaData.getString("pxEnvironmentType");
			deploymentName = nodeMetaData.getString("pxDeploymentName");
			deploymentTopology = nodeMetaData.getString("pxDeploymentTopology");
			customerID = nodeMetaData.getString("pxCustomerID");
			platformVersion = nodeMetaData.getString("pxPlatformVersion");
		} else {
			handleException("Unable to get the node level metadata of the request as data page D_pzEnvironmentDetails is not available");
		}

		Date date = new Date();
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		messageTimeStamp = dateFormat.format(date.getTime());
	}

	/**
	 * A missing requestor page or any lookup failure jumps to the catch, so the fields after the
	 * failing step keep their earlier values and an alert is raised. The additional-content check
	 * sits outside the try, so it runs either way.
	 */
	protected  void populateBasicMetaData(PublicAPI tools) {
		ClipboardPage pxRequestorPage = tools.findPage(REQUESTOR_PAGE_NAME);
		setInteractionID(tools);
		setUsageIdentifier("USGMTR9223");
		try {
			setApplicationStack(tools);
			String requestorID = pxRequestorPage.getString(REQUESTOR_ID_KEY);
			
			// Must come before setUserID, which falls back to requestorType when there is no
			// operator page.
			setRequestorType(getRequestorType(requestorID));
			sessionID = pxRequestorPage.getString("pxClientSession");
			
			// Uses an empty production level when no pxProcess page exists.
			productionLevel = tools.findPage("pxProcess") != null ? tools.findPage("pxProcess").getString("pzProductionLevel"): "";
			setUserID(tools);
	
			accessGroup = tools.findPage("pxRequestor.OperatorID") == null ?"":tools.findPage("pxRequestor.OperatorID").getString("pyAccessGroup");
				
		} catch (Exception ex) {
			handleException("Unable to get the basic metadata " + ex.getMessage() + " \t event data: " + this.toString());
		}
		
		String eventType = getEventType();
		if(captureAdditionalContent(eventType, tools))
		{
			populateBasicMetaDataAdditionalContent(tools);
		}
	}

	/**
	 * Only runs when D_pzUsageEvent enables additional content for this type. It reads the user
	 * agent, URL, portal and remote address, and derives the harness from the active display page
	 * for the portal.
	 */
	protected  void populateBasicMetaDataAdditionalContent(PublicAPI tools) {

		ClipboardPage pxRequestorPage = tools.findPage(REQUESTOR_PAGE_NAME);
		try {
			if (pxRequestorPage != null) {
				userAgent = tools.findPage(REQUESTOR_PAGE_NAME).getString("pyUserAgent");
				url = pxRequestorPage.getString("pxReqContextURI");
			} else {
				handleException("Unable to get the basic metadata a the pxRequestor page is not available  \t event data: " + this.toString());
			}
			portal = tools.findPage("pxThread") != null ? tools.findPage("pxThread").getString("pxPortal"): "";
			requestorRemoteAddress = tools.findPage("pxRequestor") != null ? tools.findPage("pxRequestor").getString("pxReqRemoteAddr"): "";

			// The harness is looked up only when a portal is known and the Declare_pyDisplay data
			// page is already loaded; findDataPageWithoutLoading avoids triggering a load. For a
			// portal P, the page read is Declare_pyDisplay.pyDisplay(P).pyUIActive(1). In every
			// other case the harness name and class are set to empty strings.
			if(portal != null && !"".equals(portal)) {
				String pageName = "Declare_pyDisplay.pyDisplay("+ portal + ").pyUIActive(1)";
				PegaThread thread = (PegaThread)(tools.getThread());
				if(thread.findDataPageWithoutLoading("Declare_pyDisplay")!=null){
					harnessName = tools.findPage(pageName) != null ? tools.findPage(pageName).getString("pyStreamName"): "";
					harnessClass = tools.findPage(pageName) != null ? tools.findPage(pageName).getString("pzPrimaryHarnessPageClass"): "";
				}else{
					harnessName = "";
					harnessClass = "";
				}
			}
			else {
				harnessName = "";
				harnessClass = "";
			}

		} catch (Exception ex) {
			handleException("Unable to get the basic metadata " + ex.getMessage() + " \t event data: " + this.toString());
		}
	}

	/**
	 * Returns true only when Gson can parse the text into some value; null or a syntax error gives
	 * false.
	 */
	private boolean isValidJson(String eventProperties) {

		if(eventProperties == null)return false;

		Gson gson = new Gson();
		try {
			gson.fromJson(eventProperties, Object.class);
			return true;
		}catch(JsonSyntaxException ex) {
			return false;
		}
	}

	/**
	* Handle the exception and log it to the logger
	* @param errorMsg the error message
	*/
	protected  void handleException(String errorMsg)
	{
		// Every failure in this class goes out as an alert under the same PDC message ID.
		oLog.alert(AlertEvent.newExceptionAlert(PDC_MSG_ID, errorMsg));
	}

	/**
	 * Maps the first letter of the requestor ID: "H123" gives "Browser", "A…" gives "Service",
	 * "B…" gives "Agent", and any other letter gives an empty string.
	 */
	protected String getRequestorType(String requestorID){
		if (requestorID.startsWith("H")) {
			return "Browser";
		} else if (requestorID.startsWith("A")) {
			return "Service";
		} else if (requestorID.startsWith("B")) {
			return "Agent";
		} else
			return "";
	}

	/**
	 * Check if usage Analytics is enabled
	 * @param eventType the event type
	 * @return the enablement status
	 */
	public static boolean isUsageAnalyticsEnabled(String eventType, PublicAPI tools)
	{
		if("".equals(eventType) || eventType == null) return false;
		else
		{		
			ParameterPage parameters = new ParameterPage();
	 		parameters.putParamValue("UsageEventType", eventType);
			ClipboardPage configuration = tools.findPage("D_pzUsageEvent",parameters);
			return configuration != null && configuration.getProperty("pyIsEnabled").toBoolean();
	

		}
	}
	
	/**
	 * Reads pxCaptureAdditionalContent from the same data page. A missing page or any read failure
	 * raises an alert and gives false, as does an empty or null type.
	 */
	public boolean captureAdditionalContent(String eventType, PublicAPI tools)
	{
		if("".equals(eventType) || eventType == null) return false;
		else
		{		
			ParameterPage parameters = new ParameterPage();
	 		parameters.putParamValue("UsageEventType", eventType);
			boolean captureAdditionalContent = false;
			
			try
	 		{
	 			ClipboardPage usageEventPage = tools.findPage("D_pzUsageEvent",parameters);
	        	captureAdditionalContent = usageEventPage.getBoolean("pxCaptureAdditionalContent");
	 		}
	 		catch(Exception ex)
	 		{
	 			handleException("Unable to get CaptureAdditionalContent from D_pzUsageEvent"+ex.getMessage());
	 		}
			
			return captureAdditionalContent;
	
		}
	}
	
}
