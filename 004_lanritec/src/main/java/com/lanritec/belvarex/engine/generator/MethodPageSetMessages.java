package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.List;

/**
 * MethodPageSetMessages adds a message to the specified Page.
 */
public class MethodPageSetMessages implements ExecuteStepMethod
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp";
    public static final String VERSION = ModuleVersion.register("$Id: MethodPageSetMessages.java,v 1.24 2007/04/05 19:19:31 dev2 Exp $");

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

        // Collect the references to the Parameter value.
        ClipboardProperty pageNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Page");
        String pageName = pageNameRef.getStringValue();

        // Declared in the generated code so every branch below can assign it.
        aFUA.addCode("ClipboardPage targetPage = null;\n");

        // With no Page parameter, the step page is used first; only when the step page name is
        // blank is the primary page used.
        if (pageName.length() == 0)
        {
            // See if we have a step property and use it

            pageName = aContext.mCurrentStepContext.mStepDefinition.getString("pyStepsObjectName");
            if (pageName.length() > 0)
            {
                aFUA.addCode("targetPage = myStepPage;\n");

                // Use the step property if we don't have a page
                aFUA.addCode("if (targetPage == null) {\n");

                // Generate code to resolve the property to a Page at runtime
                ActivityAssembler.generatePageReference(
                        aContext, 
                        "targetPage",
                        pageName,
                        aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsObjectName"),
                        false
                );
                
                // closing brace for "targetPage == null"
                
                aFUA.addCode("}\n"); 
            }
            else    // No step property
            {
                aFUA.addCode("targetPage = tools.getPrimaryPage();\n");
            }
        }
        else if (pageName.equalsIgnoreCase("primary"))
        {
            // The usual abbreviation for the Primary Page
            aFUA.addCode("targetPage = tools.getPrimaryPage();\n");
        }
        else
        {
            // If we have a page string, generate the code to find the Page
            ActivityAssembler.generatePageReference(aContext, "targetPage", pageName, pageNameRef, false );
        }

        // If this page doesn't actually exist at runtime, it's likely an
        // editing error, so  throw an exception
        aFUA.addCode("if (targetPage == null) {\n");
        // The page name is escaped so quotes or backslashes in it cannot break the generated
        // string literal.
        aFUA.addCode(new StringBuffer("throw new InvalidReferenceException(\"")
                .append(FUAJavaGenerateHelper.formatAsJavaString(pageName))
                .append("\", \"this step page does not exist and cannot be modified\");\n").toString());
        aFUA.addCode("}\n");


        // Collect the reference to the category to be added from parameter

        ClipboardProperty categoryRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Category");
        String categoryKey = categoryRef.getStringValue();

        // Collect the message text parameter

        ClipboardProperty messageRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Message");
        String messagetext = messageRef.getStringValue();
        
        // If compiling in edit mode, validate the message text against the class of the page
        // to which the new message will be added

        if (aContext.mFUA.isEditing() && (messagetext.length() > 0))
        {
            // A category makes the message field-level, so it is checked against the class of the
            // target page.
            if (categoryKey.length() > 0)
            {
                // Message with category (field-level)
                // Find the class of the page the field-level message applies to
                
                String sClassName = null;
                
                // get apply to page spec from referenced Clipboard parameter pool
                String applyToPageName = pageNameRef.getStringValue();
                
                // get step name string
                String stepPageName = aContext.mCurrentStepContext.mStepPageName;
                
                // With both names blank, the primary page class is used; otherwise the class comes
                // from the known page lists.
                if ((applyToPageName.length() <= 0) && (stepPageName.length() <= 0))
                {
                    // Apply-to-page parameter & step name are both blank
                    sClassName = aContext.mPrimaryPageClass;
                }
                else
                {
                    
                    FUAInstance.PageClassLists normalizedLists = 
                        ((FUAInstance) aFUA).getNormalizePagesAndClasses();
                    
                    // Page names and classes are parallel lists; a name's index in one picks its
                    // class in the other.
                    List pageNameList = normalizedLists.getPageNames();
                    
                    // skip the lookup when no pages are known
                    
                    if (pageNameList.size() > 0)
                    {
                        List pageClassList = normalizedLists.getPageClasses();
                        
                        // find the class name for the targeted page or step page
                        if (applyToPageName.length() > 0)
                        {
                            int indexOfApplyToPage = pageNameList.indexOf(applyToPageName);
                            // An unknown page leaves sClassName null for the validation call.
                            if (indexOfApplyToPage > -1 )
                                sClassName = (String)pageClassList.get(indexOfApplyToPage);
                        }
                        else
                        {
                            int indexOfStepPageName = pageNameList.indexOf(stepPageName);
                            if (indexOfStepPageName > -1)
                                sClassName = (String)pageClassList.get( indexOfStepPageName );
                        }
                    }
                }
                
                ActivityUtilityMethods.validateFieldValue(aContext, categoryKey, messagetext, messageRef, sClassName);
            }
            else
            {
                // Message without category (form-level) that is embedded in activity

                ActivityUtilityMethods.validateRuleMessage(aContext, messagetext, messageRef, null);
            }
        }
        
        // Add the message to the requested targetPage
        
        GeneratedCode messagetextValue = FUAJavaGenerateHelper.getStringForExpression(messagetext, messageRef, aFUA, true);
        messagetext = messagetextValue.getTertiary();

        // The category key is inserted unescaped into a string literal in the generated code.
        if (categoryKey.length() > 0)
        {
            // We have a category
            aFUA.addCode(
                    StringUtils.concat(
                            0,
                            "targetPage.addMessage(",
                            messagetext, ", \"", categoryKey, "\", targetPage.getClassName() );\n"
                    )
            );
        }
        else
        {
            aFUA.addCode(
                    StringUtils.concat(                                        
                            0,
                            "targetPage.addMessage(",
                            messagetext, ");\n"
                    )
            );
        }
    }
}
