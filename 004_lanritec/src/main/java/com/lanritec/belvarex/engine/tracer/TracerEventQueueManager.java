/*
 * Declares the operations a tracer queue manager offers: destroying queues for one requestor id,
 * all queues, or sessionless queues, and creating an output stream builder for a requestor.
 */
package com.lanritec.belvarex.engine.tracer;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.util.OutputStreamBuilder;

import java.util.List;

public interface TracerEventQueueManager 
{
  public static final String COPYRIGHT = "Copyright (c) 2007  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: TracerEventQueueManager.java,v 1.2 2007/02/13 19:36:17 kendm Exp $" );


  public boolean
  destroyQueue(String requestorId);


  public OutputStreamBuilder
  createBuilder(String requestorId);

  
  public boolean
  destroyAllQueues();

  
  /**
   * TracerQueueFactory passes its protectedList, curTime and timeout here unchanged, and ignores
   * the returned result.
   */
  public boolean
  destroySessionlessQueues(List protectedList, long curTime, long milli );
}
