package com.lanritec.belvarex.engine.tracer;

import com.lanritec.oswego.concurrent.LinkedQueue;
import com.lanritec.belvarex.engine.tracer.events.TraceEventBase;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This class represents the queue of trace events
 * for a particular clientRequestor.
 */

public class TracerEventQueue
{

	/**
	 * Constructor for TracerEvent Queue, sets maxDepth and highWater mark.
	 * @param maxDepth
	 */
    public TracerEventQueue(int maxDepth)
    {
    	super();
    	this.maxDepth = maxDepth;	
    	// The high-water mark sits ten below maxDepth, so a maxDepth of 80 gives 60; a maxDepth of
    	// 10 or less gives a mark at or below zero, and every put then enters the high-water
    	// branch.
    	this.highWater = maxDepth - 10;
    	this.ctor();
    }
    
    /**
     * Empty Constructor for TracerEventQueue, uses default values for 
     * maxDepth and high water mark.
     */
	public TracerEventQueue()
    {
    	super();
    	this.ctor();
    }
	
	/**
	 * Common initialization
	 */
	private void ctor()
	{
	    // Both constructors go through here so the queue, depth and sequence start out the same
	    // whichever one is used.
	    theQueue = new LinkedQueue();
	    depth = 0;
	    sequence = 0;
	}

	
    /**
     * Queues a trace event, discarding it when the queue is disabled or full.
     * @param traceEvent
     */

    public synchronized void putEvent(TraceEventBase traceEvent)
    {
        try
        {
            if (this.disabled==true) {
                if ( oLog.isDebugEnabled() ) oLog.debug("Attempting to put to an event queue that has been disabled.");
                return;    
            }
            // The sequence advances even for events that are then discarded, so gaps in the
            // client's sequence numbers show where events were dropped.
            this.sequence++;
            if (this.depth>=this.maxDepth) {
                if ( oLog.isDebugEnabled() ) oLog.debug("Discarding event due to queue overflow.");
                // timeWarned is Long.MAX_VALUE until an overflow warning is queued, so this
                // difference is negative and the queue cannot be disabled before a warning has
                // been sent.
                long warnWindow = System.currentTimeMillis() - this.timeWarned;
                if (warnWindow>TracerEventQueue.MAX_WARN_WINDOW) {
                    this.disabled = true;
                    // The queue is drained before the "Disabled" warning is queued, so that
                    // warning is the only event left for the client to read.
                    resetQueue();
                    putWarningEvent("Disabled", "Event Queue Disabled", "Please restart Tracer.  Tracer client failed to retrieve any events from server within 2 minutes.");
                    oLog.infoForced("Client has not asked for events for 2 minutes, event queue has been drained.");
                }
                return;
            }
            if (depth >= highWater) {
               // Once the overflow warning is queued, every event at or above the high-water mark
               // is dropped until the depth falls below the mark again.
               if (warnOnOverflow==false) {
                   if ( oLog.isDebugEnabled() ) oLog.debug("Discarding event due to queue overflow, but queue is beginning to drain.");

                    return;
               }
               // The warning takes the last free slot, so after it is queued the depth equals
               // maxDepth and later puts take the full-queue branch.
               if (depth==(maxDepth-1)) {
                   if ( oLog.isInfoEnabled() ) oLog.warn("Warning event is being queued, event discarded.");
                   putWarningEvent("Overflow", "Event Queue Overflow", "Event queue is overflowing on server, events will be discarded.");
                   this.warnOnOverflow = false;
                   if ( oLog.isDebugEnabled() ) oLog.debug("Event queue depth after put:"+depth);                   this.timeWarned = System.currentTimeMillis();
                   return;
               }
               else {
                   if ( oLog.isDebugEnabled() ) oLog.debug("Queue is in the high water region.");
                   // This releases the monitor for up to a second, giving getEvent a chance to
                   // drain; after the wait the event is queued even if the queue is still full,
                   // because depth is not checked again.
                   this.wait(TracerEventQueue.WAIT_MSECONDS);
               } 
            }
            // Reaching here with the flag cleared means the depth has fallen below the high-water
            // mark, so overflow warnings are turned back on and the disable timer is cleared.
            if (warnOnOverflow==false) {
                //Event queue is comming out of overflow
                //Now is a good time to reset the warnOnOverflow flag.
                if ( oLog.isInfoEnabled() ) oLog.info("Comming out of queue overflow warning.");
                warnOnOverflow = true;
                timeWarned = Long.MAX_VALUE;
            }
            traceEvent.setSequence(this.sequence);
            theQueue.put(traceEvent);
            // approximateSize is only kept while info logging is enabled; toggling the log level
            // while events are queued leaves it out of step with the queue.
            if ( oLog.isInfoEnabled() ) this.approximateSize += traceEvent.approximateSize();
            depth++;
            if ( oLog.isDebugEnabled() ) oLog.debug("Event queue depth after put:"+depth);
        }
        catch(InterruptedException e)
        {
            oLog.info("ignoring interrupted exception...");
        }
    }
    
    public TraceEventBase getEvent() 
    {
        TraceEventBase te = null;
        try
        {
            // The poll runs outside the monitor so a blocked reader never holds up putEvent; only
            // the counter updates are synchronized.
            te = (TraceEventBase)theQueue.poll(TracerEventQueue.WAIT_MSECONDS);
            if (te!=null) {
                synchronized(this) {
                    depth--;
                    if ( oLog.isDebugEnabled() ) oLog.debug("Event queue depth after get:"+depth);
                    if ( oLog.isInfoEnabled() ) this.approximateSize -= te.approximateSize();
                }
            }
            else {
                if ( oLog.isDebugEnabled() ) oLog.debug("Nothing on the event queue.");
            }    
        }
        catch(InterruptedException e)
        {
            oLog.info("ignoring interrupted exception, returning null event.");
        }
        
        return te;
    }

    public synchronized void resetQueue()
    {
        if ( oLog.isDebugEnabled() ) oLog.debug("Trace event queue drained.");
        try
        {
            // A zero timeout makes each poll return at once, so the loop stops as soon as the
            // queue is empty.
            Object o = theQueue.poll(0);    
            while ( o != null)
            {    
                o = theQueue.poll(0);
            }
            //Important to reset the depth as well        
            this.depth = 0;
            this.sequence = 0;
            this.approximateSize = 0L;
        }
        catch(InterruptedException e)
        {
            oLog.info("Ignoring exception...", e);
        }
    }
    
    /**
     * Callers must hold the monitor, since depth and approximateSize are changed without locking
     * here.
     */
    private void putWarningEvent(String type, String shortMessage, String fullMessage) throws InterruptedException
    {
        TraceEvent traceEvent = new TraceEvent();
        traceEvent.setStepMethod(shortMessage);
        traceEvent.setStepStatusTextInfo("WARN", fullMessage);
        traceEvent.setEventType(type);  //important for balancing events.
        traceEvent.setSequence(this.sequence);
        theQueue.put(traceEvent);
        depth++;
        if ( oLog.isInfoEnabled() ) this.approximateSize += traceEvent.approximateSize();

    }
    
    /**
     * Get the High Water Mark.
     */
    public int getHighWater()
    {
        return this.highWater;
    }
    
    /**
     * Get the maximum queue depth.
     */
    public int getMaxDepth() 
    {
        return this.maxDepth;
    }
    
    /**
     * Set the queue highWater mark
     * @param hw
     */
    public void setHighWater(int hw)
    {
        this.highWater = hw;
    }
    
    /**
     * Set the maximum queue depth.
     * @param depth
     */
    public void setMaxDepth(int depth)
    {
        this.maxDepth = depth;
    }
  
    /**
     * Get the depth of this queue
     */
    public int getDepth()
    {
        return this.depth;
    }
    
   /**
    * Checks to see if the queue was disabling for lack of use.
    * @return true if disabled for lack of use. 
    */
   public boolean isDisabled()
   {
       return this.disabled;
   }
    
   /**
    * Sets the disabled flag to true.
    */
   public void disable()
   {
       this.disabled = true;
   }
   
   /**
    * Checks if queue is empty.
    */
   public boolean isEmpty()
   {
       return theQueue.isEmpty();
   }

    // Variables
    public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: TracerEventQueue.java,v 1.14 2006/04/27 19:56:36 jdoe Exp $");
   	private static final LogHelper oLog = new LogHelper(TracerEventQueue.class);
    /**
     * These defaults apply only to the no-argument constructor; the other constructor sets the
     * high-water mark to maxDepth minus 10.
     */
    private static final int QUEUE_DEPTH_MAX =  80;
    private static final int QUEUE_DEPTH_HW =   60;  
    /** If the queue is still full this long after the overflow warning, it is disabled. */   
    private static final long MAX_WARN_WINDOW = 120000;
    /** we don't want our poll functions to loop at 100% usage */
    private static final int WAIT_MSECONDS =   1000;  
  
    public long approximateSize = 0;
    
    private LinkedQueue theQueue;
    private volatile int sequence;
    private int depth;
    
    // lack of use disabled flag.
    private boolean disabled =false;
    
    //depth information
    private int maxDepth = TracerEventQueue.QUEUE_DEPTH_MAX;
    private int highWater = TracerEventQueue.QUEUE_DEPTH_HW;
    
    //this flag is cleared once the overflow warning has been queued, and set
    //again when events are accepted below the high water mark.
    private boolean warnOnOverflow = true;
    
  
    //time in msecs we started warning the requestor - this is used to determine how long we
    //have been warning the requestor without response - in the case the gui/front-end fails 
    //for some reason - we don't want to continue to queue events ad infinitum - rather we
    //assume the requestor is gone or not coming back - and disable the queue.
    private long timeWarned = java.lang.Long.MAX_VALUE;

}
