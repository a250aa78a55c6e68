/*
 * Records cache-invalidation entries in the System-Updates-Cache table for a saved or deleted
 * instance. For a single instance, addEntryToUpdatesCache builds the column values from the node
 * page, the requestor's tenant and the instance page, then binds them to the class storage's
 * prepared INSERT and executes it on the table's database connection. For bulk changes,
 * getSysUpdatesInsertQueryWithSelect instead produces one INSERT ... SELECT string that computes
 * the same columns in SQL for every row matched by a caller-supplied FROM/WHERE clause. Both paths
 * share the sysCacheProperties column order and the dataClasses list, which decides whether the
 * rule set is read from pyRuleSetName or pyRuleSet.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.dictionary.ClassDefinitionImpl;
import com.lanritec.belvarex.data.internal.store.ConnectionStatementStore;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.data.internal.store.ManagedTransaction;
import com.lanritec.belvarex.data.internal.store.TableInformationImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseInformation;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.SQLException;
import java.util.Arrays;

final class UpdatesCacheUtils
{
	/**
	 * <p> Object fingerprint, based on ID, maintained by the version control system.
	 */
	@SuppressWarnings("unused")
	private static final String VERSION = ModuleVersion.register("$Id: UpdatesCacheUtils.java 207177 2016-08-05 15:57:06Z DevUserA $");

	/**
	 * Classes whose instances are treated as data instances: for them the rule set comes from
	 * pyRuleSetName rather than pyRuleSet, and the bulk query inserts only rows of these classes.
	 * Matching is exact and case-sensitive.
	 */
	private static String[]	dataClasses					= { 
			"Data-Admin-Operator-AccessGroup",
			"Data-Admin-Calendar",
			"Data-Admin-OrgDivision",
			"Data-Admin-StartingFlows",
			"Data-Admin-System-WorkSource-Application",
			"Data-Admin-WorkGroup",
			"Data-Admin-WebServices-Policy",
			"Data-Admin-ServicePackage",
			"Data-Admin-AppID",
			"Data-Admin-Organization",
			"Data-Admin-OrgUnit",
			"Data-Admin-System-Security",
			"Data-Admin-Security-OAuth-Client-AccessToken",
			"Data-Admin-WorkBasket",
			"Data-Admin-ServiceType",
			"Data-Admin-Security-AuthenticationProfile",
			"Data-Admin-RequestProcessor-Service",
			"Data-Admin-RequestProcessor-Connect",
			"Data-Admin-Security-WSSecurityProfile",
			"Data-Admin-System-SecurityPolicy",
			"Data-Admin-System-Targets",
			"Data-Admin-System-WorkSource",
			"Data-Admin-System-Settings",
			"Data-Admin-System",
			"Data-Admin-Tenant",
			"Data-Admin-DB-Table",
			"Data-Admin-DB-ClassGroup",
			"Data-Admin-DB-Name",
			"Data-Admin-Security-Certificate",
			"Data-Admin-Security-Keystore",
			"Data-Admin-ReplayCache",
			"Data-Admin-Security-SSO-SAML-AuthRequestContext",
			"Data-Admin-AuthService",
			"Data-Broadcast",
			"Data-Admin-Connect-MQServer",
			"Data-Admin-Security-SecurityEventConfig",
			"Data-Admin-Security-CORSEndpoint",
			"Data-Admin-Security-CORSPolicy",
			"Data-Admin-ServicePackage",
			"Data-Admin-Security-OAuth2-Provider",
			"Data-Admin-Security-OAuth2-RegisteredApplication",
			"Data-Admin-Requestor",
			"System-DataEncryption-CDK",
			"System-DataEncryption-Keys",
			"System-SysDataEncryption-CDK",
			"System-SysDataEncryption-CMK",
			"System-Runtime-Context"			
	};
	
	/**
	 * Column order of the updates cache insert, shared by both paths. pzCreateDateTime and
	 * pxCommitDateTime are filled by the database's current-time expression, so the other six
	 * columns take the bound or selected values in this order; pzTenantId is appended last when
	 * the table has a tenant column.
	 */
	private static final String[] sysCacheProperties = new String[] {"pzClearCacheType", "pzCreateDateTime", "pzNodeName", "pzSystemName", "pzObjClass", "pzKeyString", "pzParameters", "pxCommitDateTime"};	

	/**
	 * Adds one entry for the instance carried by aSysCacheOp. The operation must be a
	 * SaveUpdatesCache and SaveOperation when isDelete is false, and a DeleteOperation when it is
	 * true; otherwise the casts throw ClassCastException. An SQLException from the insert is
	 * rethrown as a DatabaseException carrying the table name, the insert SQL and the bound
	 * values.
	 */
	static void addEntryToUpdatesCache(DeferredOperationsImpl.OperationImpl aSysCacheOp, EngineDatabase aDB, boolean isDelete) throws DatabaseException
	{
		ClassStorageInformation aClassStorageInfo = aSysCacheOp.getClassStorageInfo();
		TableInformationImpl tableInfo = (TableInformationImpl)aClassStorageInfo.getTableInfo();
		boolean lockedByColumnPresentOnInstanceClass = false;
		ClipboardPage aInstancePage = null;
		if (!isDelete) {
			// The locked-by flag is read only for saves, because pzParameters includes
			// pxInstanceLockedBy only for non-delete entries.
			lockedByColumnPresentOnInstanceClass = ((DeferredOperationsImpl.SaveUpdatesCache) aSysCacheOp).getIfLockedByColumnPresentOnInstanceClass();
			aInstancePage = ((DeferredOperationsImpl.SaveOperation)aSysCacheOp).getInstance();

		} else {
			aInstancePage = ((DeferredOperationsImpl.DeleteOperation)aSysCacheOp).getInstance();
		}

		String[] insertValuesList = getInsertValuesList(aInstancePage, aDB, tableInfo, isDelete, lockedByColumnPresentOnInstanceClass);
		try
		{
			prepareAndExecuteQuery(aClassStorageInfo, aDB, insertValuesList);
		}
		catch (SQLException ex)
		{
			throw ExceptionInformation.createExceptionDueToDBFailure(ex, 30, "Problem adding entry to updates cache", tableInfo.getName().getDBName(),
					aClassStorageInfo.getSQL().getInsertStatement(), insertValuesList);
		}
	}

	 /**
	  * Linear scan of dataClasses through a list view created on each call.
	  */
	 static boolean isDataInstance(String className)
	{
		return Arrays.asList(dataClasses).contains(className);
	}

	/**
	 * Prepares the insert SQL held by the class storage on the connection that the connection
	 * store holds for the table's database, binds every value as a string and executes it. The
	 * number of values must match the placeholders in that statement.
	 */
	private static void prepareAndExecuteQuery(ClassStorageInformation aClassStorageInfo, EngineDatabase aDB, String[] aInsertVals) throws DatabaseException,
			SQLException
	{
		TableInformationImpl tableInfo = (TableInformationImpl)aClassStorageInfo.getTableInfo();

		ManagedTransaction connectionStore = (ManagedTransaction) ((DatabaseImpl) aDB).getConnectionStore();
		DataStoreConnection connection = (DataStoreConnection)connectionStore.getConnection(tableInfo.getName().getDBName());
		ConnectionStatementStore connectStmtStore = connectionStore.getConnectionStatementStore(connection.getDBName());
		DatabasePreparedStatement stmt = connectStmtStore.prepareStatement(aClassStorageInfo.getSQL().getInsertStatement(), "System-Updates-Cache", DatabasePreparedStatementImpl.sSQLInsert,
				tableInfo.getName().getFullyQualifiedTableName(), connection, aDB);

		// JDBC parameter indexes start at 1, so parameter i takes array element i-1; for a tenant
		// table the seven values fill parameters 1 to 7.
		for (int i = 1; i <= aInsertVals.length; i++)
		{
			stmt.setString(i, aInsertVals[i - 1]);
		}

		stmt.executeUpdate();
	}

	private static String[] getInsertValuesList(ClipboardPage aInstancePage, EngineDatabase aDB, TableInformationImpl tableInfo, boolean isDelete, boolean lockedByColumnPresentOnInstanceClass) throws DatabaseException
	{
		// Node ID and system name come from the node page of the database's thread, so the entry
		// records the node and system that produced it.
		ClipboardPage pProcess = aDB.getThread().getNodePage();
		String nodeID = pProcess.getString("pxSystemNodeID");
		String sSystemName = pProcess.getString("pxSystemName");

		String pzParameters = calculatePzParameters( aInstancePage, isDelete, lockedByColumnPresentOnInstanceClass );
		
		// Value order follows sysCacheProperties without the two timestamp columns:
		// pzClearCacheType ('Cache'), pzNodeName, pzSystemName, pzObjClass, pzKeyString (from
		// pzInsKey), pzParameters, then the tenant ID when the table has one.
		if (tableInfo.hasTenantId())
		{
			String tenantID = aDB.getThread().getRequestor().getTenantIDHash();
			// A requestor without a tenant ID hash is recorded under the literal tenant "shared".
			if (tenantID == null)
				tenantID = "shared";
			return new String[]
				{ "Cache", nodeID, sSystemName, aInstancePage.getClassName(), aInstancePage.getString("pzInsKey"), pzParameters, tenantID};
		}
		return new String[]
			{ "Cache", nodeID, sSystemName, aInstancePage.getClassName(), aInstancePage.getString("pzInsKey"), pzParameters};
	}

	/**
	 * Builds the parameterized INSERT statement for the updates cache table.
	 * 
	 * @param aTableInfo 
	 * @return
	 */
	static String getInsertQueryForSysCache(TableInformationImpl aTableInfo)
	{
		// Timestamp columns get the database-specific current-time expression inline rather than a
		// placeholder, so their values are set by the database when the insert runs.
		String currentDateTimeString = SQLSelector.getSQLGenerator(aTableInfo.getDBInfo()).getCurrentDateTimeString();

		DelimitedStrings insertColumns = new DelimitedStrings();
		DelimitedStrings values = new DelimitedStrings();
		for (String column : sysCacheProperties)
		{
			insertColumns.add(column);
			// For a table without a tenant column this yields eight columns and a VALUES list with
			// six ? placeholders, where the second and eighth values are the time expression; a
			// tenant table adds pzTenantId and a seventh placeholder.
			if (column.equalsIgnoreCase("pzCreateDateTime") || column.equalsIgnoreCase("pxCommitDateTime"))
				values.add(currentDateTimeString);
			else
				values.add( "?");
		}
		if (aTableInfo.hasTenantId())
		{
			insertColumns.add("pzTenantId");
			values.add("?");
		}

		StringBuilder insertStmt = new StringBuilder("INSERT INTO ");
		insertStmt.append(aTableInfo.getName().getFullyQualifiedTableName());
		insertStmt.append(" (");
		
		insertStmt.append(insertColumns).
		append(") VALUES(").
		append(values).
		append(")");	

		return insertStmt.toString();
	}

	/**
	 * Calculates pzParameters field based on given data
	 * 
	 * @param instancePage Instance of data type class.
	 * @param isDelete Indicates whether or not the instance has been deleted
	 * @param isInstanceLockedByPresent Indicates whether or not the instance class has pxInstanceLockedBy property
	 * @return The calculated pzParameters field
	 */
	private static String calculatePzParameters( ClipboardPage instancePage, boolean isDelete, boolean isInstanceLockedByPresent ) 
	{
		// Example: saving a non-data instance whose pyRuleSet is MyRules, on a class whose
		// pxInstanceLockedBy holds op1, gives "false&pyRuleSet=MyRules&pxInstanceLockedBy=op1";
		// deleting the same instance gives "true&pyRuleSet=MyRules".
		StringBuilder pzParameters = new StringBuilder(); 

		if (isDelete)
		{
			pzParameters.append("true&");
		}
		else
		{
			pzParameters.append("false&");
		}
		pzParameters.append("pyRuleSet=");

		// Data instances keep their rule set in pyRuleSetName; other instances keep it in
		// pyRuleSet.
		if (isDataInstance(instancePage.getClassName()))
		{
			pzParameters.append( instancePage.getString("pyRuleSetName") );
		}
		else
		{
			pzParameters.append( instancePage.getString("pyRuleSet") );
		}

		if ( (!isDelete) && (isInstanceLockedByPresent) )
		{
			pzParameters.append( "&pxInstanceLockedBy=" ).
			append( instancePage.getString("pxInstanceLockedBy") );  					 
		}

		return pzParameters.toString();	
	}

	/**
	 * Builds an INSERT ... SELECT statement that adds updates cache entries for the rows matched by the given
	 * FROM/WHERE clause; for data instances the rows are limited to the known data classes.
	 * 
	 * @param aThread
	 * @param fromWhereCommonQuery
	 * @param aDbInfo
	 * @param aTableHasTenantId
	 * @param isData		 
	 * @return
	 * @throws DatabaseException
	 */
	static String getSysUpdatesInsertQueryWithSelect(final IPRThread aThread, final StringBuilder fromWhereCommonQuery, final DatabaseInformation aDbInfo,
					boolean aTableHasTenantId, boolean isData) throws DatabaseException
	{
		//  Insert for pegaSysCache native query
		ClassDefinition upCache = (ClassDefinitionImpl) DataProviderBridge.get().getClass("System-Updates-Cache");
		
		// The INSERT column list and the SELECT list must match in order and count; both follow
		// sysCacheProperties and use the same tenant flag.
		StringBuilder sysCacheQuery = getInsertQueryWithoutValuesPartForSysCache(upCache.getTable().getFullyQualifiedTableName(), aTableHasTenantId);

		sysCacheQuery.append(getSelectQueryForValuesPart(aDbInfo, aThread, aTableHasTenantId, isData));

		// The caller's FROM/WHERE text is appended as given; for data instances it must end in a
		// condition, because an AND clause is appended directly after it.
		sysCacheQuery.append(fromWhereCommonQuery);

		if (isData)
		{
			// Class names are added as single-quoted literals, so the filter keeps only rows whose
			// pxObjClass is exactly one of dataClasses.
			sysCacheQuery.append(" AND pxObjClass IN (");
			DelimitedStrings classNames = new DelimitedStrings();
			for(String s : dataClasses)
				classNames.addSingleQuoted(s);
			sysCacheQuery.append(classNames)
			.append(")");

		}
		return sysCacheQuery.toString();
	}
	
	/**
	 * Returns the INSERT clause with the column list of PegaSysCache
	 * 
	 * @param fullyQualifiedTableName
	 * @param hasTenantId
	 * @return
	 */
	private static StringBuilder getInsertQueryWithoutValuesPartForSysCache(final String fullyQualifiedTableName, boolean hasTenantId )
	{
		DelimitedStrings insertColumns = new DelimitedStrings();
		for (String column : sysCacheProperties)
		{
			insertColumns.add(column);
		}
		if (hasTenantId)
		{
			insertColumns.add("pzTenantId");			
		}

		StringBuilder insertStmt = new StringBuilder("INSERT INTO ");
		insertStmt.append(fullyQualifiedTableName);
		insertStmt.append(" (")
		.append(insertColumns);
		insertStmt.append(")");

		return insertStmt;
	}

	/**
	 * returns the Select Query for the Values Part of SysCache PegaSysCache
	 * 
	 * @param aDbInfo
	 * @param aThread
	 * @param hasTenantId
	 * @param isData
	 * @return
	 */
	private static String getSelectQueryForValuesPart(DatabaseInformation aDbInfo, IPRThread aThread, boolean hasTenantId, boolean isData)
	{
		// Node ID and system name are embedded as quoted literals, so the generated SQL is
		// specific to the node that builds it.
		ClipboardPage pProcess = aThread.getNodePage();
		String nodeID = pProcess.getString("pxSystemNodeID");
		String sSystemName = pProcess.getString("pxSystemName");
		
		// database type 1 concatenates strings with "+"
		String appendChar = "||";
		// Database type 1 uses + for string concatenation; every other type uses the SQL ||
		// operator.
		if (aDbInfo.getDatabaseType() == 1)
			appendChar = "+";
		
		String currentDateTimeString = SQLSelector.getSQLGenerator((DatabaseInformationImpl) aDbInfo).getCurrentDateTimeString();
		DelimitedStrings selectColumns = new DelimitedStrings();
		selectColumns.add("'Cache'");
		selectColumns.add(currentDateTimeString);
		selectColumns.addSingleQuoted(nodeID);
		selectColumns.addSingleQuoted(sSystemName);
		selectColumns.add("pxObjClass");
		selectColumns.add("pzInsKey");
		
		// Builds pzParameters in SQL from 'true', '&pyRuleSet=' and the rule set column, giving
		// for example true&pyRuleSet=MyRules for each selected row; no pxInstanceLockedBy part is
		// added here.
		selectColumns.add("'true'", appendChar, "'&pyRuleSet='",appendChar, ((isData) ? "pyRuleSetName" : "pyRuleSet"));
		
		selectColumns.add(currentDateTimeString);
		if (hasTenantId)		
		{
			// Unlike the single-row path, the tenant ID is copied from each source row's
			// pzTenantId column rather than taken from the requestor.
			selectColumns.add("pzTenantId");			
		}

		StringBuilder sysCacheQuery = new StringBuilder(" SELECT ");
		sysCacheQuery.append(selectColumns);
		return sysCacheQuery.toString();
	}
	

}
