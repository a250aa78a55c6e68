/*
 * Rejects a type change when the thread's dictionary reports that the property definition has more
 * than one version. The dictionary call alone decides the outcome, and the failure key carries
 * only the property label and the property name.
 */
package com.lanritec.belvarex.data.internal.dictionary.propertyvalidators;

import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;

public class MultiplePropertyDefinitionsValidator implements PropertyTypeChangeValidator {

	private static final String VERSION = ModuleVersion.register("$Id: MultiplePropertyDefinitionsValidator.java 178666 2016-02-26 15:07:30Z builder2 $");

	@Override
	public PropertyTypeChangeValidationResult isPropertyTypeChangeAllowed(
			ClipboardPage aPropertyDefinition, EngineClassDefinition.I aClassDef, PRThread aPRThread) {

		// Stays without an error key, meaning success, unless the dictionary check below is true.
		PropertyTypeChangeValidationResultImpl result = new PropertyTypeChangeValidationResultImpl();
		/*
		 * validation fails if the dictionary holds more than one version of the property definition
		 */
		 if(((EngineDictionary.I) aPRThread.getDictionary()).hasMultipleVersions(aPropertyDefinition)) {
			 String propertyLable = aPropertyDefinition.getStringIfPresent("pyLabel", true);
			 String propertyName = aPropertyDefinition.getStringIfPresent("pyPropertyName", true);
			 // Unlike the other validators, this message carries two tab-separated values instead
			 // of four.
			 result.setErrorMessageKey(String.format("pyFieldTypeChangeHasMultipleFieldVersions\t%s\t%s", 
					 propertyLable, propertyName));
		 }
		 return result;
	}

}
