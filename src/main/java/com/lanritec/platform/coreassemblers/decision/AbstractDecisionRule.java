/*
 * Wraps every decision-rule evaluation in shared setup and teardown. main delegates to
 * evaluateInternal, which sets the runtime's backward-chaining flag from the
 * AllowMissingProperties parameter, emits BEGIN and END trace events, and calls the subclass's
 * evaluate. Subclasses supply getRuleName, which labels traces and error messages, and evaluate,
 * which computes the result string. Exceptions other than MissingPropertyException are logged and
 * rewrapped.
 */
package com.lanritec.platform.coreassemblers.decision;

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

public abstract class AbstractDecisionRule implements Rule<String> {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  protected final static LogHelper oLog = new LogHelper(AbstractDecisionRule.class);

  private static final String DECLARE = "Declare";

  /**
   * Passed to each trace check and event; its getInsKey() supplies the instance key logged with
   * them.
   */
  private final RuleTraceInfo tracerInfo;

  protected AbstractDecisionRule(RuleTraceInfo tracerInfo) {
    this.tracerInfo = tracerInfo;
  }

  /**
   * main method
   *
   * @param runtime
   *            the given system runtime object
   * @param page
   *            the clipboard page
   * @param params
   *            the parameter page
   * @return the result string
   */
  @Override
  public String main(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage page,
      ParameterPage params) {
    return evaluateInternal(runtime, page, params);
  }

  private String evaluateInternal(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage page,
      ParameterPage params) {
    // Stays "" if evaluate throws, so the END trace in finally then logs an empty result.
    String result = "";

    boolean bAllowMissingProperties = false;
    boolean bInitialChaining = false;

    try {
      // Saved so finally can restore the flag even when evaluation fails; without that, this
      // rule's setting would persist after it returns.
      bInitialChaining = runtime.getPega().isBackwardChaining();

      // A null params page leaves "false" for interpretBoolean; if getString returns null,
      // interpretation is skipped and the flag stays false.
      String strAllowMissingProperties = "false";
      if (params != null) {
        strAllowMissingProperties = params.getString("AllowMissingProperties");
      }
      if (strAllowMissingProperties != null) {
        bAllowMissingProperties = runtime.getTools().interpretBoolean(strAllowMissingProperties);
      }
      // Backward chaining is switched on unless AllowMissingProperties interprets as true.
      runtime.getPega().setBackwardChaining(!bAllowMissingProperties);

      // The event name is "Declare " plus the rule name, e.g. "Declare DecisionTable".
      if (runtime.getPega().isTraceEnabled(DECLARE + " " + getRuleName(), tracerInfo)) {
        runtime.getPega().logTraceEvent(DECLARE + " " + getRuleName(), getRuleName(), null, tracerInfo,
            tracerInfo.getInsKey(), "BEGIN", false, page, null, null);
      }
      result = evaluate(runtime, page, params);

    } catch (MissingPropertyException mpe) {
      // Propagate the exception to the caller unchanged
      throw mpe;
    } catch (RuntimeException anyException) {
      oLog.error("Exception caught while evaluating decision rule", anyException);
      // Example: a failure in a decision table becomes "in RULE-DECLARE-DECISIONTABLE @BASECLASS:
      // <message>", with the original kept as cause.
      throw new PRRuntimeException("in RULE-DECLARE-" + getRuleName().toUpperCase() + " @BASECLASS: "
          + (anyException).getMessage(), anyException);
    } catch (Exception e) {
      oLog.error("Exception", e);
      String message;
      // A message-less exception is described by its class name alone, so the text avoids a
      // literal "null".
      if (e.getMessage() == null) {
        message = StringUtils.concat(0, "Encountered a :", e.getClass().getName());
      } else {
        message = StringUtils.concat(0, e.getClass().getName(), ":", e.getMessage());
      }
      throw new IndeterminateConditionalException(StringUtils.concat(0, "AbstractDecisionRule.evaluateInternal-Exception",
          "\t", message), e);
    } finally {
      runtime.getPega().setBackwardChaining(bInitialChaining);

      if (runtime.getPega().isTraceEnabled(DECLARE + " " + getRuleName(), tracerInfo)) {
        runtime.getPega().logTraceEvent(DECLARE + " " + getRuleName(), getRuleName(), result, tracerInfo,
            tracerInfo.getInsKey(), "END", false, page, null, null);
      }
    }
    return result;
  }

  /**
   * Get the rule name.
   * 
   * @return The rule name.
   */
  protected abstract String getRuleName();

  /**
   * Evaluate the rule.
   * 
   * @param runtime
   *            the given system runtime object
   * @param page
   *            the clipboard page
   * @param params
   *            the parameter page
   * @return the result string
   */
  protected abstract String evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage page,
      ParameterPage params);

}
