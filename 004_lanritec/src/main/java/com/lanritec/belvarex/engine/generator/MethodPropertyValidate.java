/*
 * Emits Java for each row of the step's repeating parameter. Each row's code looks up the named
 * property on myStepPage and treats an empty string value as blank. A blank required property gets
 * a message; a blank optional property gets its default, if one is given. Two boolean locals are
 * declared once and shared by every row: one records whether the value was non-blank, and the
 * other holds the edit-validate result. Rows whose name is empty or the quoted empty string
 * generate only a blank line.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

/**
 * Generates code that checks each listed property for a value, sets a default
 * or reports a required property when it is blank, and runs the named edit
 * validate rule on it when one is given.
 */

public class MethodPropertyValidate implements ExecuteStepMethod
{
   public final static String COPYRIGHT =
      "Copyright (c) 2003  Example Vendor Corp.";
   public final static String VERSION =
      ModuleVersion.register("$Id: MethodPropertyValidate.java,v 1.16 2006/12/14 23:47:11 dev2 Exp $");

   public MethodPropertyValidate()
   {
      super();
   }

   /**
    *  MethodPropertyValidate
    *  * Validate properties.
    */
   public void executeActivityMethod(ActivityAssemblerContext aContext)
   {
      FirstUseAssembler aFUA = aContext.mFUA;

      // Check required parameters
      if (aContext.mFUA.isEditing())
      {
         if (ActivityUtilityMethods.validateRequiredMethodParameters(aContext,aContext.mCurrentStepContext.mStepMethodName) == false ) return;
      }

      // The locals are declared once, before the loop, and are reassigned by each row, so the
      // generated method has one declaration of each whatever the number of rows.
      String okay_to_validate = aFUA.getUniqueID("okay_to_validate");
      aFUA.addCode("boolean " + okay_to_validate + ";\n");

      String editValidateStatus = aFUA.getUniqueID("editValidateStatus");
      aFUA.addCode("boolean " + editValidateStatus + ";\n");

      aFUA.addCode("\n");

      // Walk the list of property expressions.
      for (Iterator paramList = aContext.mCurrentStepContext.mStepRepeatingParm.iterator(); paramList.hasNext(); )
      {
         ClipboardProperty nextParam = (ClipboardProperty)paramList.next();
         ClipboardPage thisParamPage = nextParam.getPageValue();
        String propName = thisParamPage.getString("PropertyName");

         propName = StringUtils.unquote(propName);

         // Generate the individual property definitions.
         aFUA.addCode("\n");
      

         // Expression may be empty
         if (propName.length() > 0 && propName.equals("\"\"") == false)
         {
            // These row fields are read only for rows that pass the name check above.
            String defaultValue = thisParamPage.getString("Default");
            String validateAs = thisParamPage.getString("ValidateAs");
            boolean isRequired = thisParamPage.getBoolean("Required");
            String errorMsg = StringUtils.unquote(thisParamPage.getString("ErrorMessage"));
            boolean continueFlag = thisParamPage.getProperty("Continue").toBoolean();

            // Each row declares its own ClipboardProperty local under the name returned here.
            String propVar = aFUA.getUniqueID(propName);

            // create a defintion of the java variable.
            aFUA.addCode("ClipboardProperty " + propVar + ";\n");

            aFUA.addCode(propVar + " = myStepPage.getProperty(\"" + propName + "\");\n");


            // check for blank and take appropriate action.
            aFUA.addCode("if (" + propVar + ".getStringValue().equals(\"\"))\n");
            aFUA.addCode("{\n");
            // The flag is false for a blank value and true otherwise. The validate rule below
            // therefore runs only on values that were non-blank when checked, and a default set in
            // this branch is not validated in this step.
            aFUA.addCode(okay_to_validate + " = false;\n");
            if (isRequired)
            {
                // A blank required property gets a message naming it, and its default is not
                // applied even if one is given.
                aFUA.addCode(propVar).append(".addMessage(\"Method.Property-Validate PropertyRequired\\t").append(propName).append("\");\n");

            }
            else
            {
               // A default is set only for optional properties, and only when it is neither empty
               // nor the two-character quoted empty string.
               if (defaultValue.length() > 0 && defaultValue.equals("\"\"") == false)
               {
                  aFUA.addCode(propVar).append(".setValue(").append(StringUtils.quote(defaultValue)).append(");\n");
               }
            }
            aFUA.addCode("}\n");
            aFUA.addCode("else\n");
            // The emitted else has no braces, so it covers only this assignment.
            aFUA.addCode(okay_to_validate + " = true;\n");


            // The rule name is tested the same way as the default. When it is empty or
            // quoted-empty, no validation code is emitted for this row.
            if (validateAs.length() > 0 && validateAs.equals("\"\"") == false)
            {
               aFUA.addCode("if ( " + okay_to_validate + " )\n");
               aFUA.addCode("{\n");
               aFUA.addCode(editValidateStatus + " = tools.editValidate(").append(propVar).append(", ").append(StringUtils.quote(validateAs)).append(");\n");

               // When the rule returns false, the row's unquoted error message is added to the
               // property.
               aFUA.addCode("if (" + editValidateStatus + " == false) {\n").append(propVar).append(".addMessage(" + StringUtils.quote(errorMsg) + ");\n");

               if (continueFlag == false)
               {
                  // With Continue false, a failed validation makes the generated code set
                  // nextBlock to "***" and return false at once, so the code for later rows is not
                  // reached.
                  aFUA.addCode("nextBlock = \"***\";\n" );
                  aFUA.addCode("return false;\n" );
               }
               aFUA.addCode("}\n"); // end continue
               aFUA.addCode("}\n"); // end ok_to_validate

               if (aContext.mFUA.isEditing())
               {
                  String rawValidateAs = StringUtils.unquote(validateAs);

                  // The keys identify a Rule-Edit-Validate by its unquoted name, with an empty
                  // class name.
                  StringMap instancekeys = (StringMap)new HashStringMap();
                  instancekeys.putString("pxObjClass",  "Rule-Edit-Validate");
                  instancekeys.putString("pyValidateName", rawValidateAs);
                  instancekeys.putString("pyClassName", "");
                  
                  ActivityUtilityMethods.validateAndUpdateReferencingRules( aContext, instancekeys, nextParam, rawValidateAs);

               }  // FUA editing

            }  // validateAs exists

             // This runs only while editing, for every row with a usable name, whether or not a
             // validate rule is given; the call's result is not kept.
             if (aContext.mFUA.isEditing())
               FUAJavaGenerateHelper.translateExpression(propName, thisParamPage.getProperty("PropertyName"), null, aFUA, false);

         }
      } // for each repeating parameter
   } //  executeActivityMethod

  

}
