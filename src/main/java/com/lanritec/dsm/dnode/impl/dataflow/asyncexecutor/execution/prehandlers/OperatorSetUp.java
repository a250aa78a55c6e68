/*
 * Before a queue processor run, labels the requestor on its requestor page. It writes a user name
 * that embeds the config's operator details and a fixed "System" identifier.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.execution.prehandlers;

import com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.configuration.QueueProcessorExecutionConfig;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.executor.PreExecutionHandler;

public class OperatorSetUp implements PreExecutionHandler<QueueProcessorExecutionConfig> {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Override
  public void beforeExecution(QueueProcessorExecutionConfig config) {
    setOperator(config);
  }

  private void setOperator(QueueProcessorExecutionConfig config) {
    ClipboardPage requestorPage = config.getAPI().getRequestor().getRequestorPage();

    // Example: operator details "abc" give "Queue processor(abc)". The py and px forms of each
    // property receive identical values.
    String userName = String.format("Queue processor(%s)", config.getOperatorDetails());
    requestorPage.putString("pyUserName", userName);
    requestorPage.putString("pxUserName", userName);
    requestorPage.putString("pyUserIdentifier", "System");
    requestorPage.putString("pxUserIdentifier", "System");
  }
}
