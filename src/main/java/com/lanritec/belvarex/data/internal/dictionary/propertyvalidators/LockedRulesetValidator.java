/*
 * Rejects a type change when the current thread's authorization cannot update the ruleset and
 * version that hold the property definition. Both values are read from the definition page. The
 * failure key is followed by four tab-separated values: property label, property name, ruleset and
 * ruleset version.
 */
package com.lanritec.belvarex.data.internal.dictionary.propertyvalidators;

import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;

class LockedRulesetValidator implements PropertyTypeChangeValidator 
{
	private static final String VERSION = ModuleVersion.register("$Id: LockedRulesetValidator.java 178382 2016-02-25 16:31:54Z builder3 $");

	@Override
	public PropertyTypeChangeValidationResult isPropertyTypeChangeAllowed(ClipboardPage aPropDefinition,
			EngineClassDefinition.I aClassDef,
			PRThread aPRThread) 
	{
		PropertyTypeChangeValidationResultImpl result = new PropertyTypeChangeValidationResultImpl();

		String ruleSet = aPropDefinition.getString("pyRuleSet", true);
		String version = aPropDefinition.getString("pyRuleSetVersion");
		// The cast requires the thread's authorization object to implement IAuthorization; any
		// other type causes a ClassCastException here.
		IAuthorization authorization = (IAuthorization)aPRThread.getAuthorization();
		// The check is made for the exact ruleset version on the definition, not for the ruleset
		// as a whole.
		if(!authorization.canUpdateRuleSet(ruleSet, version)) 
		{
			String propertyLable = aPropDefinition.getStringIfPresent("pyLabel", true);
			String propertyName = aPropDefinition.getStringIfPresent("pyPropertyName", true);


			result.setErrorMessageKey(String.format("pyFieldTypeChangeRulesetLocked\t%s\t%s\t%s\t%s", 
					propertyLable, propertyName, ruleSet, version));
		}	


		return result;
	}	
}
