package com.lanritec.belvarex.management.internal.system.operations.handler;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;

import java.io.Serializable;

/**
 * Handler class for handling the results of an operation run on multiple nodes.
 *
 */
public interface MultiNodeOperationsResultHandler<T extends Serializable, R extends PegaManagementResultBase> {

  /**
   * Registering the source identifier gives every implementation a shared version constant; it
   * carries no behavior for result handling.
   */
  public static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Called once per node that returned a result; nodeID says which node produced myResult so
   * results can be kept per node.
   */
  void onSuccess(T myResult, String nodeID);

  /**
   * Called for a node whose run failed, so one failing node can be recorded without losing the
   * results of the others.
   */
  void onError(Throwable aTh, String nodeID);

  /**
   * Gives the combined result built from the onSuccess and onError calls received so far.
   */
  R getResult();
}
