package com.lanritec.belvarex.monitor.internal.tracer;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;
import com.lanritec.belvarex.monitor.external.tracer.events.TraceEventBase;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Date;

/**
 * Implements a thread-safe in-memory blocking queue for tracer event messages.
 * <p>
 * Implementation Notes:
 * <p>
 * Blocking/locking is done per queue to ensure that multiple threads accessing
 * the event queue for different requestors are never blocking each other.
 * <p>
 * A two minute watchdog is implemented. This is for when a client creates a 
 * queue, but never asks for events from that queue.
 * <p>
 * If the queue has an overflow condition, but the client keeps asking for
 * events, the queue will not be reset. The next get call will return the
 * warning event added by the server. But, if the queue is still full
 * <code>MAX_WARN_WINDOW</code> ms after the overflow warning event has been
 * sent, the queue is reset and disables itself.
 */
public class InMemoryEventQueue implements TracerEventQueue

{
  public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: InMemoryEventQueue.java,v 1.2 2007/02/13 19:36:18 kendm Exp $" );
  private static final LogHelper oLog = new LogHelper(InMemoryEventQueue.class);
  
  /**
   * Default capacity; with the default, the high water mark is 20 below it.
   */
  private static final int QUEUE_DEPTH_MAX = 80;
  private static final int QUEUE_DEPTH_HW = 60;
  /**
   * Two minutes; once the overflow warning is older than this and the queue is still full, the
   * queue is disabled.
   */
  private static final long MAX_WARN_WINDOW = 120 * 1000; // ms
  private static final int WAIT_MSECONDS = 1000;

  private LinkedQueue     theQueue;
  
  /**
   * Approximate the memory used by the queue. This number can be off with some
   * string args. It is really to help get an idea of the amount of queue
   * cycling that has happened.
   */
  private long approximateSize = 0;
  
  /**
   * Reset to zero by resetQueue, so sequence numbers restart after a drain.
   */
  private volatile int sequence;
  private int depth;
  private boolean disabled = false;
  
  /** Maximum depth of the queue before discarding events */
  private int maxDepth = QUEUE_DEPTH_MAX;
  /** Depth at which puts begin to wait for the queue to drain */
  private int highWater = QUEUE_DEPTH_HW;

  /**
   * Determines whether an overflow warning should be put on the queue. The
   * warning is put on the queue only once. When the queue reaches one less
   * than its maximum depth, the warning is put on the queue, and this
   * flag is set to false. When an event is next accepted below the high water
   * mark this flag is set to true.
   */
  private boolean warnOnOverflow = true;

  /** Time the overflow warning was put on the queue, or Long.MAX_VALUE if none */
  private long timeWarned = Long.MAX_VALUE;
  /**
   * Despite the name, this is updated on every put, not on reads.
   */
  private long lastRead;

  /**
   * ctor - Create a fixed size queue.
   *
   * @param size number of events this queue will hold.
   */
  public
  InMemoryEventQueue( int size )
  {
     maxDepth = size;
     // A size of 300 gives a high water mark of 290; sizes below 10 give a negative mark, so every
     // put enters the high water branch.
     highWater = maxDepth - 10; 
     ctor();
  }

  /**
   * ctor - Create a queue with the default maximum depth.
   */
  public
  InMemoryEventQueue()
  {
     ctor();
  }


  /**
   * Init the queue.
   */
  private void
  ctor()
  {
    lastRead = (new Date()).getTime();
    theQueue = new LinkedQueue();
    depth = 0;
    this.sequence = 0;
  }


  /**
   * Add the event to the queue. Blocks until this is complete.
   *
   * @param event associated with this thread.
   */
  synchronized public void
  putEvent(TraceEventBase event)
  {
    try
    {
      if (disabled)
      {
        // Ignore the event.  This queue is no longer useful
        if (oLog.isDebugEnabled())
        {
          oLog.debug("Attempting to put to an event queue that has been disabled.");
        }
        return;
      }

      // Record the time of the last put.
      lastRead = (new Date()).getTime(); 
      // The sequence advances even for events that are later discarded, so gaps in delivered
      // sequence numbers mark dropped events.
      sequence ++;


      /**
       * Check the queue depth.
       * If the queue depth is not max depth yet
       *   If this is the first time the queue depth has been this depth
       *     If the warnOnOverflow flag is set
       *       put overflow message on the queue.
       *
       * If the queue depth is max depth
       *   discard event
       *   return
       *
       * If the flag is clear and the queue has drained
       *   Set the warnOnOverflow flag.
       *
       */

      if ( depth >= maxDepth)
      {
        // At full depth every event is dropped; the only further action is disabling once the
        // warning window has passed.
        if ( oLog.isDebugEnabled() )
        {
          oLog.debug( "Discarding event due to queue overflow.");
        }
          // Have we been warned, and is it time to turn off the queue?
        long warnWindow = System.currentTimeMillis() - timeWarned;

        // Has the client warning exceeded the maximum warning window?
        if ( warnWindow > MAX_WARN_WINDOW )
        {
          // Yes. Turn off the queue
          // This will attach the warning event (when there is room on the queue)
          disabled = true;
          // The drain happens before the warning is queued, so the Disabled warning is the only
          // event left.
          resetQueue();

          putWarningEvent( "Disabled"
                          ,"Event Queue Disabled"
                          ,"Please restart Tracer. " +
                           " Tracer client failed to retrieve any events from server within 2 minutes.");

          oLog.infoForced( "Client has not asked for events for 2 minutes" +
                           ", event queue has been drained.");          
        }
        return;
      }
      else if ( depth >= highWater )     
      {
        // After the overflow warning, events are dropped throughout the high water region until
        // depth falls below it.
        if ( warnOnOverflow == false )
        {
          if ( oLog.isDebugEnabled() )
          {
            oLog.debug( "Discarding event due to queue overflow, but queue is beginning to drain.");
          }
          return;
        }
        else if ( depth == maxDepth - 1 )
        {
          // Use the last slot for the warning event instead. Only warn once.
          if ( oLog.isInfoEnabled() )
          {
            oLog.warn( "Warning event is being queued, event discarded.");
          }
          
          // The last free slot goes to the warning, so depth reaches maxDepth and later puts fall
          // into the full branch.
          putWarningEvent( "Overflow"
                 ,"Event Queue Overflow"
                 ,"Event queue is overflowing on server, events will be discarded.");

          warnOnOverflow = false;
     
          if ( oLog.isDebugEnabled() )
          {
            oLog.debug( "Event queue depth after put:" + depth);
          }

          // Track the amount of time waiting for the client to drain the queue before
          // the next event.
          timeWarned = System.currentTimeMillis();
          // Returning here discards the event that triggered the warning.
          return;
        }

        if ( oLog.isDebugEnabled() )
        {
          oLog.debug( "Queue is in the high water region.");
        }

        // Don't put an event on the queue until it drains a bit
        wait( WAIT_MSECONDS );
      }

      // Reached only below the high water mark or after waiting, so the next accepted event
      // re-arms the warning and clears the timer.
      if ( warnOnOverflow == false )
      {
        if ( oLog.isInfoEnabled() )
        {
          oLog.info( "Comming out of queue overflow warning.");
        }

        warnOnOverflow = true;
        timeWarned = Long.MAX_VALUE;
      }

      // Now put the popo on the queue.
      event.setSequence( sequence );
      // wait releases this monitor, so a getEvent may run during the one second pause; the event
      // is queued afterwards whatever the depth then is.
      theQueue.put(event);

      if ( oLog.isInfoEnabled() )
      {
         // The size is only tracked while info logging is on, so getApproximateSize is meaningless
         // otherwise.
         approximateSize += event.approximateSize();
      }

      depth++;
        
      if ( oLog.isDebugEnabled() )
      {
        oLog.debug( "Event queue depth after put:" + depth);
      }
    }
    catch (InterruptedException ex)
    {
      oLog.info( "ignoring interrupted exception...");
    }
  }


  /**
   * Retrieve an event from this queue.
   *
   * @return event for this thread.
   * @post no longer on the queue.
   */
  public TraceEventBase
  getEvent()
  {
    // Polls outside the monitor so a reader blocking for up to a second does not block putEvent;
    // depth is then fixed up under the lock.
    TraceEventBase event = null;
    
    try
    {
      // Wait only for a second for an event.  
      event = (TraceEventBase)theQueue.poll( WAIT_MSECONDS);
      if (event != null)
      {
        // Decrement the depth
        synchronized(this)
        {
          depth --;
        
          if ( oLog.isDebugEnabled() )
          {
            oLog.debug( "Event queue depth after get:" + depth);
          }
  
          if ( oLog.isInfoEnabled() )
          {
             approximateSize -= event.approximateSize();
          }
        }
      }
      else
      {
        if ( oLog.isDebugEnabled() )
        {
          oLog.debug( "Nothing on the event queue.");
        }
      }
    }
    catch (InterruptedException ex)
    {
      oLog.info( "ignoring interrupted exception, returning null event.");
    }
    
    // Null means nothing arrived within a second or the wait was interrupted.
    return event;
  }


  /**
   * Resets the queue to its initial state. Used to clean
   * it out.
   */
  synchronized public void
  resetQueue()
  {
     // Synchronized, so it cannot interleave with a put; poll(0) returns immediately on an empty
     // queue.
     if ( oLog.isDebugEnabled() )
     {
       oLog.debug(  "Trace event queue drained.");
     }

     try
     {
        // poll all the events off the queue
        Object object = theQueue.poll(0);
        while ( object != null)
           object = theQueue.poll(0);

        depth = 0;     
        // Resetting sequence here means numbering restarts from one after a drain.
        sequence = 0;
        approximateSize = 0;
     }
     catch (InterruptedException ex)
     {
        oLog.info( "Ignoring exception...", ex);
     }

  }


  /**
   * Callers hold the monitor; depth and size are updated here because the warning bypasses the
   * normal put path.
   */
  private void
  putWarningEvent(String type, String shortMessage, String fullMessage)
  throws InterruptedException
  {
    TraceEvent warningEvent = new TraceEvent();
    warningEvent.setStepMethod(shortMessage);
    warningEvent.setStepStatusTextInfo("WARN", fullMessage);
    warningEvent.setEventType(type);
    warningEvent.setSequence( sequence );

    theQueue.put( warningEvent );
    depth ++;
    
    if ( oLog.isInfoEnabled() )
    {
       approximateSize += warningEvent.approximateSize();
    }
  }  


  /**
   * Return the current depth of this queue.
   * @return number of events on this queue.
   */
  public int
  getDepth()
  {
    return depth;
  }


  /**
   * Returns true if this queue has been disabled.
   */
  public boolean
  isDisabled()
  {
    return disabled;
  }


  /**
   * Disable this queue.  Putting events on this queue will be ignored.
   */
  public void
  disable()
  {
    // Not synchronized; a put already past its disabled check may still queue one more event.
    disabled = true;
  }


  /**
   * Reads the underlying queue directly, so it can disagree briefly with getDepth while a getEvent
   * is updating depth.
   */
  public boolean
  isEmpty()
  {
  	return theQueue.isEmpty();
  }
  
  /**
   * Returns the approximate memory use of this queue.  Keep in mind it does
   * not account for String args.  This number may be off by a bit even 
   * without string args.
   */
  public long
  getApproximateSize()
  {
	  return approximateSize;
  }
  
  public void
  close() 
  {
	  resetQueue();
  }
  
  public String
  getType()
  {
    return "memory";
  }

  /**
   * The time an event was last put on this queue.
   */
  public long
  getLastRead() {
     return lastRead;
  }




}
