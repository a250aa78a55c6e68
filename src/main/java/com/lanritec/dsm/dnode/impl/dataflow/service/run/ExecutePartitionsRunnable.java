/*
 * Runs one processing thread's share of a data flow run as a Callable that yields a
 * ThreadExecutionResult. call enters a PRPC context through ServiceHelper, tags requests with the
 * run id, announces the thread as CREATED, may sleep, and then runs the ExecutionStrategy. It
 * turns the outcome, or any Throwable, into a result. Cleanup happens in a fixed nested order:
 * first the RECYCLED event and the correlation reset, then the ThreadCompletionHandler with the
 * result, and last, outside the PRPC context, the RunExecutionCallBackHandler. Instances come only
 * from newBuilder, whose build requires the three handlers.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.run;

import com.google.common.base.Preconditions;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.impl.dataflow.listener.DataFlowEventListener;
import com.lanritec.dsm.dnode.impl.dataflow.message.ProcessingThreadLifecycleMessage;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.task.strategy.DataFlowExecutionResult;
import com.lanritec.dsm.dnode.impl.dataflow.task.strategy.ExecutionStrategy;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutePartitionsRunnable implements Callable<ThreadExecutionResult> {
    private static final Logger log = LoggerFactory.getLogger(ExecutePartitionsRunnable.class);

    private final DataFlowRunConfig runConfig;
    private final RuntimeData.RunType runType;
    private final ExecutionStrategy executionStrategy;
    private final RunMetricsManager metricsManager;
    private final DataFlowEventListener eventListener;
    private final int threadId;
    private final int startupDelaySeconds;
    private final RunExecutionCallBackHandler runExecutionCallBackHandler;
    private final ThreadCompletionHandler threadCompletionHandler;

    /**
     * Copies the builder's fields; build has already checked the handlers, and threadId and
     * startupDelaySeconds are 0 unless set.
     */
    ExecutePartitionsRunnable(ExecutePartitionsRunnableBuilder builder) {
        this.runConfig = builder.runConfig;
        this.runType = builder.runType;
        this.executionStrategy = builder.executionStrategy;
        this.metricsManager = builder.metricsManager;
        this.eventListener = builder.eventListener;
        this.threadId = builder.threadId;
        this.startupDelaySeconds = builder.startupDelaySeconds;
        this.runExecutionCallBackHandler = builder.runExecutionCallBackHandler;
        this.threadCompletionHandler = builder.threadCompletionHandler;
    }

    @Override
    public ThreadExecutionResult call() {
        try {
            // executeInPrpcContext supplies the PublicAPI tools used for the whole execution and
            // returns whatever run returns.
            return ServiceHelper.executeInPrpcContext(new PrpcRunnable<ThreadExecutionResult>() {
                @Override
                public ThreadExecutionResult run(PublicAPI tools) {
                    // Remains null only if executeDataFlowWithPartitions throws, which can come
                    // only from its finally block because its body catches every Throwable; the
                    // completion handler then receives null.
                    ThreadExecutionResult result = null;
                    try {
                        result = executeDataFlowWithPartitions(tools);
                    } finally {
                        log.info("Running callback for run [{}] with result [{}]", runConfig.getRunId(), result);
                        // Runs while the PRPC context and its tools are still available, before
                        // the outer callback.
                        threadCompletionHandler.handle(tools, result);
                    }
                    return result;
                }
            });
        } finally {
            // Runs on every exit, including when executeInPrpcContext or the completion handler
            // throws, so each thread's end is reported.
            this.runExecutionCallBackHandler.onThreadCompletion();
        }
    }

    private ThreadExecutionResult executeDataFlowWithPartitions(PublicAPI tools) {
        try {
            // Tags requests from this thread with the run id; the finally block resets the tag so
            // it does not outlast this execution on the thread.
            tools.getRequestor().setCorrelationId(runConfig.getRunId());

            this.eventListener.handleEventAsync(new ProcessingThreadLifecycleMessage(runConfig.getRunId(),
                    Thread.currentThread().getName(),
                    ProcessingThreadLifecycleMessage.Event.CREATED));

            // The delay sits inside the try, so an interrupted sleep becomes a failure result
            // rather than an escaping exception.
            delayThread();

            // threadId is passed to the strategy unchanged together with the run's config and
            // metrics manager.
            DataFlowExecutionResult dataFlowExecutionResult = this.executionStrategy.executePartitions(tools,
                    runConfig,
                    metricsManager,
                    threadId);

            return ThreadExecutionResult.from(runConfig.getRunId(),
                    runConfig.getServiceInstanceName(),
                    runType,
                    dataFlowExecutionResult);

        } catch (Throwable t) {
            // Because Throwable is caught, errors from the listener, the sleep or the strategy all
            // become an initializationFailure result instead of propagating.
            log.error("Error occurred when processing run: [{}]", runConfig.getRunId(), t);
            return ThreadExecutionResult.from(runConfig.getRunId(),
                    runConfig.getServiceInstanceName(),
                    runType,
                    DataFlowExecutionResult.initializationFailure(t));
        } finally {
            // RECYCLED is sent on success and failure alike, even when sending CREATED was what
            // failed.
            this.eventListener.handleEventAsync(new ProcessingThreadLifecycleMessage(runConfig.getRunId(),
                    Thread.currentThread().getName(),
                    ProcessingThreadLifecycleMessage.Event.RECYCLED));

            tools.getRequestor().resetCorrelationId();
        }
    }

    private void delayThread() throws InterruptedException {
        // Zero means no delay; a negative value reaches sleep, which does nothing for non-positive
        // durations.
        if (startupDelaySeconds == 0) {
            return;
        }

        log.debug("Delaying execution of [{}] run by [{}]s", runConfig.getRunId(), startupDelaySeconds);
        TimeUnit.SECONDS.sleep(startupDelaySeconds);
    }

    /**
     * Takes the four values every runnable needs; the handlers, delay and threadId are then set
     * with the with* methods before build.
     */
    public static ExecutePartitionsRunnableBuilder newBuilder(DataFlowRunConfig runConfig,
                                                              RuntimeData.RunType runType,
                                                              ExecutionStrategy executionStrategy,
                                                              RunMetricsManager runMetricsManager) {
        return new ExecutePartitionsRunnableBuilder(runConfig, runType, executionStrategy, runMetricsManager);
    }

    /**
     * Required values are final; the others are set by with* methods that each return this for
     * chaining.
     */
    static final class ExecutePartitionsRunnableBuilder {
        private final DataFlowRunConfig runConfig;
        private final RuntimeData.RunType runType;
        private final ExecutionStrategy executionStrategy;
        private final RunMetricsManager metricsManager;
        private DataFlowEventListener eventListener;
        /**
         * Stays 0 when not set, which delayThread treats as no delay.
         */
        private int startupDelaySeconds;
        private int threadId;
        private RunExecutionCallBackHandler runExecutionCallBackHandler;
        private ThreadCompletionHandler threadCompletionHandler;

        private ExecutePartitionsRunnableBuilder(DataFlowRunConfig runConfig,
                                                 RuntimeData.RunType runType,
                                                 ExecutionStrategy executionStrategy,
                                                 RunMetricsManager runMetricsManager) {
            this.runConfig = runConfig;
            this.executionStrategy = executionStrategy;
            this.metricsManager = runMetricsManager;
            this.runType = runType;
        }

        public ExecutePartitionsRunnableBuilder withEventListener(DataFlowEventListener eventListener) {
            this.eventListener = eventListener;
            return this;
        }

        public ExecutePartitionsRunnableBuilder withStartupDelaySeconds(int startupDelaySeconds) {
            this.startupDelaySeconds = startupDelaySeconds;
            return this;
        }

        public ExecutePartitionsRunnableBuilder withThreadId(int threadId) {
            this.threadId = threadId;
            return this;
        }

        public ExecutePartitionsRunnableBuilder withThreadCallBack(RunExecutionCallBackHandler runExecutionCallBackHandler) {
            this.runExecutionCallBackHandler = runExecutionCallBackHandler;
            return this;
        }


        public ExecutePartitionsRunnableBuilder withThreadCompletionHandler(ThreadCompletionHandler threadCompletionHandler) {
            this.threadCompletionHandler = threadCompletionHandler;
            return this;
        }

        public ExecutePartitionsRunnable build() {
            // Fails with NullPointerException if any of the three handlers is missing. The
            // constructor arguments, the delay and threadId are not checked here.
            Preconditions.checkNotNull(runExecutionCallBackHandler, "Should have a run execution callback defined");
            Preconditions.checkNotNull(eventListener, "should have an event listener");
            Preconditions.checkNotNull(threadCompletionHandler, "should have a thread completion handler");

            return new ExecutePartitionsRunnable(this);
        }

    }
}
