package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

/**
 * This class is the implementation of the PropertyValidate method object.<br>
 * <br>
 * Summary of Logic<br>
 * <br>
 * 1.  Check for required parameters<br>
 * 2.  get an anonymous variable to track okayToValidate<br>
 * 3.  get an anonymous variable to track EditValidateStatus<br>
 * 4.  Go through the repeating parameter list for each parameter<br>
 *   z.  Code the required check<br>
 *   aa. If Default, Code a step default action<br>
 *   ab. If ValidateAs, Code the edit validate and in editing mode, process the ValidateAs expression<br>
 *   ac. in editing mode, process the PropertyName expression<br>
 * <br>
 */
public class MethodPropertyValidate implements ExecuteStepMethod {

    /**
     * Constructor.
     */
    public MethodPropertyValidate( ) {
    }

    /**
     * Emits, for each repeating parameter row, a required/default check on the property followed
     * by an optional edit-validate call.
     */
    public void executeActivityMethod( ActivityAssemblerContext aContext ) {
        Assembler aFUA = aContext.mFUA;

        // 1. Validate
        if ( aContext.mFUA.isEditing() ) {
            if ( ! ActivityUtilityMethods.validateRequiredMethodParameters( aContext, 
                aContext.mCurrentStepContext.mStepMethodName) ) return;
        }

        // 2. get an anonymous variable to track okayToValidate
        String okayToValidate = aFUA.getUniqueID("okay_to_validate");
        // Unique names keep these locals from clashing with other generated steps; both are
        // declared once and reused by every row.
        aFUA.addCode("boolean "+okayToValidate+";\n");
        
        // 3. get an anonymous variable to track EditValidateStatus
        String editValidateStatus = aFUA.getUniqueID("editValidateStatus");
        aFUA.addCode("boolean "+editValidateStatus+";\n");
        
        aFUA.addCode("\n");

        // 4.  Go through the repeating parameter list
        Iterator paramList = aContext.mCurrentStepContext.mStepRepeatingParm.iterator();

        String propName;

        // Declared once before the loop because every row's generated code uses keyToPass for its
        // messages.
        aFUA.addCode("String keyToPass = ((com.lanritec.belvarex.priv.context.PegaRequestor)tools.getRequestor()).isShowMeValidationEnabled()? pz_CurrentRuleKey : null;\n");
        while ( paramList.hasNext() ) {
             ClipboardProperty nextParam = (ClipboardProperty) paramList.next();
             ClipboardPage thisParamPage = nextParam.getPageValue();
             propName = thisParamPage.getString("PropertyName", true);
             propName = StringUtils.unquote( propName );
             
             aFUA.addCode("\n");

             // Rows whose property name is empty or only an empty quoted string are skipped
             // entirely.
             if ( propName.length() > 0 && ! propName.equals("\"\"") ) {
                 String defaultValue   = thisParamPage.getString("Default", true);
                 String validateAs     = thisParamPage.getString("ValidateAs", true);
                 boolean isRequired    = thisParamPage.getBoolean("Required", true);
                 String errorMsg       = StringUtils.unquote(thisParamPage.getString("ErrorMessage", true)); 
                 // Continue false makes a failed validation end the step; true lets the following
                 // rows still run.
                 boolean continueFlag  = thisParamPage.getProperty("Continue").toBoolean();
                 // 4.  z.  Code the required check
                 // Turn an unqualified property, e.g. prop1, into dot form, .prop1
                 if (PropertyReference.isAtomicName(propName) && !propName.startsWith(".")) {
                     propName = StringUtils.concat(0, ".", propName);
                 }
                 CodeGenerator genCodeLeft = aFUA.getJavaForExpression(propName, 
                        thisParamPage.getProperty("PropertyName"), null, false);
                 // In editing mode an uncompilable property name ends generation for this row and
                 // every later one.
                 if (aFUA.isEditing() && genCodeLeft.getErrorMessages() != null && 
                                         genCodeLeft.getErrorMessages().size() > 0) return;
                 String propVar = genCodeLeft.getTertiary();
                 // An empty value marks the row not okay to validate; a required property gets a
                 // message, otherwise a non-empty Default is set.
                 aFUA.addCode("if ("+propVar+".getStringValue().equals(\"\"))\n");
                 aFUA.addCode("{\n");
                 aFUA.addCode(okayToValidate+" = false;\n");
                 if (isRequired) {
                     // The message key carries the property name after a tab, e.g.
                     // "Method.Property-Validate PropertyRequired\t.prop1".
                     aFUA.addCode(propVar).append(".addMessageWithKey(\"Method.Property-Validate PropertyRequired\\t").append(propName).append("\", keyToPass);\n");
                 } else if (defaultValue.length() > 0 && ! defaultValue.equals("\"\"")) {
                     // 4.  aa.  Code the default value
                     aFUA.addCode(propVar).append(".setValue(").append(StringUtils.quote(defaultValue)).append(");\n");
                 }
                 aFUA.addCode("}\n");
                 aFUA.addCode("else\n");
                 aFUA.addCode(okayToValidate+" = true;\n");

                 // 4.  ab.  If ValidateAs, Code the edit validate and process the ValidateAs expression
                 if (validateAs.length() > 0 && ! validateAs.equals("\"\"")) {
                     aFUA.addCode("if ( "+okayToValidate+" )\n");
                     aFUA.addCode("{\n");
                     // Runs only for non-empty values, so a default set above is never passed to
                     // the edit validate.
                     aFUA.addCode(editValidateStatus+" = tools.editValidate(").append(propVar).append(", ").append(StringUtils.quote(validateAs)).append(");\n");
                     aFUA.addCode("if ("+editValidateStatus+" == false) {\n");
                     // process error message
                     aFUA.addCode("if (!" + StringUtils.quote(errorMsg) + ".isEmpty()) {\n").append(propVar).append(".addMessage(" + StringUtils.quote(errorMsg) + ");\n");
                     // With no ErrorMessage, an empty message is added only if the property has no
                     // attribute error yet, so an existing error is not duplicated.
                     aFUA.addCode("} else if (!" + propVar + ".hasAttrError()) {\n").append(propVar).append(".addMessage(\"\");\n").append("}\n");
                     // process continue flag
                     if (!continueFlag) {
                         // Setting nextBlock and returning false stops the activity at this row.
                         aFUA.addCode("nextBlock = \"***\";\n");
                         aFUA.addCode("return false;\n");
                     }

                     aFUA.addCode("}\n");
                     aFUA.addCode("}\n"); // end if ( "+okayToValidate

                     // In editing mode, validate and record the referenced edit validate rule
                     if ( aContext.mFUA.isEditing() ) {
                         String rawValidateAs = StringUtils.unquote(validateAs);

                         // instancekeys is a string map containing primary key information (pk-values).
                         StringMap instancekeys = new HashStringMap();
                         instancekeys.putString("pxObjClass", "Rule-Edit-Validate");
                         instancekeys.putString("pyValidateName", rawValidateAs);
                         // Blank pyClassName, so the referenced Rule-Edit-Validate is identified
                         // by its name alone.
                         instancekeys.putString("pyClassName", "");
                         ActivityUtilityMethods.validateAndUpdateReferencingRules(aContext, instancekeys, 
                                        nextParam, rawValidateAs);
                     }
                 }

                 // 4.  ac.  in editing mode, process the PropertyName expression
                 if ( aContext.mFUA.isEditing() ) {
                     // Translates the property name so editing-mode errors from the expression are
                     // reported against the row.
                     aFUA.translateExpression(propName, thisParamPage.getProperty("PropertyName"), null, false);
                 }
             }
        } // end of while loop over parameters

    } // end of executeActivityMethod.

    public static final String COPYRIGHT = 
        "Copyright (c) 2003  Acme Software Ltd.";

    public static final String VERSION = ModuleVersion.register("$Id: MethodPropertyValidate.java 0 2019-10-10 14:59:03Z - $");

}  // end of Class MethodPropertyValidate
