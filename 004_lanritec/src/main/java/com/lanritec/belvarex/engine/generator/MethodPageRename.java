package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/**
 * MethodPageRename implements the Page Rename Step Method which renames the step page
 * to a new name (named in the PageNewName Param)
 */
public class MethodPageRename implements ExecuteStepMethod
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp";
    public static final String VERSION = ModuleVersion.register("$Id: MethodPageRename.java,v 1.18 2006/12/14 23:47:12 dev2 Exp $");

    /**
     * Generates the code that renames the step page.
     *
     * @param aContext the context for the current activity
     */
    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
        FirstUseAssembler aFUA = aContext.mFUA;
        if (aContext.mFUA.isEditing())
        {
            if (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName))
            {
                return;
            }
        }
        
        // Flag the step if trying to use or re-name a reserved page name
        FUAHelper.checkAndFlagReservedStepPageNames(aContext);

        // Set even if reserved names were flagged, since generation continues after the check.
        aContext.mMustEndConsolidatedBlock = true;

        // get the name of the page to be renamed

        String pagename = aContext.mCurrentStepContext.mStepPageName;

        // check if the page name appears to be an embedded page

        ClipboardProperty stepsObjectNameRef = aContext.mCurrentStepContext.mStepDefinition
                .getProperty("pyStepsObjectName");
        // A dotted name is an embedded page; only local and param prefixes may be renamed, others
        // get a message but code is still generated.
        if (pagename.indexOf('.') != -1)
        { // its an embedded Page
            String expressionPrefix = pagename.substring(0, pagename.indexOf('.'));

            if (!expressionPrefix.equalsIgnoreCase("local") && !expressionPrefix.equalsIgnoreCase("param"))
                stepsObjectNameRef.addMessage(
                        new StringBuffer().append("Method-RenameNotAllowed\tan embedded Page:\t").append(pagename)
                                .toString());
        }

        // get the new name of the page
        ClipboardProperty pageNewNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("PageNewName");
        String pagenewname = pageNewNameRef.getStringValue();

        // A null value skips this check and goes on to code generation; only an all-whitespace
        // value is rejected.
        if (pagenewname != null && pagenewname.trim().equals(""))
        {
            pageNewNameRef.addMessage("InvalidParameter\tCannot be blank\tPageNewName\tPage-Rename");
        }
        else
        {
            // Generate Java code for the new name of the page
            GeneratedCode pagenewnameValue = FUAJavaGenerateHelper.getStringForExpression(pagenewname, pageNewNameRef,
                    aFUA, true);
            // The tertiary part is the Java string expression for the new name, spliced into the
            // generated rename call.
            pagenewname = pagenewnameValue.getTertiary();

            // check first if the displayed step page is not null
            aFUA.addCode("if (myStepPage != null) {\n").append("myStepPage.rename(").append(pagenewname).append(");\n")
                    .append("}\n");
        }
    }
}
