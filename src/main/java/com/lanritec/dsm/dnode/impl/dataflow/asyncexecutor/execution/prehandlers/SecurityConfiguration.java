/*
 * Before a queue processor run, switches the requestor to the access group named in the config. A
 * blank group fails at once. Otherwise the group is made active on the current thread. If that
 * call returns false, the requestor's available groups are replaced by that single group, which is
 * also made active. PRException from either call is wrapped in a QueueProcessorException naming
 * the group, processor and message id.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.execution.prehandlers;

import com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.QueueProcessorConstants;
import com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.configuration.QueueProcessorExecutionConfig;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.platform.executor.PreExecutionHandler;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorException;

import java.util.Collections;

public class SecurityConfiguration implements PreExecutionHandler<QueueProcessorExecutionConfig> {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper LOGGER = QueueProcessorConstants.getLogger();

  @Override
  public void beforeExecution(QueueProcessorExecutionConfig config) throws QueueProcessorException {
    switchAccessGroup(config);
  }

  private void switchAccessGroup(QueueProcessorExecutionConfig config) throws QueueProcessorException {
    String accessGroupToSwitch = config.getAccessGroup();
    // The check sits before the try block, so a blank group raises its own message instead of the
    // generic switching error.
    assertNotBlankAccessGroup(config, accessGroupToSwitch);

    try {
      logSwitchingAccessGroup(config, accessGroupToSwitch);

      // The handle is cast to IAuthorization. A handle of another type throws ClassCastException,
      // which the catch below does not wrap.
      IAuthorization authorization = (IAuthorization) config.getAPI().getAuthorizationHandle();

      // A false return does not raise an error; it leads to the fallback instead.
      if (!authorization.setActiveAccessGroup(config.getAPI().getThread(), accessGroupToSwitch)) {
        // it will result in a loss of all other access groups though.
        authorization.setAvailableAccessGroups(Collections.singletonList(accessGroupToSwitch), accessGroupToSwitch);
      }
    } catch (PRException e) {
      throw new QueueProcessorException(
          String.format("Error switching to access group %s for QueueProcessor : %s message %s",
              accessGroupToSwitch, config.getProcessorName(), config.getMessageId()), e);
    }
  }

  private void logSwitchingAccessGroup(QueueProcessorExecutionConfig config, String accessGroupToSwitch) {
    LOGGER.debug(
        "[QueueProcessor:%s] [MessageID : %s] Switching access group of requestor to %s",
        config.getProcessorName(), config.getMessageId(), accessGroupToSwitch);
  }

  private void assertNotBlankAccessGroup(QueueProcessorExecutionConfig config, String accessGroupToSwitch) throws QueueProcessorException {
    // Both error messages name the processor and message id so a failed run can be traced to its
    // message.
    if (StringUtils.isBlank(accessGroupToSwitch)) {
      throw new QueueProcessorException(
          String.format("Error: Blank access group encountered for QueueProcessor : %s , message : %s",
              config.getProcessorName(), config.getMessageId()));
    }
  }
}
