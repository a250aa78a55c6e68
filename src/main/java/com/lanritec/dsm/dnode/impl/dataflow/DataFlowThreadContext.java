/*
 * Tracks which data flow contexts are running on which threads of this node, and lets management
 * code inspect, stop and health-check them. Each context is pushed onto the stack of the thread
 * that builds it. close() must run on that same thread and pops the top of its stack, so nested
 * contexts close in reverse order of building. Helper threads started through submitInput are
 * recorded in the context and renamed with its partitions, but they get no stack entry. Static
 * methods walk a snapshot of all stacks to count, stop or wait for runs, and a periodic stale
 * check compares each context's last touch time with its timeouts and can clear a node-wide health
 * flag.
 */
package com.lanritec.dsm.dnode.impl.dataflow;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.collect.FluentIterable;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.Uninterruptibles;
import com.lanritec.dsm.dnode.api.dataflow.DataFlow;
import com.lanritec.dsm.dnode.api.dataflow.DataFlowMetrics;
import com.lanritec.dsm.dnode.api.dataflow.ResilienceStrategy;
import com.lanritec.dsm.dnode.api.dataset.operation.features.PartitioningFeature;
import com.lanritec.dsm.dnode.api.metrics.JobStatus;
import com.lanritec.dsm.dnode.impl.prpc.PrpcExecutors;
import com.lanritec.dsm.dnode.impl.prpc.PrpcThreadFactory;
import com.lanritec.dsm.dnode.util.ClipboardPageAdapter;
import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.time.Clock;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.concurrent.NotThreadSafe;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Object holding information about the context needed to control flows. As we use Public API we have to use {@link
 * PublicAPI} thus it has to be associated with a specific {@link Thread}. THIS OBJECT IS NOT THREAD SAFE.
 *
 */
@NotThreadSafe
public class DataFlowThreadContext implements AutoCloseable {

  private static final Logger log = LoggerFactory.getLogger(DataFlowThreadContext.class);

  /**
   * Stack of active contexts per thread. We're using Dequeue instead of stack as Stack itself is already
   * synchronized, it also does not implement proper iterator.
   * <p>
   * Empty stacks are removed from the map.
   */
  private static final ConcurrentMap<Thread, Deque<DataFlowThreadContext>> contexts = new ConcurrentHashMap<>();

  /**
   * Receives stale marks and supplies the partition info used in thread names; build() creates a
   * NoRecovery instance when none is given.
   */
  private final ResilienceStrategy<ClipboardPage> resilienceStrategy;

  /**
   * Threads associated with this context. The first one is the thread where the job runs. These can be a lot
   * more then the content of {@link DataFlowThreadContext#contexts} as they may be short living, etc.
   */
  private final CopyOnWriteArrayList<Thread> associatedThreads;

  private final DataFlow dataFlow;
  /**
   * At some points in the data flow we may need public api. Instead of changing dozens of methods here, we're supplying the API
   * differently.
   */
  private final Supplier<PublicAPI> publicAPISupplier;

  /**
   * Source of the run id used by the stop and active-thread queries, as opposed to runId below,
   * which the stale-count and local-run queries use.
   */
  private final RunConfiguration runConfig;

  /**
   * Run id set on the builder; it may be null or blank, and then getAllLocalRuns and
   * stopAllLocalRuns do not collect the context. It is also the correlation id for input threads.
   */
  private final String runId;
  /**
   * Milliseconds of inactivity after which isStale reports true; defaults to five minutes (300000
   * ms).
   */
  private final long staleThreadTimeout;
  /**
   * Milliseconds of inactivity after which a stale context marks the whole node unhealthy;
   * defaults to fifteen minutes (900000 ms). It is only checked once a context is already stale,
   * so a value below the stale timeout acts like the stale timeout.
   */
  private final long staleThreadHealthCheckTimeoutMillis;

  /**
   * Thread that built the context: the only thread whose stack holds it and the only one allowed
   * to close it.
   */
  private final Thread originatorThread;
  private final Clock clock;
  /**
   * Clock time in ms of the last progress report via touchLastUpdateTime; starts at construction
   * time.
   */
  private long lastUpdateTime;
  /**
   * Shared by all contexts on this node; the shown code only ever sets it to false, inside
   * performStaleThreadCheck.
   */
  private static final AtomicBoolean isHealthy = new AtomicBoolean(true);


  private DataFlowThreadContext(DataFlowThreadContextBuilder builder) {
    this.resilienceStrategy = builder.resilienceStrategy;
    associatedThreads = new CopyOnWriteArrayList<>();
    this.dataFlow = builder.dataFlow;
    this.publicAPISupplier = builder.publicApiSupplier;
    this.runConfig = builder.runConfig;
    this.runId = builder.runId;
    this.staleThreadTimeout = builder.staleThreadTimeout;
    this.staleThreadHealthCheckTimeoutMillis = builder.nodeHealthTimeout;
    this.originatorThread = builder.thread;
    this.clock = builder.clock;
    // Starting the inactivity clock at construction means a flow that never calls
    // touchLastUpdateTime becomes stale staleThreadTimeout ms after build.
    this.lastUpdateTime = clock.millis();

    // Associating first makes the originator entry 0 of associatedThreads, which
    // getProcessingThread reports, and renames it with the selected partitions.
    associate(originatorThread);
    putContext(originatorThread, this);//Only the originator thread gets this context on its stack
  }

  /**
   * Checks every context and marks those exceeding the stale timeout as stale. If one of them has been inactive longer
   * than the health check timeout, the node is marked as unhealthy.
   *
   * @param tools publicAPI
   */
  public static void performStaleThreadCheck(PublicAPI tools) {
    // Any exception, for instance from a strategy's markStale, is logged and ends this pass; the
    // remaining contexts wait for the next call.
    try {
      for (DataFlowThreadContext context : getAllContexts()) {
        if (context.isStale()) {
          context.getResilienceStrategy()
              .markStale(tools, new DataFlowStaleThreadException(context.getProcessingThread()));

          // Example with the defaults: a flow untouched for 16 minutes is stale (over 5) and also
          // past 15, so the node turns unhealthy; at 10 minutes it is only marked stale.
          if (context.getTimeInactive() > context.staleThreadHealthCheckTimeoutMillis) {
            isHealthy.set(false);
          }
        }
      }
    } catch (Exception e) {
      log.warn("Unable to perform data flow stale thread check", e);
    }
  }

  /**
   * Matches on the builder's runId, not the RunConfiguration's run id; a null runId argument
   * matches nothing.
   */
  public static long getNumberOfStaleThreadsForRun(String runId) {
    return getAllContexts().stream()
        .filter(context -> context.runId != null && context.runId.equals(runId))
        .filter(DataFlowThreadContext::isStale)
        .count();
  }

  /**
   * Whether all local threads managed by the data flow are healthy. A thread can be unhealthy if it stopped doing work.
   */
  public static boolean isHealthy() {
    return isHealthy.get();
  }

  /**
   * Returns the innermost context of the current thread, if there is one.
   */
  public static Optional<DataFlowThreadContext> get() {
    return get(Thread.currentThread());
  }

  public static Optional<DataFlowThreadContext> get(Thread thread) {
    // peek returns the most recently pushed context, so a nested context shadows outer ones until
    // it is closed.
    Deque<DataFlowThreadContext> contextStack = contexts.get(thread);
    return contextStack == null || contextStack.isEmpty() ?
        Optional.<DataFlowThreadContext>absent() :
        Optional.of(contextStack.peek());
  }

  /**
   * Meant for unit test only. Closes every context still open on the current thread.
   */
  @VisibleForTesting
  public static void clearAllLocalContexts() throws Exception {
    // Every entry on this thread's stack was built here, so each close passes its thread check and
    // pops one entry; the loop ends once the stack is emptied and removed.
    while (get().isPresent()) {
      Optional<DataFlowThreadContext> threadContext = get();
      if (threadContext.isPresent()) {
        log.error("There was still an alive thread context present");
        threadContext.get().close();
      }
    }

  }

  public static DataFlowThreadContextBuilder builder() {
    return new DataFlowThreadContextBuilder();
  }

  /**
   * For mgmt and recovery.
   */
  public ResilienceStrategy<ClipboardPage> getResilienceStrategy() {
    return resilienceStrategy;
  }

  /**
   * Removes this context from the originator thread's stack and drops all associated threads. Must be called from
   * originator's thread
   */
  @Override
  public void close() throws Exception {
    // Throws IllegalStateException when called from any thread other than the one that built the
    // context.
    Preconditions.checkState(Thread.currentThread() == originatorThread,
        "The method close() must be called from the same thread the object was created on");
    // Pops the top of the originator's stack, which is this context only when inner contexts were
    // closed first.
    removeOriginatorThreadFromStack();
    associatedThreads.clear();
  }

  /**
   * Snapshot of the contexts of all threads.
   */
  static List<DataFlowThreadContext> getAllContexts() {
    // Copies into a list so callers iterate a fixed view while other threads push and pop. Within
    // each stack the order is innermost first.
    return FluentIterable.from(contexts.values())
        .filter(stack -> !stack.isEmpty())
        .transformAndConcat(stack -> stack).toList();
  }

  private Deque<DataFlowThreadContext> getOrCreateStack(Thread thread) {
    // computeIfAbsent makes creation atomic, so two pushes never install separate deques for one
    // thread.
    return contexts.computeIfAbsent(thread, t -> new ConcurrentLinkedDeque<>());
  }

  private void putContext(Thread thread, DataFlowThreadContext context) {
    Deque<DataFlowThreadContext> contextStack = getOrCreateStack(thread);
    contextStack.push(context);
  }

  private void removeOriginatorThreadFromStack() {
    Deque<DataFlowThreadContext> contextStack = contexts.get(originatorThread);
    if (contextStack == null || contextStack.isEmpty()) {
      return;
    }
    contextStack.pop();

    // Removing the emptied deque keeps the map from holding entries for threads that have finished
    // their flows.
    if (contextStack.isEmpty()) {
      contexts.remove(originatorThread);
    }
  }

  public Thread getProcessingThread() {
    // Null only after close() has cleared the list; otherwise the originator, because helper
    // threads are appended after it.
    return associatedThreads.isEmpty() ? null : associatedThreads.get(0);
  }

  public DataFlow getDataFlow() {
    return dataFlow;
  }

  public boolean markedAsRunning(PublicAPI tools) {
    return resilienceStrategy.isRunning(tools);
  }

  public long getLastUpdateTime() {
    return lastUpdateTime;
  }

  public RunConfiguration getRunConfiguration() {
    return runConfig;
  }

  public void touchLastUpdateTime() {
    // Flows call this as they make progress; each call resets getTimeInactive to zero and so
    // clears the stale state.
    this.lastUpdateTime = clock.millis();
  }

  /**
   * Submitting an input job. The goal is to handle the current job in the DS shape with one thread while performing input in a different
   * one.
   */
  public void submitInput(final PrpcRunnable<Void> runnable) {
    // Example: from a thread in group "main", the helper thread gets the prefix "main_Input".
    String threadPrefix = Thread.currentThread().getThreadGroup().getName() + "_Input";
    final ListeningExecutorService service;
    // If the caller has no platform thread, a plain single-thread executor is used; otherwise the
    // helper inherits the caller's user and access group.
    if (ThreadContainer.get() == null) {
      service = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
    } else {
      service = PrpcExecutors
          .newSingleThreadExecutor(PrpcThreadFactory.getUserForCurrentThread(), PrpcThreadFactory.getAccessGroupForCurrentThread(),
              threadPrefix);
    }

    try {
      service.submit(() -> {
        // The supplier is called on the helper thread, not on the caller.
        PegaAPI tools = (PegaAPI) publicAPISupplier.get();
        tools.getRequestor().setCorrelationId(runId);
        // Inference is switched off while inputs are produced, and the previous setting is
        // restored in finally, even when the runnable throws.
        boolean inferenceEngineActive = tools.setInferenceEngineActive(false);
        // While the runnable runs, the helper thread is listed in associatedThreads and renamed
        // with the partitions; the returned closeable removes it from the list again.
        try (AutoCloseable ignored = associate(Thread.currentThread())) {
          runnable.execute(tools);
        } catch (Exception e) {
          // Failures are only logged; the future is discarded, so nothing reaches the caller.
          log.error("Unexpected exception while producing inputs", e);
        } finally {
          tools.setInferenceEngineActive(inferenceEngineActive);
        }
        tools.getRequestor().resetCorrelationId();
      });
    } finally {
      // shutdown lets the one submitted task finish but does not wait for it, so submitInput
      // returns while input may still be produced.
      service.shutdown();
    }
  }

  public boolean isStale() {
    DataFlowMetrics metric = getDataFlow().getMetrics();
    // Flows without metrics or status, in an end state, or paused are never stale, however long
    // they sit idle.
    if (metric != null && metric.getStatus() != null && !metric.getStatus().isEndState() && metric.getStatus() != JobStatus.PAUSED) {

      // The comparison is strictly greater: with the 300000 ms default, exactly 300000 ms idle is
      // not stale and 300001 ms is.
      return getTimeInactive() > staleThreadTimeout;
    }
    return false;
  }

  /**
   * How long the flow didn't do anything This can happen when a thread is stuck/unresponsive
   */
  public long getTimeInactive() {
    return clock.millis() - getLastUpdateTime();
  }

  /**
   * Appending keeps the originator first. The same thread added twice appears twice, and each
   * remove takes out one occurrence.
   */
  private AutoCloseable associate(final Thread thread) {
    associatedThreads.add(thread);
    updateThreadName(thread, getPartitionsAsString());
    return new AutoCloseable() {
      @Override
      public void close() throws Exception {
        unassociate(thread);
      }
    };
  }

  private void unassociate(Thread thread) {
    associatedThreads.remove(thread);
  }

  /**
   * Stops the resumable flows matched by the filter, then blocks until no matching context with
   * one of the collected run ids remains, polling every 500 ms. Non-resumable flows are not
   * stopped but are still waited for. Contexts with a blank runId are neither collected nor waited
   * for. Returns the collected run ids.
   */
  public static Set<String> stopAllLocalRuns(PublicAPI tools, Predicate<DataFlowThreadContext> filter) {
    final Set<String> activeRuns = new HashSet<>();
    for (DataFlowThreadContext context : getAllContexts()) {
      if (filter.apply(context)) {
        if (context.getDataFlow().isResumable()) {
          log.info("Force pause for " + context.getProcessingThread());
          context.getDataFlow().stop(tools);
        } else {
          log.info("Ignoring " + context.getProcessingThread() + ". Will wait until it finishes.");
        }

        if (StringUtils.isNotBlank(context.runId)) {
          activeRuns.add(context.runId);
        }
      }
    }

    log.info("Waiting for affected local runs to finish");
    // sleepUninterruptibly sets the interrupt flag again after sleeping, so an interrupt ends the
    // wait at the next check, and the method still returns the run ids.
    while (affectedRunsExist(activeRuns, filter) && !Thread.currentThread().isInterrupted()) {
      Uninterruptibles.sleepUninterruptibly(500, TimeUnit.MILLISECONDS);
    }
    log.info("All affected local runs finished");
    return activeRuns;
  }

  /**
   * Returns runIds that are managed by this cluster node and match the given predicate
   */
  public static Set<String> getAllLocalRuns(Predicate<DataFlowThreadContext> filter) {
    final Set<String> activeRuns = new HashSet<>();
    for (DataFlowThreadContext context : getAllContexts()) {
      if (StringUtils.isNotBlank(context.runId) && filter.apply(context)) {
        activeRuns.add(context.runId);
      }
    }
    return activeRuns;
  }

  private static boolean affectedRunsExist(Set<String> affectedRuns, Predicate<DataFlowThreadContext> filter) {
    // A context whose runId is null never matches, because the set holds only non-blank ids.
    return FluentIterable.from(getAllContexts()).anyMatch(context -> filter.apply(context) && affectedRuns.contains(context.runId));
  }

  /**
   * Blocks until no context with that RunConfiguration run id is left, polling every 500 ms, or
   * until the thread is interrupted.
   */
  public static void stopForRun(PublicAPI tools, String runId) {
    signalThreadsToStopForRun(tools, runId);
    while (activeThreadsForRunExist(runId) && !Thread.currentThread().isInterrupted()) {
      Uninterruptibles.sleepUninterruptibly(500, TimeUnit.MILLISECONDS);
    }
  }

  /**
   * runId must be non-null. Returns true only if no matching context remains right after the stop
   * calls; it does not wait for them to end.
   */
  public static boolean signalThreadsToStopForRun(PublicAPI tools, String runId) {
    for (DataFlowThreadContext context : getAllContexts()) {
      if (context.getRunConfiguration() != null && runId.equals(context.getRunConfiguration().getRunId())) {
        context.getDataFlow().stop(tools);
      }
    }
    return !activeThreadsForRunExist(runId);
  }

  public static boolean activeThreadsForRunExist(String runId) {
    return FluentIterable.from(getAllContexts()).anyMatch(new ThreadWithRunId(runId));
  }

  public static int getNumberOfActiveThreadsForRun(String runId) {
    ThreadWithRunId threadWithRunIdFilter = new ThreadWithRunId(runId);
    return (int) getAllContexts().stream().filter(threadWithRunIdFilter::apply).count();
  }

  /**
   * Example: "Worker-1, Partitions=[1]" with "[2,3]" becomes "Worker-1, Partitions=[2,3]", and
   * "Worker-1" becomes the same. Everything from the first marker onward is replaced, and a blank
   * partitions string leaves the name unchanged.
   */
  void updateThreadName(Thread thread, String partitions) {
    if (StringUtils.isNotBlank(partitions)) {
      String threadName = thread.getName();
      int removeFrom = threadName.indexOf(", Partitions=");
      if (removeFrom > -1) {
        threadName = threadName.substring(0, removeFrom) + ", Partitions=" + partitions;
      } else {
        threadName = threadName + ", Partitions=" + partitions;
      }
      log.debug("Update thread name from: {} to: {}", thread.getName(), threadName);
      thread.setName(threadName);
    }
  }

  /**
   * Selected partitions with string forms "1" and "2" give "[1,2]". An empty selection gives "[]",
   * which is not blank and so still renames the thread; no partitioning feature gives "" and no
   * rename.
   */
  private String getPartitionsAsString() {
    PartitioningFeature<ClipboardPage> feature = resilienceStrategy.getPartitioningFeature();
    if (feature != null) {
      return feature.getSelectedPartitions().stream()
          .map(p -> p.asString())
          .collect(Collectors.joining(",", "[", "]"));
    }
    return "";
  }

  /**
   * Matches contexts by their RunConfiguration's run id; a null runId argument throws
   * NullPointerException for any context that has a configuration.
   */
  private static class ThreadWithRunId implements Predicate<DataFlowThreadContext> {

    private final String runId;

    ThreadWithRunId(String runId) {
      this.runId = runId;
    }

    @Override
    public boolean apply(DataFlowThreadContext input) {
      return input.getRunConfiguration() != null && runId.equals(input.getRunConfiguration().getRunId());
    }
  }

  private static class PublicApiSupplier implements Supplier<PublicAPI> {

    static final PublicApiSupplier INSTANCE = new PublicApiSupplier();

    @Override
    public PublicAPI get() {
      // Throws NullPointerException with this message when the calling thread has no platform
      // thread, so the default build() and submitInput depend on the thread they run on.
      PRThread thread = Preconditions.checkNotNull(ThreadContainer.get(), "There is no valid prpc thread available");
      return ClipboardPageAdapter.executable((PegaAPI) thread.getPublicAPI());
    }
  }

  public static class DataFlowThreadContextBuilder {

    private ResilienceStrategy<ClipboardPage> resilienceStrategy;
    private DataFlow dataFlow;
    private Thread thread;
    /**
     * The default supplier reads the API from the calling thread's container on every get().
     */
    private Supplier<PublicAPI> publicApiSupplier = PublicApiSupplier.INSTANCE;
    private RunConfiguration runConfig;
    private String runId;
    /**
     * Both timeouts are stored in milliseconds; their setters take an int amount and a unit.
     */
    private long staleThreadTimeout = TimeUnit.MINUTES.toMillis(5);
    private long nodeHealthTimeout = TimeUnit.MINUTES.toMillis(15);
    private Clock clock = Clock.systemUTC();

    private DataFlowThreadContextBuilder() {
    }

    public DataFlowThreadContextBuilder withResilienceStrategy(ResilienceStrategy<ClipboardPage> resilienceStrategy) {
      this.resilienceStrategy = resilienceStrategy;
      return this;
    }

    public DataFlowThreadContextBuilder withDataFlow(DataFlow dataFlow) {
      this.dataFlow = dataFlow;
      return this;
    }

    public DataFlowThreadContextBuilder withPublicAPISupplier(Supplier<PublicAPI> supplier) {
      this.publicApiSupplier = supplier;
      return this;
    }

    public DataFlowThreadContextBuilder withRunConfig(RunConfiguration config) {
      this.runConfig = config;
      return this;
    }

    public DataFlowThreadContextBuilder withRunId(String runId) {
      this.runId = runId;
      return this;
    }

    public DataFlowThreadContextBuilder withStaleThreadTimeout(int staleThreadTimeout, TimeUnit timeUnit) {
      this.staleThreadTimeout = timeUnit.toMillis(staleThreadTimeout);
      return this;
    }

    public DataFlowThreadContextBuilder withNodeHealthTimeout(int nodeHealthTimeout, TimeUnit timeUnit) {
      this.nodeHealthTimeout = timeUnit.toMillis(nodeHealthTimeout);
      return this;
    }

    public DataFlowThreadContextBuilder withClock(Clock clock) {
      this.clock = clock;
      return this;
    }

    public DataFlowThreadContext build() {
      // No setter for thread exists here, so the context is always bound to the thread calling
      // build().
      if (thread == null) {
        thread = Thread.currentThread();
      }

      Preconditions.checkNotNull(publicApiSupplier, "PublicAPI supplier has to be set");

      // The default strategy is created eagerly and calls the supplier on the building thread;
      // with the default supplier, that thread needs a platform thread.
      if (resilienceStrategy == null) {
        resilienceStrategy = new NoRecovery(publicApiSupplier.get(), dataFlow, runConfig);
      }

      return new DataFlowThreadContext(this);
    }
  }
}
