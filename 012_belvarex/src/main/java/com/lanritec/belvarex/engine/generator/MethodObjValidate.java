/*
 * Translates an Obj-Validate step into a generated call that runs the named validate rule against
 * the step page. The Validate parameter is passed as given. OverwriteClass is converted into a
 * Java expression, and it falls back to the step page's runtime class name when it converts to an
 * empty literal.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

public class MethodObjValidate implements ExecuteStepMethod
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: MethodObjValidate.java,v 1.11 2006/04/26 21:10:21 jdoe Exp $");

  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    FirstUseAssembler aFUA = aContext.mFUA;


    ClipboardProperty rulnameref = (ClipboardProperty)aContext.mCurrentStepContext.mStepNamedParm.getProperty("Validate");
    String rulname = rulnameref.getStringValue();

    ClipboardProperty ruletypeRef = (ClipboardProperty)aContext.mCurrentStepContext.mStepNamedParm.getProperty("OverwriteClass");
    String ruletype = ruletypeRef.getStringValue();
    String ruleClass = "\"\"";
    GeneratedCode ruletypeValue =
      FUAJavaGenerateHelper.getStringForExpression(ruletype, ruletypeRef, aFUA, true);
    ruleClass = ruletypeValue.getTertiary();
    // no overwrite class given: validate against the step page's own class
    if (ruleClass.equals("\"\"")) {
      ruleClass = "myStepPage.getClassName()";
    }

    // The rule type, class expression, rule name and step page variable go to buildDoActivityCode,
    // which emits the doAction call; the last argument is the literal null.
    ActivityUtilityMethods.buildDoActivityCode(aContext, "doAction", "Rule-Obj-Validate", ruleClass, rulname, "myStepPage", "null");

  }
}
