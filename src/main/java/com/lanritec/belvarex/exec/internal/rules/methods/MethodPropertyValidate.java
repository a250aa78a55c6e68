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
 *  Implements the Property-Validate step method, as an internal step method.
 */

//
// EDIT VALIDATION: if we are editing, for each field on which validate-as is 
// non-blank, validate and update the rules referencing that validate-as rule.
//
public class MethodPropertyValidate implements ExecuteStepMethod {
	private static final String VERSION = ModuleVersion.register("$Id: MethodPropertyValidate.java 167381 2015-12-11 16:07:59Z tlee $");

	/**
	 * Constructor for this class
	 */
	public MethodPropertyValidate() {
		super();
	}

	/**
	 * Generates the assembly for the step method
	 *
	 * @param aContext - Activity Assembly Context
	 */
	public void executeActivityMethod(ActivityAssemblerContext aContext) {
		Assembler aFUA = aContext.mFUA;

		//
		// Raise error, if not enough parameters, and break out of the method
		//
		if (aContext.mFUA.isEditing()) {
			if (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName)) {
				return;
			}
		}

		// Unique names keep these generated locals from clashing with other steps in the same
		// activity.
		String okayToValidate = aFUA.getUniqueID("okay_to_validate");
		aFUA.addCode("boolean " + okayToValidate + ";\n");

		String editValidateStatus = aFUA.getUniqueID("editValidateStatus");
		aFUA.addCode("boolean " + editValidateStatus + ";\n");

		aFUA.addCode("\n");
		Iterator paramList = aContext.mCurrentStepContext.mStepRepeatingParm.iterator();

		//
		// For every property, specify the assembly code
		//
		String keyToPass = aFUA.getUniqueID("keyToPass");
		aFUA.addCode("String " + keyToPass + " = ((com.lanritec.belvarex.priv.context.PegaRequestor)tools.getRequestor()).isShowMeValidationEnabled()? pz_CurrentRuleKey : null;\n");
		while (paramList.hasNext()) {
			ClipboardProperty nextParam = (ClipboardProperty) paramList.next();
			ClipboardPage thisParamPage = nextParam.getPageValue();

			// Get the property name
			String propName = thisParamPage.getString("PropertyName", true);
			propName = StringUtils.unquote(propName);
			aFUA.addCode("\n");
			// A property name that is empty or the literal "" skips the row but still emits a
			// blank line.
			if (propName.length() > 0 && !propName.equals("\"\"")) {
				// Get the default value
				String defaultValue = thisParamPage.getString("Default", true);

				// Get edit-validate rule name ("ValidateAs" param)
				String validateAs = thisParamPage.getString("ValidateAs", true);

				// Get the required flag
				boolean isRequired = thisParamPage.getBoolean("Required", true);

				// Get the error message ("ErrorMessage" param)
				String errorMsg = StringUtils.unquote(thisParamPage.getString("ErrorMessage", true));

				// Get the Continue flag ("Continue" param)
				boolean continueFlag = thisParamPage.getProperty("Continue").toBoolean();

				//
				// Now, we add the generated code to execute the property validate
				//
				// First, prefix an atomic property name with a dot
				if (PropertyReference.isAtomicName(propName) && !propName.startsWith(".")) {
					propName = StringUtils.concat(0, ".", propName);
				}
				// Get the Java code for the property name
				CodeGenerator genCodeLeft = aFUA.getJavaForExpression(propName, thisParamPage.getProperty("PropertyName"), null, false);
				// In edit mode, a property reference that fails to compile aborts the whole step,
				// including the remaining rows.
				if (aFUA.isEditing() && genCodeLeft.getErrorMessages() != null && genCodeLeft.getErrorMessages().size() > 0) {
					return;
				}

				String propVar = genCodeLeft.getTertiary();

				// now we add the generated code to execute the Property-Validate method
				aFUA.addCode("if (" + propVar + ".getStringValue().equals(\"\"))\n");
				aFUA.addCode("{\n");
				aFUA.addCode(okayToValidate + " = false;\n");
				// Add a required-property message, if the property is required
				if (isRequired) {
					aFUA.addCode(propVar).append(".addMessageWithKey(\"Method.Property-Validate PropertyRequired\\t").append(propName).append("\", " + keyToPass + ");\n");
				}
				// Else, if a default value is specified, set the property to the default value
				else if (defaultValue.length() > 0 && !defaultValue.equals("\"\"")) {
					aFUA.addCode(propVar).append(".setValue(").append(StringUtils.quote(StringUtils.unquote(defaultValue))).append(");\n");
				}

				aFUA.addCode("}\n");
				aFUA.addCode("else\n");
				aFUA.addCode(okayToValidate + " = true;\n");

				if (validateAs.length() > 0 && !validateAs.equals("\"\"")) {
					// Execute the edit validate rule specified in the "ValidateAs" property
					aFUA.addCode("if ( " + okayToValidate + " )\n");

					aFUA.addCode("{\n");
					aFUA.addCode(editValidateStatus + " = tools.editValidate(").append(propVar).append(", ").append(StringUtils.quote(validateAs)).append(");\n");

					aFUA.addCode("if (" + editValidateStatus + " == false) {\n");
					// A failed validation adds the custom message if there is one; otherwise it
					// adds an empty message, but only when no attribute error is already recorded.
					aFUA.addCode("if (!" + StringUtils.quote(errorMsg) + ".isEmpty()) {\n")
							.append(propVar)
							.append(".addMessage(" + StringUtils.quote(errorMsg) + ");\n");
					aFUA.addCode("} else if (!" + propVar + ".hasAttrError()) {\n")
							.append(propVar)
							.append(".addMessage(\"\");\n")
							.append("}\n");
					// Without Continue, a failed validation ends the activity: nextBlock is set to
					// "***" and the generated method returns false.
					if (!continueFlag) {
						aFUA.addCode("nextBlock = \"***\";\n");
						aFUA.addCode("return false;\n");
					}
					aFUA.addCode("}\n");
					aFUA.addCode("}\n");

					// When editing, validate and update the rules that
					// reference this edit-validate rule
					if (aContext.mFUA.isEditing()) {
						// In edit mode, the named validate rule is keyed by name with an empty
						// class so the referencing rules can be updated.
						String rawValidateAs = StringUtils.unquote(validateAs);

						StringMap instancekeys = new HashStringMap();
						instancekeys.putString("pxObjClass", "Rule-Edit-Validate");
						instancekeys.putString("pyValidateName", rawValidateAs);
						instancekeys.putString("pyClassName", "");

						ActivityUtilityMethods.validateAndUpdateReferencingRules(aContext,
						                                                         instancekeys,
						                                                         nextParam,
						                                                         rawValidateAs);
					}
				}

				// In edit mode, the property expression is translated again after its code has
				// been emitted.
				if (aContext.mFUA.isEditing()) {
					aFUA.translateExpression(propName, thisParamPage.getProperty("PropertyName"), null, false);
				}
			}
		}
	}
}
