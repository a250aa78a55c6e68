/*
 * Reads every execution setting from fields of the queued message page (contextPage): the
 * activity, its class, its parameters, alert configs and the operator. The execution context is
 * the requestor's pyQueuePage. The consumer activity and class asked for by the base class are the
 * ones the message names.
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

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Used when the message names the activity to run. The activity, its class (the class of the
 * message content) and its parameters then come from the message itself.
 */
class StandardQueueProcessorExecutionCfg extends AbstractQueueProcessorExecutionCfg {

  private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$

  StandardQueueProcessorExecutionCfg(QueueProcessorAlertService service, QueueProcessorRegistrar registrar,
      PublicAPI tools, ClipboardPage dataFlowConfig, ClipboardPage contextPage) {
    super(service, registrar, tools, dataFlowConfig, contextPage);
  }

  /**
   * The parameters the producer gave the activity, each as its property; null when it gave none,
   * which leaves only the metadata parameter. Only the inherited contextPage is read, as this runs
   * in the base constructor.
   */
  protected Map<String, Object> getParamPageSource() {
    // A message without pzActivityParams yields null, not an empty map.
    if (!contextPage.containsKey("pzActivityParams")) { //$NON-NLS-1$
      return null;
    }
    ClipboardPage params = contextPage.getPage("pzActivityParams"); //$NON-NLS-1$
    // LinkedHashMap keeps the order in which the parameter page lists its keys. The values are the
    // property objects themselves, not their string values; for example keys CustomerID and
    // Channel map, in that order, to their two properties.
    Map<String, Object> source = new LinkedHashMap<>();
    for (Object name : params.keySet()) {
      source.put((String) name, params.getProperty((String) name));
    }
    return source;
  }

  public String getClassName() {
    // The class comes from pzMessageClass and the activity from pzActivityToRun;
    // getConsumerClassName and getConsumerActivityName below hand these same values to the base
    // class.
    return contextPage.getString("pzMessageClass"); //$NON-NLS-1$
  }

  @Override
  public String getActivityName() {
    return contextPage.getString("pzActivityToRun"); //$NON-NLS-1$
  }

  public ClipboardPage getContextPageForExecution() {
    // Looked up by name on the requestor each call, not taken from contextPage.
    return tools.findPage("pyQueuePage"); //$NON-NLS-1$
  }

  /**
   * The alert config is taken from the message first, then from the service default: the standard
   * processor's own config serves every activity queued to it.
   */
  public AlertConfig getAlertConfig(AlertConstants alert) {
    // The page group on the message is named after the alert constant's enum name, and the service
    // default is asked for under that same name only when the message has no such group.
    return AlertConfigTransformer
        .fromPageGroup(contextPage, alert.name())
        .orElseGet(() -> service.getAlertDefaultConfig(alert.name()));
  }

  /**
   * The operator that queued the message, when the message carries one; else the processor name.
   */
  public String getOperatorDetails() {
    // pxUserIdentifier is read only when pzBasicOperatorInfo is not empty; otherwise the base
    // class's processor name stands in.
    if (!contextPage.isEmpty("pzBasicOperatorInfo")) { //$NON-NLS-1$
      return contextPage.getPage("pzBasicOperatorInfo").getString("pxUserIdentifier"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    return getProcessorName();
  }

  @Override
  protected String getConsumerActivityName() {
    return getActivityName();
  }

  @Override
  protected String getConsumerClassName() {
    return getClassName();
  }
}
