/*
 * Runs against a real engine, so everything after startEngine depends on the borrowed requestor's
 * thread being the current one. One DataFlowRunDbPersistenceManager gives access to the run,
 * runtime data and metrics stores, with a listener that ignores change notices. The order matters:
 * creating the run produces the run id that every later step uses, the run config is read back
 * from the store, and the runtime data is inserted before the metrics manager, which is handed
 * that same runtime data store. The program ends with System.exit so that the engine's threads do
 * not keep the JVM running.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.persistence.db;

import com.google.common.base.Ticker;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.pub.BelvaRex;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.decision.dsm.strategy.clipboard.DSMClipboardPageInternalFactory;
import com.lanritec.decision.dsm.strategy.clipboard.DSMPropertyInfoProvider;
import com.lanritec.dsm.dnode.api.RuleKeys;
import com.lanritec.dsm.dnode.api.dataflow.DataFlow;
import com.lanritec.dsm.dnode.api.dataflow.DataFlowMetrics;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.dsm.dnode.api.stream.DataOperator;
import com.lanritec.dsm.dnode.impl.dataflow.DataFlowThreadContext;
import com.lanritec.dsm.dnode.impl.dataflow.model.DataFlowRunInternal;
import com.lanritec.dsm.dnode.impl.dataflow.model.Metrics;
import com.lanritec.dsm.dnode.impl.dataflow.model.RunState;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.model.WorkObject;
import com.lanritec.dsm.dnode.impl.dataflow.service.auxpulse.DataFlowMetricsStreamWrapper;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.DataFlowRunPersistenceManager;
import com.lanritec.dsm.dnode.impl.dataflow.service.run.MetricsMonitoring;
import com.lanritec.dsm.dnode.impl.dataflow.service.run.RunAlertGenerator;
import com.lanritec.dsm.dnode.impl.dataflow.service.run.RunMetricsManager;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.platform.modules.PRModulesProvider;

import java.util.Date;

/**
 * Starts the engine and, on its application requestor's thread, keeps a batch run of a small data
 * flow in the data flow service's database stores: the run's work object and run options
 * (RunDbPersistence, as the service creates a run), its state (RuntimeDataDbPersistence, inserted
 * as a new run's), then the run over three records in memory with the run's metrics manager, which
 * stores the node's metrics when it closes (MetricsDbPersistence), and the run's state swapped to
 * COMPLETED. Then prints what the stores give back for the run id: its state, data flow and the
 * records in and out of its filter stage.
 */
public class DataFlowRunPersistence
{
  /**
   * Knows no property and marks none as transient, so the customer pages simply hold their
   * strings.
   */
  private static final DSMPropertyInfoProvider NO_INFO = new DSMPropertyInfoProvider() {
    @Override
    public ImmutablePropertyInfo getPropertyInfo(String className, String propertyName) {
      return null;
    }

    @Override
    public boolean isTransient(String className, String propertyName) {
      return false;
    }
  };

  private static ClipboardPage customer(String age) {
    ClipboardPage page = new DSMClipboardPageInternalFactory().createClipboardPage("Data-Customer", "", NO_INFO);
    page.putString("Age", age);
    return page;
  }

  public static void main(String[] args) throws Exception
  {
    // The engine has to be running before a session can lend a requestor.
    BelvaRex.getEngine().startEngine();
    // Borrows an application requestor for the default shared tenant and gets or creates its
    // "STANDARD" thread.
    IPRThread thread = (IPRThread) ((IPRRequestor) PREngineProvider.getSession().borrowRequestor(
        new RequestDescriptor(PRRequestor.RequestorType.APP, TenantIdentifier.oDefaultShared))).getOrCreateThread("STANDARD");
    // Makes the borrowed thread current, so code that looks up the current thread finds it.
    ThreadContainer.put(thread);
    PublicAPI tools = (PublicAPI) PREngineProvider.getSession().getInitialExecutable(thread);
    // The listener takes run id, before, after and description, and does nothing with them.
    DataFlowRunPersistenceManager persistence = new DataFlowRunDbPersistenceManager(tools, (runId, before, after, description) -> { });

    // Creates the run from a default config for Data-Customer.Adults, with "DF-" given as the
    // prefix; the id comes from the returned work object.
    WorkObject work = persistence.getRunPersistence().getOrCreate(tools,
        DataFlowRunConfig.builder(tools, new RuleKeys("Data-Customer", "Adults")).build(), "DF-");
    String runId = work.getId();
    // The config is read back from the store, so the run uses what was actually saved.
    DataFlowRunConfig runConfig = persistence.getRunPersistence().getRunConfig(tools, runId).get();
    // Builds the runtime data from the stored config as a non-resumable batch run, with the
    // activation time set to now.
    RuntimeData runData = RuntimeData.newBuilder(RuntimeData.from(runConfig, RuntimeData.RunType.NON_RESUMABLE_BATCH))
        .withActivationTime(new Date()).build();
    persistence.getRuntimeDataPersistence().insert(tools, runData);

    DataFlow dataFlow = DataFlow.newBuilder("Adults", "Data-Customer")
        .withContextSupplier(() -> tools)
        .withAbstractSource("Input")
        .withStage("Filter", "Input", DataOperator.<ClipboardPage>create().filter(c -> Integer.parseInt(c.getString("Age")) >= 18))
        .withAbstractDestination("Output", "Filter", DataOperator.<ClipboardPage>create())
        .build();
    // The node id is used for the metrics manager and compared against the stored metrics further
    // down.
    String node = ServiceHelper.getPrpcNodeId();
    RunMetricsManager metrics = new RunMetricsManager(runId, node,
        new DataFlowMetricsStreamWrapper(PRModulesProvider.get().getStreamAPI()), persistence.getMetricsPersistence(),
        persistence.getRuntimeDataPersistence(), null, false,
        new RunAlertGenerator("Adults", runId, ServiceHelper.getSettingsProvider(), false, Ticker.systemTicker()), new MetricsMonitoring());
    // The manager is initialised before any worker thread is registered with it.
    metrics.init(tools);
    try (DataFlowThreadContext context = DataFlowThreadContext.builder().withDataFlow(dataFlow).withRunConfig(runConfig)
        .withRunId(runId).withPublicAPISupplier(() -> tools).build()) {
      // Registers the run's thread context so the manager gathers the metrics of this thread.
      metrics.registerWorkerThread(context);
      // Trace: ages 30, 12 and 45 go into Filter and 30 and 45 come out, so the stored filter
      // metrics should read in 3, out 2.
      dataFlow.executeOnPages(DataObservables.create(customer("30"), customer("12"), customer("45")), runConfig).await(tools);
      // Closed inside the try, while the thread context is still open and registered.
      metrics.close(tools);
    }
    // The new runtime data is a copy of runData with only the state changed to COMPLETED, and
    // "pyState" is named in the call.
    persistence.getRuntimeDataPersistence().compareAndSwap(tools,
        RuntimeData.newBuilder(runData).withState(RunState.COMPLETED).build(), "pyState");

    DataFlowRunInternal run = persistence.getRunPersistence().getRunInternal(tools, runId).get();
    // Prints whether the stored run id matches instead of printing the id, together with the data
    // flow's class and rule, the state and the current version.
    System.out.println("run " + run.getRunId().equals(runId) + " " + run.getDataFlowClassName() + "." + run.getDataFlowRuleName()
        + " " + run.getRuntimeData().getState() + " version " + run.getRuntimeData().getCurrentVersion());
    // The stored metrics for the run are read asynchronously and awaited with the same tools.
    for (Metrics stored : persistence.getMetricsPersistence().getForRun(tools, runId).await(tools)) {
      // Rebuilds the metrics from the stored JSON so the counts of the filter stage can be read.
      DataFlowMetrics filter = DataFlowMetrics.from(stored.getMetricsJson());
      System.out.println("metrics of " + stored.getNode().equals(node) + " filter in "
          + filter.getStageMetrics("Filter").getRecordsIn() + " out " + filter.getStageMetrics("Filter").getRecordsOut());
    }
    // Ends the JVM even if threads of the started engine are still running.
    System.exit(0);
  }
}
