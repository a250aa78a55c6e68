/*
 * Emits code that changes the class of the step page. It builds a fresh page of the new class,
 * optionally applies a data transform to it, and merges it into the existing step page. The
 * ObjClassNew, Keep, Model and SkipDeclarativeProcessing parameters are read in that order, and in
 * editing mode the required parameters and a literal class name are checked first. If the step
 * page is null at runtime, the new page becomes the step page instead of being merged. Inside a
 * repeat the step gets a message, but its code is still generated.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

public class MethodPageChangeClass
        implements ExecuteStepMethod {
    private static final String VERSION = ModuleVersion.register("$Id: MethodPageChangeClass.java 180456 2016-03-08 08:56:00Z DeveloperTwo $");

    @Override
    public void executeActivityMethod(ActivityAssemblerContext aContext) {
        Assembler aFUA = aContext.mFUA;
        String objClassNewTer = null;
        String repeatType = aContext.mCurrentStepContext.mRepeatTypeName;

        // A repeat only adds a message to the step definition; generation continues after it.
        if (repeatType != null) {
            aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsActivityName").addMessage("MethodNotAllowedWithRepeat\tPage-Change-Class");
        }

        if ((aContext.mFUA.isEditing()) &&
                (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName)))
            return;

        ClipboardProperty objClassNewRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ObjClassNew");

        String objClassNew = objClassNewRef.getStringValue();
        CodeGenerator objClassNewValue = aFUA.getStringForExpression(objClassNew, objClassNewRef, true, true);
        objClassNewTer = objClassNewValue.getTertiary();
        // Only a quoted, non-empty literal is checked as a class rule while editing. The explicit
        // empty-literal test is needed because two quote characters alone would pass both quote
        // checks.
        if (aContext.mFUA.isEditing() && (objClassNewTer.length() > 0) && (!objClassNewTer.equals("\"\"")) &&
                (objClassNewTer.startsWith("\"")) && (objClassNewTer.endsWith("\""))) {
            String objClassNewName = StringUtils.unquote(objClassNewTer);
            StringMap instancekeys = new HashStringMap();
            instancekeys.putString("pxObjClass", "Rule-Obj-Class");
            instancekeys.putString("pyClassName", objClassNewName);
            ActivityUtilityMethods.validateAndUpdateReferencingRules(aContext, instancekeys, objClassNewRef, objClassNewName);
        }
        aFUA.addCode("// Change the page class to : " + objClassNew + "\n");

        ClipboardProperty keepRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Keep");
        String keepText = keepRef.getStringValue();
        // Only the exact string true turns this on, and blank or any other value gives false. The
        // boolean is written literally into both generated putAll calls.
        boolean avoidChangeTracking = "true".equals(aContext.mCurrentStepContext.mStepNamedParm.getProperty("SkipDeclarativeProcessing").getStringValue()) ? true : false;
        aFUA.addCode("// Keep parameter is : " + keepText + "\n");
        boolean keepOld;
        // A blank Keep, or an empty literal, defaults to 0, which later maps to keeping old
        // values.
        if ((keepText.length() == 0) || (keepText.equals("\"\"")))
            keepText = "0";

        ClipboardProperty modelRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Model");
        String modelText = modelRef.getStringValue();
        CodeGenerator modelTextValue = aFUA.getStringForExpression(modelText, modelRef, true, true);
        modelText = modelTextValue.getTertiary();
        aFUA.addCode("ClipboardPage  newPage = tools.getThread().createPage(").append(objClassNewTer).append(", \"\");\n");


        if ((modelText.length() > 0) && (!modelText.equals("\"\""))) {
            aFUA.addCode("// Data Transform name is : " + modelText + "\n");

            // Validate Data Transform instance, if possible
            if (modelText.startsWith("\"")) {
                // If the data transform is not found while assembling, a comment is emitted and
                // the Model parameter's messages are cleared. The step still assembles, and
                // applyModel is left to resolve the name at runtime.
                if (!aFUA.checkModelInstance(objClassNew, aContext.mPrimaryPageClass, StringUtils.unquote(modelText), modelRef)) {
                    aFUA.addCode("/* Could not find valid Data Transform instance: ").append(modelText).append("; deferring to runtime */\n");
                    modelRef.clearMessages();
                }
            }

            aFUA.addCode("tools.applyModel(newPage, null, " + modelText + ");\n");
        }


        String[] stepNames = ActivityUtilityMethods.generateStepPageReference(aContext);
        String stepPageName = stepNames[1];

        // Flags the context to end the current consolidated block after this step.
        aContext.mMustEndConsolidatedBlock = true;


        keepText = StringUtils.unquote(keepText);

        // Keep maps 0 to PUTALL_KEEPOLD, 1 to PUTALL_KEEPNEW and 2 to PUTALL_MODEL, and any other
        // text is emitted unchanged as the mode with keepOld left true. Example: a Keep of "1"
        // unquotes to 1, giving PUTALL_KEEPNEW with keepOld false.
        keepOld = true;
        if (keepText.equals("0")) {
            keepText = "ClipboardPage.PUTALL_KEEPOLD";
            keepOld = true;
        } else if (keepText.equals("1")) {
            keepText = "ClipboardPage.PUTALL_KEEPNEW";
            keepOld = false;
        } else if (keepText.equals("2")) {
            keepText = "ClipboardPage.PUTALL_MODEL";
            keepOld = true;
        }

        aFUA.addCode("if (myStepPage == null) {\n").append("pega.setStepPage(").append(stepPageName).append(", newPage);\n").append("} else {\n");
        // When keepOld is true, the existing step page first receives a blank page of the new
        // class with PUTALL_KEEPNEW. Only then is the new page merged using the chosen mode.
        if (keepOld) {
            aFUA.addCode("ClipboardPage  tempPage = tools.getThread().createPage(").append(objClassNewTer).append(", \"\");\n").append("((PegaClipboardPage)myStepPage).putAll(tempPage, ClipboardPage.PUTALL_KEEPNEW, " +
                    avoidChangeTracking + ",(PegaClipboardPage)myStepPage.getTopLevelPage());\n");
        }
        aFUA.addCode("((PegaClipboardPage)myStepPage).putAll(newPage, ").append(keepText).append(", " + avoidChangeTracking + ", (PegaClipboardPage)myStepPage.getTopLevelPage());\n").append("}\n");
    }
}
