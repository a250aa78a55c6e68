/*
 * Emits the Java for a Page-New step. It decides the class of the new page and checks that class
 * against the dictionary when it is a literal. It then creates the page into myStepPage,
 * optionally applies a model and adds the page name to a string-list property, and finally binds
 * the page as the step page. NewClass falls back to the step page class, then to the primary page
 * class. Parameter problems are recorded as messages on the offending property; an unknown class
 * or a PageList that is not a string list ends generation early. The page name and class are
 * finally registered with the assembler as a known page descriptor.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Create code for Step Method Page-New
 *
 */
public class MethodPageNew implements ExecuteStepMethod
  {
 
    public static final String COPYRIGHT = "Copyright (c) 2003  Acme Software Inc.";
    public static final String VERSION = 
      ModuleVersion.register("$Id: MethodPageNew.java,v 1.25 2006/04/26 21:10:26 devuser Exp $");

    //------------------------------------------------------------------------------
    //  Page-New
    //------------------------------------------------------------------------------
    public void executeActivityMethod(ActivityAssemblerContext aContext) 
      {
        FirstUseAssembler aFUA = aContext.mFUA;

        // check for repeating method
        String repeatType = aContext.mCurrentStepContext.mRepeatTypeName;
        // A repeat setting is only flagged with a message; generation carries on.
        if (repeatType != null) 
          {
            aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsActivityName").addMessage("MethodNotAllowedWithRepeat\tPage-New");
          }
      
        aContext.mMustEndConsolidatedBlock = true;

        // Index 0 is the page name and index 1 is the step page name expression used in
        // setStepPage. Index 2 is empty when the step names no page, which the tests further down
        // rely on.
        String[] stepNames    = ActivityUtilityMethods.generateStepPageReference(aContext);
        String   pagename     = stepNames[0];
        String   stepPageName = stepNames[1];


        // The boolean result is not used here; only the messages it records matter.
        FUAHelper.checkAndFlagReservedStepPageNames(aContext);


        String pageClass = null;
        ClipboardProperty newClassRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("NewClass");
        String newClassText = newClassRef.getStringValue();
        if (newClassText != null && newClassText.length() != 0)
          {
            // The tertiary part of the result holds the Java text for the class. The checks below
            // treat it as a literal when it starts with a quote.
            GeneratedCode genCodeRight = FUAJavaGenerateHelper.getStringForExpression(newClassText, newClassRef, aFUA, true);
            pageClass = genCodeRight.getTertiary();
          }
        
        // With no usable NewClass, the step page class is used, or the primary page class if that
        // is blank. Either one is quoted so it is emitted as a string literal. Example: no
        // NewClass, a blank step class and primary class Data-X give "Data-X".
        if (pageClass == null || "\"\"".equals(pageClass))
          {
            String stepPageClass = aContext.mCurrentStepContext.mStepPageClass;
            if (stepPageClass.length() == 0)
              {
                stepPageClass = aContext.mPrimaryPageClass;
              }
            pageClass = StringUtils.quote(stepPageClass);
          }

        // make sure at assembly time that the class we want to create exists
        if (pageClass.charAt(0) == '"' && 
            ! pageClass.equalsIgnoreCase("\"$NONE\""))
          {
            // Only quoted literals other than $NONE (in any case) are looked up; a computed class
            // expression is not checked here.
            String lookupClass = StringUtils.unquote(pageClass);
            Dictionary dict = aFUA.getDictionary();
            ClassInfo ci = dict.getClassInfo(lookupClass);
            // An unknown or undefined class stops generation before createPage is emitted, leaving
            // only the message.
            if (ci == null || ci.isUndefined())
              {
                // Flag as an error, and exit now.
                newClassRef.addMessage("InvalidParameter\tDictionary information not found for this class.\tNewClass\tPage-New");
                return;
              }
          }
        
        // createPage receives the class text and an empty string as its second argument.
        aFUA.addCode("myStepPage = tools.getThread().createPage(");
        aFUA.addCode(pageClass);
        aFUA.addCode(", \"\");\n");


        // Special handling of PageList parameter
        ClipboardProperty pageListRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("PageList");
        String pagelisttext = pageListRef.getStringValue();  

        // Change ".ListName" to "primary.ListName" when no step page is named
        if (stepNames[2].length() == 0 && pagelisttext.length() > 0 && pagelisttext.charAt(0) == '.') 
          { 
            // Example: .Names becomes primary.Names when no step page is named, so the list
            // property is resolved on the primary page.
            pagelisttext = new StringBuffer().append("primary").append(pagelisttext).toString(); 
          }

        String myPageList = "";
        boolean addToPageList = false;

        GeneratedCode generatedCodeForPageListRef = null;

        if (!pagelisttext.equals("")) 
          {  
            generatedCodeForPageListRef = FUAJavaGenerateHelper.getJavaForExpression(pagelisttext, pageListRef, aFUA, true);
            myPageList = generatedCodeForPageListRef.getTertiary();
          }

        // An empty quoted literal counts as no PageList, the same as blank text.
        addToPageList = (myPageList.length() > 0 && ! myPageList.equals("\"\""));

        if (addToPageList)
          {
            // generatedCodeForPageListRef is non-null here, because myPageList can only be
            // non-empty after it was set. A mode other than 'l' records a message, emits a comment
            // and returns before the Model, PageList and setStepPage code.
            if (generatedCodeForPageListRef.getMode() != 'l')
              {
                pageListRef.addMessage("InvalidParameter\tSpecified property is not defined as a string list\tPageList field\tPage-New");
                aFUA.addCode("// Property specified in PageList field" +
                             "is not of mode String List\n");
                return;
              }
          }

        ClipboardProperty modelRef    = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Model");
        String            modelText   = modelRef.getStringValue();
        if (modelText.length() > 0 && !modelText.equals("\"\""))
          {
            GeneratedCode genCodeRight = FUAJavaGenerateHelper.getStringForExpression(modelText, modelRef, aFUA, false);
            modelText = genCodeRight.getTertiary();
            
            // Only a literal model name can be checked now. A failed check emits a comment and
            // still emits applyModel with the same text.
            if ( modelText.startsWith("\"") )
              {
                if(!aFUA.checkModelInstance(aContext.mCurrentStepContext.mStepPageClass,
                                            aContext.mPrimaryPageClass, StringUtils.unquote(modelText), modelRef))
                  {
                    aFUA.addCode("/* Could not find valid Model instance: ").
                      append(modelText).append("; deferring to runtime */\n");
                  }	
              }
            aFUA.addCode("tools.applyModel(myStepPage, null, ")
              .append(modelText)
              .append(");\n");
          }  


        // The page name is added to the list only when a step page is named and the step page
        // class is not primary (in any case). Otherwise, at most a comment is emitted.
        if (stepNames[2].length() > 0) 
          {
            if (! aContext.mCurrentStepContext.mStepPageClass.equalsIgnoreCase("primary")) 
            {
              if (addToPageList) 
                {
                  aFUA.addCode("// add this page name to PageList\n");
                  aFUA.addCode(myPageList).append(".add(").append(pagename).append(");\n");
                } 
              else 
                {
                  aFUA.addCode("// primary page will not be added to PageList\n");
                }
            }
          } 
        else 
          {
            if (addToPageList) 
              {
                aFUA.addCode("// blank page names will not be added to PageList\n");
              }
          }

        // Binding to the step page comes last, after the model and list updates have run on
        // myStepPage.
        aFUA.addCode("pega.setStepPage(").append(stepPageName).append(", myStepPage);\n");
 
        // add to known descriptor list
        aFUA.addKnownPageDescriptor(pagename, pageClass);
      }
}
