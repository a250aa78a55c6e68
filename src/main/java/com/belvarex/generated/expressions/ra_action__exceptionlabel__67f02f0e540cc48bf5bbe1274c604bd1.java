/*
 * Computes the ExceptionLabel property of the primary page by evaluating the SetExceptionLabel
 * decision tree and writing its result into that property. perform resolves the target through the
 * static scalar query and may force backward chaining. It then pushes a parameter frame copied
 * from the caller, calls the tree, stores the value unless the status is NotFound, and validates
 * the target unless a dynamic setting turns validation off. Depending on their type, failures are
 * ignored, turned into page or constraint messages, or rethrown. cleanForReuse binds tools and
 * pega to the context and must run before perform; the constructor calls it.
 */
package com.belvarex.generated.expressions;

import com.lanritec.belvarex.priv.AbstractFUASupport;

public class ra_action__exceptionlabel__67f02f0e540cc48bf5bbe1274c604bd1 extends AbstractFUASupport implements com.lanritec.belvarex.pub.runtime.Activity, com.lanritec.belvarex.pub.runtime.FUASupport, com.lanritec.belvarex.pub.runtime.FUAReusable
{
	private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper("Rule_Declare_Expressions._ExceptionLabel..PegaAES_Work_Action_Exception.Action");
	

	/**
	 * Binds the new instance through cleanForReuse, so a new object and a reused one start in the
	 * same state.
	 */
	public ra_action__exceptionlabel__67f02f0e540cc48bf5bbe1274c604bd1(com.lanritec.belvarex.priv.PegaAPI aContext)
	{
		this.cleanForReuse(aContext);
	}

/**
 * Primary page captured at the start of each perform call; cleanForReuse resets it to null.
 */
public com.lanritec.belvarex.pub.clipboard.ClipboardPage myStepPage=null;
String pz_CurrentRuleKey = "";
public void perform()
{

// bAllowMissingProperties defaults to true when there is no parameter page or its value is empty;
// only a non-empty value is interpreted as a boolean.
String pzAllowMissingPropertiesString = (tools.getParameterPage() != null ? tools.getParamValue("bAllowMissingProperties") : null);
boolean pzAllowMissingProperties = true;

if (pzAllowMissingPropertiesString != null && pzAllowMissingPropertiesString.length() > 0)
{
  pzAllowMissingProperties = tools.interpretBoolean(pzAllowMissingPropertiesString);
}

myStepPage = tools.getPrimaryPage();
// currentProperty stays null until resolution succeeds, so the outer handlers and the final debug
// log can tell whether a target was ever resolved.
com.lanritec.belvarex.pub.clipboard.ClipboardProperty currentProperty = null;
boolean evaluationResult = false;

try
{
  com.lanritec.belvarex.pub.clipboard.ClipboardProperty resolvedProperty = scalarPropertyQuery.resolve(tools,myStepPage);
  currentProperty = resolvedProperty;
  tools.getInfEngUtils().setCurrentTargetProperty(currentProperty);
  // Saved so that both the ChainingException handler and the finally block below can restore the
  // caller's chaining setting.
  boolean pzOriginalBCValue = pega.isBackwardChaining();
  // When missing properties are not allowed, backward chaining is forced on for the evaluation;
  // the original value is restored when the evaluation ends.
  if (!pzAllowMissingProperties)
    pega.setBackwardChaining(true);
  try
  {
	  // evaluationResult is still false at this point, so this block always runs.
	  if (!(evaluationResult))
    {
      if (pega.isTraceEnabled("Declare Expression",oTraceInfo))
        pega.logTraceEvent("Declare Expression","Expression",null,oTraceInfo,"RULE-DECLARE-EXPRESSIONS PEGAAES-WORK-ACTION-EXCEPTION .EXCEPTIONLABEL! #20210617T025315.884 GMT","SetExceptionLabel",false,myStepPage,null,null);
      if (oLog.isDebugEnabled())
        oLog.debug("SetExceptionLabel");
      // Copies the caller's parameters without the decision result and status keys, so a status
      // left by an earlier decision is not read back as this tree's status.
      com.lanritec.belvarex.pub.runtime.ParameterPage parameters = new com.lanritec.belvarex.pub.runtime.ParameterPage();     
        if (tools.getParameterPage() != null)
        {
          parameters.putAll(tools.getParameterPage());
          parameters.remove("DecisionResult");
          parameters.remove("DecisionTableStatus");
          parameters.remove("DecisionTreeStatus");
          parameters.remove("DecisionMapStatus");
          parameters.remove("DecisionTableInvalidProperty");
          parameters.remove("DecisionTreeInvalidProperty");
          parameters.remove("DecisionMapInvalidProperty");

        }
        // The frame is popped in the finally below even when the tree call or validation throws.
        com.lanritec.belvarex.pub.context.PRStackFrame stackFrame = pega.pushStackFrame("mapvalue",parameters,true,false);
        try
        {
          if (tools.getParameterPage() != null)
          {
            // Fills AllowMissingProperties only when the caller left it empty, using the inverse
            // of the chaining flag; with chaining forced on above, it becomes false.
            String allowMissing = tools.getParamValue("AllowMissingProperties");
            if (allowMissing == null || allowMissing.length() == 0)
              tools.putParamValue("AllowMissingProperties",!pega.isBackwardChaining());
          }
          // Calls evaluateDecisionTree with the tree name SetExceptionLabel and an empty second
          // argument, and casts the result to String.
          String decisionResult=(String)pega.resolveMethodCall("evaluateDecisionTree--(String,String)", "evaluateDecisionTree", null, null, new Object[]{"SetExceptionLabel",""});
          String decisionStatus = tools.getParamValue("DecisionTreeStatus");
          // A NotFound status in any letter case leaves the target untouched; any other status,
          // including null, writes the result.
          if (!("NotFound".equalsIgnoreCase(decisionStatus)))
          {
            resolvedProperty.setValue(decisionResult);
          }
          
          //Validation Block
          boolean isTargetValidationDisabled = Boolean.valueOf(tools.getSystemSettings().getDynamic("Pega-Engine","declareexp/target/validation/disable"));
          if(!isTargetValidationDisabled)
          {
            oLog.debug("Declare Expression Validation Begins");      
            boolean isTargetValid = tools.getDictionary().validate(resolvedProperty,false,true);
            // A failed validation is only logged with the property and class names, and the value
            // set above stays; the class name is empty when there is no parent page.
            if(!isTargetValid)
            {
              String propName = resolvedProperty.getName();
              String className = resolvedProperty.getParentPage() != null ? resolvedProperty.getParentPage().getClassName() : "";
              oLog.error(String.format(" Validation failed for property : '%s' of Class : '%s'",propName,className));
            }
          }
           
        }
        finally
        {
          pega.popStackFrame(stackFrame,false);
        }
	  }
  }
  catch (com.lanritec.belvarex.pub.infengine.ChainingException ce)
  {
    // When missing properties are disallowed, a ChainingException is absorbed and chaining is
    // restored; otherwise it propagates to the outer handler, which rethrows it.
    evaluationResult = true;
    if (!pzAllowMissingProperties)
    {
      pega.setBackwardChaining(pzOriginalBCValue);
    }
    else
    {
      throw ce;
    }
  }
  catch (com.lanritec.belvarex.pub.clipboard.StalePropertyReferenceException sre)
  {
    evaluationResult = false;
    // A stale reference backs out the worst step status and ends the evaluation without
    // rethrowing; the parentless-reference handler below does the same.
    tools.getStepStatus().backoutWorst();
  }
  catch (com.lanritec.belvarex.pub.clipboard.NoSuchParentForReferenceException sre)
  {
    evaluationResult = false;
    tools.getStepStatus().backoutWorst();
  }
  catch (com.lanritec.belvarex.pub.runtime.ActivityTerminateException atre)
  {
    evaluationResult = false;
    throw atre;
  }
  catch (RuntimeException re)
  {
    evaluationResult = false;
    throw re;
  }
  finally
  {
    // Restores the saved chaining flag on every exit path, matching the conditional change made
    // before the evaluation.
    if (!pzAllowMissingProperties)
      pega.setBackwardChaining(pzOriginalBCValue);
  }
}
catch (com.lanritec.belvarex.pub.clipboard.InvalidValueException ive) {}
catch (com.lanritec.belvarex.pub.infengine.ChainingException ce)
{
  throw ce;
}
catch (com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException ice)
{
  // Only an indeterminate condition caused by an invalid value is reported: as a
  // Declarative-NotExecuted message on the primary page plus a warning, or as an error log when
  // there is no primary page. Any other cause is rethrown.
  Throwable thrCause = ice.getCause();
  if (thrCause != null && thrCause instanceof com.lanritec.belvarex.pub.clipboard.InvalidValueException)
  {
    com.lanritec.belvarex.pub.clipboard.ClipboardPage cpPrimary = tools.getPrimaryPage();
    if (cpPrimary != null)
    {
      cpPrimary.addMessage("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS PEGAAES-WORK-ACTION-EXCEPTION .EXCEPTIONLABEL! #20210617T025315.884 GMT\t"+thrCause.getMessage());
      if (oLog.isWarnEnabled())
      {
        oLog.warn("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS PEGAAES-WORK-ACTION-EXCEPTION .EXCEPTIONLABEL! #20210617T025315.884 GMT\t"+thrCause.getMessage(),ice);
      }
    }
    else
    {  
      oLog.error("Declarative-NotExecuted\tRULE-DECLARE-EXPRESSIONS PEGAAES-WORK-ACTION-EXCEPTION .EXCEPTIONLABEL! #20210617T025315.884 GMT\t"+thrCause.getMessage(),ice); 
    }
  }
  else
  {  
     throw ice;
  }
 }
 catch (RuntimeException re)
 {
   // A runtime failure becomes a constraint message on the target only during input processing
   // with a resolved target. An ArithmeticException is rethrown instead when the inference
   // utilities are set to ignore arithmetic exceptions.
   if (currentProperty != null && pega.isInputProcessing())
   {
     if (!tools.getInfEngUtils().ignoreArithmeticException() || !(re instanceof java.lang.ArithmeticException)) 
     {
       String message = "ChainingException\tRule-Declare-Expressions\tPegaAES-Work-Action-Exception..ExceptionLabel.\t"+re.toString();
       tools.getInfEngUtils().addConstraintMessage(currentProperty,null,message,null);
       oLog.error(message,re);
     }
     else
     {  
       throw re; 
     }
   }
   else
   {  
     throw re; 
   }
 }
 catch (com.lanritec.belvarex.pub.context.PRSecurityException se)
 {
   // Security exceptions follow the same rule as runtime failures, without the arithmetic case.
   if (currentProperty != null && pega.isInputProcessing())
   {
     String message = "ChainingException\tRule-Declare-Expressions\tPegaAES-Work-Action-Exception..ExceptionLabel.\t"+se.toString();
     tools.getInfEngUtils().addConstraintMessage(currentProperty,null,message,null);
     oLog.error(message,se);
   }
   else
   {  
     throw se;
   }
 }
 finally
 {
   // Logs the final target value at debug level whenever a target was resolved, whether perform
   // succeeded or threw.
   if (currentProperty != null && oLog.isDebugEnabled())
   {
     oLog.debug("Result = "+tools.getInfEngUtils().getTargetPropertyValue(currentProperty));
   }
 }
}

public void fuaInit() {}
public void fuaDestroy() {}

/**
 * The single dependency key, returned as the same array instance to every caller of getUsedRules.
 */
private static final String[] oDependencies = {"Rule-Declare-Expressions:.EXCEPTIONLABEL!"};

public String[] getUsedRules()
{
    return oDependencies;
}
    
private static final com.lanritec.belvarex.priv.generator.DependentRuleInfo[] oDependentRuleInfos = {new com.lanritec.belvarex.priv.generator.DependentRuleInfo(".EXCEPTIONLABEL!","Rule-Declare-Expressions","PEGAAES-WORK-ACTION-EXCEPTION",false,"","ActionItems_20180413T134857116","03-01-01","RULE-DECLARE-EXPRESSIONS PEGAAES-WORK-ACTION-EXCEPTION .EXCEPTIONLABEL! #20210617T025315.884 GMT","!.EXCEPTIONLABEL!",true,false,"ABSOLUTE_ULTIMATE_STEP_PAGE",227905911)};
   
public com.lanritec.belvarex.priv.generator.DependentRuleInfo[] getDependentRuleInfos()
{
   return oDependentRuleInfos;
}  

public static String getFUAContentHash()
{
  return "dc03f38b8e24e3334dc133f5f7337292";
}
public String getDefinitionAppliesToClass()
{
  return "PegaAES-Work-Action-Exception";
}
public String getAspect()
{
  return "Action";
}

public com.lanritec.belvarex.priv.tracer.RuleTraceInfo getTraceInfoForUnqualifiedVersion()
{
  return oTraceInfo;
}

public static String[] getRuleSetForUnqualifiedVersion()
{
   return new String[] {oTraceInfo.getRuleSetName(),oTraceInfo.getRuleSetVersion()};
}

/**
 * Rebinds both tools and pega to the same context and clears per-call state so that an instance
 * can be reused; the static queries and trace info are left unchanged.
 */
public void cleanForReuse(com.lanritec.belvarex.priv.PegaAPI aContext)
{
  tools = aContext;
  pega = aContext;
  myStepPage = null;
  pz_CurrentRuleKey = "";
}


/**
 * Static query for the scalar ExceptionLabel property that perform resolves against the step page
 * to get its target.
 */
private static final com.lanritec.platform.clipboard.query.PropertyQuery scalarPropertyQuery = com.lanritec.belvarex.priv.FUAUtil.createQueryBuilder().scalarProperty("ExceptionLabel").buildPropertyQuery();
private static final com.lanritec.platform.clipboard.query.PropertyQuery allowMissingPropertyQuery = com.lanritec.belvarex.priv.FUAUtil.createQueryBuilder().allowMissingPropertyException().scalarProperty("ExceptionLabel").buildPropertyQuery();
/**
 * Trace info used by the trace call in perform, by getTraceInfoForUnqualifiedVersion and by
 * getRuleSetForUnqualifiedVersion.
 */
private static final com.lanritec.belvarex.priv.tracer.RuleTraceInfo oTraceInfo = new com.lanritec.belvarex.priv.tracer.RuleTraceInfo("RULE-DECLARE-EXPRESSIONS PEGAAES-WORK-ACTION-EXCEPTION .EXCEPTIONLABEL! #20210617T025315.884 GMT","PegaAES-Work-Action-Exception .ExceptionLabel ","ActionItems_20180413T134857116","03-01-01","20210617T025315.884 GMT");

}
