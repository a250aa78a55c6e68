/*
 * Emits one line of generated Java that attaches a message to a property named by the step's Field
 * parameter, reading the Field, Category and Message named parameters of the current step. The
 * message text and the field name are each passed through FUAJavaGenerateHelper, and the
 * getTertiary() text of each result is spliced into an addMessage call appended to the assembler's
 * code.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 *  Property-Set-Messages Method
 *
 */
public class MethodPropertySetMessages implements ExecuteStepMethod {
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor";
  
  /** Version Details */
  public static final String VERSION = ModuleVersion.register("$Id: MethodPropertySetMessages.java,v 1.14 2006/04/26 21:10:23 devuser Exp $");

  /**
   *  Generates code that adds a message to the given property
   *
   */
  public void executeActivityMethod(ActivityAssemblerContext aContext) {
    FirstUseAssembler aFUA = aContext.mFUA;

    ClipboardProperty fieldRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Field");
    String fieldName = fieldRef.getStringValue();
    ClipboardProperty categoryRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Category");
    String categoryKey = categoryRef.getStringValue();
    ClipboardProperty messageRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Message");
    String messagetext = messageRef.getStringValue();
  
    // An empty Field produces no code at all, so the Category and Message values read above go
    // unused in that case.
    if (fieldName.length() > 0) {
      // write in a "." if its in the local page
      if (fieldName.indexOf(".") < 0) {
        // A name without a dot gets one prefixed, for example Status becomes .Status, before it is
        // handed to getJavaForExpression.
        fieldName = "." + fieldName;
      }
      GeneratedCode messagetextCode = FUAJavaGenerateHelper.getStringForExpression(messagetext,
            messageRef, aContext.mFUA, true);
      messagetext = messagetextCode.getTertiary();
      GeneratedCode generatedCodePropertyName = FUAJavaGenerateHelper.getJavaForExpression(fieldName,
			fieldRef, aContext.mFUA, false);
      fieldName = generatedCodePropertyName.getTertiary();
      // With a Category such as Error the emitted call becomes field.addMessage(text, "Error");
      // the category is quoted verbatim rather than run through the expression helper.
      if (categoryKey.length() > 0 ) {
        aFUA.addCode(StringUtils.concat(0, fieldName, ".addMessage(", messagetext, ", \"", categoryKey, "\");\n"));
      } else {
        aFUA.addCode(StringUtils.concat(0, fieldName, ".addMessage(", messagetext, ");\n"));
      }
    }
  }

}
