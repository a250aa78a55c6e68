/*
 * Emits Java source that overlays a page of a new class onto the step page. ObjClassNew and Model
 * are resolved through expression generation, and Keep is mapped to a putAll mode. The emitted
 * code creates a fresh page of the new class and may apply a model to it. It then either installs
 * that page as the step page when none exists, or merges it into the existing step page and
 * validates the result. The steps run in the order the emitted text must appear, because later
 * emitted lines use the newPage variable declared earlier.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * <p>Generate code for the Page-Change-Class activity method.</p>
 */
public class MethodPageChangeClass implements ExecuteStepMethod
{
   static final public String COPYRIGHT = "Copyright (c) 2003  Acme Software Ltd.";
   public static final String VERSION = ModuleVersion.register ("$Id: MethodPageChangeClass.java,v 1.22 2007/02/13 15:19:11 asmith Exp $");

   public void executeActivityMethod(ActivityAssemblerContext aContext)
   {
      FirstUseAssembler               aFUA = aContext.mFUA;
      GeneratedCode                   gc1;

      String repeatType = aContext.mCurrentStepContext.mRepeatTypeName;
      
      // A repeating step only gets a message attached to the step's activity-name property;
      // generation still continues after it.
      if (repeatType != null )
      {
         ClipboardProperty cp = aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsActivityName");
         cp.addMessage("MethodNotAllowedWithRepeat\t" + "Page-Change-Class");
      }

      // A failed required-parameter check stops generation only in editing mode; otherwise the
      // step is generated without that check.
      if (aContext.mFUA.isEditing())
         if (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName))
            return;

      // Note that the method "pagenew" should be used to create a new page.
      // this is for overlaying a new class on a page

      // Get the new class name property
      ClipboardProperty objClassNewRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ObjClassNew");
      String objClassNew = objClassNewRef.getStringValue();
      String objClassNewTer = null;
      
      // The tertiary text of the result is spliced verbatim into both emitted createPage calls
      // below.
      GeneratedCode objClassNewValue = FUAJavaGenerateHelper.getStringForExpression(objClassNew, objClassNewRef, aFUA, true);
      gc1 = objClassNewValue;
      objClassNewTer = gc1.getTertiary();
      
      // If ObjClassNew is a quoted literal, validate the referenced Rule-Obj-Class instance
      if (aContext.mFUA.isEditing() && objClassNewTer.length() > 0 && !objClassNewTer.equals("\"\"") && objClassNewTer.startsWith("\"") && objClassNewTer.endsWith("\""))
      {
    	  // Only a non-empty quoted literal reaches this block, so unquoting yields the plain
    	  // class name used as a lookup key.
    	  String objClassNewName = StringUtils.unquote(objClassNewTer);
          // These two keys identify the referenced class rule instance that is validated and
          // recorded against ObjClassNew.
          StringMap instancekeys = new HashStringMap();
      	  instancekeys.putString("pxObjClass", "Rule-Obj-Class");
      	  instancekeys.putString("pyClassName", objClassNewName);
          
          ActivityUtilityMethods.validateAndUpdateReferencingRules (aContext, instancekeys, objClassNewRef, objClassNewName);
      }
      
      // The emitted comment shows the raw parameter text, not the resolved expression.
      aFUA.addCode(  "// Change the page class to : " + objClassNew + "\n");

      ClipboardProperty keepRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Keep");
      String keepText = keepRef.getStringValue();

      aFUA.addCode(  "// Keep parameter is : " + keepText + "\n");

      // An empty or "" Keep defaults to 0, which becomes PUTALL_KEEPOLD below.
      if ((keepText.length() == 0) || keepText.equals("\"\"")) {
         keepText = "0";
      }

      ClipboardProperty modelRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Model");
      String modelText = modelRef.getStringValue();
      GeneratedCode modelTextValue = FUAJavaGenerateHelper.getStringForExpression(modelText, modelRef, aFUA, true);
      modelText = modelTextValue.getTertiary();

      //Create a new page of the new class
      aFUA.addCode("ClipboardPage  newPage = tools.getThread().createPage(" + objClassNewTer + ", \"\");\n");

      if ((modelText.length() > 0) && !modelText.equals("\"\"")) {
         aFUA.addCode("// Model name is : " + modelText + "\n");

         // check for valid Model instance ...
         if (modelText.startsWith("\"") && !aFUA.checkModelInstance(objClassNew, aContext.mPrimaryPageClass, StringUtils.unquote(modelText), modelRef)) {
            // A model missing at generation time only leaves a marker comment; applyModel is still
            // emitted, so the lookup happens at runtime.
            aFUA.addCode("/* Could not find valid Model instance: " + modelText + "; deferring to runtime */\n");
         }
         aFUA.addCode("tools.applyModel(newPage, null, " + modelText + ");\n");
      }

      String stepPageName, stepNames[] = ActivityUtilityMethods.generateStepPageReference(aContext);
      // Index 1 of the step names is the expression passed to the emitted pega.setStepPage call.
      stepPageName = stepNames[1];

      aContext.mMustEndConsolidatedBlock = true;
      
      // Unquoting lets a literal "1" match the checks below. Any other value is left as it is,
      // emitted verbatim as the putAll mode, and keeps keepOld true.
      keepText = StringUtils.unquote(keepText);
      
      boolean keepOld = true;
      
      if (keepText.equals("0")) {
         keepText = "ClipboardPage.PUTALL_KEEPOLD";
         keepOld = true;
      } else if (keepText.equals("1")) {
         keepText = "ClipboardPage.PUTALL_KEEPNEW";
         keepOld = false;
      } else if (keepText.equals("2")) {
         keepText = "ClipboardPage.PUTALL_MODEL";
         keepOld = true;
      }

      // When there is no step page, newPage simply becomes the step page and no merge is emitted.
      aFUA.addCode("if (myStepPage == null) {\n")
         .append("pega.setStepPage(").append(stepPageName).append(", newPage);\n")
         .append("} else {\n");
      // For the keep-old modes, a blank page of the new class is first merged into the existing
      // page with KEEPNEW, and only then is newPage merged with the chosen mode.
      if (keepOld) {
    	  aFUA.addCode("ClipboardPage  tempPage = tools.getThread().createPage(" + objClassNewTer + ", \"\");\n")
          .append("myStepPage.putAll(tempPage, ClipboardPage.PUTALL_KEEPNEW);\n");
      }
      aFUA.addCode("myStepPage.putAll(newPage, ").append(keepText).append(");\n")
         .append("tools.getDictionary().validate(myStepPage, false);\n")
         .append("}\n");
   }  // end executeActivityMethod

} // end MethodPageChangeClass
