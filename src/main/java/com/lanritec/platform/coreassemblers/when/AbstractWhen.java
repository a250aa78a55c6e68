/*
 * Evaluates a when condition through a subclass's evaluate method, framed by before-evaluate and
 * step-prolog calls and by a step epilog that receives the outcome. main delegates to
 * evaluateInternal, which also resets the step status before evaluating. A ChainingException is
 * rethrown as it is. Any other runtime or checked exception is logged and rethrown as
 * IndeterminateConditionalException, so callers see failures as indeterminate conditions rather
 * than false.
 */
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

public abstract class AbstractWhen implements Rule<Boolean>
{
    public static final String COPYRIGHT = "Copyright (c) 2018  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: AbstractWhen.java 0 2019-10-10 14:59:57Z - $");
    protected final static LogHelper oLog = new LogHelper(AbstractWhen.class);

    private final RuleTraceInfo tracerInfo;

    protected AbstractWhen(RuleTraceInfo tracerInfo)
    {
        this.tracerInfo = tracerInfo;
    }

    @Override
    public Boolean main(final Runtime runtime, final ClipboardPage page, final ParameterPage params)
    {
        return evaluateInternal(runtime, page, params);
    }

    private boolean evaluateInternal(final Runtime runtime, final ClipboardPage page, final ParameterPage params)
    {
        // Stays false when evaluate throws, which is the value the epilog then receives.
        boolean result = false;
        try
        {
            // beforeEvaluateWhen runs before the step prolog, mirroring the single epilog call in
            // the finally block.
            runtime.getPega().beforeEvaluateWhen(this.tracerInfo);
            runtime.getPega().activityStepWhenProlog(this.tracerInfo);

            // Clear the step status before evaluating the condition
            runtime.getTools().getStepStatus().clear();

            result = evaluate(runtime, page, params);

        }
        catch (ChainingException anyChainingException)
        { // chaining exceptions pass through unchanged
            throw anyChainingException;
        }
        catch (RuntimeException anyException)
        { // Any other program failure in the model evaluation
            // should be caught and rethrown as an indeterminate value
            oLog.error("Exception caught while evaluating when", anyException);

            // Keeps the original exception as the cause and adds its message to the text.
            throw new IndeterminateConditionalException("in in RULE-OBJ-WHEN @BASECLASS: " + anyException.getMessage(), anyException);
        }
        catch (Exception e)
        {
            // compose the detailed string message for the callers
            oLog.error("Exception", e);

            // Uses the class name plus the message, or a fixed prefix plus the class name when the
            // message is null.
            final String msg;

            if (e.getMessage() == null)
            {
                msg = StringUtils.concat(0, "Encountered a :", e.getClass().getName());
            }
            else
            {
                msg = StringUtils.concat(0, e.getClass().getName(), ":", e.getMessage());
            }

            // anything else is bad and caught here
            throw new IndeterminateConditionalException(StringUtils.concat(0, "AbstractWhen.evaluateInternal-Exception", "\t", msg), e);
        }
        finally
        {
            // Runs even on failure, so each prolog is matched by an epilog carrying the final
            // result.
            runtime.getPega().activityStepWhenEpilog(this.tracerInfo, result, false);
        }

        return result;
    }

    /**
     * Subclasses return the condition's outcome; exceptions they throw are translated by
     * evaluateInternal.
     */
    protected abstract boolean evaluate(final Runtime runtime, final ClipboardPage page, final ParameterPage params);

}
