/*
 * Implements PegaExecutor by handing out injected managers and by assembling a composite pulse
 * listener. The getters return the objects given to the constructor, and the auto-discovered
 * ruleset list is delegated to AsyncRequestorUtils. getPulseListener pairs each target listener
 * with a predicate on the event, and the returned PegaExecutorPulseListener forwards an event to
 * every listener whose predicate matches, in the order the pairs were added.
 */
package com.lanritec.platform.executor.internal;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.platform.executor.PegaExecutor;
import com.lanritec.platform.executor.PulseEvent;
import com.lanritec.platform.executor.PulseListener;
import com.lanritec.platform.executor.internal.util.AsyncRequestorUtils;
import com.lanritec.platform.executor.jobscheduler.JobSchedulerManager;
import com.lanritec.platform.executor.jobscheduler.util.ReferenceTimeProvider;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorManager;
import com.lanritec.platform.executor.systemruntimecontext.SystemRuntimeContextRulesResolveManager;
import com.lanritec.platform.executor.systemruntimecontext.internal.ApplicationPulseEventListener;
import com.lanritec.platform.executor.systemruntimecontext.internal.SystemRuntimeContextConditionManagerImpl;
import com.lanritec.platform.executor.systemruntimecontext.internal.SystemRuntimeContextManager;
import com.lanritec.platform.executor.systemruntimecontext.internal.SystemRuntimeContextManagerImpl;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.inject.Inject;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class PegaExecutorImpl implements PegaExecutor{

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private QueueProcessorManager queueProcessorManager;
    private JobSchedulerManager jobSchedulerManager;
    private AsyncRequestorUtils asyncRequestorUtils;
  private SystemRuntimeContextManager systemRuntimeContextManager;
    private ReferenceTimeProvider referenceTimeProvider;
    private final SystemRuntimeContextRulesResolveManager systemRuntimeContextConditionManager;
    private final PRSessionProviderForModules sessionProviderForModules;
	private final Supplier<PRThread> threadSupplier;

	/**
	 * Every dependency goes through requireNonNull, so construction fails at once with
	 * NullPointerException instead of at first use; the two system runtime context parameters are
	 * injected as concrete classes and stored under their interface types.
	 */
	@Inject
  public PegaExecutorImpl(final QueueProcessorManager queueProcessorManager,
			 final JobSchedulerManager jobSchedulerManager,
			 final AsyncRequestorUtils asyncRequestorUtils,
      final SystemRuntimeContextManagerImpl systemRuntimeContextManager,
			 final ReferenceTimeProvider referenceTimeProvider,
			 final SystemRuntimeContextConditionManagerImpl systemRuntimeContextConditionManager,
			 final PRSessionProviderForModules sessionProviderForModules,
			 final Supplier<PRThread> threadSupplier) {
	 this.queueProcessorManager = Objects.requireNonNull(queueProcessorManager);
	 this.jobSchedulerManager = Objects.requireNonNull(jobSchedulerManager);
	 this.asyncRequestorUtils = Objects.requireNonNull(asyncRequestorUtils);
  	 this.systemRuntimeContextManager = Objects.requireNonNull(systemRuntimeContextManager);
	 this.referenceTimeProvider = Objects.requireNonNull(referenceTimeProvider);
	 this.systemRuntimeContextConditionManager = Objects.requireNonNull(systemRuntimeContextConditionManager);
	 this.sessionProviderForModules = Objects.requireNonNull(sessionProviderForModules);
		this.threadSupplier = Objects.requireNonNull(threadSupplier);
  }

	@Override
	public QueueProcessorManager getQueueProcessorManager() {
		return queueProcessorManager;
	}

	@Override
	public JobSchedulerManager getJobSchedulerManager() {
		return jobSchedulerManager;
	}

	@Override
	public List<String> getAsyncProccessorAutoDiscoveredRSL(PRThread thread) {
		return asyncRequestorUtils.getAsyncRSL(thread);
	}

	@Override
	public PulseListener getPulseListener(boolean ctxAutoDiscoveredEnabled) {
		// The order of the add calls is the dispatch order: the application listener, when
		// present, runs before the job scheduler and the queue processor.
		ImmutableList.Builder<Pair<Predicate<PulseEvent>, PulseListener>> listeners = ImmutableList.builder();
		// With no requestor thread bound to the current thread, no ApplicationPulseEventListener
		// is created and only the two fixed entries are registered.
		final PRThread thread = ThreadContainer.get();
		// The application listener is used as both its own filter predicate and its handler, and a
		// new one is built on each call from the thread's database.
		Optional.ofNullable(thread)
				.map(PRThread::getDatabase)
        .map(db -> new ApplicationPulseEventListener(db, systemRuntimeContextManager,
            sessionProviderForModules, threadSupplier))
				.map(listener -> ImmutablePair.<Predicate<PulseEvent>, PulseListener> of(listener, listener))
				.ifPresent(listeners::add);

		// The flag is captured by the lambda: when false, Data-Admin-Operator-AccessGroup and
		// Rule-Application events also reach the job scheduler; for example, className
		// Rule-Application with the flag true matches neither predicate.
		listeners.add(ImmutablePair.<Predicate<PulseEvent>, PulseListener> of(
																	  e -> PulseEvent.isPulseMessageForJobScheduler(e.getClassName(), ctxAutoDiscoveredEnabled),
																	  jobSchedulerManager.getPulseEventDispatcherService()));

		// Same rule with Rule-Async-QueueProcessor as the matching class; a System-Runtime-Context
		// event matches both predicates and is delivered to both managers.
		listeners.add(ImmutablePair.<Predicate<PulseEvent>, PulseListener> of(
																	  e -> PulseEvent.isPulseMessageForQueueProcessor(e.getClassName(), ctxAutoDiscoveredEnabled),
																	  queueProcessorManager.getPulseListener()));

		// A new composite is returned on every call; nothing is cached in this object.
		return new PegaExecutorPulseListener(listeners.build());
	}

	@Override
	public SystemRuntimeContextRulesResolveManager getSystemRuntimeContextConditionManager() {
		return systemRuntimeContextConditionManager;
	}

	@Override
	public ReferenceTimeProvider getReferenceTimeProvider(){
		return referenceTimeProvider;
	}
}
