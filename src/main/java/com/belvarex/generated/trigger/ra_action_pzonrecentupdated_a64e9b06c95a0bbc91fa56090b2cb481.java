/*
 * Evaluates the when condition pzPMCShouldPublishRecents for a declarative trigger on
 * System-User-Recents and stores the boolean outcome in pyDeclarativeContext.pyEvaluationResult on
 * the clipboard. perform takes the primary page as its step page, traces and debug-logs before and
 * after calling evaluateWhen through resolveMethodCall, and writes the result in a finally block
 * whether or not evaluation succeeded. Outer handlers decide whether each failure is ignored,
 * turned into a page or constraint message, or rethrown. The remaining members return fixed
 * metadata that describes this rule to the runtime: dependencies, dependent-rule info, applies-to
 * class, aspect and trace info.
 */
package com.belvarex.generated.trigger;

import com.lanritec.belvarex.priv.AbstractFUASupport;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidValueException;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.infengine.ChainingException;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.ActivityTerminateException;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;

/**
 * Runs as an Activity under the FUASupport lifecycle; fuaInit and fuaDestroy are empty, so an
 * instance holds nothing beyond its context and step page.
 */
public class ra_action_pzonrecentupdated_a64e9b06c95a0bbc91fa56090b2cb481 extends AbstractFUASupport implements Activity, FUASupport
{
  /**
   * The logger category carries the trigger, its class and the Action aspect, so this rule's debug
   * and warn output can be filtered on its own.
   */
  private static final LogHelper oLog = new LogHelper("Rule_Declare_Trigger.pzOnRecentUpdated.System_User_Recents.Action");

  /**
   * Stores the one context in both inherited handles: perform reads parameters and properties
   * through tools, and traces and resolves calls through pega, so both must be set before perform
   * runs.
   */
  public ra_action_pzonrecentupdated_a64e9b06c95a0bbc91fa56090b2cb481(PegaAPI aContext)
  {
    this.tools = aContext;
    this.pega = aContext;
  }

  /**
   * Null until perform assigns the primary page; it is then passed to both guarded trace events as
   * the traced page.
   */
  public ClipboardPage myStepPage = null;
  String pz_CurrentRuleKey = "";

  public void perform()
  {
    // getParamValue is called only when a parameter page exists; a missing or empty value skips
    // interpretation.
    String pzAllowMissingPropertiesString = this.tools.getParameterPage() != null ? this.tools.getParamValue("bAllowMissingProperties") : null;

    if ((pzAllowMissingPropertiesString != null) && (pzAllowMissingPropertiesString.length() > 0)) {
      this.tools.interpretBoolean(pzAllowMissingPropertiesString);
    }

    this.myStepPage = this.tools.getPrimaryPage();

    ClipboardProperty currentProperty = null;
    boolean evaluationResult = false;
    // The inner catches rethrow unchanged so the outer handlers choose the outcome, while the
    // inner finally records the result before any of them run.
    try {
      try {
        if (this.pega.isTraceEnabled("Declare Trigger", oTraceInfo_0)) {
          this.pega.logTraceEvent("Declare Trigger", "Trigger", null, oTraceInfo_0, "RULE-DECLARE-TRIGGER SYSTEM-USER-RECENTS PZONRECENTUPDATED #20190704T162425.573 GMT", "When pzPMCShouldPublishRecents", false, this.myStepPage, null, null);
        }

        if (oLog.isDebugEnabled()) {
          oLog.debug("When pzPMCShouldPublishRecents");
        }
        // Invokes evaluateWhen, found by signature in the named library, with the when-rule name;
        // a null or non-Boolean return throws on the cast or unboxing and reaches the outer
        // RuntimeException handler.
        evaluationResult = ((Boolean)this.pega.resolveMethodCall("evaluateWhen--(String)", "evaluateWhen", "Pega-RULES", "ExpressionEvaluators", new Object[] { "pzPMCShouldPublishRecents" })).booleanValue();

        if (this.pega.isTraceEnabled("Declare Trigger", oTraceInfo_0)) {
          this.pega.logTraceEvent("Declare Trigger", "Trigger", String.valueOf(evaluationResult), oTraceInfo_0, "RULE-DECLARE-TRIGGER SYSTEM-USER-RECENTS PZONRECENTUPDATED #20190704T162425.573 GMT", "When pzPMCShouldPublishRecents", false, this.myStepPage, null, null);
        }

        if (oLog.isDebugEnabled())
          oLog.debug("When pzPMCShouldPublishRecents.  Result: " + String.valueOf(evaluationResult));
      }
      catch (ActivityTerminateException ate)
      {
        throw ate;
      }
      catch (RuntimeException re)
      {
        throw re;
      } finally {
        // Runs even when evaluation throws, so the context property always receives a value: true
        // only if evaluateWhen returned true, otherwise the initial false. This trace event is
        // logged without the isTraceEnabled guard used above.
        this.tools.getProperty("pyDeclarativeContext.pyEvaluationResult").setValue(evaluationResult);

        this.pega.logTraceEvent("Declare Trigger", "When ", String.valueOf(evaluationResult), "Pega-UIEngine", "System-User-Recents", null, false, null, null, null);
      }
      // Reached only on success; every handler below runs only when the inner block threw.
      return;
    }
    catch (InvalidValueException e)
    {
      // invalid values are ignored
    }
    catch (ChainingException ce)
    {
      throw ce;
    }
    catch (IndeterminateConditionalException ice)
    {
      // When the cause is an invalid value, the failure is reported instead of thrown. A
      // Declarative-NotExecuted message with the rule key goes on the primary page, plus a warning
      // log, or only to the error log when no primary page exists. Any other cause is rethrown.
      Throwable thrCause = ice.getCause();
      if ((thrCause != null) && (thrCause instanceof InvalidValueException)) {
        ClipboardPage cpPrimary = this.tools.getPrimaryPage();
        if (cpPrimary != null) {
          cpPrimary.addMessage("Declarative-NotExecuted\tRULE-DECLARE-TRIGGER SYSTEM-USER-RECENTS PZONRECENTUPDATED #20190704T162425.573 GMT\t" + thrCause.getMessage());
          if (oLog.isWarnEnabled()) {
            oLog.warn("Declarative-NotExecuted\tRULE-DECLARE-TRIGGER SYSTEM-USER-RECENTS PZONRECENTUPDATED #20190704T162425.573 GMT\t" + thrCause.getMessage(), ice);
          }
          return;
        }
        oLog.error("Declarative-NotExecuted\tRULE-DECLARE-TRIGGER SYSTEM-USER-RECENTS PZONRECENTUPDATED #20190704T162425.573 GMT\t" + thrCause.getMessage(), ice);
        return;
      }
      throw ice;
    }
    catch (RuntimeException re)
    {
      // A constraint message is added only when currentProperty is set and input processing is
      // active. If the engine ignores arithmetic exceptions, an ArithmeticException fails the test
      // and is rethrown. For example, with the ignore setting on, a division by zero propagates.
      if ((currentProperty != null) && (this.pega.isInputProcessing()) && ((!this.tools.getInfEngUtils().ignoreArithmeticException()) || (!(re instanceof ArithmeticException)))) {
        String message = "ChainingException\tRule-Declare-Trigger\tSystem-User-Recents.pzOnRecentUpdated\t" + re.toString();
        this.tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
        oLog.error(message, re);
        return;
      }
      throw re;
    }
    catch (PRSecurityException se)
    {
      // Same rule as the runtime case, without the arithmetic exemption.
      if ((currentProperty != null) && (this.pega.isInputProcessing())) {
        String message = "ChainingException\tRule-Declare-Trigger\tSystem-User-Recents.pzOnRecentUpdated\t" + se.toString();
        this.tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
        oLog.error(message, se);
        return;
      }
      throw se;
    } finally {
      // Debug output of the target value also requires currentProperty, so it is skipped while
      // that stays null.
      if ((currentProperty != null) && (oLog.isDebugEnabled())) {
        oLog.debug("Result = " + this.tools.getInfEngUtils().getTargetPropertyValue(currentProperty));
      }
    }
  }

  public void fuaInit()
  {
  }

  public void fuaDestroy() {
  }

  /**
   * Lists the single rule this class depends on, in type:name form.
   */
  private static final String[] oDependencies = { "Rule-Declare-Trigger:PZONRECENTUPDATED" };

  public String[] getUsedRules() {
    return oDependencies;
  }

  /**
   * Gives the runtime the rule's name, type, applies-to class, ruleset, version and full instance
   * key; the flags, step-page marker and trailing integer are passed through as given.
   */
  private static final DependentRuleInfo[] oDependentRuleInfos = { new DependentRuleInfo("PZONRECENTUPDATED", "Rule-Declare-Trigger", "SYSTEM-USER-RECENTS", false, "", "Pega-UIEngine", "08-04-01", "RULE-DECLARE-TRIGGER SYSTEM-USER-RECENTS PZONRECENTUPDATED #20190704T162425.573 GMT", "!PZONRECENTUPDATED", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -679583638) };

  public DependentRuleInfo[] getDependentRuleInfos()
  {
    return oDependentRuleInfos;
  }

  /**
   * A fixed per-class value that is static, so it can be read without building an instance.
   */
  public static String getFUAContentHash() {
    return "8f4cabd4ac0ab031162ca98561245acb";
  }

  public String getDefinitionAppliesToClass()
  {
    return "System-User-Recents";
  }

  public String getAspect()
  {
    return "Action";
  }

  public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
  {
    return oTraceInfo_0;
  }

  /**
   * Builds a fresh two-element array of ruleset name and ruleset version on each call, so a caller
   * that changes it affects no other caller.
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion() };
  }

  /**
   * One descriptor shared by perform's trace calls and both unqualified-version accessors; as a
   * static final it is ready at class load, before any instance exists.
   */
  private static final RuleTraceInfo oTraceInfo_0 = new RuleTraceInfo("RULE-DECLARE-TRIGGER SYSTEM-USER-RECENTS PZONRECENTUPDATED #20190704T162425.573 GMT", "System-User-Recents pzOnRecentUpdated", "Pega-UIEngine", "08-04-01", "20190704T162425.573 GMT");
}
