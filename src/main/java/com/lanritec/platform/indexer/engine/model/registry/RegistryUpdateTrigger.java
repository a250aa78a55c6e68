package com.lanritec.platform.indexer.engine.model.registry;

/**
 * Tells registry listeners why an update happened; broadcast to other nodes follows LOCAL_UPDATE
 * and FORCED_UPDATE but not REMOTE_UPDATE.
 */
public enum RegistryUpdateTrigger {

  /**
   * This command is used in BI processor flow.
   */
  @Deprecated
  TEMPORARY_BI_COMMAND,

  /**
   * Called at startup.
   */
  NODE_STARTUP,

  /**
   * Local registry update triggered by the local node. Will broadcast own data model to other nodes.
   */
  LOCAL_UPDATE,

  /**
   * Remote registry update trigger. Will not broadcast own data model to other nodes.
   */
  REMOTE_UPDATE,

  /**
   * Used to forcefully update registry model, making sure other nodes are notified.
   * Will be broadcasted to other nodes.
   */
  FORCED_UPDATE,
}
