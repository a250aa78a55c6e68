/*
 * Emits Java that adds a message to a target page at runtime. The target comes from the Page
 * parameter. When that is blank, the step page is used, or the primary page if the step names no
 * page. The emitted code throws InvalidReferenceException if no page is found. The Message
 * parameter is evaluated as a string expression, while the Category text is copied into the call
 * as a quoted literal together with the target page's class name.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Creates Java source to implement the Step Method Page-Set-Messages. 
 *
 */
public class MethodPageSetMessages implements ExecuteStepMethod 
  { 

    public static final String COPYRIGHT = "Copyright (c) 2003  Acme Software Inc.";
    public static final String VERSION = 
      ModuleVersion.register("$Id: MethodPageSetMessages.java,v 1.14 2006/04/26 21:10:19 devuser Exp $");

    //---------------------------------------------------------------------
    //  Page-Set-Messages
    //---------------------------------------------------------------------
    public void executeActivityMethod(ActivityAssemblerContext aContext) 
      {

        FirstUseAssembler aFUA = aContext.mFUA;

        ClipboardProperty pageNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Page");
        String pageName = pageNameRef.getStringValue();

        aFUA.addCode("ClipboardPage targetPage = null;\n");

        // With Page blank, the step's object name decides. A named step page is tried first
        // through myStepPage and is looked up only when that is null; with no name, the primary
        // page is used.
        if (pageName.length() == 0 ) 
          {
            // support for UNNAMED target -- use StepPage
            pageName = aContext.mCurrentStepContext.mStepDefinition.getString("pyStepsObjectName");                       
            if(pageName.length() > 0) 
              {
                aFUA.addCode("targetPage = myStepPage;\n");
                aFUA.addCode("if (targetPage == null) {\n");
                ActivityAssembler.generatePageReference(aContext, "targetPage", pageName,
                    aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsObjectName"), false);
                aFUA.addCode("}\n");
              } 
            else 
              {
                // pageName stays empty on this path, so the emitted exception would carry an empty
                // page name.
                aFUA.addCode("targetPage = tools.getPrimaryPage();\n");
              }
          } 
        else if (pageName.equalsIgnoreCase("primary")) 
          {
            // primary (in any case) maps straight to the primary page without a lookup.
            aFUA.addCode("targetPage = tools.getPrimaryPage();\n");
          } 
        else 
          {
            ActivityAssembler.generatePageReference(aContext, "targetPage", pageName, pageNameRef, false);
          }      

        // The name placed in the exception is the page text as entered, not an evaluated
        // expression.
        aFUA.addCode("if (targetPage == null) {\n");
        aFUA.addCode(new StringBuffer().append("throw new InvalidReferenceException(\"")
                                       .append(pageName)
                                       .append("\", \"this step page does not exist ")
                                       .append("and cannot be modified\");\n").toString());
        aFUA.addCode("}\n"); 

        // Category
        ClipboardProperty categoryRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Category");
        // Category is used as raw text and is not evaluated as an expression.
        String            categoryKey = categoryRef.getStringValue();

        // Message
        ClipboardProperty messageRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Message");
        String            messagetext = messageRef.getStringValue();
        // The tertiary part of the result is the Java text placed as the first addMessage argument
        // in both forms below.
        GeneratedCode messagetextValue = FUAJavaGenerateHelper.getStringForExpression(messagetext, messageRef, aFUA, true);
        messagetext  = messagetextValue.getTertiary();

        // add the simple message, or a more wordy version w/Category
        if (categoryKey.length() > 0)
          {
            // With a category, the generated call uses the target page's class name.
            aFUA.addCode(StringUtils.concat(0, "targetPage.addMessage(", messagetext, ", \"", categoryKey, "\", targetPage.getClassName() );\n"));
          } 
        else 
          {
            aFUA.addCode(StringUtils.concat(0, "targetPage.addMessage(", messagetext, ");\n"));
          }

      }
  }
