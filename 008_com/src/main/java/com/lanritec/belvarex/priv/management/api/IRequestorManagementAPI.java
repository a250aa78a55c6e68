package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Map;

/**
 * An interface for an API to manage the list of Requestors on the box in which the API
 * is called.
 * 
 */
public interface IRequestorManagementAPI
{
  /**
   * Registered with ModuleVersion when the interface is first initialized. Most per-requestor
   * operations take a requestor id together with a key string; the node-based ones take a node id
   * instead. Several operations report their outcome as a returned String instead of throwing an
   * exception. getClipboardSize expects sPages as a comma-delimited list of page names and
   * receives isInstrumented as a String, not a boolean. getRequestorsInCluster filters by a map
   * keyed on RequestorFilter. An overload adds a node id to limit the result to one node.
   */
  static final String VERSION = ModuleVersion.register("$Id$");

  /**
   * API to get a list of Requestors & the total Requestor count
   * 
   * @param sessionProperties Map with the Requestor Session Properties to filter the Requestors
   * @param pbGetActiveOnly Flag to get only active Requestors
   * @return ClipboardPage
   */
  public ClipboardPage getRequestorsInCluster(Map<RequestorFilter, String> sessionProperties, boolean pbGetActiveOnly);

  /**
   * API to get a list of Requestors on a node.
   * 
   * @param sessionProperties
   * @param pbGetActiveOnly
   * @param nodeId
   * @return
   */
  public ClipboardPage getRequestorsInCluster(Map<RequestorFilter, String> sessionProperties, boolean pbGetActiveOnly,
      String nodeId);

  /**
   * API to get the ruleset list of a particular Requestor
   * 
   * @param sRequestorId Requestor ID
   * @return
   */
  public ClipboardPage getRuleSetList(String sRequestorId, String key);

  /**
   * API to get the ruleset list for a service rule.
   * 
   * @param nodeId nodeId
   * @param RequestorID RequestorId
   * @return ClipboardPage
   */
  public ClipboardPage getRuleSetListForServiceRule(String nodeId, String RequestorID);

  /**
   * API to terminate a Requestor
   * 
   * @param sRequestorId Requestor ID
   * @return
   */
  public String terminateRequestor(String sRequestorId, String key);
  
  /**
   * API to terminate the Requestor that is watching a certain rule
   * @param nodeId
   * @param dataPageParamKey
   * @return
   */
  public String terminateRuleWatch(String nodeId, String dataPageParamKey);

  /**
   * API to start Requestor's code profiling
   * 
   * @param sRequestorId Requestor ID
   * @return
   */
  public String startRequestorProfiling(String sRequestorId, String key);

  /**
   * API to stop Requestor's code profiling
   * 
   * @param sRequestorId Requestor ID
   * @return
   */
  public String stopRequestorProfiling(String sRequestorId, String key);

  /**
   * API used to check the profiler status of the Requestor
   * 
   * @param sRequestorId Requestor ID
   * @return
   */
  public String isRequestorProfilingStarted(String sRequestorId, String key);

  /**
   * API to get the sum of clipboard sizes for specified pages/databuffers and also a grand total.
   * 
   * @param sRequestorId Requestor ID
   * @param sPages Comma delimited list of pages.
   * @param isInstrumented Is the clipboard instrumented .
   * @return String
   */
  public String getClipboardSize(String sRequestorId, String sPages, String isInstrumented, String key);

   
  /**
   * API to get names of the profiler result files associated with the Requestor
   *  
   * @param sRequestorId
   * @return
   */
  public String[] getProfilerFileNames(String sRequestorId, String key);
 
  /**
   * API to download the data file associated with the Requestor
   * 
   * @param sRequestorId Requestor ID
   */
  public void downloadFile(String sRequestorId, String sFileName, String key);

  /**
   * API to get the details of a Requestor.
   * 
   * @return
   */
  public ClipboardPage getRequestorDetails(String pbGetActiveOnly, String key, String requestorId);

  /**
   * API to get Performance Component Details
   * 
   * @param nodeId
   * @param requestorId
   * @param localRequest whether the request is local
   * @return ClipboardPage
   */
  public ClipboardPage getPerformanceDetails(String nodeId, String requestorId, String localRequest);

  /**
   * API to get the count of active Requestors on the box
   * 
   * @return int
   */
  public int activeBrowserRequestorCount();

  /**
   * Get the stack trace for a thread
   * 
   * @param nodeId
   * @param requestorId
   * @return stack trace corresponding to a thread
   */
  public ClipboardProperty getStackTrace(String nodeId, String requestorId);

  /**
   * To stop the thread that's associated with this requestor
   * 
   * @param nodeId
   * @param requestorId
   * @return
   */
  public String interruptRequestor(String nodeId, String requestorId);

  /**
   * Does a requestor with the given ID exist on the node with the given nodeId ?
   */
  public boolean doesRequestorExist(String nodeId, String requestorId);

  /**
   * Instruct the tracer to terminate the tracer session
   * 
   * @param nodeId
   * @param requestorId
   */
  public String terminateTracerSession(String nodeId, String requestorId);

}
