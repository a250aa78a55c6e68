/*
 * Sets CurrentWeekKPIPerCategory on the primary page to the sum of every
 * CurrentWeekKPIPerActionItem value found under ActionItemDetails, using the engine context held
 * in tools and pega. perform resolves the target through targetQuery and may force backward
 * chaining. It collects the matching properties with propertyReferenceFilter, adds each one as a
 * BigDecimal while its parent page is the current frame, and writes the total, or zero when
 * nothing matches. Exceptions are handled by type: some end the call quietly, some become
 * messages, the rest propagate. cleanForReuse binds the context and must run first; the
 * constructor calls it.
 */
package com.belvarex.generated.expressions;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.AbstractFUASupport;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.ClipboardPropertyCollection;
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
import com.lanritec.platform.clipboard.query.PropertyQuery;

import java.util.Iterator;

public class ra_action__currentweekkpipercategory__f86c089b54bd0b37088856da23e02219 extends AbstractFUASupport implements Activity, FUASupport, FUAReusable {
    /**
     * Static logger shared by every instance; costlier debug and warn messages are built only
     * after their level is checked.
     */
    private static final LogHelper oLog = new LogHelper("Rule_Declare_Expressions._CurrentWeekKPIPerCategory..PegaAES_Data_TopOffenders_Urgency.Action");



    //region Main Methods

  public ra_action__currentweekkpipercategory__f86c089b54bd0b37088856da23e02219(PegaAPI aContext) {
    // Binding the context here ensures tools and pega are set before perform runs.
    cleanForReuse(aContext);
  }

  /**
   * Starts each call as the primary page but is reassigned in the summing loop, so after a
   * non-empty sum it holds the last item's parent page; cleanForReuse clears it.
   */
  public ClipboardPage myStepPage = null;

  String pz_CurrentRuleKey = "";

  /*-----------------------------------------------------------------------------
   *  Sets .CurrentWeekKPIPerCategory to the sum of all
   *  .ActionItemDetails().CurrentWeekKPIPerActionItem values, or zero if none exist.
   *-----------------------------------------------------------------------------*/
  @Override
  public void perform() {
    /**
     * When bAllowMissingProperties is false, backward chaining is forced on
     * for the evaluation and restored when it ends.
     */
    String pzAllowMissingPropertiesString = tools.getParameterPage() != null ? tools.getParamValue("bAllowMissingProperties") : null;
    boolean pzAllowMissingProperties = true;
    // A missing or empty parameter keeps the default true; a value that interpretBoolean reads as
    // false makes the step force backward chaining.
    if (pzAllowMissingPropertiesString != null && pzAllowMissingPropertiesString.length() > 0) {
      pzAllowMissingProperties = tools.interpretBoolean(pzAllowMissingPropertiesString);
    }

    myStepPage = tools.getPrimaryPage();

    ClipboardProperty currentProperty = null;
    boolean evaluationResult = false;
    try {
      /**
       * Resolve the target property.
       */
      ClipboardProperty targetProperty = targetQuery.resolve(tools, myStepPage);
      // Set before evaluation so the handlers and the final log can use it; while it is null, the
      // runtime and security handlers rethrow instead of adding messages.
      currentProperty = targetProperty;
      tools.getInfEngUtils().setCurrentTargetProperty(currentProperty);

      // Saved so the chaining handler and the finally block can put the flag back after forcing
      // it.
      boolean pzOriginalBCValue = pega.isBackwardChaining();
      if (!pzAllowMissingProperties) {
        pega.setBackwardChaining(true);
      }

      try {
        if (!evaluationResult) {
          if (pega.isTraceEnabled("Declare Expression", traceInfo)) {
            pega.logTraceEvent("Declare Expression", "Expression", null, traceInfo, "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-TOPOFFENDERS-URGENCY .CURRENTWEEKKPIPERCATEGORY! #20210617T022320.660 GMT", ".ActionItemDetails().CurrentWeekKPIPerActionItem", false, myStepPage, null, null);
          }
          if (oLog.isDebugEnabled()) {
            oLog.debug(".ActionItemDetails().CurrentWeekKPIPerActionItem");
          }
          // The path is resolved from the primary page, since myStepPage is reassigned only later
          // in the loop; a null collection and an empty one both lead to the zero branch.
          ClipboardPropertyCollection matchingProperties = pega.propertyReferenceFilter(".ActionItemDetails().CurrentWeekKPIPerActionItem", myStepPage, 's');
          if (matchingProperties != null && matchingProperties.size() != 0) {

            Iterator numericArgsIterator = matchingProperties.iterator();
            // Starting from 0.0, the items 1.5, 2 and 0.25 give 3.75.
            BigDecimal sumOfVals = BigDecimal.valueOf(0.0);

            while ( numericArgsIterator.hasNext() ) {
              ClipboardProperty prop = (ClipboardProperty)numericArgsIterator.next();

              // Each item's parent page is pushed as a frame while its value is read, so the read
              // happens with that row as the current page; the finally pops it even if conversion
              // throws.
              myStepPage = prop.getParentPage();

              PRStackFrame parentFrame = pega.pushStackFrame("parentpage", null, myStepPage, false, false);

              try {
                // If toBigDecimal throws, the loop stops before setValue, so the target keeps its
                // previous value and the exception goes to the handlers below.
                sumOfVals = sumOfVals.add(prop.toBigDecimal());
              } finally {
                pega.popStackFrame(parentFrame, false);
              }
            }
            targetProperty.setValue( sumOfVals );
            // This return still runs both finally blocks, which restore the chaining flag and log
            // the result.
            return;
          } else {
            // With no matching items the target is set to zero rather than left as it was.
            targetProperty.setValue( BigDecimal.ZERO );
          }
        }
      } catch (ChainingException ce) {
        // When chaining was forced, a chaining failure is swallowed after restoring the flag;
        // otherwise it is rethrown by the outer handler.
        evaluationResult = true;
        if (!pzAllowMissingProperties) {
          pega.setBackwardChaining(pzOriginalBCValue);
        } else {
          throw ce;
        }
      } catch (StalePropertyReferenceException | NoSuchParentForReferenceException pne) {
        // Reference failures adjust the step status through backoutWorst and end the call
        // normally, leaving the target unchanged.
        evaluationResult = false;
        tools.getStepStatus().backoutWorst();
      } catch (ActivityTerminateException ate) {
        evaluationResult = false;
        throw ate;
      } catch (RuntimeException re) {
        evaluationResult = false;
        throw re;
      } finally {
        // Runs on every exit, including the early return after a successful sum and the rethrows
        // above.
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
      Throwable thrCause = ice.getCause();
      // An indeterminate condition caused by an invalid value becomes a page message and a
      // warning, or only an error log when there is no primary page; any other cause is rethrown.
      if ((thrCause != null) && (thrCause instanceof com.lanritec.belvarex.pub.clipboard.InvalidValueException)) {
        ClipboardPage cpPrimary = tools.getPrimaryPage();
        if (cpPrimary != null) {
          cpPrimary.addMessage(new StringBuilder("Declarative-NotExecuted").append("\t").append("RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-TOPOFFENDERS-URGENCY .CURRENTWEEKKPIPERCATEGORY! #20210617T022320.660 GMT").append("\t").append(thrCause.getMessage()).toString());
          if (oLog.isWarnEnabled()) {
            oLog.warn(new StringBuilder("Declarative-NotExecuted").append("\t").append("RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-TOPOFFENDERS-URGENCY .CURRENTWEEKKPIPERCATEGORY! #20210617T022320.660 GMT").append("\t").append(thrCause.getMessage()).toString(), ice);
          }
        } else {
          oLog.error(new StringBuilder("Declarative-NotExecuted").append("\t").append("RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-TOPOFFENDERS-URGENCY .CURRENTWEEKKPIPERCATEGORY! #20210617T022320.660 GMT").append("\t").append(thrCause.getMessage()).toString(), ice);
        }
      } else {
        throw ice;
      }
    } catch (RuntimeException re) {
      // During input processing with a resolved target, a runtime error is attached to the
      // property, except that an ArithmeticException is rethrown when the engine ignores
      // arithmetic errors.
      if (currentProperty != null && pega.isInputProcessing() && ( !tools.getInfEngUtils().ignoreArithmeticException() || !(re instanceof ArithmeticException)) ) {
          // The class part is built as PegaAES-Data-TopOffenders, a hyphen and Urgency, giving the
          // full class name.
          String message = new StringBuilder("ChainingException").append("\t").append("Rule-Declare-Expressions").append("\t").append("PegaAES-Data-TopOffenders").append("-").append("Urgency").append(".").append(".").append("CurrentWeekKPIPerCategory").append(".").append("\t").append(re.toString()).toString();
          tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);

          oLog.error(message, re);
      } else {
        throw re;
      }
    } catch (PRSecurityException se) {
      // Security errors follow the same rule, with no arithmetic exception case.
      if (currentProperty != null && pega.isInputProcessing()) {

        String message = new StringBuilder("ChainingException").append("\t").append("Rule-Declare-Expressions").append("\t").append("PegaAES-Data-TopOffenders").append("-").append("Urgency").append(".").append(".").append("CurrentWeekKPIPerCategory").append(".").append("\t").append(se.toString()).toString();
        tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);

        oLog.error(message, se);
      } else {
        throw se;
      }
    } finally {
      if (currentProperty != null && oLog.isDebugEnabled()) {
        // The value is read back through the engine utilities, so the log shows the total, zero,
        // or the unchanged value after a swallowed failure.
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

  private static final DependentRuleInfo[] oDependentRuleInfos = {new DependentRuleInfo(".CURRENTWEEKKPIPERCATEGORY!", "Rule-Declare-Expressions", "PEGAAES-DATA-TOPOFFENDERS-URGENCY", false, "", "PegaAES", "09-01-01", "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-TOPOFFENDERS-URGENCY .CURRENTWEEKKPIPERCATEGORY! #20210617T022320.660 GMT", "!.CURRENTWEEKKPIPERCATEGORY!", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -2076979890)};
  /**
   * Returns the shared static array itself on every call.
   */
  @Override
  public DependentRuleInfo[] getDependentRuleInfos() {
    return oDependentRuleInfos;
  }

  private static final String[] oDependencies = {"Rule-Declare-Expressions:.CURRENTWEEKKPIPERCATEGORY!"};
  /**
   * Holds one entry that joins the rule type and key with a colon.
   */
  @Override
  public String[] getUsedRules() {
    return oDependencies;
  }

  //endregion


  //region ExecutionHashCodes

  public static String getFUAContentHash() {
    // Static, so it can be read without an instance.
    return "318b008e0aeb076c316d42994e4f482f";
  }

  //endregion


  //region Identification Methods

  @Override
  public String getDefinitionAppliesToClass() {
    // This constant class name matches the one in the dependency and trace data.
    return "PegaAES-Data-TopOffenders-Urgency";
  }

  @Override
  public String getAspect() {
    return "Action";
  }

  //endregion


  //region Tracing

  private static final RuleTraceInfo traceInfo = new RuleTraceInfo("RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-TOPOFFENDERS-URGENCY .CURRENTWEEKKPIPERCATEGORY! #20210617T022320.660 GMT", "PegaAES-Data-TopOffenders-Urgency .CurrentWeekKPIPerCategory ", "PegaAES", "09-01-01", "20210617T022320.660 GMT");
  @Override
  public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
    return traceInfo;
  }

  /**
   * Builds a new array on each call, with the ruleset name first and then its version.
   */
  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] { traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion() };
  }

  //endregion


  //region Toolbox Reuse

  @Override
  public void cleanForReuse(PegaAPI aContext) {
    // Both fields take the same context object; the page and rule key are reset so a reused
    // instance starts without state from its previous run.
    this.tools = aContext;
    this.pega = aContext;
    myStepPage = null;
    pz_CurrentRuleKey = "";
  }

  //endregion


  private static final PropertyQuery missingAllowedQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("CurrentWeekKPIPerCategory").buildPropertyQuery();
  /**
   * Resolves the scalar target on the page passed in; perform uses it with no tolerance for
   * missing properties.
   */
  private static final PropertyQuery targetQuery = FUAUtil.createQueryBuilder().scalarProperty("CurrentWeekKPIPerCategory").buildPropertyQuery();
}
