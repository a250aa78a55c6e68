/*
 * Rejects a type change when the property is exposed in a class other than the one that defines
 * it. ClassDefinitionVisitorValidators runs it on each class its visitor reaches. The defining
 * class comes from pyClassName on the definition page and is skipped. Any other class for which
 * isPropertyExposed holds fails, and a DatabaseException from that check is rethrown as a
 * PRRuntimeException.
 */
package com.lanritec.belvarex.data.internal.dictionary.propertyvalidators;

import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;

class OptimizedInDescendantClassValidator implements PropertyTypeChangeClassHierarchyValidators{
	private static final String VERSION = ModuleVersion.register("$Id: OptimizedInDescendantClassValidator.java 178894 2016-02-29 14:44:35Z builder3 $");

	@Override
	public PropertyTypeChangeValidationResult isPropertyTypeChangeAllowed(
			ClipboardPage aPropertyDefinition,
			EngineClassDefinition.I aClassDef, PRThread aPRThread) {
		PropertyTypeChangeValidationResultImpl result = new PropertyTypeChangeValidationResultImpl();

		String propertyClassName = aPropertyDefinition.getStringIfPresent("pyClassName", true);
		String descendantClassName = aClassDef.getName();

		//no validation required for the property's defining class itself
		if(descendantClassName.equals(propertyClassName)) {
			return result;
		}
		String propertyName = aPropertyDefinition.getStringIfPresent("pyPropertyName", true);

		try {
			// Exposure is tested in the visited class, not in the defining class.
			if(aClassDef.isPropertyExposed(propertyName, aPRThread.getPublicAPI())) {
				String propertyLable = aPropertyDefinition.getStringIfPresent("pyLabel", true);
				String propertyClass = propertyClassName;
				String descendantClassLabel = aClassDef.getLabel();

				// The third value is an empty string. For "Amount" defined in class A and exposed
				// in class B, the values are label, Amount, empty, A, B's label, B.
				result.setErrorMessageKey(String.format("pyFieldTypeChangeOptimizedInDescendantClass\t%s\t%s\t%s\t%s\t%s\t%s", 
						propertyLable, propertyName, "", propertyClass, descendantClassLabel, descendantClassName));
			}
		} catch (DatabaseException e) {
			throw new PRRuntimeException(String.format("Unexpected database exception occured while checking if the property is optimzied in descendant classes as we tried to change property type for property '%s' in class '%s'",
					aPropertyDefinition.getStringIfPresent("pyPropertyName", true), aClassDef.getName()), e);
		}
		return result;
	}

}
