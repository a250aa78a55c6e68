/*
 * Assembles the generated Java for a step that applies a data transform to the step page. Both
 * public entry points share one private routine, with a flag that selects collection handling. The
 * routine first validates and checks the transform name. It then emits a parameter page
 * declaration and a key map for the transform rule. Last, it emits the applyModel call and returns
 * the map to its thread-local factory, in that order, because the call reads the map.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.internal.rules.ActivityAssembler;
import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.exec.internal.rules.FUAActivityMethodStepHelper;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.FUAHelper;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

public class MethodApplyDatatransform implements ExecuteStepMethod
{
  private static final String VERSION = ModuleVersion.register("$Id: MethodApplyDatatransform.java 140263 2015-06-16 08:32:18Z CarmenOrtiz $");

  private static final LogHelper oLog = new LogHelper(MethodApplyDatatransform.class);

  @Override
  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    executeActivityMethod(aContext, false);
  }

  /**
   * Uses the same assembly as executeActivityMethod, but when no current parameter page is passed
   * it builds the step parameters from the transform rule's declared parameters instead of an
   * empty page.
   */
  public void executeActivityMethodforCollection(ActivityAssemblerContext aContext)
  {
    executeActivityMethod(aContext, true);
  }

  private void executeActivityMethod(ActivityAssemblerContext aContext, boolean forCollection)
  {
    ClipboardProperty modelRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("DataTransform");

    Assembler aFUA = aContext.mFUA;

    // Required parameters are checked only while editing; a failed check ends assembly here and
    // emits no code for the step.
    if ( aContext.mFUA.isEditing() && ! ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName))
    {
      return;
    }

    aContext.mMustEndConsolidatedBlock = true;

    FUAActivityMethodStepHelper.checkAndFlagReservedStepPageNames(aContext);

    String modelText = modelRef.getStringValue();

    // Skips translation when the text is empty or is exactly the quoted empty literal, so an empty
    // name reaches the generated key map untranslated.
    if (modelText.length() > 0 && ( ! modelText.equals("\"\"")))
    {
      CodeGenerator genCodeRight = aFUA.getStringForExpression(modelText, modelRef, false);

      modelText = genCodeRight.getTertiary();

      // A leading quote means the translated expression is a literal name, so the model instance
      // can be checked now. A computed name can only be resolved when the generated code runs.
      if (modelText.startsWith("\""))
      {
        if (!aFUA.checkModelInstance(aContext.mCurrentStepContext.mStepPageClass, aContext.mPrimaryPageClass, StringUtils.unquote(modelText), modelRef))
        {
          aFUA.addCode("/* Could not find valid Model instance: ").append(modelText).append("; deferring to runtime */\n");
        }
      }
    }

    // getUniqueID gives each emitted variable its own name, so several such steps in one generated
    // method do not collide.
    String stepParams = aFUA.getUniqueID("stepParams_");
    boolean bPassCurrentParam = false;

    // The step definition flag sets the default, and a PassParameterPage named parameter, if
    // present, overrides it. Boolean.valueOf yields true only for the text true in any case, so
    // any other value means false.
    String passCurrentParam = aContext.mCurrentStepContext.mStepDefinition.getStringIfPresent("pyPassCurrentParameterPage");
    if(passCurrentParam != null)
    {
      bPassCurrentParam = Boolean.valueOf(passCurrentParam);
    }
    passCurrentParam = aContext.mCurrentStepContext.mStepNamedParm.getStringIfPresent("PassParameterPage");
    if(passCurrentParam != null)
    {
      bPassCurrentParam = Boolean.valueOf(passCurrentParam);
    }

    if(!bPassCurrentParam)
    {
      if(forCollection)
      {
        ClipboardProperty modelName = aContext.mCurrentStepContext.mStepNamedParm.getProperty("DataTransform");

        StringMap params = new HashStringMap();

        params.putString("pxObjClass", "Rule-Obj-Model");
        params.putString("pyClassName", aFUA.getStepPage().getClassName());
        params.putString("pyModelName", StringUtils.unquote(modelName.getStringValue()));

        ClipboardPage modelPage = null;

        try
        {
          // A failure to open the rule is logged and not rethrown; modelPage then stays null and
          // is still handed to processScalarParameters.
          modelPage = aFUA.openRule(params, false);
        }
        catch(Throwable thr)
        {
          oLog.error(thr);
        }

        PREngineProvider.getGen().getFUAHelper().processScalarParameters(stepParams, modelPage, true, aFUA.addCode(""), aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsRuleParams"), FUAHelper.ParameterPropertyType.PAGE_PY_STEPS_CALL_PARAMS, ActivityAssembler.createForEachParamsMap(aContext), aFUA);
      }
      else
      {
        aFUA.addCode("ParameterPage ").append(stepParams).append(" = new ParameterPage();");
      }
    }
    else
    {
      // When the current parameter page is passed, the generated variable is null, and that null
      // goes to applyModel.
      aFUA.addCode("ParameterPage ").append(stepParams).append("= null;");
    }

    // Emits the code that produces the modelClass variable which the generated key map reads
    // below.
    aFUA.addCode(ActivityUtilityMethods.generateDefaultClassName("modelClass", aContext.mPrimaryPageClass).toString());

    String hashMapKeyRef = aFUA.getUniqueID("params_");

    aFUA.addImport("com.lanritec.belvarex.pub.util.StringMap");
    aFUA.addImport("com.lanritec.belvarex.pub.util.StringMapFactory");
    aFUA.addImport("com.lanritec.belvarex.priv.factory.ThreadLocalStringMapFactoryImpl");

    // The map comes from a thread-local factory and is released right after applyModel, so it
    // lives only for the duration of that call.
    aFUA.addCode("StringMap ").append(hashMapKeyRef).append(" = ThreadLocalStringMapFactoryImpl.getFactory().acquire();\n");

    aFUA.addCode(hashMapKeyRef).append(".putString(\"pxObjClass\", \"Rule-Obj-Model\");\n");

    aFUA.addCode(hashMapKeyRef).append(".putString(\"pyClassName\", modelClass);\n");

    aFUA.addCode(hashMapKeyRef).append(".putString(\"pyModelName\", ").append(modelText).append(");\n");

    if (  aContext.mCurrentStepContext.mHasResponeActionConfigured)
    {
      // Only steps with a response action configured turn on rule tracking, and the code does this
      // before applyModel runs.
      aFUA.addCode("pega.enableRuleTrackingForCollection();\n");
    }

    aFUA.addCode("tools.applyModel(myStepPage, ").append(hashMapKeyRef).append(", ").append(stepParams).append(");\n");

    aFUA.addCode("ThreadLocalStringMapFactoryImpl.getFactory().release(").append(hashMapKeyRef).append(");\n");
  }

}
