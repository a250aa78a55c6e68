/*
 * Generates Java source for an activity step that applies a data transform to the step page, in a
 * plain form and a collection form that share one private worker. The worker validates parameters
 * while editing, resolves the DataTransform expression, and chooses how the parameter page
 * variable is emitted. It then emits code that fills a pooled key map with the rule's instance
 * keys, calls tools.applyModel and returns the map to its pool. The emitted code relies on
 * myStepPage and tools already being in scope in the generated method.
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

public class MethodApplyDatatransform
  implements ExecuteStepMethod
{
  public static final String COPYRIGHT = "Copyright (c) 2011  Example Vendor";
  public static final String VERSION = ModuleVersion.register("$Id: MethodApplyDatatransform.java 0 2019-10-10 14:59:02Z - $");
  /**
   * Used only to log a failure to open the model rule in the collection form.
   */
  private static final LogHelper oLog = new LogHelper(MethodApplyDatatransform.class);

  /**
   * Plain form: the emitted parameter page is either empty or null, never built from rule
   * parameters.
   */
  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    executeActivityMethod(aContext, false);
  }

  /**
   * Collection form: unless the current parameter page is passed, the parameter page is filled
   * from the step's rule parameters and the for-each parameter map.
   */
  public void executeActivityMethodforCollection(ActivityAssemblerContext aContext)
  {
    executeActivityMethod(aContext, true);
  }

  /**
   * Steps run in a fixed order: validation, model text, parameter page, modelClass, key map, then
   * the applyModel call that uses all three emitted variables.
   */
  private void executeActivityMethod(ActivityAssemblerContext aContext, boolean forCollection)
  {
    ClipboardProperty modelRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("DataTransform");
    Assembler aFUA = aContext.mFUA;
    // While editing, missing required parameters end generation for this step before any code is
    // emitted.
    if (aContext.mFUA.isEditing())
    {
      if (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName))
      {
        return;
      }
    }
    aContext.mMustEndConsolidatedBlock = true;
    FUAActivityMethodStepHelper.checkAndFlagReservedStepPageNames(aContext);

    String modelText = modelRef.getStringValue();
    // An empty value or the literal two-character text "" skips translation, so modelText is
    // emitted as written.
    if ((modelText.length() > 0) && (!modelText.equals("\"\"")))
    {
      // The tertiary form of the translated expression is the Java text spliced into the key map
      // below.
      CodeGenerator genCodeRight = aFUA.getStringForExpression(modelText, modelRef, false);
      modelText = genCodeRight.getTertiary();
      // Only a quoted literal can be checked at build time; for example "MyModel" is unquoted to
      // MyModel and looked up against the step page and primary page classes. A miss emits a
      // comment instead of failing, leaving resolution to runtime.
      if (modelText.startsWith("\"") && 
        (!aFUA.checkModelInstance(aContext.mCurrentStepContext.mStepPageClass, aContext.mPrimaryPageClass, StringUtils.unquote(modelText), modelRef)))
      {
        aFUA.addCode("/* Could not find valid Model instance: ").append(modelText).append("; deferring to runtime */\n");
      }
    }

    // A unique name keeps several such steps in one generated method from declaring the same
    // variable.
    String stepParams = aFUA.getUniqueID("stepParams_");
    boolean bPassCurrentParam = false;

    // The step definition flag is read first and the named parameter then overrides it when
    // present. Boolean.valueOf is true only for "true" in any case, so "yes" counts as false.
    String passCurrentParam = aContext.mCurrentStepContext.mStepDefinition.getStringIfPresent("pyPassCurrentParameterPage");
    if (passCurrentParam != null)
    {
      bPassCurrentParam = Boolean.valueOf(passCurrentParam).booleanValue();
    }
    passCurrentParam = aContext.mCurrentStepContext.mStepNamedParm.getStringIfPresent("PassParameterPage");
    if (passCurrentParam != null)
    {
      bPassCurrentParam = Boolean.valueOf(passCurrentParam).booleanValue();
    }
    // Not passing the current page: the collection form builds the page from rule parameters, the
    // plain form emits an empty page; passing it emits a null variable instead.
    if (!bPassCurrentParam)
    {
      if (forCollection)
      {
        // These keys open the model rule at build time, using the step page class known during
        // generation.
        ClipboardProperty modelName = aContext.mCurrentStepContext.mStepNamedParm.getProperty("DataTransform");
        StringMap params = new HashStringMap();
        params.putString("pxObjClass", "Rule-Obj-Model");
        params.putString("pyClassName", aFUA.getStepPage().getClassName());
        params.putString("pyModelName", StringUtils.unquote(modelName.getStringValue()));
        ClipboardPage modelPage = null;
        try
        {
          // A failure is logged and modelPage stays null; generation continues with it.
          modelPage = aFUA.openRule(params, false);
        }
        catch (Throwable thr) {
          oLog.error(thr);
        }
        // The helper receives the buffer returned by addCode(""), so its output lands at this
        // point in the generated code.
        PREngineProvider.getGen().getFUAHelper().processScalarParameters(stepParams, modelPage, true, 
          aFUA.addCode(""), aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsRuleParams"), FUAHelper.ParameterPropertyType.PAGE_PY_STEPS_CALL_PARAMS, 
          ActivityAssembler.createForEachParamsMap(aContext), aFUA);
      }
      else {
        aFUA.addCode("ParameterPage ").append(stepParams).append(" = new ParameterPage();");
      }
    } else {
      aFUA.addCode("ParameterPage ").append(stepParams).append("= null;");
    }
    // Emits the modelClass variable that the pyClassName entry below references.
    aFUA.addCode(ActivityUtilityMethods.generateDefaultClassName("modelClass", aContext.mPrimaryPageClass).toString());

    String hashMapKeyRef = aFUA.getUniqueID("params_");

    // Imports are added so the emitted references to the map types compile.
    aFUA.addImport("com.lanritec.belvarex.pub.util.StringMap");
    aFUA.addImport("com.lanritec.belvarex.pub.util.StringMapFactory");
    aFUA.addImport("com.lanritec.belvarex.priv.factory.ThreadLocalStringMapFactoryImpl");

    // The map comes from a thread-local pool and must be handed back through release once
    // applyModel has run.
    aFUA.addCode("StringMap ").append(hashMapKeyRef).append(" = ThreadLocalStringMapFactoryImpl.getFactory().acquire();\n");

    aFUA.addCode(hashMapKeyRef).append(".putString(\"pxObjClass\", \"Rule-Obj-Model\");\n");
    aFUA.addCode(hashMapKeyRef).append(".putString(\"pyClassName\", modelClass);\n");
    aFUA.addCode(hashMapKeyRef).append(".putString(\"pyModelName\", ").append(modelText).append(");\n");
    // When a response action is configured, a rule-tracking call is emitted ahead of applyModel.
    if (aContext.mCurrentStepContext.mHasResponeActionConfigured)
    {
      aFUA.addCode("pega.enableRuleTrackingForCollection();\n");
    }
    aFUA.addCode("tools.applyModel(myStepPage, ").append(hashMapKeyRef).append(", ").append(stepParams).append(");\n");
    aFUA.addCode("ThreadLocalStringMapFactoryImpl.getFactory().release(").append(hashMapKeyRef).append(");\n");
  }
}
