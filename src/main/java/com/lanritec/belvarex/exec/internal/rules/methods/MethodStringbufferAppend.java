/*
 * Emits one append statement per row of the step's repeating parameters. Each row's Buffer names
 * the target variable, and its Value becomes a Java expression, giving code such as
 * sb.append(expr). Rows are skipped when Buffer is empty, when the name left after removing a
 * leading local. prefix is empty, or when Value is empty.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;

import java.util.Iterator;

public class MethodStringbufferAppend implements ExecuteStepMethod
{
  private static final String VERSION = ModuleVersion.register("$Id: MethodStringbufferAppend.java 26276 2012-04-26 14:14:11Z mlee $");

  @Override
  public void executeActivityMethod(final ActivityAssemblerContext aContext)
  {
    final Assembler aFUA = aContext.mFUA;

    if (aContext.mFUA.isEditing() && !ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName)) {
      return;
    }

    String propNameName = "Buffer";
    String propValueName = "Value";
    String Prm1 = null;
    String Prm2 = null;

    ClipboardPage thisParamPage;
    Iterator paramList = aContext.mCurrentStepContext.mStepRepeatingParm.iterator();
    while (paramList.hasNext()) {
      ClipboardProperty nextParam = (ClipboardProperty) paramList.next();
      thisParamPage = nextParam.getPageValue();
      ClipboardProperty leftSideRef = thisParamPage.getProperty(propNameName);
      String leftside = leftSideRef.getStringValue();
      if (leftside.length() == 0)
        continue;
      // The prefix test is case-insensitive, and the remainder is trimmed; "Local. sb" becomes
      // "sb". Names without the prefix are used unchanged and untrimmed.
      if (leftside.toLowerCase().indexOf("local.") == 0) {
        Prm1 = leftside.substring(6).trim();
      }
      else {
        Prm1 = leftside;
      }
      if (Prm1.length() == 0)
        continue;

      ClipboardProperty rightSideRef = thisParamPage.getProperty(propValueName);
      String rightside = rightSideRef.getStringValue();
      CodeGenerator actParamNameCode;
      // The Value expression is resolved before the emptiness test below, so an empty Value is
      // still passed to getStringForExpression before its row is skipped.
      actParamNameCode = aFUA.getStringForExpression(rightside, rightSideRef, true, true);
      Prm2 = actParamNameCode.getTertiary();
      if (rightside.length() == 0)
        continue;

      // Prm1 is spliced in as a bare identifier, so it must name a variable of the generated
      // method that has an append method.
      aFUA.addCode("" + Prm1 + ".append(" + Prm2 + ");\n");
      aFUA.addCode("\n");
      Prm1 = "";
      Prm2 = "";

    }
  }
}
