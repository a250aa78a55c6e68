/*
 * Generates Java source for a step that applies a model to the step page. It validates parameters
 * while editing, flags any repeat setting, emits the step page reference, and resolves the Model
 * expression as a build-time literal check. The OverwriteProperties flag then selects between
 * applying the model to the step page directly and applying it to a temporary page of the same
 * class that is merged back.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.exec.internal.rules.FUAActivityMethodStepHelper;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.util.StringUtils;

public class MethodApplyModel
  implements ExecuteStepMethod
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor";
  public static final String VERSION = ModuleVersion.register("$Id: MethodApplyModel.java 0 2019-10-10 14:59:02Z - $");

  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    Assembler aFUA = aContext.mFUA;
    if (aContext.mFUA.isEditing())
    {
      if (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName))
      {
        return;
      }
    }
    String repeatType = aContext.mCurrentStepContext.mRepeatTypeName;
    // Any repeat type attaches a message to the activity name field, but code is still generated.
    if (repeatType != null)
    {
      aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsActivityName").addMessage("MethodNotAllowedWithRepeat\tApply-Model");
    }

    aContext.mMustEndConsolidatedBlock = true;

    // The step page reference is emitted before any code that uses myStepPage.
    ActivityUtilityMethods.generateStepPageReference(aContext);

    FUAActivityMethodStepHelper.checkAndFlagReservedStepPageNames(aContext);

    ClipboardProperty modelRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Model");

    String modelText = modelRef.getStringValue();
    // An empty value or the literal "" skips translation; a quoted literal such as "Base" is
    // checked against the step and primary page classes, and a miss only emits a comment, leaving
    // resolution to runtime.
    if ((modelText.length() > 0) && (!modelText.equals("\"\"")))
    {
      CodeGenerator genCodeRight = aFUA.getStringForExpression(modelText, modelRef, false);
      modelText = genCodeRight.getTertiary();
      if (modelText.startsWith("\"") && 
        (!aFUA.checkModelInstance(aContext.mCurrentStepContext.mStepPageClass, aContext.mPrimaryPageClass, StringUtils.unquote(modelText), modelRef)))
      {
        aFUA.addCode("/* Could not find valid Model instance: ").append(modelText).append("; deferring to runtime */\n");
      }
    }

    ClipboardProperty overwritePropertiesRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("OverwriteProperties");
    String overwrite = overwritePropertiesRef.getStringValue();
    // interpretBoolean turns the raw value into a boolean, which becomes "true" or "false" for the
    // comparison.
    String overwriteFlag = new Boolean(StringUtils.interpretBoolean(overwrite)).toString();
    if ("true".equalsIgnoreCase(overwriteFlag)) {
      aFUA.addCode("tools.applyModel(myStepPage, null, ").append(modelText).append(");\n");
    }
    else {
      // Without overwrite, the model fills a fresh page of the step page's class, which is then
      // merged in with the PUTALL_MODEL mode.
      aFUA.addCode("ClipboardPage myTempPage = tools.getThread().createPage(myStepPage.getString(\"pxObjClass\"), \"\");\n");
      aFUA.addCode("tools.applyModel(myTempPage, null, ").append(modelText).append(");\n");
      aFUA.addCode("myStepPage.putAll(myTempPage, ClipboardPage.PUTALL_MODEL);\n");
    }
  }
}
