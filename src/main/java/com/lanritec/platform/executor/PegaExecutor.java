package com.lanritec.platform.executor;

import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.platform.executor.jobscheduler.JobSchedulerManager;
import com.lanritec.platform.executor.jobscheduler.util.ReferenceTimeProvider;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorManager;
import com.lanritec.platform.executor.systemruntimecontext.SystemRuntimeContextRulesResolveManager;

import java.util.List;

/**
 * Generic interface for Managing asynchronous processes.
 */
public interface PegaExecutor {
	/**
	 * The split literal keeps the two halves apart in source, so the constant reads as "$Id$" only
	 * once joined.
	 */
	String VERSION = "$Id" + "$";

	/**
	 * Gets the queue processor manager
	 *
	 * @return QueueProcessorManager queue processor manager.
	 */
	QueueProcessorManager getQueueProcessorManager();

	/**
	 * Gets the job scheduler manager
	 *
	 * @return JobSchedulerManager job scheduler manager.
	 */
	JobSchedulerManager getJobSchedulerManager();

	/**
	 * Returns a list of rule set lists that are used by the AsyncProcessor based on
	 * the features that are getting used
	 *
	 * @param thread instance of PRThread
	 * @return list of rule set lists.
	 */
	List<String> getAsyncProccessorAutoDiscoveredRSL(PRThread thread);

	/**
	 * Returns a component to handle pulse related events.
	 *
	 * @param ctxAutoDiscoveredEnabled true - Context auto discovered is enabled
	 * false - otherwise
	 * @return PulseListener component that implements pulse listener.
	 */
	PulseListener getPulseListener(boolean ctxAutoDiscoveredEnabled);

	/**
	 * Gets System Runtime Context Condition Manager.
	 *
	 * @return SystemRuntimeContextConditionManager Manager for verification of
	 * System Runtime Context conditions.
	 */
	SystemRuntimeContextRulesResolveManager getSystemRuntimeContextConditionManager();

	/**
	 * Get the instance for ReferenceTimeProvider for registry injection.
	 *
	 * @return ReferenceTimeProvider. ReferenceTimeProvider instance
	 */
	ReferenceTimeProvider getReferenceTimeProvider();

}
