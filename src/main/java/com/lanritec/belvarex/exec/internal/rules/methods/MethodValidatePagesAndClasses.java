/*
 * Generates Java source for a Validate-Pages-And-Classes activity step. The
 * PagesAndClassesProperty and ParamListProperty named parameters are each given a leading dot when
 * non-empty and dot-free, then translated by the assembler into Java expressions. Those
 * expressions are spliced as the two arguments of validatePagesAndClasses in the emitted code.
 * That code first requires a primary page, and any DatabaseException is logged rather than
 * rethrown.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;

/**
 * Method which implements Method.Validate-Pages-And-Classes
 *
 */
public class MethodValidatePagesAndClasses implements ExecuteStepMethod
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: MethodValidatePagesAndClasses.java 0 2019-10-10 14:59:03Z - $");

    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
        Assembler aFUA = aContext.mFUA;

        // should not proceed if method parameters are not valid
        if (aContext.mFUA.isEditing() && !ActivityUtilityMethods.validateRequiredMethodParameters(aContext,
                aContext.mCurrentStepContext.mStepMethodName))
        {
            // While editing, a failed required-parameter check ends generation here, so no code is
            // emitted for the step.
            return;
        }

        ClipboardProperty pagesAndClassesRef = aContext.mCurrentStepContext.mStepNamedParm
                .getProperty("PagesAndClassesProperty");
        String pagesAndClassesVal = pagesAndClassesRef.getStringValue();
        // A bare name such as "Params" becomes ".Params", while "Page.Params" already has a dot
        // and stays unchanged.
        if ((pagesAndClassesVal.length() > 0) && (pagesAndClassesVal.indexOf('.') == -1))
        {
            pagesAndClassesVal = '.' + pagesAndClassesVal;
        }
        String propertyName = "";
        // Unlike the parameter list, this value is translated even when it is empty.
        CodeGenerator generatedpagesAndClasses = aFUA.getJavaForExpression(pagesAndClassesVal, pagesAndClassesRef,false);
        propertyName = generatedpagesAndClasses.getTertiary();

        ClipboardProperty paramListRef = aContext.mCurrentStepContext.mStepNamedParm
                .getProperty("ParamListProperty");

        String paramListVal = paramListRef.getStringValue();
        if ((paramListVal.length() > 0) && (paramListVal.indexOf('.') == -1))
        {
            paramListVal = '.' + paramListVal;
        }
        String paramListName = null;
        // Only a non-empty value is translated, so an empty ParamListProperty leaves paramListName
        // null and becomes the literal null below.
        if(paramListVal.length() > 0)
        {
            CodeGenerator generatedparamList = aFUA.getJavaForExpression(paramListVal, paramListRef, false);
            paramListName = generatedparamList.getTertiary();
        }
        //an empty parameter list is passed as null in the generated code
        if(paramListName == null)
            paramListName = "null";

        aFUA.addCode("try {\n");
        aFUA.addCode("\tClipboardPage primaryPage = tools.getPrimaryPage();\n");
        // The generated check throws before the ruleset context is looked up on a missing primary
        // page.
        aFUA.addCode("\tif (primaryPage == null) {\n");
        aFUA
            .addCode("\t\tthrow new PRRuntimeException(\"Cannot call Validate-Pages-And-Classes when there is no primary page\");\n");
        aFUA.addCode("\t}\n");
        aFUA.addCode("\ttools.getDatabase().getRulesetContext(primaryPage).validatePagesAndClasses(" + propertyName
                + ", " + paramListName + ");\n");
        // The generated catch only logs, so execution continues after a DatabaseException.
        aFUA.addCode("} catch (DatabaseException ex) {\n");
        aFUA.addCode("\toLog.error(\"Error setting up RuleSet context in Start-Validate\", ex);\n");
        aFUA.addCode("}\n");

    }

}
