package com.lanritec.platform.remoteexecution.RemoteExecutionAdapters;

import com.google.common.util.concurrent.ListenableFuture;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.remoteexecution.Task;

import java.io.Serializable;
import java.util.Collection;
import java.util.UUID;

/**
 * The common interface for the cluster executors
 */
public interface PRLegacyRemoteExecutor {
  String COPYRIGHT = "Copyright (c) 2019  Example Corp.";
  String VERSION = ModuleVersion.register("$Id:$");
  /**
   * Shared logger, constant through the interface and reachable by every implementation.
   */
  LogHelper oLog = new LogHelper(PRLegacyRemoteExecutor.class);

  /**
   * Executing the task on the node with this member UUID
   * @param task the task to execute
   * @param memberUuid the member's UUID
   * @param <P> the type of the parameter of this task
   * @param <R> the return type of this task
   * @return the Guava listenable future returned by this task
   */
  <P extends Serializable, R extends Serializable> ListenableFuture<R> executeOnNode(Task<P, R> task, UUID memberUuid);

  /**
   * Returns whether the node with this UUID may run a task limited to the given applicable nodes.
   */
  boolean canExecuteOn(UUID uuid, Collection<UUID> applicableNodes);
}
