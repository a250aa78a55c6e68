/*
 * Rejects a type change for a property that is one of the key properties of the given class. The
 * name comparison ignores case. The failure message key is the key name followed by four
 * tab-separated values: property label, property name, class label and class name.
 */
package com.lanritec.belvarex.data.internal.dictionary.propertyvalidators;

import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.List;

class ClassKeysValidator implements PropertyTypeChangeClassHierarchyValidators{

	private static final String VERSION = ModuleVersion.register("$Id: ClassKeysValidator.java 178894 2016-02-29 14:44:35Z builder3 $");
	@Override
	public PropertyTypeChangeValidationResult isPropertyTypeChangeAllowed(
			ClipboardPage aPropertyDefinition,
			EngineClassDefinition.I aClassDef, PRThread aPRThread) {
		PropertyTypeChangeValidationResultImpl result = new PropertyTypeChangeValidationResultImpl();

		String propertyName = aPropertyDefinition.getStringIfPresent("pyPropertyName", true);
		List<String> classKeysList = aClassDef.getKeyPropertyList();
		// Stops at the first matching key. For example, with keys [pyID, pzInsKey] and the
		// property "PYID", the first entry matches. An empty key list leaves the result
		// successful.
		for(String currKey : classKeysList) {
			if(currKey.equalsIgnoreCase(propertyName)) {
				String propertyLable = aPropertyDefinition.getStringIfPresent("pyLabel", true);
				String propertyClassLabel = aClassDef.getLabel();
				String propertyClassName = aClassDef.getName();

				result.setErrorMessageKey(String.format("pyFieldTypeChangeUsedAsClassKey\t%s\t%s\t%s\t%s", 
						propertyLable, propertyName, propertyClassLabel, propertyClassName));
				break;
			}
		}		
		return result;
	}

}
