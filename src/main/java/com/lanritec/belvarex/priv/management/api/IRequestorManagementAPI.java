/*
 * Declares requestor management across a cluster. It lists requestors by filter and counts active
 * browser requestors. Actions on a single requestor take a node and a requestor ID: terminate,
 * interrupt, profiling, clipboard size, stack trace, details, performance, and ending a tracer
 * session or rule watch. Results come back as clipboard pages, strings, an array or a clipboard
 * property. The nested enum ties each operation to an observer, administrator or remote-debug
 * privilege, with a cluster privilege on a few.
 */
package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

import java.util.Map;

public interface IRequestorManagementAPI {

  static final String VERSION = ModuleVersion
      .register("$Id: IRequestorManagementAPI.java 0 2019-10-10 14:59:46Z - $");
  static final String COPYRIGHT = "Copyright (c) 2016  Pegasystems Inc.";
  
  public enum RequestorFilter
  {
	/**
	 * The only filter key, so a filter map passed to getRequestorsInCluster can hold at most this
	 * one entry.
	 */
	NODE_ID  
  }

  /**
   * Overload without a node argument; the next overload adds a node string after bDetail.
   */
  ClipboardPage getRequestorsInCluster(Map<RequestorFilter, String> filterCriteria,boolean bDetail);
  
  ClipboardPage getRequestorsInCluster(Map<RequestorFilter, String> filterCriteria, boolean bDetail ,String node);

  /**
   * The only call here that takes no arguments and returns a plain int count.
   */
  int activeBrowserRequestorCount();

  boolean doesRequestorExist(String node, String requestorId);

  /**
   * Like most per-requestor actions here, it takes the node first and the requestor ID second, and
   * returns its result as a String.
   */
  String terminateRequestor(String node, String requestorId);

  ClipboardPage getRuleSetList(String node, String requestorId);

  String startRequestorProfiling(String node, String requestorId);

  String stopRequestorProfiling(String node, String requestorId);

  /**
   * Returns profiling state as a String, not a boolean, so callers compare its text.
   */
  String isRequestorProfilingStarted(String node, String requestorId);

  String getClipboardSize(String node, String requestorId, String pageName, String pageType);

  /**
   * Returns an array of names, while downloadFile returns void, so no file content comes back
   * through a return value.
   */
  String[] getProfilerFileNames(String node, String requestorId);

  void downloadFile(String node, String requestorId, String fileName);

  ClipboardPage getRequestorDetails(String node, String requestorId, String mode);

  String interruptRequestor(String nodeId, String requestorId);

  /**
   * Returns a ClipboardProperty, the only method here with that result type.
   */
  ClipboardProperty getStackTrace(String nodeId, String requestorId);

  /**
   * requestorMode is passed as a plain String, like the mode argument of getRequestorDetails.
   */
  ClipboardPage getPerformanceDetails(String nodeId, String requestorId, String requestorMode);

  String terminateTracerSession(String nodeID, String requestorID);

  public ClipboardPage getRuleSetListForServiceRule(String node, String requestorId);

  public String terminateRuleWatch(String nodeID, String requestorID);

  /**
   * analyzeClipboard, startRequestorTrace and viewClipboard have no method of the same name in
   * this interface; the last two require pzDebugRemoteRequestor.
   */
  public enum RequestorMgmt implements SystemOperation {

    manageRequestors("pzRequestorObserver", "pzClusterObserver"), 
    interruptRequestor("pzRequestorAdministrator"), terminateRequestor("pzRequestorAdministrator"),
    startRequestorProfiling("pzRequestorAdministrator"),
    stopRequestorProfiling("pzRequestorAdministrator"),
    terminateTracerSession("pzRequestorAdministrator"),
    getProfilerFileNames("pzRequestorAdministrator"),
    downloadFile("pzRequestorAdministrator"),
    terminateRuleWatch("pzRequestorAdministrator", "pzClusterAdministrator"),
    getPerformanceDetails("pzRequestorObserver"), 
    getStackTrace("pzRequestorObserver"),
    getClipboardSize("pzRequestorObserver"), 
    getRequestorDetails("pzRequestorObserver"),
    getRequestorsInCluster("pzRequestorObserver", "pzClusterObserver"),
    activeBrowserRequestorCount("pzRequestorObserver"), 
    doesRequestorExist("pzRequestorObserver"),
    getRuleSetList("pzRequestorObserver"),
    isRequestorProfilingStarted("pzRequestorObserver"),
    getRuleSetListForServiceRule("pzRequestorObserver"),
    analyzeClipboard("pzRequestorAdministrator"),
    startRequestorTrace("pzDebugRemoteRequestor"),
    viewClipboard("pzDebugRemoteRequestor");
    String mPrivilegeName;
    /**
     * Set only for manageRequestors, terminateRuleWatch and getRequestorsInCluster; null for every
     * other constant.
     */
    String mClusterPrivilegeName;

    private static final String REQUESTOR_ADMIN_PRIVILEGE = "pzRequestorAdministrator";
    private static final String REQUESTOR_OBSERVER_PRIVILEGE = "pzRequestorObserver";
    private static final String DEBUG_REMOTE_REQUESTOR_PRIVILEGE = "pzDebugRemoteRequestor";

    /**
     * Leaves the cluster privilege null, for example for interruptRequestor.
     */
    RequestorMgmt(String privilegeName) {

      mPrivilegeName = privilegeName;
      mClusterPrivilegeName = null;
    }

    RequestorMgmt(String privilegeName, String clusterPrivilegeName) {

      mPrivilegeName = privilegeName;
      mClusterPrivilegeName = clusterPrivilegeName;
    }

    @Override
    public String getPrivilegeName() {

      return mPrivilegeName;
    }

    @Override
    public String getClusterPrivilegeName() {
      return mClusterPrivilegeName;
    }
  }

}
