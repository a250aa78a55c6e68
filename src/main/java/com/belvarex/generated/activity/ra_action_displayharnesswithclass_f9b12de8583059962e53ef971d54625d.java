/*
 * Runs a four-step activity that can run pre-processing, optionally run a caller-named
 * pre-activity, and then either branch to a mobile harness or render an HTML harness into the
 * thread page. `perform` drives the steps in order, wrapping each one in its own stack frame. It
 * skips every remaining step once `nextBlock` is no longer empty, which only step 3 does. The
 * steps share the parameter page through `tools`: step 2 may copy its pre-activity's `readOnly`
 * into it, and step 4 reads that value to choose the input mode. `stackTraceOf` and the nested
 * `Linkage` class bind a library function through an invokedynamic-style call site, on first use,
 * and cache the outcome, whether it succeeds or fails.
 */
package com.belvarex.generated.activity;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.InfEngUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.runtime.ITracerMetaData;
import com.lanritec.belvarex.priv.tracer.ActivityTraceInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.PRAppRuntimeException;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.runtime.AbstractActivity;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.ActivityTerminateException;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.WebAllowable;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

@SuppressWarnings("all")
public class ra_action_displayharnesswithclass_f9b12de8583059962e53ef971d54625d extends AbstractActivity implements Activity, FUAReusable, FUASupport, WebAllowable, ITracerMetaData
{
/**
 * One shared logger for every instance; step debug messages are built only when debug logging is
 * enabled.
 */
private static final LogHelper oLog = new LogHelper( "Rule_Obj_Activity.DisplayHarnessWithClass._baseclass.Action" ); 
  /**
   * The constructor does nothing beyond `cleanForReuse`, so a new instance and a reused instance
   * start from the same reset state.
   */
  public ra_action_displayharnesswithclass_f9b12de8583059962e53ef971d54625d(PegaAPI aContext)
  {
    cleanForReuse(aContext);
  }
  
  /**
   * Runs steps 1 to 4 in order. A step's boolean result is stored in `pz_Status` and then reset to
   * true before the next step, so a false return never stops later steps; only a non-empty
   * `nextBlock` does.
   */
  @Override public void perform()
  {
    try
      {
              // These are set before the prolog so that the prolog and any exception handler below
              // can report the current rule, circumstance and trace info.
              this.pz_CurrentRuleKey = "RULE-OBJ-ACTIVITY @BASECLASS DISPLAYHARNESSWITHCLASS #20200609T095915.770 GMT";
        this.pz_CurrentCircumstance = "0";
        this.pz_CurrentTraceInfo = this.oTraceInfo;

        // If the prolog declines, the method returns here, but the outer `finally` still calls
        // `activityEpilog`, so every prolog call is paired with an epilog.
        if(!pega.activityProlog(this.snapshotLocalVariables(), this.pz_CurrentTraceInfo))
        {
          return;
        }
        
      // Cached on the instance; `initializeStandardLocalVariables` clears it again on reuse.
      this.pz_Dictionary=tools.getThread().getDictionary();
      

      this.pz_Status=true;
      // An empty `nextBlock` means "continue with the next step". The same guard is repeated
      // before every step.
      if ( this.nextBlock.equals("") ) {
        this.pz_methodStatusUpdated=false;
        this.pz_CurrentStepNum = "1";
      if ( oLog.isDebugEnabled() ) {
        oLog.debug("Running step 1_circum0");
      }

        // The frame is popped in `finally`, so the frame stack stays balanced even when the step
        // throws.
        PRStackFrame pz_StackFrame1_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY @BASECLASS DISPLAYHARNESSWITHCLASS #20200609T095915.770 GMT Step: 1 Circum: 0");
        try {

          this.pz_Status = step1_circum0();
        }
        finally {
          pega.popStackFrame(pz_StackFrame1_circum0, false);
          // This is set to true even when the step throws, because the step's own handler already
          // records the method status for exceptions raised inside it.
          this.pz_methodStatusUpdated=true;
        }
              }

      this.pz_Status=true;
      if ( this.nextBlock.equals("") ) {
        this.pz_methodStatusUpdated=false;
        this.pz_CurrentStepNum = "2";
      if ( oLog.isDebugEnabled() ) {
        oLog.debug("Running step 2_circum0");
      }

        PRStackFrame pz_StackFrame2_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY @BASECLASS DISPLAYHARNESSWITHCLASS #20200609T095915.770 GMT Step: 2 Circum: 0");
        try {

          this.pz_Status = step2_circum0();
        }
        finally {
          pega.popStackFrame(pz_StackFrame2_circum0, false);
          this.pz_methodStatusUpdated=true;
        }
              }

      this.pz_Status=true;
      if ( this.nextBlock.equals("") ) {
        this.pz_methodStatusUpdated=false;
        this.pz_CurrentStepNum = "3";
      if ( oLog.isDebugEnabled() ) {
        oLog.debug("Running step 3_circum0");
      }

        PRStackFrame pz_StackFrame3_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY @BASECLASS DISPLAYHARNESSWITHCLASS #20200609T095915.770 GMT Step: 3 Circum: 0");
        try {

          this.pz_Status = step3_circum0();
        }
        finally {
          pega.popStackFrame(pz_StackFrame3_circum0, false);
          this.pz_methodStatusUpdated=true;
        }
              }

      this.pz_Status=true;
      // Step 4 is reached only if step 3 did not set `nextBlock` to "***". That happens whenever
      // the mobile-harness branch ran.
      if ( this.nextBlock.equals("") ) {
        this.pz_methodStatusUpdated=false;
        this.pz_CurrentStepNum = "4";
      if ( oLog.isDebugEnabled() ) {
        oLog.debug("Running step 4_circum0");
      }

        PRStackFrame pz_StackFrame4_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY @BASECLASS DISPLAYHARNESSWITHCLASS #20200609T095915.770 GMT Step: 4 Circum: 0");
        try {

          this.pz_Status = step4_circum0();
        }
        finally {
          pega.popStackFrame(pz_StackFrame4_circum0, false);
          this.pz_methodStatusUpdated=true;
        }
              }

      }
    catch(ActivityTerminateException ate)
    {
      // Termination and application exceptions pass through untouched: no method status is written
      // and the step exception handler is not called.
      throw ate;
    }
    catch(PRAppRuntimeException arte)
    {
      throw arte;
    }

    
    catch(PRRuntimeException prre)
    {
      // The flag is false only when a `PRRuntimeException` escapes outside a step call, for
      // example from `activityProlog` or `pushStackFrame`. Only then is `.pxMethodStatus` written
      // here, so the status a step already wrote is not overwritten.
      if (!this.pz_methodStatusUpdated)
      {
        pega.setThreadPropertyValue(".pxMethodStatus", prre.toString());
      }
      pega.activityStepExceptionHandler(prre, this.snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum);
      throw prre;
    }

    catch(RuntimeException re)
    {
      // Any other runtime exception always overwrites `.pxMethodStatus` with its `toString()`
      // before the step handler is called and the exception is rethrown.
      pega.setThreadPropertyValue(".pxMethodStatus", re.toString());
      pega.activityStepExceptionHandler(re, this.snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum);
      throw re;
    }
    finally {
      pega.activityEpilog(this.snapshotLocalVariables(), this.pz_CurrentTraceInfo);
    }
  }

  
  public void fuaInit() {

  }     

public void fuaDestroy() {

  }     

  /**
   * Always reports true, matching the static `isAllowedInWeb` field.
   */
  @Override public boolean isAllowedInWeb() {
    return true;
  }
  
  /**
   * The list holds a single entry, this activity's own rule reference.
   */
  private static final String[] oDependencies =  {
      
    "Rule-Obj-Activity:DISPLAYHARNESSWITHCLASS" 
  };
  
  /**
   * Returns the shared static array itself, not a copy, so a caller that changes it changes it for
   * every instance.
   */
  public String[] getUsedRules()
  {
    return oDependencies;
  }
  
  /**
   * Dependency metadata about this activity's own rule; like `oDependencies`, the same array is
   * handed to every caller.
   */
  private static final com.lanritec.belvarex.priv.generator.DependentRuleInfo[] oDependentRuleInfos =  {
      
   new com.lanritec.belvarex.priv.generator.DependentRuleInfo("DISPLAYHARNESSWITHCLASS","Rule-Obj-Activity","@BASECLASS",false,"","Pega-Desktop","08-05-01","RULE-OBJ-ACTIVITY @BASECLASS DISPLAYHARNESSWITHCLASS #20200609T095915.770 GMT","!DISPLAYHARNESSWITHCLASS", true, false,"ABSOLUTE_ULTIMATE_STEP_PAGE",1559254906) 
  };
  
  public com.lanritec.belvarex.priv.generator.DependentRuleInfo[] getDependentRuleInfos()
  {
    return oDependentRuleInfos;
  }
  
  public static String getFUAContentHash() {
    return "e77f9e3d6edd4f2c80df8b1e77a01e8c"; 
  }
  
  public String getDefinitionAppliesToClass() {
    return "@baseclass";
  }
  
  public String getAspect() {
    return "Action";
  }
  
  /**
   * Step 1 calls `PreDisplayHarness` on the step page only when the `performPreProcessing`
   * parameter evaluates equal to true. It returns false when skipped and true after the call
   * completes.
   */
  public boolean step1_circum0() {

    ClipboardPage myStepPage = tools.getStepPage();

    boolean pz_StepStat = true;
    boolean pz_CheckMessage = true;
    boolean pz_AttemptedStep = false;
// Each step pairs this prolog with `activityStepEpilog` in the final `finally`. That epilog runs
// on every exit path, including the early return when the step is skipped.
pega.activityStepProlog(this.snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum, "Call PreDisplayHarness");
try{
  /* PRE-PRECONDITIONS START */
  PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
  try
{
// The when-expression is traced with its source text before and after evaluation, so the trace
// shows both the expression and its boolean result.
pega.activityStepWhenExpressionProlog(this.pz_CurrentTraceInfo, "Param.performPreProcessing==\"true\"");
try {
    // Both sides go through the same boolean conversion, so any parameter value the conversion
    // treats as true passes the condition, not only the literal text "true".
    boolean pz_1 = (tools.getParamAsBoolean('S', "performPreProcessing") == tools.interpretBoolean("true"));

pega.activityStepWhenExpressionEpilog(this.pz_CurrentTraceInfo, "Param.performPreProcessing==\"true\"", pz_1);

    // A false precondition skips the step entirely. The method returns false before the method
    // frame is pushed, so `pz_AttemptedStep` stays false.
    if(!pz_1)
    {
      pega.activityStepSkipped("Skip Step / exit remaining iterations");
      return false;
    }
} catch (RuntimeException anyException) {
  oLog.error("Exception caught while evaluating when", anyException);
  // Any failure while evaluating the condition is logged and rethrown as
  // `IndeterminateConditionalException`, with the expression text prefixed to the message.
  throw new IndeterminateConditionalException("Param.performPreProcessing==\"true\" " + anyException.getMessage(), anyException);
 }
}  finally
{
   // This runs on every exit from the precondition, whether it passed, was skipped or threw, and
   // receives the precondition frame pushed above.
   FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
}
/* PRE-PRECONDITIONS END */

 PRStackFrame methodFrame = pega.pushStackFrame("Call PreDisplayHarness", null, false, true);
// From here on the epilog is told that the step was actually attempted.
pz_AttemptedStep = true;


  try{

    ParameterPage newParamsPage = null;
    // A null parameter page is passed to the called activity, and the step page is used as its
    // primary page.
    pega.invokeActivity(myStepPage, newParamsPage, "PreDisplayHarness", "@baseclass", 
                ""
        
        );

 }
finally
{
try
{   
      // Forward chaining runs after the step body even if the body threw. The nested `finally`
      // unwinds the method frame even if forward chaining itself fails.
      infEngine.forwardChain(tools);
}
finally {
  pega.unwind(methodFrame, true);
}
}

}
catch(ActivityTerminateException ate)
{
  throw ate;
}
catch(PRAppRuntimeException arte)
{
  throw arte;
}

catch(RuntimeException re)
{
  // Step-level runtime failures update the step status and go to the step exception handler before
  // being rethrown to `perform`.
  FUAUtil.activityStepStatusUpdateForException(pega, re);
  pega.activityStepExceptionHandler(re, this.snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum);
  throw re;
}
finally{
  // The step number is set again before the epilog, so the epilog always reports this step's
  // number.
  this.pz_CurrentStepNum = "1";
  pega.activityStepEpilog(this.snapshotLocalVariables(), this.pz_CurrentTraceInfo,this.pz_CurrentStepNum, "Call PreDisplayHarness", pz_AttemptedStep);

}
return pz_StepStat;
}
  
  /**
   * Step 2 runs only when `preActivity` is non-blank. It builds a parameter page for that
   * activity, runs it on the primary page, and pulls back any `readOnly` value the activity left
   * on that page.
   */
  public boolean step2_circum0() {

    // Only the call's side effects matter here; the step page it returns is not used.
    tools.getStepPage();

    boolean pz_StepStat = true;
    boolean pz_CheckMessage = true;
    boolean pz_AttemptedStep = false;
pega.activityStepProlog(this.snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum, "java");
try{
  /* PRE-PRECONDITIONS START */
  PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
  try
{
pega.activityStepWhenExpressionProlog(this.pz_CurrentTraceInfo, "param.preActivity!=\"\"");
try {
    boolean pz_2 = (!tools.getParamValue("preActivity").equals(""));

pega.activityStepWhenExpressionEpilog(this.pz_CurrentTraceInfo, "param.preActivity!=\"\"", pz_2);

    if(!pz_2)
    {
      pega.activityStepSkipped("Skip Step / exit remaining iterations");
      return false;
    }
} catch (RuntimeException anyException) {
  oLog.error("Exception caught while evaluating when", anyException);
  throw new IndeterminateConditionalException("param.preActivity!=\"\" " + anyException.getMessage(), anyException);
 }
}  finally
{
   FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
}
/* PRE-PRECONDITIONS END */

 PRStackFrame methodFrame = pega.pushStackFrame("java", null, false, true);
pz_AttemptedStep = true;


  try{

	  /*****************************************************************************************************************************************************  
      ******************This Java Step runs the activity named in the preActivity parameter.                                                           *****
      *****************************************************************************************************************************************************  	  
      ********Parameters given in preActivityParams (a JSON object or comma separated name:value pairs) and in preActivityDynamicParams
      ********are passed to the preActivity and copied to the current parameter page where not already defined.
      ***********************************************************************************************************************************************
   ****** "newParams" => NewParamsPage  for preActivity
   *****  "pgPrimary"=> PrimaryPage for preActivity
   ****** "pyActivityName" => Name of the preActivity to call. "pyClassName" => ClassName of the preActivity to call
   ********************************************************************************************************************************************************/
	  
	  ClipboardPage pgPrimary=tools.getPrimaryPage();
	  // This is the pre-activity's own parameter page. After `doActivity` it is also read back for
	  // `readOnly`.
	  ParameterPage newParams = new ParameterPage();	
	  // This is the current activity's parameter page. It is used only to test whether a name is
	  // already defined before a value is copied into it.
	  ParameterPage curParams = tools.getParameterPage();	
	  try{


	// This is JSON mode: a non-empty value that starts with "{" is parsed as a JSON object by
	// Gson. Input that does not parse as an object throws, and the `catch` below logs it, so the
	// pre-activity is not run.
	if(!tools.getParamValue("preActivityParams").equals("") && tools.getParamValue("preActivityParams").startsWith("{")){
	  /*******************************************************************************************
      ***************read parameter values from the JSON object**********************************
      ********************************************************************************************/	
	JsonObject preActivityParams = new Gson().fromJson(tools.getParamValue("preActivityParams"), JsonElement.class).getAsJsonObject();
	
	 /*******************************************************************************************
      ***************add Dynamic Parameters******************************************************
      ********************************************************************************************/
			String strDynamicParams = tools.getParamValue("preActivityDynamicParams");
			// Dynamic parameters are merged only in JSON mode. The comma-separated branch ignores
			// `preActivityDynamicParams`.
			if (!strDynamicParams.isEmpty()) {
				JsonObject dynamicParamsObj = new Gson().fromJson(strDynamicParams, JsonElement.class).getAsJsonObject();
				Set<Map.Entry<String, JsonElement>> dynamicParamsSet = dynamicParamsObj.entrySet();
				for (Map.Entry<String, JsonElement> entry : dynamicParamsSet) {
					String name = entry.getKey();
					String value = dynamicParamsObj.get(entry.getKey()).getAsString();
					// `addProperty` replaces a same-named key, so a dynamic parameter overrides
					// the matching entry in `preActivityParams`.
					preActivityParams.addProperty(name, value);
				}
			}
			/*****************************************************************************************
			 *********************** set each Parameter passed*********************************************
			 ****************************************************************************************/
			Set<Map.Entry<String, JsonElement>> entrySet = preActivityParams.entrySet();
			for (Map.Entry<String, JsonElement> entry : entrySet) {
				String name = entry.getKey();
				// Each value must convert to a string. A nested object, for example, throws, which
				// abandons the whole step body through the `catch` below.
				String value = preActivityParams.get(entry.getKey()).getAsString();
				// An empty key is skipped, so it reaches neither parameter page.
				if (name.isEmpty()) {
					continue;
				}
				newParams.putString(name, value);
				// Values are always given to the pre-activity, but they are copied into the
				// current parameters only where the name is absent. Existing caller values win.
				if (!curParams.containsKey(name)) {
					tools.putParamValue(name, value);
				}
			}
		}

		else if (!tools.getParamValue("preActivityParams").equals("") && !tools.getParamValue("preActivityParams").startsWith("{\""))
		{
			
			/*****************************************************************************************
		      *****************Set each name:value Parameter*******************************************
			 ****************************************************************************************/
			
			String[] activityParams = tools.getParamValue("preActivityParams").split(",");

			// This is the comma-separated mode, split on every comma. For example, "a:1, b
			// :x:y,c:" gives `a`="1" and `b`="x:y", because only the first colon separates key
			// from value. The key is trimmed and the value is not. The entry "c:" is dropped
			// because nothing follows its colon.
			for (int i = 0; i < activityParams.length; i++) {
				String activityParam = activityParams[i];
				int delimIndex = activityParam.indexOf(":");
				// This rejects entries with no colon and entries whose only colon is the last
				// character. An entry whose key trims to empty is rejected just below.
				if (delimIndex != -1 && delimIndex < activityParam.length() - 1) {
					String key = activityParam.substring(0, delimIndex).trim();
					if (!key.isEmpty()) {
						String value = activityParam.substring(delimIndex + 1);
						newParams.putString(key, value);
						if (!curParams.containsKey(key)) {
							tools.putParamValue(key, value);
						}
					}
				}
			}
		}

		// The activity is looked up by class name and activity name taken straight from the
		// `className` and `preActivity` parameters.
		HashStringMap keys = new HashStringMap();
		keys.putString("pxObjClass", "Rule-Obj-Activity");
		keys.putString("pyClassName", tools.getParamValue("className"));
		keys.putString("pyActivityName", tools.getParamValue("preActivity"));
		// This runs with `pgPrimary` as its primary page and `newParams` as its parameter page.
		// Any exception from parsing or from this call is caught and logged, and the step then
		// carries on.
		tools.doActivity(keys, pgPrimary, newParams);
	} catch (Exception e) {
            // Only the top stack frame is logged. The exception is swallowed, so a failing
            // pre-activity never stops the harness from being shown.
            StackTraceElement[] ex_stackTrace = e.getStackTrace();
          oLog.error("Exception occurred at Line : " + ex_stackTrace[0].getLineNumber() + ", in Function : "
                            + ex_stackTrace[0].getMethodName() + ", which is of Class : " + ex_stackTrace[0].getClassName() + " , in Java File : "
                            + ex_stackTrace[0].getFileName() + ".");
          oLog.error("Exception occured either while updating preActivity Param or executing preActivity in DisplayHarnessWithClass");
	} 

	       /***********************************************
           **********This gets the type of Harness*********
           **************set by the preActivity************
           **************** readOnly / Read Write *********
           ************************************************/
	
	String readOnly = newParams.getString("readOnly");
	// A non-empty `readOnly` left on the pre-activity's parameter page replaces the current
	// parameter. Step 4 then uses it when it picks the input mode.
	if (readOnly != null && !readOnly.equals(""))
	{
		tools.putParamValue("readOnly", readOnly);
	}
    }
    
  finally
  {
  try
  {   
        infEngine.forwardChain(tools);
  }
  finally {
    pega.unwind(methodFrame, true);
  }
  }
}
catch(ActivityTerminateException ate)
{
  throw ate;
}
catch(PRAppRuntimeException arte)
{
  throw arte;
}
catch(RuntimeException re)
{
  FUAUtil.activityStepStatusUpdateForException(pega, re);
  pega.activityStepExceptionHandler(re, this.snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum);
  throw re;
}
finally{
  this.pz_CurrentStepNum = "2";
  pega.activityStepEpilog(this.snapshotLocalVariables(), this.pz_CurrentTraceInfo,this.pz_CurrentStepNum, "java", pz_AttemptedStep);

}
return pz_StepStat;
}
  
  /**
   * Step 3 runs only when `ShowMobileHarness` is true. It calls `pyGenerateMobileHarness` and then
   * ends the activity by setting `nextBlock`, so step 4 never runs after it.
   */
  public boolean step3_circum0() {

    ClipboardPage myStepPage = tools.getStepPage();

    boolean pz_StepStat = true;
    boolean pz_CheckMessage = true;
    boolean pz_AttemptedStep = false;
pega.activityStepProlog(this.snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum, "Branch pyGenerateMobileHarness");
try{
  try{
  /* PRE-PRECONDITIONS START */
  PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
  try
{
pega.activityStepWhenExpressionProlog(this.pz_CurrentTraceInfo, "param.ShowMobileHarness");
try {
    // The parameter itself is read as a boolean; it is not compared with a literal as in step 1.
    boolean pz_3 = tools.getParamAsBoolean('T', "ShowMobileHarness");

pega.activityStepWhenExpressionEpilog(this.pz_CurrentTraceInfo, "param.ShowMobileHarness", pz_3);

    if(!pz_3)
    {
      pega.activityStepSkipped("Skip Step / exit remaining iterations");
      return false;
    }
} catch (RuntimeException anyException) {
  oLog.error("Exception caught while evaluating when", anyException);
  throw new IndeterminateConditionalException("param.ShowMobileHarness " + anyException.getMessage(), anyException);
 }
}  finally
{
   FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
}
/* PRE-PRECONDITIONS END */

 PRStackFrame methodFrame = pega.pushStackFrame("Branch pyGenerateMobileHarness", null, false, true);
pz_AttemptedStep = true;


  try{

    ParameterPage newParamsPage = null;
    pega.invokeActivity(myStepPage, newParamsPage, "pyGenerateMobileHarness", "@baseclass", 
                ""
        
        );           
    // Setting `nextBlock` here already makes `perform` skip step 4, before the transition below
    // runs.
    this.nextBlock = "***";
 }
finally
{
try
{   
      infEngine.forwardChain(tools);
}
finally {
  pega.unwind(methodFrame, true);
}
}

}
catch(ActivityTerminateException ate)
{
  throw ate;
}
catch(PRAppRuntimeException arte)
{
  throw arte;
}

catch(RuntimeException re)
{
  FUAUtil.activityStepStatusUpdateForException(pega, re);
  pega.activityStepExceptionHandler(re, this.snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum);
  throw re;
}
{
  // The transition block is reached only after the branch call returned normally, because every
  // exception above is rethrown.
  PRStackFrame pz_tranStackFrame = pega.pushStackFrame(null, false, true, PRStackFrame.Type.TRANSITIONS);
  try
    {

    // If this when-rule evaluates false, the step returns true and leaves `nextBlock` as the
    // branch body set it.
    boolean pz__1 = pega.invokeWhen("Always", "@baseclass", "@baseclass");

    if(!pz__1)
    {
      return pz_StepStat;
    }
    this.nextBlock = "***";
    // Records -1 with the transition label on the step status, alongside the `nextBlock` exit.
    tools.getStepStatus().set(-1, "DisplayHarnessWithClass - Transition", null);
    // Clearing this flag changes what the check in the `finally` below is given, once the exit
    // transition has been taken.
    pz_CheckMessage = false;

  }
  finally
  {
  FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_tranStackFrame);
  }
  // A step that takes the exit transition returns false.
  return false;
  }
}
finally{
  this.pz_CurrentStepNum = "3";
  pega.activityStepEpilog(this.snapshotLocalVariables(), this.pz_CurrentTraceInfo,this.pz_CurrentStepNum, "Branch pyGenerateMobileHarness", pz_AttemptedStep);

}
}
  
  /**
   * Step 4 has no precondition. It builds the lookup keys for a `Rule-HTML-Harness`, picks the
   * input mode, streams the harness, and stores the HTML on the thread page. If streaming fails,
   * it streams a `HarnessFail` harness instead.
   */
  public boolean step4_circum0() {

    tools.getStepPage();

    boolean pz_StepStat = true;
    boolean pz_AttemptedStep = false;
pega.activityStepProlog(this.snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum, "java");
try{

 PRStackFrame methodFrame = pega.pushStackFrame("java", null, false, true);
pz_AttemptedStep = true;


  try{
              // These parameters are set on the current parameter page before the harness is
              // streamed, so the stream can see them.
              tools.putParamValue("EnableDirectStreaming", "true");
     tools.putParamValue("pyPrimaryPage", "pyDeveloper");
     // The HTML document is opened before streaming. It is opened again in the failure path before
     // the fallback harness is streamed.
     tools.openHTMLDoc();

// Default to DispatchStream to true.
     tools.putParamValue("pyDispatchStream", "true");

     StringMap keys = new HashStringMap();
     keys.putString("pxObjClass","Rule-HTML-Harness");
     // The class key is added only when `className` is non-blank; `harnessName` is always used,
     // trimmed.
     if( ! tools.getParamValue("className").equals("")) {
       keys.putString("pyClassName",(tools.getParamValue("className")).trim());
     }
     keys.putString("pyStreamName",(tools.getParamValue("harnessName")).trim());
     // `Purpose` mirrors the trimmed harness name.
     tools.putParamValue("Purpose",(tools.getParamValue("harnessName")).trim());
     ParameterPage params=tools.getParameterPage();
     // A lower-case `readOnly`, for example one set by step 2, is copied to `ReadOnly` only when
     // `ReadOnly` is not already defined.
     if(params.isDefined("readOnly") && !params.isDefined("ReadOnly")) {
       params.copyParameter("readOnly","ReadOnly");
     }
     String ReadOnly = tools.getParamValue("ReadOnly");
     String readOnlyMode = tools.getParamValue("readOnlyMode");
     // For example, `ReadOnly`="TRUE" gives NoInput. `ReadOnly`="-1" with an empty `readOnlyMode`
     // also gives NoInput. `ReadOnly`="-1" with `readOnlyMode`="false" gives InputEnabled. Either
     // way `ReadOnly` is normalised to "-1" or "0".
     if(ReadOnly.equalsIgnoreCase("true") || readOnlyMode.equalsIgnoreCase("true") ||(ReadOnly.equals("-1") && "".equals(readOnlyMode))){
           keys.putString("pzInput","NoInput");
           params.putParamValue("ReadOnly","-1");
     }
     else {
           keys.putString("pzInput","InputEnabled");
           params.putParamValue("ReadOnly","0");    
     }

     // The thread page receives the frame name and, later, the produced stream.
     ClipboardPage threadPage = tools.getThread().getThreadPage();
     // The frame name is passed through `crossScriptingFilter` and trimmed before it is stored.
     String strFrameName =StringUtils.crossScriptingFilter((tools.getParamValue("frameName"))).trim();
     threadPage.putString("pyHTMLFrame",strFrameName);
     String stream = null;
     try {
       // With `displayOnPage`, when the page named by `pzPrimaryPage` has a `pxObjClass` other
       // than `className` (compared ignoring case), a new page of `className` is filled with the
       // old page's contents and renamed to the old name. The stream then renders against a page
       // of the requested class.
       if ( "displayOnPage".equals(tools.getParamValue("renderAction")) ) {
           String strPrimaryPageName = tools.getParamValue("pzPrimaryPage");
           // If no page has this name, or it has no `pxObjClass`, the resulting exception is
           // caught below and handled as a failed render.
           if( ! tools.findPage(strPrimaryPageName).getString("pxObjClass").equalsIgnoreCase(tools.getParamValue("className")) ) {
               ClipboardPage pg_pzPrimaryPageTemp = tools.createPage(tools.getParamValue("className"),"");
               pg_pzPrimaryPageTemp.putAll(tools.findPage(strPrimaryPageName),(byte)0);
               pg_pzPrimaryPageTemp.rename(strPrimaryPageName);
         }
       }               
       // The key map's string form is exposed as the `OUT` parameter before streaming.
       tools.putParamValue("OUT", keys.toString()); 
       stream = tools.getStream(keys, tools.findPage(tools.getParamValue("pzPrimaryPage")));
     } catch (ActivityTerminateException e) {
          // Termination passes straight through. Every other `Throwable`, including Errors,
          // switches to the failure harness.
          throw e;
     } catch (Throwable t) {
          tools.openHTMLDoc();

          // For the three platform exception types the message becomes `ErrorMessage`; for
          // anything else the full `toString()` is used.
          if (t instanceof PRRuntimeError) {
               tools.putParamValue("ErrorMessage",t.getMessage());
          } else if (t instanceof PRRuntimeException) {
               tools.putParamValue("ErrorMessage",t.getMessage());                     
          } else if (t instanceof PRAppRuntimeException) {
               tools.putParamValue("ErrorMessage", t.getMessage());
          } else {
               tools.putParamValue("ErrorMessage", t.toString());
          }
              
          ParameterPage pg_ParamPage = tools.getParameterPage();
          ClipboardPage pg_stepPage = tools.getStepPage();
          String stepPageName = "";
          if(pg_stepPage != null){
            stepPageName = pg_stepPage.getName();
          }
          
          // The step page's name, and every parameter as key:value lines, are logged before the
          // fallback is rendered.
          oLog.error("Failed Show Harness action running on " + stepPageName + " page.");
          
          oLog.error("These are parameters received:");
          if (pg_ParamPage != null){
                 Set paramSet = pg_ParamPage.keySet();
                 if (paramSet != null){
                      Iterator paramsItr = paramSet.iterator();
                      String strKey = "";
                      String strValue = "";
                      String strAllParams = "";
                      while(paramsItr.hasNext()){
                           strKey = paramsItr.next().toString();
                           strValue = tools.getParamValue(strKey);
                           strAllParams += strKey+":"+strValue+"\n";
                      }
                      if(strAllParams.length()>0){
                           oLog.error(strAllParams);
                      }
                 }
          }
          
          // In the failure path `ReadOnly` holds the mode keyword, NoInput or InputEnabled, not
          // "-1" or "0".
          tools.putParamValue("ReadOnly", keys.getString("pzInput"));
          tools.putParamValue("StackTrace", stackTraceOf(t));
          // The same keys are reused, so class and input mode are kept and only the harness name
          // changes.
          keys.putString("pyStreamName", "HarnessFail"); 

          ClipboardPage pg_primaryPage = tools.getPrimaryPage();
          String strPrimaryPage = tools.getParamValue("pzPrimaryPage");
          // The fallback page is chosen in order: the current primary page, else the page named by
          // `pzPrimaryPage`, else `pyPortal`. Those lookups can still return null. If the fallback
          // stream throws, the exception leaves the step.
          if(pg_primaryPage == null && strPrimaryPage != null && !strPrimaryPage.isEmpty()){
            pg_primaryPage = tools.findPage(strPrimaryPage,false);
          }
          else if(pg_primaryPage == null && (strPrimaryPage == null || strPrimaryPage.isEmpty())){
            pg_primaryPage = tools.findPage("pyPortal", false);
          }
          stream = tools.getStream(keys, pg_primaryPage, 16777216L );
     }
     
     // A null stream writes a placeholder message to `pyXMLStream` instead of setting
     // `pxHTMLStream`.
     if (stream != null) {
          threadPage.putString("pxHTMLStream",stream);
     } else {
          threadPage.putString("pyXMLStream","No stream to display");               
     }
 }
finally
{
try
{   
      infEngine.forwardChain(tools);
}
finally {
  pega.unwind(methodFrame, true);
}
}

}
catch(ActivityTerminateException ate)
{
  throw ate;
}
catch(PRAppRuntimeException arte)
{
  throw arte;
}

catch(RuntimeException re)
{
  FUAUtil.activityStepStatusUpdateForException(pega, re);
  pega.activityStepExceptionHandler(re, this.snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum);
  throw re;
}
finally{
  this.pz_CurrentStepNum = "4";
  pega.activityStepEpilog(this.snapshotLocalVariables(), this.pz_CurrentTraceInfo,this.pz_CurrentStepNum, "java", pz_AttemptedStep);

}
return pz_StepStat;
}
  
  @Override
  public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
    return this.oTraceInfo;
  }
  
  /**
   * Builds a new two-element array on each call, holding the ruleset name and then the version,
   * taken from the shared trace info.
   */
  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] { oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion() };
  }
  
      /**
       * An empty value lets `perform` continue with the next step. "***" is the only other value
       * set here, by step 3.
       */
      public String nextBlock = "";
    boolean pz_Status = true;

    /**
     * This is true while an exception is leaving a step, telling `perform` that the step already
     * recorded the method status.
     */
    boolean pz_methodStatusUpdated = false;

    private boolean debugIsOn = false;

    private int forEachCounter = 0;
    
    private int pz_forEachSkipClass = 0;

    /**
     * This is set by `cleanForReuse`. It must not be null when a step runs, because every step
     * body calls `forwardChain` on it.
     */
    private InfEngUtils infEngine = null;

        ClipboardProperty nextProperty = null;
    
    String pz_CurrentRuleKey="";
    
    String pz_CurrentCircumstance="";
    
    String pz_CurrentStepNum="";
    
    ActivityTraceInfo pz_CurrentTraceInfo = null;
    
    String pz_thisPageClass="";
    
    com.lanritec.belvarex.pub.dictionary.Dictionary pz_Dictionary=null;
    
    private static final boolean isAllowedInWeb = true ;   
    String statusReturnedFromNestedLoop = "";

  
   /**
    * Resets every shared per-run field, so that a reused instance carries no `nextBlock`, step
    * number or trace info from its previous run.
    */
   public void initializeStandardLocalVariables() {
    this.nextBlock = "";
    this.pz_Status = true;
    this.pz_methodStatusUpdated = false;
    this.debugIsOn = false;
    this.forEachCounter = 0;
    this.pz_forEachSkipClass=0;
    this.infEngine = null;
    this.nextProperty = null;
    this.pz_CurrentRuleKey = "";
    this.pz_CurrentCircumstance = "";
    this.pz_CurrentStepNum = "";
    this.pz_CurrentTraceInfo = null;
    this.pz_thisPageClass = "";
    this.pz_Dictionary=null;
    this.statusReturnedFromNestedLoop = "";
  }
  public String primaryPage = "";

  public void initializeUserLocalVariables() {
    this.primaryPage = "";
  }
  /**
   * Returns null when local-variable collection is disabled. The prolog, epilog and exception
   * handlers receive that null as they are.
   */
  public StringMap snapshotLocalVariables() {
    if (!pega.isLocalVariableCollectionEnabled()) {
      return null;
    }
    StringMap smRetVal = new HashStringMap();      
    // A null `primaryPage` is recorded as a marker string, so the snapshot never holds a null
    // value.
    smRetVal.putString("primaryPage", primaryPage == null ? "#pz#null-value#" : primaryPage.toString());
  return smRetVal;
}
  /**
   * Both `tools` and `pega` are bound to the same context. This must run before `perform`, which
   * it does through the constructor, and again on reuse.
   */
  public void cleanForReuse(PegaAPI aContext) {
    this.tools = aContext;
    this.pega = aContext;
    initializeStandardLocalVariables();
    initializeUserLocalVariables();
    // If the context is null, `infEngine` stays null as well.
    this.infEngine = (this.pega == null) ? null: this.pega.getInfEngUtils();

  }
  /**
   * Turns a throwable into a string by calling a library function through a call site that is
   * built on the first call and cached in cell 0. Later calls reuse the cached call site, or
   * rethrow the cached `LinkageError` if building it failed.
   */
  private static String stackTraceOf(java.lang.Throwable throwable) {
      Linkage linked=Linkage.cells.get(0);
      if(linked==null){
          try{
              // The bootstrap receives the lookup, the name `getStackTrace`, the expected
              // (Throwable)String type and two library identifiers. `site` rejects a call site
              // whose target type differs from that expected type.
              linked=Linkage.keep(0,Linkage.site(linkFunctionHandle(),java.lang.invoke.MethodHandles.lookup(),"getStackTrace",stackTraceType(), "pega_rules_utilities", "getStackTrace--(Throwable)" ),null);
          } catch(LinkageError error){
              // A linkage failure is cached, so every later call rethrows the same error without
              // trying again.
              linked=Linkage.keep(0, null, error );
          }
      }
      try{
          // `invokeExact` requires the exact (Throwable)String type, which is why the result is
          // cast to String at the call.
          return (String)( (java.lang.invoke.CallSite)linked.get() ).getTarget().invokeExact(throwable);
      } catch(java.lang.Throwable thrown){
          // Any throwable from the target, checked or unchecked, is rethrown unchanged through
          // `pass`.
          throw Linkage.pass(thrown);
      }
  }
    
    
/**
 * Looks up the static `linkFunction` bootstrap once and caches it in cell 1; a lookup failure is
 * cached as a `LinkageError`.
 */
private static java.lang.invoke.MethodHandle linkFunctionHandle(){
    Linkage linked=Linkage.cells.get(1);
    if(linked==null){
        try{
            linked=Linkage.keep(1,java.lang.invoke.MethodHandles.lookup().findStatic(com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler.class, "linkFunction",linkFunctionType()), null);
        } catch(ReflectiveOperationException error){
            // Reflective exceptions become the matching `LinkageError` subtype, so callers only
            // ever see errors from `get()`.
            linked=Linkage.keep(1, null, Linkage.failure(error));
        } catch(LinkageError error){
            linked=Linkage.keep(1, null, error);
        }
    }
    return (java.lang.invoke.MethodHandle)linked.get();
}

/**
 * The standard bootstrap shape: (Lookup, String, MethodType, Object[]) returning a `CallSite`.
 */
private static java.lang.invoke.MethodType linkFunctionType(){
    Class<?>[] parameters={java.lang.invoke.MethodHandles.Lookup.class,java.lang.String.class,java.lang.invoke.MethodType.class,java.lang.Object[].class};
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters );
}

    /**
     * The type the linked call site must expose: it takes a `Throwable` and returns a `String`.
     */
    private static java.lang.invoke.MethodType stackTraceType(){
        Class<?>[] parameters={java.lang.Throwable.class};
        return java.lang.invoke.MethodType.methodType(String.class, parameters );
    }
    

  /**
   * Shared trace metadata for this activity. It is assigned to `pz_CurrentTraceInfo` at the start
   * of `perform` and also serves the unqualified-version queries.
   */
  private final static com.lanritec.belvarex.priv.tracer.ActivityTraceInfo oTraceInfo = new com.lanritec.belvarex.priv.tracer.ActivityTraceInfo("RULE-OBJ-ACTIVITY @BASECLASS DISPLAYHARNESSWITHCLASS #20200609T095915.770 GMT"
  ,"@baseclass DisplayHarnessWithClass"
  ,"Pega-Desktop"
  ,"08-05-01"
  ,true
  ,false
  ,""
  ,"ACTIVITY"
  ,"20200708T110347.070 GMT"
  
  ,"Rule-Obj-Activity"
);
    
  /**
   * Caches one outcome per slot, either a value or a `LinkageError`, so each link is attempted
   * until a result is stored. From then on that result is replayed.
   */
  private static final class Linkage{
      /**
       * Slot 0 holds the stack-trace call site and slot 1 holds the bootstrap handle.
       */
      static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells=new java.util.concurrent.atomic.AtomicReferenceArray<>(2);
      final Object value; final LinkageError error;
      Linkage(Object value,LinkageError error){ this.value=value; this.error=error; }
      
      static Linkage keep(int cell,Object value,LinkageError error){
          // `compareAndSet` keeps the first stored result. A thread that loses a race gets the
          // winner's result back, so all callers share one outcome.
          cells.compareAndSet(cell, null,new Linkage(value,error));
          return cells.get(cell);
      }
      
      /**
       * Rethrows the cached error if there is one; otherwise returns the cached value.
       */
      Object get(){
          if (error!=null){
              throw error;
          }else{
              return value;
          }
      }
      
      /**
       * Invokes the bootstrap with the arguments. The result must be a `CallSite` whose target
       * type equals `arguments[2]`, the expected `MethodType`.
       */
      static Object site(java.lang.invoke.MethodHandle bootstrap,Object...arguments){
          try{
              Object made=bootstrap.invokeWithArguments(arguments);
              if (!(made instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
              if (!( (java.lang.invoke.CallSite)made).getTarget().type().equals(arguments[2])) throw new java.lang.invoke.WrongMethodTypeException();
              return made;
          }catch(Error error){
              throw error;
          }catch(java.lang.Throwable thrown){
              // Errors propagate as they are; any other throwable is wrapped in
              // `BootstrapMethodError`.
              throw new BootstrapMethodError(thrown);
          }
      }
      
      /**
       * Requires a bootstrap taking at least two parameters with a `Lookup` first. It invokes the
       * bootstrap and passes the result through an identity handle of the class in `arguments[2]`,
       * which checks the result against that class.
       */
      static Object constant(java.lang.invoke.MethodHandle bootstrap,Object...arguments){
          try{
              if (bootstrap.type().parameterCount()<2 || bootstrap.type().parameterType(0)!=java.lang.invoke.MethodHandles.Lookup.class) throw new BootstrapMethodError();
              return java.lang.invoke.MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
          }catch(Error error){
              throw error;
          }catch(java.lang.Throwable thrown){
              throw new BootstrapMethodError(thrown);
          }
      }
      
      /**
       * Returns the cause directly when it is already a `LinkageError`. Otherwise the checks run
       * in order and the last matching one wins; an unmatched exception becomes
       * `IncompatibleClassChangeError`.
       */
      static LinkageError failure(ReflectiveOperationException thrown){
          if( thrown.getCause() instanceof LinkageError ) return (LinkageError)thrown.getCause();
          LinkageError error=new IncompatibleClassChangeError(thrown.getMessage());
          if( thrown instanceof IllegalAccessException )error=new IllegalAccessError(thrown.getMessage());
          if( thrown instanceof NoSuchMethodException )error=new NoSuchMethodError(thrown.getMessage());
          if( thrown instanceof NoSuchFieldException )error=new NoSuchFieldError(thrown.getMessage());
          // The original cause is kept, or the reflective exception itself when it has no cause.
          error.initCause(thrown.getCause() == null? thrown : thrown.getCause() );
          return error;
      }
      
      /**
       * Rethrows any throwable without wrapping it. The declared `RuntimeException` return type
       * only lets callers write `throw pass(t)`; the method never returns.
       */
      @SuppressWarnings("unchecked") static<T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable thrown) throws T{	throw (T)thrown; }
  }


}
