/*
 * Emits, into a shared assembler, the Java source of one private method per circumstance that runs
 * a flow action's pre- and post-processing data transforms and activities, chosen at run time by
 * an action-type string. The static generator reads the flow action definition page from the
 * assembler, appends code text through fua.addCode in a fixed order, and, while the rule is being
 * edited, checks that each referenced rule exists and records parameter references. Helpers such
 * as quotePreTransform and addPreActivityReferences each resolve a library function once through
 * CallSiteLinkage and cache it in a shared slot. The public invoke entry simply unpacks its
 * argument array and delegates to the static generator.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGeneratorExtended;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

/*
 * This class is generated from the rule defined in:
 *   RULE-UTILITY-FUNCTION FLOWACTIONFUA RUNFLOWACTIONACTIVITY #20180713T133137.586 GMT
 */
@SuppressWarnings("all")
public class RunFlowActionActivity_080101__8622946267399562962 extends pega_processengine_flowactionfua implements Function {

  /**
   * Logger is created for the parent class rather than this one, so any entries it writes appear
   * under the parent's name.
   */
  private static final LogHelper oLog = new LogHelper(pega_processengine_flowactionfua.class);

  /*
   * Function implementation of RUNFLOWACTIONACTIVITY PEGA-PROCESSENGINE FLOWACTIONFUA 08-01-01
   */
  public Object invoke ( Object[] aArgs ) throws Exception {
    // Expects aArgs[0] to be the PublicAPI and aArgs[1] the assembler context page; a shorter
    // array or other types fail with the usual array or cast exception, and the result is always
    // null.
    RunFlowActionActivity08_01_01((PublicAPI)aArgs[0], (ClipboardPage)aArgs[1]);
    return null;
  }

  /*
   * This static version of the rule is the one which actually gets called
   */
  public final static void RunFlowActionActivity08_01_01 ( PublicAPI tools, ClipboardPage aAssemblerContext ) {
    //Clipboard references
    FirstUseAssembler fua = (FirstUseAssembler)aAssemblerContext.getObject(".pyFUAInstance");
    JavaGeneratorExtended object = (JavaGeneratorExtended)aAssemblerContext.getObject(".pyAssembler");
    aAssemblerContext.getPage("pyAssemblerContext");
    //Local variables
    ClipboardProperty thisParam;
    String paramValue;
    HashStringMap mapActivity;
    ClipboardPage pgActivity;
    String errMessage;
    ClipboardProperty cpActivityName;

    // The circumstance count becomes the suffix of both the emitted method name and the data-page
    // save call, so each circumstance yields distinct methods in the same assembled class.
    int aCircumstanceCount = aAssemblerContext.getProperty("pyParamCircumstanceCount").toInteger();

    fua.isEditing();

    // Every rule name, parameter list and availability flag used below is read from this one
    // definition page.
    ClipboardPage pgFlowAction = fua.getDefinition();

    // The action's class name is the lookup class for all four referenced rules checked during
    // editing.
    String strClassName = pgFlowAction.getString(".pyClassName");
    //The generated code is added into the FUA object
    fua.addCode("\tprivate void RunFlowActionActivity_circum"+aCircumstanceCount+"(String actType)\n");
    fua.addCode("\t{\n");
    // The action name is spliced into the emitted string literal without quoting, and the emitted
    // trace calls below pass this variable as their action label.
    fua.addCode("\t\tString strActionName = \""+pgFlowAction.getString(".pyActionName")+"\";\n");
    fua.addCode("\t\tboolean IsPostProcessingSuccess = true;\n");
    // Both names start empty and are overwritten by each section that is configured, so the
    // emitted catch blocks report whichever step ran last.
    fua.addCode("\t\tString strActivityToRun = \"\";\n");
    fua.addCode("\t\tString strTransform = \"\";\n");
    // The emitted code fills one shared parameter page for every step, so values put for an
    // earlier step are still present when a later step runs.
    fua.addCode("\t\tParameterPage newParamsPage = tools.getParameterPage();\n");
    fua.addCode("\t\t\n");

    // trimmed names of the pre/post processing rules
    String preActivity = pgFlowAction.getString(".pyPreProcessingActivity").trim();
    String postActivity = pgFlowAction.getString(".pyLocalActionActivity").trim();
    String preTransform = pgFlowAction.getString(".pyPreProcessingTransformRule").trim();
    String postTransform = pgFlowAction.getString(".pyActionTransformRule").trim();

    // GENERATE PRE-PROCESSING GENERATED CODE
    fua.addCode("\t\tif (actType.equals(\"PRE\"))\n");
    fua.addCode("\t\t{\n");
    // GENERATE PRE-PROCESSING TRANSFORM RULE CODE...
    if (preTransform.length() > 0)
    {
      // The transform name goes through the quote library function so it lands in the generated
      // source as a string literal rather than as raw text.
      fua.addCode("\t\t\tstrTransform = "+quotePreTransform(preTransform)+";\n");
      // Each entry of this property is one parameter for the transform, named by the entry's name
      // and holding an expression as its value.
      ClipboardProperty pyPreParams = pgFlowAction.getProperty(".pyPreProcessingTransformRuleParams");        
      for (Iterator ParamsEnum = pyPreParams.iterator(); ParamsEnum.hasNext();)
      {
        thisParam = (ClipboardProperty)ParamsEnum.next();
        paramValue = thisParam.getStringValue();
        // Placeholder entries named pyTempPlaceHolder are skipped; unlike the post-processing
        // loops, pre-processing keeps entries whose value is empty.
        if ( !thisParam.getName().equals("pyTempPlaceHolder") )
        {
          // The expression is translated into Java through the assembler, and its tertiary form is
          // the code snippet inserted as the putString value.
          CodeGenerator theCodeParam = fua.getJavaForExpression(paramValue, thisParam, fua.getStringCodeGenerator(), true);
          fua.addCode("\t\t\tnewParamsPage.putString(\""+thisParam.getName()+"\", "+theCodeParam.getTertiary()+");\n");
          fua.addCode("\t\t\t\n");
        }
      }
      // The emitted try applies the transform to the step page with the shared parameter page.
      fua.addCode("\t\t\t\ttry{\n");
      fua.addCode("\t\t\t\t\ttools.applyModel(tools.getStepPage(), newParamsPage, strTransform);\n");
      // A terminate exception is rethrown unchanged so activity termination still propagates
      // instead of being turned into a page message.
      fua.addCode("\t\t\t} catch (ActivityTerminateException e) {\n");
      fua.addCode("\t\t\t\tthrow e;\n");
      // Any other failure is caught: the four listed exception types contribute only their
      // message, anything else its toString, which also includes the class name; the text is
      // stored as pyErrorMessage along with a stack trace.
      fua.addCode("\t\t\t} catch (Throwable e) {\n");
      fua.addCode("\t\t\t\tString errorMessage;\n");
      fua.addCode("\t\t\t\tif (e instanceof PRRuntimeError)\n");
      fua.addCode("\t\t\t\t\terrorMessage = e.getMessage();\n");
      fua.addCode("\t\t\t\telse if (e instanceof PRRuntimeException)\n");
      fua.addCode("\t\t\t\t\terrorMessage = e.getMessage();\n");
      fua.addCode("\t\t\t\telse if (e instanceof PRException)\n");
      fua.addCode("\t\t\t\t\terrorMessage = e.getMessage();\n");
      fua.addCode("\t\t\t\telse if (e instanceof PRAppRuntimeException)\n");
      fua.addCode("\t\t\t\t\terrorMessage = e.getMessage();\n");
      fua.addCode("\t\t\t\telse\n");
      fua.addCode("\t\t\t\t\terrorMessage = e.toString();\n");
      fua.addCode("\t\t\t\tworkPage.addMessage(\"Flow_PreTransformProcessFail\\t\" + strTransform + \"\\t\" + e.getMessage(), \"pyMessageLabel\", \"@baseclass\");\n");
      fua.addCode("\t\t\t\ttools.putParamValue(\"pyErrorMessage\", errorMessage);\n");
      fua.addCode("\t\t\t\ttools.putParamValue(\"pyStackTrace\", pega_rules_utilities.getStackTrace(e));\n");
      fua.addCode("\t\t\t\t}\n");
      fua.addCode("\t\t\t\t\n");

      // Rule checks run only while the definition is being edited and its availability is not
      // "Blocked"; the generated code above is emitted either way.
      if ( fua.isEditing() && !pgFlowAction.getString("pyRuleAvailable").equals("Blocked") )
      {
        mapActivity = new HashStringMap();
        // The key names the rule type, applies-to class and rule name; openRule returns null when
        // no matching instance exists.
        mapActivity.putString("pxObjClass", "Rule-Obj-Model");
        mapActivity.putString("pyClassName", strClassName);
        mapActivity.putString("pyModelName", preTransform);
        cpActivityName = pgFlowAction.getProperty(".pyPreProcessingTransformRule");
        try
        {
          pgActivity = fua.openRule(mapActivity, false);
          if (pgActivity == null) 
          {
            // Missing rules are reported on the referencing property as a tab-separated message,
            // for example Database-Instance-NotFound, a tab, then Rule-Obj-Model, the class, a dot
            // and the transform name.
            errMessage = "Database-Instance-NotFound\tRule-Obj-Model " + mapActivity.getString("pyClassName") + "." + mapActivity.getString("pyModelName");
            cpActivityName.addMessage(errMessage);
          } 
          else 
          {
            // With the rule found, references are recorded for the parameters passed to it, using
            // the action class as context.
            addPreTransformReferences(fua, pgActivity, pyPreParams, strClassName);
          }
        } 
        catch (DatabaseException de) 
        { 
          // A database failure during lookup is recorded on the same property rather than aborting
          // generation of the remaining code.
          cpActivityName.addMessage(de.getMessage());
        }
      }    
    }

    // GENERATE PRE-PROCESSING ACTIVITY CODE...
    if (preActivity.length() > 0)
    {
      // Same pattern as the pre-transform: a quoted literal name, then one putString per
      // non-placeholder parameter, then a guarded call.
      fua.addCode("\t\t\tstrActivityToRun = "+quotePreActivity(preActivity)+";\n");
      ClipboardProperty pyPreParams = pgFlowAction.getProperty(".pyPreProcessingActivityParams");        
      for (Iterator ParamsEnum = pyPreParams.iterator(); ParamsEnum.hasNext();)
      {
        thisParam = (ClipboardProperty)ParamsEnum.next();
        paramValue = thisParam.getStringValue();
        if ( !thisParam.getName().equals("pyTempPlaceHolder"))
        {
          CodeGenerator theCodeParam = fua.getJavaForExpression(paramValue, thisParam, fua.getStringCodeGenerator(), true);
          fua.addCode("\t\t\tnewParamsPage.putString(\""+thisParam.getName()+"\", "+theCodeParam.getTertiary()+");\n");
          fua.addCode("\t\t\t\n");
        }
      }
      fua.addCode("\t\t\ttry {\n");
      // The activity is called against interestPage with the shared parameter page, which by now
      // may also hold the pre-transform's parameters.
      fua.addCode("\t\t\t\tpega_rules_utilities.callActivity(interestPage, strActivityToRun, newParamsPage);\n");
      fua.addCode("\t\t\t} catch (ActivityTerminateException e) {\n");
      fua.addCode("\t\t\t\tthrow e;\n");
      fua.addCode("\t\t\t} catch (Throwable e) {\n");
      fua.addCode("\t\t\t\tString errorMessage;\n");
      fua.addCode("\t\t\t\tif (e instanceof PRRuntimeError)\n");
      fua.addCode("\t\t\t\t\terrorMessage = e.getMessage();\n");
      fua.addCode("\t\t\t\telse if (e instanceof PRRuntimeException)\n");
      fua.addCode("\t\t\t\t\terrorMessage = e.getMessage();\n");
      fua.addCode("\t\t\t\telse if (e instanceof PRException)\n");
      fua.addCode("\t\t\t\t\terrorMessage = e.getMessage();\n");
      fua.addCode("\t\t\t\telse if (e instanceof PRAppRuntimeException)\n");
      fua.addCode("\t\t\t\t\terrorMessage = e.getMessage();\n");
      fua.addCode("\t\t\t\telse\n");
      fua.addCode("\t\t\t\t\terrorMessage = e.toString();\n");
      fua.addCode("\t\t\t\tworkPage.addMessage(\"Flow_PreProcessFail\\t\" + strActivityToRun + \"\\t\" + errorMessage, \"pyMessageLabel\", \"@baseclass\");\n");
      fua.addCode("\t\t\t\ttools.putParamValue(\"pyErrorMessage\", errorMessage);\n");
      fua.addCode("\t\t\t\ttools.putParamValue(\"pyStackTrace\", pega_rules_utilities.getStackTrace(e));\n");
      fua.addCode("\t\t\t}\n");

      // Same edit-time check as for the transform, but keyed by activity name against
      // Rule-Obj-Activity.
      if ( fua.isEditing() && !pgFlowAction.getString("pyRuleAvailable").equals("Blocked"))
      {
        mapActivity = new HashStringMap();
        mapActivity.putString("pxObjClass", "Rule-Obj-Activity");
        mapActivity.putString("pyClassName", strClassName);
        mapActivity.putString("pyActivityName", preActivity);
        cpActivityName = pgFlowAction.getProperty(".pyPreProcessingActivity");
        try
        {
          pgActivity = fua.openRule(mapActivity, false);
          if (pgActivity == null)
          {
            errMessage = "Database-Instance-NotFound\tRule-Obj-Activity " + mapActivity.getString("pyClassName") + "." + mapActivity.getString("pyActivityName");
            cpActivityName.addMessage(errMessage);
          } else addPreActivityReferences(fua, pgActivity, pyPreParams, strClassName);
        }
        catch (DatabaseException de) 
        { 
          cpActivityName.addMessage(de.getMessage());
        }
      }      
    }
    // Closes the PRE branch; it is emitted even when neither pre step is configured, leaving an
    // empty branch.
    fua.addCode("\t\t}\n");

    // GENERATE POST-PROCESSING GENERATED CODE
    fua.addCode("\t\telse if (actType.startsWith(\"POST\"))\n");
    fua.addCode("\t\t{\n");

    // GENERATE TRACE & SAVE DATA PAGES FOR FINALIZATION STEP
    fua.addCode("\t\t\tif (actType.equals(\"POSTCONNECTOR\"))\n");
    fua.addCode("\t\t\t{\n");
    fua.addCode("\t\t\t\t// Trace Flow Action\n");
    fua.addCode("\t\t\t\tLogTraceEvent(mFlowActionHandle,\n");
    fua.addCode("\t\t\t\t\tstrActionName,\n");
    fua.addCode("\t\t\t\t\t\"Flow Action\");\n");
    fua.addCode("\t\t\t}\n");
    fua.addCode("\t\t\t\n");
    fua.addCode("\t\t\t\t// Save data pages as part of flow processing\n");
    // Data pages are saved before any post transform or activity runs; the called method, with the
    // same circumstance suffix, must exist in the assembled class for the generated source to
    // compile.
    fua.addCode("\t\t\tSaveFlowActionDataPages_circum"+aCircumstanceCount+"();\n");
    fua.addCode("\t\t\n");
    fua.addCode("\t\t\n");

    // GENERATE POST-PROCESSING TRANSFORM RULE CODE...
    if (postTransform.length() > 0)
    {
      // Post-processing reads its transform name and parameters from pyActionTransformRule and
      // pyLocalActionTransformRuleParams.
      fua.addCode("\t\t\tstrTransform = "+quotePostTransform(postTransform)+";\n");
      fua.addCode("\t\t\tif (actType.equals(\"POSTCONNECTOR\"))\n");
      fua.addCode("\t\t\t{\n");
      fua.addCode("\t\t\t\t// Trace Post-Processing transform\n");
      fua.addCode("\t\t\t\tLogTraceEvent(\"Rule-Obj-Model \" + interestPage.getClassName() + \".\" + strTransform,\n");
      fua.addCode("\t\t\t\t\tstrActionName,\n");
      fua.addCode("\t\t\t\t\t\"Flow Action Data Transform\");\n");
      fua.addCode("\t\t\t}\n");
      fua.addCode("\t\t\t\n");

      ClipboardProperty pyPostParams = pgFlowAction.getProperty(".pyLocalActionTransformRuleParams");
      for (Iterator ParamsEnum = pyPostParams.iterator(); ParamsEnum.hasNext();)
      {
        thisParam = (ClipboardProperty)ParamsEnum.next();
        paramValue = thisParam.getStringValue();
        // Unlike pre-processing, parameters with an empty value are skipped, so the parameter page
        // keeps whatever value an earlier step left there.
        if ( !thisParam.getName().equals("pyTempPlaceHolder") && paramValue.length() > 0)
        {
          // The final argument is false here, where both pre-processing loops pass true.
          CodeGenerator theCodeParam = fua.getJavaForExpression(paramValue, thisParam, fua.getStringCodeGenerator(), false);
          fua.addCode("\t\t\tnewParamsPage.putString(\""+thisParam.getName()+"\", "+theCodeParam.getTertiary()+");\n");
          fua.addCode("\t\t\t\n");
        }
      }
      // Emitted error handling matches the pre-processing blocks, except that the generated
      // IsPostProcessingSuccess flag is also cleared on failure.
      fua.addCode("\t\t\t\ttry{\n");
      fua.addCode("\t\t\t\t\ttools.applyModel(tools.getStepPage(), newParamsPage, strTransform);\n");
      fua.addCode("\t\t\t} catch (ActivityTerminateException e) {\n");
      fua.addCode("\t\t\t\tthrow e;\n");
      fua.addCode("\t\t\t} catch (Throwable e) {\n");
      fua.addCode("\t\t\t\tString errorMessage;\n");
      fua.addCode("\t\t\t\tif (e instanceof PRRuntimeError)\n");
      fua.addCode("\t\t\t\t\terrorMessage = e.getMessage();\n");
      fua.addCode("\t\t\t\telse if (e instanceof PRRuntimeException)\n");
      fua.addCode("\t\t\t\t\terrorMessage = e.getMessage();\n");
      fua.addCode("\t\t\t\telse if (e instanceof PRException)\n");
      fua.addCode("\t\t\t\t\terrorMessage = e.getMessage();\n");
      fua.addCode("\t\t\t\telse if (e instanceof PRAppRuntimeException)\n");
      fua.addCode("\t\t\t\t\terrorMessage = e.getMessage();\n");
      fua.addCode("\t\t\t\telse\n");
      fua.addCode("\t\t\t\t\terrorMessage = e.toString();\n");
      // Clearing the flag blocks the status update emitted at the end of the method.
      fua.addCode("\t\t\t\tIsPostProcessingSuccess = false;");
      fua.addCode("\t\t\t\tworkPage.addMessage(\"Flow_PostTransformProcessFail\\t\" + strTransform + \"\\t\" + e.getMessage(), \"pyMessageLabel\", \"@baseclass\");\n");
      fua.addCode("\t\t\t\ttools.putParamValue(\"pyErrorMessage\", errorMessage);\n");
      fua.addCode("\t\t\t\ttools.putParamValue(\"pyStackTrace\", pega_rules_utilities.getStackTrace(e));\n");
      fua.addCode("\t\t\t\t}\n");
      fua.addCode("\t\t\t\t\n");

      // Edit-time check for the post transform, reporting problems on the pyActionTransformRule
      // property.
      if ( fua.isEditing() && !pgFlowAction.getString("pyRuleAvailable").equals("Blocked") )
      {
        mapActivity = new HashStringMap();
        mapActivity.putString("pxObjClass", "Rule-Obj-Model");
        mapActivity.putString("pyClassName", strClassName);
        mapActivity.putString("pyModelName", postTransform);
        cpActivityName = pgFlowAction.getProperty(".pyActionTransformRule");
        try
        {
          pgActivity = fua.openRule(mapActivity, false);
          if (pgActivity == null) 
          {
            errMessage = "Database-Instance-NotFound\tRule-Obj-Model " + mapActivity.getString("pyClassName") + "." + mapActivity.getString("pyModelName");
            cpActivityName.addMessage(errMessage);
          } 
          else 
          {
            // This variant receives two extra flags, both passed as false for post-processing
            // references.
            addPostTransformReferences(fua, pgActivity, pyPostParams, strClassName, false, false);
          }
        } 
        catch (DatabaseException de) 
        { 
          cpActivityName.addMessage(de.getMessage());
        }
      }    
    }

    // GENERATE POST-PROCESSING ACTIVITY CODE...
    if (postActivity.length() > 0)
    {
      // When both post steps are configured, the activity is emitted after the transform, so it
      // runs second and sees any parameter the transform step put.
      fua.addCode("\t\t\tstrActivityToRun = "+quotePostActivity(postActivity)+";\n");
      fua.addCode("\t\t\tif (actType.equals(\"POSTCONNECTOR\"))\n");
      fua.addCode("\t\t\t{\n");
      fua.addCode("\t\t\t\t// Trace Post-Processing activity\n");
      fua.addCode("\t\t\t\tLogTraceEvent(\"Rule-Obj-Activity \" + interestPage.getClassName() + \".\" + strActivityToRun,\n");
      fua.addCode("\t\t\t\t\tstrActionName,\n");
      fua.addCode("\t\t\t\t\t\"Flow Action Activity\");\n");
      fua.addCode("\t\t\t}\n");
      fua.addCode("\t\t\t\n");

      ClipboardProperty pyPostParams = pgFlowAction.getProperty(".pyLocalActionActivityParams");
      for (Iterator ParamsEnum = pyPostParams.iterator(); ParamsEnum.hasNext();)
      {
        thisParam = (ClipboardProperty)ParamsEnum.next();
        paramValue = thisParam.getStringValue();
        // Placeholder and empty-valued parameters are both skipped, and no blank line is emitted
        // between parameters in this loop.
        if ( !thisParam.getName().equals("pyTempPlaceHolder") && paramValue.length() > 0)
        {
          CodeGenerator theCodeParam = fua.getJavaForExpression(paramValue, thisParam, fua.getStringCodeGenerator(), false);
          fua.addCode("\t\t\tnewParamsPage.putString(\""+thisParam.getName()+"\", "+theCodeParam.getTertiary()+");\n");
        }
      }
      fua.addCode("\t\t\ttry {\n");
      // A failure here also clears IsPostProcessingSuccess, so a failing post activity prevents
      // the status update.
      fua.addCode("\t\t\t\tpega_rules_utilities.callActivity(interestPage, strActivityToRun, newParamsPage);\n");
      fua.addCode("\t\t\t} catch (ActivityTerminateException e) {\n");
      fua.addCode("\t\t\t\tthrow e;\n");
      fua.addCode("\t\t\t} catch (Throwable e) {\n");
      fua.addCode("\t\t\t\tString errorMessage;\n");
      fua.addCode("\t\t\t\tif (e instanceof PRRuntimeError)\n");
      fua.addCode("\t\t\t\t\terrorMessage = e.getMessage();\n");
      fua.addCode("\t\t\t\telse if (e instanceof PRRuntimeException)\n");
      fua.addCode("\t\t\t\t\terrorMessage = e.getMessage();\n");
      fua.addCode("\t\t\t\telse if (e instanceof PRException)\n");
      fua.addCode("\t\t\t\t\terrorMessage = e.getMessage();\n");
      fua.addCode("\t\t\t\telse if (e instanceof PRAppRuntimeException)\n");
      fua.addCode("\t\t\t\t\terrorMessage = e.getMessage();\n");
      fua.addCode("\t\t\t\telse\n");
      fua.addCode("\t\t\t\t\terrorMessage = e.toString();\n");
      fua.addCode("\t\t\t\tIsPostProcessingSuccess = false;");
      fua.addCode("\t\t\t\tworkPage.addMessage(\"Flow_PostProcessFail\\t\" + strActivityToRun + \"\\t\" + errorMessage, \"pyMessageLabel\", \"@baseclass\");\n");
      fua.addCode("\t\t\t\ttools.putParamValue(\"pyErrorMessage\", errorMessage);\n");
      fua.addCode("\t\t\t\ttools.putParamValue(\"pyStackTrace\", pega_rules_utilities.getStackTrace(e));\n");
      fua.addCode("\t\t\t}\n");

      // Edit-time check for the post activity, reporting problems on the pyLocalActionActivity
      // property.
      if ( fua.isEditing() && !pgFlowAction.getString("pyRuleAvailable").equals("Blocked") ) 
      {
        mapActivity = new HashStringMap();
        mapActivity.putString("pxObjClass", "Rule-Obj-Activity");
        mapActivity.putString("pyClassName", strClassName);
        mapActivity.putString("pyActivityName", postActivity);
        cpActivityName = pgFlowAction.getProperty(".pyLocalActionActivity");
        try 
        {
          pgActivity = fua.openRule(mapActivity, false);
          if (pgActivity == null) 
          {
            errMessage = "Database-Instance-NotFound\tRule-Obj-Activity " + mapActivity.getString("pyClassName") + "." + mapActivity.getString("pyActivityName");
            cpActivityName.addMessage(errMessage);
          } 
          else 
          {
            // Post-activity references use the same two-flag variant as the post transform, again
            // with both flags false.
            addPostActivityReferences(fua, pgActivity, pyPostParams, strClassName, false, false);
          }
        } 
        catch (DatabaseException de) 
        { 
          cpActivityName.addMessage(de.getMessage());
        }   
      }    
    }
    // Closes the POST branch; the status update emitted below sits outside all branches, which is
    // why it repeats the POST test.
    fua.addCode("\t\t}\n");

    // GENERATE CODE FOR UNSUPPORTED FLOW ACTION TYPES
    fua.addCode("\t\telse\n");
    fua.addCode("\t\t{\n");
    fua.addCode("\t\t\tworkPage.addMessage(\"Flow_UnsupportedFlowActionType\\t\" + actType, \"pyMessageLabel\");\n");
    fua.addCode("\t\t}\n");
    fua.addCode("\t\t\n");

    // The boolean is read only after getStringIfPresent shows the property exists, so an absent
    // pyUpdateStatus skips this section.
    String updateStatus = pgFlowAction.getStringIfPresent("pyUpdateStatus");
    if (updateStatus != null && pgFlowAction.getBoolean("pyUpdateStatus")) {
    	
    	// The proposed status may be null when that property is absent; it is passed on to the
    	// quote helper as is.
    	String proposedStatus = pgFlowAction.getStringIfPresent("pyProposedStatus");
    	
    	fua.addCode("\t\t\n");
    	// The emitted status update runs only when no post step failed, interestPage carries no
    	// messages, and the type starts with POST; a PRE call never reaches it.
    	fua.addCode("\t\tif(IsPostProcessingSuccess && !interestPage.hasMessages() && actType.startsWith(\"POST\"))\n");
    	fua.addCode("\t\t{\n");
    		fua.addCode("\t\t\ttry {\n");
    			fua.addCode("\t\t\t\tstrActivityToRun = \"UpdateStatus\";");
    			// The proposed status is inserted as a quoted literal under the parameter name
    			// StatusWork on the shared parameter page.
    			fua.addCode("\t\t\t\tnewParamsPage.putParamValue(\"StatusWork\","+quoteProposedStatus(proposedStatus)+");");
    			// Errors from the status activity are caught and reported like post-processing
    			// failures, with strActivityToRun set just before so the message names
    			// UpdateStatus.
    			fua.addCode("\t\t\t\tpega_rules_utilities.callActivity(interestPage, \"UpdateStatus\", newParamsPage);\n");
    		fua.addCode("\t\t\t} catch (ActivityTerminateException e) {\n");
    			fua.addCode("\t\t\t\tthrow e;\n");
    		fua.addCode("\t\t\t} catch (Throwable e) {\n");
    			fua.addCode("\t\t\t\tString errorMessage;\n");
    			fua.addCode("\t\t\t\tif (e instanceof PRRuntimeError)\n");
    				fua.addCode("\t\t\t\t\terrorMessage = e.getMessage();\n");
    			fua.addCode("\t\t\t\telse if (e instanceof PRRuntimeException)\n");
    				fua.addCode("\t\t\t\t\terrorMessage = e.getMessage();\n");
    			fua.addCode("\t\t\t\telse if (e instanceof PRException)\n");
    				fua.addCode("\t\t\t\t\terrorMessage = e.getMessage();\n");
    			fua.addCode("\t\t\t\telse if (e instanceof PRAppRuntimeException)\n");
    				fua.addCode("\t\t\t\t\terrorMessage = e.getMessage();\n");
    			fua.addCode("\t\t\t\telse\n");
    				fua.addCode("\t\t\t\t\terrorMessage = e.toString();\n");
    				fua.addCode("\t\t\t\t\t\tworkPage.addMessage(\"Flow_PostProcessFail\\t\" + strActivityToRun + \"\\t\" + errorMessage, \"pyMessageLabel\", \"@baseclass\");\n");
    			fua.addCode("\t\t\t\ttools.putParamValue(\"pyErrorMessage\", errorMessage);\n");
    			fua.addCode("\t\t\t\ttools.putParamValue(\"pyStackTrace\", pega_rules_utilities.getStackTrace(e));\n");
    		fua.addCode("\t\t\t}\n");
    	fua.addCode("\t\t}\n");
    }
    
    // Closes the emitted method opened by the header, followed by a blank line that separates it
    // from code appended later.
    fua.addCode("\t}\n");
    fua.addCode("\n");
  }

  @Override
  public final String[] pzGetMetaData() {
    // Returns the class's fixed metadata array, whose positions are read by index below.
    return pzMetadataString;
  }

  /**
   * Position 2 holds the version and position 4 the ruleset name; reordering entries would change
   * what getRuleSetForUnqualifiedVersion returns.
   */
  private final static String pzMetadataString[] = {
    "RunFlowActionActivity",
    "RULE-UTILITY-FUNCTION FLOWACTIONFUA RUNFLOWACTIONACTIVITY #20180713T133137.586 GMT",
    "08-01-01",
    "20180713T133137.586 GMT",
    "Pega-ProcessEngine",
    "Final"
  };

  public static String[] getRuleSetForUnqualifiedVersion() {
    // Builds a two-element array from the fifth and third metadata entries, giving the ruleset
    // name first and the version string "08-01-01" second.
    return new String[] {pzMetadataString[4], pzMetadataString[2]};
  }

  private static String quotePreTransform(String expression) {
    // Slot 0 caches this helper's call site; every helper owns its own slot, so the four quote
    // helpers link the same function independently.
    CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
    if (linked == null) {
      try {
        // On first use a call site is built for the library function quote with a String-to-String
        // type, and keep stores it unless another thread stored one first.
        linked = CallSiteLinkage.keep(0, CallSiteLinkage.createCallSite(
            CallSiteLinkage.linkFunctionHandle(),
            MethodHandles.lookup(),
            "quote",
            CallSiteLinkage.stringToStringType(),
            "pega_rules_default",
            "quote--(String)"), null);
      } catch (LinkageError error) {
        // A linking failure is cached in the slot too, so every later call rethrows the same error
        // without retrying the link.
        linked = CallSiteLinkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the handle's type to match exactly, which holds because createCallSite
      // already checked the target against the String-to-String type.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(expression);
    } catch (Throwable throwable) {
      // Any throwable from the target, checked or not, is rethrown unchanged through pass.
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static void addPreTransformReferences(FirstUseAssembler FUA, ClipboardPage ruleInstance, ClipboardProperty paramMap, String actionClass) {
    // Slot 1 holds the call site for the four-argument reference function; slot 3 links the same
    // function separately for pre-activity use.
    CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(1, CallSiteLinkage.createCallSite(
            CallSiteLinkage.linkFunctionHandle(),
            MethodHandles.lookup(),
            "createReferencesForParameters",
            CallSiteLinkage.referencesType(),
            "pega_rules_pegarulesutilities",
            "createReferencesForParameters--(f79b39116a487374c2e8708cf6ea1566"), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(1, null, error);
      }
    }
    // The call returns nothing; its target receives the assembler, the found rule page, the
    // parameter property and the action class, in the order of referencesType.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(FUA, ruleInstance, paramMap, actionClass);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String quotePreActivity(String expression) {
    // Slot 2, linked exactly like slot 0.
    CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(2, CallSiteLinkage.createCallSite(
            CallSiteLinkage.linkFunctionHandle(),
            MethodHandles.lookup(),
            "quote",
            CallSiteLinkage.stringToStringType(),
            "pega_rules_default",
            "quote--(String)"), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(expression);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static void addPreActivityReferences(FirstUseAssembler FUA, ClipboardPage ruleInstance, ClipboardProperty paramMap, String actionClass) {
    // Slot 3, linked exactly like slot 1.
    CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(3, CallSiteLinkage.createCallSite(
            CallSiteLinkage.linkFunctionHandle(),
            MethodHandles.lookup(),
            "createReferencesForParameters",
            CallSiteLinkage.referencesType(),
            "pega_rules_pegarulesutilities",
            "createReferencesForParameters--(f79b39116a487374c2e8708cf6ea1566"), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(3, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(FUA, ruleInstance, paramMap, actionClass);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String quotePostTransform(String expression) {
    // Slot 4, linked exactly like slot 0.
    CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(4, CallSiteLinkage.createCallSite(
            CallSiteLinkage.linkFunctionHandle(),
            MethodHandles.lookup(),
            "quote",
            CallSiteLinkage.stringToStringType(),
            "pega_rules_default",
            "quote--(String)"), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(expression);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static void addPostTransformReferences(FirstUseAssembler FUA, ClipboardPage ruleInstance, ClipboardProperty paramMap, String actionClass, boolean isPres, boolean isInput) {
    // Slot 5 holds the six-argument reference function whose type adds two booleans; slot 7 links
    // the same function for post-activity use.
    CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(5, CallSiteLinkage.createCallSite(
            CallSiteLinkage.linkFunctionHandle(),
            MethodHandles.lookup(),
            "createReferencesForParameters2",
            CallSiteLinkage.referencesWithFlagsType(),
            "pega_rules_pegarulesutilities",
            "createReferencesForParameters2--671123f96f7addb04250fbca68416816"), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(5, null, error);
      }
    }
    // Both boolean flags are passed through unchanged, matching the last two parameters of
    // referencesWithFlagsType.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(FUA, ruleInstance, paramMap, actionClass, isPres, isInput);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String quotePostActivity(String expression) {
    // Slot 6, linked exactly like slot 0.
    CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(6, CallSiteLinkage.createCallSite(
            CallSiteLinkage.linkFunctionHandle(),
            MethodHandles.lookup(),
            "quote",
            CallSiteLinkage.stringToStringType(),
            "pega_rules_default",
            "quote--(String)"), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(6, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(expression);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static void addPostActivityReferences(FirstUseAssembler FUA, ClipboardPage ruleInstance, ClipboardProperty paramMap, String actionClass, boolean isPres, boolean isInput) {
    // Slot 7, linked exactly like slot 5.
    CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(7, CallSiteLinkage.createCallSite(
            CallSiteLinkage.linkFunctionHandle(),
            MethodHandles.lookup(),
            "createReferencesForParameters2",
            CallSiteLinkage.referencesWithFlagsType(),
            "pega_rules_pegarulesutilities",
            "createReferencesForParameters2--671123f96f7addb04250fbca68416816"), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(7, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(FUA, ruleInstance, paramMap, actionClass, isPres, isInput);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String quoteProposedStatus(String expression) {
    // Slot 8, linked exactly like slot 0, for the proposed status value.
    CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(8, CallSiteLinkage.createCallSite(
            CallSiteLinkage.linkFunctionHandle(),
            MethodHandles.lookup(),
            "quote",
            CallSiteLinkage.stringToStringType(),
            "pega_rules_default",
            "quote--(String)"), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(8, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(expression);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  /**
   * Holds a linked value or the error from linking it, and keeps lazily created call sites and the
   * bootstrap handle in a fixed table of slots shared by all helpers.
   */
  private static final class CallSiteLinkage {
    /**
     * Ten slots: 0 to 8 belong to the nine helper methods above and 9 to the bootstrap handle; a
     * slot stays null until its first use.
     */
    final static AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(10);

    /**
     * Exactly one of value and error is meaningful: keep is given either a linked object with a
     * null error, or a null value with the failure.
     */
    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Publishes the holder only if the slot is still empty, then returns whatever the slot holds,
     * so threads racing on first use all get the first stored result.
     */
    static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
      return cells.get(cell);
    }

    /**
     * Rethrows a cached linking failure on every access; otherwise returns the stored call site or
     * handle.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Runs the bootstrap handle with the argument list and returns the call site only if its
     * target type equals args[2], the requested method type; for quote that list is the lookup,
     * "quote", the String-to-String type and two further strings.
     */
    static Object createCallSite(MethodHandle bootstrap, Object... args) {
      try {
        Object cs = bootstrap.invokeWithArguments(args);
        // A bootstrap result that is not a CallSite is rejected, and the catch below turns that
        // into a BootstrapMethodError.
        if (!(cs instanceof CallSite)) throw new ClassCastException();
        // Comparing against args[2] works because the lookup, the name and the type are always the
        // first three entries in the calls above.
        if (!((CallSite) cs).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
        return cs;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Accepts only a bootstrap whose first parameter is a Lookup and which takes at least two
     * parameters, then runs it and passes the result through an identity handle for the class in
     * args[2], which casts the result to that class.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Maps a reflective failure to the matching linkage error: an existing LinkageError cause is
     * returned as is, otherwise access, missing-method and missing-field failures get their own
     * subtype and anything else becomes IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
      // The new error's cause is the original cause when there is one, else the reflective
      // exception itself, so the underlying reason stays reachable.
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    /**
     * Throws its argument as an unchecked type through the erased generic cast, so checked
     * exceptions escape without a throws clause; the return type only lets callers write throw
     * pass(t).
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }

    /**
     * Looks up the static linkFunction method once and caches the handle in slot 9; every helper
     * uses it as the bootstrap for its own call site.
     */
    static MethodHandle linkFunctionHandle() {
      CallSiteLinkage linked = cells.get(9);
      if (linked == null) {
        try {
          linked = keep(9, MethodHandles.lookup().findStatic(
              IdyLibraryCallLinkageHandler.class,
              "linkFunction",
              CallSiteLinkage.linkFunctionType()), null);
        } catch (ReflectiveOperationException reason) {
          // A reflective failure is converted by failure and cached, so later calls rethrow the
          // same error.
          linked = keep(9, null, CallSiteLinkage.failure(reason));
        } catch (LinkageError linkageError) {
          linked = keep(9, null, linkageError);
        }
      }
      // Throws the cached error if the lookup failed; otherwise returns the shared handle.
      return (MethodHandle) linked.get();
    }

    /**
     * Bootstrap signature: a Lookup, a name, a MethodType and trailing Object arguments, returning
     * a CallSite.
     */
    static MethodType linkFunctionType() {
      return MethodType.methodType(CallSite.class, new Class<?>[] {
          MethodHandles.Lookup.class,
          String.class,
          MethodType.class,
          Object[].class});
    }

    /**
     * Type of the quote function: one String in, one String out.
     */
    static MethodType stringToStringType() {
      return MethodType.methodType(String.class, new Class<?>[] {String.class});
    }

    /**
     * Type of the four-argument reference function, returning void; argument order must match the
     * invokeExact calls in the pre-processing helpers.
     */
    static MethodType referencesType() {
      return MethodType.methodType(void.class, new Class<?>[] {
          FirstUseAssembler.class,
          ClipboardPage.class,
          ClipboardProperty.class,
          String.class});
    }

    /**
     * Same as referencesType with two trailing booleans, matching the flags passed by the
     * post-processing helpers.
     */
    static MethodType referencesWithFlagsType() {
      return MethodType.methodType(void.class, new Class<?>[] {
          FirstUseAssembler.class,
          ClipboardPage.class,
          ClipboardProperty.class,
          String.class,
          boolean.class,
          boolean.class});
    }
  }
}
