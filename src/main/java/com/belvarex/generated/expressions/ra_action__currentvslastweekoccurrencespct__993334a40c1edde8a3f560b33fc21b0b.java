/*
 * Computes the percentage change from LastWeekOccurrences to CurrentWeekOccurrences on the primary
 * page and stores it in CurrentVsLastWeekOccurrencesPct. cleanForReuse must bind the engine handle
 * before perform runs, and the constructor calls it for that reason. perform resolves the target,
 * can force backward chaining while it reads the inputs, writes the value and then validates it
 * unless a dynamic setting turns validation off. Failures are either swallowed with a step-status
 * backout or a page or constraint message, or rethrown, depending on the exception type. The
 * property queries are static and shared by every instance.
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
import com.lanritec.belvarex.pub.clipboard.InvalidValueException;
import com.lanritec.belvarex.pub.clipboard.NoSuchParentForReferenceException;
import com.lanritec.belvarex.pub.clipboard.StalePropertyReferenceException;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.infengine.ChainingException;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.ActivityTerminateException;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.platform.clipboard.query.PropertyQuery;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;

public class ra_action__currentvslastweekoccurrencespct__993334a40c1edde8a3f560b33fc21b0b extends AbstractFUASupport implements Activity, FUASupport, FUAReusable {


  private static final RuleTraceInfo oTraceInfo = new RuleTraceInfo("RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-TOPOFFENDERS .CURRENTVSLASTWEEKOCCURRENCESPCT! #20210617T022320.619 GMT", "PegaAES-Data-TopOffenders .CurrentVsLastWeekOccurrencesPct ", "PegaAES", "09-01-01", "20210617T022320.619 GMT");

  private static final LogHelper oLog = new LogHelper("Rule_Declare_Expressions._CurrentVsLastWeekOccurrencesPct..PegaAES_Data_TopOffenders.Action");

  public ra_action__currentvslastweekoccurrencespct__993334a40c1edde8a3f560b33fc21b0b(PegaAPI p) {
    cleanForReuse(p);
  }

  public ClipboardPage myStepPage = (ClipboardPage)null;

  String pz_CurrentRuleKey = "";

  public void perform() {
    // The flag is read only when a parameter page exists. When it is absent or empty it stays
    // true, and backward chaining is then left as it was.
    String pzAllowMissingPropertiesString = (tools.getParameterPage() != null) ? tools.getParamValue("bAllowMissingProperties") : null;
    boolean pzAllowMissingProperties = true;
    if (pzAllowMissingPropertiesString != null && pzAllowMissingPropertiesString.length() > 0)
      pzAllowMissingProperties = tools.interpretBoolean(pzAllowMissingPropertiesString); 
    this.myStepPage = tools.getPrimaryPage();
    ClipboardProperty currentProperty = null;
    boolean evaluationResult = false;
    try {
      // The target query, unlike the input queries, is built without
      // allowMissingPropertyException. currentProperty stays null if this resolve throws, and the
      // outer handlers rely on that.
      ClipboardProperty resultProperty = this.targetPropertyQuery.resolve(this.tools, this.myStepPage);
      currentProperty = resultProperty;
      tools.getInfEngUtils().setCurrentTargetProperty(currentProperty);
      // The original backward-chaining flag is kept so that both the ChainingException handler and
      // the finally block can restore it.
      boolean pzOriginalBCValue = pega.isBackwardChaining();
      // When missing properties are not allowed, backward chaining is forced on so absent inputs
      // are computed rather than read as empty. The original flag is put back when the
      // evaluation ends.
      if (!pzAllowMissingProperties)
        this.pega.setBackwardChaining(true); 
      try {
        // evaluationResult is still false at this point, so the body always runs.
        if (!evaluationResult) {
          BigDecimal hundred, bigDecimalResult;
          if (this.pega.isTraceEnabled("Declare Expression", this.oTraceInfo))
            this.pega.logTraceEvent("Declare Expression", "Expression", null, this.oTraceInfo, "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-TOPOFFENDERS .CURRENTVSLASTWEEKOCCURRENCESPCT! #20210617T022320.619 GMT", "@if(.LastWeekOccurrences>0,@round(@divide(.CurrentWeekOccurrences-.LastWeekOccurrences,.LastWeekOccurrences,4)*100.0),.CurrentWeekOccurrences*100.0)", false, this.myStepPage, null, null); 
          if (oLog.isDebugEnabled())
            oLog.debug("@if(.LastWeekOccurrences>0,@round(@divide(.CurrentWeekOccurrences-.LastWeekOccurrences,.LastWeekOccurrences,4)*100.0),.CurrentWeekOccurrences*100.0)"); 
          // Example: with current 15 and last 10, the difference of 5 divided by 10 at the 4
          // passed from @divide gives 0.5, times 100 is 50, and round gives 50. With last 0 and
          // current 3, the else branch gives 300 without any division.
          double hundredValue = 100.0;
          if (lastWeekOccurrencesQuery.resolveToInt(tools, this.myStepPage, 'N') > 0) {
            int currentWeekValue = currentWeekOccurrencesQuery.resolveToInt(tools, this.myStepPage, 'N');
            int lastWeekValue = lastWeekOccurrencesQuery.resolveToInt(tools, this.myStepPage, 'N');
            // The difference is taken in int arithmetic before it is turned into a BigDecimal,
            // while the divisor is resolved separately as a BigDecimal.
            BigDecimal difference = BigDecimal.valueOf(currentWeekValue - lastWeekValue);
            BigDecimal lastWeekDecimal = this.lastWeekOccurrencesQuery.resolveToBigDecimal(this.tools, this.myStepPage, 'N');
            BigDecimal quotient = null;
            quotient = (BigDecimal)this.pega.resolveMethodCall("divide--(com.lanritec.ibm.icu.math.BigDeca49d5b1937938dbcb5d7dee848eb64e8", "divide", null, null, new Object[] { difference, lastWeekDecimal, Integer.valueOf(4) });
            hundred = BigDecimal.valueOf(hundredValue);
            BigDecimal product = null;
            product = quotient.multiply(hundred);
            bigDecimalResult = (BigDecimal)this.pega.resolveMethodCall("round--(BigDecimal)", "round", null, null, new Object[] { product });
          } else {
            BigDecimal currentWeekDecimal = currentWeekOccurrencesQuery.resolveToBigDecimal(tools, this.myStepPage, 'N');
            hundred = BigDecimal.valueOf(hundredValue);
            bigDecimalResult = currentWeekDecimal.multiply(hundred);
          } 
          // The value is written before validation, so a failed validation below only logs an
          // error and the written value stays in place.
          resultProperty.setValue(bigDecimalResult);
          // Boolean.valueOf returns false for a missing (null) setting, so validation runs unless
          // the setting is exactly "true", ignoring case.
          boolean isTargetValidationDisabled = Boolean.valueOf(tools.getSystemSettings().getDynamic("Pega-Engine", "declareexp/target/validation/disable")).booleanValue();
          if (!isTargetValidationDisabled) {
            oLog.debug("Declare Expression Validation Begins");
            boolean isTargetValid = tools.getDictionary().validate(resultProperty, false, true);
            if (!isTargetValid) {
              String propName = resultProperty.getName();
              String className = (resultProperty.getParentPage() != null) ? resultProperty.getParentPage().getClassName() : "";
              oLog.error(String.format(" Validation failed for property : '%s' of Class : '%s'", new Object[] { propName, className }));
            } 
          } 
        } 
      } catch (ChainingException ce) {
        // When backward chaining was forced, the chaining failure is swallowed after the flag is
        // restored. Otherwise it is rethrown and passes through the outer ChainingException
        // handler unchanged.
        evaluationResult = true;
        if (!pzAllowMissingProperties) {
          this.pega.setBackwardChaining(pzOriginalBCValue);
        } else {
          throw ce;
        } 
      } catch (StalePropertyReferenceException stalePropertyReferenceException) {
        evaluationResult = false;
        // Stale references and missing parents are not reported to the caller; the worst
        // step-status entry is backed out and perform returns normally.
        tools.getStepStatus().backoutWorst();
      } catch (NoSuchParentForReferenceException noSuchParentForReferenceException) {
        evaluationResult = false;
        tools.getStepStatus().backoutWorst();
      } catch (ActivityTerminateException ate) {
        evaluationResult = false;
        throw ate;
      } catch (RuntimeException re) {
        evaluationResult = false;
        throw re;
      } finally {
        // This runs on every exit from the inner try, so the forced backward-chaining flag never
        // outlives the evaluation.
        if (!pzAllowMissingProperties)
          this.pega.setBackwardChaining(pzOriginalBCValue);
      } 
    } catch (InvalidValueException iae) {
    
    } catch (ChainingException ce) {
      throw ce;
    } catch (IndeterminateConditionalException ice) {
      // Only an InvalidValueException cause is turned into a tab-separated
      // "Declarative-NotExecuted" message on the primary page, or into an error log if there is no
      // primary page. Any other cause is rethrown.
      Throwable thrCause = ice.getCause();
      if (thrCause != null && thrCause instanceof InvalidValueException) {
        ClipboardPage cpPrimary = this.tools.getPrimaryPage();
        if (cpPrimary != null) {
          cpPrimary.addMessage("Declarative-NotExecuted" + "\t" + "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-TOPOFFENDERS .CURRENTVSLASTWEEKOCCURRENCESPCT! #20210617T022320.619 GMT" + "\t" + thrCause.getMessage());
          if (oLog.isWarnEnabled())
            oLog.warn("Declarative-NotExecuted" + "\t" + "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-TOPOFFENDERS .CURRENTVSLASTWEEKOCCURRENCESPCT! #20210617T022320.619 GMT" + "\t" + thrCause.getMessage(), ice); 
        } else {
          oLog.error("Declarative-NotExecuted" + "\t" + "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-TOPOFFENDERS .CURRENTVSLASTWEEKOCCURRENCESPCT! #20210617T022320.619 GMT" + "\t" + thrCause.getMessage(), ice);
        } 
      } else {
        throw ice;
      } 
    } catch (RuntimeException ex) {
      // A runtime failure becomes a constraint message on the target only during input processing.
      // An ArithmeticException is still rethrown when the inference utilities are set to ignore
      // arithmetic exceptions.
      if (currentProperty != null && this.pega.isInputProcessing() && (!this.tools.getInfEngUtils().ignoreArithmeticException() || 
        !(ex instanceof ArithmeticException))) {
        String message = "ChainingException\tRule-Declare-Expressions\tPegaAES-Data-TopOffenders..CurrentVsLastWeekOccurrencesPct.\t" + ex.toString();
        this.tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
        oLog.error(message, ex);
      } else {
        throw ex;
      } 
    } catch (PRSecurityException ex) {
      // Security failures follow the same rule as runtime failures, but without the arithmetic
      // exception case.
      if (currentProperty != null && this.pega.isInputProcessing()) {
        String message = "ChainingException\tRule-Declare-Expressions\tPegaAES-Data-TopOffenders..CurrentVsLastWeekOccurrencesPct.\t" + ex.toString();
        this.tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
        oLog.error(message, ex);
      } else {
        throw ex;
      } 
    } finally {
      // The result is logged at debug level on every exit once the target has been resolved,
      // including after a swallowed or rethrown exception.
      if (currentProperty != null && oLog.isDebugEnabled())
        oLog.debug("Result = " + tools.getInfEngUtils().getTargetPropertyValue(currentProperty)); 
    } 
  }

  /**
   * The lifecycle hooks have no work to do, because per-run state is reset in cleanForReuse
   * instead.
   */
  public void fuaInit() {}

  public void fuaDestroy() {}

  private static final String[] oDependencies = new String[] { "Rule-Declare-Expressions:.CURRENTVSLASTWEEKOCCURRENCESPCT!" };

  /**
   * The same static array is returned on every call and is shared by all instances, so callers
   * must not modify it.
   */
  public String[] getUsedRules() {
    return oDependencies;
  }

  private static final DependentRuleInfo[] oDependentRuleInfos = new DependentRuleInfo[] { new DependentRuleInfo(".CURRENTVSLASTWEEKOCCURRENCESPCT!", "Rule-Declare-Expressions", "PEGAAES-DATA-TOPOFFENDERS", false, "", "PegaAES", "09-01-01", "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-TOPOFFENDERS .CURRENTVSLASTWEEKOCCURRENCESPCT! #20210617T022320.619 GMT", "!.CURRENTVSLASTWEEKOCCURRENCESPCT!", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -954499365) };

  public DependentRuleInfo[] getDependentRuleInfos() {
    return oDependentRuleInfos;
  }

  /**
   * A fixed content hash that is returned without depending on any instance.
   */
  public static String getFUAContentHash() {
    return "f6876a1b763c48b710dea1d1adf6804e";
  }

  public String getDefinitionAppliesToClass() {
    return "PegaAES-Data-TopOffenders";
  }

  public String getAspect() {
    return "Action";
  }

  public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
    return oTraceInfo;
  }

  public static String[] getRuleSetForUnqualifiedVersion() {
    // The ruleset name and version are both taken from the static trace info.
    return new String[] { oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion() };
  }

  /**
   * This resets per-run state so that a pooled instance can run perform again. The one handle p
   * serves as both tools and pega.
   */
  public void cleanForReuse(PegaAPI p) {
    this.tools = p;
    this.pega = p;
    this.myStepPage = (ClipboardPage)null;
    this.pz_CurrentRuleKey = "";
  }

  /**
   * The input queries allow missing properties, which lets the 'N' resolutions in perform read
   * absent values instead of throwing immediately.
   */
  private static final ScalarValueQuery currentWeekOccurrencesQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("CurrentWeekOccurrences").buildScalarValueQuery();

  private static final PropertyQuery optionalTargetPropertyQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("CurrentVsLastWeekOccurrencesPct").buildPropertyQuery();

  /**
   * This query has no allowMissingPropertyException, so perform sees any failure to resolve the
   * target property.
   */
  private static final PropertyQuery targetPropertyQuery = FUAUtil.createQueryBuilder().scalarProperty("CurrentVsLastWeekOccurrencesPct").buildPropertyQuery();

  private static final ScalarValueQuery lastWeekOccurrencesQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("LastWeekOccurrences").buildScalarValueQuery();
}
