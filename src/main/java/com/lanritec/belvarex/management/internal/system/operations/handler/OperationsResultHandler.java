package com.lanritec.belvarex.management.internal.system.operations.handler;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;

import java.io.Serializable;

/**
 * Handler class for handling the result of a system operation.
 *
 */
public interface OperationsResultHandler<T extends Serializable, R extends PegaManagementResultBase> {

  /**
   * Registration only yields a version string; both outcome methods return the management result
   * directly.
   */
  public static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Handle the result obtained upon successful completion of a system operation
   *
   * @param Result the result
   * @return management result
   */
  R onSuccess(T Result);

  /**
   * Handle an error occurred while executing a system operation
   *
   * @param aTh throwable
   * @return management result
   */
  R onError(Throwable aTh);
}
