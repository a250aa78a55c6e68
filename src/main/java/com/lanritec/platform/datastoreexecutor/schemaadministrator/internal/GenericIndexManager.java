/*
 * Declares the per-class index and vacuum operations that a database-specific manager supplies.
 * SchemaAdministratorImpl forwards each of its calls to one of these.
 */
package com.lanritec.platform.datastoreexecutor.schemaadministrator.internal;

import java.util.List;

public interface GenericIndexManager 
{
	String VERSION = "$Id:$"; 
	
	boolean disableIndexes(final String className, final List<String> queryList); 

	boolean enableIndexes(final String className);

	boolean disableAutoVacuuming(final String className);

	boolean enableAutoVacuuming(final String className);

	void performVacuum(final String className) throws Exception;
}
