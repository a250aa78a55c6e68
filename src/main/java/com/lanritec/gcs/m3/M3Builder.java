package com.lanritec.gcs.m3;

import com.lanritec.gcs.m3.metrics.EventsRecorder;
import com.lanritec.gcs.m3.metrics.M3Metrics;
import com.lanritec.gcs.m3.metrics.SimpleEventsRecorder;

import java.time.Duration;
import java.time.temporal.TemporalUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builder class to instantiate a {@link MemoryManagementMonitor}
 */
@SuppressWarnings({"unused", "WeakerAccess", "SpellCheckingInspection"})
public class M3Builder {

	private static final Logger logger = LogManager.getLogger(M3Builder.class);

	private static final MemoryPool OLD_POOL = MemoryPool.getTenuredPool();

	private static final int MIN_PERCENTAGE = 0;
	private static final int MAX_PERCENTAGE = 100;
	// One daemon-less notification thread per builder; every GC notification is handed to it
	// unless the pool is shut down, so consumers run off the JVM's service thread.
	private final ThreadFactory threadFactory = new M3ThreadFactory("m3-notification",
            (t, e) -> logger.fatal("Thread [{}] faced following uncaught exception", t, e));
	private static final int MAX_LO_PRI_THREADS = 1;
	// Bounded queue: once 50 tasks are waiting, further submissions are rejected and the monitor
	// logs and drops that event instead of blocking the GC notification thread.
	private static final int MAX_QUEUED_ENTRIES = 50;
	public static final long IDLE_TIME_SECONDS = 60;
	// Default is a no-op so the monitor can always call the subscription consumer without a null
	// check.
	private Consumer<SubscriptionEvent> subscriptionConsumer = (o) -> {};
	private final List<Consumer<GCEvent>> gcEventConsumers = new ArrayList<>();
	// Nothing in this class adds to this list, so unless a step builder does, trend consumers stay
	// empty and no trend work runs.
	private List<MemoryTrendConsumer> memoryTrendConsumers = new ArrayList<>();
	private ExecutorService executorService;
	private EventsRecorder metrics;
	private boolean useImmutableEvents = true;

	public static M3Builder getInstance() {
		return new M3Builder();
	}

	private M3Builder() {
		// private
	}

	/**
	 * Create a globally scoped instance of the Memory Management Monitor
	 *
	 * @return {@link MemoryManagementMonitor}
	 */
	public MemoryManagementMonitor build() {

		// A supplied executor is used as given; the internal pool is only created when none was
		// supplied, so the builder's thread factory may never start a thread.
		var es = executorService == null ? getExecutorService() : executorService;

		if(null == metrics) {
			metrics = new SimpleEventsRecorder();
		}

		// Immutable events are the default; mutable ones are reused and cleared after each
		// notification, so consumers must not keep references.
		var gcEventFactory = useImmutableEvents ? new ImmutableGCEventFactory() : new MutableGCEventFactory();

		// Only one monitor may exist per JVM until M3Session.destroy(); a second build() throws
		// IllegalStateException after the executor above was already created.
		return M3Session.buildSingleton(MemoryManagementMonitor.class,
				() -> new MemoryManagementMonitor(metrics, subscriptionConsumer, gcEventConsumers, memoryTrendConsumers,
												  es, gcEventFactory));
	}

	private ExecutorService getExecutorService() {
		var pool = new ThreadPoolExecutor(MAX_LO_PRI_THREADS, MAX_LO_PRI_THREADS, IDLE_TIME_SECONDS, TimeUnit.SECONDS,
										  new ArrayBlockingQueue<>(MAX_QUEUED_ENTRIES), threadFactory);
		// Lets the single core thread exit after 60 idle seconds, so an idle monitor holds no
		// thread; the next task starts a new one.
		pool.allowCoreThreadTimeOut(true);

		logger.info("M3 Notifications Thread Pool created with values: [minThreads: {}, maxThreads: {}, queueLength: {}]",
					MAX_LO_PRI_THREADS, MAX_LO_PRI_THREADS, MAX_QUEUED_ENTRIES);

		return pool;
	}

	/**
	 * Indicate that mutable {@link GCEvent} objects should be used. Use this to minimize object allocations <b>however</b> be
	 * aware that once the Garbage Collector notifies your consumer, the underlying object will be changed. In short,
	 * if multiple consumers want to read the object, the results you see will not be deterministic.
	 *
	 * <p><b>Use this with caution, prefer Immutable events for the most part.</b></p>
	 *
	 * @return the M3Builder so that more configurations may be applied
	 */
	public M3Builder withReducedAllocations() {
		useImmutableEvents = false;
		return this;
	}

	/**
	 * Use the custom instance of {@link M3Metrics} for recording events
	 *
	 * @param metrics custom instance of M3Metrics
	 *
	 * @return the M3Builder so that more configurations may be applied
	 */
	public M3Builder withMetrics(M3Metrics metrics) {

		this.metrics = metrics;

		return this;
	}

	/**
	 * Supply your own {@link ExecutorService} so that the pools in M3 can be trimmed down
	 *
	 * @param executorService supplied Executor Service
	 *
	 * @return the M3Builder so that more configurations may be applied
	 */
	public M3Builder witExecutorService(ExecutorService executorService) {

		this.executorService = executorService;

		return this;
	}

	/**
	 * Register the eventConsumer with M3. M3 will pass on information about the {@link MemoryPool}s
	 * and the {@link GarbageCollector}s that are available on the underlying JVM once the
	 * GC listeners have been registered.
	 *
	 * @param eventConsumer consuming instance of type {@link SubscriptionEvent}
	 *
	 * @return the M3Builder so that more configurations can be applied
	 */
	public M3Builder onSubscribe(Consumer<SubscriptionEvent> eventConsumer) {
		this.subscriptionConsumer = eventConsumer;
		return this;
	}

	/**
	 * Create a {@link GCEventObserverStep} for adding more predicates in the stream.
	 * Once all predicates are evaluated, implementors may call the
	 * {@link GCEventObserverStep#then(Consumer)} method for indicating the operation to perform
	 * using the helpful consumer
	 *
	 * @param globalPredicate high order method for predicates on {@link GCEvent}s
	 *
	 * @return instance of {@link GCEventObserverStep}
	 */
	public GCEventObserverStep when(Predicate<GCEvent> globalPredicate) {
		return new GCEventObserverStepBuilder(this, globalPredicate);
	}

	/**
	 * Auxiliary method to {@link #when(Predicate)} which allows for an alternate method to address observers that
	 * perform an action on events that are only about a certain duration and not part of the main predicate.
	 *
	 * @param temporalUnit {@link TemporalUnit} indicating units of time that the observer should operate on
	 * @param duration     the actual duration that the observer should perform the task for
	 *
	 * @return instance of {@link GCEventObserverStep}
	 */
	public GCEventObserverStep whenDurationExceeds(TemporalUnit temporalUnit, int duration) {
		return new GCEventDurationGreaterThanStepBuilder(this, this, Duration.of(duration, temporalUnit).toMillis());
	}

	/**
	 * Similar to {@link #whenDurationExceeds(TemporalUnit, int)} auxiliary function for observing which perform observer actions while looking for specific Garbage Collector causes.
	 *
	 * @param gcCause {@link String} indicating the cause of the GC
	 *
	 * @return instance of {@link GCEventObserverStep}
	 */
	public GCEventObserverStep whenGCCauseIs(String gcCause) {
		return new GCEventCauseStepBuilder(this, this, gcCause);
	}

	/**
	 * Helper method for using observer constructs with the memory usage events gathered by M3
	 *
	 * @param region via {@link MemoryRegion}
	 * @param usage  percentage of usage (max) of the above mentioned {@code MemoryRegion}
	 *
	 * @return {@link MemoryEventObserverStep}
	 */
	public MemoryEventObserverStep whenMemUsageReaches(MemoryRegion region, double usage) {

		// Accepts (0, 100]; a usage of 0 or above 100 fails here before any pool lookup.
		Utils.checkArgument(usage > MIN_PERCENTAGE && usage <= MAX_PERCENTAGE);

		var pool = MemoryPool.getPoolByRegion(region).orElseThrow(() -> new IllegalArgumentException(
				"Memory Region " + region + " doesn't map to any existing Memory Pools"));

		var maxSize = pool.getMaxMemory().getBytes();

		// A pool with no defined maximum reports a non-positive max, and a percentage of it has no
		// meaning, so the step matches nothing.
		if(maxSize <= 0) {
			logger.warn("Pool [{}] doesn't expose a max size. Predicate ['Usage of {} >= {}%'] will always be false", pool,
						region, usage);
			return new MemoryEventObserverStepBuilder(this, this, pool, event -> false);
		}

		// Percent of max converted to bytes, truncated; e.g. max 1,000,000,000 bytes at 75.5 gives
		// 755,000,000.
		var memoryThreshold = (long) (maxSize * (usage / 100.0));

		return new MemoryUsageEventStepBuilder(this, this, pool, memoryThreshold);
	}

	/**
	 * Helper function to allow for setting predicates around the Committed memory for a particular heap region
	 *
	 * @param region             {@link MemoryRegion}
	 * @param committedThreshold as {@link Double} that is checked against the committed field of {@link MemoryUsage}
	 *
	 * @return {@link MemoryEventObserverStep}
	 */
	public MemoryEventObserverStep whenMemCommittedReaches(MemoryRegion region, double committedThreshold) {

		// Same (0, 100] range as usage; the value is a percentage of the pool's max, not a byte
		// count.
		Utils.checkArgument(committedThreshold > MIN_PERCENTAGE && committedThreshold <= MAX_PERCENTAGE);

		var pool = MemoryPool.getPoolByRegion(region).orElseThrow(() -> new IllegalArgumentException(
				"Memory Region " + region + " doesn't map to any existing Memory Pools"));

		var maxSize = pool.getMaxMemory().getBytes();

		// The log message says "Usage" although this is the committed threshold; the predicate is
		// still always false.
		if(maxSize <= 0) {
			logger.warn("Pool [{}] doesn't expose a max size. Predicate ['Usage of {} >= {}%'] will always be false", pool,
						region, committedThreshold);
			return new MemoryEventObserverStepBuilder(this, this, pool, event -> false);
		}

		var memoryThreshold = (long) (maxSize * (committedThreshold / 100.0));

		return new MemoryCommittedEventStepBuilder(this, this, pool, memoryThreshold);
	}

	/**
	 * Helper method to allow for observing cases where old gen region has grown considerably in a specific sliding
	 * window and the observer will be called once this is achieved
	 *
	 * @param thresholdPct        percentage value
	 * @param slidingWindowMillis timeframe to compare the change in the old gen in
	 *
	 * @return {@link MemoryTrendObserverStep}
	 */
	public MemoryTrendObserverStep whenOldGenerationGrowsBy(double thresholdPct, long slidingWindowMillis) {
		Utils.checkArgument(thresholdPct > MIN_PERCENTAGE && thresholdPct <= MAX_PERCENTAGE);
		// Percent of the tenured max in bytes; e.g. 10 of 2,000,000,000 bytes gives 200,000,000.
		// If the tenured max is not exposed this threshold is zero or negative.
		long thresholdBytes = (long) (OLD_POOL.getMaxMemory().getBytes() * (thresholdPct / MAX_PERCENTAGE));
		return new MemoryIncreaseStepBuilder(this, this, thresholdBytes, slidingWindowMillis);
	}

	// Inner (non-static) class so then() can add to the enclosing builder's consumer list; each
	// call composes onto the predicate built so far, evaluated left to right without grouping.
	private class GCEventObserverStepBuilder implements GCEventObserverStep {

		protected Predicate<GCEvent> predicate;
		protected final M3Builder parent;

		public GCEventObserverStepBuilder(M3Builder m3Builder, Predicate<GCEvent> eventPredicate) {
			parent = m3Builder;
			this.predicate = eventPredicate;
		}

		public M3Builder then(Consumer<GCEvent> gcEventConsumer) {
			// A chain only takes effect once then() is called; steps left without it register
			// nothing.
			gcEventConsumers.add(new GCEventConsumer(predicate, gcEventConsumer));
			return parent;
		}

		public GCEventObserverStep or(Predicate<GCEvent> or) {
			predicate = predicate.or(or);
			return this;
		}

		public GCEventObserverStep orDurationExceeds(TemporalUnit unit, int duration) {
			long thresholdDurationInMillis = Duration.of(duration, unit).toMillis();
			// Strictly greater: an event lasting exactly the threshold does not match.
			predicate = predicate.or(event -> event.getDurationInMillis() > thresholdDurationInMillis);
			return this;
		}

		public GCEventObserverStep orGCCauseIs(String gcCause) {
			// The cause is compared ignoring case; a null cause on an event would throw inside the
			// predicate.
			predicate = predicate.or(event -> event.getCause().equalsIgnoreCase(gcCause));
			return this;
		}

		public GCEventObserverStep and(Predicate<GCEvent> and) {
			predicate = predicate.and(and);
			return this;
		}

		public GCEventObserverStep andDurationExceeds(TemporalUnit unit, int duration) {
			long thresholdDurationInMillis = Duration.of(duration, unit).toMillis();
			predicate = predicate.and(event -> event.getDurationInMillis() > thresholdDurationInMillis);
			return this;
		}

		public GCEventObserverStep andGCCauseIs(String gcCause) {
			predicate = predicate.and(event -> event.getCause().equalsIgnoreCase(gcCause));
			return this;
		}
	}

	// A GC event step that starts from a duration threshold: strictly longer collections match.
	private class GCEventDurationGreaterThanStepBuilder extends GCEventObserverStepBuilder {

		GCEventDurationGreaterThanStepBuilder(M3Builder m3Builder, M3Builder parentBuilder, long thresholdMillis) {
			super(parentBuilder, event -> event.getDurationInMillis() > thresholdMillis);
		}
	}

	// A GC event step that starts from a cause, compared ignoring case.
	private class GCEventCauseStepBuilder extends GCEventObserverStepBuilder {

		GCEventCauseStepBuilder(M3Builder m3Builder, M3Builder parentBuilder, String gcCause) {
			super(parentBuilder, event -> event.getCause().equalsIgnoreCase(gcCause));
		}
	}

	// A memory step: after each collection, the pool's use after it is tested, and a matching use
	// is handed to the consumer.
	private class MemoryEventObserverStepBuilder implements MemoryEventObserverStep {

		protected final M3Builder parent;
		protected final MemoryPool pool;
		private final Predicate<MemoryUsageEvent> predicate;

		MemoryEventObserverStepBuilder(M3Builder m3Builder, M3Builder parentBuilder, MemoryPool memoryPool,
									   Predicate<MemoryUsageEvent> memoryPredicate) {
			parent = parentBuilder;
			pool = memoryPool;
			predicate = memoryPredicate;
		}

		@Override
		public M3Builder then(Consumer<MemoryUsageEvent> memoryEventConsumer) {
			gcEventConsumers.add(new GCEventConsumer(event -> true, event -> {
				MemoryUsageEvent usageEvent = event.getMemoryUsageEvent(pool);
				if (predicate.test(usageEvent)) {
					memoryEventConsumer.accept(usageEvent);
				}
			}));
			return parent;
		}
	}

	// Matches when the pool uses at least the threshold after a collection.
	private class MemoryUsageEventStepBuilder extends MemoryEventObserverStepBuilder {

		MemoryUsageEventStepBuilder(M3Builder m3Builder, M3Builder parentBuilder, MemoryPool memoryPool, long thresholdBytes) {
			super(m3Builder, parentBuilder, memoryPool, event -> event.getUsage().getUsed().getBytes() >= thresholdBytes);
		}
	}

	// Matches when the pool has at least the threshold committed after a collection.
	private class MemoryCommittedEventStepBuilder extends MemoryEventObserverStepBuilder {

		MemoryCommittedEventStepBuilder(M3Builder m3Builder, M3Builder parentBuilder, MemoryPool memoryPool, long thresholdBytes) {
			super(m3Builder, parentBuilder, memoryPool, event -> event.getUsage().getCommitted().getBytes() >= thresholdBytes);
		}
	}

	// The old generation's growth over a sliding window, reported through a trend consumer.
	private class MemoryIncreaseStepBuilder implements MemoryTrendObserverStep {

		private final M3Builder parent;
		private final long thresholdBytes;
		private final long slidingWindowMillis;

		MemoryIncreaseStepBuilder(M3Builder m3Builder, M3Builder parentBuilder, long threshold, long windowMillis) {
			parent = parentBuilder;
			thresholdBytes = threshold;
			slidingWindowMillis = windowMillis;
		}

		@Override
		public M3Builder then(BiConsumer<MemoryUsageEvent, MemoryUsageEvent> dualEventConsumer) {
			memoryTrendConsumers.add(new MemoryTrendConsumer(OLD_POOL, thresholdBytes, slidingWindowMillis, dualEventConsumer));
			return parent;
		}
	}

	interface GCEventPredicateDecorator {

		/**
		 * The {@link GCEvent} matches the overall predicate if either the predicate built so far or this one
		 * returns true
		 */
		GCEventObserverStep or(Predicate<GCEvent> or);

		/**
		 * Apply to the same stream as the main predicate and apply a decorator function that adds more predicate
		 * context to the observer stream
		 *
		 * @param unit     time unit on which comparison should happen
		 * @param duration threshold that is looked upon
		 *
		 * @return {@link GCEventObserverStep} with an attached predicate before reaching the consumer
		 */
		GCEventObserverStep orDurationExceeds(TemporalUnit unit, int duration);

		/**
		 * For all {@link GCEvent}s that are mapped to this Garbage Collector method, add the {@link #or(Predicate)}
		 * predicate
		 */
		GCEventObserverStep orGCCauseIs(String gcCause);

		/**
		 * Similar to {@link #or(Predicate)} except that all and statements have to return true otherwise the subscriber
		 * would neither be notified nor called
		 */
		GCEventObserverStep and(Predicate<GCEvent> and);

		/**
		 * Apply to the same stream as the main predicate and apply a decorator function that adds more predicate
		 * context to the observer stream
		 *
		 * @param unit     time unit on which comparison should happen
		 * @param duration threshold that is looked upon
		 *
		 * @return {@link GCEventObserverStep} with an attached predicate before reaching the consumer
		 */
		GCEventObserverStep andDurationExceeds(TemporalUnit unit, int duration);

		/**
		 * For all {@link GCEvent}s that are mapped to this Garbage Collector method, add the {@link #and(Predicate)}
		 * predicate
		 */
		GCEventObserverStep andGCCauseIs(String gcCause);
	}

	/**
	 * Auxiliary object to attach consumer predicates for a {@link GCEventObserverStep}.
	 */
	public interface GCEventObserverStep extends GCEventPredicateDecorator {

		/**
		 * Perform side effects or calls to semi-pure functions that may not mutate input objects by adding the final {@link Consumer} which would be
		 * given to the {@link MemoryManagementMonitor} instance
		 *
		 * @param gcEventConsumer the final {@link GCEvent} consumer
		 *
		 * @return instance of {@link M3Builder} which may be used further to add more predicates for {@link GCEvent}s
		 */
		M3Builder then(Consumer<GCEvent> gcEventConsumer);
	}

	/**
	 * Terminal operation consumer for {@link MemoryUsageEvent}s
	 */
	public interface MemoryEventObserverStep {

		/**
		 * Add the {@link Consumer} for a particular observer defined above
		 *
		 * @param memoryEventConsumer {@link Consumer}
		 *
		 * @return the M3 Builder instance for further predicates
		 */
		M3Builder then(Consumer<MemoryUsageEvent> memoryEventConsumer);
	}

	public interface MemoryTrendObserverStep {

		/**
		 * Perform semi pure side effects like calling the logger in this dense {@link BiConsumer} of the
		 * current and the previous {@link MemoryUsageEvent} objects in time
		 *
		 * @param dualEventConsumer the consumer
		 *
		 * @return {@link M3Builder} object
		 */
		M3Builder then(BiConsumer<MemoryUsageEvent, MemoryUsageEvent> dualEventConsumer);
	}

}
