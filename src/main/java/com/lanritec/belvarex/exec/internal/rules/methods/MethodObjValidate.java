/*
 * Generates code for an activity step that runs a validate rule against the step page, using the
 * shared helper that builds the rule call. In editing mode it first checks the step's required
 * parameters and emits nothing if they fail. It then records references to the override class and
 * the validate rule so they can be checked. The override class becomes the class argument of the
 * call, and a blank class falls back to the step page's own class at runtime.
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

public class MethodObjValidate implements ExecuteStepMethod {
    private static final String VERSION = ModuleVersion.register("$Id: MethodObjValidate.java 49632 2013-03-21 18:26:59Z DeveloperOne $");

    @Override
    public void executeActivityMethod(ActivityAssemblerContext aContext) {
        Assembler aFUA = aContext.mFUA;
        // The required-parameter check only happens while editing; outside editing, code is
        // generated without it.
        if (aContext.mFUA.isEditing()) {
            boolean validParameters = ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName);
            if (!validParameters) return;
        }

        ClipboardProperty validateRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Validate");
        String validateText = validateRef.getStringValue();
        ClipboardProperty overrideClassRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("OverrideClass");
        String overrideClassText = overrideClassRef.getStringValue();
        CodeGenerator overrideClassCode = aFUA.getStringForExpression(overrideClassText, overrideClassRef, true, true);
        String overrideClassTertiary = overrideClassCode.getTertiary();
        String overrideClass;
        if (aContext.mFUA.isEditing()) {
            overrideClass = StringUtils.unquote(overrideClassTertiary);
            boolean validOverrideClass = false;
            // Only a non-empty, double-quoted literal is looked up as a class rule. A computed
            // expression is not checked, so validOverrideClass stays false for it.
            if (overrideClass.length() > 0 && overrideClassTertiary.startsWith("\"") && overrideClassTertiary.endsWith("\"")) {
                StringMap instancekeys = new HashStringMap();
                instancekeys.putString("pxObjClass", "Rule-Obj-Class");
                instancekeys.putString("pyClassName", overrideClass);
                validOverrideClass = ActivityUtilityMethods.validateAndUpdateReferencingRules(
                        aContext, instancekeys, overrideClassRef, overrideClass);
            }
            // A name containing a dot is not looked up. The class key is added only when the
            // override class was confirmed, so otherwise the lookup keys carry no class name.
            if (validateText.length() > 0 && !validateText.contains(".")) {
                StringMap instancekeys = new HashStringMap();
                instancekeys.putString("pxObjClass", "Rule-Obj-Validate");
                instancekeys.putString("pyActivityName", validateText);
                if (validOverrideClass) {
                    instancekeys.putString("pyClassName", overrideClass);
                }
                ActivityUtilityMethods.validateAndUpdateReferencingRules(
                        aContext, instancekeys, validateRef, validateText);
            }
        }
        // An empty literal (two quote characters) is replaced by an expression that reads the step
        // page's class when the generated code runs.
        if (overrideClassTertiary.equals("\"\""))
            overrideClassTertiary = "myStepPage.getClassName()";

        String repeatBlockType = aContext.mCurrentStepContext.mRepeatTypeName;

        // Outside a repeat block, the generated code resolves myStepPage itself if it is still
        // null; the emitted braces wrap whatever reference code the helper writes.
        if (repeatBlockType == null) {
            aFUA.addCode("if (myStepPage == null) {\n");
            ActivityUtilityMethods.generateStepPageReference(aContext, "myStepPage", false);
            aFUA.addCode("}\n");
        }
        // The step page variable is passed as the page to validate, and the literal null goes in
        // as the final argument.
        ActivityUtilityMethods.buildDoActivityCode(aContext,
                "doAction", "Rule-Obj-Validate", overrideClassTertiary, validateText,
                "myStepPage", "null");
    }
}
