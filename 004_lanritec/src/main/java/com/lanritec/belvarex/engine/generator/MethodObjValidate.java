/*
 * Generates the call that runs a Rule-Obj-Validate rule against the step page. The Validate
 * parameter is used as the rule name text. The OverrideClass parameter becomes a Java expression
 * for the class in which the rule is looked up. In edit mode both are checked against existing
 * rules, the class first, so that a confirmed literal class can narrow the key used to check the
 * validate rule. When OverrideClass evaluates to an empty literal, the step page's own class is
 * used.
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
 * Execute the code for the Obj-Validate method. <br><br>
 */
public class MethodObjValidate implements ExecuteStepMethod
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

	/** Version of this class. */
	public static final String VERSION = ModuleVersion.register(
		"$Id: MethodObjValidate.java,v 1.14 2006/12/14 23:47:11 devuser1 Exp $"
	);

	/** Constructor. */
	public MethodObjValidate()
	{
		super();
	}

	/**
	 * @see com.lanritec.belvarex.engine.generator.ExecuteStepMethod#executeActivityMethod(ActivityAssemblerContext)
	 */
	public void executeActivityMethod(ActivityAssemblerContext aContext)
	{
		final FirstUseAssembler aFUA = aContext.mFUA;

		// Make sure required parameters are set, if in edit mode
		if (aContext.mFUA.isEditing() && !ActivityUtilityMethods.validateRequiredMethodParameters(aContext,
				aContext.mCurrentStepContext.mStepMethodName))
		{
			// cannot translate if required parameter not set
			return;
		}

		// get the Validate parameter
		ClipboardProperty validateRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Validate");
		// The raw text is not translated and is passed to buildDoActivityCode unchanged.
		String validateText = validateRef.getStringValue();
		// get code for OverrideClass parameter
		ClipboardProperty overrideClassRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("OverrideClass");
		String overrideClassText = overrideClassRef.getStringValue();
		GeneratedCode overrideClassCode = FUAJavaGenerateHelper.getStringForExpression(overrideClassText, overrideClassRef, aFUA,
				true);
		// The tertiary text is a Java expression; a literal class comes back wrapped in quotes,
		// which the checks below rely on.
		String overrideClassTertiary = overrideClassCode.getTertiary();

		if (aContext.mFUA.isEditing())
		{
			// unquote strips the quotes to form the lookup key, and the quote checks on the next
			// line make sure only a quoted literal is looked up, since a computed expression
			// cannot be resolved here.
			String overrideClass = StringUtils.unquote(overrideClassTertiary);
			boolean validOverrideClass = false;
			if (overrideClass.length() > 0 && overrideClassTertiary.startsWith("\"") && overrideClassTertiary.endsWith("\""))
			{
				// make sure name is a valid class
				StringMap instancekeys = new HashStringMap();
				instancekeys.putString("pxObjClass", "Rule-Obj-Class");
				instancekeys.putString("pyClassName", overrideClass);
				// The result decides whether the class is added to the validate-rule key below; a
				// class that is not found leaves validOverrideClass false.
				validOverrideClass = ActivityUtilityMethods.validateAndUpdateReferencingRules(aContext, instancekeys, overrideClassRef,
					overrideClass);
			}
			if (validateText.length() > 0)
			{
				// make sure name is a valid Rule-Obj-Validate rule
				StringMap instancekeys = new HashStringMap();
				instancekeys.putString("pxObjClass", "Rule-Obj-Validate");
				instancekeys.putString("pyActivityName", validateText);
				// Without a confirmed class, the key carries only the rule type and the rule name.
				if (validOverrideClass)
				{
					instancekeys.putString("pyClassName", overrideClass);
				}
				ActivityUtilityMethods.validateAndUpdateReferencingRules(aContext, instancekeys, validateRef, validateText);
			}
		}

		// An empty literal means no override, so the generated call uses the class of myStepPage
		// at run time instead.
		if (overrideClassTertiary.equals("\"\""))
		{
			overrideClassTertiary = "myStepPage.getClassName()";
		}
		// myStepPage is the page to validate, and null is passed for the parameter page.
		ActivityUtilityMethods.buildDoActivityCode(aContext, "doAction", "Rule-Obj-Validate", overrideClassTertiary, validateText,
			"myStepPage", "null");
	}

}
