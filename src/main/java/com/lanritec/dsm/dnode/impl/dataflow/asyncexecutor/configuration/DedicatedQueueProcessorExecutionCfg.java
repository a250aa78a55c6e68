/*
 * Execution settings used when the message names no activity to run. The consumer class, the
 * consumer activity and the activity parameters all come from the data flow configuration page,
 * while the message class comes from the context page.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.configuration;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.AlertConfig;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executor.internal.config.AlertConfigTransformer;
import com.lanritec.platform.executor.internal.config.AlertConstants;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorAlertService;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorRegistrar;

import java.util.Map;

class DedicatedQueueProcessorExecutionCfg extends AbstractQueueProcessorExecutionCfg {

  private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$

  DedicatedQueueProcessorExecutionCfg(QueueProcessorAlertService service, QueueProcessorRegistrar registrar,
      PublicAPI tools, ClipboardPage dataFlowConfig, ClipboardPage contextPage) {
    super(service, registrar, tools, dataFlowConfig, contextPage);
  }

  /**
   * This is called from the superclass constructor, so it may use only inherited fields such as
   * dataFlowConfig. The stored pyActivityParams object is cast to a map without a check.
   */
  @SuppressWarnings("unchecked")
  protected Map<String, Object> getParamPageSource() {
    return (Map<String, Object>) dataFlowConfig.getObject("pyActivityParams");  //$NON-NLS-1$
  }

  public String getClassName() {
    return contextPage.getString("pzMessageClass"); //$NON-NLS-1$
  }

  public ClipboardPage getContextPageForExecution() {
    return tools.findPage("pyQueuePage"); //$NON-NLS-1$
  }

  /**
   * Looks for an alert page group named after the alert, first on the context page and then on the
   * data flow page, and otherwise takes the service default. Using orElseGet means a lower level
   * is read only when no higher level matched.
   */
  public AlertConfig getAlertConfig(AlertConstants alert) {
    return AlertConfigTransformer
        .fromPageGroup(contextPage, alert.name())
        .orElseGet(
            ()-> AlertConfigTransformer
                .fromPageGroup(dataFlowConfig, alert.name())
                .orElseGet(()->service.getAlertDefaultConfig(alert.name()))
        );
  }

  public String getOperatorDetails() {
    return getProcessorName();
  }

  @Override
  protected String getConsumerActivityName() {
    return dataFlowConfig.getString("pyActivityName"); //$NON-NLS-1$
  }

  @Override
  protected String getConsumerClassName() {
    return dataFlowConfig.getString("pyClassName"); //$NON-NLS-1$
  }
}
