/*
 * Translates a Page-Change-Class step into generated Java that moves the step page to a new class.
 * The new class expression is used to create newPage, which can first be initialized from a model.
 * If there is no step page, newPage simply becomes the step page. Otherwise its properties are
 * merged into the existing page using the Keep mode, and the result is validated against the
 * dictionary. When old values are kept, a fresh page of the new class is merged in first so the
 * new class's properties are present.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

/** This implements the Page-Change-Class method
 *
 */
public class MethodPageChangeClass
  implements ExecuteStepMethod
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: MethodPageChangeClass.java,v 1.19 2006/04/26 21:10:22 jdoe Exp $");

  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    FirstUseAssembler aFUA = aContext.mFUA;

    String repeatType = aContext.mCurrentStepContext.mRepeatTypeName;
    if (repeatType != null)
      {
        ClipboardProperty stepLabel2 = aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsActivityName");
        stepLabel2.addMessage("MethodNotAllowedWithRepeat\tPage-Change-Class");
      }

    ClipboardProperty objClassNewRef = (ClipboardProperty)aContext.mCurrentStepContext.mStepNamedParm.getProperty("ObjClassNew");
    String objClassNew = objClassNewRef.getStringValue();
    String objClassNewTer = null;
    GeneratedCode objClassNewValue =
      FUAJavaGenerateHelper.getStringForExpression(objClassNew, objClassNewRef, aFUA, true);
    objClassNewTer = objClassNewValue.getTertiary();
    aFUA.addCode("// Change the page class to : " + objClassNew + "\n");

    // indicates which page's values take precedence
    ClipboardProperty keepRef = (ClipboardProperty)aContext.mCurrentStepContext.mStepNamedParm.getProperty("Keep");

      String keepText = keepRef.getStringValue();
      aFUA.addCode("// Keep parameter is : "+keepText+"\n");

    // Keep is taken as raw text without conversion; a blank value or an empty literal defaults to
    // mode 0.
    if (keepText.length() == 0 || keepText.equals("\"\""))
	  keepText = "0";

    ClipboardProperty modelRef = (ClipboardProperty)aContext.mCurrentStepContext.mStepNamedParm.getProperty("Model");
    String modelText = modelRef.getStringValue();
    GeneratedCode modelTextValue =
      FUAJavaGenerateHelper.getStringForExpression(modelText, modelRef, aFUA, true);
      modelText = modelTextValue.getTertiary();

    // create new page and apply model to it.
    aFUA.addCode("ClipboardPage  newPage = tools.getThread().createPage(").append(objClassNewTer).append(", \"\");\n");
    // The model is applied to newPage only when the converted Model text is non-empty and not an
    // empty literal.
    if (modelText.length() > 0 && !modelText.equals("\"\"")) {
      aFUA.addCode("// Model name is : " + modelText + "\n") ;
      // A quoted literal is checked at generation time; if no model instance is found, a comment
      // is emitted and the applyModel call is still left for runtime.
      if (modelText.startsWith("\"") &&
          !aFUA.checkModelInstance(aContext.mCurrentStepContext.mStepPageClass,
          aContext.mPrimaryPageClass, StringUtils.unquote(modelText), modelRef)) {
        aFUA.addCode("/* Could not find valid Model instance: ").append(modelText).append("; deferring to runtime */\n");
      }
      aFUA.addCode("tools.applyModel(newPage, null, " + modelText + ");\n");
    }

    String[] stepNames = ActivityUtilityMethods.generateStepPageReference(aContext);
    // Element 1 of the step names is the name used when newPage is registered as the step page.
    String stepPageName = stepNames[1];


    aContext.mMustEndConsolidatedBlock = true;
	// Quotes are removed, so a quoted 1 compares equal to "1" below.
	keepText = StringUtils.unquote(keepText);
    boolean  keepOld = true;

    // Keep maps to a putAll mode as follows: "0" gives PUTALL_KEEPOLD, "1" gives PUTALL_KEEPNEW
    // and "2" gives PUTALL_MODEL. Any other text is spliced in unchanged and keepOld stays true.
    // For example, Keep "1" skips the tempPage merge below.
    if (keepText.equals("0")) {
      keepText = "ClipboardPage.PUTALL_KEEPOLD";
      keepOld = true;
    } else if (keepText.equals("1")) {
      keepText = "ClipboardPage.PUTALL_KEEPNEW";
      keepOld  = false;
    } else if (keepText.equals("2")) {
      keepText = "ClipboardPage.PUTALL_MODEL";
      keepOld = true;
    }

    aFUA.addCode("if (myStepPage == null) {\n")
    .append("pega.setStepPage(").append(stepPageName).append(", newPage);\n")
    .append("} else {\n");

    if (keepOld) {
      // Have to make sure we add all new props from the model.
      // tempPage is a fresh page of the new class
      aFUA.addCode("ClipboardPage  tempPage = tools.getThread().createPage(").append(objClassNewTer).append(", \"\");\n");
      aFUA.addCode("myStepPage.putAll(tempPage, ClipboardPage.PUTALL_KEEPNEW);\n");
    }

    // do the conversion and validate the new page:
    aFUA.addCode("myStepPage.putAll(newPage, ").append(keepText).append(");\n")
                .append("tools.getDictionary().validate(myStepPage, false);\n")
                .append("}\n");
 }
}
