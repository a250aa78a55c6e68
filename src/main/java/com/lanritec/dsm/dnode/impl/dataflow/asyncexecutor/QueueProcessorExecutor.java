/*
 * Each execute call creates a fresh configuration from the tools, data flow config and context
 * page, and then fresh handler instances around it. Only the long-lived collaborators live in the
 * executor. The registrar is used only to build the configuration factory and is not kept
 * afterwards. A single usage monitor object is placed in both handler lists, so the preparation
 * and cleanup phases report to the same instance.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor;

import com.google.common.collect.ImmutableList;
import com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.configuration.QueueProcessorExecutionConfigFactory;
import com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.execution.QPExecution;
import com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.execution.handlers.QueueProcessorUsageMonitor;
import com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.execution.handlers.StepStatusHandler;
import com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.execution.posthandlers.PdcSupportHandler;
import com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.execution.prehandlers.CorrelationIdSetUp;
import com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.execution.prehandlers.OperatorSetUp;
import com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.execution.prehandlers.PagesSetUp;
import com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.execution.prehandlers.SRCInitialization;
import com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.execution.prehandlers.SecurityConfiguration;
import com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.execution.prehandlers.UserIdentification;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorAlertService;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorException;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorRegistrar;
import com.lanritec.platform.executor.queueprocessor.internal.metrics.QPMetricsManager;
import com.lanritec.platform.executor.systemruntimecontext.SystemRuntimeContextRulesResolveManager;
import com.lanritec.platform.metrics.Metrics;

import java.util.Objects;

/**
 * Executes a message of a QueueProcessor. The setup and cleanup of the execution context are delegated to
 * preparation and cleanup handlers run by a {@link QPExecution}.
 */
public class QueueProcessorExecutor implements IQueueProcessorExecutor {

  public static final String PZ_CUSTOM_LOCK_TIMEOUT_IN_MINS = "pzCustomLockTimeOutInMins";
  public static final String QUEUE_PROCESSOR_NAME = "Queue processor(%s)";
  public static final String SYSTEM = "System";
  public static final String EMBED_QUEUE_ERROR_DETAILS = "Embed-QueueErrorDetails";

  private final PRDataProviderForModules prDataProvider;
  private final PRSessionProviderForModules prSessionProvider;
  private final SystemRuntimeContextRulesResolveManager srcRulesResolveMgr;
  /**
   * Created once per executor in the constructor and reused for every message this executor runs.
   */
  private final QueueProcessorExecutionConfigFactory executionConfigFactory;
  private final QueueProcessorAlertService queueProcessorAlertService;
  /**
   * Not null-checked, so it may be null as far as this class is concerned; it is handed unchanged
   * to each new usage monitor.
   */
  private Metrics platformMetrics;
  private final QPMetricsManager qpMetricsManager;

  /**
   * Sole constructor. The data provider, session provider, rules resolve manager, alert service and registrar
   * must not be null.
   */
  QueueProcessorExecutor(PRDataProviderForModules prDataProvider,
                         PRSessionProviderForModules prSessionProvider,
                         SystemRuntimeContextRulesResolveManager srcRulesResolveMgr,
                         QueueProcessorAlertService queueProcessorAlertService,
                         QueueProcessorRegistrar queueProcessorRegistrar,
                         QPMetricsManager qpMetricsManager,
                         Metrics platformMetrics) {
    // requireNonNull makes a missing collaborator fail with NullPointerException at construction
    // rather than later, in the middle of a message.
    this.prDataProvider = Objects.requireNonNull(prDataProvider);
    this.prSessionProvider = Objects.requireNonNull(prSessionProvider);
    this.srcRulesResolveMgr = Objects.requireNonNull(srcRulesResolveMgr);

    this.queueProcessorAlertService = Objects.requireNonNull(queueProcessorAlertService);
    this.platformMetrics = platformMetrics;
    // The registrar is null-checked here, but its only use is to build the configuration factory.
    this.executionConfigFactory = new QueueProcessorExecutionConfigFactory(queueProcessorAlertService,
                                                                           Objects.requireNonNull(queueProcessorRegistrar));
    // Unlike the fields above, the metrics manager is not null-checked.
    this.qpMetricsManager = qpMetricsManager;

  }

  /**
   * Runs the message through the preparation handlers (status, user identification, security, SRC, pages,
   * operator, correlation id, usage monitoring) and then through the cleanup handlers.
   */
  @Override
  public void execute(PublicAPI aTools,
                      ClipboardPage aContextPage,
                      ClipboardPage aDataFlowConfig) throws QueueProcessorException {
    // One monitor per message, and the same object goes into both lists below, so what it records
    // during preparation is still there during cleanup.
    QueueProcessorUsageMonitor qpUsageMonitor = new QueueProcessorUsageMonitor(qpMetricsManager, platformMetrics);
    // The configuration is created before any handler exists, so if create throws, no handler is
    // built. ImmutableList keeps the handlers in the written order, and each list starts with its
    // own new StepStatusHandler rather than a shared one.
    QPExecution execution = new QPExecution(executionConfigFactory.create(aTools, aDataFlowConfig, aContextPage),
                                            ImmutableList.of(new StepStatusHandler(),
                                                             new UserIdentification(prDataProvider,
                                                                                    prSessionProvider),
                                                             new SecurityConfiguration(),
                                                             new SRCInitialization(srcRulesResolveMgr),
                                                             new PagesSetUp(prDataProvider),
                                                             new OperatorSetUp(),
                                                             new CorrelationIdSetUp(),
                                                             qpUsageMonitor),
                                            ImmutableList.of(new StepStatusHandler(),
                                                             new PdcSupportHandler(queueProcessorAlertService),
                                                             qpUsageMonitor));
    // Any QueueProcessorException from the run reaches the caller unchanged; this method does not
    // catch anything.
    execution.run();
  }
}
