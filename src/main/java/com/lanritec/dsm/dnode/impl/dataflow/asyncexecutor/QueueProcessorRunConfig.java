/*
 * Non-instantiable holder of a builder factory. Each builder it returns writes a fresh data flow
 * run options page, using the inherited DataFlowRunConfigBuilder.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;

/**
 * Run configuration of the data flow run behind a queue processor. The builder writes the data
 * flow run options page, so the run it builds is a {@link DataFlowRunConfig}.
 */
public final class QueueProcessorRunConfig {

  private QueueProcessorRunConfig() {
  }

  /**
   * A builder on a new run options page of the requestor.
   */
  public static QueueProcessorRunConfigBuilder builder(PublicAPI tools) {
    // A new page is created on every call, so two builders never share or overwrite each other's
    // options.
    return new QueueProcessorRunConfigBuilder(tools.createPage(DataFlowRunConfig.RUN_OPTIONS_CLASS, ""));
  }

  /**
   * Builds the run options of a queue processor's data flow run.
   */
  public static class QueueProcessorRunConfigBuilder extends DataFlowRunConfig.DataFlowRunConfigBuilder {

    /**
     * Package-private, so code outside this package gets a builder only through builder(tools).
     */
    QueueProcessorRunConfigBuilder(ClipboardPage page) {
      super(page);
    }
  }
}
