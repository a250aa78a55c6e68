/*
 * Rejects a type change when the class can store instances and already has some in the database.
 * Checking canWriteInstances first means hasInstances queries the database only for classes whose
 * instances can be written. A DatabaseException is rethrown as an unchecked PRRuntimeException
 * that names the property and the class, so a failed check surfaces as an error instead of
 * passing.
 */
package com.lanritec.belvarex.data.internal.dictionary.propertyvalidators;

import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;

public class ClassRecordsValidator implements PropertyTypeChangeClassHierarchyValidators {

	private static final String VERSION = ModuleVersion
			.register("$Id: ClassRecordsValidator.java 184874 2016-03-31 13:52:54Z builder2 $");
	private static final LogHelper oLog = new LogHelper(ClassRecordsValidator.class);

	@Override
	public PropertyTypeChangeValidationResult isPropertyTypeChangeAllowed(ClipboardPage aPropertyDefinition,
			EngineClassDefinition.I aClassDef, PRThread aPRThread) {
		PropertyTypeChangeValidationResultImpl result = new PropertyTypeChangeValidationResultImpl();
		String className = aClassDef.getName();
		try {
			// Classes that cannot write instances pass without any database query.
			if (aClassDef.canWriteInstances()) {
				if (aClassDef.hasInstances(aPRThread.getDatabase())) {
					String propertyName = aPropertyDefinition.getStringIfPresent("pyPropertyName", true);
					String propertyLable = aPropertyDefinition.getStringIfPresent("pyLabel", true);
					String classLabel = aClassDef.getLabel();

					// The message key is followed by four tab-separated values: property label,
					// property name, class label and class name.
					result.setErrorMessageKey(String.format(
							"pyFieldTypeChangeNotAllowedAsRecordsExistForClass\t%s\t%s\t%s\t%s", propertyLable,
							propertyName, classLabel, className));
				}
			}
		} catch (DatabaseException e) {
			// Wrapping the exception keeps the interface method free of checked exceptions and
			// keeps the database error as the cause.
			throw new PRRuntimeException(String.format(
					"Unexpected database exception occured while checking if class has records to change property type for property '%s' in class '%s'",
					aPropertyDefinition.getStringIfPresent("pyPropertyName", true), className), e);
		}

		return result;
	}

}
