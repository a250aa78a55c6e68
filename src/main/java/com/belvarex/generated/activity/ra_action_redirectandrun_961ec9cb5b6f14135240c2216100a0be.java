/*
 * Redirects a request by optionally resetting the case type, purging a named thread or freeing the
 * clipboard, rewriting and encoding the Location parameter, and then either handing the request to
 * a response thread or sending an HTTP redirect under another access group. perform calls
 * step1_circum0 through step6_circum0 in order. Each step checks its when conditions and returns
 * false to skip, or else runs its body between stack frame pushes and pops. Steps share data only
 * through parameters (mainly Location and ThreadName) and the unencodedLocation field, which step
 * 5 fills and step 6 reads. cleanForReuse must run before perform, since it binds tools, pega and
 * the inference engine that every step uses.
 */
package com.belvarex.generated.activity;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.InfEngUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.authorization.PegaAuthorization;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.priv.runtime.ITracerMetaData;
import com.lanritec.belvarex.priv.tracer.ActivityTraceInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.PRAppRuntimeException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadRulesetException;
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
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Instances can be reused: the constructor and cleanForReuse bind the context and reset every
 * per-run field, so each run of perform must start from cleanForReuse. All run state is kept in
 * unsynchronized instance fields, so overlapping calls on one instance would share them.
 */
@SuppressWarnings({"ThrowFromFinallyBlock"})
public class ra_action_redirectandrun_961ec9cb5b6f14135240c2216100a0be extends AbstractActivity implements Activity, FUAReusable, FUASupport, WebAllowable, ITracerMetaData  {

  
/* Runtime Information
 RULE-OBJ-ACTIVITY @BASECLASS REDIRECTANDRUN #20180907T185142.992 GMT
 @baseclass RedirectAndRun
 Pega-RulesEngine
 08-02-01
 REDIRECTANDRUN
*/

  private static final LogHelper oLog = new LogHelper("Rule_Obj_Activity.RedirectAndRun._baseclass.Action");

  // Delegates to cleanForReuse, so a new instance starts in the same state as a reused one.
  public ra_action_redirectandrun_961ec9cb5b6f14135240c2216100a0be(com.lanritec.belvarex.priv.PegaAPI aContext) {
    cleanForReuse(aContext);
  }


  public void perform()   {
    try {
      // These fields feed the exception handlers and the epilog below, so they are set before the
      // prolog can refuse or fail.
      pz_CurrentRuleKey = "RULE-OBJ-ACTIVITY @BASECLASS REDIRECTANDRUN #20180907T185142.992 GMT";
      pz_CurrentCircumstance = "0";
      pz_CurrentTraceInfo = oTraceInfo;
      // When activityProlog returns false no step runs, but the finally block still calls
      // activityEpilog with the same trace info.
      if( pega.activityProlog( snapshotLocalVariables(),pz_CurrentTraceInfo) ){
        ClipboardPage thisStepPage = null;
        pz_Dictionary = tools.getThread().getDictionary();
        // pz_Status is reset to true before each step, so a false result from a skipped step never
        // stops later steps. initializeStandardLocalVariables sets nextBlock to empty and nothing
        // in this class changes it, so every gate here is passed and all six steps run in order.
        pz_Status = true;if( nextBlock.equals("") ) {
          pz_methodStatusUpdated = false;
          pz_CurrentStepNum = "1" ;
          if (oLog.isDebugEnabled()) oLog.debug("Running step 1_circum0" );
          thisStepPage = tools.getStepPage();
          String pageName = "pxRequestor";
          // Step 1 runs against the pxRequestor page rather than the inherited step page. The
          // first lookup passes true; if it returns null, a second lookup with false is made and
          // the returned page gets pxObjClass Code-Pega-Requestor before use.
          thisStepPage = tools.findPage( pageName, true);
          if (thisStepPage == null) {
            thisStepPage = tools.findPage(pageName, false);
            thisStepPage.putString("pxObjClass", "Code-Pega-Requestor");
          }
          // Only step 1 pushes an explicit step page into its frame; steps 2 to 6 use the overload
          // without a page.
          PRStackFrame pz_StackFrame1_circum0 = (PRStackFrame)
            pega.pushStackFrame( null, thisStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY @BASECLASS REDIRECTANDRUN #20180907T185142.992 GMT Step: 1 Circum: 0" );
          try {
            pz_Status = step1_circum0();
          } finally {
            // The frame is popped in finally so a failing step still leaves the stack balanced.
            // pz_methodStatusUpdated turns true even on failure, so the PRRuntimeException handler
            // writes .pxMethodStatus only for exceptions raised while preparing a step (finding
            // its page or pushing its frame), not for those thrown out of a step method.
            pega.popStackFrame(pz_StackFrame1_circum0, false);
            pz_methodStatusUpdated = true;
          }
        }
        pz_Status = true;if( nextBlock.equals("") ) {
          pz_methodStatusUpdated = false;
          pz_CurrentStepNum = "2" ;
          if (oLog.isDebugEnabled()) oLog.debug("Running step 2_circum0" );
          PRStackFrame pz_StackFrame2_circum0 = (PRStackFrame)
            pega.pushStackFrame( null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY @BASECLASS REDIRECTANDRUN #20180907T185142.992 GMT Step: 2 Circum: 0" );
          try {
            pz_Status = step2_circum0();
          } finally {
            pega.popStackFrame(pz_StackFrame2_circum0, false);
            pz_methodStatusUpdated = true;
          }
        }
        pz_Status = true;if( nextBlock.equals("") ) {
          pz_methodStatusUpdated = false;
          pz_CurrentStepNum = "3" ;
          if (oLog.isDebugEnabled()) oLog.debug("Running step 3_circum0" );
          PRStackFrame pz_StackFrame3_circum0 = (PRStackFrame)
            pega.pushStackFrame( null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY @BASECLASS REDIRECTANDRUN #20180907T185142.992 GMT Step: 3 Circum: 0" );
          try {
            pz_Status = step3_circum0();
          } finally {
            pega.popStackFrame(pz_StackFrame3_circum0, false);
            pz_methodStatusUpdated = true;
          }
        }
        pz_Status = true;if( nextBlock.equals("") ) {
          pz_methodStatusUpdated = false;
          pz_CurrentStepNum = "4" ;
          if (oLog.isDebugEnabled()) oLog.debug("Running step 4_circum0" );
          PRStackFrame pz_StackFrame4_circum0 = (PRStackFrame)
            pega.pushStackFrame( null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY @BASECLASS REDIRECTANDRUN #20180907T185142.992 GMT Step: 4 Circum: 0" );
          try {
            pz_Status = step4_circum0();
          } finally {
            pega.popStackFrame(pz_StackFrame4_circum0, false);
            pz_methodStatusUpdated = true;
          }
        }
        pz_Status = true;if( nextBlock.equals("") ) {
          pz_methodStatusUpdated = false;
          pz_CurrentStepNum = "5" ;
          if (oLog.isDebugEnabled()) oLog.debug("Running step 5_circum0" );
          PRStackFrame pz_StackFrame5_circum0 = (PRStackFrame)
            pega.pushStackFrame( null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY @BASECLASS REDIRECTANDRUN #20180907T185142.992 GMT Step: 5 Circum: 0" );
          try {
            pz_Status = step5_circum0();
          } finally {
            pega.popStackFrame(pz_StackFrame5_circum0, false);
            pz_methodStatusUpdated = true;
          }
        }
        pz_Status = true;if( nextBlock.equals("") ) {
          pz_methodStatusUpdated = false;
          pz_CurrentStepNum = "6" ;
          if (oLog.isDebugEnabled()) oLog.debug("Running step 6_circum0" );
          PRStackFrame pz_StackFrame6_circum0 = (PRStackFrame)
            pega.pushStackFrame( null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY @BASECLASS REDIRECTANDRUN #20180907T185142.992 GMT Step: 6 Circum: 0" );
          try {
            pz_Status = step6_circum0();
          } finally {
            pega.popStackFrame(pz_StackFrame6_circum0, false);
            pz_methodStatusUpdated = true;
          }
        }

    }
    }
    catch( com.lanritec.belvarex.pub.runtime.ActivityTerminateException ate ) {
      // Terminate and application exceptions are caught first, so they pass straight through
      // without the status write and handler call that other runtime exceptions get.
      throw ate;
    }
    catch( PRAppRuntimeException arte ) {
       throw arte;
    }
    catch( PRRuntimeException prre ) {
      if( !pz_methodStatusUpdated ) {
       pega.setThreadPropertyValue(".pxMethodStatus", prre.toString() );
      }
       // The handler gets the last step number set, so a failure inside step N is reported against
       // N.
       pega.activityStepExceptionHandler( prre, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw prre;
    }
    catch( RuntimeException re ) {
      // Unlike the PRRuntimeException case, other runtime exceptions always overwrite
      // .pxMethodStatus.
      pega.setThreadPropertyValue(".pxMethodStatus", re.toString() );
       pega.activityStepExceptionHandler( re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    }
    finally {
      // Runs on every exit path, including a refused prolog and rethrown exceptions.
      pega.activityEpilog( snapshotLocalVariables(), pz_CurrentTraceInfo );
    }
    return;
  }


  // The reuse lifecycle hooks do nothing; all per-run resetting happens in cleanForReuse.
  public void fuaInit() {return;}
  public void fuaDestroy() {return;}
  public boolean isAllowedInWeb() {return isAllowedInWeb;}
    private static final String[] oDependencies = {
    "Rule-Obj-Activity:REDIRECTANDRUN",
  };
  // Returns the shared static array itself, not a copy.
  public String[] getUsedRules() {
    return oDependencies;
  }
  private static final com.lanritec.belvarex.priv.generator.DependentRuleInfo[] oDependentRuleInfos = {
  new com.lanritec.belvarex.priv.generator.DependentRuleInfo("REDIRECTANDRUN", "Rule-Obj-Activity", "@BASECLASS", false, "", "Pega-RulesEngine", "08-02-01", "RULE-OBJ-ACTIVITY @BASECLASS REDIRECTANDRUN #20180907T185142.992 GMT", "!REDIRECTANDRUN", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 1437675053 )
  };
  public com.lanritec.belvarex.priv.generator.DependentRuleInfo[] getDependentRuleInfos () {
      return oDependentRuleInfos;
  }
  public static String getFUAContentHash() {return "10a6f84b3e910d86b61d687441c93739";}
  public String getDefinitionAppliesToClass() {return "@baseclass";}
  public String getAspect() {return "Action";}
        




  // Calls setViaPropRef for .pxCurrentCaseType on the step page with pRef_7 and an empty string,
  // but only when all three conditions hold: the property exists and has a value, the thread is
  // named Developer ignoring case, and a non-empty AccessGroupName differs from the thread's
  // pxCurrentAccessGroup ignoring case. The first false condition returns at once, so later
  // conditions are not evaluated.
  public boolean step1_circum0()   {
    
    ClipboardPage myStepPage = tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_CheckMessage = true;
    boolean pz_AttemptedStep = false;
    // The prolog here and the epilog in the outer finally bracket the whole step, including the
    // early returns taken when a condition is false.
    pega.activityStepProlog( snapshotLocalVariables(),pz_CurrentTraceInfo, pz_CurrentStepNum,"Property-Set");

    try {
      // Conditions are evaluated inside a separate Preconditions frame. The finally check below
      // receives that frame and pz_CheckMessage whether the conditions passed, failed or threw.
      PRStackFrame pz_preStackFrame =
        (PRStackFrame)pega.pushStackFrame( "Preconditions", null, false, true );
      try {
          
/* when */
{
  pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo,"@PropertyExists(\"pxCurrentCaseType\") &amp;&amp; @(Pega-RULES:Utilities).PropertyHasValue(tools, \"pxCurrentCaseType\")");
  try {
    // && short-circuits, so PropertyHasValue is resolved only when PropertyExists returned true.
    // Both calls go through resolveMethodCall by signature string, and their Object results are
    // cast to Boolean.
    boolean whenResult5a81b8046994afb6abfc35542b9afa00 = ( Boolean )  pega.resolveMethodCall("PropertyExists--(String)","PropertyExists", null,  null,  new Object[]{"pxCurrentCaseType"} )  && ( Boolean )  pega.resolveMethodCall("PropertyHasValue--(PublicAPI,String)","PropertyHasValue", "Pega-RULES", "Utilities",  new Object[]{tools,"pxCurrentCaseType"} ) ; 
    pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo,"@PropertyExists(\"pxCurrentCaseType\") &amp;&amp; @(Pega-RULES:Utilities).PropertyHasValue(tools, \"pxCurrentCaseType\")",whenResult5a81b8046994afb6abfc35542b9afa00);
    if (!whenResult5a81b8046994afb6abfc35542b9afa00) {
      pega.activityStepSkipped("Skip Step / exit remaining iterations");
      // Returning inside the try still runs the Preconditions finally and the step epilog; perform
      // treats the false result as a skip and moves on.
      return false;
    }
  } catch (RuntimeException anyException) {
    oLog.error("Exception caught while evaluating when" , anyException);
    // Any runtime failure during evaluation is rethrown as IndeterminateConditionalException. Its
    // message is the expression text, a space, then the original message, so both the log and the
    // exception name the condition.
    throw new IndeterminateConditionalException(new StringBuilder("@PropertyExists(\"pxCurrentCaseType\") &amp;&amp; @(Pega-RULES:Utilities).PropertyHasValue(tools, \"pxCurrentCaseType\") ").append(anyException.getMessage()).toString(),anyException);
  }
}

/* when */
{
  pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo,"@equalsIgnoreCase(pxThread.pxThreadName, \"Developer\")");
  try {
    // Reads pxThreadName from the pxThread page of class Code-Pega-Thread through the static
    // threadNameQuery and compares it with Developer ignoring case.
    boolean whenResult87bdb1df4650ca5988f8b44506dd3371 = ( Boolean )  pega.resolveMethodCall("equalsIgnoreCase--(String,String)","equalsIgnoreCase", null,  null,  new Object[]{threadNameQuery.resolveToString( tools, pega.findPageWithException("pxThread", "Code-Pega-Thread"), 'T' ),"Developer"} ) ; 
    pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo,"@equalsIgnoreCase(pxThread.pxThreadName, \"Developer\")",whenResult87bdb1df4650ca5988f8b44506dd3371);
    if (!whenResult87bdb1df4650ca5988f8b44506dd3371) {
      pega.activityStepSkipped("Skip Step / exit remaining iterations");
      return false;
    }
  } catch (RuntimeException anyException) {
    oLog.error("Exception caught while evaluating when" , anyException);
    throw new IndeterminateConditionalException(new StringBuilder("@equalsIgnoreCase(pxThread.pxThreadName, \"Developer\") ").append(anyException.getMessage()).toString(),anyException);
  }
}

/* when */
{
  pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo,"Param.AccessGroupName != \"\" &amp;&amp; @notEqualsIgnoreCase(pxThread.pxCurrentAccessGroup, Param.AccessGroupName)");
  try {
    // An empty AccessGroupName makes the ternary false without resolving the access group query.
    // Example: parameter GroupA against current groupa gives false, because they are equal
    // ignoring case, and the step is skipped; against GroupB it gives true.
    boolean whenResult5b8c79d4bf97d3759598417c169dba00 = tools.getParamValue("AccessGroupName").equals("") ? false : ( Boolean )  pega.resolveMethodCall("notEqualsIgnoreCase--(String,String)","notEqualsIgnoreCase", null,  null,  new Object[]{accessGroupQuery.resolveToString( tools, pega.findPageWithException("pxThread", "Code-Pega-Thread"), 'T' ),tools.getParamValue("AccessGroupName")} ) ; 
    pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo,"Param.AccessGroupName != \"\" &amp;&amp; @notEqualsIgnoreCase(pxThread.pxCurrentAccessGroup, Param.AccessGroupName)",whenResult5b8c79d4bf97d3759598417c169dba00);
    if (!whenResult5b8c79d4bf97d3759598417c169dba00) {
      pega.activityStepSkipped("Skip Step / exit remaining iterations");
      return false;
    }
  } catch (RuntimeException anyException) {
    oLog.error("Exception caught while evaluating when" , anyException);
    throw new IndeterminateConditionalException(new StringBuilder("Param.AccessGroupName != \"\" &amp;&amp; @notEqualsIgnoreCase(pxThread.pxCurrentAccessGroup, Param.AccessGroupName) ").append(anyException.getMessage()).toString(),anyException);
  }
}
 
      } finally {
        // Runs on every exit from the condition block, including an early return and a thrown
        // IndeterminateConditionalException.
        FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
      }
      PRStackFrame methodFrame = (PRStackFrame)
                               pega.pushStackFrame( "Property-Set", null, false, true );
      // Marks that the body was reached. The epilog receives this flag, so it stays false for
      // skipped steps and for failures during condition evaluation.
      pz_AttemptedStep = true;
      
      try { 
        
        // FUA_STEP -- START
      
        
        if (myStepPage == null) {
          // A null step page fails with InvalidReferenceException before any property is written.
          throw new com.lanritec.belvarex.pub.clipboard.InvalidReferenceException("<code block>", "FUAInstance-NullMyStepPage");
        }
        pega.setViaPropRef( ".pxCurrentCaseType", pRef_7, myStepPage, "", "sTY", false, true);
        

          // FUA_STEP -- END
      
      } finally {
        try {
          // forwardChain runs after the body even if the body threw, and unwind sits in its own
          // finally so the method frame is released even if forwardChain throws.
          infEngine.forwardChain(tools);
        } finally {
          pega.unwind(methodFrame, true);
        }
      }
    } 
    catch( ActivityTerminateException ate ) {
      throw ate;
    }
    catch( PRAppRuntimeException arte ) {
       throw arte;
    }
    catch( RuntimeException re ) {
        // Other runtime failures are recorded through activityStepStatusUpdateForException and the
        // step exception handler, then rethrown to perform.
        FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler( re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    }
    finally {
      // The epilog is always reported under this step's number, whatever the body did.
      pz_CurrentStepNum = "1" ;
      pega.activityStepEpilog( snapshotLocalVariables(),pz_CurrentTraceInfo, pz_CurrentStepNum,"Property-Set", pz_AttemptedStep);
    }
    return pz_StepStat;
  }


  // Runs only when bPurgeTargetThread is true and ThreadName is non-empty. It never removes the
  // current thread: if the current thread's name equals ThreadName, nothing happens. Otherwise it
  // scans the requestor's thread names for an exact, case-sensitive match, calls
  // removeInactiveThread with that name and stops at the first match. With no match, nothing is
  // removed.
  public boolean step2_circum0()   {
    
    ClipboardPage myStepPage = tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_CheckMessage = true;
    boolean pz_AttemptedStep = false;
    pega.activityStepProlog( snapshotLocalVariables(),pz_CurrentTraceInfo, pz_CurrentStepNum,"Java");

    try {
      PRStackFrame pz_preStackFrame =
        (PRStackFrame)pega.pushStackFrame( "Preconditions", null, false, true );
      try {
          
/* when */
{
  pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo,"param.bPurgeTargetThread &amp;&amp; (param.ThreadName != \"\")");
  try {
    // This condition is the complement of step 3's: with bPurgeTargetThread set, a non-empty
    // ThreadName selects this step and an empty one selects step 3, so at most one of the two
    // runs.
    boolean whenResult829056ef88749453c3e13bc0fe1045b9 = tools.getParamAsBoolean('S',"bPurgeTargetThread") && !tools.getParamValue("ThreadName").equals("") ; 
    pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo,"param.bPurgeTargetThread &amp;&amp; (param.ThreadName != \"\")",whenResult829056ef88749453c3e13bc0fe1045b9);
    if (!whenResult829056ef88749453c3e13bc0fe1045b9) {
      pega.activityStepSkipped("Skip Step / exit remaining iterations");
      return false;
    }
  } catch (RuntimeException anyException) {
    oLog.error("Exception caught while evaluating when" , anyException);
    throw new IndeterminateConditionalException(new StringBuilder("param.bPurgeTargetThread &amp;&amp; (param.ThreadName != \"\") ").append(anyException.getMessage()).toString(),anyException);
  }
}
 
      } finally {
        FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
      }
      PRStackFrame methodFrame = (PRStackFrame)
                               pega.pushStackFrame( "Java", null, false, true );
      pz_AttemptedStep = true;
      
      try { 
        
        // FUA_STEP -- START
      
    
      Set threads = tools.getThread().getRequestor().getThreadNames();
	  Iterator it = threads.iterator();
	  String currThreadName = tools.getThread().getName();
                if (!currThreadName.equals(tools.getParamValue("ThreadName")))
	  {
		    while(it.hasNext())
	{
		 String strThread = (String)it.next();;
                   if ( strThread.equals(tools.getParamValue("ThreadName")))
	{
	        ((PegaRequestor)tools.getThread().getRequestor()).removeInactiveThread (tools.getParamValue("ThreadName"));
	        break;
	     }
	}
	 }
        

          // FUA_STEP -- END
      
      } finally {
        try {
          infEngine.forwardChain(tools);
        } finally {
          pega.unwind(methodFrame, true);
        }
      }
    } 
    catch( ActivityTerminateException ate ) {
      throw ate;
    }
    catch( PRAppRuntimeException arte ) {
       throw arte;
    }
    catch( RuntimeException re ) {
        FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler( re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    }
    finally {
      pz_CurrentStepNum = "2" ;
      pega.activityStepEpilog( snapshotLocalVariables(),pz_CurrentTraceInfo, pz_CurrentStepNum,"Java", pz_AttemptedStep);
    }
    return pz_StepStat;
  }


  // When bPurgeTargetThread is set but no ThreadName is given, calls the FreeClipboard activity of
  // class Data-Portal on the step page instead of removing a named thread.
  public boolean step3_circum0()   {
    
    ClipboardPage myStepPage = tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_CheckMessage = true;
    boolean pz_AttemptedStep = false;
    pega.activityStepProlog( snapshotLocalVariables(),pz_CurrentTraceInfo, pz_CurrentStepNum,"Call Data-Portal.FreeClipboard");

    try {
      PRStackFrame pz_preStackFrame =
        (PRStackFrame)pega.pushStackFrame( "Preconditions", null, false, true );
      try {
          
/* when */
{
  pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo,"param.bPurgeTargetThread &amp;&amp; (param.ThreadName == \"\")");
  try {
    boolean whenResult5b608c09400719467e53c7a88345bb6d = tools.getParamAsBoolean('S',"bPurgeTargetThread") && tools.getParamValue("ThreadName").equals("") ; 
    pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo,"param.bPurgeTargetThread &amp;&amp; (param.ThreadName == \"\")",whenResult5b608c09400719467e53c7a88345bb6d);
    if (!whenResult5b608c09400719467e53c7a88345bb6d) {
      pega.activityStepSkipped("Skip Step / exit remaining iterations");
      return false;
    }
  } catch (RuntimeException anyException) {
    oLog.error("Exception caught while evaluating when" , anyException);
    throw new IndeterminateConditionalException(new StringBuilder("param.bPurgeTargetThread &amp;&amp; (param.ThreadName == \"\") ").append(anyException.getMessage()).toString(),anyException);
  }
}
 
      } finally {
        FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
      }
      PRStackFrame methodFrame = (PRStackFrame)
                               pega.pushStackFrame( "Call Data-Portal.FreeClipboard", null, false, true );
      pz_AttemptedStep = true;
      
      try { 
        
        // FUA_STEP -- START
      
              ParameterPage newParamsPage = new ParameterPage();
        // The new parameter page carries only pyTempPlaceHolder with the value TempPlaceHolder;
        // none of this activity's own parameters are passed on.
        newParamsPage.putParamValue("pyTempPlaceHolder",'T',"TempPlaceHolder");
        pega.invokeActivity( myStepPage, newParamsPage, "FreeClipboard", "@baseclass", "Data-Portal" );
			 
      

          // FUA_STEP -- END
      
      } finally {
        try {
          infEngine.forwardChain(tools);
        } finally {
          pega.unwind(methodFrame, true);
        }
      }
    } 
    catch( ActivityTerminateException ate ) {
      throw ate;
    }
    catch( PRAppRuntimeException arte ) {
       throw arte;
    }
    catch( RuntimeException re ) {
        FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler( re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    }
    finally {
      pz_CurrentStepNum = "3" ;
      pega.activityStepEpilog( snapshotLocalVariables(),pz_CurrentTraceInfo, pz_CurrentStepNum,"Call Data-Portal.FreeClipboard", pz_AttemptedStep);
    }
    return pz_StepStat;
  }


  // Has no when conditions and always runs. It appends &inStandardsMode=true to Location when
  // inStandardsMode is true ignoring case. Then, if ThreadName is non-empty, IncludeOnlyOnceNames
  // is true and Location is non-empty, it appends &$O<name>= for every name from
  // getInitialOnlyOnceEncountered. Example: Location a=1 with standards mode on and names X and Y
  // gives a=1&inStandardsMode=true&$OX=&$OY=, with names in the set's iteration order.
  public boolean step4_circum0()   {
    
    ClipboardPage myStepPage = tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_AttemptedStep = false;
    pega.activityStepProlog( snapshotLocalVariables(),pz_CurrentTraceInfo, pz_CurrentStepNum,"java");

    try {
      PRStackFrame methodFrame = (PRStackFrame)
                               pega.pushStackFrame( "java", null, false, true );
      pz_AttemptedStep = true;
      
      try { 
        
        // FUA_STEP -- START
      
/* START JAVA REGION */

		//Pull location from Param Page
		String location = tools.getParamValue("Location");
		String threadName = tools.getParamValue("ThreadName");   
		boolean bIncludeOnlyOnceNames = tools.getParamAsBoolean('S',"IncludeOnlyOnceNames");

                String bInStandardsRenderingMode = tools.getParamValue("inStandardsMode");
                if (bInStandardsRenderingMode.equalsIgnoreCase("true")){
                  location += "&inStandardsMode=true";
                } 

		// The emptiness test sees Location after the inStandardsMode append, so an empty Location
		// with standards mode on still qualifies.
		if( (threadName != null) && !threadName.isEmpty() && bIncludeOnlyOnceNames && !location.isEmpty()) {
			Set names = pega.getUIEngine().getInitialOnlyOnceEncountered();
			if(names != null && !names.isEmpty()) {
				Iterator namesIter = names.iterator();
				String name;

				while(namesIter.hasNext()) {
					name = (String)namesIter.next();
					location += "&" + "$O" + name +"=";
                    
                                        
				}
			}
		}	
		//update the PL with the changed Location		
		tools.putParamValue("Location", location);
        

          // FUA_STEP -- END
      
      } finally {
        try {
          infEngine.forwardChain(tools);
        } finally {
          pega.unwind(methodFrame, true);
        }
      }
    } 
    catch( ActivityTerminateException ate ) {
      throw ate;
    }
    catch( PRAppRuntimeException arte ) {
       throw arte;
    }
    catch( RuntimeException re ) {
        FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler( re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    }
    finally {
      pz_CurrentStepNum = "4" ;
      pega.activityStepEpilog( snapshotLocalVariables(),pz_CurrentTraceInfo, pz_CurrentStepNum,"java", pz_AttemptedStep);
    }
    return pz_StepStat;
  }


  // Runs only when bEncodeLocation is true. It saves the raw Location for step 6, parses it with
  // parseQueryString, URL-encodes each value and rebuilds Location. Ordinary pairs are joined with
  // & in the map's iteration order; for example, a=1 and b=2 give a=1&b=2. A pyActivity or
  // pyStream key, matched ignoring case, is moved to the front with a trailing &, and
  // pyDispatchActivity=true& or pyDispatchStream=true& is appended to what has been built so far.
  public boolean step5_circum0()   {
    
    ClipboardPage myStepPage = tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_CheckMessage = true;
    boolean pz_AttemptedStep = false;
    pega.activityStepProlog( snapshotLocalVariables(),pz_CurrentTraceInfo, pz_CurrentStepNum,"Java");

    try {
      PRStackFrame pz_preStackFrame =
        (PRStackFrame)pega.pushStackFrame( "Preconditions", null, false, true );
      try {
          
/* when */
{
  pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo,"param.bEncodeLocation");
  try {
    boolean whenResultb01cc2525d26d42b055b94a698865298 = tools.getParamAsBoolean('S',"bEncodeLocation") ; 
    pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo,"param.bEncodeLocation",whenResultb01cc2525d26d42b055b94a698865298);
    if (!whenResultb01cc2525d26d42b055b94a698865298) {
      pega.activityStepSkipped("Skip Step / exit remaining iterations");
      return false;
    }
  } catch (RuntimeException anyException) {
    oLog.error("Exception caught while evaluating when" , anyException);
    throw new IndeterminateConditionalException(new StringBuilder("param.bEncodeLocation ").append(anyException.getMessage()).toString(),anyException);
  }
}
 
      } finally {
        FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
      }
      PRStackFrame methodFrame = (PRStackFrame)
                               pega.pushStackFrame( "Java", null, false, true );
      pz_AttemptedStep = true;
      
      try { 
        
        // FUA_STEP -- START
      
/* START JAVA REGION */
/* Encode location properly before sending it over */

    String location = tools.getParamValue("Location");
    // The raw value is saved to unencodedLocation before parsing, so step 6 can use the query
    // string as step 4 left it, including step 4's additions.
    String newLocation = new String("");

    // keep the unencoded location for the response thread
    unencodedLocation = location;

    Map m;
    String val;
    String key;
    // Only values are encoded; keys are copied as parsed.
    m = StringUtils.parseQueryString(location);
    Set s = m.keySet();
    Iterator i;

    i = s.iterator();
    while ( i.hasNext() )
    {
      key = (String) i.next();
      val = (String) m.get(key);
      val = StringUtils.encodeURL(val);
      if ( "pyActivity".equalsIgnoreCase(key) || "pyStream".equalsIgnoreCase(key)) {
        newLocation = StringUtils.concat(0, StringUtils.concat(0, key, "=", val, "&"), newLocation);
        if ("pyActivity".equalsIgnoreCase(key))  {
          newLocation = StringUtils.concat(0, newLocation, StringUtils.concat(0, "pyDispatchActivity=true", "&"));
        } else {
          newLocation = StringUtils.concat(0, newLocation, StringUtils.concat(0, "pyDispatchStream=true", "&"));
        }
      }
      else {
        // The separator is added only after something has been built, so the first ordinary pair
        // gets no leading &.
        if ( newLocation.length() > 0)
        {
          newLocation = StringUtils.concat(0, newLocation, "&");
          

        }
        newLocation = StringUtils.concat(0, newLocation, StringUtils.concat(0, key, "=", val));
      }
    }
    //overwrite Location with the encoded query string
    tools.putParamValue("Location", newLocation);
    

          // FUA_STEP -- END
      
      } finally {
        try {
          infEngine.forwardChain(tools);
        } finally {
          pega.unwind(methodFrame, true);
        }
      }
    } 
    catch( ActivityTerminateException ate ) {
      throw ate;
    }
    catch( PRAppRuntimeException arte ) {
       throw arte;
    }
    catch( RuntimeException re ) {
        FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler( re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    }
    finally {
      pz_CurrentStepNum = "5" ;
      pega.activityStepEpilog( snapshotLocalVariables(),pz_CurrentTraceInfo, pz_CurrentStepNum,"Java", pz_AttemptedStep);
    }
    return pz_StepStat;
  }


  // Has no when conditions and always runs. It settles the target thread name, adjusts Location,
  // may set the STANDARD thread's access group and gathers the pages to copy. It then either stays
  // in the current access group and calls setResponseThread, or refreshes the harness token, sends
  // an HTTP redirect under the other access group and, for most actions, cleans up all requestor
  // threads. unencodedLocation is empty here unless step 5 ran.
  public boolean step6_circum0()   {
    
    ClipboardPage myStepPage = tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_AttemptedStep = false;
    pega.activityStepProlog( snapshotLocalVariables(),pz_CurrentTraceInfo, pz_CurrentStepNum,"Java");

    try {
      PRStackFrame methodFrame = (PRStackFrame)
                               pega.pushStackFrame( "Java", null, false, true );
      pz_AttemptedStep = true;
      
      try { 
        
        // FUA_STEP -- START
      
		/* START JAVA REGION */

                String sPagesToCopy = tools.getParamValue("PagesToCopy");
                String sAccessGroupName = tools.getParamValue("AccessGroupName");
                String sSwitchOnlyIfExists = tools.getParamValue("SwitchOnlyIfExists");
                boolean threadExists = false;
                ClipboardPage checkPage = null;
                String currentThreadName = tools.getThread().getName();
                String appName = null;
                int appNameIndex = -1;
                // ThreadName passes through crossScriptingFilter before any use, so every later
                // comparison and the final response or redirect target use the filtered value.
                String sThreadName = StringUtils.crossScriptingFilter(tools.getParamValue("ThreadName"));

                  // When the current thread name contains /$ after position 0, the part before it
                  // becomes appName and is prefixed to a non-empty target that does not contain
                  // it. Example: current App1/$Main with ThreadName Work gives App1/$Work, while
                  // App1/$Work is left alone. A /$ at index 0 gives no prefix.
                  if (currentThreadName != null && (appNameIndex = currentThreadName.indexOf("/$")) > 0) {
                    appName = currentThreadName.substring(0,appNameIndex);
                    if (sThreadName != null && !sThreadName.equals("") && sThreadName.indexOf(appName) < 0)
                      sThreadName = appName + "/$" + sThreadName;
                  }

                String sLocation = tools.getParamValue("Location");
                boolean bFromBrowserHistory = tools.getParamAsBoolean('S',"fromBrowserHistory");
                // bAllowAccess is read straight from the parameter page and is used only when
                // setting the STANDARD thread's access group.
                boolean bAllowAccess = (tools.getParameterPage(). getAsBoolean( "bAllowAccess"));

                // fromBrowserHistory=true is appended only to a non-empty Location, with an &
                // first unless Location already ends with one. unencodedLocation is left
                // unchanged, so the response path below does not carry this flag when step 5 ran.
                if (bFromBrowserHistory){
                  if(!"".equals(sLocation)){
                    if (!sLocation.endsWith("&")) {
                      sLocation += "&";
                    }
                    sLocation += "fromBrowserHistory=true";
                }
              }

                PRThread sCurrentThread;
                String sCurrentThreadName;
                String sCurrentAccessGroupName;

                sCurrentThread = tools.getThread();
                sCurrentThreadName = sCurrentThread.getName();

                // The current access group is read before any switching; at the end it decides
                // between setResponseThread and a redirect.
                sCurrentAccessGroupName = sCurrentThread.getThreadPage().getString("pxCurrentAccessGroup");

                // With SwitchOnlyIfExists true ignoring case, a target that matches no existing
                // thread name exactly falls back to the current thread. This check runs before the
                // _new test below, so a _new target survives it only if a thread with that exact
                // name exists.
                if ("true".equalsIgnoreCase(sSwitchOnlyIfExists)){
                  java.util.Set NameSet = tools.getRequestor().getThreadNames();
                  java.util.Iterator nameIter = NameSet.iterator();
                  String threadName = "";
                  while (nameIter.hasNext()) {
                      threadName = (String)nameIter.next();
                      if (threadName.equals(sThreadName)){
                        threadExists = true;
                        break;
                      }
                  }
                  if (!threadExists)
                      sThreadName = sCurrentThreadName;
                }

                // The comparison uses the name after filtering and prefixing; only a match gets a
                // fresh name from getUniqueThreadName.
                if (sThreadName.equalsIgnoreCase("_new"))
                {
                  sThreadName = pega.getUniqueThreadName();
                }
                
                // pyOutsidePortlet=true is added to Location and, when non-empty, to
                // unencodedLocation, so whichever one the response path picks carries it.
                String sOutsidePortlet = tools.getParamValue("pyOutsidePortlet");
                if (sOutsidePortlet != null && sOutsidePortlet.equals("true")){
                  sLocation += "&pyOutsidePortlet=true";
                  String unencodedLocation = this.unencodedLocation;
                  if (!"".equals(unencodedLocation))
                    this.unencodedLocation = unencodedLocation + "&pyOutsidePortlet=true";
                }

                boolean bPreserveAccessGroup = (tools.getParameterPage().getAsBoolean("PreserveAccessGroup"));

                // With no AccessGroupName given but a target thread named and PreserveAccessGroup
                // set, the target thread's own pxCurrentAccessGroup is reused. If getThread
                // returns null, the name stays empty.
                if ((sAccessGroupName == null || sAccessGroupName.equals("")) && (sThreadName != null && !sThreadName.equals("") && bPreserveAccessGroup))
                {
                  //get the current access group for this thread
                  PRThread prtRef = tools.getRequestor().getThread(sThreadName);
                  if (prtRef != null)
                    sAccessGroupName = prtRef.getThreadPage().getString("pxCurrentAccessGroup");
                }

                // set the active access group on the standard thread
                if (((sThreadName == null || sThreadName.equals("")) && currentThreadName.equals("Developer")) || (sThreadName != null && sThreadName.equals("Developer"))) {
                  // Applies when the target is exactly Developer, or when no target is given and
                  // the current thread is exactly Developer. The STANDARD thread's access group is
                  // then set to sAccessGroupName, which may be empty or taken from the target
                  // thread above. Checked locale, ruleset and configuration failures are rewrapped
                  // as PRRuntimeException with a message naming the Standard thread.
                  PRThread prtRef = null;
                  prtRef = tools.getThread().getRequestor().getThread("STANDARD");
                  if (prtRef != null) {

                    try {
                      ((PegaAuthorization) prtRef.getAuthorization()). setActiveAccessGroup(prtRef, sAccessGroupName,bAllowAccess);
                    } catch (InvalidLocaleException ilEx) {
                      throw new PRRuntimeException("Encountered locale error configuring Standard Thread", ilEx);
                    } catch (BadRulesetException brsEx) {
                      throw new PRRuntimeException("Encountered invalid ruleset configuring Standard Thread", brsEx);
                    } catch (InvalidConfigurationException icEx){
                      throw new PRRuntimeException("Encountered bad configuration when setting Standard Thread", icEx);
                    }
                  }
                }

                String sPageArray[] = null;

                Vector vExistingNames = new Vector();

                // Names are split on commas without trimming, and any that findPage cannot locate
                // are dropped. Example: Work,Missing with only Work present gives [Work], while
                // Work, Other looks up " Other" with its leading space. An empty PagesToCopy
                // leaves the array null; if no name resolves, the array is empty.
                if (!sPagesToCopy.equals(""))
                {
                  String sRequestedNames[] = sPagesToCopy.split(",");

                  for (int i=0;i<sRequestedNames.length; i++)
                  {
                    checkPage = tools.findPage(sRequestedNames[i],true);
                    if (checkPage != null)
                    {
                      vExistingNames.add(sRequestedNames[i]);
                    }
                  }

                  sPageArray = new String[vExistingNames.size()];
                  for (int j=0; j<vExistingNames.size();j++)
                  {
                    sPageArray[j] = (String)vExistingNames.get(j);
                  }
                }

                // Staying in the same access group, or requesting none, means no redirect. The
                // location passed to setResponseThread is unencodedLocation if step 5 saved one,
                // otherwise sLocation. A dispatch flag is added when unencodedLocation mentions
                // pyActivity, or failing that pyStream, so it is never added when
                // unencodedLocation is empty. Example: pyActivity=Show gives
                // pyActivity=Show&pyDispatchActivity=true.
                if (sCurrentAccessGroupName.equals(sAccessGroupName) || "".equals(sAccessGroupName))
                {
                  String dispatchActivity = "pyDispatchActivity=true";
                  String dispatchStream = "pyDispatchStream=true";
                  String location = "";

                  if(!"".equals(this.unencodedLocation)){
                    location = this.unencodedLocation;
                  }
                  else{
                    location = sLocation;
                  }

                  if (this.unencodedLocation.contains("pyActivity")){
                    location += "&"+dispatchActivity;
                  }
                  else if (this.unencodedLocation.contains("pyStream")){
                    location += "&"+dispatchStream;
                  }

                  pega.setResponseThread(sThreadName, location, sPageArray);
                }
                else
                {
                  //Refresh the harness ID token in the location
                  String harnessID = pega.getTamperingUtils().createToken();
                  // Replaces the first &pzHarnessID= followed by word characters with the same
                  // prefix, kept through group 1, and a fresh token from getTamperingUtils.
                  // Example: x=1&pzHarnessID=abc&y=2 becomes x=1&pzHarnessID=<new token>&y=2. A
                  // Location without that pattern is unchanged.
                  sLocation = sLocation.replaceFirst("(&pzHarnessID=)\\w+", "$1" + harnessID);

                  String strAction = tools.getParamValue("action");
                  // For the switchApplication action, this sets bSwitchingApplication and calls
                  // pzClearDataPagesBeforeSwitch through invokeCallActivity with this activity's
                  // parameter page, before the redirect is sent.
                  if ("switchApplication".equals(strAction))
                  {
                    bSwitchingApplication = true;
                    invokeCallActivity( myStepPage, "pzClearDataPagesBeforeSwitch", tools.getParameterPage());
                  }
                  // The page array is passed only when at least one requested page was found;
                  // otherwise the three-argument overload is used.
                  if (vExistingNames.size() > 0)
                    pega.sendHTTPRedirect(sAccessGroupName,sThreadName,sLocation,sPageArray);
                  else
                    pega.sendHTTPRedirect(sAccessGroupName,sThreadName,sLocation); 

                  // Location is read again from the parameter page, so this sees the value steps 4
                  // and 5 left, not the local copy with the new token. A ShowDesktop or
                  // pzProcessApplicationSwitch marker forces switchApplication, which skips
                  // cleanUpAllThreads. The four open and display actions also skip it; they match
                  // ignoring case, but switchApplication only matches exactly.
                  String loc = tools.getParamValue("Location");
                  //if ShowDesktop or AppSwitching, currently
                  //mid switch, so won't clean up threads
                  if(loc.contains("ShowDesktop") || loc.contains("pzProcessApplicationSwitch")) 
                 {
                    strAction = "switchApplication";
                 }
                  //not opening work or switching application, so
                  //clean up threads
                  if (!	"openAssignment".equalsIgnoreCase(strAction) && 
                        !"openWorkItem".equalsIgnoreCase(strAction) && 
                        !"openWorkByHandle".equalsIgnoreCase(strAction) && 
                        !"displayOnPage".equalsIgnoreCase(strAction)  && 
                        !"switchApplication".equals(strAction))
                  {
                   ((PegaRequestor)tools.getRequestor()).cleanUpAllThreads();
                  }
                }


        

          // FUA_STEP -- END
      
      } finally {
        try {
          infEngine.forwardChain(tools);
        } finally {
          pega.unwind(methodFrame, true);
        }
      }
    } 
    catch( ActivityTerminateException ate ) {
      throw ate;
    }
    catch( PRAppRuntimeException arte ) {
       throw arte;
    }
    catch( RuntimeException re ) {
        FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler( re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    }
    finally {
      pz_CurrentStepNum = "6" ;
      pega.activityStepEpilog( snapshotLocalVariables(),pz_CurrentTraceInfo, pz_CurrentStepNum,"Java", pz_AttemptedStep);
    }
    return pz_StepStat;
  }


  
  // Returns the static trace info shared by all instances.
  public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
    return oTraceInfo;
  } 

  // Builds a new two-element array of rule set name and version from oTraceInfo on every call.
  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] { oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion() };
  }

  
  // nextBlock gates every step in perform; a step runs only while it is empty.
  public String nextBlock = "";
  boolean pz_Status = true;
  // Decides whether perform's PRRuntimeException handler writes .pxMethodStatus.
  boolean pz_methodStatusUpdated = false;
  private boolean debugIsOn = false;
  private int forEachCounter = 0;
  private int pz_forEachSkipClass = 0;
  // Set to null by initializeStandardLocalVariables and reacquired at the end of cleanForReuse;
  // each step's finally calls forwardChain on it.
  private InfEngUtils infEngine = null;
  ClipboardProperty nextProperty = null;
  String pz_CurrentRuleKey = "" ;
  String pz_CurrentCircumstance = "" ;
  // Holds the step being run: perform sets it before each step, each step sets it again in its
  // finally, and the exception handlers report it.
  String pz_CurrentStepNum = "" ;
  ActivityTraceInfo pz_CurrentTraceInfo = null;
  String pz_thisPageClass = "";
  Dictionary pz_Dictionary = null;
  private static final boolean isAllowedInWeb = true;
      String statusReturnedFromNestedLoop = "";
  
  // Resets every standard per-run field, including infEngine, which is why cleanForReuse fetches
  // the engine only after calling this.
  public void initializeStandardLocalVariables() {
    nextBlock = "";
    pz_Status = true;
    pz_methodStatusUpdated = false;
    debugIsOn = false;
    forEachCounter = 0;
    pz_forEachSkipClass = 0;
    infEngine = null;
    nextProperty = null;
    pz_CurrentRuleKey = "" ;
    pz_CurrentCircumstance = "" ;
    pz_CurrentStepNum = "" ;
    pz_CurrentTraceInfo = null;
    pz_thisPageClass = "";
    pz_Dictionary = null;
    statusReturnedFromNestedLoop = "";
  }
  public boolean bSwitchingApplication = false;
  // Written by step 5 and read and extended by step 6. Along with bSwitchingApplication, it is the
  // only field recorded by snapshotLocalVariables.
  public String unencodedLocation = "";
  public void initializeUserLocalVariables() {
    bSwitchingApplication = false;
    unencodedLocation = "";
  }






  // Returns null when local variable collection is disabled, and that null is what the prolog,
  // epilog and handler calls receive. A null unencodedLocation is stored as a fixed marker string
  // rather than null.
  public StringMap snapshotLocalVariables() {
    if( !pega.isLocalVariableCollectionEnabled() )  { return null; }
    StringMap smRetVal = new HashStringMap();
    smRetVal.putString("bSwitchingApplication",Boolean.toString(bSwitchingApplication));
    smRetVal.putString("unencodedLocation",unencodedLocation == null ? "#pz#null-value#" : unencodedLocation.toString());
    return smRetVal;
  }


       // Binds the context to both tools and pega, resets all fields, then fetches infEngine last
       // because the standard reset nulls it. A null context leaves infEngine null.
       public void cleanForReuse (PegaAPI aContext) {
         tools = aContext;
         pega = aContext;
         initializeStandardLocalVariables();
         initializeUserLocalVariables();
         infEngine = (pega == null) ? null : pega.getInfEngUtils();
       }




// Calls callActivity through a CallSite that is linked on first use: the site is bootstrapped with
// the linkFunction handle, the library pega_rules_utilities and the signature string, then cached
// in cell 0. A linkage failure is cached too, so later calls rethrow the same LinkageError without
// retrying. Any Throwable from the target is rethrown unchanged through pass, even a checked one.
private static void invokeCallActivity(ClipboardPage page, java.lang.String activityName, ParameterPage params)
  {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null)
    {
      try
      {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "callActivity", callActivityType(), "pega_rules_utilities", "callActivity--(ClipboardPage,String,ParameterPage)"), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(0, null, error);
      }
    }
    try
    {
      ((CallSite) linked.get()).getTarget().invokeExact(page, activityName, params);
    }
    catch (Throwable thrown)
    {
      // pass always throws, so this outer throw is never reached.
      throw (RuntimeException) Linkage.<RuntimeException>pass(thrown);
    }
  }

  // Looks up the static linkFunction method of IdyLibraryCallLinkageHandler once and caches it in
  // cell 1. Reflective failures are turned into the matching LinkageError by failure, and failures
  // stay cached like successes.
  private static MethodHandle bootstrapHandle()
  {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null)
    {
      try
      {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  // Describes the bootstrap shape: Lookup, String, MethodType and Object[] in, CallSite out.
  private static MethodType linkFunctionType()
  {
    Class<?>[] parameters = {MethodHandles.Lookup.class, java.lang.String.class, MethodType.class, Object[].class};
    return MethodType.methodType(CallSite.class, parameters);
  }
	
  // invokeExact needs exactly this type, (ClipboardPage, String, ParameterPage) returning void;
  // Linkage.site rejects a call site whose target has any other type.
  private static MethodType callActivityType()
  {
    Class<?>[] parameters = {ClipboardPage.class, java.lang.String.class, ParameterPage.class};
    return MethodType.methodType(void.class, parameters);
  }



  // Property reference for pxCurrentCaseType, passed to setViaPropRef in step 1.
  public static final String[] pRef_7 =  { "", "", "pxCurrentCaseType", "" };
 
  // Built once per class and evaluated against the pxThread page in step 1's conditions, together
  // with accessGroupQuery below.
  private static final ScalarValueQuery threadNameQuery = FUAUtil.createQueryBuilder().scalarProperty("pxThreadName").buildScalarValueQuery();

  private static final ScalarValueQuery accessGroupQuery = FUAUtil.createQueryBuilder().scalarProperty("pxCurrentAccessGroup").buildScalarValueQuery();


  // Static trace descriptor used as pz_CurrentTraceInfo in every run and returned by both
  // unqualified-version accessors.
  private static final ActivityTraceInfo oTraceInfo =
    new ActivityTraceInfo("RULE-OBJ-ACTIVITY @BASECLASS REDIRECTANDRUN #20180907T185142.992 GMT",
                          "@baseclass RedirectAndRun",
                          "Pega-RulesEngine",
                          "08-02-01",
                          true,
                          false,
                          "",
                          "ACTIVITY",
                          "20180907T185142.992 GMT",
                          "Rule-Obj-Activity");




// Holds either a linked value or the LinkageError from linking it, in one of two shared cells:
// cell 0 for the callActivity call site and cell 1 for the bootstrap handle.
private static final class Linkage
{
  static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(2);

  final Object value;

  final LinkageError error;

  Linkage(Object value, LinkageError error)
  {
    this.value = value;
    this.error = error;
  }

  /**
   * compareAndSet fills an empty cell only for the first writer; a racing caller gets the stored
   * entry back, so all callers end up with the same value or the same error.
   */
  static Linkage keep(int cell, Object value, LinkageError error)
  {
    cells.compareAndSet(cell, null, new Linkage(value, error));
    return cells.get(cell);
  }

  /**
   * Rethrows a cached linking error on every use instead of returning a value.
   */
  Object get()
  {
    if (error != null)
    {
      throw error;
    }
    return value;
  }

  /**
   * Invokes the bootstrap with the lookup, name, type and trailing arguments, then checks that it
   * returned a CallSite whose target type equals arguments[2], the requested MethodType. Errors
   * pass through; any other Throwable, including both failed checks, becomes a
   * BootstrapMethodError, which invokeCallActivity caches as a LinkageError.
   */
  static Object site(MethodHandle bootstrap, Object... arguments)
  {
    try
    {
      Object made = bootstrap.invokeWithArguments(arguments);
      if (!(made instanceof CallSite))
      {
        throw new ClassCastException();
      }
      if (!((CallSite) made).getTarget().type().equals(arguments[2]))
      {
        throw new WrongMethodTypeException();
      }
      return made;
    }
    catch (Error error)
    {
      throw error;
    }
    catch (Throwable thrown)
    {
      throw new BootstrapMethodError(thrown);
    }
  }

  static Object constant(MethodHandle bootstrap, Object... arguments)
  {
    try
    {
      if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
      {
        throw new BootstrapMethodError();
      }
      return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
    }
    catch (Error error)
    {
      throw error;
    }
    catch (Throwable thrown)
    {
      throw new BootstrapMethodError(thrown);
    }
  }

  /**
   * Returns a LinkageError that is already the cause if there is one. Otherwise it maps
   * IllegalAccessException, NoSuchMethodException and NoSuchFieldException to their Error
   * counterparts and anything else to IncompatibleClassChangeError, keeping the original cause, or
   * the exception itself when it has none.
   */
  static LinkageError failure(ReflectiveOperationException thrown)
  {
    if (thrown.getCause() instanceof LinkageError)
    {
      return (LinkageError) thrown.getCause();
    }
    LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
    if (thrown instanceof IllegalAccessException)
    {
      error = new IllegalAccessError(thrown.getMessage());
    }
    if (thrown instanceof NoSuchMethodException)
    {
      error = new NoSuchMethodError(thrown.getMessage());
    }
    if (thrown instanceof NoSuchFieldException)
    {
      error = new NoSuchFieldError(thrown.getMessage());
    }
    error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
    return error;
  }

  /**
   * Throws the given Throwable under an unchecked type variable, so checked exceptions leave
   * invokeCallActivity without being declared or wrapped.
   */
  @SuppressWarnings("unchecked")
  static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
}

/* JAR_EN_TRAILER_DO_NOT_REMOVE_OR_MODIFY
revProp: "pxRevisionNumber":"08-02-01"
ruleset: "Pega-RulesEngine" applies to "@baseclass RedirectAndRun" Version "08-02-01" LockTime: "20180907T185142.992 GMT", SysName: "" Java Version: "20180907T185142.992 GMT"
END_GEN_STATUS
END_EN_TRAILER_DO_NOT_REMOVE_OR_MODIFY */
