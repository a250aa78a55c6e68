package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/**
 *    Generate code for the Open-Rule-Sample method.
 */

public class MethodOpenRuleSample implements ExecuteStepMethod
{
   static final public String COPYRIGHT = "Copyright (c) 2003  Acme Software Ltd.";
   public static final String VERSION = ModuleVersion.register ("$Id: MethodOpenRuleSample.java,v 1.17 2006/12/14 23:47:12 jdoe Exp $");

   public void executeActivityMethod(ActivityAssemblerContext aContext)
   {
      FirstUseAssembler               aFUA = aContext.mFUA;
      
      String repeatType = aContext.mCurrentStepContext.mRepeatTypeName;
      
      if (repeatType != null )
      {
         ClipboardProperty cp = aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsActivityName");
         cp.addMessage("MethodNotAllowedWithRepeat\t" + "Open-Rule-Sample");
      }

      // When editing, missing required parameters stop generation here; the repeat check above
      // still runs first, so that message is reported even on an early return.
      if (aContext.mFUA.isEditing())
         if (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName))
            return;

      // record the fact that a consolidated block generator was used
      aContext.mMustEndConsolidatedBlock = true;

      // Index 0 names the page for creating it, while index 1 is the reference that setStepPage
      // expects below.
      String stepPageName, stepNames[] = ActivityUtilityMethods.generateStepPageReference(aContext);
      stepPageName = stepNames[0];

      // Get the OpenClass property.  If it is an expression, generate code for it.
      // "OpenClass" is assumed to be a required parameter.
      ClipboardProperty openClassRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("OpenClass");
      String openclass = openClassRef.getStringValue();
      GeneratedCode prm1sub1 = FUAJavaGenerateHelper.getStringForExpression(openclass, openClassRef, aFUA, true);
      // The tertiary form is a Java expression that evaluates to the class name at runtime, so it
      // is spliced into generated code as is and may be a quoted literal or a computed value.
      String Prm1 = prm1sub1.getTertiary();

      // code to create the page
      // Prm1 is the name of the class of the page to be open

      // open a page and promote it to be the current Page

      ActivityUtilityMethods.createStepPageForOpen(aContext, stepPageName, Prm1);

      // code to set up some properties
      String propNameName  = "PropertyName";
      String propValueName = "PropertyValue";
      ActivityUtilityMethods.doPropertiesSet(aContext, propNameName, propValueName, true);

      // The generated code needs the primary page to pick the ruleset context; with none it throws
      // at runtime instead of opening against a null page.
      aFUA.addCode("ClipboardPage primaryPage = tools.getPrimaryPage();\n");
      aFUA.addCode("if (primaryPage == null) {\n");
      aFUA.addCode("\tthrow new PRRuntimeException(\"Cannot call Start-Validate when there is no primary page\");\n");
      aFUA.addCode("}\n");
      // A PRException is only logged and leaves openval false, so the step reports a "not found"
      // failure rather than aborting the activity.
      aFUA.addCode("boolean openval = false;\n")
         .append("try {\n")
         .append("\tClipboardPage  cp = tools.getDatabase().getRulesetContext(primaryPage).open(myStepPage);\n")
         .append("\tif (cp != null) {\n")
         .append("\t\tmyStepPage.replace(cp, true);\n")
         .append("\t\topenval = true;\n")
         .append("\t} else {\n")
         .append("\t\topenval = false;\n")
         .append("\t}\n")
         .append("} catch (PRException pre) {\n")
         .append("\toLog.error(\"Error in Obj-Open-Sample()\", pre);\n")
         .append("}\n");

      // now check whether the open succeeded.
      aFUA.addCode("if (openval == true) {\n")
         .append("\tpega.setStepPage(").append(stepNames[1]).append(", myStepPage);\n")
         .append("} else {\n")
         .append("\ttools.getStepStatus().add(ProcessingStatus.SEVERITY_FAIL, \"Fail: not found\", null);\n")
         .append("}\n");
   }// end executeActivityMethod

} // end MethodOpenRuleSample
