package com.lanritec.platform.coreassemblers.when;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.infengine.ChainingException;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.executionengine.runtime.Rule;
import com.lanritec.platform.executionengine.runtime.Runtime;

/**
 * Base class for all When nodes. When nodes are evaluated in a given context and return a
 * boolean value.
 */
public abstract class AbstractWhen implements Rule<Boolean> {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    protected static final LogHelper oLog = new LogHelper(AbstractWhen.class);
    private final RuleTraceInfo tracerInfo;

    protected AbstractWhen(RuleTraceInfo tracerInfo) {
        this.tracerInfo = tracerInfo;
    }

    @Override
    public Boolean main(Runtime runtime, ClipboardPage page, ParameterPage params) {
        return evaluateInternal(runtime, page, params);
    }

    /**
     * Wrapper for calling evaluate which handles when notification, step status tracking, debug tracing and exception
     * handling.
     */
    private boolean evaluateInternal(Runtime runtime, ClipboardPage page, ParameterPage params) {
        // Stays false when evaluate throws, so the epilog in finally reports false for a failed
        // evaluation.
        boolean result = false;
        try {
            // notify that a when is about to be evaluated
            runtime.getPega().beforeEvaluateWhen(tracerInfo);

            // common When entry handling
            runtime.getPega().activityStepWhenProlog(tracerInfo);

            // clear prior step status
            runtime.getTools().getStepStatus().clear();

            // Step status is cleared before this call so evaluate never sees status left by an
            // earlier step.
            result = evaluate(runtime, page, params);
        } catch (ChainingException e) {
            // Chaining exceptions pass through unwrapped so callers can still handle them by type.
            throw e;
        } catch (RuntimeException e) {
            oLog.error("Exception caught while evaluating when", e);
            // Any other runtime failure becomes an indeterminate condition rather than being read
            // as false.
            throw new IndeterminateConditionalException("in in RULE-OBJ-WHEN @BASECLASS: " + e.getMessage(), e);
        } catch (Exception e) {
            oLog.error("Exception", e);
            String s;
            // Checked exceptions with no message are named by class alone, e.g. "Encountered a
            // :java.io.IOException".
            if (e.getMessage() == null) {
                s = StringUtils.concat(0, "Encountered a :", e.getClass().getName());
            } else {
                s = StringUtils.concat(0, e.getClass().getName(), ":", e.getMessage());
            }
            IndeterminateConditionalException indeterminateException = new IndeterminateConditionalException(
                    StringUtils.concat(0, "AbstractWhen.evaluateInternal-Exception", "\t", s), e);
            throw indeterminateException;
        } finally {
            // Runs on success and on failure, so each prolog is always paired with an epilog.
            runtime.getPega().activityStepWhenEpilog(tracerInfo, result, false);
        }
        return result;
    }

    /**
     * Evaluates the when condition against the given param and page contexts. Does not handle invoking
     * listeners, tracing, exceptions or handling step status as these are handled by main.
     * This method should be overriden for each node to provide the node type specific logic.
     */
    protected abstract boolean evaluate(Runtime runtime, ClipboardPage page, ParameterPage params);
}
