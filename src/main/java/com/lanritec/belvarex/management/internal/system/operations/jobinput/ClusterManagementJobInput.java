/*
 * Wraps a single ClusterOperation that chooses how much node information a cluster job gathers,
 * from high-level info through node details to complete info. toString reports that choice by
 * name.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobinput;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * 
 * Job input for cluster management
 * 
 * 
 */
public class ClusterManagementJobInput extends SystemOperationsJobInput {

  private static final String VERSION = ModuleVersion.register("$Id: ClusterManagementJobInput.java 207381 2016-08-08 17:28:35Z AlexSample $");
  private static final long serialVersionUID = 1L;
  private ClusterOperation clusterOperation;

  /**
   * Cluster Operations
   * 
   */
  public enum ClusterOperation {
    HIGH_LEVEL_NODE_INFO,
    NODE_DETAILS,
    COMPLETE_NODE_INFO
  }

  public ClusterManagementJobInput(ClusterOperation clusterOperation) {
    this.clusterOperation = clusterOperation;
  }

  public ClusterOperation getClusterOperation() {
    return clusterOperation;
  }

  @Override
  public String toString() {
    // Returns the enum constant name, for example NODE_DETAILS; throws NullPointerException if the
    // constructor got null.
    return clusterOperation.name();
  }

}
