/*
 * Base type for data flow tracing, plus a factory that picks the implementation. The factory
 * checks the two tracing switches once and returns a tracer that emits events when either is on,
 * or one that ignores every call when both are off. Callers use the begin, end, stage and error
 * hooks without checking the switches themselves.
 */
package com.lanritec.dsm.dnode.impl.dataflow.tracer;

import com.lanritec.dsm.dnode.api.dataflow.DataFlow;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public abstract class DataFlowTracer {
    static final String DATA_FLOW = "Data Flow";
    static final String DATA_FLOW_COMPONENTS = "Data Flow Components";

    static final String RULESET = "Pega-DecisionEngine";

    /**
     * Flags are read once here, so the returned tracer keeps them for its lifetime even if tracing
     * settings change later.
     */
    public static DataFlowTracer instance(PublicAPI tools, DataFlow dataFlow) {
        boolean traceDF = isTracing(tools, DATA_FLOW);
        boolean traceComponents = isTracing(tools, DATA_FLOW_COMPONENTS);

        if (!traceDF && !traceComponents) {
            return new DataFlowRealTracer.DoNothingTracer();
        }

        return new DataFlowRealTracer(dataFlow, traceDF, traceComponents);

    }

    /**
     * Null tools means no tracing; otherwise tools is cast to PegaAPI and asked whether the event
     * type is enabled for the ruleset.
     */
    static boolean isTracing(PublicAPI tools, String eventType) {
        return tools != null && ((PegaAPI) tools).isTraceEnabled(eventType, RULESET);
    }

    public abstract void beginDataFlow(PublicAPI tools);
    public abstract void endDataFlow(PublicAPI tools);
    public abstract void beginStage(PublicAPI tools, ClipboardPage next, String stageID, String stageName);
    public abstract void error(PublicAPI tools, Throwable error);
    public abstract void stageError(PublicAPI tools, String stageID, String stageName, Throwable error);
}
