/*
 * Computes the scalar property CurrentVsLastWeekOccurrencesStatus on the primary page by running
 * the DetermineOccurencesStatus decision table through the engine context held in the tools and
 * pega fields. perform resolves the target with the static targetQuery and may force backward
 * chaining. It then pushes a fresh parameter frame for the decision, writes the result unless the
 * table reports NotFound, and runs dictionary validation. Failures are sorted by type: some end
 * the call quietly, some become messages on the page or the property, and the rest propagate.
 * cleanForReuse binds the context and must run before perform; the constructor calls it, and reuse
 * calls it again with a new context.
 */
package com.belvarex.generated.expressions;

import com.lanritec.belvarex.priv.AbstractFUASupport;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidValueException;
import com.lanritec.belvarex.pub.clipboard.NoSuchParentForReferenceException;
import com.lanritec.belvarex.pub.clipboard.StalePropertyReferenceException;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.infengine.ChainingException;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.ActivityTerminateException;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.clipboard.query.PropertyQuery;

public class ra_action__currentvslastweekoccurrencesstatus__c2e6fef4378a372c66090abd498018db extends AbstractFUASupport implements Activity, FUASupport, FUAReusable {
    /**
     * Static logger shared by every instance; the costlier debug and warn messages below are built
     * only after checking that their level is enabled.
     */
    private static final LogHelper oLog = new LogHelper("Rule_Declare_Expressions._CurrentVsLastWeekOccurrencesStatus..PegaAES_Data_TopOffenders.Action");



    //region Main Methods

  public ra_action__currentvslastweekoccurrencesstatus__c2e6fef4378a372c66090abd498018db(PegaAPI aContext) {
    // Binding the context here ensures tools and pega are set before perform can run.
    cleanForReuse(aContext);
  }

  /**
   * Set to the primary page at the start of each perform and cleared by cleanForReuse.
   */
  public ClipboardPage myStepPage = null;

  String pz_CurrentRuleKey = "";

  /*-----------------------------------------------------------------------------
   *  Sets .CurrentVsLastWeekOccurrencesStatus from the DetermineOccurencesStatus
   *  decision table, unless the table is not found.
   *-----------------------------------------------------------------------------*/
  @Override
  public void perform() {
    /**
     * When bAllowMissingProperties is false, backward chaining is forced on
     * for the evaluation and restored when it ends.
     */
    String pzAllowMissingPropertiesString = tools.getParameterPage() != null ? tools.getParamValue("bAllowMissingProperties") : null;
    boolean pzAllowMissingProperties = true;
    // A missing or empty parameter keeps the default true; any other text goes through
    // interpretBoolean, and a value read as false makes the step force backward chaining.
    if (pzAllowMissingPropertiesString != null && pzAllowMissingPropertiesString.length() > 0) {
      pzAllowMissingProperties = tools.interpretBoolean(pzAllowMissingPropertiesString);
    }

    // Read once per call; the target query resolves relative to this page.
    myStepPage = tools.getPrimaryPage();

    ClipboardProperty currentProperty = null;
    boolean evaluationResult = false;
    try {
      /**
       * Resolve the target property.
       */
      ClipboardProperty targetProperty = targetQuery.resolve(tools, myStepPage);
      // Recorded before any evaluation so the outer handlers and the final debug log can use it;
      // if resolution throws, it stays null, and then the runtime and security handlers rethrow
      // instead of adding messages.
      currentProperty = targetProperty;
      tools.getInfEngUtils().setCurrentTargetProperty(currentProperty);

      // The original flag is saved before any change so that both the ChainingException handler
      // and the finally block can restore it; restoring only happens when chaining was forced.
      boolean pzOriginalBCValue = pega.isBackwardChaining();
      if (!pzAllowMissingProperties) {
        pega.setBackwardChaining(true);
      }

      try {
        if (!evaluationResult) {
          if (pega.isTraceEnabled("Declare Expression", traceInfo)) {
            pega.logTraceEvent("Declare Expression", "Expression", null, traceInfo, "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-TOPOFFENDERS .CURRENTVSLASTWEEKOCCURRENCESSTATUS! #20210617T022320.640 GMT", "DetermineOccurencesStatus", false, myStepPage, null, null);
          }
          if (oLog.isDebugEnabled()) {
            oLog.debug("DetermineOccurencesStatus");
          }
          /**
           * Copy the current parameters without the results of earlier decisions.
           */
          ParameterPage decisionParams = new ParameterPage();
          // Without a parameter page the frame gets an empty page. The removed keys are outputs
          // that decisions write, so dropping them keeps a stale status such as an earlier
          // NotFound from being read as this table's status below.
          if (tools.getParameterPage() != null) {
            decisionParams.putAll(tools.getParameterPage());
            decisionParams.remove("DecisionResult");
            decisionParams.remove("DecisionTableStatus");
            decisionParams.remove("DecisionTreeStatus");
            decisionParams.remove("DecisionMapStatus");
            decisionParams.remove("DecisionTableInvalidProperty");
            decisionParams.remove("DecisionTreeInvalidProperty");
            decisionParams.remove("DecisionMapInvalidProperty");
          }
          // The finally block pops this frame even when evaluation or validation throws, which
          // keeps the stack balanced.
          PRStackFrame mapFrame = pega.pushStackFrame("mapvalue", decisionParams, true, false);
          try {
            if (tools.getParameterPage() != null) {
              String allowMissing = tools.getParamValue("AllowMissingProperties");
              // If the caller gave no AllowMissingProperties, it is derived from the chaining
              // flag: with backward chaining on, as when bAllowMissingProperties was false, it
              // becomes false, otherwise true.
              if (allowMissing == null || allowMissing.length() == 0) {
                tools.putParamValue("AllowMissingProperties", !pega.isBackwardChaining());
              }
            }
            String decisionResult = (String) pega.resolveMethodCall("evaluateDecisionTable--(String)", "evaluateDecisionTable", null, null, new Object[] { "DetermineOccurencesStatus" });
            // The call returns only the result, so the table's status has to be read from the
            // parameter page afterwards.
            String decisionStatus = tools.getParamValue("DecisionTableStatus");
            // The comparison ignores case, and a null status also passes, so the target is set for
            // every outcome except NotFound; when the table is not found, the property keeps its
            // previous value.
            if (!"NotFound".equalsIgnoreCase(decisionStatus)) {
              targetProperty.setValue(decisionResult);
            }
            // Boolean.valueOf gives false for null or any text other than true, in any case, so a
            // missing setting leaves validation on.
            boolean isTargetValidationDisabled = Boolean.valueOf(tools.getSystemSettings().getDynamic("Pega-Engine", "declareexp/target/validation/disable"));
            if (!isTargetValidationDisabled) {
              oLog.debug("Declare Expression Validation Begins");
              // A failed validation is only logged with the property and class name; the value
              // already set stays and nothing is thrown, and a target without a parent page logs
              // an empty class name.
              boolean isTargetValid = tools.getDictionary().validate(targetProperty, false, true);
              if (!isTargetValid) {
                String propName = targetProperty.getName();
                String className = targetProperty.getParentPage() != null ? targetProperty.getParentPage().getClassName() : "";
                oLog.error(String.format(" Validation failed for property : '%s' of Class : '%s'", propName, className));
              }
            }
          } finally {
            pega.popStackFrame(mapFrame, false);
          }
        }
      } catch (ChainingException ce) {
        // When chaining was forced, a chaining failure is swallowed: the flag is restored and
        // perform returns normally. Otherwise the exception goes on to the outer handler, which
        // rethrows it.
        evaluationResult = true;
        if (!pzAllowMissingProperties) {
          pega.setBackwardChaining(pzOriginalBCValue);
        } else {
          throw ce;
        }
      } catch (StalePropertyReferenceException | NoSuchParentForReferenceException pne) {
        // Reference failures are not rethrown: the step status is adjusted through backoutWorst
        // and perform returns normally, with the target unchanged.
        evaluationResult = false;
        tools.getStepStatus().backoutWorst();
      } catch (ActivityTerminateException ate) {
        evaluationResult = false;
        throw ate;
      } catch (RuntimeException re) {
        evaluationResult = false;
        throw re;
      } finally {
        // Restoring here covers every exit path, including the rethrows above; after the chaining
        // handler has already restored the flag, setting the same value again changes nothing.
        if (!pzAllowMissingProperties)
          pega.setBackwardChaining(pzOriginalBCValue);
      }
    } catch (InvalidValueException ive) {
      /**
       * Invalid values are ignored.
       */
    } catch (ChainingException ce) {
      throw ce;
    } catch (IndeterminateConditionalException ice) {
      // An indeterminate condition caused by an invalid value is reported rather than thrown: with
      // a primary page the message goes onto that page, plus a warning in the log; without one it
      // is only logged as an error. Any other cause is rethrown.
      Throwable thrCause = ice.getCause();
      if ((thrCause != null) && (thrCause instanceof com.lanritec.belvarex.pub.clipboard.InvalidValueException)) {
        ClipboardPage cpPrimary = tools.getPrimaryPage();
        if (cpPrimary != null) {
          cpPrimary.addMessage(new StringBuilder("Declarative-NotExecuted").append("\t").append("RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-TOPOFFENDERS .CURRENTVSLASTWEEKOCCURRENCESSTATUS! #20210617T022320.640 GMT").append("\t").append(thrCause.getMessage()).toString());
          if (oLog.isWarnEnabled()) {
            oLog.warn(new StringBuilder("Declarative-NotExecuted").append("\t").append("RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-TOPOFFENDERS .CURRENTVSLASTWEEKOCCURRENCESSTATUS! #20210617T022320.640 GMT").append("\t").append(thrCause.getMessage()).toString(), ice);
          }
        } else {
          oLog.error(new StringBuilder("Declarative-NotExecuted").append("\t").append("RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-TOPOFFENDERS .CURRENTVSLASTWEEKOCCURRENCESSTATUS! #20210617T022320.640 GMT").append("\t").append(thrCause.getMessage()).toString(), ice);
        }
      } else {
        throw ice;
      }
    } catch (RuntimeException re) {
      // Runtime errors become a constraint message only during input processing and only once the
      // target is resolved. When the engine ignores arithmetic errors, an ArithmeticException such
      // as a division by zero is rethrown; when it does not, the division error is attached to the
      // property.
      if (currentProperty != null && pega.isInputProcessing() && ( !tools.getInfEngUtils().ignoreArithmeticException() || !(re instanceof ArithmeticException)) ) {
          String message = new StringBuilder("ChainingException").append("\t").append("Rule-Declare-Expressions").append("\t").append("PegaAES-Data-TopOffenders").append(".").append(".").append("CurrentVsLastWeekOccurrencesStatus").append(".").append("\t").append(re.toString()).toString();
          tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);

          oLog.error(message, re);
      } else {
        throw re;
      }
    } catch (PRSecurityException se) {
      if (currentProperty != null && pega.isInputProcessing()) {

        // Security errors follow the same rule as runtime errors, with no arithmetic exception
        // case.
        String message = new StringBuilder("ChainingException").append("\t").append("Rule-Declare-Expressions").append("\t").append("PegaAES-Data-TopOffenders").append(".").append(".").append("CurrentVsLastWeekOccurrencesStatus").append(".").append("\t").append(se.toString()).toString();
        tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);

        oLog.error(message, se);
      } else {
        throw se;
      }
    } finally {
      if (currentProperty != null && oLog.isDebugEnabled()) {
        // The value is read back through the engine utilities, so the log shows whatever the
        // property holds after success or after a swallowed failure.
        oLog.debug(new StringBuilder("Result = ").append(tools.getInfEngUtils().getTargetPropertyValue(currentProperty)).toString());
      }
    }
  }

  //endregion


  @Override
  public void fuaInit() {
  }

  @Override
  public void fuaDestroy() {
  }

  //region Rule and Property Dependencies

  private static final DependentRuleInfo[] oDependentRuleInfos = {new DependentRuleInfo(".CURRENTVSLASTWEEKOCCURRENCESSTATUS!", "Rule-Declare-Expressions", "PEGAAES-DATA-TOPOFFENDERS", false, "", "PegaAES", "09-01-01", "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-TOPOFFENDERS .CURRENTVSLASTWEEKOCCURRENCESSTATUS! #20210617T022320.640 GMT", "!.CURRENTVSLASTWEEKOCCURRENCESSTATUS!", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -122148696)};
  /**
   * Returns the static array itself, so a change a caller makes to its elements is seen by every
   * instance.
   */
  @Override
  public DependentRuleInfo[] getDependentRuleInfos() {
    return oDependentRuleInfos;
  }

  private static final String[] oDependencies = {"Rule-Declare-Expressions:.CURRENTVSLASTWEEKOCCURRENCESSTATUS!"};
  /**
   * The single dependency entry joins the rule type and key with a colon.
   */
  @Override
  public String[] getUsedRules() {
    return oDependencies;
  }

  //endregion


  //region ExecutionHashCodes

  public static String getFUAContentHash() {
    // Static, so the hash can be read without an instance.
    return "fc13da378947245f3978d642999b2dbb";
  }

  //endregion


  //region Identification Methods

  @Override
  public String getDefinitionAppliesToClass() {
    // This constant class name matches the class in the dependency and trace data.
    return "PegaAES-Data-TopOffenders";
  }

  @Override
  public String getAspect() {
    return "Action";
  }

  //endregion


  //region Tracing

  private static final RuleTraceInfo traceInfo = new RuleTraceInfo("RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-TOPOFFENDERS .CURRENTVSLASTWEEKOCCURRENCESSTATUS! #20210617T022320.640 GMT", "PegaAES-Data-TopOffenders .CurrentVsLastWeekOccurrencesStatus ", "PegaAES", "09-01-01", "20210617T022320.640 GMT");
  @Override
  public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
    return traceInfo;
  }

  /**
   * Builds a new two-element array on each call, with the ruleset name first and then its version,
   * both taken from traceInfo.
   */
  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] { traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion() };
  }

  //endregion


  //region Toolbox Reuse

  @Override
  public void cleanForReuse(PegaAPI aContext) {
    // Both fields get the same object, so tools and pega are two views of one context; the page
    // and rule key are cleared so nothing from an earlier run carries into the next.
    this.tools = aContext;
    this.pega = aContext;
    myStepPage = null;
    pz_CurrentRuleKey = "";
  }

  //endregion


  private static final PropertyQuery missingAllowedQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("CurrentVsLastWeekOccurrencesStatus").buildPropertyQuery();
  /**
   * Built once per class and shared by every instance; perform resolves the target with this
   * query.
   */
  private static final PropertyQuery targetQuery = FUAUtil.createQueryBuilder().scalarProperty("CurrentVsLastWeekOccurrencesStatus").buildPropertyQuery();
}
