/*
 * Holds one shared logger under the QueueProcessorExecutor key, the same key DataFlowPartitionDAO
 * uses. The private constructor prevents instances.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public final class QueueProcessorConstants {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final String LOGGER_KEY = "QueueProcessorExecutor";
  private static final LogHelper LOGGER = new LogHelper(LOGGER_KEY);

  private QueueProcessorConstants(){

  }

  public static LogHelper getLogger() {
    return LOGGER;
  }
}
