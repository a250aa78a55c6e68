/*
 * Generates a try block that, at run time, fetches the primary page and throws if there is none.
 * It then passes the translated PagesAndClassesProperty and the optional ParamListProperty
 * expressions to validatePagesAndClasses on that page's ruleset context. A DatabaseException is
 * logged and not rethrown.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/**
 * Validate-Pages-And-Classes generates code that validates the pages and
 * classes named by the PagesAndClassesProperty parameter through the
 * ruleset context of the primary page.
 */
public class MethodValidatePagesAndClasses implements ExecuteStepMethod
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: MethodValidatePagesAndClasses.java,v 1.12 2006/04/26 21:10:25 devuser Exp $");

    /**
     * Public no-arg constructor
     */
    public MethodValidatePagesAndClasses()
    {}

    /**
     * Execute the method
     *
     * @param aContext assembler context
     */
    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
        FirstUseAssembler aFUA = aContext.mFUA;

        ClipboardProperty pagesAndClassesRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("PagesAndClassesProperty");
        String pagesAndClassesVal = pagesAndClassesRef.getStringValue();

        // A bare name without a dot gets a leading dot, so "Pages" becomes ".Pages" and is
        // translated as a property reference. Empty values and dotted values pass through
        // unchanged.
        if ((pagesAndClassesVal.length() > 0) && (pagesAndClassesVal.indexOf('.') == -1))
        {
            pagesAndClassesVal = new StringBuffer().append('.').append(pagesAndClassesVal).toString();
        }

        String propertyName = "";
        GeneratedCode generatedpagesAndClasses = FUAJavaGenerateHelper.getJavaForExpression(pagesAndClassesVal, pagesAndClassesRef, aFUA, false);

        // The tertiary text is the Java expression spliced into the emitted call as its first
        // argument.
        propertyName = generatedpagesAndClasses.getTertiary();

        ClipboardProperty paramListRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ParamListProperty");
        String paramListVal = paramListRef.getStringValue();
        String paramListName = null;

        // A blank ParamListProperty is never translated, so no expression is built for it.
        if (paramListVal.length() > 0)
        {
            GeneratedCode generatedparamList = FUAJavaGenerateHelper.getJavaForExpression(paramListVal, paramListRef, aFUA, false);

            paramListName = generatedparamList.getTertiary();
        }

        // Covers the blank case above: the emitted call then receives the Java literal null as its
        // second argument.
        if (paramListName == null)
        {
            paramListName = "null";
        }

        // Open the ruleset context so that classes used in PagesAndClassesProperty
        // get resolved or looked up.

        aFUA.addCode("try {\n");
        aFUA.addCode("\tClipboardPage primaryPage = tools.getPrimaryPage();\n");
        // This runtime guard throws PRRuntimeException, which the catch below does not intercept,
        // so a missing primary page propagates to the caller.
        aFUA.addCode("\tif (primaryPage == null) {\n");
        aFUA.addCode("\t\tthrow new PRRuntimeException(\"Cannot call Validate-Pages-And-Classes when there is no primary page\");\n");
        aFUA.addCode("\t}\n");
        aFUA.addCode(new StringBuffer().append("\ttools.getDatabase().getRulesetContext(primaryPage).validatePagesAndClasses(").append(propertyName).append(", ").append(paramListName).append(");\n").toString());
        // Only DatabaseException is caught. Ruleset context or validation failures of that type
        // are logged and execution continues after the block.
        aFUA.addCode("} catch (DatabaseException ex) {\n");
        aFUA.addCode("\toLog.error(\"Error setting up RuleSet context in Start-Validate\", ex);\n");
        aFUA.addCode("}\n");
    }
}
