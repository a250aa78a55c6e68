package com.lanritec.belvarex.engine.tracer;

import com.lanritec.belvarex.engine.tracer.events.TraceEventBase;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A per requestor store of trace events; putEvent is fed by the engine and getEvent drained by the
 * client.
 */
public interface TracerEventQueue
{
  public static final String COPYRIGHT = "Copyright (c) 2007  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: TracerEventQueue.java,v 1.16 2007/02/13 19:36:17 kendm Exp $" );

  public void
  putEvent(TraceEventBase event);

  /**
   * Returns the trace message text of the next event, or null when none is available.
   */
  public String
  getEvent();

  /**
   * Resets the queue to its initial state. Used to clean
   * it out.
   */
  public void
  resetQueue();


  /**
   * Return the current depth of this queue.
   * @return number of events on this queue.
   */
  public int
  getDepth();


  /**
   * Returns true if this queue has been disabled.
   */
  public boolean
  isDisabled();

  /**
   * Disable this queue.
   */
  public void
  disable();


  /**
   * May differ from getDepth() == 0 while a read is updating the depth.
   */
  public boolean
  isEmpty();


  /**
  * Returns the approximate memory use of this queue.  Keep in mind it does
  * not account for String args.  This number may be off by a bit even
  * without string args.
  */
  public long
  getApproximateSize();

  /**
   * Close the queue.
   */
  public void
  close();

  /**
   * Retreive the type of this queue.  
   */
  public String
  getType();

  /**
   * Time this queue was last read.
   */
  public long
  getLastRead();
}
