package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.management.internal.system.operations.AvailableListenersOnLocalNodeCommand;
import com.lanritec.belvarex.management.internal.utils.ListenerManagementUtil;

import com.lanritec.belvarex.priv.management.ManagementAPIHelper;

import java.util.ArrayList;

public class ListenerManagementAPI extends ManagementAPIHelper
{
	public static final String COPYRIGHT = "Copyright (c) 2005 Pegasystems Inc.";

	public static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: ListenerManagementAPI.java,v 1.15 2006/09/29 14:41:22 alibj Exp $");

	static Class listenerManagementAPIClass;

	private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper( listenerManagementAPIClass == null ? (listenerManagementAPIClass = loadClass("com.lanritec.belvarex.management.internal.ListenerManagementAPI")) : listenerManagementAPIClass );


	private static final String LISTENER_STATUS                     = "ListenerStatus";
	private static final String LISTENER_OPERATION_STATUS           = "ListenerOperationStatus";
	private static final String AVAILABLE_LISTENERS                 = "AvailableListeners";
	private static final String RUNNING_LISTENERS                   = "RunningListeners";
	private static final String LISTENER                            = "Listener";
	private static final String LISTENER_ID                         = "ListenerID";
	private static final String LISTENER_CLASS                      = "ListenerClass";
	private static final String LISTENER_NAME                       = "ListenerName";
	private static final String LAST_ACCESS                         = "LastAccess";
	private static final String TIME_STARTED                        = "TimeStarted";
	private static final String REQUEST_COUNT                       = "RequestCount";
	private static final String LAST_REQUEST                        = "LastRequest";
	private static final String ERROR_COUNT                         = "ErrorCount";
	private static final String LISTENER_ERROR_MESSAGE              = "ListenerErrorMessage";
	private static final String LAST_ERROR                          = "LastError";
	private static final String LISTENER_JAVA_CLASS                  = "ListenerJavaClass";
	private static final String START_LISTENER                      = "StartListener";
	private static final String STOP_LISTENER                       = "StopListener";
    private static final String STOP_TYPE                           = "StopType";
    private static final String STOP_ALL                            = "StopAll";
	private static final String RESTART_LISTENER                    = "RestartListener";
	private static final String RESTART_TYPE                        = "RestartType";
	private static final String RESTART_ALL                         = "RestartAll";
	private static final String VIEW_RULE_DATA                      = "ViewRuleData";
	private static final String RULE_DATA                           = "RuleData";
    private static final String ISALIVE                             = "ListenerIsAlive";
    private static final String QUERY                               = "ListenerQuery";

    /**
     * Read once when the class initializes, from whichever thread loads it, and not re-read per
     * call.
     */
    protected static boolean isInEtier = com.lanritec.belvarex.pub.context.ThreadInEtier.get();

	/**
	 * Gets the available listeners and the status of all running listeners.
	 * @return String  xmlDoc representation
	 */

	public static String ListenerStatus()
	{
		return ListenerStatus(null);
	}

	/**
	 * The listener status limited to the listeners the tenant may handle (all of them for no
	 * tenant or "ALL").
	 */
	public static String ListenerStatus(String aTenantName)
	{
		StringBuffer sb = com.lanritec.belvarex.priv.factory.StringBufferFactory.acquire(3000);
		initialize(sb, LISTENER_STATUS);

		// The AvailableListeners element is omitted entirely when nothing is configured for this
		// node.
		java.util.List availlist = getAvailableListeners(aTenantName);
		if (availlist.size() > 0) {
			appendElementStart(sb, AVAILABLE_LISTENERS);
			for(int i=0; i<availlist.size(); i++) {
				appendSimpleElement(sb, "Name", (String)availlist.get(i));
			}
			appendElementEnd(sb, AVAILABLE_LISTENERS);
		}

		String[] stateIDs = listenerStateManager().getListenerStateIDs();
		if (stateIDs != null && stateIDs.length > 0)
		{
			appendElementStart(sb, RUNNING_LISTENERS ); // start listeners

			for (int idx=0 ; idx< stateIDs.length; idx++){
				// A listener stopped between the ID snapshot and this lookup may return null, and
				// listenerDetail would then fail on it.
				com.lanritec.belvarex.integration.engine.external.services.listener.ListenerState ls = listenerStateManager().getListenerState(stateIDs[idx]);
				if (ls != null && ListenerManagementUtil.isListenerProcessingAllowed(aTenantName, ls.getListenerTenantName()))
					listenerDetail(sb, ls);
			} // end loop on listener services
			appendElementEnd(sb, RUNNING_LISTENERS ); // end listeners
		}
		finish(sb, LISTENER_STATUS);
		return com.lanritec.belvarex.priv.factory.StringBufferFactory.exchangeForString(sb);
	}

	/**
	 * The listeners available on this node, one Name element each.
	 */
	public static String AvailableListeners()
	{
		StringBuffer sb = com.lanritec.belvarex.priv.factory.StringBufferFactory.acquire(3000);
		initialize(sb, LISTENER_STATUS);
		java.util.List availlist = getAvailableListeners(null);
		appendElementStart(sb, AVAILABLE_LISTENERS);
		for(int i=0; i<availlist.size(); i++) {
			appendSimpleElement(sb, "Name", (String)availlist.get(i));
		}
		appendElementEnd(sb, AVAILABLE_LISTENERS);
		finish(sb, LISTENER_STATUS);
		return com.lanritec.belvarex.priv.factory.StringBufferFactory.exchangeForString(sb);
	}

	/**
	 * Return an xml result of a listener operation performed.
	 * @param aOperation The operation that was performed
	 * 
	 * @param aResults A map of operation results
	 * @return String xmlDoc representation
	 */
	public static String ListenerOperationStatus(String aOperation, java.util.HashMap aResults)
	{
		StringBuffer sb = com.lanritec.belvarex.priv.factory.StringBufferFactory.acquire(3000);
		initialize(sb, LISTENER_OPERATION_STATUS);
		appendElementStart(sb, aOperation);
		
		if (aResults.containsKey("OperationErrorMessage"))
			appendSimpleElement(sb, "OperationErrorMessage", (String)aResults.get("OperationErrorMessage"));

		java.util.Iterator iter = aResults.keySet().iterator();
		while(iter.hasNext())
		{
			String key = (String)iter.next();
			if (key.equals("OperationErrorMessage"))
				continue;
			// Every value is cast to String, so a non-String value throws ClassCastException.
			String value = (String)aResults.get(key);
			if ("".equals(value) == true)
				continue;
			appendElementStart(sb, LISTENER);
			appendSimpleElement(sb, "Name", key);
			appendSimpleElement(sb, LISTENER_ERROR_MESSAGE, value);
			appendElementEnd(sb, LISTENER);
		}
		
		appendElementEnd(sb, aOperation);
		finish(sb, LISTENER_OPERATION_STATUS);
		return com.lanritec.belvarex.priv.factory.StringBufferFactory.exchangeForString(sb);
	}

	/**
	 * Return the rule data of a listener.
	 * @param aListenerId listener service identifier
	 * 
	 * @return String  xmlDoc representation
	 */
	public static String ViewRuleData(String aListenerId)
	{
		StringBuffer sb = com.lanritec.belvarex.priv.factory.StringBufferFactory.acquire(3000);
		initialize(sb, VIEW_RULE_DATA);
		
		
		// The second argument is the text used when details cannot be retrieved.
		String data = listenerStateManager().getListenerDetails(aListenerId, "Error retrieving rule data for listener: " + aListenerId);
        // Encoded before being added so markup inside the rule data stays text.
        appendSimpleElement(sb, RULE_DATA, com.lanritec.belvarex.pub.util.XMLUtils.encodeString(data));
		
		finish(sb, VIEW_RULE_DATA);
		return com.lanritec.belvarex.priv.factory.StringBufferFactory.exchangeForString(sb);
	}

	/**
	 * Starts a listener
	 * @param aListenerClass The data-admin-jms or data-admin-mq listener
	 *
	 * @param aListenerName The name of the service
	 * @param aServerName The name of the listener server
	 * @param aListenerJavaClass The java class
	 * @return  An operation status xml doc
	 */
	public static String Start(String aListenerClass, String aListenerName, String aServerName, String aListenerJavaClass)
	{
		java.util.HashMap results = listenerStateManager().startListener( com.lanritec.belvarex.pub.context.ThreadContainer.get(), aListenerClass, aListenerName, aServerName, aListenerJavaClass );
		return ListenerOperationStatus(START_LISTENER, results);
	}

	/**
	 * Starts a listener named for a tenant. The listener state manager finds the listener
	 * definition by class, name and server through the requestor's own rule resolution, which
	 * already holds the tenant, so the start is the same as the four-argument one.
	 */
	public static String Start(String aListenerClass, String aListenerName, String aServerName, String aListenerJavaClass, String aTenantName)
	{
		return Start(aListenerClass, aListenerName, aServerName, aListenerJavaClass);
	}

	/**
	 * Starts the listener named by an id of the form Class:Name.Server(JavaClass), as the
	 * available listeners are listed.
	 */
	public static String StartListener(String aListenerID)
	{
		java.util.HashMap<String, String> data = AvailableListenersOnLocalNodeCommand.getListenerDataMap(aListenerID);
		if (data.isEmpty())
		{
			java.util.HashMap results = new java.util.HashMap();
			results.put("OperationErrorMessage", "Not a listener id of the form Class:Name.Server(JavaClass): " + aListenerID);
			return ListenerOperationStatus(START_LISTENER, results);
		}
		return Start(data.get("pyListenerClass"), data.get("pyListenerName"), data.get("pyServerName"), data.get("pyListenerJavaClass"));
	}

	/**
	 * Stops a Listener service
	 * @param aListenerId The identifier of the listener service
	 * 
	 * @return  An operation status xml doc
	 */
	public static String Stop(String aListenerId)
	{
		// An empty result means success; any other text is the failure message.
		String result = listenerStateManager().stopListener(aListenerId);

		java.util.HashMap results = new java.util.HashMap();
		// On success the map stays empty, so the reply holds no error entries.
		if (!"".equals(result))
		{
			results.put("OperationErrorMessage", "Stop operation failed");
			results.put(aListenerId, result);
		}

		return ListenerOperationStatus(STOP_LISTENER, results);
	}

    /**
     * Stop listeners based on listener class name
     * @param aListenerClass
     * 
     * @return An operation status xml doc
     */
    public static String StopType(String aListenerClass)
    {
		return StopType(aListenerClass, null);
    }

    /**
     * Stop the listeners of a class that the tenant may handle
     */
    public static String StopType(String aListenerClass, String aTenantName)
    {
		java.util.HashMap results = listenerStateManager().stopListenerType(aListenerClass, aTenantName);
		return ListenerOperationStatus(STOP_TYPE, results);
    }

    /**
     * Stop all listeners
     * 
     * @return An operation status xml doc
     */
    public static String StopAll()
    {
		return StopAll(null);
    }

    /**
     * Stop all listeners the tenant may handle
     */
    public static String StopAll(String aTenantName)
    {
		java.util.HashMap results = listenerStateManager().stopAllListeners(aTenantName);
		return ListenerOperationStatus(STOP_ALL, results);
    }

	/**
	 * Restart a listener service
	 * @param aListenerId listener identifier
	 * 
	 * @return An operation status xml doc
	 */
	public static String Restart(String aListenerId)
	{
		String result = listenerStateManager().restartListener(aListenerId);
		java.util.HashMap results = new java.util.HashMap();
		if (!"".equals(result))
		{
			results.put("OperationErrorMessage", "Restart operation failed");
			results.put(aListenerId, result);
		}

		return ListenerOperationStatus(RESTART_LISTENER, results);
	}

	/**
	 * Restart the listeners of a type
	 * @param aListenerClass The data-admin-jms or data-admin-mq listener
	 *
	 * @param aListenerJavaClass The java class
	 * @return An operation status xml doc
	 */
	public static String RestartType(String aListenerClass, String aListenerJavaClass)
	{
		return RestartType(aListenerClass, aListenerJavaClass, null);
	}

	/**
	 * Restart the listeners of a type that the tenant may handle
	 */
	public static String RestartType(String aListenerClass, String aListenerJavaClass, String aTenantName)
	{
		java.util.HashMap results = listenerStateManager().restartListenerType(aListenerClass, aListenerJavaClass, aTenantName);
		return ListenerOperationStatus(RESTART_TYPE, results);
	}

	/**
	 * Restart all listeners
	 * 
	 * @return An operation status xml doc
	 */
	public static String RestartAll()
	{
		return RestartAll(null);
	}

	/**
	 * Restart all listeners the tenant may handle
	 */
	public static String RestartAll(String aTenantName)
	{
		java.util.HashMap results = listenerStateManager().restartAllListeners(aTenantName);
		return ListenerOperationStatus(RESTART_ALL, results);
	}

	/**
	 * Tests to see if the specified listener id is active
	 * @param aListenerId
	 * @return An xml doc whose status is true if the listener is running or sleeping, false otherwise
	 */
    public static String isAlive(String aListenerId)
    {
        // A null or unknown ID reports false, the same as a stopped listener.
        boolean status = false;
        
        if (aListenerId != null)
        {
            com.lanritec.belvarex.integration.engine.external.services.listener.ListenerState ls = listenerStateManager().getListenerState(aListenerId);
            if (ls != null && ("RUNNING".equals(ls.getCurrentStateAsString()) || "SLEEPING".equals(ls.getCurrentStateAsString())))
            {
                status = true;
            }
        }
    
        StringBuffer sb = com.lanritec.belvarex.priv.factory.StringBufferFactory.acquire(3000);
        initialize(sb, ISALIVE);
        appendSimpleElement(sb, "Status", Boolean.toString(status));
        finish(sb, ISALIVE);
        return com.lanritec.belvarex.priv.factory.StringBufferFactory.exchangeForString(sb);
    }

    /**
     * Return a xml representation of a particular running listener
     * @param aListenerId
     * 
     * @return String xmlDoc representation of a single listener
     */
    public static String Query(String aListenerId)
    {
        StringBuffer sb = com.lanritec.belvarex.priv.factory.StringBufferFactory.acquire(3000);
        initialize(sb, QUERY);

        // A null or unknown ID yields a Query document with no Listener element.
        if (aListenerId != null)
        {
            com.lanritec.belvarex.integration.engine.external.services.listener.ListenerState ls = listenerStateManager().getListenerState(aListenerId);
            if (ls != null)
                listenerDetail(sb, ls);
        }
        
        finish(sb, QUERY);
        return com.lanritec.belvarex.priv.factory.StringBufferFactory.exchangeForString(sb);
    }
    
    
	/**
	 * Gets a List of the listeners available on this node, of the form
	 * Class:Name.Server(JavaClass), that are not blocked and are enabled on this node.
	 */
	private static java.util.List getAvailableListeners(String aTenantName)
	{
		return AvailableListenersOnLocalNodeCommand.getAvailableListeners(aTenantName, true);
	} //getAvailableListeners

	private static com.lanritec.belvarex.integration.engine.external.services.listener.ListenerStateManager listenerStateManager()
	{
		return ((com.lanritec.belvarex.integration.engine.external.PRIntegrationEngineProvider) com.lanritec.belvarex.common.PREngineProvider.getIntegrationEngine()).getListenerStateManager();
	}

	/**
	 * Formats the listener service state in xml
	 * @param sb The string buffer for the results
	 * @param listenerState listener service state
	 */
	private static void listenerDetail(StringBuffer sb, com.lanritec.belvarex.integration.engine.external.services.listener.ListenerState listenerState)
	{
		String serverName = listenerState.getServerName();
		String displayName = listenerState.getListenerName();

		// The server name prefixes the display name only when non-empty, for example "S.L" versus
		// "L".
		if (serverName.length() > 0)
			displayName = serverName + '.' + displayName;

		java.util.Date start = listenerState.getTimeStarted();
		java.util.Date last  = listenerState.getAccessTime();
		java.util.Date request  = listenerState.getRequestTime();
		java.util.Date error  = listenerState.getErrorTime();

        // Missing timestamps become empty elements instead of being omitted, so every Listener
        // element has the same children.
        String starttime = (start != null) ? formatDate(start) : "";
        String lasttime  = (last != null)  ? formatDate(last)  : "";
        String lastreq   = (request != null)  ? formatDate(request)  : "";
        String lasterr    = (error != null) ? formatDate(error)  : "";
        
		appendElementStart(sb, "Listener");
		appendSimpleElement(sb, LISTENER_ID,         listenerState.getListenerStateId() );
		appendSimpleElement(sb, "Status",            listenerState.getCurrentStateAsString() );
		appendSimpleElement(sb, LISTENER_CLASS,      listenerState.getListenerClass() );
		appendSimpleElement(sb, LISTENER_JAVA_CLASS, listenerState.getListenerJavaClass() );
		appendSimpleElement(sb, LISTENER_NAME,       displayName );
		appendSimpleElement(sb, TIME_STARTED,        starttime );
		appendSimpleElement(sb, LAST_ACCESS,         lasttime );
		appendSimpleElement(sb, REQUEST_COUNT,       listenerState.getRequestCount() );
		appendSimpleElement(sb, LAST_REQUEST,        lastreq );
		appendSimpleElement(sb, ERROR_COUNT,         listenerState.getErrorCount() );
		appendSimpleElement(sb, LAST_ERROR,          lasterr );
		appendElementEnd(sb, "Listener");
	}

	static Class loadClass(String className) 
	{
		try 
		{
			return Class.forName(className);
		} 
		catch (ClassNotFoundException e) 
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
