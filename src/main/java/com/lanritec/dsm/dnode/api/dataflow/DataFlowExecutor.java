package com.lanritec.dsm.dnode.api.dataflow;

import com.google.common.base.Preconditions;
import com.google.common.io.Closer;
import com.lanritec.dsm.dnode.api.metrics.JobStatus;
import com.lanritec.dsm.dnode.api.stream.DataSubscriber;
import com.lanritec.dsm.dnode.impl.dataflow.DataFlowThreadContext;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.io.Closeable;
import java.io.IOException;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The callback executor which drives the callback methods onto the Data Flow subscribers.
 * The {@link DataSubscriber} callbacks are submitted as events and processed sequentially by
 * the thread running the event loop, so they are not invoked concurrently.
 */
interface DataFlowExecutor extends Closeable {

  /**
   * Asynchronously invokes the {@link DataSubscriber#onInit(PublicAPI)} callback.
   *
   * @param dataSubscriber the callback recipient
   */
  public void doOnInit(DataSubscriber<?> dataSubscriber);

  /**
   * Asynchronously invokes the {@link DataSubscriber#onNext} callback the given
   * {@link DataSubscriber}s.
   *
   * @param dataSubscribers the callback recipient
   * @param next the object to send
   * @param <T> the type specific to a Pega Data Flow subscriber
   */
  public <T> void doOnNext(List<DataSubscriber<T>> dataSubscribers, T next);

  /**
   * Asynchronously submits a flush event for processing.
   */
  public void doOnFlush();

  /**
   * Asynchronously handles an error for the given {@link DataSubscriber}.
   *
   * @param dataSubscriber the callback recipient
   * @param throwable the throwable to handle
   */
  public void doOnError(DataSubscriber<?> dataSubscriber, Throwable throwable);

  /**
   * Asynchronously invokes the {@link DataSubscriber#onCompleted(PublicAPI)} callback.
   *
   * @param dataSubscriber the callback recipient
   */
  public void doOnCompleted(DataSubscriber<?> dataSubscriber);

  /**
   * Adds a pulse listener which receives pulses from the event loop.
   *
   * @param pulseListener the listener to add
   */
  public void addPulseListener(PulseListener pulseListener);

  /**
   * Removes a pulse listener.
   *
   * @param pulseListener the listener to remove
   */
  public void removePulseListener(PulseListener pulseListener);

  /**
   * Adds a flush listener which is notified before each flush.
   *
   * @param flushListener the listener to add
   */
  public void addFlushListener(FlushListener flushListener);

  /**
   * Removes a flush listener.
   *
   * @param flushListener the listener to remove
   */
  public void removeFlushListener(FlushListener flushListener);

  /**
   * Add instance dependent closing item that will be called on close.
   * @param closeable the item to handle
   */
  public void registerCloseable(Closeable closeable);

  /**
   * Keeps the event loop running while more input is expected.
   *
   * @param inputExpected whether more input is expected
   */
  public void inputExpected(boolean inputExpected);

  /**
   * This implementation provides a {@link java.util.Deque} (single execution thread, single
   * dequeue, multiple enqueue) based execution mechanism for the corresponding (sequential)
   * {@link DataSubscriber} callbacks.
   */
  public class QueueBasedDataFlowExecutor implements DataFlowExecutor {

    private static final Logger log = LoggerFactory.getLogger(QueueBasedDataFlowExecutor.class);
    private static final int QUEUE_TIMEOUT = 5; // minutes
    private final DataFlowThreadContext threadContext;
    private final long maxPendingStoppedTime;
    private final DataSubscriber<DataFlowMetrics> metricsSubscriber;
    private final BlockingDeque<QueueEvent> inputQueue;
    private final Deque<QueueEvent> processingQueue;
    private final Set<PulseListener> pulseListeners;
    private final Set<FlushListener> flushListeners;
    private volatile Thread originatorThread;
    private volatile long shutdownTime;
    private final Closer closer;
    private final AtomicBoolean moreInputExpected;

    QueueBasedDataFlowExecutor(DataFlowThreadContext threadContext,
        DataSubscriber<DataFlowMetrics> metricsSubscriber) {
      // Defaults: an input queue of 100 events and one minute to finish pending work after
      // stopping.
      this(threadContext, metricsSubscriber, 100, TimeUnit.MINUTES.toMillis(1));
    }

    /**
     * Instantiates the queue based executor.
     *
     * @param threadContext the thread context the executing thread will be within
     * @param metricsSubscriber the metrics subscriber
     * @param maxInputQueueSize the maximum size of the backing input queue allowed
     * @param maxPendingStoppedTime the maximum time allowed to complete pending work once stopped
     */
    QueueBasedDataFlowExecutor(DataFlowThreadContext threadContext,
        DataSubscriber<DataFlowMetrics> metricsSubscriber, int maxInputQueueSize,
        long maxPendingStoppedTime) {
      this.threadContext = Preconditions.checkNotNull(
          threadContext, "There is no data flow thread execution context available");
      this.metricsSubscriber = metricsSubscriber;
      this.inputQueue = new LinkedBlockingDeque<>(maxInputQueueSize);
      this.processingQueue = new LinkedList<>();
      // Copy-on-write sets let other threads add or remove listeners while the loop is iterating
      // over them.
      this.pulseListeners = new CopyOnWriteArraySet<>();
      this.flushListeners = new CopyOnWriteArraySet<>();
      this.maxPendingStoppedTime = maxPendingStoppedTime;
      this.closer = Closer.create();
      this.moreInputExpected = new AtomicBoolean();
    }

    /**
     * Runs the event loop on the calling thread, which becomes the originator thread. Events are
     * consumed from the queues and processed one after another.
     *
     * @param tools the rules tools context used for issuing the callback to
     *     {@link DataSubscriber}s
     * @param eventLoopCallback the event loop callback
     */
    synchronized void runEventLoop(PublicAPI tools, EventLoopCallback eventLoopCallback) {
      originatorThread = Thread.currentThread();
      QueueEvent queueEvent;
      shutdownTime = 0L;
      DataFlowMetrics metrics = threadContext.getDataFlow().getMetrics();
      ResilienceStrategy<ClipboardPage> resilienceStrategy = threadContext.getResilienceStrategy();
      LoopState loopState = LoopState.INITIALIZING;

      // The inference engine is switched off for the loop and its earlier state is kept to restore
      // in the finally block.
      boolean activateIeOnExit = ((PegaAPI) tools).setInferenceEngineActive(false);
      try {
        if (metrics.getStatus() != JobStatus.NEW) {
          return;
        }

        eventLoopCallback.beforeLoop(tools);

        while (keepRunning()) {
          queueEvent = null;
          try {
            // Events queued by the loop thread itself are processed before any new input is taken.
            queueEvent = processingQueue.poll();

            switch (loopState) {
              case INITIALIZING:
                // Initialization is complete once the processing queue has been drained.
                if (null == queueEvent) {
                  loopState = LoopState.PROCESSING;
                  eventLoopCallback.initializationCompleted(tools);
                }
                break;
              case PROCESSING:
                // Once the processing queue is drained, flush if required, otherwise wait for
                // the next input event.
                if (null == queueEvent) {
                  if (resilienceStrategy.checkFlushRequired()) {
                    loopState = LoopState.FLUSHING;
                  } else {
                    metrics.finishedRecord();

                        // Input is only read when the processing queue is empty and no flush is
                        // due; the one-second wait bounds each idle iteration so status changes
                        // and pulses are still handled.
                        queueEvent = inputQueue.poll(1, TimeUnit.SECONDS);
                    if (null != queueEvent) {
                      metrics.startedProcessing();
                      metrics.startingRecord();
                    } else {
                      metrics.stoppedProcessing();
                    }
                  }
                }
                break;
              case FLUSHING:
                // Pending events are drained before flushing.
                if (queueEvent != null) {
                  loopState = LoopState.FORCEPULSE;
                  break;
                }
                onFlush(tools, metrics, resilienceStrategy);
                loopState = LoopState.PROCESSING;
                break;
              case FORCEPULSE:
                // Go back to flushing once the processing queue is drained.
                if (null == queueEvent) {
                  loopState = LoopState.FLUSHING;
                }
                break;
              default:
                break;
            }

            if (null != queueEvent) {
              queueEvent.process(tools);
            }

            switch (metrics.getStatus()) {
              case IN_PROGRESS:
                metricsSubscriber.onNext(tools, metrics);

                for (PulseListener pulseListener : pulseListeners) {
                  pulseListener.onPulse(tools, loopState == LoopState.FLUSHING);
                }
                break;
              case PAUSING:
              case STOPPING:
              case FAILED:
                // The shutdown time is set once, on the first iteration that sees a pausing,
                // stopping or failed status; it starts the grace period checked in keepRunning.
                if (shutdownTime == 0) {
                  shutdownTime = System.currentTimeMillis();
                  // Force a pulse once when shutting down.
                  for (PulseListener pulseListener : pulseListeners) {
                    pulseListener.onPulse(tools, true);
                  }
                  // After shutdown the loop drains the queue and then flushes once more through
                  // FORCEPULSE and FLUSHING.
                  loopState = LoopState.FORCEPULSE;
                }
                break;
              default:
                break;
            }

            // Dont want to call insideLoop during the initialization state as this should happen
            // only after the loop has been fully initialized.
            if (loopState != LoopState.INITIALIZING) eventLoopCallback.insideLoop(tools);

            threadContext.touchLastUpdateTime();
          } catch (Throwable t) {
            final String runId;
            if (null == threadContext.getRunConfiguration()) runId = "";
            else runId = threadContext.getRunConfiguration().getRunId();
            String errorMsg = String.format(
                "Unexpected error occurred during dataflow event processing on run [%s] with status [%s] in loopState [%s]", runId, metrics.getStatus(), loopState);
            if (null != queueEvent) {
              errorMsg += String.format(" while processing event: [%s]", queueEvent);
            }
            log.error(errorMsg, t);
            resilienceStrategy.fail(tools, t);
          }
        }
        // A final forced flush runs after the loop ends normally, but is skipped when the run was
        // not NEW on entry.
        onForceFlush(tools, metrics, resilienceStrategy);
      } finally {
        // Runs even on the early return, so execution is always marked as stopped and the
        // inference engine setting is restored.
        metrics.stoppedExecution();
        ((PegaAPI) tools).setInferenceEngineActive(activateIeOnExit);
      }
    }

    private boolean keepRunning() {

      // While more input is expected the loop never exits, whatever the status or the shutdown
      // time.
      if (moreInputExpected.get()) {
        return true;
      }

      // Continue to process until we are stopped (or metrics status is still NEW)
      // and we don't have any work left to do or shutdownTimeout has been exceeded.

      JobStatus status = threadContext.getDataFlow().getMetrics().getStatus();
      boolean stillProcessing = status == JobStatus.NEW || status == JobStatus.IN_PROGRESS
          || !processingQueue.isEmpty() || !inputQueue.isEmpty();

      // After shutdown, pending work gets at most maxPendingStoppedTime, one minute by default,
      // before the loop gives up.
      return stillProcessing &&
          (shutdownTime == 0 || System.currentTimeMillis() - shutdownTime < maxPendingStoppedTime);
    }

    private void onFlush(PublicAPI tools, DataFlowMetrics metrics,
        ResilienceStrategy<ClipboardPage> resilienceStrategy) {
      onFlush(tools, metrics, resilienceStrategy, false);
    }

    private void onForceFlush(PublicAPI tools, DataFlowMetrics metrics,
        ResilienceStrategy<ClipboardPage> resilienceStrategy) {
      onFlush(tools, metrics, resilienceStrategy, true);
    }

    private void onFlush(PublicAPI tools, DataFlowMetrics metrics,
        ResilienceStrategy<ClipboardPage> resilienceStrategy, boolean force) {
      onFlushListeners(tools);
      metrics.startedFlushing();
      if (force) {
        resilienceStrategy.forceFlush(tools);
      } else {
        resilienceStrategy.onFlush(tools);
      }
      metrics.stoppedFlushing();
    }

    private void onFlushListeners(PublicAPI tools) {
      for (FlushListener flushListener : flushListeners) {
        flushListener.onFlush(tools);
      }
    }

    @Override
    public void doOnInit(final DataSubscriber<?> dataSubscriber) {
      QueueEvent queueEvent = new QueueEvent() {
        @Override
        public void process(PublicAPI tools) {
          dataSubscriber.onInit(tools);
        }
      };
      // Init events go to the front, so they run ahead of already queued records.
      submitForProcessing(queueEvent, true);
    }

    @Override
    public <T> void doOnNext(final List<DataSubscriber<T>> dataSubscribers, final T next) {
      final Thread callingThread = Thread.currentThread();
      QueueEvent queueEvent = new QueueEvent() {
        @Override
        public void process(PublicAPI tools) {
          // A record submitted from another thread is handed to the resilience strategy before the
          // subscribers see it; records produced on the loop thread itself skip this step.
          if (originatorThread != callingThread && next instanceof ClipboardPage) {
            threadContext.getResilienceStrategy().onNext(tools, (ClipboardPage) next);
          }
          for (DataSubscriber<T> dataSubscriber : dataSubscribers) {
            dataSubscriber.onNext(tools, next);
          }
        }
      };
      submitForProcessing(queueEvent, false);
    }

    @Override
    public void doOnFlush() {
      submitForProcessing(new DataFlowExecutorQueueBasedDataFlowExecutorClosure3(this), false);
    }

    @Override
    public void doOnError(final DataSubscriber<?> dataSubscriber, Throwable throwable) {
        log.debug("Handling exception",throwable);
      // Errors are also queued at the front, ahead of pending records.
      submitForProcessing(new DataFlowExecutorQueueBasedDataFlowExecutorClosure4(this, throwable,
          (DataSubscriber) dataSubscriber), true);
    }

    @Override
    public void doOnCompleted(final DataSubscriber<?> dataSubscriber) {
      QueueEvent queueEvent = new QueueEvent() {
        @Override
        public void process(PublicAPI tools) {
          dataSubscriber.onCompleted(tools);
        }
      };
      submitForProcessing(queueEvent, false);
    }

    /**
     * Submits the callback for processing by the executing thread.
     * <p>
     * When this is called from the originator thread it is added directly to the processing queue,
     * otherwise it is offered to the bounded input queue, retrying until it is accepted.
     *
     * @param queueEvent the queueEvent to queue
     * @param addFirst indicates whether to add the event to the front or back
     */
    public void submitForProcessing(QueueEvent queueEvent, boolean addFirst) {
      // Only the loop thread touches the unsynchronized processing queue; every other thread goes
      // through the bounded input queue, which gives back-pressure when it is full.
      if (originatorThread == Thread.currentThread()) {
        if (addFirst) {
          processingQueue.addFirst(queueEvent);
        } else {
          processingQueue.add(queueEvent);
        }
      } else {
        try {
          boolean success = false;
          // The offer is retried until it succeeds, so a caller may block indefinitely while the
          // loop is not draining; each five-minute timeout only logs an error.
          while (!success) {
            if (addFirst)
              success = inputQueue.offerFirst(queueEvent, QUEUE_TIMEOUT, TimeUnit.MINUTES);
            else success = inputQueue.offer(queueEvent, QUEUE_TIMEOUT, TimeUnit.MINUTES);
            if (!success) {
              final String runId;
              if (null == threadContext.getRunConfiguration()) runId = "unknown";
              else runId = threadContext.getRunConfiguration().getRunId();
              log.error(
                  String.format("Unable to queue record for %d minutes for processing in data flow run [%s]. Retrying.", QUEUE_TIMEOUT, runId));
            }
          }
        } catch (InterruptedException e) {
          JobStatus status = threadContext.getDataFlow().getMetrics().getStatus();
          if (null != status && !status.isEndState()) {
            // Interrupted while queuing: move the run to the stopping state.
            threadContext.getDataFlow().getMetrics().statusStopping();
          }
          // Clears the interrupt flag, and the event is dropped; the run is moved to stopping
          // instead so the loop winds down.
          Thread.interrupted();
        }
      }
    }

    @Override
    public void inputExpected(boolean moreInputExpected) {
      this.moreInputExpected.set(moreInputExpected);
    }

    @Override
    public void addPulseListener(PulseListener pulseListener) {
      this.pulseListeners.add(pulseListener);
    }

    @Override
    public void removePulseListener(PulseListener pulseListener) {
      this.pulseListeners.remove(pulseListener);
    }

    @Override
    public void addFlushListener(FlushListener flushListener) {
      this.flushListeners.add(flushListener);
    }

    @Override
    public void removeFlushListener(FlushListener flushListener) {
      this.flushListeners.remove(flushListener);
    }

    @Override
    public void close() throws IOException {
      this.closer.close();
    }

    /**
     * Adds a closeable (resource) to be called on close.
     * 
     * @param closeable the resource to delegate to.
     */
    @Override
    public void registerCloseable(Closeable closeable) {
      closer.register(closeable);
    }

    // Lets events declared in other files notify the flush listeners.
    static void access$200(QueueBasedDataFlowExecutor executor, PublicAPI tools) {
      executor.onFlushListeners(tools);
    }

    /**
     * Callback interface which will be called at the appropriate junctions within the contextual
     * event loop execution.
     */
    interface EventLoopCallback {

      /**
       * Called before the DataFlow loop is executed.
       * 
       * @param tools the rules tools context
       */
      void beforeLoop(PublicAPI tools);

      /**
       * Called once initialization of the dataFlow is complete.
       * 
       * @param tools the rules tools context
       */
      void initializationCompleted(PublicAPI tools);

      /**
       * Called within the loop.
       * 
       * @param tools the rules tools context
       */
      void insideLoop(PublicAPI tools);
    }

    private static enum LoopState {
      INITIALIZING, PROCESSING, FORCEPULSE, FLUSHING;
    }
  }

  /**
   * Runs every callback at once on the calling thread, with the tools it was made with: for
   * executing a data flow within the caller's own request.
   */
  public class SynchronousDataFlowExecutor implements DataFlowExecutor {

    private final PublicAPI tools;
    private final Set<PulseListener> pulseListeners = new CopyOnWriteArraySet<>();
    private final Set<FlushListener> flushListeners = new CopyOnWriteArraySet<>();
    private final Closer closer = Closer.create();

    SynchronousDataFlowExecutor(PublicAPI tools) {
      this.tools = tools;
    }

    @Override
    public void doOnInit(DataSubscriber<?> dataSubscriber) {
      dataSubscriber.onInit(tools);
    }

    @Override
    public <T> void doOnNext(List<DataSubscriber<T>> dataSubscribers, T next) {
      for (DataSubscriber<T> dataSubscriber : dataSubscribers) {
        dataSubscriber.onNext(tools, next);
      }
    }

    @Override
    public void doOnFlush() {
      for (FlushListener flushListener : flushListeners) {
        flushListener.onFlush(tools);
      }
    }

    @Override
    public void doOnError(DataSubscriber<?> dataSubscriber, Throwable throwable) {
      dataSubscriber.onError(tools, throwable);
    }

    @Override
    public void doOnCompleted(DataSubscriber<?> dataSubscriber) {
      dataSubscriber.onCompleted(tools);
    }

    @Override
    public void addPulseListener(PulseListener pulseListener) {
      pulseListeners.add(pulseListener);
    }

    @Override
    public void removePulseListener(PulseListener pulseListener) {
      pulseListeners.remove(pulseListener);
    }

    @Override
    public void addFlushListener(FlushListener flushListener) {
      flushListeners.add(flushListener);
    }

    @Override
    public void removeFlushListener(FlushListener flushListener) {
      flushListeners.remove(flushListener);
    }

    @Override
    public void registerCloseable(Closeable closeable) {
      closer.register(closeable);
    }

    /**
     * Nothing waits for input here: the input is read on the calling thread.
     */
    @Override
    public void inputExpected(boolean inputExpected) {
    }

    @Override
    public void close() throws IOException {
      closer.close();
    }
  }

  /**
   * Queues the callbacks and runs them on the calling thread when its event loop is run, until
   * none are left (a callback may queue more): for previews, where stages feed one another through
   * the queue.
   */
  public class SynchronousQueueDataFlowExecutor implements DataFlowExecutor {

    private final PublicAPI tools;
    private final DataFlowThreadContext threadContext;
    private final Deque<QueueEvent> queue = new LinkedList<>();
    private final Set<PulseListener> pulseListeners = new CopyOnWriteArraySet<>();
    private final Set<FlushListener> flushListeners = new CopyOnWriteArraySet<>();
    private final Closer closer = Closer.create();

    SynchronousQueueDataFlowExecutor(PublicAPI tools, DataFlowThreadContext threadContext) {
      this.tools = tools;
      this.threadContext = threadContext;
    }

    /**
     * Runs the queued callbacks in order, initializations and errors first, then tells the flush
     * listeners once.
     */
    void runEventLoop(PublicAPI tools) {
      QueueEvent event;
      while ((event = queue.poll()) != null) {
        event.process(tools);
      }
      doOnFlushNow(tools);
    }

    private void doOnFlushNow(PublicAPI tools) {
      for (FlushListener flushListener : flushListeners) {
        flushListener.onFlush(tools);
      }
    }

    @Override
    public void doOnInit(final DataSubscriber<?> dataSubscriber) {
      queue.addFirst(tools -> dataSubscriber.onInit(tools));
    }

    @Override
    public <T> void doOnNext(final List<DataSubscriber<T>> dataSubscribers, final T next) {
      queue.add(tools -> {
        for (DataSubscriber<T> dataSubscriber : dataSubscribers) {
          dataSubscriber.onNext(tools, next);
        }
      });
    }

    @Override
    public void doOnFlush() {
      queue.add(this::doOnFlushNow);
    }

    @Override
    public void doOnError(final DataSubscriber<?> dataSubscriber, final Throwable throwable) {
      queue.addFirst(tools -> dataSubscriber.onError(tools, throwable));
    }

    @Override
    public void doOnCompleted(final DataSubscriber<?> dataSubscriber) {
      queue.add(tools -> dataSubscriber.onCompleted(tools));
    }

    @Override
    public void addPulseListener(PulseListener pulseListener) {
      pulseListeners.add(pulseListener);
    }

    @Override
    public void removePulseListener(PulseListener pulseListener) {
      pulseListeners.remove(pulseListener);
    }

    @Override
    public void addFlushListener(FlushListener flushListener) {
      flushListeners.add(flushListener);
    }

    @Override
    public void removeFlushListener(FlushListener flushListener) {
      flushListeners.remove(flushListener);
    }

    @Override
    public void registerCloseable(Closeable closeable) {
      closer.register(closeable);
    }

    @Override
    public void inputExpected(boolean inputExpected) {
    }

    @Override
    public void close() throws IOException {
      closer.close();
    }
  }

  interface QueueEvent {

    void process(PublicAPI tools);
  }
}
