/*
 * Rejects a type change when the property's optimization log lists an entry for a class other than
 * its defining class. isPropertyTypeChangeAllowed reads the property name and the defining class
 * name. getOptimizationLogsOfProperty opens the log record keyed by both names and the log class.
 * getReferenceIfOptimizedInOtherClass then scans that record's pyOptForClassList for the first
 * entry whose class part differs. That entry goes into the failure message; no log, no list, or
 * only matching entries means success.
 */
package com.lanritec.belvarex.data.internal.dictionary.propertyvalidators;

import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

class OptimizedInOtherClassValidator implements PropertyTypeChangeValidator{
	private static final String VERSION = ModuleVersion.register("$Id: OptimizedInOtherClassValidator.java 178894 2016-02-29 14:44:35Z builder3 $");

	@Override
	public PropertyTypeChangeValidationResult isPropertyTypeChangeAllowed(
			ClipboardPage aPropDefinition, EngineClassDefinition.I aClassDef,
			PRThread aPRThread) {
		PropertyTypeChangeValidationResultImpl  result = new PropertyTypeChangeValidationResultImpl ();
		String propertyName = aPropDefinition.getStringIfPresent("pyPropertyName", true);
		String propertyClassName = aPropDefinition.getStringIfPresent("pyClassName", true);
		// The defining class comes from the definition page, not from aClassDef, which only
		// supplies the label for the message.
		String optimizedRefInOtherClass = getReferenceIfOptimizedInOtherClass(propertyName, propertyClassName, aPRThread.getDatabase());
		// A blank reference, including null, means no other class was found, so the result stays
		// successful.
		if(StringUtils.isBlank(optimizedRefInOtherClass)) {
			return result;
		}
		String propertyLable = aPropDefinition.getStringIfPresent("pyLabel", true);
		String propertyClassLabel = aClassDef.getLabel();
		
		// The values are property label, property name, defining class name, class label and the
		// whole foreign entry.
		result.setErrorMessageKey(String.format("pyFieldTypeChangeOptimizedInOtherClass\t%s\t%s\t%s\t%s\t%s", 
				propertyLable, propertyName, propertyClassName, propertyClassLabel, optimizedRefInOtherClass));

		return result;
	}

	/**
	 * Returns the whole matching entry string, not just its class part, or null when there is no
	 * log, no list or no foreign entry.
	 */
	private String getReferenceIfOptimizedInOtherClass(String aPropertyName, String aClassName, Database aDatabase) {
		String result = null;
		ClipboardPage propertyOptimizationLogs = getOptimizationLogsOfProperty(aPropertyName, aClassName, aDatabase);

		if (propertyOptimizationLogs != null) {
			// A log page without this list is treated the same as having no entries.
			ClipboardProperty optimizationList = propertyOptimizationLogs.getIfPresent("pyOptForClassList", true);
			if (optimizationList != null) {
				for(Iterator iterator = optimizationList.iterator(); iterator.hasNext();) {
					Object optForClassListProperty = iterator.next();
					String thisMapping = ((ClipboardProperty) optForClassListProperty).getStringValue();
					// The class part is the text before the first dot, so "Data-Order.Amount"
					// gives "Data-Order". An entry with no dot is compared whole.
					String thisMappingClass = thisMapping.split("\\.")[0];

					// The comparison is case-sensitive. With defining class Data-Order and entries
					// [Data-Order.Amount, Work-Case.Amount], the first entry is skipped and
					// "Work-Case.Amount" is returned.
					if (!aClassName.equals(thisMappingClass)) {
						result = thisMapping;
						break;
					}
				}
				
			}
		}
		return result;
	}

	/**
	 * Opens the log record for the property and rethrows a DatabaseException as a
	 * PRRuntimeException that names the property and the class.
	 */
	private ClipboardPage getOptimizationLogsOfProperty(String propertyName, String propertyClassName, Database aDatabase) {
		ClipboardPage propertyOptimizationLogs = null;
		try {
			StringMap keys = new HashStringMap();
			keys.put("pyPropClassName", propertyClassName);
			keys.put("pyPropertyName", propertyName);
			keys.put("pxObjClass", "Log-System-PropertyOptimization");
			// A null page is handled by the caller as "no optimization log".
			propertyOptimizationLogs = aDatabase.open(keys, false);
		} catch (DatabaseException e) {
			throw new PRRuntimeException(String.format("Unexpected database exception occured while checking if the property is optimized in other classes as we tried to change property type for property '%s' in class '%s'",
					propertyName, propertyClassName), e);

		}
		return propertyOptimizationLogs;
	}

}
