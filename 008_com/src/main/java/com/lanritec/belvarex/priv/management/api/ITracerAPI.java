package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.monitor.tracer.ITracerEvent;
import com.lanritec.belvarex.priv.monitor.tracer.ITracerSettings;
import com.lanritec.belvarex.priv.monitor.tracer.ITracerSettingsBuilder;
import com.lanritec.belvarex.priv.monitor.tracer.TracerSessionStatus;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.List;

/**
 * The interface that defines Tracer methods.
 * 
 * 
 */

public interface ITracerAPI
{

  /**
   * A plain literal constant that is not registered with ModuleVersion. Most tracer calls identify
   * a session by a node id and a requestor id. The argument order is not the same everywhere:
   * doesTracerSessionExist, pauseRequestorTracerSession and resumeRequestorTracerSession take the
   * requestor id first, while the other methods take the node id first. Swapping the two arguments
   * still compiles, because both are Strings. getEvents takes a start index, so a caller can fetch
   * the events collected from that point.
   */
  static final String VERSION = "$Id:$";
  
  /**
   * Used to setup a ctx object to include all the various options that you want to trace for. No state is initiallized here.
   * @return
   */
  public ITracerSettingsBuilder getTracerSettingsBuilder();
  
  /**
   * This starts the Pega tracer for the requestor.
   * @return The guid of the realm
   */
  public String startRequestorTrace(String nodeId, String requestorId, ITracerSettings ctx);

  /**
   * Update the the tracer using the provided settings
   * @param nodeId the identifier for the node in which the tracer is running 
   * @param requestorId the requestor id that is being traced
   * @param ctx an object containing the tracer settings
   */
  public void updateSettings(String nodeId, String requestorId, ITracerSettings ctx);
  
  /**
   * Stop tracer and return the trace events
   */
  public List<ITracerEvent> stopRequestorTrace(String nodeId, String requestorId);
   
  /**
   * For the given Requestor id, this will get the current collection of trace events.
   * @param requestorId The id of the requestor who has their trace events
   * @param nStartIndex 
   */
  public List<ITracerEvent> getEvents(String nodeId, String requestorId, int nStartIndex);
  
  /**
   * Given a requestor id does a Pega Tracer session exist?
   * @param requestorId The id of the requestor who has their trace events
   */
  public boolean doesTracerSessionExist(String requestorId, String nodeId);
  
  /**
   * Execute the Activity in the current thread with a new execution context.
   * @param args
   * @param params
   * @param pagePage
   * @deprecated
   */
  @Deprecated
  public void executeActivityInCurrentThreadWithNewExecutionContext(StringMap args, ClipboardPage params, ParameterPage pagePage);
  
  /**
   * Terminate the Requestor that is watching the rule
   *  
   */
  public boolean terminateRuleWatch(String nodeId);
  
  /**
   * Pause the current tracer session belongs to the Requestor
   * @param requestorId
   * @param nodeId
   */
  public void pauseRequestorTracerSession(String requestorId, String nodeId);
  
  /**
   * Resume the paused tracer session that belongs to the Requestor
   * @param requestorId
   * @param nodeId
   */
  public void resumeRequestorTracerSession(String requestorId, String nodeId);
  
  /**
   * Reports the state of the tracer session for a requestor on a node. Note the node id comes
   * first here.
   */
  public TracerSessionStatus getTracerSessionStatus(String nodeId, String requestorId);
 
}
