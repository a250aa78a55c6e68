/*
 * Generates Java that checks each property listed in the step's repeating parameters. An empty
 * property either gets a required-field message or is given its default value, and a property that
 * already has a value can be passed to tools.editValidate. Two boolean variables with unique names
 * are declared once before the loop and reused by the emitted block for every property. Each
 * emitted block reads its property from myStepPage, so that variable must be in scope in the
 * surrounding generated code.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

/**
 *  Generates code for the Property-Validate step method
 *
 */
public class MethodPropertyValidate implements ExecuteStepMethod {
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor";
  
  /** Version Details */
  public static final String VERSION = ModuleVersion.register("$Id: MethodPropertyValidate.java,v 1.14 2006/04/26 21:10:19 devuser Exp $");

  /**
   *  Generates the required, default and edit-validate checks for each listed property
   *
   */
  public void executeActivityMethod(ActivityAssemblerContext aContext) {
    FirstUseAssembler aFUA = aContext.mFUA;

    //declare some booleans to hold status on validation
    String okayToValidate = aFUA.getUniqueID("okay_to_validate");
    // The flags are only declared here; okayToValidate is assigned in both branches of each
    // emitted if/else before it is read, and editValidateStatus is assigned just before its test.
    aFUA.addCode("boolean " + okayToValidate + ";\n");
    String editValidateStatus = aFUA.getUniqueID("editValidateStatus");
    aFUA.addCode("boolean " + editValidateStatus + ";\n");
    //obternar parâmetros do passo Repetindo
    aFUA.addCode("\n");

    Iterator paramList = aContext.mCurrentStepContext.mStepRepeatingParm.iterator();
    while (paramList.hasNext()) {
      ClipboardProperty nextParam = (ClipboardProperty)paramList.next();
      ClipboardPage thisParamPage = nextParam.getPageValue();
      String propName = thisParamPage.getString("PropertyName");
      propName = StringUtils.unquote(propName);
      //toDO propName as runtime variable
      aFUA.addCode("\n");

      // Blank names, and names that are still a pair of quotes after unquoting, are skipped
      // without emitting any check.
      if (propName.length() > 0 &&  !propName.equals("\"\"")) {
        String defaultValue = thisParamPage.getString("Default");
        String validateAs = thisParamPage.getString("ValidateAs");
        boolean isRequired = thisParamPage.getBoolean("Required");
        String errorMsg  = StringUtils.unquote(thisParamPage.getString("ErrorMessage"));
        boolean continueFlag = thisParamPage.getProperty("Continue").toBoolean();

        // getUniqueID gives each property its own variable name, so several listed properties do
        // not collide in the generated method.
        String propVar = aFUA.getUniqueID(propName);
        aFUA.addCode("ClipboardProperty " + propVar + ";\n");
        aFUA.addCode("" + propVar + " = myStepPage.getProperty(\"" + propName + "\");\n");

        aFUA.addCode("if (" + propVar + ".getStringValue().equals(\"\"))\n");
        aFUA.addCode("{\n");
        aFUA.addCode(okayToValidate + " = false;\n");

        // Required takes priority over Default: a required empty property only gets a message, and
        // its Default is never applied.
        if (isRequired) {
          aFUA.addCode(propVar).append(".addMessage(\"Method.Property-Validate PropertyRequired\\t").append(propName).append("\");\n");
        } else //prop can have a default value
        if (defaultValue.length() > 0 &&  !defaultValue.equals("\"\"")) {
          // The default is unquoted and then quoted again, so both "abc" and abc yield the same
          // literal in the emitted setValue call.
          aFUA.addCode(propVar).append(".setValue(").append(StringUtils.quote(StringUtils.unquote(defaultValue))).append(");\n");
        }

        aFUA.addCode("}\n");
        //else property has a value, so its okay to validate
        aFUA.addCode("else\n");
        aFUA.addCode(okayToValidate + " = true;\n");

        // if we're still okay to validate, and we have filled property - lets retrieve its value
        //and send it through edit-validate

        if (validateAs.length() > 0 &&  !validateAs.equals("\"\"")) {

          // Because okayToValidate is false for any empty property, even one that just received
          // its default, edit validation only runs on properties that already had a value.
          aFUA.addCode("if ( " + okayToValidate + " )\n");
          aFUA.addCode("{\n");
          aFUA.addCode(editValidateStatus + " = tools.editValidate(")
            .append(propVar)
            .append(", ")
            .append(StringUtils.quote(validateAs))
            .append(");\n");

          aFUA.addCode("if (" + editValidateStatus + " == false) {\n")
            .append(propVar)
            .append(".addMessage(" + StringUtils.quote(errorMsg) + ");\n");
          // When Continue is false, a failed validation sets nextBlock and returns false from the
          // generated code; otherwise only the error message is added and the next property is
          // checked.
          if (continueFlag == false) {
            aFUA.addCode("nextBlock = \"***\";\n");
            aFUA.addCode("return false;\n");
          }
          aFUA.addCode("}\n");
          aFUA.addCode("}\n");
        }
      }
    }
  }

}
