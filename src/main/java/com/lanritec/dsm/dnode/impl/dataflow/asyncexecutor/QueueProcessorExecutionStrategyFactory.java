/*
 * Builds, for each message run, the execution strategy a queue processor uses: either a plain
 * only-once strategy or the same strategy wrapped for tracing. A lazily created shared instance
 * gathers its collaborators once from the engine and module providers, and keeps them for every
 * later call. getExecutionStrategy does all its work inside the session provider's requestor lock.
 * It restores requestor state, builds a fresh executor and only-once strategy, and then asks the
 * trace manager whether the current item should be traced. A non-null source requestor ID selects
 * the tracer wrapper; the private helpers derive the item key and the timestamp-suffixed keys that
 * the trace lookup and the wrapper receive.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorAlertService;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorManager;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorRegistrar;
import com.lanritec.platform.executor.queueprocessor.internal.metrics.QPMetricsManager;
import com.lanritec.platform.executor.queueprocessor.internal.trace.IQueueProcessorTraceManager;
import com.lanritec.platform.executor.systemruntimecontext.SystemRuntimeContextRulesResolveManager;
import com.lanritec.platform.metrics.Metrics;
import com.lanritec.platform.modules.PRModulesProvider;

import java.util.Date;

public class QueueProcessorExecutionStrategyFactory {

  private static final String VERSION = ModuleVersion.register("$Id: $");
  /**
   * Package-private so code in the same package can read or replace the shared instance; it stays
   * null until getInstance first builds it.
   */
  static QueueProcessorExecutionStrategyFactory gInstance = null;

  private final QueueProcessorMessageRetryHandler qpRetryHandler;
  private final TracerUtilsForQueueProcessor tracerUtils;
  private final IQueueProcessorTraceManager qpTraceManager;
  private final PRDataProviderForModules prDataProvider;
  private final PRSessionProviderForModules prSessionProvider;
  private final QueueProcessorPALService qpPALService;
  private final QueueProcessorOffsetChecker qpOffsetChecker;
  private final SystemRuntimeContextRulesResolveManager srcRulesResolveMgr;
  private final QueueProcessorAlertService queueProcessorAlertService;
  private final QueueProcessorRegistrar queueProcessorRegistrar;
  private final QPMetricsManager qpMetricsManager;
  private Metrics platformMetrics;

  public static QueueProcessorExecutionStrategyFactory getInstance() {
    // The unlocked check skips synchronization once the instance exists; the second check under
    // the class lock keeps two concurrent first callers from each building an instance.
    if (gInstance == null) {
      synchronized (QueueProcessorExecutionStrategyFactory.class) {
        if (gInstance == null) {
          // The queue processor manager itself is passed, and the constructor pulls the trace
          // manager, alert service and registrar out of it. The same Metrics object feeds both
          // QPMetricsManager and the platformMetrics argument.
          gInstance = new QueueProcessorExecutionStrategyFactory(
              QueueProcessorMessageRetryHandler.getInstance(),
              new TracerUtilsForQueueProcessor(
                  PREngineProvider.getMonForModules().getTracerSessionRack()),
              PRModulesProvider.get().getPegaExecutor().getQueueProcessorManager(),
              PREngineProvider.getDataForModules(),
              PREngineProvider.getSessionForModules(),
              QueueProcessorPALService.getInstance(),
              PRModulesProvider.get().getPegaExecutor().getSystemRuntimeContextConditionManager(),
              new QueueProcessorOffsetChecker(
                  new QueueProcessorPartitionDAOImpl(),
                  new DataFlowPartitionDAO(PREngineProvider.getDataForModules())),
              new QPMetricsManager(PRModulesProvider.get().getMetrics(),
                                   PREngineProvider.getExecProviderForModules()),
              PRModulesProvider.get().getMetrics());
        }
      }
    }
    return gInstance;
  }

  /**
   * Package-private so tests can inject collaborators directly. aQPManager is not stored; only the
   * three services it returns here are kept.
   */
  @VisibleForTesting
  QueueProcessorExecutionStrategyFactory(QueueProcessorMessageRetryHandler aQPRetryHandler,
                                         TracerUtilsForQueueProcessor aTracerUtils,
                                         QueueProcessorManager aQPManager,
                                         PRDataProviderForModules prDataProvider,
                                         PRSessionProviderForModules prSessionProvider,
                                         QueueProcessorPALService qpPALService,
                                         SystemRuntimeContextRulesResolveManager srcRulesResolveMgr,
                                         QueueProcessorOffsetChecker qpOffsetChecker,
                                         QPMetricsManager qpMetricsManager,
                                         Metrics platformMetrics) {
    qpRetryHandler = aQPRetryHandler;
    tracerUtils = aTracerUtils;
    qpTraceManager = aQPManager.getQueueProcessorTraceManager();
    this.prDataProvider = prDataProvider;
    this.prSessionProvider = prSessionProvider;
    this.qpPALService = qpPALService;
    this.qpOffsetChecker = qpOffsetChecker;
    this.srcRulesResolveMgr = srcRulesResolveMgr;
    this.queueProcessorAlertService = aQPManager.getQueueProcessorAlertService();
    this.queueProcessorRegistrar = aQPManager.getQueueProcessorRegistrar();
    this.qpMetricsManager = qpMetricsManager;
    this.platformMetrics = platformMetrics;
  }

  /**
   * The requestor in aTools must be non-null, because its ID, node and lock are all used. When
   * aContextPage is non-null, aDataFlowConfig must carry a non-null pyPurpose for the trace key.
   */
  public IQueueProcessorExecutionStrategy getExecutionStrategy(PublicAPI aTools,
                                                               ClipboardPage aContextPage,
                                                               ClipboardPage aDataFlowConfig) {
    // The whole build runs while holding the lock on aTools' requestor, with the interval from
    // IQueueProcessorExecutionStrategy and the default shared tenant. The callback's return value
    // comes back as Object, hence the cast.
    return (IQueueProcessorExecutionStrategy) prSessionProvider.doWithRequestorLocked(aTools.getRequestor(),
                                                          -1,
                                                          IQueueProcessorExecutionStrategy.REQUESTOR_LOCK_INTERVAL,
                                                          null, null, null,
                                                          null,

                                                          (aRequestor, aBase1, aBase2, aInputs, aInfo) -> {

                                                            // Requestor state is restored before any strategy is
                                                            // built or the trace manager is queried, so both
                                                            // work against the restored requestor.
                                                            RequestorState.getInstance(aRequestor)
                                                                          .restore();
                                                            // Taken once so both generated keys share one
                                                            // suffix. For example, requestor "R1" with appender
                                                            // 123 gives "_pzDebugBGConnection_R1_123_" for the
                                                            // tracer URL and "__R1_123_" for the session rack.
                                                            long uniqueAppender = new Date().getTime();
                                                            // A new QueueProcessorExecutor and a new
                                                            // QueueProcessorPartitionDAOImpl are created on
                                                            // every call. The retry handler, PAL service and
                                                            // offset checker are the shared instances held by
                                                            // the factory.
                                                            IQueueProcessorExecutionStrategy qpExecutionStrategy =
                                                                new QueueProcessorOnlyOnceExecutionStrategy(prSessionProvider,
                                                                                   aTools,
                                                                                   aContextPage,
                                                                                   aDataFlowConfig,
                                                                                   new QueueProcessorExecutor(prDataProvider,
                                                                                                              prSessionProvider,
                                                                                                              srcRulesResolveMgr,
                                                                                                              queueProcessorAlertService,
                                                                                                              queueProcessorRegistrar,
                                                                                                              qpMetricsManager,
                                                                                                              platformMetrics),
                                                                                   qpRetryHandler,
                                                                                   qpPALService,
                                                                                   new QueueProcessorPartitionDAOImpl(),
                                                                                   qpOffsetChecker);
                                                            // The trace lookup only happens when a context page
                                                            // is present. It receives the item key, this node's
                                                            // unique ID and the tracer URL key, and a null
                                                            // result means the item is not traced.
                                                            String sourceRequestor = aContextPage == null ? null
                                                                                                          : qpTraceManager
                                                                                                                          .getSourceRequestorIDToTraceIfApplicable(

                                                                                                                                                                   calculateKeyForCurrentItem(aContextPage,
                                                                                                                                                                                              aDataFlowConfig),
                                                                                                                                                                   aTools.getRequestor()
                                                                                                                                                                         .getNode()
                                                                                                                                                                         .getNodeUniqueID(),
                                                                                                                                                                   generateUniqueKeyForTracerURL(aTools.getRequestor()
                                                                                                                                                                                                       .getId(),
                                                                                                                                                                                                 uniqueAppender));
                                                            // When tracing applies, the plain strategy is kept
                                                            // inside the wrapper, together with the source
                                                            // requestor to trace, the tracer utilities and the
                                                            // session-rack key built from the same appender.
                                                            return sourceRequestor == null ? qpExecutionStrategy
                                                                                           : new QueueProcessorOnlyOnceExecutionWithTracerStrategy(prSessionProvider,
                                                                                                          qpExecutionStrategy,
                                                                                                          sourceRequestor,
                                                                                                          tracerUtils,
                                                                                                          generateUniqueKeyForSessionRack(aTools.getRequestor()
                                                                                                                                                .getId(),
                                                                                                                                          uniqueAppender),
                                                                                                          aTools);
                                                          },

                                                          false,
                                                          false,
                                                          TenantIdentifier.oDefaultShared);
  }

  /**
   * Fixed prefix, requestor ID and appender, each joined and closed by "_".
   */
  private String generateUniqueKeyForTracerURL(String requestorID, long uniqueAppender) {
    return "_pzDebugBGConnection" + "_" + requestorID + "_" + uniqueAppender + "_";
  }

  /**
   * Same layout as the tracer key, but with "__" in place of the named prefix.
   */
  private String generateUniqueKeyForSessionRack(String requestorID, long uniqueAppender) {
    return "__" + requestorID + "_" + uniqueAppender + "_";
  }

  /**
   * Derives the item key from pyPurpose. For example, purpose "pzStandardProcessor" with activity
   * "MyActivity" gives "pzStandardProcessor!MyActivity", while purpose "Orders" gives just
   * "Orders".
   */
  private String calculateKeyForCurrentItem(ClipboardPage aContextPage,
                                            ClipboardPage aDataFlowConfig) {
    String key = aDataFlowConfig.getString("pyPurpose");
    // equals is called on the pyPurpose value, so it must be non-null. Only the standard processor
    // purpose is refined by the activity name, because that one purpose can serve different
    // activities.
    if (key.equals("pzStandardProcessor")) {
      key = key + "!" + aContextPage.getString("pzActivityToRun");
    }
    return key;
  }

}
