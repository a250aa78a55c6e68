/*
 * Declares logging calls for schema changes: table create and drop, column add, drop and modify,
 * index creation and changes, property optimizations and admin operations on tables. It also
 * declares metadata update and sync calls. Several methods come as overload pairs, where the
 * longer form adds extra parameters. Only the column-add, whole-table, index-change and
 * admin-operation methods declare DatabaseException, and logEntireTableDetails also declares
 * SQLException.
 */
package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

public interface IChangeLog {
	public static final String COPYRIGHT = "Copyright (c) 2010  Example Corp."; //$NON-NLS-1$
	public static final String VERSION = ModuleVersion.register("$Id: IChangeLog.java 0 2019-10-10 14:59:42Z - $"); //$NON-NLS-1$
	
	void logPropertyOptimization(String className, String propertyName, String optimizedContext, String changeSource);
	void logCreateTable(String tableName, String className,String changeSource);
	void logCreateTable(String tableName, String className, String changeSource, Collection<String> classesMapped);
	void logDropTable(String tableName, String callingMethod);
	void logAddColumn(String tableName, String columnName,String className,String changeSource) throws DatabaseException;
	void logAddColumn(String tableName, String columnName,String className,String changeSource, boolean generateAlter) throws DatabaseException;
	void logDropColumn(String tableName,String columnName,String changeSource);
	void logCreateIndex(String tableName, List<String> colNames, String indexName, String callingMethod);
	void updateSchemaMetadataForImport(PRThread thread);
	void logModifyColumn(String tableName, String columnName,String className,String changeSource);
	/**
	 * The operationType parameter sits before changeSource, so the fourth string argument means
	 * something different in the two logModifyColumn overloads.
	 */
	void logModifyColumn(String tableName, String columnName, String className,String operationType, String changeSource, boolean isCommit);
	void logEntireTableDetails(String aTableName, String aClassName, String aCatalogName, String changeSource)throws DatabaseException,SQLException;
	void updateShippedMetadata();	
	void syncSchemaDetailsWithPRBase();
    void logIndexChangeOperation(String table,List<String> columns,String index,String change,String aMode)throws DatabaseException ;
    /**
     * Identical to the previous overload except for a trailing dbName argument.
     */
    public void logIndexChangeOperation(String table,List<String> columns,String index,String change,String aMode, String dbName)throws DatabaseException;
    void logAdminOperationOnTable(String aTableName, String aProcedureName,
			String aOldTablespaceName)throws DatabaseException ;
    void logAdminOperationOnTable(String aTableName, String aProcedureName,
			String aOldTablespaceName, String aOldDBName)throws DatabaseException ;
}
