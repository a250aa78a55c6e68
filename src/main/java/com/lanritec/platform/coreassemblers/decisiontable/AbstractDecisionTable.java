/*
 * Runs a decision table's evaluate step with backward chaining set from the AllowMissingProperties
 * parameter, and brackets it with BEGIN and END trace events. main delegates to evaluateInternal.
 * That method saves the current chaining flag, turns chaining off when missing properties are
 * allowed and on otherwise, calls evaluate, and restores the flag in a finally block.
 * MissingPropertyException propagates as thrown, other runtime exceptions are wrapped in
 * PRRuntimeException, and any other exception in IndeterminateConditionalException.
 */
package com.lanritec.platform.coreassemblers.decisiontable;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.infengine.MissingPropertyException;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.executionengine.runtime.Rule;
import com.lanritec.platform.executionengine.runtime.Runtime;

public abstract class AbstractDecisionTable implements Rule<String>
{
    public static final String COPYRIGHT = "Copyright (c) 2019  Example Corp.";
    public static final String VERSION =
            ModuleVersion.register("$Id: AbstractDecisionTable.java 0 2019-10-10 14:59:57Z - $");
    protected final static LogHelper oLog = new LogHelper(AbstractDecisionTable.class);

    private final RuleTraceInfo tracerInfo;

    protected AbstractDecisionTable(RuleTraceInfo tracerInfo)
    {
        this.tracerInfo = tracerInfo;
    }

    @Override
    public String main(final Runtime runtime, final ClipboardPage page, final ParameterPage params)
    {
        return evaluateInternal(runtime, page, params);
    }

    private String evaluateInternal(final Runtime runtime, final ClipboardPage page, final ParameterPage params)
    {
        // Starts as "" so that the END trace event receives an empty result when evaluate throws.
        String result = "";

        boolean bAllowMissingProperties = false;
        boolean bInitialChaining = false;

        try
        {
            bInitialChaining = runtime.getPega().isBackwardChaining();

            // Defaults to "false" when params is null; if the page lacks the entry and returns
            // null, the flag also stays false.
            String strAllowMissingProperties = "false";

            if (params != null)
            {
                strAllowMissingProperties = params.getString("AllowMissingProperties");
            }

            if (strAllowMissingProperties != null)
            {
                bAllowMissingProperties = runtime.getTools().interpretBoolean(strAllowMissingProperties);
            }

            // For example, AllowMissingProperties "true" turns chaining off, while an absent or
            // false value turns it on.
            runtime.getPega().setBackwardChaining(bAllowMissingProperties ? false : true);

            if (runtime.getPega().isTraceEnabled("Declare DecisionTable", tracerInfo))
            {
                runtime.getPega().logTraceEvent("Declare DecisionTable", "DecisionTable", null, tracerInfo, tracerInfo.getInsKey(), "BEGIN", false, page, null, null);
            }
            result = evaluate(runtime, page, params);
        }
        catch (MissingPropertyException mpe)
        {
            throw mpe;
        }
        catch (RuntimeException anyException)
        { // Any other program failure in the model evaluation
            // is logged and rethrown as a PRRuntimeException

            oLog.error("Exception caught while evaluating decision table", anyException);
            throw new PRRuntimeException("in RULE-DECLARE-DECISIONTABLE @BASECLASS: " + anyException.getMessage(), anyException);
        }
        catch (Exception e)
        {
            oLog.error("Exception", e);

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
            throw new IndeterminateConditionalException(StringUtils.concat(0, "AbstractDecisionTable.evaluateInternal-Exception", "\t", msg), e);
        }
        finally
        {
            runtime.getPega().setBackwardChaining(bInitialChaining); // restore last state

            if (runtime.getPega().isTraceEnabled("Declare DecisionTable", tracerInfo))
            {
                runtime.getPega().logTraceEvent("Declare DecisionTable", "DecisionTable", result, tracerInfo, tracerInfo.getInsKey(), "END", false, page, null, null);
            }
        }

        return result;
    }


    /**
     * Subclasses compute the table's result string; their exceptions are translated by
     * evaluateInternal.
     */
    protected abstract String evaluate(final Runtime runtime, final ClipboardPage page, final ParameterPage params);

}
