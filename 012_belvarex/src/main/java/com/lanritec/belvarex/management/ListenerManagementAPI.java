package com.lanritec.belvarex.management;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.context.ThreadInEtier;
import com.lanritec.belvarex.pub.util.XMLUtils;
import com.lanritec.belvarex.services.ListenerState;
import com.lanritec.belvarex.services.ListenerStateManager;
import com.lanritec.belvarex.services.ServiceHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ListenerManagementAPI extends ManagementAPIHelper
{
  public static final String COPYRIGHT = "Copyright (c) 2005 Example Software Inc.";
  public static final String VERSION =
      ModuleVersion.register("$Id: ListenerManagementAPI.java,v 1.14 2006/05/31 14:01:06 jdoe Exp $");

  private static final LogHelper oLog = new LogHelper(ListenerManagementAPI.class);

  private static final String LISTENER_STATUS = "ListenerStatus";
  private static final String LISTENER_OPERATION_STATUS = "ListenerOperationStatus";
  private static final String AVAILABLE_LISTENERS = "AvailableListeners";
  private static final String RUNNING_LISTENERS = "RunningListeners";
  private static final String LISTENER = "Listener";
  private static final String LISTENER_ID = "ListenerID";
  private static final String LISTENER_CLASS = "ListenerClass";
  private static final String LISTENER_NAME = "ListenerName";
  private static final String LAST_ACCESS = "LastAccess";
  private static final String TIME_STARTED = "TimeStarted";
  private static final String REQUEST_COUNT = "RequestCount";
  private static final String LAST_REQUEST = "LastRequest";
  private static final String ERROR_COUNT = "ErrorCount";
  private static final String LISTENER_ERROR_MESSAGE = "ListenerErrorMessage";
  private static final String LAST_ERROR = "LastError";
  private static final String LISTENER_JAVA_CLASS = "ListenerJavaClass";

  private static final String START_LISTENER = "StartListener";

  private static final String THREAD = "Thread";
  private static final String STATE = "State";
  private static final String STOP_LISTENER = "StopListener";
  private static final String STOP_TYPE = "StopType";
  private static final String STOP_ALL = "StopAll";
  private static final String RESTART_LISTENER = "RestartListener";
  private static final String RESTART_TYPE = "RestartType";
  private static final String RESTART_ALL = "RestartAll";
  private static final String VIEW_RULE_DATA = "ViewRuleData";
  private static final String RULE_DATA = "RuleData";
  private static final String ISALIVE = "ListenerIsAlive";
  private static final String QUERY = "ListenerQuery";

  /**
   * Read once when the class loads, so every later call uses the etier flag of the thread that
   * first loaded this class.
   */
  protected static boolean isInEtier = ThreadInEtier.get();

  /**
   * List all available listeners and all running listeners.  "Available" in this sense means
   * listeners that have rule definitions and are neither blocked nor disabled on this node.
   * @return an XML string with the available and running listeners.
   */
  public static String ListenerStatus()
  {
    // Every response buffer comes from the factory and goes back via exchangeForString; a path
    // that returns early without it would never give the buffer back.
    StringBuffer sb = StringBufferFactory.acquire(3000);

    // start the listener status element
    initialize(sb, LISTENER_STATUS);

    List availlist = getAvailableListeners();

    // AvailableListeners is omitted when nothing is available, rather than written empty.
    if (availlist.size() > 0)
    {
      // start available listeners element
      appendElementStart(sb, AVAILABLE_LISTENERS);

      for (int i = 0; i < availlist.size(); i++)
      {
        appendSimpleElement(sb, "Name", (String)availlist.get(i));
      }

      // close available listeners element
      appendElementEnd(sb, AVAILABLE_LISTENERS);
    }

    String[] stateIDs = ListenerStateManager.getListenerStateIDs();
    // getListenerStateIDs may return null; the RunningListeners element is written only when at
    // least one state exists.
    if (stateIDs != null && stateIDs.length > 0)
    {
      // start running listeners element
      appendElementStart(sb, RUNNING_LISTENERS);

      for (int idx = 0; idx < stateIDs.length; idx++)
      {
        ListenerState listenerState = ListenerStateManager.getListenerState(stateIDs[idx]);
        listenerDetail(sb, listenerState);
      }
      // close running listeners element
      appendElementEnd(sb, RUNNING_LISTENERS);
    }
    // close listener status element
    finish(sb, LISTENER_STATUS);

    return (StringBufferFactory.exchangeForString(sb));

  }

  /**
   *
   * @param aOperation: the name of the operation element
   * @param aResults: a Map collection of listener names and error messages (or "" if success)
   * @return the results of the operation
   */
  public static String ListenerOperationStatus(String aOperation, HashMap aResults)
  {
    StringBuffer sb = StringBufferFactory.acquire(3000);

    initialize(sb, LISTENER_OPERATION_STATUS);

    appendElementStart(sb, aOperation);

    // The operation-level error is written first so it precedes the per-listener entries, and it
    // is skipped in the loop below so it is not written twice.
    if (aResults.containsKey("OperationErrorMessage"))
    {
      appendSimpleElement(sb, "OperationErrorMessage", (String)aResults.get("OperationErrorMessage"));
    }

    Iterator iter = aResults.keySet().iterator();
    String key, value;
    while (iter.hasNext())
    {
      key = (String)iter.next();
      if (key.equals("OperationErrorMessage"))
      {
        continue;
      }
      value = (String)aResults.get(key);
      // ... avoid outputting empty error messages
      if ("".equals(value))
      {
        continue;
      }

      appendElementStart(sb, LISTENER);
      appendSimpleElement(sb, "Name", key);
      appendSimpleElement(sb, LISTENER_ERROR_MESSAGE, value);
      appendElementEnd(sb, LISTENER);
    }

      appendElementEnd(sb, aOperation);
      finish(sb, LISTENER_OPERATION_STATUS);

    return (StringBufferFactory.exchangeForString(sb));

  }

  public static String ViewRuleData(String aListenerId)
  {
    StringBuffer sb = StringBufferFactory.acquire(3000);


    initialize(sb, VIEW_RULE_DATA);

    // The second argument is passed along with the id and names the listener whose rule data could
    // not be read.
    String data = ListenerStateManager.getListenerDetails(aListenerId, "Error retrieving rule data for listener: " + aListenerId);
    // The rule data is encoded before it is placed in the RuleData element.
    appendSimpleElement(sb, RULE_DATA, XMLUtils.encodeString(data));

    finish(sb, VIEW_RULE_DATA);

    return (StringBufferFactory.exchangeForString(sb));

  }

  /**
   * Starts a listener's execution state as specified in the input parameters.
   *
   * @return A message indicating the result of the start operation.
   */
  public static String Start(String aListenerClass, String aListenerName, String aServerName, String aListenerJavaClass)
  {
    HashMap results =
        ListenerStateManager.startListener(ThreadContainer.get(), aListenerClass, aListenerName, aServerName, aListenerJavaClass);
    return (ListenerOperationStatus(START_LISTENER, results));
  }

  /**
   * Stops the specified listener by ID.
   * @return A message indicating the result of the stop operation.
   */
  public static String Stop(String aListenerId)
  {
    String result = ListenerStateManager.stopListener(aListenerId);
    HashMap results = new HashMap();
    // stopListener returns an empty string on success; only a failure puts entries in the map, so
    // success returns an operation element with no children.
    if (!"".equals(result))
    {
      results.put("OperationErrorMessage", "Stop operation failed");
      results.put(aListenerId, result);
    }
    return (ListenerOperationStatus(STOP_LISTENER, results));
  }

  /**
   * Stops the specified listener type.
   * @return A message indicating the result of the stop operation.
   */
  public static String StopType(String aListenerClass)
  {
    HashMap results = ListenerStateManager.stopListenerType(aListenerClass);
    return (ListenerOperationStatus(STOP_TYPE, results));
  }

  /**
   * Stops all listeners.
   * @return A message indicating the result of the stop operation.
   */
  public static String StopAll()
  {
    HashMap results = ListenerStateManager.stopAllListeners();
    return (ListenerOperationStatus(STOP_ALL, results));
  }

  /**
   * Restarts the specified listener by ID.
   * @return A message indicating the result of the restart operation.
   */
  public static String Restart(String aListenerId)
  {
    String result = ListenerStateManager.restartListener(aListenerId);
    HashMap results = new HashMap();
    // Same rule as Stop: an empty result means the restart succeeded and nothing is reported.
    if (!"".equals(result))
    {
      results.put("OperationErrorMessage", "Restart operation failed");
      results.put(aListenerId, result);
    }
    return (ListenerOperationStatus(RESTART_LISTENER, results));
  }

  /**
   * Restarts the specified listener type.
   * @return A message indicating the result of the restart operation.
   */
  public static String RestartType(String aListenerClass, String aListenerJavaClass)
  {
    HashMap results = ListenerStateManager.restartListenerType(aListenerClass, aListenerJavaClass);
    return (ListenerOperationStatus(RESTART_TYPE, results));
  }

  /**
   * Restarts all listeners.
   * @return A message indicating the result of the restart operation.
   */
  public static String RestartAll()
  {
    HashMap results = ListenerStateManager.restartAllListeners();
    return (ListenerOperationStatus(RESTART_ALL, results));
  }

  /**
   * Determines whether a listener is currently sleeping or running.
   * @param aListenerId - the id of the listener to query
   * @return an XML string holding the status as a boolean value
   */
  public static String isAlive(String aListenerId)
  {
    boolean status = false;

    if (aListenerId != null)
    {
      ListenerState ls = ListenerStateManager.getListenerState(aListenerId);
      // Both running and sleeping count as alive; a null id or an unknown id reports false.
      if (ls != null && (ls.isRunning() || ls.isSleeping()))
      {
        status = true;
      }
    }

    StringBuffer sb = StringBufferFactory.acquire(3000);

    // start the listener status element
    initialize(sb, ISALIVE);

    appendSimpleElement(sb, "Status", Boolean.toString(status));

    // close listener status element
    finish(sb, ISALIVE);

    return (StringBufferFactory.exchangeForString(sb));
  }

  /**
   * Returns details for a specific listener, if it exists.
   * @param aListenerId - the id of the listener to query
   * @return an XML string
   */
  public static String Query(String aListenerId)
  {
    StringBuffer sb = StringBufferFactory.acquire(3000);

    // start the listener status element
    initialize(sb, QUERY);

    if (aListenerId != null)
    {
      ListenerState ls = ListenerStateManager.getListenerState(aListenerId);
      // An unknown id yields an empty ListenerQuery element rather than an error.
      if (ls != null)
      {
        listenerDetail(sb, ls);
      }
    }

    // close listener status element
    finish(sb, QUERY);

    return (StringBufferFactory.exchangeForString(sb));
  }

  /**
   * Builds the list of available listeners from the service types seen by the current thread; with
   * no thread context the list is empty.
   */
  private static List getAvailableListeners()
  {
    String thisNode = ServiceHelper.getThisNode();
    List availableListenerList = new ArrayList();

    PRThread prThread = ThreadContainer.get();

    if (prThread != null)
    {

      ClipboardProperty serviceTypes = ServiceHelper.browseServiceTypes(prThread);

      int svcTypeCount = 0;

      if (serviceTypes != null)
      {
        svcTypeCount = serviceTypes.size();
      }

      String listenerClass = null;
      String javaClassName = null;

      // index starts from 1 based on methods available in java to access clipboard properties
      for (int i = 1; i <= svcTypeCount; i++)
      {
        ClipboardPage thePage = serviceTypes.getPageValue(i);

        listenerClass = thePage.getString("pyListenerClass");
        // Service types without a listener class are not listeners and are skipped before the java
        // class is read.
        if (listenerClass.length() == 0)
        {
          continue;
        }

        javaClassName = thePage.getString("pyListenerJavaClass");

        // On an etier node, JMS listener rules are listed as pollers only when the pollers setting
        // is on, and the class is then switched to the MDB listener class so the shared lookup
        // below also lists MDB listeners.
        if (javaClassName.endsWith("JMSListener"))
        {
          if (isInEtier)
          {
            boolean usePollers = Settings.getAsBoolean("initservices/initjms/pollers", false);
            if (usePollers)
            {
              ArrayList list = getListForClass(prThread, listenerClass, javaClassName, thisNode);
              availableListenerList.addAll(list);
            }
           // always add the MDB listener on a etier node.
            listenerClass = "Data-Admin-Connect-JMSMDBListener";
          }
        }
        
        
        // On an etier node, MQ listeners are listed only when MQ pollers are enabled; otherwise
        // the type is skipped entirely.
        if(javaClassName.endsWith("MQListener"))
        {
          if(isInEtier)
          {
            boolean usePollers = Settings.getAsBoolean("initservices/initMQ/pollers", false);
            if(!usePollers)
            {
              continue;
            }
          }         
        }

        ArrayList list = getListForClass(prThread, listenerClass, javaClassName, thisNode);
        availableListenerList.addAll(list);
      }
    }

    return availableListenerList;
  }

  private static ArrayList getListForClass(PRThread aThread, String aListenerClass, String aJavaClassName, String aNode)
  {
    ArrayList returnList = new ArrayList();

    ClipboardProperty list = ServiceHelper.browseListeners(aListenerClass, aThread);

    int listCount = 0;

    if (list != null)
    {
      listCount = list.size();
    }

    // Clipboard list pages are indexed from 1, so the loop runs 1 to listCount inclusive; a null
    // list gives a count of 0 and no iterations.
    for (int j = 1; j <= listCount; j++)
    {
      String listenerName = null;
      String serverName = null;

      ClipboardPage listenerPage = list.getPageValue(j);

      listenerName = listenerPage.getString("pyListenerName");
      serverName = listenerPage.getString("pyServerName");

      // if a listener is blocked or not enabled on this node, then do not return anything
      if (ServiceHelper.isListenerBlocked(listenerPage)
        || !ServiceHelper.isListenerEnabled(listenerPage.getProperty("pyListenerNodes"), aNode))
      {
        continue;
      }

      // Entries take the form class:name.server(javaClass), for example "A:L1.S1(X)".
      String theListener =
          aListenerClass + ":" + listenerName + '.' + serverName + "(" + aJavaClassName + ")";

      returnList.add(theListener);
    }
    return returnList;
  }

  private static void listenerDetail(StringBuffer sb, ListenerState listenerState)
  {
    String serverName = listenerState.getServerName();
    String displayName = listenerState.getListenerName();
    // The server name, when present, prefixes the display name, for example "S1.L1".
    if (serverName.length() > 0)
    {
      displayName = serverName + '.' + displayName;
    }

    Date start = listenerState.getTimeStarted();
    Date last = listenerState.getAccessTime();
    Date request = listenerState.getRequestTime();
    Date error = listenerState.getErrorTime();

    // Missing timestamps become empty elements so every Listener element keeps the same children.
    String starttime = (start != null) ? formatDate(start) : "";
    String lasttime = (last != null) ? formatDate(last) : "";
    String lastreq = (request != null) ? formatDate(request) : "";
    String lasterr = (error != null) ? formatDate(error) : "";

    appendElementStart(sb, LISTENER);

    appendSimpleElement(sb, LISTENER_ID, listenerState.getListenerStateId());
    // status of the listener as a string
    appendSimpleElement(sb, "Status", listenerState.getCurrentStateAsString());
    appendSimpleElement(sb, LISTENER_CLASS, listenerState.getListenerClass());
    appendSimpleElement(sb, LISTENER_JAVA_CLASS, listenerState.getListenerJavaClass());
    appendSimpleElement(sb, LISTENER_NAME, displayName);
    appendSimpleElement(sb, TIME_STARTED, starttime);
    appendSimpleElement(sb, LAST_ACCESS, lasttime);
    appendSimpleElement(sb, REQUEST_COUNT, listenerState.getRequestCount());
    appendSimpleElement(sb, LAST_REQUEST, lastreq);
    appendSimpleElement(sb, ERROR_COUNT, listenerState.getErrorCount());
    appendSimpleElement(sb, LAST_ERROR, lasterr);

    appendElementEnd(sb, LISTENER);

  }
}
