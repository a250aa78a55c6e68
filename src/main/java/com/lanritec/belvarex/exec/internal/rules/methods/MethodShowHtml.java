/*
 * Emits a showHtml call for a Show-HTML step, passing myStepPage, oLog, the HTMLStream and
 * HTMLFrame parameter expressions and the ReadOnly flag. While editing, missing required
 * parameters stop generation. A stream name written as a quoted literal is also looked up among
 * Rule-Obj-HTML rules for the step page class. Stream names computed at run time are not checked.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

public class MethodShowHtml implements ExecuteStepMethod
{
  private static final String VERSION = ModuleVersion.register("$Id: MethodShowHtml.java 50199 2013-03-28 21:49:29Z bjones $");

  @Override
  public void executeActivityMethod(final ActivityAssemblerContext aContext)
  {
    CodeGenerator streamCode;
    CodeGenerator frameCode;
    final Assembler aFUA = aContext.mFUA;
    if (aContext.mFUA.isEditing() && !ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName)) {
      return;
    }

    ClipboardProperty htmlStreamRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("HTMLStream");
    String htmlStream = htmlStreamRef.getStringValue();
    streamCode = aFUA.getStringForExpression(htmlStream, htmlStreamRef, true, true);
    htmlStream = streamCode.getTertiary();

    ClipboardProperty htmlFrameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("HTMLFrame");
    String htmlframe = htmlFrameRef.getStringValue();
    frameCode = aFUA.getStringForExpression(htmlframe, htmlFrameRef, true, true);
    htmlframe = frameCode.getTertiary();

    if (aFUA.isEditing()) {
      verifyStreamRuleExists(aContext, htmlStreamRef, htmlStream);
    }

    // ReadOnly is read at assembly time with a default of false and emitted as a literal true or
    // false. Unlike stream and frame, it is not an expression evaluated at run time.
    boolean isReadOnly = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ReadOnly").toBoolean(false);

    aFUA.addCode("showHtml(myStepPage, oLog, ").append(htmlStream).append(", ").append(isReadOnly).append(", ").append(htmlframe).append(");\n");
  }

  /**
   * Acts only when the resolved stream name is a quoted literal. For "\"Main\"" it opens the rule
   * keyed by Rule-Obj-HTML, the step page class for validation and pyStreamName Main. A null
   * result adds a RuleNotFound message naming mStepPageClass and the unquoted name. A
   * DatabaseException is rethrown as PRRuntimeException, so a lookup error aborts assembly instead
   * of becoming a message.
   */
  private void verifyStreamRuleExists(ActivityAssemblerContext aActivityAssemblerContext, ClipboardProperty aStreamNameProperty, String aStreamName)
  {
    if (aStreamName.startsWith("\"") && aStreamName.endsWith("\"")) {
      StringMap keys = new HashStringMap();
      keys.putString("pxObjClass", "Rule-Obj-HTML");
      keys.putString("pyClassName", aActivityAssemblerContext.mCurrentStepContext.getStepPageClassForValidation());
      keys.putString("pyStreamName", aStreamName.substring(1, aStreamName.length() -1));

      try {
        if (aActivityAssemblerContext.mFUA.openRule(keys, false) == null) {
          aStreamNameProperty.addMessage(StringUtils.concat(0, "FUAInstance-RuleNotFound\t", "Rule-Obj-HTML\t", aActivityAssemblerContext.mCurrentStepContext.mStepPageClass, ".", aStreamName.substring(1, aStreamName.length() -1)));
        }
      }
      catch (DatabaseException ex) {
        throw new PRRuntimeException(ex);
      }
    }
  }

}
