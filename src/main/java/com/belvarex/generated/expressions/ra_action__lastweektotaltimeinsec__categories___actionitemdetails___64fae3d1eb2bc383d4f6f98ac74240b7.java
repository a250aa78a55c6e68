/*
 * Computes a derived number for LastWeekTotalTimeinSec on the primary page from
 * LastWeekKPIPerActionItem and stores it as a string. perform first reads the optional
 * bAllowMissingProperties parameter; only when it turns that off is backward chaining forced on
 * for the evaluation and restored afterwards. perform then resolves the target, evaluates the
 * decimal expression, writes the result and validates it unless a dynamic setting disables
 * validation. Two nested try blocks sort failures: the inner one handles chaining and stale
 * references, and the outer one absorbs invalid values or, during input processing, turns errors
 * into constraint messages on the target.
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

/**
 * Per-run state lives in myStepPage and currentRuleKey, which cleanForReuse resets, while the
 * queries, dependency arrays and trace info are static and shared by every instance.
 */
public class ra_action__lastweektotaltimeinsec__categories___actionitemdetails___64fae3d1eb2bc383d4f6f98ac74240b7 extends AbstractFUASupport implements Activity, FUASupport, FUAReusable 
{

  private static final LogHelper oLog = new LogHelper("Rule_Declare_Expressions._LastWeekTotalTimeinSec._Categories___ActionItemDetails__.PegaAES_Data_Scorecard_Snapshot.Action");

  /**
   * Delegates to cleanForReuse so a new instance starts in the same state as a recycled one.
   */
  public ra_action__lastweektotaltimeinsec__categories___actionitemdetails___64fae3d1eb2bc383d4f6f98ac74240b7(PegaAPI aContext)
  {
    cleanForReuse(aContext);
  }

  public ClipboardPage myStepPage = null;
  String currentRuleKey = "";

public void perform()
  {
  // The parameter is read only when a parameter page exists; a missing page, a missing value or an
  // empty string leaves missing properties allowed.
  String pzAllowMissingPropertiesString = tools.getParameterPage() != null ? tools.getParamValue("bAllowMissingProperties") : null;
  boolean pzAllowMissingProperties = true;
  if (pzAllowMissingPropertiesString != null && pzAllowMissingPropertiesString.length() > 0)
    pzAllowMissingProperties = tools.interpretBoolean(pzAllowMissingPropertiesString);
    // Every property query below resolves against the primary page captured here.
    myStepPage = tools.getPrimaryPage();
    ClipboardProperty currentProperty = null;
    boolean evaluationResult = false;
    try
    {
      // The target is resolved before evaluation so that currentProperty is set for the outer
      // handlers, which can then attach errors to it instead of rethrowing.
      ClipboardProperty targetProperty = targetPropertyQuery.resolve(tools, myStepPage);
      currentProperty = targetProperty;
      tools.getInfEngUtils().setCurrentTargetProperty(currentProperty);
      // Backward chaining is forced on only when missing properties are disallowed; the saved
      // value lets both the ChainingException path and the finally block put it back.
      boolean pzOriginalBCValue = pega.isBackwardChaining();
      if (!pzAllowMissingProperties)
        pega.setBackwardChaining(true);
      try
      {
        if (!evaluationResult)
        {
           if (pega.isTraceEnabled("Declare Expression", traceInfo)) {
          pega.logTraceEvent("Declare Expression", "Expression", null,traceInfo,"RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-SCORECARD-SNAPSHOT .LASTWEEKTOTALTIMEINSEC!.CATEGORIES().ACTIONITEMDETAILS() #20210617T022320.539 GMT","@round(@divide((@toDecimal(.LastWeekKPIPerActionItem)-@divide(@toDecimal(.LastWeekKPIPerActionItem),3600000,0,'down')*3600000-@divide((@toDecimal(.LastWeekKPIPerActionItem)-@divide(@toDecimal(.LastWeekKPIPerActionItem),3600000,0,'down')*3600000),60000,0,'down')*60000),1000))", false,  myStepPage,null, null);
           }
          if (oLog.isDebugEnabled()) oLog.debug("@round(@divide((@toDecimal(.LastWeekKPIPerActionItem)-@divide(@toDecimal(.LastWeekKPIPerActionItem),3600000,0,\"down\")*3600000-@divide((@toDecimal(.LastWeekKPIPerActionItem)-@divide(@toDecimal(.LastWeekKPIPerActionItem),3600000,0,\"down\")*3600000),60000,0,\"down\")*60000),1000))");
          // Each of the four source reads goes through toDecimal. Whole multiples of 3600000 are
          // removed from the value (division to 0 places, rounding down), then whole multiples of
          // 60000 are removed from the remainder, and what is left is divided by 1000 and rounded.
          // For 3725000: 3725000 - 1*3600000 = 125000, then 125000 - 2*60000 = 5000, and 5000 /
          // 1000 = 5. format(-1, -1) renders the decimal without fixed digit counts.
          String resultValue = ((BigDecimal)pega.resolveMethodCall("round--(BigDecimal)", "round", null, null, new Object[]{pega.resolveMethodCall("divide--(com.lanritec.ibm.icu.math.BigDec6479e0195f6b35f17f2ac30d103972d9", "divide", null, null, new Object[]{((BigDecimal)pega.resolveMethodCall("toDecimal--(String)", "toDecimal", null, null, new Object[]{scalarValueQuery.resolveToString(tools, myStepPage, 'R')})).subtract(((BigDecimal)pega.resolveMethodCall("divide--(com.lanritec.ibm.icu.math.BigDecd88eaaa7ed68041699d69266a97da829", "divide", null, null, new Object[]{pega.resolveMethodCall("toDecimal--(String)", "toDecimal", null, null, new Object[]{scalarValueQuery.resolveToString(tools, myStepPage, 'R')}),BigDecimal.valueOf((long)3600000),0,"down"})).multiply(BigDecimal.valueOf((long)3600000))).subtract(((BigDecimal)pega.resolveMethodCall("divide--(com.lanritec.ibm.icu.math.BigDecd88eaaa7ed68041699d69266a97da829", "divide", null, null, new Object[]{((BigDecimal)pega.resolveMethodCall("toDecimal--(String)", "toDecimal", null, null, new Object[]{scalarValueQuery.resolveToString(tools, myStepPage, 'R')})).subtract(((BigDecimal)pega.resolveMethodCall("divide--(com.lanritec.ibm.icu.math.BigDecd88eaaa7ed68041699d69266a97da829", "divide", null, null, new Object[]{pega.resolveMethodCall("toDecimal--(String)", "toDecimal", null, null, new Object[]{scalarValueQuery.resolveToString(tools, myStepPage, 'R')}),BigDecimal.valueOf((long)3600000),0,"down"})).multiply(BigDecimal.valueOf((long)3600000))),BigDecimal.valueOf((long)60000),0,"down"})).multiply(BigDecimal.valueOf((long)60000))),BigDecimal.valueOf((long)1000)})})).format(-1, -1);
          // The value is written before validation, so a value that fails validation still stays
          // on the property and the failure is only logged.
          targetProperty.setValue(resultValue);
          //Target Property  Validation
          boolean  isTargetValidationDisabled = Boolean.valueOf(tools.getSystemSettings().getDynamic("Pega-Engine", "declareexp/target/validation/disable"));
          if ( !isTargetValidationDisabled )
          {
          oLog.debug("Declare Expression Validation Begins");
          boolean isTargetValid = tools.getDictionary().validate(targetProperty, false, true);
          if ( !isTargetValid )
          {
          String propName  =targetProperty.getName();
          // A target with no parent page is reported with an empty class name.
          String className = ((targetProperty.getParentPage() == null) ? "" : targetProperty.getParentPage().getClassName());
          oLog.error(String.format(" Validation failed for property : '%s' of Class : '%s'", propName,className));
          }
          }
          //End Validation
                  }
      }
      catch (ChainingException ce)
      {
        // When missing properties are disallowed, a chaining failure ends the evaluation quietly
        // after the flag is restored. Otherwise it propagates, and the outer handler rethrows it
        // unchanged.
        evaluationResult = true;
        if (!pzAllowMissingProperties)
        {
          pega.setBackwardChaining(pzOriginalBCValue);
          return;
        }
        throw ce;
      } catch (StalePropertyReferenceException | NoSuchParentForReferenceException e) {
    	  evaluationResult = false;
          // A stale or unparented reference is not treated as an error: the step status backs out
          // its worst entry and perform finishes normally.
          tools.getStepStatus().backoutWorst();
          }
          catch (ActivityTerminateException ate)
            {
              evaluationResult = false;
              throw ate;
            }
      catch (RuntimeException re)
      {
        evaluationResult = false;
        throw re;
      }
      finally
      {
        // Runs on every exit from the inner block, including the early return, so the caller's
        // chaining setting is put back however evaluation ends.
        if (!pzAllowMissingProperties)
          pega.setBackwardChaining(pzOriginalBCValue);
      }
}
    catch (InvalidValueException ex) {
    	// An invalid source value leaves the target as it is
		return ;
	} catch (ChainingException ce) {
		throw ce;
	} catch (IndeterminateConditionalException ice) {
		// Only an indeterminate condition caused by an invalid value is absorbed; any other cause,
		// or no cause, is rethrown.
		Throwable thrCause = ice.getCause();
		if ( thrCause == null || !(thrCause instanceof InvalidValueException)) {
			throw ice;
		}
		// The message is added to the primary page when one exists; otherwise it goes to the error
		// log together with the exception.
		ClipboardPage cpPrimary = tools.getPrimaryPage();
		if ( cpPrimary == null) {
			oLog.error("Declarative-NotExecuted" + '\t' + "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-SCORECARD-SNAPSHOT .LASTWEEKTOTALTIMEINSEC!.CATEGORIES().ACTIONITEMDETAILS() #20210617T022320.539 GMT" + '\t'  + thrCause.getMessage(), ice);
		} else {
			cpPrimary.addMessage("Declarative-NotExecuted" + '\t' + "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-SCORECARD-SNAPSHOT .LASTWEEKTOTALTIMEINSEC!.CATEGORIES().ACTIONITEMDETAILS() #20210617T022320.539 GMT" + '\t'  + thrCause.getMessage());
			if(oLog.isWarnEnabled()) {
				oLog.warn("Declarative-NotExecuted" + '\t' + "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-SCORECARD-SNAPSHOT .LASTWEEKTOTALTIMEINSEC!.CATEGORIES().ACTIONITEMDETAILS() #20210617T022320.539 GMT" + '\t'  + thrCause.getMessage(), ice);
			}
		}
	} catch (RuntimeException re) {
		// The exception propagates if no target was resolved, if input processing is off, or if it
		// is an ArithmeticException while the inference utilities report
		// ignoreArithmeticException. Otherwise it becomes a constraint message on the target, is
		// logged, and perform returns normally.
		if (currentProperty == null || !pega.isInputProcessing()
				|| (tools.getInfEngUtils().ignoreArithmeticException() && re instanceof ArithmeticException)) {
			throw re;
		}
		String message = "ChainingException" + '\t' + "Rule-Declare-Expressions" + '\t' + "PegaAES-Data-Scorecard-Snapshot..LastWeekTotalTimeinSec..Categories().ActionItemDetails()" + '\t' + re.toString();
		tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
		oLog.error(message,re);
	} catch (PRSecurityException se) {
		// Security failures follow the same rule as runtime errors, without the arithmetic case.
		if (currentProperty == null || !pega.isInputProcessing()) {
			throw se;
		}
		String message = "ChainingException" + '\t' + "Rule-Declare-Expressions" + '\t' + "PegaAES-Data-Scorecard-Snapshot..LastWeekTotalTimeinSec..Categories().ActionItemDetails()" + '\t' + se.toString();

		tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
		oLog.error(message,se);
	} finally {
		// Once the target was resolved, its final value is logged at debug level on every exit,
		// including after an absorbed error.
		if (currentProperty != null && oLog.isDebugEnabled()) {
			oLog.debug("Result = " + tools.getInfEngUtils().getTargetPropertyValue(currentProperty));
		}
	}
}


  public void fuaInit()
  {
  }


  public void fuaDestroy()
  {
  }

  /**
   * getUsedRules returns this static array itself, so all callers share one instance.
   */
  private static final String[] oDependencies =  { "Rule-Declare-Expressions:.LASTWEEKTOTALTIMEINSEC!.CATEGORIES().ACTIONITEMDETAILS()" };

  public String[] getUsedRules()
  {
    return oDependencies;
  }

  private static final DependentRuleInfo[] oDependentRuleInfos =  { new DependentRuleInfo( ".LASTWEEKTOTALTIMEINSEC!.CATEGORIES().ACTIONITEMDETAILS()", "Rule-Declare-Expressions", "PEGAAES-DATA-SCORECARD-SNAPSHOT", false, "" , "PegaAES" ,"09-01-01" , "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-SCORECARD-SNAPSHOT .LASTWEEKTOTALTIMEINSEC!.CATEGORIES().ACTIONITEMDETAILS() #20210617T022320.539 GMT", "!.LASTWEEKTOTALTIMEINSEC!.CATEGORIES().ACTIONITEMDETAILS()", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 981096786) };

  public DependentRuleInfo[] getDependentRuleInfos()
  {
    return oDependentRuleInfos;
  }

  public static String getFUAContentHash()
  {
    return "ddd88a40e0d666dbe430765f66c584e6";
  }


  public String getDefinitionAppliesToClass()
  {
    return "PegaAES-Data-Scorecard-Snapshot";
  }


  public String getAspect()
  {
    return "Action";
  }

  public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
      return traceInfo;
  	}

  public static String[] getRuleSetForUnqualifiedVersion() {
 	  // Static, so it reads the class-wide trace info without needing an instance.
 	  return new String[] { traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion() };
 	  }
  /**
   * Binds both tools and pega to the same context and clears per-run state, so a pooled instance
   * can serve another run; perform sets myStepPage again each time.
   */
  public void cleanForReuse(PegaAPI aContext)
  {
    tools = aContext;
    pega = aContext;
    myStepPage = null;
    currentRuleKey = "";
  }

  /**
   * Resolved four times per evaluation, once for each place the source property appears in the
   * expression.
   */
  private static final ScalarValueQuery scalarValueQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("LastWeekKPIPerActionItem").buildScalarValueQuery();
  private static final PropertyQuery allowMissingPropertyQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("LastWeekTotalTimeinSec").buildPropertyQuery();
  private static final PropertyQuery targetPropertyQuery = FUAUtil.createQueryBuilder().scalarProperty("LastWeekTotalTimeinSec").buildPropertyQuery();
  private static final RuleTraceInfo traceInfo = new RuleTraceInfo("RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-SCORECARD-SNAPSHOT .LASTWEEKTOTALTIMEINSEC!.CATEGORIES().ACTIONITEMDETAILS() #20210617T022320.539 GMT", "PegaAES-Data-Scorecard-Snapshot .LastWeekTotalTimeinSec .Categories().ActionItemDetails()" ,"PegaAES" , "09-01-01","20210617T022320.539 GMT");

}
