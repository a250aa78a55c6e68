/*
 * Maps each shutdown step constant to a new task object and wires in the engine services that step
 * needs, fetched from the static engine and module providers at the moment the task is created.
 * Parallel and serial steps use separate enums and separate create methods, and each call returns
 * a fresh instance. The factory also holds the node and the cloud flag given at construction and
 * passes them into the tasks that need them. It exposes the node, the web-tier flag and a way to
 * mark node initialization as failed.
 */
package com.lanritec.belvarex.session.internal.engineinterface.shutdown.shutdowntasks;

import com.lanritec.decision.dsm.service.DsmServicesIntegration;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.integration.engine.external.PRIntegrationEngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.embedded.EmbeddedEnvironment;
import com.lanritec.belvarex.session.external.PRSessionProvider;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.InitialConfiguration;
import com.lanritec.belvarex.session.internal.async.Agent;
import com.lanritec.belvarex.session.internal.async.RecentsDaemon;
import com.lanritec.belvarex.session.internal.engineinterface.etier.impl.EngineStartup;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;
import com.lanritec.platform.modules.PRModulesProvider;

/**
 * This factory class contains methods to get an ISerialShutdownTask and an
 * IParallelShutdownTask based on a pre-determined set of enum values.
 */
public class ShutdownTaskFactory {
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private final static LogHelper oLog = new LogHelper(EngineStartup.class);
	/**
	 * Passed only to the job scheduler and agents tasks; assigned once in the constructor.
	 */
	private boolean isPegaCloud;
	/**
	 * The node being shut down; handed to the quiesce, indexing and node-status tasks and returned
	 * by getIPRNode.
	 */
	private final IPRNode oNode;

	/**
	 * Steps that ShutdownEngineTaskRunner may run concurrently; every constant has a case in
	 * createParallelTask.
	 */
	public enum PARALLEL_SHUTDOWN_TASK {
		SAVE_CACHE_ENTRIES, RULE_USAGE_SNAPSHOT, SAVE_REPORT_STATISTICS, PERSIST_PENDING_RECENTS, STOP_INDEXING, JOB_SCHEDULER_SHUTDOWN, DSM_SERVICES_SHUTDOWN, AGENTS_SHUTDOWN, STOP_LISTENERS, ASYNC_SERVICES_MANAGER_SHUTDOWN, PASSIVATION_DAEMON_SHUTDOWN, HEALTHCHECK_SHUTDOWN, STARTUP_TASK_EXECUTOR_SHUTDOWN, COARSE_TICKER_SHUTDOWN
	}

	/**
	 * Steps that run one at a time; every constant has a case in createSerialTask.
	 */
	public enum SERIAL_SHUTDOWN_TASK {
		SHUTDOWN_QUIESCE, RA_CLIENT_SHUTDOWN, INNOVATION_TRACKER_SHUTDOWN, MBEAN_SHUTDOWN, JVM_NOTIFICATION_CLEANUP, JSP_COMPILER_SHELL_CLEANUP, UPDATE_NODE_STATUS_CLEANUP, CLOSE_PR_PRIVATE_JAR_CLEANUP, SERVICE_REGISTRY_SHUTDOWN, DATAGRID_SERVICE_SHUTDOWN, CLUSTER_SHUTDOWN, SYSTEM_PULSE_SHUTDOWN
	}

	public ShutdownTaskFactory(IPRNode oNode, boolean isPegaCloud) {
		this.oNode = oNode;
		this.isPegaCloud = isPegaCloud;
	}

	public IPRNode getIPRNode() {
		return oNode;
	}

	/**
	 * Dependencies are looked up when the task is built, not when it runs. A provider that returns
	 * null therefore passes null into the task, which is why the startup task executor task checks
	 * for it.
	 */
	public IParallelShutdownTask createParallelTask(PARALLEL_SHUTDOWN_TASK task) {
		switch (task) {
		case SAVE_CACHE_ENTRIES:
			return new SaveCacheEntriesTask(PREngineProvider.getCluster().getInstance(),
					PREngineProvider.getSessionForModules(), PREngineProvider.getExec().getConclusionCache(),
					PREngineProvider.getGen().getAssemblyCache());
		case RULE_USAGE_SNAPSHOT:
			return new RuleUsageSnapshotTask(PREngineProvider.getMon().getRuleUsage());
		case SAVE_REPORT_STATISTICS:
			return new SaveReportStatisticsTask(PREngineProvider.getSessionForModules(),
					PREngineProvider.getData().getReportStatistics());
		case PERSIST_PENDING_RECENTS:
			return new PersistPendingRecentsTask(PREngineProvider.getSessionForModules(),
					RecentsDaemon.getInstance());
		case STOP_INDEXING:
			return new StopIndexingTask(oNode, PREngineProvider.getSessionForModules(),
					PREngineProvider.getSearch(), EmbeddedEnvironment.getInstance(), PREngineProvider.getExec());
		case JOB_SCHEDULER_SHUTDOWN:
			return new JobSchedulerShutdownTask(isPegaCloud, PREngineProvider.getAsyncExecutor());
		case HEALTHCHECK_SHUTDOWN:
			return new HealthMonitorShutDownTask(PRModulesProvider.get().getPegaManagement().getHealthMonitorService());
		case DSM_SERVICES_SHUTDOWN:
			return new DSMServicesShutdownTask(DsmServicesIntegration.getInstance());
		case AGENTS_SHUTDOWN:
			return new AgentsShutdownTask(isPegaCloud, Agent.getInstance());
		case STOP_LISTENERS:
			// The cast requires the integration engine to be a PRIntegrationEngineProvider;
			// otherwise ClassCastException is thrown here, while the task is being created.
			return new StopListenersTask((PRIntegrationEngineProvider) PREngineProvider.getIntegrationEngine());
		case PASSIVATION_DAEMON_SHUTDOWN:
			return new PassivationDaemonShutdownTask(PREngineProvider.getSession().getPassivationDaemon());
		case ASYNC_SERVICES_MANAGER_SHUTDOWN:
			return new AsyncServicesManagerShutdownTask(PREngineProvider.getExec().getAsyncServicesManager());
		case STARTUP_TASK_EXECUTOR_SHUTDOWN:
			return new StartupTaskExecutorShutdownTask(PRModulesProvider.get().getStartupTaskExecutor());
		case COARSE_TICKER_SHUTDOWN:
			return new CoarseTickerShutdownTask(PRModulesProvider.get().getCoarseTickerManager());
		// Reached only for a constant without a case above, which the current enum does not have;
		// it logs the name and yields null.
		default:
			oLog.error("Invalid option: " + task.name() + " for create Parallel task.");
			return null;
		}
	}

	/**
	 * Returns null in two cases: the RA client task constructor throws, or the constant has no
	 * case.
	 */
	public ISerialShutdownTask createSerialTask(SERIAL_SHUTDOWN_TASK task) {
		switch (task) {
		case SHUTDOWN_QUIESCE:
			return new ShutDownQuiesceTask(oNode, PREngineProvider.getExec().getSettings(),
					PREngineProvider.getSessionForModules());
		case RA_CLIENT_SHUTDOWN:
			// Only this constructor is guarded; its failure is logged and reported as null instead
			// of being thrown.
			try {
				return new RAClientShutdownTask();
			} catch (Exception e) {
				oLog.error("Failed to create new RAClient object", e);
				return null;
			}
		case INNOVATION_TRACKER_SHUTDOWN:
			return new InvocationTrackerShutdownTask(PREngineProvider.getMon().getInvocationTracker());
		case MBEAN_SHUTDOWN:
			return new MBeanShutdownTask();
		case JVM_NOTIFICATION_CLEANUP:
			return new JVMNotificationCleanupTask(PREngineProvider.getManagement().getJVMNotificationManager());
		case JSP_COMPILER_SHELL_CLEANUP:
			return new ShutdownJSPCompilerShellTask(PREngineProvider.getGen());
		case UPDATE_NODE_STATUS_CLEANUP:
			// Receives the factory itself, so the task can reach the node and methods such as
			// setInitializationFailed.
			return new UpdateNodeStatusCleanupTask(oNode, this);
		case CLOSE_PR_PRIVATE_JAR_CLEANUP:
			return new ClosePrprivateJarCleanupTask(InitialConfiguration.getPRPrivatePath());
		case SERVICE_REGISTRY_SHUTDOWN:
			return new ServiceRegistryShutdownTask(PRModulesProvider.get().getServiceRegistry());
		case DATAGRID_SERVICE_SHUTDOWN:
			return new DataGridServiceShutdownTask(PRModulesProvider.get().getDataGridServiceRegistrar());
		case CLUSTER_SHUTDOWN:
			return new ClusterShutdownTask(PREngineProvider.getCluster().getInstance());
		case SYSTEM_PULSE_SHUTDOWN:
			return new SystemPulseShutdownTask(PRModulesProvider.get().getSystemPulse());
		default:
			oLog.error("Invalid option: " + task.name() + " for create serial task.");
			return null;
		}
	}

	/**
	 * Reads the static flag from PRSessionProvider on every call, not a value fixed at
	 * construction.
	 */
	public boolean isWebTier() {
		return PRSessionProvider.bWebTier;
	}

	/**
	 * Requires the node to be a PRNodeImpl; any other IPRNode implementation makes this cast throw
	 * ClassCastException.
	 */
	public void setInitializationFailed() {
		((PRNodeImpl) oNode).setInitializationFailed();
	}

}
