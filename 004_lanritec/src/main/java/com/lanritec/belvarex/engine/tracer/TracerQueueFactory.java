package com.lanritec.belvarex.engine.tracer;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.StackTrace;
import com.lanritec.belvarex.util.OutputStreamBuilder;

import java.util.List;

/**
 * Used to create TracerEventQueue objects
 */

public class TracerQueueFactory
{
  public static final String COPYRIGHT = "Copyright (c) 2007  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: TracerQueueFactory.java,v 1.3 2007/02/15 14:35:09 kendm Exp $" );
  private static final LogHelper oLog = new LogHelper(TracerQueueFactory.class);

  public static final String QUEUE_TYPE_MEMORY = "memory";
  public static final String QUEUE_TYPE_FILE = "file";

  private static TracerEventQueueManager manager;
  private static String queueType;

  /**
   * Any setting other than exactly "memory", including a misspelling, selects file queues.
   */
  static
  {
      String typeFromSettings = Settings.getSetting("tracer/queue/type", QUEUE_TYPE_FILE);
      if (typeFromSettings.equals(QUEUE_TYPE_MEMORY))
      {
          queueType = QUEUE_TYPE_MEMORY;
          // With memory queues there is no manager, so destroy calls succeed trivially and
          // createBuilder returns null.
          manager = null;
      }
      else 
      {
          manager = new FileBasedEventQueueManager();
          queueType = QUEUE_TYPE_FILE;
      }
  }


  /**
   * Never returns null: any file queue failure falls back to an in-memory queue carrying a warning
   * event explaining why.
   */
  public static TracerEventQueue
  createQueue(String requestorId, boolean abbreviateEvents)
  {
	  TraceEvent error = null;
      if (queueType.equals(QUEUE_TYPE_FILE))
      {
          if (requestorId!=null)
          {
              try
              {
                  // A successful file queue returns immediately; the memory fallback below is only
                  // reached after an error or with no requestor id.
                  return new FileBasedEventQueue(requestorId);
              }
              catch(Exception e)
              {
                  oLog.error("Could not create file based queue. Falling back to a memory queue.", e);
                  
                  // Create an error event to put on the queue
                  error = new TraceEvent();
                  error.setStepMethod("Falling back to a memory queue.");
                  error.setStepStatusTextInfo("WARN", "Could not create file based queue: " + e.getMessage());
                  error.setEventType("Queue");
                  error.setStackTrace(StackTrace.getStackTrace(e));
              }
          }
          else
          {   
              // Create an error event to put on the queue
              error = new TraceEvent();
              error.setStepMethod("Falling back to a memory queue.");
              error.setStepStatusTextInfo("WARN", "Cannot create a file based queue when there is no tracer UI." +
            		  					" This is always true for user watches.");
              error.setEventType("Queue");
          }
      }
      TracerEventQueue queue;
      
      if (abbreviateEvents)
      {
          // Abbreviated events are smaller, so the fallback holds 300 instead of the default.
          queue = new InMemoryEventQueue(300);
      }
      else
      {
          queue = new InMemoryEventQueue();
      }
      
      if (error!=null)
      {
    	  // The warning is the first event the client sees, with sequence 1.
    	  queue.putEvent(error);
      }
      return queue;
  }

  /**
   * Destroy the tracer queue specified by session id.
   * @param sessionId
   * @return returns true if operation is successful; false if not
   */
  public static boolean
  destroyQueue(String sessionId)
  {
      boolean result = true;
      if(manager!=null)
      {
          // The assignment inside the test records the manager result for the return value.
          if(!(result = manager.destroyQueue(sessionId)))
          {
              oLog.error("Could not delete tracer session for: " + sessionId);
          }
      }
      return result;
  }

  public static OutputStreamBuilder 
  createBuilder(String sessionId)
  {
      if(manager!=null)
      {
          return manager.createBuilder(sessionId);
      }
      return null;
  }

  /**
   * Specifically for use at startup: ensure all abandoned (e.g., no one asking for events)
   * tracer queues get cleaned up.
   */
  public static void
  destroyAllQueues()
  {
      if(manager!=null && !manager.destroyAllQueues())
      {
          oLog.error("Could not destroy all tracer queues at startup.");
      }
  }

  /**
   * Delete tracer sessions for which no one is asking for tracer events.
   * Sessions in protectedList won't be destroyed.
   * 
   * @param protectedList
   * @param curTime
   * @param timeout 
   */
  public static void
  destroySessionlessQueues(List protectedList, long curTime, long timeout)
  {
      // Failures are ignored here, unlike destroyAllQueues.
      if(manager!=null && !manager.destroySessionlessQueues(protectedList, curTime, timeout))
      {
      }
  }
}  // End of class
