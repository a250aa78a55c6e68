/*
 * Emits Java that validates the step page through the dictionary. When myStepPage is still null, a
 * named step page is resolved first, and InvalidReferenceException is thrown if none is found. The
 * WithErrors parameter decides whether validation runs on a page that already has messages.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Creates Java source to implement the Step Method Page-Validate. 
 *
 */
public class MethodPageValidate implements ExecuteStepMethod 
  { 

    public static final String COPYRIGHT = "Copyright (c) 2003  Acme Software Inc.";
    public static final String VERSION = 
      ModuleVersion.register("$Id: MethodPageValidate.java,v 1.16 2006/04/26 21:10:24 devuser Exp $");

    //---------------------------------------------------------------------
    // Page-Validate
    //---------------------------------------------------------------------
    public void executeActivityMethod(ActivityAssemblerContext aContext) 
      {
        FirstUseAssembler aFUA = aContext.mFUA;

        // check for repeating method
        String repeatType = aContext.mCurrentStepContext.mRepeatTypeName;
        // A repeat setting only records a message; generation continues.
        if (repeatType != null) 
          {
            aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsActivityName").addMessage("MethodNotAllowedWithRepeat\tPage-Validate");
          }

        String stepPage = aContext.mCurrentStepContext.mStepDefinition.getString("pyStepsObjectName");                       
        if ( stepPage.length() > 0 ) 
          { 
            // locate the named step page if it is not yet set
            aFUA.addCode("if (myStepPage == null) {\n");
            // Emits the lookup of the named step page into myStepPage, inside the null guard
            // emitted just before.
            ActivityUtilityMethods.generateStepPageReference(aContext, "myStepPage", false);
            aFUA.addCode("}\n");
          }

        aFUA.addCode("if (myStepPage == null) {\n");
        aFUA.addCode(new StringBuffer().append("throw new InvalidReferenceException(\"")
                                       .append(stepPage)
                                       .append("\", \"this step page does not exist ")
                                       .append("and cannot be shown\");\n").toString());
        aFUA.addCode("}\n"); 

        //---  WithErrors parameter
        ClipboardProperty withErrorsRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("WithErrors");
        String witherrors = withErrorsRef.getStringValue();
        // interpretBoolean turns the WithErrors text into a boolean, so prm2 is always either true
        // or false.
        String prm2 = (new Boolean(StringUtils.interpretBoolean(witherrors))).toString();    

        //--- perform the validation
        if (! "true".equalsIgnoreCase(prm2)) // if setting was false
          {
            // The emitted if has no braces, so it governs only the next emitted statement, the
            // validate call; nothing may be emitted between them. Example: with WithErrors false,
            // a page that already has messages skips validation.
            aFUA.addCode("if (!myStepPage.hasMessages())\n"); // then check for msgs
          }

        aFUA.addCode("tools.getDictionary().validate(myStepPage, true);\n");
      }
  }
