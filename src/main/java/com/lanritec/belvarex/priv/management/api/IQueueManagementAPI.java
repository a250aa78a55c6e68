/*
 * Declares queue item management. One item can be viewed, and items can be removed, deferred,
 * stopped or requeued, either by a list of IDs or all at once by queue name and ruleset. List
 * forms return a list of QueueManagementActionResponse, while All forms return a single response.
 * The nested enum gives viewing operations pzAgentObserver and changing operations
 * pzAgentAdministrator.
 */
package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.QueueManagementActionResponse;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

import java.util.List;

public interface IQueueManagementAPI {


  static final String VERSION = ModuleVersion
      .register("$Id: IQueueManagementAPI.java 0 2019-10-10 14:59:46Z - $");

  /**
   * The only method here that declares a checked exception; the bulk operations report their
   * outcome through response objects instead.
   */
  String viewItem(String itemId) throws DatabaseException;
  
  List<QueueManagementActionResponse> remove(List<String> itemIds);
  
  /**
   * The All forms select items by queue name and ruleset together, so both arguments are given on
   * each call.
   */
  QueueManagementActionResponse removeAll(String queueName,String ruleSet);
  
  List<QueueManagementActionResponse> defer(List<String> itemIds);
  
  QueueManagementActionResponse deferAll(String queueName,String ruleSet);
  
  List<QueueManagementActionResponse> stop(List<String> itemIds);
  
  QueueManagementActionResponse stopAll(String queueName,String ruleSet);
  
  List<QueueManagementActionResponse> requeue(List<String> itemIds);
  
  QueueManagementActionResponse requeueAll(String queueName,String ruleSet);

  public enum QueueMgmt implements SystemOperation {

    manageQueues("pzAgentObserver"), viewItem("pzAgentObserver"),
    defer("pzAgentAdministrator"), deferAll("pzAgentAdministrator"),
    remove("pzAgentAdministrator"), removeAll("pzAgentAdministrator"),
    requeue("pzAgentAdministrator"), requeueAll("pzAgentAdministrator"),
    stop("pzAgentAdministrator"), stopAll("pzAgentAdministrator");

    String mPrivilegeName;
    /**
     * The only constructor sets this to null, so getClusterPrivilegeName returns null for every
     * constant of this enum.
     */
    String mClusterPrivilegeName;

    private static final String AGENTS_ADMIN_PRIVILEGE = "pzAgentAdministrator";
    private static final String AGENTS_OBSEVRER_PRIVILEGE = "pzAgentObserver";

    QueueMgmt(String privilegeName) {

      mPrivilegeName = privilegeName;
      mClusterPrivilegeName = null;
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
