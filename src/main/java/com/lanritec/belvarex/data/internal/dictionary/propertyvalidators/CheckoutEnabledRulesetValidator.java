/*
 * Rejects a property type change when the ruleset that owns the property definition has rule
 * checkout turned on. isPropertyTypeChangeAllowed reads the ruleset name from the definition page
 * and passes it to rulesetHasCheckOutEnabled, which opens that ruleset's record from the database
 * and reads its checkout flag. A result with no error message key stands for success. When
 * checkout is on, the key is built from CHECKOUT_VALIDATION_MESSAGE with the property label, the
 * property name and the ruleset name.
 */
package com.lanritec.belvarex.data.internal.dictionary.propertyvalidators;

import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

class CheckoutEnabledRulesetValidator implements PropertyTypeChangeValidator 
{
	private static final String VERSION = ModuleVersion.register("$Id: CheckoutEnabledRulesetValidator.java 178382 2016-02-25 16:31:54Z builder1 $");

	protected static final LogHelper oLog = new LogHelper(CheckoutEnabledRulesetValidator.class);

	@Override
	public PropertyTypeChangeValidationResult isPropertyTypeChangeAllowed(ClipboardPage aPropDefinition, 
			EngineClassDefinition.I aClassDef,
			PRThread aPRThread) 
	{
		PropertyTypeChangeValidationResultImpl result = new PropertyTypeChangeValidationResultImpl();

		String ruleSetName = aPropDefinition.getString("pyRuleSet");
		// Only this branch sets an error. If the ruleset lookup fails with a database error, the
		// helper reports false and the change is allowed.
		if(rulesetHasCheckOutEnabled(ruleSetName, aPRThread)) 
		{
			String propertyLabel = aPropDefinition.getStringIfPresent("pyLabel", true);
			String propertyName = aPropDefinition.getStringIfPresent("pyPropertyName", true);
			result.setErrorMessageKey(String.format(CHECKOUT_VALIDATION_MESSAGE, 
					propertyLabel, propertyName, ruleSetName));
		}	

		return result;
	}

	private boolean rulesetHasCheckOutEnabled(String aRuleSetName, PRThread aPRThread) {
		ClipboardPage ruleSetInstance = null;
		boolean returnValue = false;
		// The ruleset is looked up by its object class and its ruleset name.
		ParameterPage params = new ParameterPage();
		params.putString("pyRuleSetName", aRuleSetName);
		params.putString("pxObjClass", "Rule-RuleSet-Name");
		try {
			ruleSetInstance = aPRThread.getDatabase().open(params, true);
			// The comparison ignores case, so "TRUE" also counts as enabled. Any other value,
			// including an empty one, means checkout is off.
			returnValue = "true".equalsIgnoreCase(ruleSetInstance.getString("pyUseCheckOut"));
			// The opened page is removed from the clipboard once the flag has been read, so the
			// lookup does not leave it behind.
			ruleSetInstance.removeFromClipboard();
		} catch (DatabaseException e) {
			// The exception is logged and not rethrown, so returnValue keeps its initial false.
			oLog.error("Error opening instance of ruleset", e);
		}	
		return returnValue;
	}


	/**
	 * Message key to return in failure case. <br>
	 *                                 
	 */
	public static final String CHECKOUT_VALIDATION_MESSAGE = "You cannot change the type of %s (%s) field. To fix this, disable rule checkout option in ruleset %s";
}
