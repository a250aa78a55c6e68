package com.lanritec.belvarex.services;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.context.ThreadInEtier;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Utility class designed to manage service listeners and their state
 * objects
 *
 * This class provides methods to centralize the control over the
 * registry of available listener metadata definitions, including their 
 * status, thread assignment, concurrency, etc.  This registry is
 * in a map built at startup time, or when listeners are refreshed
 */

public class ListenerStateManager
{
    public static final String COPYRIGHT = "Copyright (c) 2002  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: ListenerStateManager.java,v 1.48 2007/03/07 23:50:03 devuser Exp $");
    private static final LogHelper oLog = new LogHelper(ListenerStateManager.class);
    /**
     * Shared registry keyed by listener state ID. The synchronized wrapper makes single
     * get/put/remove calls atomic, but a check followed by an act (containsKey then put) is only
     * atomic where the caller also holds the class lock. Iterating the key set needs a lock on
     * this map itself, as getListenerMap does.
     */
    private static final Map mListenerMap = Collections.synchronizedMap(new HashMap());
    // Using ThreadInEtier to detect the enterprise tier
    protected static boolean isInEtier = ThreadInEtier.get();
    /**
     * Listeners of this class are MDB-based. The start, stop and restart paths refuse them or only
     * refresh them.
     */
    private static final String MDB_LISTENER_CLASS = "Data-Admin-Connect-JMSMDBListener";

    /**
     * Result-map key that marks a failed batch operation. Callers test for its presence, so every
     * failure path puts it together with the per-listener message.
     */
    public static final String OPERATION_ERROR_MESSAGE = "OperationErrorMessage";

    /**
     * This method will add the specified value to the map
     * of running listeners.
     * @param ListenerState aValue A map containing listener information.
     *
     * @return true/false indicating success/fail
     */
    public static boolean addListener( ListenerState aValue )
    {
        // This method is not synchronized, and the wrapper does not make containsKey followed by
        // put atomic. Two callers adding the same ID at once could both see it absent. The first
        // entry wins only when calls do not overlap.
        if (!mListenerMap.containsKey(aValue.getListenerStateId()))
	{
            mListenerMap.put(aValue.getListenerStateId(),aValue);
            return true;
        }
        return false;
    }

    /**
     * A missing key and a state with no listener both yield null.
     */
    public static synchronized ServiceListenerBase getListener(String aKey)
    {
        ListenerState ls = (ListenerState)mListenerMap.get(aKey);
        if (ls != null)
            return ls.getListener();
        return null;
    }

    /**
     * Not synchronized. A null return means the key is not registered.
     */
    public static ListenerState getListenerState(String aKey)
    {
      ListenerState ls = (ListenerState)mListenerMap.get(aKey);
      return ls;
    }

    /**
     * Remove value from running listeners map
     *
     * @param String aKey A map key for the listener to remove.
     *
     * @return true/false indicating success/fail
     */
    protected static synchronized boolean removeListener( String aKey )
    {
        // Returns false for a key that is not present, so the caller can tell "removed" from "was
        // never there".
        if (mListenerMap.containsKey(aKey))
	{
            mListenerMap.remove(aKey);
            return true;
        }
        return false;
    }

    /**
     * This method will block all enabled, not yet blocked listeners
     * of the passed type.
     *
     * @param aListenerClass  The type of Listener to be blocked<p>
     *
     * @return false if no listeners of the type were found, true otherwise
     */
    public static synchronized boolean blockType(String aListenerClass)
    {
        // The guard avoids building the message string when info logging is off. The same pattern
        // is repeated throughout this class.
        if (oLog.isInfoEnabled())
        oLog.info("Blocking all listeners of type "+aListenerClass);

        // This goes through the stored listener records, not the in-memory registry. Only
        // listeners that are enabled on this node and not already blocked are touched.
        return setBlockingType(aListenerClass, true);
    }

    public static synchronized boolean unblockType(String aListenerClass)
    {
        if (oLog.isInfoEnabled())
        oLog.info("Unblocking all listeners of type "+aListenerClass);

        return setBlockingType(aListenerClass, false);
    }

    public static synchronized boolean block(String aKey)
    {
        if (oLog.isInfoEnabled())
        oLog.info("Blocking listener on thread "+aKey);

        // aKey is looked up in the registry. An unknown key logs a warning and returns false, and
        // nothing is changed.
        return setBlocking(aKey, true);
    }

    public static synchronized boolean unblock(String aKey)
    {
        if (oLog.isInfoEnabled())
        oLog.info("Unblocking listener on thread "+aKey);

        return setBlocking(aKey, false);
    }

    /**
     * Not synchronized, and it runs the listener on the calling thread. Holding the class lock
     * here would stall every other management call for as long as the listener runs.
     */
    public static void runListener(String aListenerStateID)
    {
        ListenerState ls = (ListenerState)mListenerMap.get(aListenerStateID);
        if (ls != null)
	{
            ServiceListenerBase listener = ls.getListener();
            if (listener != null)
	    {
                // The state is marked running before run() starts. It is not reset here when run()
                // returns or throws.
                ls.setStateRunning();
                // executed on the caller's thread!
                listener.run();
            }
        }
    }

    /**
     * Borrows a requestor only for the length of the startup. The finally block releases its locks
     * and returns it to the pool even when starting throws.
     */
    public static synchronized Vector startTypeAll() {
       PRRequestorImpl requestor = null;
       try {
         requestor = getRequestor();
         // Every requestor-backed helper in this class does its clipboard and database work on the
         // "STANDARD" thread.
         PRThread prThread = requestor.getThread("STANDARD");
         return startTypeAll(prThread);
       }
       finally {
         if (requestor!=null) {
           requestor.lockReleaseAll();
           PREnvironment.returnRequestor(requestor);
         }

       }
    }

   /**
     * This method will start listeners of all service types
     *
     * @param prThread The thread used to look up and start the listeners
     *
     * @return Vector results returned from the batch of service listeners
     * started (list of ListenerState objects)
     */
    private static synchronized Vector startTypeAll( PRThread prThread )
    {
        if (oLog.isInfoEnabled()) {
            oLog.info("Starting listeners for all service types");
        }
        Vector listenerStates = new Vector();
        String listenerClass = null;
        String listenerJavaClass = null;
        Vector byType = null;

         ClipboardProperty serviceTypes = ServiceHelper.browseServiceTypes(prThread);
         // A null type list counts as zero, so the loop is skipped and an empty Vector is
         // returned.
         int count = (serviceTypes == null ? 0 : serviceTypes.size());

         // Clipboard page lists are 1-based. Index 1 through size covers every entry.
         for (int i = 1; i <= count; i++) {
           listenerClass = null;
           listenerJavaClass = null;

           ClipboardPage thePage = serviceTypes.getPageValue(i);

           listenerClass = thePage.getString("pyListenerClass");
           listenerJavaClass = thePage.getString("pyListenerJavaClass");

           // A service type with an empty listener class or empty Java class is skipped without
           // any log message.
           if (listenerClass.length() > 0 && listenerJavaClass.length() > 0) {

             byType = startType(prThread, listenerClass, listenerJavaClass);

             // startType can return null for MQ in the enterprise tier when pollers are off. Such
             // a type adds nothing.
             if (byType != null)
               listenerStates.addAll(byType);
           }
         }

        return listenerStates;
    }


    /**
     * This method will start service listeners based on listener class
     * type. Listener pages should be configured before this call is made.
     *
     * @param aListenerClass The type of Listener to be started<p>
     * @param aListenerJavaClass The java class implementing the listener
     *
     * @return Vector results returned from the batch of service listeners
     * started (list of listener services as properties)
     */
  public static synchronized Vector startType(String aListenerClass, String aListenerJavaClass)
  {
    //get a private requestor and system thread to use during startup
    PRRequestorImpl requestor = null;
    try {
      requestor = getRequestor();
      PRThread prThread = requestor.getThread("STANDARD");
      return startType(prThread, aListenerClass, aListenerJavaClass);
    }
    finally {
      if (requestor!=null) {
        requestor.lockReleaseAll();
        PREnvironment.returnRequestor(requestor);
      }
    }
    }
    
    /**
     * This is the HashMap version of startType. It reports a message per listener ID instead of a
     * list of ListenerState objects.
     */
    public static synchronized HashMap startListenerType(String aListenerClass, String aListenerJavaClass) {
        PRRequestorImpl requestor = null;
        try {
          requestor = getRequestor();
          PRThread prThread = requestor.getThread("STANDARD");

          return startListenerType(prThread, aListenerClass, aListenerJavaClass);
        }
        finally {
          if (requestor!=null) {
            requestor.lockReleaseAll();
            PREnvironment.returnRequestor(requestor);
          }
        }
    }


    public static synchronized Vector startType(PRThread prThread,
                                  String aListenerClass,
                                  String aListenerJavaClass)
  {
       // In the enterprise tier, JMS types first start the MDB-class listeners. Polling JMS
       // listeners of the requested class are added only when initservices/initjms/pollers is
       // true, which defaults to false.
       if (aListenerJavaClass.endsWith("JMSListener") && isInEtier) {
          Vector listenerStates = null;

          // Assumption: On Etier MDB Listeners will be installed
          // and started through Connect JMS Pool Manager

          // Start JMS MDB Listeners
          listenerStates = startServiceType(prThread, MDB_LISTENER_CLASS,
                                       aListenerJavaClass);

          boolean usePollers = Settings.getAsBoolean("initservices/initjms/pollers",false);
          if(usePollers)
          {
            // startServiceType never returns null, so calling addAll on the MDB result is sound.
            listenerStates.addAll(startServiceType(prThread, aListenerClass, aListenerJavaClass));
          }
          else
          {
             oLog.info("Polling JMS Listeners are disabled in the enterprise tier");
          }
          return listenerStates;
        }
        else if (aListenerJavaClass.endsWith("MQListener") && isInEtier) {
          Vector listenerStates = null;
          boolean usePollers = Settings.getAsBoolean("initservices/initmq/pollers", false);
          if(usePollers)
          {
            listenerStates = startServiceType(prThread, aListenerClass, aListenerJavaClass);
          }
          else
          {
            oLog.info("MQ Listeners are disabled in the enterprise tier"); 
          }
          return listenerStates;
        }
        else {
          // Outside the enterprise tier, and for every other Java class, the requested class is
          // started directly.
          return startServiceType(prThread, aListenerClass, aListenerJavaClass);
        }
    }


     public static synchronized HashMap startListenerType(PRThread prThread,
                                  String aListenerClass,
                                  String aListenerJavaClass)
    {
       // This has the same tier and poller rules as the Vector startType, but returns
       // ID-to-message maps.
       if (aListenerJavaClass.endsWith("JMSListener") && isInEtier) {
          HashMap listenerStates = null;

          // Assumption: On Etier MDB Listeners will be installed
          // and started through Connect JMS Pool Manager

          // Start JMS MDB Listeners
          listenerStates = startServiceTypeListeners(prThread, MDB_LISTENER_CLASS,
                                       aListenerJavaClass);

          boolean usePollers = Settings.getAsBoolean("initservices/initjms/pollers",false);
          if(usePollers)
          {
            listenerStates.putAll(startServiceTypeListeners(prThread, aListenerClass, aListenerJavaClass));
          }
          else
          {
             oLog.info("Polling JMS Listeners are disabled in the enterprise tier");
          }
          return listenerStates;
        }
        else if (aListenerJavaClass.endsWith("MQListener") && isInEtier) {
          HashMap listenerStates = null;
          boolean usePollers = Settings.getAsBoolean("initservices/initmq/pollers", false);
          if(usePollers)
          {
            listenerStates = startServiceTypeListeners(prThread, aListenerClass, aListenerJavaClass);
          }
          else
          {
            oLog.info("MQ Listeners are disabled in the enterprise tier");
          }
          return listenerStates;
        }
        else {
          return startServiceTypeListeners(prThread, aListenerClass, aListenerJavaClass);
        }
    }

      /**
     * This method will start service listeners based on listener class
     * type. Listener pages should be configured before this call is made.
     *
     * @param aListenerClass The type of Listener to be started<p>
     * @param aListenerJavaClass The java class implementing the listener
     *
     * @return HashMap mapping listener IDs to error messages (empty
     * string on success)
     */
    private static synchronized HashMap startServiceTypeListeners(PRThread prThread,
                                    String aListenerClass, String aListenerJavaClass)
    {
        if (oLog.isInfoEnabled()) {
            oLog.info("Starting all service listeners of type " + aListenerClass);
          }

        // Both helpers share the key space of this map: listener IDs, full IDs with a thread
        // suffix, and OPERATION_ERROR_MESSAGE.
        HashMap  listenerStates = new HashMap();

        try {

            ClipboardProperty listeners = ServiceHelper.browseListeners(aListenerClass, prThread);
            int listenerCount = (listeners != null ? listeners.size() : 0);
            if (oLog.isInfoEnabled()) {
                oLog.info("Found " + listenerCount + " listener records");
            }
            // The result of each listener is merged into one map. A later OPERATION_ERROR_MESSAGE
            // overwrites an earlier one, which is fine because the value is the same fixed text.
            for (int indx = 1; indx <= listenerCount; indx++) {
                String listenerName = null;
                String serverName = null;
                HashMap oneRes = null;

                ClipboardPage listenerPage = listeners.getPageValue(indx);

                listenerName = listenerPage.getString("pyListenerName");
                serverName = listenerPage.getString("pyServerName");

                oneRes = startOneListener(prThread, aListenerClass, listenerName, serverName, aListenerJavaClass);
                  listenerStates.putAll(oneRes);
            }
            if (oLog.isInfoEnabled()) {
                Iterator iter = listenerStates.keySet().iterator();
                int activeSize = 0;
                while (iter.hasNext()) {
                    String key=(String)iter.next();
                    // Only entries with an empty message count as active. Error entries and the
                    // batch error marker are left out of the total.
                    if (!key.startsWith(OPERATION_ERROR_MESSAGE)) {
                        if ("".equals(((String)listenerStates.get(key))))
                            activeSize ++;
                    }
                }
                oLog.info("Total number of active listeners of type " + aListenerClass +
                          ": "+activeSize);
            }
        }
        catch (Throwable th) {
            String msg = "Failed to start listeners of type " + aListenerClass;
            oLog.error(msg, th);
            listenerStates.put(OPERATION_ERROR_MESSAGE, msg + ". " + th.toString());
        }
        return listenerStates;
   }

    /**
     * This method will start service listeners based on listener class
     * type. Listener pages should be configured before this call is made.
     *
     * @param aListenerClass The type of Listener to be started<p>
     * @param aListenerJavaClass The java class implementing the listener
     *
     * @return Vector results returned from the batch of service listeners
     * started (list of listener services as properties)
     */
    private static synchronized Vector startServiceType(PRThread prThread,
                                    String aListenerClass, String aListenerJavaClass)
    {
        if (oLog.isInfoEnabled()) {
            oLog.info("Starting all service listeners of type " + aListenerClass);
          }

        Vector listenerStates = new Vector();

        try {

            ClipboardProperty listeners = ServiceHelper.browseListeners(aListenerClass, prThread);
            int listenerCount = (listeners != null ? listeners.size() : 0);
            if (oLog.isInfoEnabled()) {
                oLog.info("Found " + listenerCount + " listener records");
            }
            for (int indx = 1; indx <= listenerCount; indx++) {
                String listenerName = null;
                String serverName = null;
                Vector byClass = null;

                ClipboardPage listenerPage = listeners.getPageValue(indx);

                listenerName = listenerPage.getString("pyListenerName");
                serverName = listenerPage.getString("pyServerName");

                byClass = start(prThread, aListenerClass, listenerName, serverName, aListenerJavaClass);
                if (byClass != null)
                  listenerStates.addAll(byClass);
            }
            if (oLog.isInfoEnabled()) {
                oLog.info("Total number of active listeners of type " + aListenerClass + ": "
                                    + listenerStates.size());
            }
        }
        catch (Throwable th) {
            // Errors are logged and swallowed. The caller gets the partial list and no failure
            // indicator.
            oLog.error("Unable to initialize listeners of type " + aListenerClass, th);
        }
        return listenerStates;
   }

    /**
     * This method will find a listener state ID based on listener name and
     * class strings. The name/ID mapping table is searched.
     *
     * @param aListenerClass The type of Listener to be started<p>
     * @param aListenerName The name of the listener
     *
     * @return String The ID for the listener/class pair, or null if not found
     */
    public static synchronized String findListener(String aListenerClass, String aListenerName)
    {
      String listenerID = null;
      ListenerState ls = null;

      if (oLog.isDebugEnabled()) {
          oLog.debug("Searching Listener map for: " + aListenerName + " in class: " + aListenerClass);
      }

      Set keySet = mListenerMap.keySet();
      if (!keySet.isEmpty() && keySet.size() > 0)
	{
            // The keys are copied to an array first, so the map is not iterated while unlocked.
            // Entries removed after the copy would make get() return null.
            String[] keys = new String[keySet.size()];
            keys = (String[])keySet.toArray(keys);
            int size = keys.length;
            for (int idx = 0; idx < size; idx++)
	    {
                ls = (ListenerState)mListenerMap.get(keys[idx]);
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Looking at: " + aListenerName + " in class: " + aListenerClass);
                }

         if (ls.getListenerClass().equals(aListenerClass) &&
             ls.getListenerName().equals(aListenerName)) {
            listenerID = ls.getListenerStateId();

            if (oLog.isDebugEnabled()) {
                oLog.debug("Found Listener ID: " + listenerID  + " for: " + aListenerName + " in class: " + aListenerClass);
            }

            break;
         }

      }
      }

      return listenerID;
    }

    /**
     * This method will instantiate, initialize and start the running of the
     * Listener specified by the passed refKey parameter. This should be
     * called with a connected paired list of the full listener class and name
     *
     * @param aListenerClass The type of Listener to be started<p>
     * @param aListenerName The name of the listener instance to start
     *
     * @return Vector The result returned from the singular service listener
     * This is done as a vector for consistency with the other methods in this class
     */
    public static synchronized Vector start(String aListenerClass,
                                            String aListenerName,
                                            String aServerName,
                                            String aListenerJavaClass)
    {
      PRRequestorImpl requestor = null;
      try {

        requestor = getRequestor();
        PRThread prThread = requestor.getThread("STANDARD");

        return start(prThread, aListenerClass, aListenerName, aServerName, aListenerJavaClass);
      }
      finally {
        if (requestor!=null) {
          requestor.lockReleaseAll();
          PREnvironment.returnRequestor(requestor);
        }
      }
    }


    /**
     * The management entry point for one listener. It refuses MDB-class listeners with an error
     * result instead of starting them.
     */
    public static synchronized HashMap startListener(PRThread prThread,
                                                     String aListenerClass,
                                                     String aListenerName,
                                                     String aServerName,
                                                     String aListenerJavaClass)
       {
   	HashMap oneRes = null;

        // Example of fullID: class C, name L, server S and Java class J give "C:L.S(J)".
        String fullID = aListenerClass + ":" + aListenerName + "." + aServerName +     
       			"(" + aListenerJavaClass + ")";

       if (aListenerClass.equals(MDB_LISTENER_CLASS))
       {
         HashMap res = new HashMap();
         res.put(OPERATION_ERROR_MESSAGE, "Start operation failed");
         res.put(fullID, "An MDB-based listener cannot be started through management functions");
         return res;
       }

        if (oLog.isInfoEnabled())
          oLog.info ("Starting listener: " + fullID);

       oneRes = startOneListener(prThread, aListenerClass, aListenerName, aServerName, aListenerJavaClass);
        return oneRes;
    }

    /**
     * This method will instantiate, initialize and start the running of the
     * Listener specified by the passed refKey parameter. This should be
     * called with a connected paired list of the full listener class and name
     *
     * @param aListenerClass The type of Listener to be started<p>
     * @param aListenerName The name of the listener instance to start
     *
     * @return Vector The result returned from the singular service listener
     * This is done as a vector for consistency with the other methods in this class
     */

    public static synchronized Vector start( PRThread prThread,
                                             String aListenerClass,
                                             String aListenerName,
                                             String aServerName,
                                             String aListenerJavaClass)
    {
       Vector states = new Vector();
      if (aListenerClass.equals(MDB_LISTENER_CLASS))
      {
        return null;
      }
      // start the listener threads and map the results one by one
      HashMap results = startOneListener(prThread, aListenerClass, aListenerName, aServerName, aListenerJavaClass);
      // Result keys include error entries such as OPERATION_ERROR_MESSAGE, which are not registry
      // keys. The lookup then yields null, and such entries are skipped.
      Iterator iter = results.keySet().iterator();
      while ( iter.hasNext() ) {
         String key = (String)iter.next();
         ListenerState ls = (ListenerState)mListenerMap.get(key);
         if (ls != null)
            states.add(ls);
      }
      return states;
    }


  /**
   * This method will instantiate, initialize, and start the running of
   * a single Listener specified by the passed parameters. This should be
   * called with a connected paired list of the full listener class and
   * name
   *
   * @param aListenerClass The type of Listener to be started<p>
   * @param aListenerName The name of the listener instance to start
   *
   * @return HashMap mapping listener IDs to error messages (empty
   * string on success)
   */
    private static synchronized HashMap startOneListener( PRThread prThread,
                                                       String aListenerClass,
                                                       String aListenerName,
                                                       String aServerName,
                                                       String aListenerJavaClass) 
	{
      ListenerState ls = null;
      ClipboardPage listenerPage = null;
      HashMap listenerStates = new HashMap();

      String fullID = aListenerClass + ":" + aListenerName + "." + aServerName + "(" + aListenerJavaClass + ")";

      // An empty class, name or Java class is rejected before any lookup. A null argument would
      // throw here, because this check is outside the try blocks.
      if (aListenerClass.length() == 0 || aListenerName.length() == 0 || aListenerJavaClass.length() == 0) {
         listenerStates.put(OPERATION_ERROR_MESSAGE, "Start operation failed");
         listenerStates.put(fullID, "Listener class, name or java class is undefined");
        return listenerStates;
      }

      // The listener key is the name, plus "." and the server when a server is set. Example: "L"
      // with server "S" gives "L.S", and with no server it stays "L".
      String listenerKey = aListenerName;

      if (aServerName.length() > 0) {
          listenerKey += new StringBuffer(".").append(aServerName).toString();
      }

     // getListenerPage throws for a missing, blocked or node-disabled listener. Each case becomes
     // a single failure entry keyed by fullID.
     try {
          listenerPage = getListenerPage(prThread, aListenerClass,
                                         aListenerName, aServerName);
       }
       catch (Exception ex) {
         listenerStates.put(OPERATION_ERROR_MESSAGE, "Start operation failed");
         listenerStates.put(fullID, "Failed to retrieve definition for listener, " + ex.toString());
         return listenerStates;
       }

      // getListenerPage throws and never returns null, so this branch always runs after a
      // successful lookup.
      if (listenerPage != null) {

        try {

          // The default is one thread when the page does not set pyConcurrentThreads. A value of
          // zero or less launches nothing and returns an empty map.
          int threadCount = 1;

          if (listenerPage.containsKey("pyConcurrentThreads")) {
            threadCount = listenerPage.getInteger("pyConcurrentThreads");
          }

          if (oLog.isInfoEnabled()) {
            oLog.info("Launching " + listenerKey +
                              " on " + threadCount + " concurrent threads");
          }
            ClipboardPage origListenerPage = listenerPage;

            // every thread but the last gets its own copy of the page
            for (int i = 0; i < threadCount; i++) {
                // Each launch before the last gets its own copy of the page, so the threads do not
                // share one mutable page. The last reuses the original. Example: 3 threads means
                // copies for i=0 and i=1, and the original for i=2.
                if (i == threadCount-1)
                    listenerPage = origListenerPage;
                else
                    listenerPage = origListenerPage.copy();
                try {
                    ls = ListenerWrapper.launchListener(prThread, listenerPage, aListenerJavaClass);
                    // check return here for success, and report errors
                    if (ls.isDisabled()) {
                        // means some problem configuring or launching listener
                        listenerStates.put(OPERATION_ERROR_MESSAGE, "Start operation failed");
                        // The suffix "/i" keeps the failure of each thread distinct under the same
                        // fullID. Example: "C:L.S(J)/1".
                        listenerStates.put(fullID + "/" + i, "Failed to launch listener, see server log for details");
                    } else
                        listenerStates.put(ls.getListenerStateId(), "");
                }
                catch (Exception ex) {
                    oLog.error("Unexpected exception.", ex);

                    listenerStates.put(OPERATION_ERROR_MESSAGE, "Start operation failed");
                    listenerStates.put(fullID + "/" + i, "Failed to launch listener, " + ex.toString());
                }
            }
        }
        catch (Throwable th) {
            String errorMessage = "Caught exception while launching service listener " + 
                             listenerKey + " of type " + aListenerClass;

              oLog.error(errorMessage, th);

              listenerStates.put(OPERATION_ERROR_MESSAGE, "Start operation failed");
              listenerStates.put(fullID, errorMessage + ", " + th.toString());
        }
      }
      return listenerStates;
    }

    /**
     * This method will restart ALL listeners in the system regardless of
     * type.
     *
     * <br> This method can be called as part of API request to refresh the
     *  listener entry and re-start the listener
     * <p>
     *
     * @return Vector consisting of ListenerState objects for all listeners
     * re-started
     *
     */
    public static synchronized Vector restartTypeAll()
    {
        if (oLog.isInfoEnabled())
            oLog.info("Restarting all service listeners");

        //Return vector
        Vector newStates = new Vector();

        Set keySet = mListenerMap.keySet();
        if (!keySet.isEmpty() && keySet.size() > 0)
	{
            ListenerState ls = null;
            String[] keys = new String[keySet.size()];
            keys = (String[])keySet.toArray(keys);
            int size = keys.length;
            for (int idx = 0; idx < size; idx++)
	    {
                ls = (ListenerState)mListenerMap.get(keys[idx]);

                // A key removed after the snapshot makes ls null and would throw here.
                if (ls.isMDB())
                {
                  refresh(ls);
                }
                else
                {
                  //Attempt to stop listener and start
                  //if successful, push to result
                  if (stop(ls))
               	  {
                    if (start(ls))
           		newStates.add(ls);
                  }
                }
            }
        }

        return newStates;
    }

    /**
     * This method start up listener using listener state object
     * .
     *
     * <br> This method can be called as part of API request to refresh the
     *  listener entry and re-start the listener
     * <p>
     *
     * @param ListenerState object
     *
     * @return boolean true if success fail otherwise
     *
     */
   private static boolean start(ListenerState ls)
   {
        if (ls == null) return false;

        ClipboardPage listenerPage = null;

        PRRequestorImpl requestor = null;

	try
        {
            requestor = getRequestor();

            PRThread thread = requestor.getThread("STANDARD");
            try  {
                listenerPage = getListenerPage( thread,ls.getListenerClass(),  ls.getListenerName(), ls.getServerName());
            }
            catch(Exception ex) {
               oLog.error("Failed to start Listener:" + ls.getListenerClass() +"/" + ls.getListenerName(), ex);
               listenerPage = null;
            }

            // A failed lookup leaves the state's old page in place and launches nothing.
            if (listenerPage == null)
        	return false;
        		
            ls.setPage( listenerPage );

            // Relaunch reuses this state object, so its registry entry and ID stay the same.
            ListenerWrapper.launchListener(thread, ls);
            return true;
        }
        catch(PRException ex) {
           oLog.error(ex);
           return false;
        }
        finally {
          if (requestor!=null) {
            requestor.lockReleaseAll();
            PREnvironment.returnRequestor(requestor);
          }

        }
    }

    /**
     * This method will restart ALL listeners in the system regardless of
     * type.
     * <br> This method can be called as part of API request to refresh the
     *  listener entry and re-start the listener
     * <p>
     *
     * @return HashMap mapping listener IDs to error messages (empty
     * string on success)
     *
     */
    public static synchronized HashMap restartAllListeners()
    {
        if (oLog.isInfoEnabled())
            oLog.info("Restarting all service listeners");

        HashMap  newStates = new HashMap();

        Set keySet = mListenerMap.keySet();
        boolean firstFailure = true;

        if (!keySet.isEmpty() && keySet.size() > 0)
        {
          ListenerState ls = null;
          String msg;
          String[] keys = new String[keySet.size()];

          keys = (String[])keySet.toArray(keys);

          int size = keys.length;

          for (int idx = 0; idx < size; idx++)
          {
            ls = (ListenerState)mListenerMap.get(keys[idx]);

            if (ls.isMDB())
            {
              msg = refreshListener(ls);
              newStates.put( keys[idx], msg );
              if (!"".equals(msg) && firstFailure) {
                newStates.put(OPERATION_ERROR_MESSAGE, "Failed to restart some listeners");
                firstFailure = false;
              }
            }
            else if ("".equals(msg = stopListener(ls)))
          	{
            		msg = startListener(ls);
                        newStates.put( keys[idx], msg );
                       	if (!"".equals(msg) && firstFailure) {
                          newStates.put(OPERATION_ERROR_MESSAGE, "Failed to restart some listeners");
                          firstFailure = false;
                        }
            }
            else {
               // failed stop
                if (firstFailure) {
                  newStates.put(OPERATION_ERROR_MESSAGE, "Failed to restart some listeners");
                  firstFailure = false;
                }
                newStates.put( keys[idx], msg );
            }
          }
        }
        return newStates;
    }

    /**
     * This method will restart service listeners based on listener class
     * type. This should be called with a connected paired list of the full
     * listener class and name.
     *
     * @param aListenerClass The type of Listener to be started<p>
     *
     * @return Vector Vector consisting of ListenerState objects for all
     * listeners re-started
     * @Note: If the listeners restarted after refreshing then you to get
     * the new pagedata to check for the listener status
     */
    public static synchronized Vector restartType(String aListenerClass, String aListenerJavaClass)
    {
        if (oLog.isInfoEnabled())
            oLog.info("Restarting all listeners of type " + aListenerClass);

	// Identify MDB for refresh;
        if(aListenerClass.equals(MDB_LISTENER_CLASS))
        {
          // MDB listeners cannot be stopped. Restarting them means reloading their definitions in
          // place.
          return refreshType(aListenerClass, aListenerJavaClass);
        }
        if (stopType(aListenerClass))
  	    return startType(aListenerClass, aListenerJavaClass);
        return null;
    }


    public static synchronized HashMap restartListenerType(String aListenerClass, String aListenerJavaClass)
    {
        HashMap results = null;
        if (oLog.isInfoEnabled())
            oLog.info("Restarting all listeners of type " + aListenerClass);

	// Identify MDB for refresh;
        if(aListenerClass.equals(MDB_LISTENER_CLASS))
        {
          // This refreshes every registered listener, not just those of the MDB class.
          return refreshListenerType(aListenerClass, aListenerJavaClass);
        }
        results = stopListenerType(aListenerClass);
        // A restart goes ahead only if no stop failed. If one did, the stop results are returned
        // and nothing is started.
        if (!results.containsKey(OPERATION_ERROR_MESSAGE)) {
           // go on
           results = startListenerType(aListenerClass, aListenerJavaClass);
        }
        return results;
    }

   /**
     * This method will restart a listener identified by the passed key
     * string. This should be the full listener class and name
     *
     * @param aKey The reference string (full listener class + name of the
     * listener to be restarted<p>
     *
     * @return boolean true if success fail otherwise
     */
    public static synchronized boolean restart(String aKey)
    {
        if (oLog.isInfoEnabled())
        	oLog.info("Restarting listener on thread "+aKey);
	// aKey must be a registry key (a state ID), not a class and name pair.
	ListenerState ls = (ListenerState)mListenerMap.get(aKey);
        if (ls == null) {
             oLog.warn("No active listeners found for thread: "+aKey );
             return false;
        }

	// Identify MDB for refresh;
        if(ls.isMDB())
        {
          return refresh(ls);
        }

	//stop listener
	//refresh definition from rule and start listener
        if (stop(aKey))
            return start(ls);
        return false;
    }


   /**
     * This method will restart a listener identified by the passed key
     * string. This should be the full listener class and name
     *
     * @param aKey The reference string (full listener class + name of the
     * listener to be restarted<p>
     *
     * @return String error message, empty on success
     */
    public static synchronized String restartListener(String aKey)
    {
        String errorMessage = "";

        if (oLog.isInfoEnabled())
        	oLog.info("Restarting listener on thread "+aKey);
	ListenerState ls = (ListenerState)mListenerMap.get(aKey);
        if (ls == null) {
             errorMessage="No active listeners found for thread: "+aKey;
             oLog.warn(errorMessage);
             return errorMessage;
        }

	// Identify MDB for refresh;
        if(ls.isMDB())
        {
          return refreshListener(ls);
        }

	//stop listener
	//refresh definition from rule and start listener
        errorMessage = stopListener(aKey);
        if ("".equals(errorMessage))
            errorMessage = startListener(ls);
        return errorMessage;
    }

    /**
      * This method will refresh the definitions of all registered
      * listeners.
      *
      * @param aListenerClass The type of Listener to be refreshed<p>
      *
      * @return Vector always empty
      */
    private static synchronized Vector refreshType(String aListenerClass,
						   String aListenerJavaClass)
    {
	Vector vec = new Vector();
	String[] IDs = getListenerStateIDs();
	if (IDs != null && IDs.length > 0) {
	    for (int idx = 0 ; idx < IDs.length ; idx++) {
		ListenerState ls = getListenerState(IDs[idx]);
		refresh(ls);
	    }
	}
	return vec;
    }

    /**
     * This refreshes every registered listener regardless of class. Each ID maps to "" or its read
     * error.
     */
    private static synchronized HashMap refreshListenerType(String aListenerClass, String aListenerJavaClass)
    {
        HashMap results = new HashMap();
        String errorMessage = "";
	String[] IDs = getListenerStateIDs();
	boolean firstFailure = true;
	if (IDs != null && IDs.length > 0) {
	    for (int idx = 0 ; idx < IDs.length ; idx++) {
		ListenerState ls = getListenerState(IDs[idx]);
                errorMessage = refreshListener(ls);
                if (firstFailure && !"".equals(errorMessage)) {
                   firstFailure = false;
                   results.put(OPERATION_ERROR_MESSAGE, "Failed to restart some listeners");
                }
                results.put(IDs[idx], errorMessage);
	    }
	}
	return results;
    }



    /**
     * This method will reload page and update the ListenerState object
     * retaining the "INSTANCE" information( i.e. State Enable/Disable)
     *
     * @param The ListenerState
     *
     * @return boolean true if success else fail
     */
    private static synchronized boolean refresh(ListenerState ls)
    {
        boolean status = true;
        ClipboardPage listenerPage = null;

	String fullID = ls.getListenerClass() + ":" + ls.getListenerName() + "." + ls.getServerName() +     
       			"(" + ls.getListenerJavaClass() + ")";

       	PRRequestorImpl requestor = null;

    	// The requestor is released only on the normal path, with no finally block. The lookup
    	// exceptions are caught, so that path is reached unless getRequestor or getThread throws.
    	requestor = getRequestor();

    	PRThread thread = requestor.getThread("STANDARD");

        try
        {

            listenerPage = getListenerPage( thread,ls.getListenerClass(),  ls.getListenerName(), ls.getServerName());

        }
        catch(Exception ex)
        {
            oLog.error("Failed to retrieve definition for listener: " + fullID);

            listenerPage = null;
        }

        // When the read fails, the old page stays attached and false is returned.
        if (listenerPage != null)
            ls.setPage(listenerPage);
        else
        {
            status = false;
        }

        requestor.lockReleaseAll();
        PREnvironment.returnRequestor(requestor);

        return status;
    }

    /**
     * This method will reload page and update the ListenerState object
     * retaining the "INSTANCE" information( i.e. State Enable/Disable)
     *
     * @param The ListenerState
     *
     * @return String error message, empty on success
     */
    private static synchronized String refreshListener(ListenerState ls)
    {
        String errorMessage = "";
        String msg = "";

        ClipboardPage listenerPage = null;

	String fullID = ls.getListenerClass() + ":" + ls.getListenerName() + "." + ls.getServerName() +     
       			"(" + ls.getListenerJavaClass() + ")";

       	PRRequestorImpl requestor = null;

    	requestor = getRequestor();

    	PRThread thread = requestor.getThread("STANDARD");

        try
        {

            listenerPage = getListenerPage( thread,ls.getListenerClass(),  ls.getListenerName(), ls.getServerName());

        }
        catch(Exception ex)
        {
            msg = "Failed to read Listener definition for " + fullID;
            oLog.error(msg, ex);
            errorMessage = msg + ", " + ex.toString();
        }

        // A failed read leaves the old page attached. The returned message reports the failure.
        if (listenerPage != null)
            ls.setPage(listenerPage);

        requestor.lockReleaseAll();
        PREnvironment.returnRequestor(requestor);

        return errorMessage;
    }

    /**
     * This method will stop all registered listeners.
     *
     * @return true (always)
     */
    public static boolean stopTypeAll()
    {
        if (oLog.isInfoEnabled())
        	oLog.info("Stopping all service listeners");

        Set keySet = mListenerMap.keySet();
        // The isEmpty() and size() checks mean the same thing. Either one alone skips the loop for
        // an empty registry.
        if (!keySet.isEmpty() && keySet.size() > 0)
	{
            ListenerState ls = null;

            String[] keys = new String[keySet.size()];
            keys = (String[])keySet.toArray(keys);
            int size = keys.length;
            for (int idx = 0; idx < size; idx++)
	    {
                ls = (ListenerState)mListenerMap.get(keys[idx]);
                  stop(ls);
            }
        }

        return true;
    }


   /**
    * Only failures are recorded. An empty result map means every stop succeeded or the registry
    * was empty.
    */
   public static HashMap stopAllListeners()
    {
        HashMap results = new HashMap();
        if (oLog.isInfoEnabled())
        	oLog.info("Stopping all service listeners");

        Set keySet = mListenerMap.keySet();
        boolean firstFailure = true;
        if (!keySet.isEmpty() && keySet.size() > 0)
	{
            ListenerState ls = null;
            String[] keys = new String[keySet.size()];
            keys = (String[])keySet.toArray(keys);
            int size = keys.length;
            for (int idx = 0; idx < size; idx++)
	    {
                ls = (ListenerState)mListenerMap.get(keys[idx]);
                // stopListener(ListenerState) skips the MDB check made by the String overload, so
                // MDB states reach ListenerWrapper here too.
                String errorMessage = stopListener(ls);
                if (!"".equals(errorMessage)) {
                  results.put(keys[idx], errorMessage);
                  if (firstFailure) {
                    results.put(OPERATION_ERROR_MESSAGE, "Failed to stop some listeners");
                    firstFailure = false;
                  }
                }
            }
        }
        return results;
    }

    /**
     * This method will stop all registered listeners of the passed type.
     *
     * @param aListenerClass The type of Listener to be made inactive
     *
     * @return boolean false for MDB-based listeners, true otherwise
     *
     */
    public static boolean stopType(String aListenerClass)
    {
	if( aListenerClass.equals(MDB_LISTENER_CLASS))
	{
            oLog.error("Listeners of class: " + aListenerClass +
                           " are MDB-based listeners and cannot be stopped");
	    return false;
	}

        if (oLog.isInfoEnabled())
      	    oLog.info("Stopping listeners of type "+aListenerClass);
        Set keySet = mListenerMap.keySet();
        if (!keySet.isEmpty() && keySet.size() > 0)
	{
            ListenerState ls = null;
            String[] keys = new String[keySet.size()];
            keys = (String[])keySet.toArray(keys);
            int size = keys.length;
            for (int idx = 0; idx < size; idx++)
	    {
                ls = (ListenerState)mListenerMap.get(keys[idx]);

                // Class matching here ignores case. findListener and the MDB checks compare
                // exactly.
                if (ls.getListenerClass().equalsIgnoreCase(aListenerClass))
		{
                  stop(ls);
                }
            }
        }

        return true;
    }

    /**
     * This method will stop all registered listeners of the passed type.
     *
     * @param aListenerClass The type of Listener to be made inactive
     *
     * @return HashMap mapping listener IDs to error messages (empty
     * string on success)
     *
     */
    public static HashMap stopListenerType(String aListenerClass)
    {
        HashMap results = new HashMap();
        String errorMessage = "";

	if( aListenerClass.equals(MDB_LISTENER_CLASS))
	{
            errorMessage = "Listeners of class: " + aListenerClass +
                           " are MDB-based listeners and cannot be stopped";

            oLog.error(errorMessage);
            // An MDB-class request returns at once with only the error marker. restartListenerType
            // relies on that marker to skip the start.
            results.put(OPERATION_ERROR_MESSAGE, errorMessage);
	    return results;
	}

        if (oLog.isInfoEnabled())
      	    oLog.info("Stopping listeners of type "+aListenerClass);
        Set keySet = mListenerMap.keySet();
        boolean firstFailure = true;
        if (!keySet.isEmpty() && keySet.size() > 0) {
            ListenerState ls = null;
            String statusMessage = "";
            String[] keys = new String[keySet.size()];
            keys = (String[])keySet.toArray(keys);
            int size = keys.length;
            for (int idx = 0; idx < size; idx++) {
                ls = (ListenerState)mListenerMap.get(keys[idx]);

                if (ls.getListenerClass().equalsIgnoreCase(aListenerClass)) {
                  statusMessage = stopListener(ls);
                  results.put(keys[idx], statusMessage);
                  if (!"".equals(statusMessage) && firstFailure) {
                    results.put(OPERATION_ERROR_MESSAGE, "Failed to stop some listeners");
                    firstFailure = false;
                  }
                }
            }
        }

        return results;
    }


    /**
     * This method will stop the active listener identified by the passed
     * key string.
     *
     * @param aKey The reference string of the listener to be made inactive<p>
     *
     * @return boolean true if success fail otherwise
     */
    public static synchronized boolean stop( String aKey )
    {
        if (oLog.isInfoEnabled())
      		oLog.info("Stopping listener on thread "+aKey);
	ListenerState ls = (ListenerState)mListenerMap.get( aKey );
	if (ls == null) {
	    oLog.warn("No active listeners found for thread: "+aKey );
	    return false;
	}

	if(ls.isMDB())
	{
	    oLog.error("Listener : " + aKey + " is MDB-based and " +
                            "cannot be stopped");

	    return false;
	}

	return stop(ls);
    }

    /**
     * This has the same rules as stop(String), but returns "" on success and the reason otherwise.
     */
    public static synchronized String stopListener( String aKey )
    {
        String errorMessage = "";
        if (oLog.isInfoEnabled())
      		oLog.info("Stopping listener on thread "+aKey);

	ListenerState ls = (ListenerState)mListenerMap.get( aKey );
	if (ls == null) {
	    errorMessage = "No active listeners found for thread: "+aKey;
            oLog.warn(errorMessage);
	    return errorMessage;
	}

	if(ls.isMDB())
	{
	    errorMessage = "Listener : " + aKey + " is MDB-based and " +
                            "cannot be stopped";
            oLog.error(errorMessage);

	    return errorMessage;
	}

	return stopListener(ls);
    }


    /**
     * Get the XML page data
     *
     * @param aKey The reference key of the listener data
     *
     * @return String either the page data or NULL
     */
     public static synchronized String getListenerDetails(String aKey)
     {
         return getListenerDetails(aKey, null);
     }

    /**
     * Get the XML page data
     *
     * @param aKey The reference key of the listener data
     *
     * @return String either the page data or aDefault
     */
     public static synchronized String getListenerDetails(String aKey, String aDefault)
     {
        // check if there is an active listener
	ListenerState ls = (ListenerState)mListenerMap.get( aKey );
	if (ls == null) {
	    oLog.warn("No active listeners found for thread: "+aKey );
	    return aDefault;
	}

	String pageData = ls.getPageData();
	if (pageData == null || pageData.length() == 0)
	{
	    oLog.warn("Listener state contains no page data");
	    return aDefault;
	}
	return pageData;
    }

    /**
     * Get the listener map (shallow copy)
     *
     * @return Map The active listener map (copy)
     */
    public static Map getListenerMap()
    {
        HashMap listenerMap = new HashMap();
        Iterator it;

        Set s = mListenerMap.keySet();

        synchronized(mListenerMap)
        {
            for (it = s.iterator() ; it.hasNext() ; )
      	    {
                String key = (String)it.next();
                listenerMap.put(key, mListenerMap.get(key));
            }
        }

        return listenerMap;
    }

    /**
     * Get the listener IDs list
     *
     * @return String[] An array of service listener IDs, or null if none
     */
    public static String[] getListenerStateIDs()
    {
        String[] keyArray = null;
        Set s = mListenerMap.keySet();

        if (!(s.isEmpty()))
       	{
                keyArray = new String[s.size()];
                keyArray = (String[])s.toArray(keyArray);
        }

    	return keyArray;
    }

   public static  int getListenerCount()
   {
	  return mListenerMap.size();
   }

   /*
	* Borrows a requestor object and acquires a requestor lock.
	* @return PRRequestorImpl non-null requestor object.
	*
	*/
   private static  PRRequestorImpl getRequestor() {
	   PRRequestorImpl requestor =
                       (PRRequestorImpl)PREnvironment.borrowRequestor("APP");

	   try{
		   requestor.lockAcquire();
	   } catch(InterruptedException ex ){
		   // An interrupt while waiting for the lock becomes an unchecked exception. The borrowed
		   // requestor is not returned on this path.
		   throw new PRRuntimeException( "Couldn't acquire requestor lock", ex );
	   }

	   if (oLog.isDebugEnabled())
		   oLog.debug("Now using requestor: "+requestor.getId());

	   return requestor;
   }

   private static boolean setBlockingType(String aListenerClass, boolean blocked)
   {
       PRRequestorImpl requestor = null;

       try {
           requestor = getRequestor();

           PRThread prThread = requestor.getThread("STANDARD");

           ClipboardProperty listeners = ServiceHelper.browseListeners(aListenerClass, prThread);
           int listenerCount = 0;


           // Returns false only when the type has no listener records. true means the records were
           // scanned, even if none were changed and even if setBlocking reported failure.
           if (listeners == null) {
      	    if (oLog.isDebugEnabled())
      		oLog.debug("No service listeners of type "+aListenerClass+"were found");
               return false;
           }

           listenerCount = listeners.size();

           for (int i=1 ; i<=listenerCount ; i++) {
              ClipboardPage listenerPage = listeners.getPageValue(i);

                if (ServiceHelper.isListenerEnabled(listenerPage.getProperty("pyListenerNodes"),
                                                    ServiceHelper.getThisNode()) &&
                    ServiceHelper.isListenerBlocked(listenerPage) != blocked) {

                   String listenerName = listenerPage.getString("pyListenerName");
                   String serverName = listenerPage.getString("pyServerName");

                   setBlocking(prThread, aListenerClass, listenerName, serverName, blocked);
                }
           }
           return true;
        }
        finally {
          if (requestor != null) {
            requestor.lockReleaseAll();
            PREnvironment.returnRequestor(requestor);
          }
        }
       }

    private static boolean setBlocking(String aKey, boolean blocked)
    {
       // check if there is an active listener
       ListenerState ls = (ListenerState)mListenerMap.get( aKey );

       if (ls == null) {
           oLog.warn("No active listeners found for thread: "+aKey );
           return false;
       }
       return setBlocking(ls.getListenerClass(), ls.getListenerName(), ls.getServerName(), blocked);
    }

    /**
     * Package-private entry point that borrows and releases its own requestor around the activity
     * call.
     */
    static boolean setBlocking(String listenerClass,
                               String listenerName,
                               String serverName,
                               boolean blocked) {
        PRRequestorImpl requestor = null;
        try {
           requestor = getRequestor();

           PRThread prThread = requestor.getThread("STANDARD");

           return setBlocking(prThread, listenerClass, listenerName, serverName, blocked);
        }
        finally {
          if (requestor!=null){
            requestor.lockReleaseAll();
            PREnvironment.returnRequestor(requestor);
          }

        }
    }


    private static boolean setBlocking(PRThread prThread,
                                       String listenerClass, String listenerName, String serverName, boolean blocked)
    {
           // A blank page of the listener class is passed as the primary page. The actual target
           // is named only through the parameters.
           ClipboardPage listener = prThread.createPage(listenerClass, null);

           ParameterPage newParamsPage = new ParameterPage();
           // pyTempPlaceHolder is set along with the real parameters. Its reason is not evident
           // from this code.
           newParamsPage.putString( "pyTempPlaceHolder", "TempPlaceHolder" );
           newParamsPage.putString( "serverName", serverName);
           newParamsPage.putString( "listenerName", listenerName);
           newParamsPage.putString( "blockedValue", ( blocked ? "true" : "false") );
           newParamsPage.putString( "listenerClass", listenerClass);

           ProcessingStatus ps = ServiceHelper.runActivity((PRThreadImpl)prThread,
                                                           listener, newParamsPage, "setListenerBlocking");
           // -1 is the worst severity reported when the activity succeeded
           return ps.getWorstSeverity() == -1;
    }



   /**
     * This method will reload the listener definition, attach it to the
     * passed state object and launch the listener again.
     *
     * @param ls The state of the Listener to be started<p>
     *
     * @return String error message, empty on success
     */
    private static String startListener(ListenerState ls)
    {
      String errorMessage = "";
      ClipboardPage listenerPage = null;

      String msg;
      if (ls == null) return "Listener state object is null";

      String fullID = ls.getListenerClass() + ":" + ls.getListenerName() + "." + ls.getServerName() +     
       			"(" + ls.getListenerJavaClass() + ")";

      PRRequestorImpl requestor = null;
      try
      {
         requestor = getRequestor();

         PRThread thread = requestor.getThread("STANDARD");

         listenerPage = getListenerPage( thread, ls.getListenerClass(), ls.getListenerName(), ls.getServerName());

         // The page is set only after getListenerPage succeeds, so a failure keeps the previous
         // page.
         ls.setPage( listenerPage );

         ListenerWrapper.launchListener(thread, ls);
      }
      catch (Exception ex) {
         msg = "Failed to start listener " + fullID;
         oLog.error(msg, ex);
         errorMessage = msg + ", " + ex.toString();
      }
      finally {
        if (requestor!=null){
          requestor.lockReleaseAll();
          PREnvironment.returnRequestor(requestor);
        }

      }

      return errorMessage;
    }

    /**
     * Never returns null. A missing record, a blocked listener or a listener not enabled on this
     * node all throw PRException, so callers treat any exception as "cannot start here".
     */
    private static ClipboardPage getListenerPage( PRThread aThread,
                                                  String aListenerClass, String aListenerName,
                                                  String aServerName ) throws Exception {

       String listenerKey = aListenerName;
       if (aServerName.length() > 0)
         listenerKey += new StringBuffer(".").append(aServerName).toString();

       if (oLog.isInfoEnabled())
         oLog.info("Looking up service listener " + listenerKey +
                        " of type " + aListenerClass);

       ClipboardPage listenerPage = null;
       String thisNode = null;

       try {
         // The lookup key is pyListenerName plus pyServerName when it is not empty. An empty
         // server name matches a record with no server name set.
         listenerPage =  aThread.createPage(aListenerClass, null);
         listenerPage.putString("pyListenerName", aListenerName);
         if (aServerName.length() > 0)
       	listenerPage.putString("pyServerName", aServerName);

         listenerPage = aThread.getDatabase().open(listenerPage, false);
       }
       catch(Throwable ex) {
         String errorMessage = "Caught exception opening " +  aListenerClass +
                  " record: " + listenerKey;

         oLog.error(errorMessage, ex);
         throw new com.lanritec.belvarex.pub.PRException( errorMessage + ", " + ex.toString() );
       }

       if (listenerPage == null) {
          String errorMessage = "Couldn't find " +  aListenerClass +
                  " record: " + listenerKey;

          oLog.error(errorMessage);
          throw new com.lanritec.belvarex.pub.PRException( errorMessage);
       }
       else {

         // Throw Exception if listener is blocked on all nodes (and if "Enabled" flag is off on this node)

         thisNode = ServiceHelper.getThisNode();

         // The blocked check comes before the node check. A listener that is both reports as
         // blocked.
         if (ServiceHelper.isListenerBlocked(listenerPage)) {
           String errorMessage = "Listener is currently blocked for startup on all nodes";
           if(oLog.isInfoEnabled()) {
         	oLog.info(errorMessage);
           }
           throw new com.lanritec.belvarex.pub.PRException(errorMessage);
         }

         if (!ServiceHelper.isListenerEnabled(listenerPage.getProperty("pyListenerNodes"),thisNode)) {
           String errorMessage = "Listener is not enabled for node: " + thisNode;
           if(oLog.isInfoEnabled())
     	 oLog.info(errorMessage);
           throw new com.lanritec.belvarex.pub.PRException(errorMessage);
         }
       }

       return listenerPage;
   }


   /**
    * This method will stop the passed active listener
    *
    * @param  ls The listener to be made inactive<p>
    *
    * @return boolean true if success fail otherwise
    *
    */
    private static boolean stop(ListenerState ls)
    {
       if (ls == null) return false;

       try {
          // ListenerWrapper.stopListener signals success with an empty string. Any other text is a
          // failure.
          if ("".equals(ListenerWrapper.stopListener(ls)))
             return true;
          else return false;
       }
       catch (Throwable th) {
          oLog.error("Unable to stop Listener: " + ls.getListenerName(), th);
       }
       return false;
    }

    private static String stopListener(ListenerState ls)
    {
       // A null state counts as stopped successfully here, returning "", while stop(ListenerState)
       // returns false for null.
       if (ls == null) return "";

       try
       {
         return ListenerWrapper.stopListener(ls);
       }
       catch (Throwable th)
       {
           // No separator is put between the name and the exception text, so the two strings are
           // joined directly.
           String errorMessage = "Unable to stop Listener: " + ls.getListenerName() +
        		           th.toString();
           oLog.error(errorMessage);
           return errorMessage;
       }
    }
}
