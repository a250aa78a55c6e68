/*
 * Rejects a type change for a property that is exposed in a class mapped to an external table.
 * Both questions are put to the class definition, and the exposure test runs only for mapped
 * classes. A DatabaseException from either check is rethrown as a PRRuntimeException that names
 * the property and the class. On failure, the message key is followed by the property label,
 * property name, class label and class name, separated by tabs.
 */
package com.lanritec.belvarex.data.internal.dictionary.propertyvalidators;

import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;

class ExternalClassValidator implements PropertyTypeChangeClassHierarchyValidators{
	private static final String VERSION = ModuleVersion.register("$Id: ExternalClassValidator.java 178894 2016-02-29 14:44:35Z builder3 $");

	@Override
	public PropertyTypeChangeValidationResult isPropertyTypeChangeAllowed(
			ClipboardPage aPropertyDefinition,
			EngineClassDefinition.I aClassDef,
			PRThread aPRThread) {
		PropertyTypeChangeValidationResultImpl result = new PropertyTypeChangeValidationResultImpl();
		try {
			// Classes that are not mapped to an external table pass without the exposure check.
			if(aClassDef.isMappedToExternalTable()) {
				String propertyName = aPropertyDefinition.getStringIfPresent("pyPropertyName", true);
				// Exposure is checked by property name through the thread's public API.
				if(aClassDef.isPropertyExposed(propertyName, aPRThread.getPublicAPI())) {
					String propertyLable = aPropertyDefinition.getStringIfPresent("pyLabel", true);
					String propertyClassLabel = aClassDef.getLabel();
					String propertyClassName = aClassDef.getName();

					result.setErrorMessageKey(String.format("pyFieldTypeChangeOptimizedInExternalClass\t%s\t%s\t%s\t%s", 
							propertyLable, propertyName, propertyClassLabel, propertyClassName));
				}
			}
		} catch (DatabaseException e) {
			throw new PRRuntimeException(String.format("Unexpected database exception occurred while checking if property '%s' in class '%s' is mapped to external table.",
					aPropertyDefinition.getStringIfPresent("pyPropertyName", true), aClassDef.getName()), e);
		}

		return result;
	}

}
