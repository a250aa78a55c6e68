/*
 * Publishes requestor, job scheduler and queue processor monitoring events. Each notify method
 * opens an AutoClosableAPI for the given IPRThread, wraps the thread and the API's value in an
 * ExecutionContext, builds the matching event, passes it to a visitor built fresh for that call,
 * and returns the event. The per-call visitor always carries a PALPlatformEventObserver. It adds a
 * UsagePlatformEventObserver only when a PegaAPI can be obtained, and it always includes the
 * shared compound visitor that holds every externally subscribed visitor. Only
 * notifyRequestorInteraction also binds the event thread in ThreadContainer for the duration of
 * the call and restores the previous binding afterwards.
 */
package com.lanritec.belvarex.monitor.internal.observability;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.monitor.internal.observability.event.JobSchedulersMonitorEvent;
import com.lanritec.belvarex.monitor.internal.observability.event.ProcessingIssueEvent;
import com.lanritec.belvarex.monitor.internal.observability.event.QPExecTimeMetricsEvent;
import com.lanritec.belvarex.monitor.internal.observability.event.QPGeneralMetricsEvent;
import com.lanritec.belvarex.monitor.internal.observability.event.RequestorActivationEvent;
import com.lanritec.belvarex.monitor.internal.observability.event.RequestorInteractionEvent;
import com.lanritec.belvarex.monitor.internal.observability.event.RequestorPassivationEvent;
import com.lanritec.belvarex.monitor.internal.observability.pojo.ExecutionContext;
import com.lanritec.belvarex.monitor.internal.observability.pojo.JobSchedulerExecMetrics;
import com.lanritec.belvarex.monitor.internal.observability.pojo.JobSchedulersMonitorEventImpl;
import com.lanritec.belvarex.monitor.internal.observability.pojo.PassivationMetric;
import com.lanritec.belvarex.monitor.internal.observability.pojo.PassivationReason;
import com.lanritec.belvarex.monitor.internal.observability.pojo.ProcessingIssueEventImpl;
import com.lanritec.belvarex.monitor.internal.observability.pojo.QPExecTimeMetricsEventImpl;
import com.lanritec.belvarex.monitor.internal.observability.pojo.QPGeneralMetricsEventImpl;
import com.lanritec.belvarex.monitor.internal.observability.pojo.RequestorActivationEventImpl;
import com.lanritec.belvarex.monitor.internal.observability.pojo.RequestorInteractionEventImpl;
import com.lanritec.belvarex.monitor.internal.observability.pojo.RequestorPassivationEventImpl;
import com.lanritec.belvarex.monitor.internal.observability.visitor.CompoundPlatformEventVisitor;
import com.lanritec.belvarex.monitor.internal.observability.visitor.PlatformEventVisitor;
import com.lanritec.belvarex.monitor.internal.pal.PALPlatformEventObserver;
import com.lanritec.belvarex.monitor.internal.usagemetrics.UsagePlatformEventObserver;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.util.AutoClosableAPI;
import com.lanritec.belvarex.session.external.mgmt.util.AutoClosableAPIs;
import com.lanritec.platform.metrics.Metrics;

import java.util.Map;
import java.util.function.Function;

/**
 * A single-constant enum, so every caller shares one subscriber list through INSTANCE.
 */
public enum PlatformEvents {
    INSTANCE;

    /**
     * Holds the visitors added through subscribe. It is itself added to each per-call visitor, so
     * subscribers see every event from every notify method.
     */
    private final CompoundPlatformEventVisitor compoundPlatformEventVisitor =
            new CompoundPlatformEventVisitor();
    /**
     * Maps an IPRThread to an AutoClosableAPI using the session from PREngineProvider. Each notify
     * method closes what it gets through try-with-resources.
     */
    private final Function<IPRThread, AutoClosableAPI> autoClosableAPIs =
            new AutoClosableAPIs(PREngineProvider::getSession);

    public RequestorInteractionEvent notifyRequestorInteraction(IPRRequestor requestor, IPRThread thread) {
        // Remembers whatever thread is bound before the call, possibly null, so the finally block
        // can put it back.
        IPRThread currentThread = (IPRThread) ThreadContainer.get();
        try (AutoClosableAPI api = autoClosableAPIs.apply(thread)) {
            // Binds the event thread after the API has been opened, so the observers run with it
            // as the thread in ThreadContainer.
            swapThreadsIfNeeded(currentThread, thread);
            RequestorInteractionEvent event =
                    new RequestorInteractionEventImpl(requestor, new ExecutionContext(thread, api.get()));
            event.accept(createVisitor(api));
            return event;
        } finally {
            // Runs after the try-with-resources has already closed the API. It also runs when an
            // observer throws, so the caller's thread binding is restored on every exit path.
            restoreThreads(currentThread, thread);
        }
    }

    /**
     * Follows the same build-visit-return sequence as the interaction event, but leaves
     * ThreadContainer as the caller had it.
     */
    public RequestorPassivationEvent notifyRequestorPassivation(PassivationReason reason,
                                                                IPRRequestor requestor, IPRThread thread,
                                                                PassivationMetric metric) {
        try (AutoClosableAPI api = autoClosableAPIs.apply(thread)) {
            RequestorPassivationEvent event =
                    new RequestorPassivationEventImpl(reason, requestor, new ExecutionContext(thread, api.get()),
                            metric);
            event.accept(createVisitor(api));
            return event;
        }
    }

    public RequestorActivationEvent notifyRequestorActivation(IPRRequestor requestor, IPRThread thread,
                                                              PassivationMetric metric, Map<String, Object> nodeData) {
        try (AutoClosableAPI api = autoClosableAPIs.apply(thread)) {
            RequestorActivationEvent event =
                    new RequestorActivationEventImpl(requestor, new ExecutionContext(thread, api.get()),
                            metric, nodeData);
            event.accept(createVisitor(api));
            return event;
        }
    }

    public ProcessingIssueEvent notifyProcessingIssue(String pyMessage, Throwable throwable, IPRThread thread) {
        try (AutoClosableAPI api = autoClosableAPIs.apply(thread)) {
            ProcessingIssueEvent event =
                    new ProcessingIssueEventImpl(pyMessage, throwable, new ExecutionContext(thread, api.get()));
            event.accept(createVisitor(api));
            return event;
        }
    }

    public JobSchedulersMonitorEvent notifyJobSchedulerMonitor(IPRThread thread, JobSchedulerExecMetrics execMetrics) {
        try (AutoClosableAPI api = autoClosableAPIs.apply(thread)) {
            JobSchedulersMonitorEvent event =
                    new JobSchedulersMonitorEventImpl(new ExecutionContext(thread, api.get()), execMetrics);
            event.accept(createVisitor(api));
            return event;
        }
    }

    public QPExecTimeMetricsEvent notifyQPExecTimeMetrics(IPRThread thread, Metrics execMetrics) {
        try (AutoClosableAPI api = autoClosableAPIs.apply(thread)) {
            QPExecTimeMetricsEvent event =
                    new QPExecTimeMetricsEventImpl(new ExecutionContext(thread, api.get()), execMetrics);
            event.accept(createVisitor(api));
            return event;
        }
    }

    public QPGeneralMetricsEvent notifyQPGeneralMetrics(IPRThread thread, Metrics execMetrics) {
        try (AutoClosableAPI api = autoClosableAPIs.apply(thread)) {
            QPGeneralMetricsEvent event =
                    new QPGeneralMetricsEventImpl(new ExecutionContext(thread, api.get()), execMetrics);
            event.accept(createVisitor(api));
            return event;
        }
    }

    /**
     * True only for requestors whose type name is exactly BROWSER; a null type name yields false
     * rather than an exception.
     */
    public boolean isApplicable(IPRRequestor requestor) {
        return "BROWSER".equals(requestor.getTypeName());
    }

    /**
     * Adds to the shared compound visitor; the result is whatever that visitor's subscribe
     * reports.
     */
    public boolean subscribe(PlatformEventVisitor visitor) {
        return compoundPlatformEventVisitor.subscribe(visitor);
    }

    public boolean unsubscribe(PlatformEventVisitor visitor) {
        return compoundPlatformEventVisitor.unsubscribe(visitor);
    }

    /**
     * Builds a new compound visitor per event because the usage observer must hold the PegaAPI of
     * the API opened for that event.
     */
    private PlatformEventVisitor createVisitor(AutoClosableAPI autoClosableAPI) {
        CompoundPlatformEventVisitor visitor = new CompoundPlatformEventVisitor();
        visitor.subscribe(new PALPlatformEventObserver());
        // When the API offers no PegaAPI, usage metrics are skipped, and only the PAL observer and
        // the shared subscribers receive the event.
        autoClosableAPI.get(PegaAPI.class)
                .ifPresent(pegaAPI -> visitor.subscribe(new UsagePlatformEventObserver(() -> pegaAPI)));
        // Added last, after the built-in observers.
        visitor.subscribe(compoundPlatformEventVisitor);
        return visitor;
    }

    /**
     * Example: the caller had thread A bound and the event used B, so B is swapped back to A. If
     * nothing was bound before, the container is cleared instead of being left holding B.
     */
    private void restoreThreads(IPRThread currentThread, IPRThread thread) {
        if (currentThread == null) {
            ThreadContainer.clear();
        } else {
            swapThreadsIfNeeded(thread, currentThread);
        }
    }

    /**
     * Compares references, so an equal but distinct thread object still triggers a clear and a
     * put.
     */
    private void swapThreadsIfNeeded(IPRThread currentThread, IPRThread desiredThread) {
        if (currentThread != desiredThread) {
            ThreadContainer.clear();
            ThreadContainer.put(desiredThread);
        }
    }

}
