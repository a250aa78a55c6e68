/*
 * Copies the value of GDT_Day on the primary page into PartitionID as a string, with no
 * arithmetic. perform reads the optional bAllowMissingProperties parameter, which defaults to
 * allowing missing properties. Only when that is turned off does it force backward chaining on for
 * the evaluation. It then resolves the target, writes the value and validates it unless a dynamic
 * setting disables validation. The inner try restores the chaining flag and handles stale
 * references; the outer try absorbs invalid values and, during input processing, turns runtime and
 * security errors into constraint messages on the target. cleanForReuse resets per-instance state,
 * and the queries are static.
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
import com.lanritec.belvarex.pub.infengine.ChainingException;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.ActivityTerminateException;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.platform.clipboard.query.PropertyQuery;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;

public class ra_action__partitionid__0a562b8532cec423aa493328629e593f extends AbstractFUASupport implements Activity, FUASupport, FUAReusable 
{

  private static final LogHelper oLog = new LogHelper("Rule_Declare_Expressions._PartitionID..PegaAES_Data_Exception.Action");

  public ra_action__partitionid__0a562b8532cec423aa493328629e593f(PegaAPI aContext)
  {
    cleanForReuse(aContext);
  }

  public ClipboardPage myStepPage = null;
  String currentRuleKey = "";


public void perform()
  {
  // A missing parameter page, missing value or empty string keeps the default of true.
  String pzAllowMissingPropertiesString = tools.getParameterPage() != null ? tools.getParamValue("bAllowMissingProperties") : null;
  boolean pzAllowMissingProperties = true;
  if (pzAllowMissingPropertiesString != null && pzAllowMissingPropertiesString.length() > 0)
    pzAllowMissingProperties = tools.interpretBoolean(pzAllowMissingPropertiesString);
    myStepPage = tools.getPrimaryPage();
    ClipboardProperty currentProperty = null;
    boolean evaluationResult = false;
    try
    {
    	// Resolving the target first gives the outer handlers a property to attach errors to; if
    	// this call itself fails, currentProperty stays null and those handlers rethrow.
    	ClipboardProperty targetProperty = targetPropertyQuery.resolve(tools, myStepPage);
      currentProperty = targetProperty;
      tools.getInfEngUtils().setCurrentTargetProperty(currentProperty);
      // The original backward chaining flag is restored when the evaluation ends.
      boolean pzOriginalBCValue = pega.isBackwardChaining();
      if (!pzAllowMissingProperties)
        pega.setBackwardChaining(true);
      try
      {
        if (!evaluationResult)
        {
        	if ( pega.isTraceEnabled("Declare Expression", traceInfo) ) {
             pega.logTraceEvent("Declare Expression", "Expression", null,traceInfo,"RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-EXCEPTION .PARTITIONID! #20210617T022320.394 GMT",".GDT_Day", false,  myStepPage,null, null);
             }
          if (oLog.isDebugEnabled()) oLog.debug(".GDT_Day");
          // The source's string form is stored on the target without conversion or formatting.
          String resultValue = scalarValueQuery.resolveToString(tools, myStepPage,'N');
          targetProperty.setValue(resultValue);
          // A missing setting parses to false, so validation runs by default.
          boolean  isTargetValidationDisabled = Boolean.valueOf(tools.getSystemSettings().getDynamic("Pega-Engine", "declareexp/target/validation/disable"));
          if ( !isTargetValidationDisabled )
          {
          oLog.debug("Declare Expression Validation Begins");
          boolean isTargetValid = tools.getDictionary().validate(targetProperty, false, true);
          if ( !isTargetValid )
          {
          String propName  =targetProperty.getName();
          // Reports an empty class name when the target has no parent page.
          String className = ((targetProperty.getParentPage() == null) ? "" : targetProperty.getParentPage().getClassName());
          oLog.error(String.format(" Validation failed for property : '%s' of Class : '%s'", propName,className));
          }
        }
      }
      }
      catch (ChainingException ce)
      {
        // With missing properties disallowed, a chaining failure ends evaluation silently once the
        // flag is restored. With them allowed, it propagates through the outer handler unchanged.
        evaluationResult = true;
        if (!pzAllowMissingProperties)
        {
          pega.setBackwardChaining(pzOriginalBCValue);
          return;
        }
        throw ce;
      }catch (StalePropertyReferenceException | NoSuchParentForReferenceException e) {
          evaluationResult = false;
          // A stale or unparented reference backs out the worst step status entry instead of
          // failing the run.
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
        // Covers the early return above as well, so the flag is reset on every way out of the
        // inner block.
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
		// Only an indeterminate condition whose cause is an invalid value is absorbed; other
		// causes are rethrown.
		Throwable thrCause = ice.getCause();
		if ( thrCause == null || !(thrCause instanceof InvalidValueException)) 
		{
			throw ice;
		}
		// The reason is attached to the primary page when one exists and is also logged as a
		// warning; without a page it is logged as an error.
		ClipboardPage cpPrimary = tools.getPrimaryPage();
		if ( cpPrimary == null) 
		{
			oLog.error("Declarative-NotExecuted" + '\t' + "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-EXCEPTION .PARTITIONID! #20210617T022320.394 GMT" + '\t'  + thrCause.getMessage(), ice);
		} 
		else 
		{
			cpPrimary.addMessage("Declarative-NotExecuted" + '\t' + "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-EXCEPTION .PARTITIONID! #20210617T022320.394 GMT" + '\t'  + thrCause.getMessage());
			if(oLog.isWarnEnabled()) {
				oLog.warn("Declarative-NotExecuted" + '\t' + "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-EXCEPTION .PARTITIONID! #20210617T022320.394 GMT" + '\t'  + thrCause.getMessage(), ice);
			}
		}
	} catch (RuntimeException re) {
		// Outside input processing, or before a target is resolved, the exception propagates; an
		// ArithmeticException also propagates when ignoreArithmeticException reports true.
		// Otherwise it is recorded as a constraint message on the target and perform returns
		// normally.
		if (currentProperty == null || !pega.isInputProcessing()
				|| (tools.getInfEngUtils().ignoreArithmeticException() && re instanceof ArithmeticException)) {
			throw re;
		}
		String message = "ChainingException" + '\t' + "Rule-Declare-Expressions" + '\t' + "PegaAES-Data-Exception..PartitionID." + '\t' + re.toString();
		tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
		oLog.error(message,re);
	} catch (PRSecurityException se) {
		// Same rule as for runtime errors, without the arithmetic case.
		if (currentProperty == null || !pega.isInputProcessing()) 
		{
			throw se;
		}
		String message = "ChainingException" + '\t' + "Rule-Declare-Expressions" + '\t' + "PegaAES-Data-Exception..PartitionID." + '\t' + se.toString();
		tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
		oLog.error(message,se);
	} finally {
		// Logs the target's final value at debug level on every exit after the target was
		// resolved.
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
   * getUsedRules hands out this same static array on every call.
   */
  private static final String[] oDependencies =  { "Rule-Declare-Expressions:.PARTITIONID!" };

  public String[] getUsedRules()
  {
    return oDependencies;
  }

  private static final DependentRuleInfo[] oDependentRuleInfos =  { new DependentRuleInfo( ".PARTITIONID!", "Rule-Declare-Expressions", "PEGAAES-DATA-EXCEPTION", false, "" , "PegaAES" ,"09-01-01" , "RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-EXCEPTION .PARTITIONID! #20210617T022320.394 GMT", "!.PARTITIONID!", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 161803425) };

  public DependentRuleInfo[] getDependentRuleInfos()
  {
    return oDependentRuleInfos;
  }

  public static String getFUAContentHash()
  {
    return "221fecca1d58bc2b00f78bf5927dd5ea";
  }


  public String getDefinitionAppliesToClass()
  {
    return "PegaAES-Data-Exception";
  }


  public String getAspect()
  {
    return "Action";
  }
  
  public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
      return traceInfo;
  	}

  public static String[] getRuleSetForUnqualifiedVersion() {
 	  return new String[] { traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion() };
 	  }
  /**
   * Points both tools and pega at the given context and clears per-run state so the instance can
   * be reused; perform sets myStepPage afresh on each run.
   */
  public void cleanForReuse(PegaAPI aContext)
  {
    tools = aContext;
    pega = aContext;
    myStepPage = null;
    currentRuleKey = "";
  }

  private static final PropertyQuery targetPropertyQuery = FUAUtil.createQueryBuilder().scalarProperty("PartitionID").buildPropertyQuery();
  private static final PropertyQuery allowMissingPropertyQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("PartitionID").buildPropertyQuery();
  /**
   * Built with allowMissingPropertyException, which the target query at the top of this group is
   * not.
   */
  private static final ScalarValueQuery scalarValueQuery = FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("GDT_Day").buildScalarValueQuery();
  private static final RuleTraceInfo traceInfo = new RuleTraceInfo("RULE-DECLARE-EXPRESSIONS PEGAAES-DATA-EXCEPTION .PARTITIONID! #20210617T022320.394 GMT", "PegaAES-Data-Exception .PartitionID " ,"PegaAES" , "09-01-01","20210617T022320.394 GMT");
  
}
