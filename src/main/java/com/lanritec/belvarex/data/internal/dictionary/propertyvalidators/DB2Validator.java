/*
 * Rejects a type change for a property that is exposed in a class whose database reports itself as
 * DB2 UDB or z/OS. isPropertyTypeChangeAllowed first calls isDB2Database, which reads the
 * DatabaseInformation for the database named by the class definition. Only a DB2 result leads to
 * the exposure check through the thread's public API. A DatabaseException from either step is
 * rethrown as a PRRuntimeException that names the property and the class.
 */
package com.lanritec.belvarex.data.internal.dictionary.propertyvalidators;

import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseInformation;

class DB2Validator implements PropertyTypeChangeClassHierarchyValidators{
	private static final String VERSION = ModuleVersion.register("$Id: DB2Validator.java 178894 2016-02-29 14:44:35Z builder3 $");
 
	@Override
	public PropertyTypeChangeValidationResult isPropertyTypeChangeAllowed(
			ClipboardPage aPropertyDefinition,
			EngineClassDefinition.I aClassDef,
			PRThread prThread) {
		PropertyTypeChangeValidationResultImpl result = new PropertyTypeChangeValidationResultImpl();
		try {
			// Classes on other databases pass without the exposure check.
			if(isDB2Database(aClassDef, prThread.getDatabase())) {
				String propertyName = aPropertyDefinition.getStringIfPresent("pyPropertyName", true);
				// Both conditions must hold. For example, on a DB2 database a property that is not
				// exposed in this class passes.
				if(aClassDef.isPropertyExposed(propertyName, prThread.getPublicAPI())) {
					String propertyLable = aPropertyDefinition.getStringIfPresent("pyLabel", true);
					String propertyClassLabel = aClassDef.getLabel();
					String propertyClassName = aClassDef.getName();

					result.setErrorMessageKey(String.format("pyFieldTypeChangeOptimizedInDB2Database\t%s\t%s\t%s\t%s", 
							propertyLable, propertyName, propertyClassLabel, propertyClassName));
				}
			}
		} catch (DatabaseException e) {
			throw new PRRuntimeException(String.format("Unexpected database exception occured while checking if current DB is DB2 as we tried to change property type for property '%s' in class '%s'",
					aPropertyDefinition.getStringIfPresent("pyPropertyName", true), aClassDef.getName()), e);
		}

		return result;
	}

	/**
	 * Returns true when either the DB2 UDB flag or the z/OS flag is set, and false otherwise. It
	 * is package-visible and takes the Database as a parameter rather than a thread.
	 */
	boolean isDB2Database(EngineClassDefinition.I aClassDef, Database aDatabase) throws DatabaseException {
		boolean isDB2Database = false;
		// The class definition's own database name chooses which database's information is read.
		DatabaseInformation dbInfo = aDatabase.getDBInfo(aClassDef.getDatabase());
		if(dbInfo.isDB2UDB() || dbInfo.isZOS()) {
			isDB2Database = true;
		}
		return isDB2Database;
	}
}
