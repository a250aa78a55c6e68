package com.lanritec.belvarex.session.internal.mgmt;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ISecurityEventLogger;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class SecurityEventLogger implements ISecurityEventLogger {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private static SecurityEventLogger secEventLogger;
	private static Gson gson ;
	private static LogHelper oLog;
	private static LogHelper securityLog;
	private static final String DEFAPPENDER= "SECURITYEVENT";

	private Map<String, Boolean> tenantSecurityEventConfigMap;
	private Map<String, Boolean> tenantSecurityEventStartLogging;
	//This Map contains event type to configurable property mapping for configurable security events
	private Map<String, String> securityEventPropertyMap;
	private volatile boolean logInMemory=false;
	//This LinkedList contains log entries
	private List<String> logList;



	private SecurityEventLogger() throws InstantiationException {

		// Guards against a second instance created through reflection after the singleton has been
		// set.
		if (secEventLogger != null) {
			throw new InstantiationException("Instance already exists");
		}

		securityEventPropertyMap = new HashMap();
		// To store the mapping for security event configuration setting and the start logging flag for each tenant accessing this rule server node
		tenantSecurityEventConfigMap = new ConcurrentHashMap<String, Boolean>();
		tenantSecurityEventStartLogging = new ConcurrentHashMap<String, Boolean>();

		buildEventPropertyMap();
		gson = new GsonBuilder().create();
		oLog =  new LogHelper(SecurityEvent.class);
		securityLog = new LogHelper(SecurityEventLogger.class);
		logList = Collections.synchronizedList(new LinkedList<String>());
	}


	//This will build map with event type to configurable property mapping for configurable security events.
	private void buildEventPropertyMap() {

		//On successful login
		securityEventPropertyMap.put("LoginSuccess", "pySuccessfulLogin");
		//On Logoff
		securityEventPropertyMap.put("Logoff", "pyLogOut");
		securityEventPropertyMap.put("Obj-Open with access control policy definedSuccess", "pyWorkObjectOpenOnSuccess");
		securityEventPropertyMap.put("Obj-Open with role based access policy definedSuccess", "pyWorkObjectOpenOnSuccess");
		securityEventPropertyMap.put("Database query has executed", "pySQLExecution");
		securityEventPropertyMap.put("Native sql has executed", "pySQLExecution");
		//change of report definition filter values
		securityEventPropertyMap.put("Report filter created", "pyChangeOfRDFilters");
		securityEventPropertyMap.put("Report filter modified", "pyChangeOfRDFilters");
		//Access manager invoked
		securityEventPropertyMap.put("Access manager invoked", "pyAccessManagerInvocation");
		securityEventPropertyMap.put("BIX extract rule executed", "pyBIXExtract");
		securityEventPropertyMap.put("BIX extract rule changed", "pyBIXExtract");
		//Custom event
		securityEventPropertyMap.put("Custom event", "pyCustomEvent");

	}



	//get singleton instance
	public static SecurityEventLogger getInstance() {

		// Double-checked creation; the field is not volatile, so the second check runs under the
		// class lock.
		if (secEventLogger == null) {

			synchronized (SecurityEventLogger.class) {
                if (secEventLogger == null) {
                	try {
                		secEventLogger = new SecurityEventLogger();
                	} catch (InstantiationException instExcep) {
                		// If creation fails, oLog can still be null here and getInstance returns
                		// null.
                		oLog.error(instExcep);
                	}
                }
            }

		}

		return secEventLogger;
	}


	/** initializeCache : no cache is initialized here; configuration is loaded on the first login of a tenant
	 *
	 * @param  PRThread thread, String tenantName
	 *
	 */
	@Override
	public void initializeCache(PRThread thread, String tenantName) {


	}//ends initializeCache() method

	//This has AuthenticationLogging for Login, logoff and authentication failure
	/** logAuthenticationEvent
	 * @param  PublicAPI tools, String eventType, String outcome, String message, Map is name value pair with additional SecurityEvent class fields.
	 */

	@Override
	public void logAuthenticationEvent(PublicAPI tools, String eventType, String outcome, String message, Map <String, String> customFlds) {

		logEvent(tools, "Authentication event", eventType, outcome, message, customFlds);

	}//ends logAuthenticationEvent()

	//This has OAuth2 Security Logging
	/** logOAuth2SecurityEvent
	 * @param  PublicAPI tools, String eventType, String outcome, String message, Map is name value pair with additional SecurityEvent class fields.
	 */

    @Override
	public void logOAuth2SecurityEvent(PublicAPI tools, String eventType, String outcome, String message, Map <String, String> customFlds) {

    	// Goes through logDefaultEvent, so OAuth events skip the tenant registration and
    	// configuration checks applied by logEvent.
    	logDefaultEvent(tools, "OAuth 2.0", eventType, outcome, message, customFlds);

    }//ends logOAuth2SecurityEvent()

    private String getTenantNameAndStartSecurityEventLogging(PublicAPI tools, String eventType){
    	String tenantName=null;

    	//Check whether the tenant is already added and its security event configurations are loaded
      	if(null!=tools){
      		IPRRequestor requestor = (IPRRequestor) tools.getThread().getRequestor();
        	tenantName = requestor.getTenantName();

      		// Only a "Login" event can register a tenant; putIfAbsent returns null just for the
      		// first caller, so the configuration is loaded once per tenant even under concurrent
      		// logins.
      		if (eventType.equals("Login") && null == tenantSecurityEventStartLogging.putIfAbsent(tenantName, true))
			{
				loadConfiguration(tools.getThread(), tenantName);
      		}else if(! tenantSecurityEventStartLogging.containsKey(tenantName)){
    			tenantName=null;
    		}

      	}

      	return tenantName;

    }



    //This has Data access event
  	/** logDataAccessEvent
  	 * @param  PublicAPI tools, String eventType, String outcome, String message, Map is name value pair with additional SecurityEvent class fields
  	 */
	@Override
	public void logDataAccessEvent(PublicAPI tools, String eventType, String outcome, String message, Map <String, String> customFlds) {

		logEvent(tools, "Data access event", eventType, outcome, message, customFlds);

	}//ends logDataAccessEvent()


	//This has security administration event
	/** logSecurityAdministrationEvent
	 * @param  PublicAPI tools, String eventType, String outcome, String message, Map is name value pair with additional SecurityEvent class fields
	 */
	@Override
	public void logSecurityAdministrationEvent(PublicAPI tools, String eventType, String outcome, String message, Map <String, String> customFlds) {

		logEvent(tools, "Security administration event", eventType, outcome, message, customFlds);

	}//ends logSecurityAdministrationEvent()



	/** logCustomEvent
	 * @param  PublicAPI tools, String eventType, String outcome, String message, Map is name value pair with additional SecurityEvent class fields
	 */
	@Override
	public void logCustomEvent(PublicAPI tools, String eventType, String outcome, String message, Map <String, String> customFlds) {

		logEvent(tools, "Custom event", eventType, outcome, message, customFlds);

	}//ends logCustomEvent()

	/** logDefaultEvent - this logs an event into the default appender (or into memory) without checking the tenant configuration.
	 *
	 * The fields are logged sorted by key.
	 *
	 * @param  PublicAPI tools, String eventCategory, String eventType, String outcome, String message, Map is name value pair with additional SecurityEvent class fields
	 */
	@Override
	public void logDefaultEvent(PublicAPI tools, String eventCategory, String eventType, String outcome, String message, Map <String, String> customFlds) {


		// With null tools nothing is logged, since the requestor comes from the thread.
		if(null!=tools){

			IPRRequestor requestor = (IPRRequestor)tools.getThread().getRequestor();
			SecurityEvent secEvent = getSecurityEvent(requestor, eventCategory, eventType, outcome, message );
			String jsonLog = getJson(secEvent, customFlds);
			// The flag is read once per event; a switch between this check and the add can still
			// route an entry either way.
			if(logInMemory){
				logList.add(jsonLog);
			}else{
				 securityLog.logToSpecifiedAppender("INFO", DEFAPPENDER, jsonLog, null);
			}

		}

	}//ends logDefaultEvent()


	/** isEventLoggable
	 * @param  PublicAPI tools, String eventType, Boolean evntOutCome - this method returns a boolean value for whether a particular event is loggable/not to the caller thread.
	 *
	 * It can be used by callers to avoid building payloads for events that will not be logged.
         *
         * This implementation also handles the initial start of logging for a given tenant
	 *
	 */
	@Override
	public boolean isEventLoggable(PublicAPI tools, String eventType, Boolean evntOutCome){
		boolean loggableEvent= false;
		String tenantName = getTenantNameAndStartSecurityEventLogging(tools, eventType);
		if (null != tenantName)
		{
			String outcome ="";
			if (evntOutCome != null)
				outcome = evntOutCome ?  "Success" : "Failure";

			String configurableEventType = eventType + outcome;
			// Check if event is configurable
			String propertyForEventType = null != securityEventPropertyMap.get(eventType) ? securityEventPropertyMap.get(eventType) : securityEventPropertyMap.get(configurableEventType);
			if (null != propertyForEventType){

				// The config key is the tenant name joined to the property name, e.g. tenant
				// "acme" and "pySQLExecution" give "acmepySQLExecution"; a missing key counts as
				// loggable.
				loggableEvent = tenantSecurityEventConfigMap.getOrDefault(tenantName+propertyForEventType, true);

			}else{
				// Event types with no configurable property are always loggable for a registered
				// tenant.
				loggableEvent = true;
			}


		}

		return loggableEvent;

	}//ends isEventLoggable()


	private void logEvent(PublicAPI tools, String eventCategory, String eventType, String outcome, String message, Map <String, String> customFlds) {

		String tenantName = getTenantNameAndStartSecurityEventLogging(tools, eventType);
		if (null != tenantName){
			boolean loggableEvent = true;
			// This compares references, so it holds for the literal passed by logCustomEvent and
			// not necessarily for an equal string built elsewhere.
			if (eventCategory == "Custom event")
			{
				String configurableEventType = eventCategory;
				String propertyForEventType = securityEventPropertyMap.get(configurableEventType);
				loggableEvent = tenantSecurityEventConfigMap.getOrDefault(tenantName+propertyForEventType, true);
			}
			// Search events are always logged; the pySearchQueries setting only decides whether
			// the query text fields are stripped from customFlds first.
			if(eventType.equals("Search")){
				String propertyForEventType = "pySearchQueries";
				loggableEvent = tenantSecurityEventConfigMap.getOrDefault(tenantName+propertyForEventType, true);
				if(!loggableEvent){
					// This mutates the caller's map, and customFlds must be non-null here or this
					// throws.
					customFlds.remove("luceneQuery");
					customFlds.remove("elasticSearchQuery");
				}
				// Reset so that a disabled search setting removes the queries but still lets the
				// event through.
				loggableEvent= true;
			}

			if(loggableEvent){

				// A non-null tenantName means tools was non-null, so the thread lookup here is
				// reached only with tools present.
				IPRRequestor requestor = (IPRRequestor)tools.getThread().getRequestor();
				SecurityEvent secEvent = getSecurityEvent(requestor, eventCategory, eventType, outcome, message );
				String jsonLog = getJson(secEvent, customFlds);
				if(logInMemory){
					logList.add(jsonLog);
				}else{
					 securityLog.logToSpecifiedAppender("INFO", DEFAPPENDER, jsonLog, null);
				}


			}

		}


	}//ends logEvent()



	public List<Map<String,String>> getLogsFilteredOnEventCategory(String appender, String eventCategory) throws IOException {
    	List<Map<String,String>> results = new LinkedList<Map<String, String>>();
    	// Each entry is JSON written by getJson, so it parses back to a flat string map; an entry
    	// lacking eventCategory throws a NullPointerException here.
    	synchronized (logList) {
    	for(String log:logList){
    		Map<String,String> fldMap =  gson.fromJson(log, Map.class);
    		if(fldMap.get("eventCategory").equals(eventCategory)){
    			results.add(fldMap);
    		}

    	}
    	// Reading drains the whole buffer, including entries that did not match the filter.
    	logList.clear();
    	}
    	return results;
	}


	public List<Map<String,String>> getLogsFilteredOnEventType(String appender, String eventType) throws IOException {

		List<Map<String,String>> results = new LinkedList<Map<String, String>>();
    	synchronized (logList) {
    	for(String log:logList){
    		Map<String,String> fldMap =  gson.fromJson(log, Map.class);
    		if(fldMap.get("eventType").equals(eventType)){
    			results.add(fldMap);
    		}

    	}
    	// As above, every buffered entry is discarded, not only the returned ones.
    	logList.clear();
    	}
    	return results;
	}


	public void logInMemory(boolean value){
		synchronized (this) {
			logInMemory=value;
		}

		// Turning in-memory logging off drops any entries that were never read.
		if(value==false){
			logList.clear();
		}

	}

	private SecurityEvent getSecurityEvent(IPRRequestor requestor, String eventCategory, String eventType, String outcome, String message ){

		SecurityEvent event = new SecurityEvent();
		event.setEventCategory(eventCategory);

		if(null!=requestor){
			event.setTenantID(requestor.getTenantName());
			event.setOperatorID(requestor.getAuthentication().getUserName());
			event.setNodeID(requestor.getNode().getNodeUniqueID());
			event.setIpAddress(requestor.getRequestorPage().getString("pxReqRemoteAddr"));
			event.setAppName(requestor.getAuthorization().getApplicationName());
			// pyLastSignon is cut at its first dot, e.g. "abc.def" gives "abc"; a null value
			// throws in getRequestorsIdentity.
			event.setRequestorIdentity(getRequestorsIdentity(requestor.getRequestorPage().getString("pyLastSignon")));
		}

		event.setMessage(message);
		event.setOutcome(outcome);

  		event.setEventType(eventType);

		return event;
	}//ends getSecurityEvent()

	@Override
	public void loadSecEventLogSettings(PRThread prThread, ClipboardPage secEventConfigPage) {

		String tenantName = ((IPRRequestor) prThread.getRequestor()).getTenantName();
		// With no page supplied, the settings are read from the database as on first login.
		if (null == secEventConfigPage) {
			loadConfiguration(prThread, tenantName);
		}else {

			synchronized (tenantSecurityEventConfigMap) {
				tenantSecurityEventConfigMap.put(tenantName+"pySuccessfulLogin", secEventConfigPage.getBoolean("pySuccessfulLogin"));
				tenantSecurityEventConfigMap.put(tenantName+"pyLogOut", secEventConfigPage.getBoolean("pyLogOut"));
				tenantSecurityEventConfigMap.put(tenantName+"pyWorkObjectOpenOnSuccess", secEventConfigPage.getBoolean("pyWorkObjectOpenOnSuccess"));
				tenantSecurityEventConfigMap.put(tenantName+"pySQLExecution", secEventConfigPage.getBoolean("pySQLExecution"));
				tenantSecurityEventConfigMap.put(tenantName+"pyChangeOfRDFilters", secEventConfigPage.getBoolean("pyChangeOfRDFilters"));
				tenantSecurityEventConfigMap.put(tenantName+"pyAccessManagerInvocation", secEventConfigPage.getBoolean("pyAccessManagerInvocation"));
				tenantSecurityEventConfigMap.put(tenantName+"pyBIXExtract", secEventConfigPage.getBoolean("pyBIXExtract"));
				tenantSecurityEventConfigMap.put(tenantName+"pyCustomEvent", secEventConfigPage.getBoolean("pyCustomEvent"));
				tenantSecurityEventConfigMap.put(tenantName+"pySearchQueries", secEventConfigPage.getBoolean("pySearchQueries"));
			} // sync block tenantSecurityEventConfigMap

		}


	}

	private void loadConfiguration(PRThread thread, String tenantName){

      	  try {
                // The SQL orders by pxsavedatetime descending, so only the first row, the most
                // recently saved configuration, is used.
                ClipboardPage resultsPage = thread.createPage("Data-Admin-Security-SecurityEventConfig", "secEventResults");
                String sql  = "SELECT pzPVStream AS \"pzPVStream\" from {CLASS:Data-Admin-Security-SecurityEventConfig}  WHERE  pxObjClass = 'Data-Admin-Security-SecurityEventConfig' and pyName = 'SecurityEventConfiguration' order by pxsavedatetime DESC";

                 thread.getDatabase().executeRDB(sql, resultsPage);
                 ClipboardProperty secEventConfig = resultsPage.getProperty("pxResults");

                 if (null != secEventConfig && secEventConfig.iterator().hasNext()){

      	                ClipboardPage secEventConfigPage = (secEventConfig.iterator().next()).getPageValue();

      	              	// An empty first row leaves the tenant's existing keys untouched, unlike
      	              	// the no-rows branch below.
      	              	if(secEventConfigPage != null && !secEventConfigPage.isEmpty()){
                	        synchronized (tenantSecurityEventConfigMap) {
	      	                	tenantSecurityEventConfigMap.put(tenantName+"pySuccessfulLogin", secEventConfigPage.getBoolean("pySuccessfulLogin"));
	      		                tenantSecurityEventConfigMap.put(tenantName+"pyLogOut", secEventConfigPage.getBoolean("pyLogOut"));
	      		                tenantSecurityEventConfigMap.put(tenantName+"pyWorkObjectOpenOnSuccess", secEventConfigPage.getBoolean("pyWorkObjectOpenOnSuccess"));
	      		                tenantSecurityEventConfigMap.put(tenantName+"pySQLExecution", secEventConfigPage.getBoolean("pySQLExecution"));
	      		                tenantSecurityEventConfigMap.put(tenantName+"pyChangeOfRDFilters", secEventConfigPage.getBoolean("pyChangeOfRDFilters"));
	      		                tenantSecurityEventConfigMap.put(tenantName+"pyAccessManagerInvocation", secEventConfigPage.getBoolean("pyAccessManagerInvocation"));
	      		                tenantSecurityEventConfigMap.put(tenantName+"pyBIXExtract", secEventConfigPage.getBoolean("pyBIXExtract"));
	      		                tenantSecurityEventConfigMap.put(tenantName+"pyCustomEvent", secEventConfigPage.getBoolean("pyCustomEvent"));
	      		                tenantSecurityEventConfigMap.put(tenantName+"pySearchQueries", secEventConfigPage.getBoolean("pySearchQueries"));

                        	}//sync block
                        }

                }
                else{
                	//No saved security event configuration was found, so set all values to false

                	synchronized (tenantSecurityEventConfigMap) {
                    	tenantSecurityEventConfigMap.put(tenantName+"pySuccessfulLogin", false);
    	                tenantSecurityEventConfigMap.put(tenantName+"pyLogOut", false);
    	                tenantSecurityEventConfigMap.put(tenantName+"pyWorkObjectOpenOnSuccess", false);
    	                tenantSecurityEventConfigMap.put(tenantName+"pySQLExecution", false);
    	                tenantSecurityEventConfigMap.put(tenantName+"pyChangeOfRDFilters", false);
    	                tenantSecurityEventConfigMap.put(tenantName+"pyAccessManagerInvocation", false);
    	                tenantSecurityEventConfigMap.put(tenantName+"pyBIXExtract", false);
    	                tenantSecurityEventConfigMap.put(tenantName+"pyCustomEvent", false);
    	                tenantSecurityEventConfigMap.put(tenantName+"pySearchQueries", false);

                	}
                }

                // The temporary results page is removed only on success; a DatabaseException skips
                // this line.
                resultsPage.removeFromClipboard();

            } catch (DatabaseException dbException) {

            	// On a database failure no keys are written, so every event for this tenant
            	// defaults to loggable.
            	oLog.error("Caught db exception while loading Security event configuration Data-Admin-Security-SecurityEventConfig  during preload, message : "+dbException.getMessage());

            }


	}//ends loadConfiguration()

	//Returns the json of the event fields and the non-blank custom fields, sorted by key.

	private String getJson(SecurityEvent secEvent, Map<String, String> customEvents){
		Map<String, String> securityEventMap  = new HashMap<String, String>();
    	// Every non-static declared field that is not null becomes a JSON key named after the
    	// field.
    	Field[] flds = SecurityEvent.class.getDeclaredFields();
  	 	for (Field fld : flds )  {
  	 		if (! Modifier.isStatic(fld.getModifiers())){

  	 			//If you want to access private fields, one needs to invoke the setAccessible(true) method on the Field object.
				try {
					fld.setAccessible(true);
					if (null != fld.get(secEvent)){
						securityEventMap.put(fld.getName(), fld.get(secEvent).toString());
					}

				} catch (IllegalArgumentException|IllegalAccessException excep) {

					oLog.fatal(excep);
				}


  	 		}
	   	}


  	 	if(null!=customEvents){
  		 	for (Map.Entry<String ,String> entry : customEvents.entrySet()) {
  		 		//check for null and blank/empty and put into securityEventMap
  		 		if(StringUtils.isBlank(entry.getValue()))
  		 		continue;
  		 			securityEventMap.put(entry.getKey(), entry.getValue());
  		 	}

  	 	}

  	 	// Copying into a TreeMap makes the JSON keys come out in sorted order, e.g. appName before
  	 	// eventCategory.
  	 	Map<String, String> secEventSortedMap = new TreeMap<String, String>();
  	 	secEventSortedMap.putAll(securityEventMap);

  	 	return gson.toJson(secEventSortedMap, Map.class);
	}



	//get SecurityEvent form Json
	private SecurityEvent getSecurityEventFromJsonElement(JsonElement logEntry){

		Map<String,String> fldMap =  gson.fromJson(logEntry, Map.class);
		SecurityEvent event = new SecurityEvent();
		Field[] flds = SecurityEvent.class.getDeclaredFields();
		for (Field fld : flds )  {

 			//If you want to access private fields, one needs to invoke the setAccessible(true) method on the Field object.
				try {
					fld.setAccessible(true);
					// Fields absent from the JSON are set to null; a static field is written too,
					// unlike in getJson.
					fld.set(event, fldMap.get(fld.getName()));
				} catch (IllegalArgumentException|IllegalAccessException excep) {
					oLog.fatal(excep);
				}
		}
		return event;
	}

	private String getRequestorsIdentity(String lastSignOn){
		// The split keeps everything before the first dot, or the whole string when there is no
		// dot.
		String reqIdentity = lastSignOn.split("\\.")[0];
		return reqIdentity;
	}




}
