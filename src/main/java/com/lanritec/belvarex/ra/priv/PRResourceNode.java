package com.lanritec.belvarex.ra.priv;

import com.lanritec.belvarex.boot.internal.extbridge.AppServerBridgeToPega;
import EDU.oswego.cs.dl.util.concurrent.ClockDaemon;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * This is a singleton class that manages the asynchronous
 * task callable interfaces. This class executes these tasks
 * in separate threads and handles the errors that can occur during
 * these threads' execution.
 */
public class PRResourceNode
{
  private static final String VERSION = "$Id: PRResourceNode.java 0 2024-03-15 20:42:05Z - $";

  static Logger oLog = Logger.getLogger("com.lanritec.belvarex.ra.priv");

  /**
   * Set by getInstance and cleared only through clearInstance on the existing object, so the same
   * instance survives shutdown.
   */
  static PRResourceNode nodeInstance = null;

  /**
   * HashMap of HashMaps of resources that need to be continually executed
   * Resource:HashMap(ClientID:Async Task)
   */
  protected Map mAsyncResourceMap = null;

  /**
   * Timer manager for asynchronous Java tasks
   */
  private ClockDaemon mTaskScheduler = null;

  /**
   * JMS Queue Destination
   */
  private Topic mQueue = null;

  TopicSession mTopicSession = null;
  TopicPublisher mTopicSender = null;

  /**
   *  JMS Connection
   */
  private TopicConnection mTopicConnection = null;
  protected boolean mInitialized = false;
  protected boolean mInitializedConnection = false;
  private TopicConnectionFactory mTopicConnectionFactory = null;

  /**
   * Number of upcoming successfully published tasks that each wait 100ms,
   * set to the pending task count after a failure.
   */
  protected int mTasksThatNeedToDelay = 0;

  /**
   * Boolean flag to indicate that a JMS message was received
   * from the Pega etier/mdb interface indicating that the 
   * connection was initialized.
   */
  protected volatile boolean mMDBActive = false;

  /**
   * Static method to get Singleton Instance of the PRResourceNode
   * @return PRResourceNode Instance
   */
  public static synchronized PRResourceNode getInstance()
  {
    PRResourceNode node = nodeInstance;
    if (node == null)
    {
      node = getNewInstance();
      nodeInstance = node;
    }
    return node;
  }

  /**
   * Static method to get Instance of the new PRResourceNode.
   * @return PRResourceNode Instance
   */
  protected static PRResourceNode getNewInstance()
  {
    PRResourceNode prNode = new PRResourceNode();

    // Resets every field, including volatile mMDBActive left untouched here, so a new node starts
    // uninitialized.
    prNode.clearInstance();

    return prNode;
  }

  /**
   * Clears or initializes Class variables
   */
  private void clearInstance()
  {
    mAsyncResourceMap = null;
    mTaskScheduler = null;
    mQueue = null;
    mTopicSession = null;
    mTopicSender = null;
    mTopicConnection = null;
    mInitialized = false;
    mInitializedConnection = false;
    mTopicConnectionFactory = null;
    mTasksThatNeedToDelay = 0;
  }

  /**
   * Initializes the resource node
   * @param aConfigProps
   *      HashMap of Configuration properties from the 
   *      ManagedConnectionFactory 
   * @exception Exception
   *      throws exception if initialization fails for any reason
   */
  public void initResourceNode(Map aConfigProps) throws Exception
  {
    String queueName = null;
    Context jndiContext = null;
    // The scheduler and task map are replaced on each initialization, so any earlier tasks lose
    // their handles here.
    mTaskScheduler = new ClockDaemon();
    mAsyncResourceMap = Collections.synchronizedMap(new HashMap());

    queueName = (String) aConfigProps.get("JMSQueue");

    if (oLog.isLoggable(Level.FINE))
    {
      oLog.log(Level.FINE, "Using queue: " + queueName);
    }

    // Create a JNDI API InitialContext object
    try
    {
      jndiContext = new InitialContext();
    }
    catch (NamingException e)
    {
      String msg = "Could not create JNDI API context: " + e.toString();
      oLog.log(Level.SEVERE, msg);
      throw new Exception(msg + ", " + e);
    }

    // Look up the JMS connection factory.
    try
    {
      String factoryReference = (String) aConfigProps.get("JMSConnectionFactory");

      if (oLog.isLoggable(Level.FINE))
      {
        oLog.log(Level.FINE, "Using factory: " + factoryReference);
      }

      mTopicConnectionFactory = (TopicConnectionFactory) lookupUsingRealContextClassLoader(jndiContext, factoryReference);
    }
    catch (NamingException e)
    {
      String msg = "JNDI API lookup failed for factory: " + e.toString();
      oLog.log(Level.SEVERE, msg, e);
      throw new Exception(msg + ", " + e);

    }

    // Look up the JMS queue.
    try
    {
      mQueue = (Topic) lookupUsingRealContextClassLoader(jndiContext, queueName);
    }
    catch (NamingException e)
    {
      String msg = "JNDI API lookup failed for queue: " + e.toString();
      oLog.log(Level.SEVERE, msg, e);
      throw new Exception(msg + ", " + e);
    }

    // Set only after both JNDI lookups succeed, so a failed lookup makes the next executeAsyncTask
    // retry the whole initialization.
    mInitialized = true;
  }

  /**
   * Performs the JNDI lookup with the real context classloader set as the
   * thread context classloader, restoring the previous one afterwards.
   */
  public static final Object lookupUsingRealContextClassLoader(Context aContext, String aName) throws NamingException
  {
    Thread curThread = Thread.currentThread();
    ClassLoader oldCtxCL = curThread.getContextClassLoader();
    ClassLoader realCtxCL = null;
    try
    {
      // Failures are logged and swallowed, and the lookup then runs with the current context
      // classloader.
      realCtxCL = AppServerBridgeToPega.getRealContextClassLoader();
    }
    catch (Exception e)
    {
      oLog.log(Level.SEVERE, "Caught exception trying to obtain real context classloader", e);
    }
    catch (Error e)
    {
      oLog.log(Level.SEVERE, "Caught error trying to obtain real context classloader", e);
    }
    try
    {
      if (realCtxCL != null) curThread.setContextClassLoader(realCtxCL);
      return aContext.lookup(aName);
    }
    finally
    {
      // Always restores the caller's classloader, even when the lookup throws.
      curThread.setContextClassLoader(oldCtxCL);
    }
  }

  /**
   * Initializes a connection to the JMS queue/topic
   * @exception JMSException
   *         throws exception if error occurs 
   */
  public synchronized void initializeConnection() throws Exception
  {
    // Without both lookups done this returns silently and mInitializedConnection stays false.
    if ((mTopicConnectionFactory == null) || (mQueue == null)) return;

    try
    {
      if (mTopicConnection != null)
      {
        try
        {
          mTopicConnection.close();
        }
        catch (JMSException ce)
        {

        }
      }
      mTopicConnection = mTopicConnectionFactory.createTopicConnection();

      mTopicSession =
        mTopicConnection.createTopicSession(
          false,
          Session.AUTO_ACKNOWLEDGE);

      mTopicSender = mTopicSession.createPublisher(mQueue);
    }
    catch (JMSException e)
    {
      throw e;
    }
    // Reached only when connection, session and publisher were all created, so the flag guarantees
    // mTopicSender is usable.
    mInitializedConnection = true;

  }

  /**
   * Returns a list of the contents of the timer task list
   * in the form of a info logging optimized string
   * @return String containing task list
   */
  public synchronized String dumpTaskList()
  {
    StringBuffer taskList = new StringBuffer();

    if (mAsyncResourceMap != null)
    {
      Iterator typeIter = mAsyncResourceMap.keySet().iterator();
      while (typeIter.hasNext())
      {
        String type = (String) typeIter.next();
        taskList.append(type).append(":\n");
        Map taskMap = (Map) mAsyncResourceMap.get(type);
        Iterator taskIter = taskMap.keySet().iterator();
        while (taskIter.hasNext())
        {
          taskList.append("- ").append((String) taskIter.next()).append("\n");
        }
      }
    }
    return taskList.toString();
  }

  /**
   * Calculates and returns total size of list of timer tasks 
   * @return number of timer tasks over all resource types
   */
  public synchronized int getTaskListSize()
  {
    int count = 0;

    if (mAsyncResourceMap != null)
    {
      Iterator typeIter = mAsyncResourceMap.keySet().iterator();
      while (typeIter.hasNext())
      {
        String type = (String) typeIter.next();
        Map taskMap = (Map) mAsyncResourceMap.get(type);
        count += taskMap.size();
      }
    }
    return count;
  }

  /**
   * Public method to acknowledge receipt of JMS message indicating
   * that the message-driven bean has been initialized.
   */
  public synchronized void acknowledgeMDB()
  {
    if (oLog.isLoggable(Level.FINE))
    {
      oLog.log(Level.FINE, "Acknowledged MDB connection");
    }
    // Cleared again by AsyncTask after any publish failure, which forces a new acknowledgement
    // handshake.
    mMDBActive = true;
  }

  /**
   * Public method to add a timer task for a particular resource type.
   * 
   * @param aResourceType
   *           the resource type of the task
   * @param aParameters
   *           task parameters that are passed to the Task constructor
   * @param aConfigProps
   *           configuration properties
   * @exception Exception
   *           throws exception if problem initializing resource
   *           node or if problem adding task to timer
   */
  public synchronized void executeAsyncTask(String aResourceType, Map aParameters, Map aConfigProps) throws Exception
  {
    if (oLog.isLoggable(Level.FINE))
    {
      oLog.log(Level.FINE, "executeAsyncTask: " + aResourceType + " " + aParameters.toString());
    }
    Map taskMap = null;

    if (!mInitialized) initResourceNode(aConfigProps);

    // Determine whether we are supposed to calculate the task frequency in
    // milliseconds or seconds.
    
    int timeUnit = (aParameters.get("ExecutionTimeUnitNew") != null) ? 
        ((Integer) aParameters.get("ExecutionTimeUnitNew")).intValue() : 0;
    
    // Only Calendar.MILLISECOND switches to the millisecond keys; a missing or other unit means
    // seconds.
    boolean isInMillis = (timeUnit == java.util.Calendar.MILLISECOND);
    
    long secdivisor = isInMillis ? 1000 : 1; 
    long milliesMultiplier = isInMillis ? 1 : 1000;
    
    Long executionPeriod = isInMillis ? (Long) aParameters.get("ExecutionPeriodInMillis") : (Long) aParameters.get("ExecutionPeriod");

    // If we have specified a period, task is meant to execute periodically.
    // If we haven't specified a period, it is meant to execute only once.
    if (executionPeriod != null)
    {
      // Periods under 10 seconds are raised to 10000 ms, for example 5000 ms or 3 s both become
      // 10000 ms, while 30 s becomes 30000 ms.
      if ( ( executionPeriod / secdivisor) < 10)
        executionPeriod = new Long(10000);
      else
        executionPeriod = executionPeriod * milliesMultiplier;
        
      // execution period is now in milliseconds
      taskMap = (Map) mAsyncResourceMap.get(aResourceType);
      if (taskMap == null)
      {
        taskMap = Collections.synchronizedMap(new HashMap());
        mAsyncResourceMap.put(aResourceType, taskMap);
      }

      // A second task with the same ClientID cancels the earlier task and replaces its stored
      // handle.
      String clientID = (String) aParameters.get("ClientID");
      Object oldHandle = taskMap.get(clientID);
      if (oldHandle != null) ClockDaemon.cancel(oldHandle);
      AsyncTask task = new AsyncTask(aResourceType, aParameters, aConfigProps);
      Object taskHandle = mTaskScheduler.executePeriodically(executionPeriod.longValue(), task, false);
      task.setTaskID(taskHandle);
      taskMap.put(clientID, taskHandle);
    }
    else
    {
     
      // one-time tasks use the execution delay instead of the execution period
      Long executionDelay = isInMillis ? (Long) aParameters.get("ExecutionDelayInMillis") : (Long) aParameters.get("ExecutionDelay");

      // No delay means 10 ms; a given delay is converted, so 5 seconds becomes 5000 ms.
      if (executionDelay == null)
        executionDelay = new Long(10);
      else
        executionDelay = new Long(executionDelay.longValue() * milliesMultiplier);

      
      taskMap = (Map) mAsyncResourceMap.get(aResourceType);
      if (taskMap == null)
      {
        taskMap = Collections.synchronizedMap(new HashMap());
        mAsyncResourceMap.put(aResourceType, taskMap);
      }
      String clientID = (String) aParameters.get("ClientID");
      if (oLog.isLoggable(Level.FINE))
      {
        oLog.log(Level.FINE, "Adding task to timer: " + clientID);
      }
      AsyncTask task = new AsyncTask(aResourceType, aParameters, aConfigProps);
      Object taskHandle = mTaskScheduler.executeAfterDelay(executionDelay.longValue(), task);
      task.setTaskID(taskHandle);
      taskMap.put(clientID, taskHandle);
    }
  }

  /**
   * Public method to remove a timer task for a particular resource type
   * 
   * @param aResourceType resource type of the task
   * @param aParameters Map of parameters passed by calling Pega task.
   *           Required key in the map is: ClientID
   * @exception Exception
   */
  public synchronized void cancelAsyncTask(String aResourceType, Map aParameters) throws Exception
  {
    oLog.log(Level.INFO, "cancelAsyncTask: " + aResourceType + " " + aParameters.toString());
    Object taskHandle = null;
    String clientID = (String) aParameters.get("ClientID");
    Map taskMap = null;
    if (mInitialized)
    {
      taskMap = (Map) mAsyncResourceMap.get(aResourceType);
      if (taskMap != null)
      {
        // Try to cancel the client ID directly
        taskHandle = taskMap.get(clientID);
        // An exact ClientID match cancels only that task; the prefix search runs only when there
        // is no exact match.
        if (taskHandle != null)
        {
          // The handle stays in taskMap after cancelling, so it still counts in getTaskListSize.
          ClockDaemon.cancel(taskHandle);
        }
        // If we didn't find it, do a linear search on the list. Looks for all that
        // begin with "clientID" and cancels them.
        else
        {
          String[] keys = new String[taskMap.size()];

          taskMap.keySet().toArray(keys);

          for (int keyIdx = 0; keyIdx < keys.length; keyIdx++)
          {
            String key = keys[keyIdx];

            // A prefix match can cancel several tasks, for example "A1" also matches "A10". A null
            // clientID here throws NullPointerException.
            if ((key != null) && key.startsWith(clientID))
            {
              taskHandle = taskMap.get(key);
              if (taskHandle != null)
              {
                oLog.log(Level.FINE, "Cancelling task: " + clientID);
                ClockDaemon.cancel(taskHandle);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Shutdown method that shuts down the Daemon Scheduler
   * and the JMS connection
   */
  public synchronized void shutdown()
  {
    if (mTaskScheduler != null) mTaskScheduler.shutDown();

    if (mTopicConnection != null)
    {
      try
      {
        mTopicConnection.close();
      }
      catch (JMSException e)
      {

      }
    }

    // clearInstance already sets mInitialized to false; the next executeAsyncTask then rebuilds
    // the scheduler and lookups.
    clearInstance();
    mInitialized = false;
  }

  /**
   * Nested class that implements an asynchronous task
   * for execution in the ClockDaemon Timer
   */
  class AsyncTask implements Runnable
  {
    Map tProps = null;
    int tAbortCount = 0;

    Object tTaskID = null;
    Map tConfigProps = null;

    public AsyncTask(String aResource, Map aProps, Map aConfigProps)
    {
      // The parameters are copied into new maps, so later changes to the caller's maps do not
      // alter a scheduled task.
      tConfigProps = new HashMap();
      tConfigProps.putAll(aConfigProps);
      tProps = new HashMap();
      tProps.putAll(aProps);
      tProps.put("ResourceType", aResource);
    }

    public void setTaskID(Object aTaskID)
    {
      tTaskID = aTaskID;
    }

    public void run()
    {
      String resourceType = (String) tProps.get("ResourceType");
      String id = "[" + resourceType + " - " + (String) tProps.get("ClientID") + "]";
      if (oLog.isLoggable(Level.FINE))
      {
        oLog.log(Level.FINE, "Sending message to execute task: " + id);
      }
      // The connection is opened lazily from the timer thread the first time a task runs.
      boolean reinitializeConnection = !mInitializedConnection;
      boolean acknowledgeSuccess = false;
      while (true)
      {
        try
        {
          if (reinitializeConnection)
          {
            if (oLog.isLoggable(Level.INFO))
            {
              oLog.log(Level.INFO, "Attempting to connect to JMS queue for asynchronous task execution");
            }
            initializeConnection();
            reinitializeConnection = false;
          }
          boolean sleep = false;
          // Until the MDB acknowledges, the task publishes ACK_REQUIRED every 5 seconds and sends
          // its own message only after the acknowledgement arrives.
          if (!nodeInstance.mMDBActive)
          {
            if (acknowledgeSuccess)
            {
              oLog.log(Level.SEVERE, 
                  "BelvaRex Message Driven Bean has not acknowledged connection to JMS. Delaying for 30 seconds to wait for acknowledgement.");
            }
            sleep = true;
            acknowledgeSuccess = true;
          }

          if (sleep)
          {
            HashMap ackMsg = new HashMap();
            ackMsg.put("ResourceType", "ACK_REQUIRED");
            ackMsg.put("ClientID", (String) tProps.get("NodeID"));
            ackMsg.put("NodeID", (String) tProps.get("NodeID"));
            ObjectMessage msg = mTopicSession.createObjectMessage();

            msg.setObject((Serializable) ackMsg);

            mTopicSender.publish(msg);
            if (oLog.isLoggable(Level.INFO))
            {
              oLog.log(Level.INFO, "Publishing acknowledgement request message: " + ackMsg.toString());
            }
            try
            {
              Thread.sleep(5000);
            }
            catch (InterruptedException ie)
            {
              break;
            }
          }
          else
          {
            ObjectMessage msg = mTopicSession.createObjectMessage();
            msg.setObject((Serializable) tProps);
            mTopicSender.publish(msg);
            if (acknowledgeSuccess)
            {
              System.out.println("Resource Adapter successfully connected to JMS resource and published task message.");
              acknowledgeSuccess = false;
            }
            // One-time tasks have no execution period, so they remove their own entry after
            // publishing. The period key follows the task's time unit.
            Integer unit = (Integer) tProps.get("ExecutionTimeUnitNew");
            boolean inMillis = (unit != null) && (unit.intValue() == java.util.Calendar.MILLISECOND);
            Long executionPeriod = (Long) tProps.get(inMillis ? "ExecutionPeriodInMillis" : "ExecutionPeriod");
            if (executionPeriod == null)
            {
              if (nodeInstance.mAsyncResourceMap != null)
              {
                synchronized (nodeInstance)
                {
                  Map taskMap = (Map) nodeInstance.mAsyncResourceMap.get(tProps.get("ResourceType"));
                  if (taskMap != null)
                  {
                    taskMap.remove(tProps.get("ClientID"));
                  }
                }
              }
            }
            // After a failure, each of the next N successful publishes waits 100 ms, where N is
            // the pending task count at failure time. For example, 20 pending tasks add 2 seconds
            // in total.
            if (mTasksThatNeedToDelay > 0)
            {
              mTasksThatNeedToDelay--;
              try
              {
                Thread.sleep(100);
              }
              catch (InterruptedException ie)
              {

              }
            }
            break;
          }
        }
        catch (Exception e)
        {
          // The wait is 60 s when a connection had been established and 30 s while still
          // unconnected.
          int delaySeconds = mInitializedConnection ? 60 : 30;
          StringBuffer errorMsg = new StringBuffer();
          errorMsg.append("Unable to execute asynchronous task; delaying retry for ").append(delaySeconds).append(" seconds. Error: ").append(e.toString());

          if (reinitializeConnection)
          {
            oLog.log(Level.SEVERE, errorMsg.toString());
          }
          else
          {
            oLog.log(Level.SEVERE, errorMsg.toString(), e);
          }

          // The full trace and task dump are logged only for the first failure of a run; later
          // retries log one line.
          if (!reinitializeConnection)
          {
            oLog.log(Level.SEVERE, "Outgoing task message details: " + id);
            if (oLog.isLoggable(Level.WARNING))
            {
              oLog.log(Level.WARNING, "Pending tasks in timer:");
              oLog.log(Level.WARNING, dumpTaskList());
            }
            mTasksThatNeedToDelay = getTaskListSize();
          }
          // The connection is rebuilt and the MDB handshake repeated before the next publish
          // attempt.
          reinitializeConnection = true;
          acknowledgeSuccess = true;
          nodeInstance.mMDBActive = false;
          try
          {
            Thread.sleep(delaySeconds * 1000);
          }
          catch (InterruptedException ie)
          {
            // Interruption, for example from scheduler shutdown, ends the retry loop and the
            // message is never sent.
            break;
          }

        }
      }
    }
  }
}
