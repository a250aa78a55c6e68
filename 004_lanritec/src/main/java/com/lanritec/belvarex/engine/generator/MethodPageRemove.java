package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

import java.util.Iterator;

/**
 * PageRemove is a data method that removes the step page, and any pages named in the repeating Page parameters,
 * from the clipboard.
 */
public class MethodPageRemove implements ExecuteStepMethod
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp";
    public static final String VERSION = ModuleVersion.register("$Id: MethodPageRemove.java,v 1.22 2007/04/06 15:15:12 dev1 Exp $");

    /**
     * The PageRemove step will remove the Page in the Step Page property.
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
        
        // The Declare_ restriction applies only when the setting is on (default true) and the
        // activity type is LOADDECLARATIVEPAGE, compared without case.
        boolean isLoadActivity = Settings.getAsBoolean("DeclarePages/RestrictPageRemove", true) && aFUA.getDefinition().getString("pyActivityType").equalsIgnoreCase("LOADDECLARATIVEPAGE");
                
        // Setting this before any early return ends the consolidated block even when the step is
        // flagged and emits no code.
        aContext.mMustEndConsolidatedBlock = true;

        // Look for hard-coded Step Page name
        if (aContext.mCurrentStepContext.mStepPageName.length() > 0 && !aContext.mCurrentStepContext.mStepPageName.equals("\"\""))
        {
            if (isLoadActivity && aContext.mCurrentStepContext.mStepPageName.startsWith("Declare_"))
            {                
                aContext.mCurrentStepContext.mStepPageProperty.addMessage("DeclarePages-CannotRemove");
                return;
            }
            
            // Removal code is emitted only when the step page is not a reserved name; the helper
            // flags a reserved one itself.
            if (!FUAHelper.checkAndFlagReservedStepPageNames(aContext))
            {
                // If the page sits under a parent property, that property is removed rather than
                // the page alone, so no empty entry is left behind.
                aFUA.addCode("if (myStepPage != null) {\n");
                aFUA.addCode("ClipboardProperty parentProp = myStepPage.getParentProperty();\n");
                aFUA.addCode("if (parentProp != null) {\n");
                aFUA.addCode("parentProp.removeFromClipboard();\n");
                aFUA.addCode("} else {\n");
                aFUA.addCode("myStepPage.removeFromClipboard();\n");
                aFUA.addCode("}\n");
                aFUA.addCode("}\n");
            }
        }

        // Each row of the repeating Page parameter is handled on its own; an empty or "\"\"" row
        // is skipped.
        Iterator paramList = aContext.mCurrentStepContext.mStepRepeatingParm.iterator();
        while (paramList.hasNext())
        {
            ClipboardProperty nextParam = (ClipboardProperty)paramList.next();
            
            // Find the name of the page to remove

            String prm1 = nextParam.getPageValue().getString("Page");
            if (prm1.length() > 0 && !prm1.equals("\"\""))
            {
                String pageName = null;
                String propName = null;
                char propMode = '?';
                // Get the expression in a usable form
                GeneratedCode prm1Value = FUAJavaGenerateHelper.getJavaForExpression(prm1, nextParam, aFUA, true);
                // Type 1 means a property reference, whose mode decides below whether it holds a
                // page name or a page.
                if (prm1Value.getGeneratedType() == 1)
                {
                    // It's a Property reference!  Need to get the Page it
                    // references
                    propName = prm1Value.getTertiary();
                    propMode = prm1Value.getMode();
                }
                else
                {
                    // It's a constant, hopefully the quoted name
                    // of a top-level page
                    pageName = prm1Value.getTertiary();
                }

                boolean havePage = true;
                // Handle special "Primary" keyword
                if (prm1.equalsIgnoreCase("primary" ))
                {                    
                    // In a load activity the primary page cannot be removed; the message is added
                    // but removal code is still generated.
                    if (isLoadActivity)                        
                        nextParam.addMessage("DeclarePages-CannotRemove");
                    else
                        aFUA.addCode("myStepPage = tools.getPrimaryPage();\n");
                    
                }
                else if ((pageName != null) && pageName.startsWith("\"prompt"))
                {
                    // Prompt pages cannot be removed, so no find or remove code follows for this
                    // row.
                    nextParam.addMessage("Activity-PromptPageNotValidHere");
                    havePage = false;
                }
                else if (pageName != null)
                {
                    if (isLoadActivity && pageName.startsWith("\"Declare_"))                    
                    {                        
                        nextParam.addMessage("DeclarePages-CannotRemove");
                        // Returning here also skips every later row of the repeating parameter.
                        return;
                    }
                    
                    // If it really starts with a ", then we found the fully-quoted
                    // page name
                    aFUA.addCode("myStepPage = tools.findPage(").append(pageName).append(");\n");
                }
                else if ((propMode == 's') || (propMode == 'r'))
                {
                    // A property resolves to a string that is the name of the page
                    aFUA.addCode("myStepPage = tools.findPage(").append(propName).append(".getStringValue()").append(");\n");  
                }
                else
                {
                    // A property resolves to the page
                    aFUA.addCode("myStepPage = ").append(propName).append(".getPageValue();\n");                
                }

                // myStepPage is reassigned per row, so the null check is repeated for each row.
                if (havePage)
                {
                    aFUA.addCode("if (myStepPage != null) {\n");
                    aFUA.addCode("ClipboardProperty parentProp = myStepPage.getParentProperty();\n");
                    aFUA.addCode("if (parentProp != null) {\n");
                    aFUA.addCode("parentProp.removeFromClipboard();\n");
                    aFUA.addCode("} else {\n");
                    aFUA.addCode("myStepPage.removeFromClipboard();\n");
                    aFUA.addCode("}\n");
                    aFUA.addCode("}\n");
                }
            }
        }
    }
}
