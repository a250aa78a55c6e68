/*
 * Sends data flow and stage events to the tracer session watching the current requestor, gated by
 * two flags fixed at construction. Flow-level begin, end and fail events fire only when flow
 * tracing is on, and per-stage events only when component tracing is on. Every event passes
 * through buildEvent, which fills in the event name, the flow name as key, the parameter page and
 * a primary page adapted to the regular API, then through triggerEvent, which logs it. The nested
 * DoNothingTracer ignores every call and is what the factory returns when neither flag is set.
 */
package com.lanritec.dsm.dnode.impl.dataflow.tracer;

import com.lanritec.dsm.dnode.api.ExceptionWithInputRecord;
import com.lanritec.dsm.dnode.api.dataflow.DataFlow;
import com.lanritec.dsm.dnode.api.dataflow.DataFlowMetrics;
import com.lanritec.dsm.dnode.util.ClipboardPageAdapter;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.monitor.internal.tracer.TraceEvent;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataFlowRealTracer extends DataFlowTracer {

    static final Logger log = LoggerFactory.getLogger(DataFlowRealTracer.class);
    /**
     * Property names and unit suffix used in the optional page attached to the end event.
     */
    static final String EXECUTION_TIME = "TotalExecutionTime";
    static final String MILLIS = "millis";
    static final String METRICS = "Metrics";

    private final DataFlow dataFlow;
    private final String dataFlowName;
    /**
     * Flow-level events fire only when this is true.
     */
    private final boolean traceDF;
    /**
     * Stage-level events fire only when this is true.
     */
    private final boolean traceComponents;

    /**
     * Package-private; instances come from DataFlowTracer.instance, which creates one only when at
     * least one flag is true.
     */
    DataFlowRealTracer(DataFlow dataFlow, boolean traceDF, boolean traceComponents) {
        this.dataFlow = dataFlow;
        this.dataFlowName = dataFlow.getDataFlowKeys().getName();
        this.traceDF = traceDF;
        this.traceComponents = traceComponents;
    }

    @Override
    public void beginDataFlow(PublicAPI tools) {
        if (traceDF) {
            TraceEvent event = buildEvent(tools, getEventName(DATA_FLOW, EventType.Begin));
            triggerEvent(tools, event);
        }
    }

    @Override
    public void endDataFlow(PublicAPI tools) {
        // The end event carries elapsed time, for example "1234 millis", and the metrics JSON.
        // When the flow has no metrics, it still fires with an empty optional page and no elapsed
        // value.
        if (traceDF) {
            TraceEvent event = buildEvent(tools, getEventName(DATA_FLOW, EventType.End));
            DataFlowMetrics metrics = dataFlow.getMetrics();

            ParameterPage optionalPage = new ParameterPage();

            if (metrics != null) {
                optionalPage.put(EXECUTION_TIME, metrics.getTimer().getElapsedTime() + " " + MILLIS);
                optionalPage.put(METRICS, metrics.asJson(true));
                event.setElapsed(metrics.getTimer().getElapsedTime());
            }

            event.setOptionalProperties(optionalPage, "Data Flow Metrics");
            triggerEvent(tools, event);
        }
    }

    @Override
    public void error(PublicAPI tools, Throwable error) {
        if (traceDF) {
            TraceEvent event = buildEvent(tools, getEventName(DATA_FLOW, EventType.Fail), error);
            triggerEvent(tools, event);
        }
    }

    /**
     * The stage ID becomes the event name, the stage name the event type, and the record being
     * processed the primary page.
     */
    @Override
    public void beginStage(PublicAPI tools, ClipboardPage next, String stageID, String stageName) {
        if (traceComponents) {
            TraceEvent event = buildEvent(tools, next, stageID);
            event.setEventType(stageName);
            triggerEvent(tools, event);
        }
    }

    @Override
    public void stageError(PublicAPI tools, String stageID, String stageName, Throwable error) {
        if (traceComponents) {
            TraceEvent event = buildEvent(tools, stageID, error);
            event.setEventType(stageName);
            triggerEvent(tools, event);
        }
    }

    /**
     * With no page given, buildEvent falls back to the current step page.
     */
    TraceEvent buildEvent(PublicAPI tools, String stageId, Throwable error) {
        return buildEvent(tools, null, stageId, error);
    }

    TraceEvent buildEvent(PublicAPI tools, String eventName) {
        return buildEvent(tools, null, eventName);
    }

    TraceEvent buildEvent(PublicAPI tools, ClipboardPage pageData, String eventName) {
        return buildEvent(tools, pageData, eventName, null);
    }

    /**
     * A null pageData selects the step page, so every event has a primary page; a non-null
     * Throwable adds failure details.
     */
    TraceEvent buildEvent(PublicAPI tools, ClipboardPage pageData, String eventName, Throwable t) {
        ClipboardPage primaryPage = pageData == null ? toRegularPage(tools, tools.getStepPage()) : toRegularPage(tools, pageData);

        TraceEvent event = new TraceEvent();
        event.setEventName(eventName);
        event.setEventKey(dataFlow.getDataFlowKeys().getName());
        event.setParameterPage(tools.getParameterPage());
        event.setPrimaryPageData(primaryPage);

        if (t != null) {
            populateError(tools, event, t);
        }

        return event;
    }

    private void populateError(PublicAPI tools, TraceEvent event, Throwable t) {
        event.setStepStatusTextInfo(TracerStatus.FAIL.name(), ExceptionUtils.getRootCauseMessage(t));
        event.setStackTrace(ExceptionUtils.getFullStackTrace(t));
        event.setException(t);

        // When the exception carries its input record, that record replaces the primary page, so
        // the tracer shows the failing record rather than the step page.
        if (t instanceof ExceptionWithInputRecord) {
            ExceptionWithInputRecord exInput = (ExceptionWithInputRecord) t;
            event.setPrimaryPageData(toRegularPage(tools, exInput.getInputRecord()));
        }
    }

    /**
     * Casts tools to PegaAPI, so any other PublicAPI implementation throws ClassCastException
     * here.
     */
    private ClipboardPage toRegularPage(PublicAPI tools, ClipboardPage page) {
        PegaAPI originalAPI = ClipboardPageAdapter.getRegularAPI((PegaAPI) tools);
        return ClipboardPageAdapter.adapt(originalAPI, page);
    }

    void triggerEvent(PublicAPI tools, TraceEvent event) {
        TracerSession sessionWithWatch = PREngineProvider.getMon().getTracerSessionRack().getSessionWithWatch(tools.getRequestor(), null);
        // Without a watching session the event is dropped and only a warning is logged.
        if (sessionWithWatch != null) {
            sessionWithWatch.logTraceEvent(event);
        } else {
            log.warn("Unable to get tracing session for data flow run");
        }
    }

    /**
     * For example, DATA_FLOW with Begin gives "Data Flow Begin".
     */
    String getEventName(String componentName, EventType type) {
        return componentName + " " + type.name();
    }

    void traceError(PublicAPI tools, String eventName, Throwable t) {
        TraceEvent event = buildEvent(tools, null, eventName, t);
        triggerEvent(tools, event);
    }

    /**
     * Divides by one million as a double, so 2_500_000 nanoseconds gives 2.5.
     */
    double toMillis(long valueInNano) {
        return (valueInNano / 1_000_000.00);
    }

    public static class DoNothingTracer extends DataFlowTracer {

        @Override
        public void beginDataFlow(PublicAPI tools) {}


        @Override
        public void endDataFlow(PublicAPI tools) {}


        @Override
        public void error(PublicAPI tools, Throwable error) {}


        @Override
        public void beginStage(PublicAPI tools, ClipboardPage next, String id, String eventType) {}


        @Override
        public void stageError(PublicAPI tools, String stageId, String stageName, Throwable error) {}
    }

}
