/*
 * Runs one queue processor message from start to finish. A QPExecutionContext times the run and
 * takes PAL snapshots. The pre-execution handlers then run, per-interaction thread state is
 * cleared, the configured activity is invoked through the config's API, and a custom lock timeout
 * parameter is checked. Any failure leaves run as a QueueProcessorException. The post-execution
 * handlers receive the context in the finally block on every path, after try-with-resources has
 * already closed it and computed its metrics.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.execution;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.QueueProcessorConstants;
import com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.configuration.QueueProcessorExecutionConfig;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ActivityTerminateException;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executor.PostExecutionHandler;
import com.lanritec.platform.executor.PreExecutionHandler;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorException;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorLockingException;

import java.util.Objects;

/**
 * Class for carrying out execution of a queue processor message.
 */
public class QPExecution {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper LOGGER = QueueProcessorConstants.getLogger();

    /**
     * Name of the parameter holding a custom lock timeout in minutes. It is looked up first on the
     * activity parameter page and then on the API parameter page.
     */
    static final String PZ_CUSTOM_LOCK_TIMEOUT_IN_MINS = "pzCustomLockTimeOutInMins";

    private final QueueProcessorExecutionConfig config;
    private final Iterable<PreExecutionHandler<QueueProcessorExecutionConfig>> preQPExecutionHandlers;
    private final Iterable<PostExecutionHandler<QPExecutionContext>> postQPExecutionHandlers;

    public QPExecution(QueueProcessorExecutionConfig config, Iterable<PreExecutionHandler<QueueProcessorExecutionConfig>> preQPExecutionHandlers,
                       Iterable<PostExecutionHandler<QPExecutionContext>> postQPExecutionHandlers) {
        // A null config fails here with a NullPointerException rather than later inside run.
        this.config = Objects.requireNonNull(config);
        // Both handler lists are snapshotted into Guava immutable lists. Later changes to the
        // caller's iterables have no effect, and null elements are rejected at construction.
        this.preQPExecutionHandlers = ImmutableList.copyOf(preQPExecutionHandlers);
        this.postQPExecutionHandlers = ImmutableList.copyOf(postQPExecutionHandlers);
    }

    /**
     * Perform message execution.
     */
    public void run() throws QueueProcessorException {
        logProcessingStarted();
        // The context is declared outside the try so the finally block can still pass it to post
        // handlers. Constructing it starts the stopwatch and takes the first PAL snapshot.
        QPExecutionContext context = new QPExecutionContext(config);
        // Java closes the resource before any catch or finally block runs, so the timer is stopped
        // and metrics are computed before post handlers read them.
        try (QPExecutionContext ctx = context) {
            runPreExecutionHandlers();
            clearThreadOnNewInteraction((IPRRequestor) config.getAPI().getRequestor());
            runActivity((IPRRequestor) config.getAPI().getRequestor());
            // This check runs only after the activity returned normally. A nonzero timeout throws,
            // so the next line is skipped and the context reports failure.
            checkLockTimeout();
            // Reached only when every earlier step succeeded; post handlers use this flag to
            // choose between success and failure metrics.
            ctx.setCompletedSuccessfully();
        } catch (ActivityTerminateException ate) {
            // A terminated activity is rethrown as a QueueProcessorException whose message names
            // the class, activity, processor and message id.
            throwAsQPException(ate);
        } catch (QueueProcessorException qpe) {
            throw qpe;
        } catch (Exception e) {
            // The root cause is unwrapped so a QueueProcessorException buried inside other
            // exceptions surfaces as itself. For example, a PRException wrapping one is replaced
            // by the inner exception, while any other failure is wrapped together with the outer
            // exception's message.
            Throwable cause = Throwables.getRootCause(e);
            throw (cause instanceof QueueProcessorException ? (QueueProcessorException) cause : new QueueProcessorException(e.getMessage(), e));
        } finally {
            // Runs on success and on every failure path, always with the closed context.
            runPostExecutionHandlers(context);
        }

    }

    /**
     * Handlers run in the order given; the first one that throws stops the rest and the activity
     * is never invoked.
     */
    private void runPreExecutionHandlers() throws PRException {
        for (PreExecutionHandler<QueueProcessorExecutionConfig> handler : preQPExecutionHandlers) {
            handler.beforeExecution(config);
        }
    }

    private void clearThreadOnNewInteraction(IPRRequestor requestor) {
        PRThread thread = requestor.getThread();
        // Only an IPRThread supports clearOnNewInteraction; other thread types, and a null thread,
        // are skipped.
        if (thread instanceof IPRThread)
            ((IPRThread) thread).clearOnNewInteraction();
    }

    private void cleanupCachedRules(IPRRequestor requestor) {
        if (requestor.getThread() != null)
            requestor.getThread().resetRuleImpl();
    }

    private void runActivity(IPRRequestor requestor) {
        try {
            logExecutingActivity();
            // The activity parameter page is optional and is passed as null when absent.
            config.getAPI().doActivity(config.createActivityDescription(), config.getContextPageForExecution(), config.getActivityParameterPage().orElse(null));
        } finally {
            // Runs in finally so cached rules on the thread are reset even when the activity
            // throws.
            cleanupCachedRules(requestor);
        }
    }

    private void checkLockTimeout() throws QueueProcessorLockingException {
        // The activity parameter page wins only if it actually contains the key; otherwise the
        // value comes from the API parameter page.
        Integer lockTimeout = config
                .getActivityParameterPage()
                .filter(params -> params.containsKey(PZ_CUSTOM_LOCK_TIMEOUT_IN_MINS))
                .map(params -> params.getAsInteger(PZ_CUSTOM_LOCK_TIMEOUT_IN_MINS)).orElseGet(() -> config.getAPI().getParameterPage().getAsInteger(PZ_CUSTOM_LOCK_TIMEOUT_IN_MINS));
        // Zero means no custom lock failure. Any other value, for example 5, writes "5" to
        // pzAcquireLockTimeout on the context page and throws a locking exception whose message
        // ends with "lock timeout of 5".
        if (lockTimeout != 0) {
            config.getContextPage().putString("pzAcquireLockTimeout", String.valueOf(lockTimeout));
            throw new QueueProcessorLockingException(
                    String.format("Custom lock failure for [QueueProcessor : %s] [MessageID : %s] with lock timeout of %s ",
                            config.getProcessorName(), config.getMessageId(), lockTimeout));
        }
    }

    private void runPostExecutionHandlers(QPExecutionContext context) {
        // Each post handler is called in list order with the same context.
        postQPExecutionHandlers.forEach(postQPExecutionHandler -> postQPExecutionHandler.afterExecution(context));
    }

    private void logExecutingActivity() {
        LOGGER.debug("[QueueProcessor:%s] [MessageID : %s] Executing activity [%s.%s]", config.getProcessorName(), config.getMessageId(), config.getClassName(),
                config.getActivityName());
    }

    /**
     * Never returns normally; it always throws, keeping the terminate exception as the cause.
     */
    private void throwAsQPException(ActivityTerminateException ate) throws QueueProcessorException {
        throw new QueueProcessorException(String.format(
                "Execution of activity %s %s was terminated for QueueProcessor %s message %s",
                config.getClassName(), config.getActivityName(), config.getProcessorName(), config.getMessageId()), ate);
    }

    private void logProcessingStarted() {
        LOGGER.debug("[QueueProcessor:%s] [MessageID : %s] Started processing.", config.getProcessorName(), config.getMessageId());
    }
}
