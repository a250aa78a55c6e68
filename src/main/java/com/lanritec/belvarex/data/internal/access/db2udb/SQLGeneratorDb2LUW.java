/*
 * Provides the DB2 for Linux, Unix and Windows variant of the SQL generator by overriding three
 * hooks of SQLGeneratorDb2. getIndexInfo reads the SYSIBM catalog into a list of IndexInfo
 * entries, one per index column. getQueryForForeignKeyDependencies returns a two-parameter query
 * for tables linked to a given table by foreign keys in either direction. getDataUniqueID obtains
 * a unique ID through the sppc_data_uniqueid stored procedure and turns an error text returned by
 * it into an SQLException.
 */
package com.lanritec.belvarex.data.internal.access.db2udb;

import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.access.IndexInfo;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class SQLGeneratorDb2LUW extends SQLGeneratorDb2
{
	private static final String VERSION = ModuleVersion.register("$Id: SQLGeneratorDb2LUW.java 194185 2016-05-24 10:00:32Z devuser $");

	protected static final LogHelper oLog = new LogHelper(SQLGeneratorDb2LUW.class);

	public SQLGeneratorDb2LUW(DatabaseInformationImpl aDBInfo)
	{
		super(aDBInfo);
	}

	/**
	 * return a description of all indexes on a table
	 * @param aCon database connection
	 * @param aCatalogName catalog name
	 * @param aSchemaName schema name
	 * @param aTableName table name
	 * @return a list of column-ordered index keys
	 */
	@Override
	protected List<IndexInfo> getIndexInfo(DatabaseConnectionImpl aCon, String aCatalogName, String aSchemaName, String aTableName)
	{
		StringBuilder sql = StringBuilderFactory.acquire();
		// COALESCE prefers TEXT over COLNAME, so for an expression-based index the expression text
		// becomes the column name and is handed to isExpressionBasedIndex.
		sql.append("Select COALESCE(SYSIBM.SYSINDEXCOLUSE.TEXT, SYSIBM.SYSINDEXCOLUSE.COLNAME) as \"COL_EXPRESSION\",");
		sql.append("SYSIBM.SYSINDEXCOLUSE.INDNAME as \"INDEX_NAME\", ");
		sql.append("SYSIBM.SYSINDEXCOLUSE.COLORDER as \"COL_ORDER\", ");
		sql.append("SYSIBM.SYSINDEXCOLUSE.COLSEQ as \"COL_SEQ\", ");
		sql.append("SYSIBM.SYSINDEXES.UNIQUERULE as \"IS_UNIQUE\" ");
		sql.append("FROM SYSIBM.SYSINDEXCOLUSE INNER join SYSIBM.SYSINDEXES ON ");
		sql.append("SYSIBM.SYSINDEXCOLUSE.INDNAME = SYSIBM.SYSINDEXES.NAME ");
		// The join matches the index schema as well as the index name, so same-named indexes in
		// other schemas are not joined.
		sql.append("AND SYSIBM.SYSINDEXCOLUSE.INDSCHEMA = SYSIBM.SYSINDEXES.CREATOR ");
		// Table and schema are embedded as literals with quotes doubled; a null value is appended
		// as the text null inside the quotes.
		sql.append("Where SYSIBM.SYSINDEXES.TBNAME = '").append(escapeLiteral(aTableName)).append("' ");
		// Sorting by index name, then column sequence, keeps each index's columns together and in
		// key order.
		sql.append("AND SYSIBM.SYSINDEXCOLUSE.INDSCHEMA = '").append(escapeLiteral(aSchemaName)).append("' ORDER BY SYSIBM.SYSINDEXCOLUSE.INDNAME,SYSIBM.SYSINDEXCOLUSE.COLSEQ ");
		ArrayList<IndexInfo> iiList = new ArrayList<IndexInfo>();
		Statement statement = null;
		ResultSet rsIndexes = null;
		String sqlString = StringBuilderFactory.exchangeForString(sql);
		try
		{
			statement = createStatement(aCon);
			// Without a statement nothing runs and an empty list is returned.
			if(statement != null)
			{
				rsIndexes = statement.executeQuery(sqlString);
				if (rsIndexes != null)
				{
					while (rsIndexes.next())
					{
						String indexName = rsIndexes.getString("INDEX_NAME");
						String colName = rsIndexes.getString("COL_EXPRESSION");
						//Changing the column order to single letter.
						String order = rsIndexes.getString("COL_ORDER").startsWith("A")? "A" : "D";
						int ordinalPos = rsIndexes.getInt("COL_SEQ");
						// A UNIQUERULE beginning with D marks duplicates as allowed, so the index
						// is not unique; any other rule counts as unique.
						boolean isUnique = !rsIndexes.getString("IS_UNIQUE").startsWith("D");
						iiList.add(new IndexInfo(indexName, colName, order, ordinalPos, isUnique, isExpressionBasedIndex(colName)));
					}
				}
			}
		}
		catch(SQLException ex)
		{
			// The error is logged, not rethrown, so the caller gets the rows read before the
			// failure, possibly none.
			oLog.error("Unable to execute " + sqlString, ex);
		}
		finally
		{
			// Result set and statement are closed in separate try blocks, so a failure closing the
			// result set still lets the statement close.
			try
			{
				if (rsIndexes != null)
					rsIndexes.close();
			}
			catch(SQLException e)
			{
				oLog.error("Unable to close ResultSet for " + sqlString, e);
			}
			finally
			{
				rsIndexes = null;
			}
			try
			{
				if (statement != null)
					statement.close();
			}
			catch(SQLException e)
			{
				oLog.error("Unable to close Statement for " + sqlString, e);
			}
			finally
			{
				statement = null;
			}
		}
		return iiList;
	}

	/**
	 * Doubles single quotes so the value can be embedded in a SQL string literal.
	 */
	private static String escapeLiteral(String aValue)
	{
		// A name such as O'Brien becomes O''Brien.
		return aValue == null ? null : aValue.replace("'", "''");
	}

        @Override
	public String getQueryForForeignKeyDependencies()
	{
		// The first placeholder binds the schema, the second the table. The first branch lists
		// tables this table references; the second lists tables referencing it. UNION drops
		// duplicate pairs.
		return "WITH table_info AS (" +
		"SELECT CAST(? AS VARCHAR(128)) AS schema_name, CAST(? AS VARCHAR(128)) AS table_name " +
		"FROM SYSIBM.SYSDUMMY1" +
		") " +
		"SELECT  R.reftabschema, R.reftabname FROM syscat.references R, table_info " +
		"WHERE R.tabschema = table_info.schema_name AND R.tabname = table_info.table_name " +
		"UNION " +
		"SELECT R.tabschema, R.tabname FROM syscat.references R, table_info " +
		"WHERE R.reftabschema = table_info.schema_name AND R.reftabname = table_info.table_name";
	}

	@Override
	public String getDataUniqueID(DatabaseImpl aDB , DatabaseConnectionImpl aConn, String aPrefix, String aPyOrganization,String aSuffix, String aTenantID)
			throws SQLException, BadClassDefinitionException, ConfigurationException, DatabaseException
	{
		String aResult = "";
		// When the tenant ID is blank, only three input parameters are passed to the procedure.
		boolean isTenantIDPresent = !(StringUtils.isBlank(aTenantID));
		// A configured custom procedure only causes a warning; the fixed procedure name is always
		// used.
		if(aDB.getCustomUniqueIdProcedure() != null && !aDB.getCustomUniqueIdProcedure().isEmpty()){
			oLog.warn("Custom stored procedure specified on non-Postgres platform. Ignoring");
		}
		String storedProc = "sppc_data_uniqueid";

		String className = "Data-UniqueID";
		List inparams = new ArrayList();
		List outparams = new ArrayList();
		inparams.add(aPrefix);
		inparams.add(aPyOrganization);
		inparams.add(aSuffix);
		// One empty string reserves the single output parameter.
		outparams.add("");
		if (isTenantIDPresent)
			inparams.add(aTenantID);
		if (oLog.isDebugEnabled())
		{
			oLog.debug("Starting getDataUniqueID(\"" + aPyOrganization +
					"\", \"" + aPrefix + "\", \"" + aSuffix + "\", \"" + aTenantID + "\")");
		}

		ArrayList<String> spResults = (ArrayList<String>) aDB.callStoredProc(storedProc, className, inparams, outparams, true);
		// The first result is the ID; a value starting with "DB2 EXCEPTION" is error text from the
		// procedure rather than an ID.
		aResult = spResults.get(0);

		if (aResult.startsWith("DB2 EXCEPTION"))
		{
			StringBuilder errorMsg = new StringBuilder("Stored procedure failed to create a unique id due to a database error: ");
			errorMsg.append(aResult);

			if (oLog.isDebugEnabled())
				throw new SQLException(errorMsg.toString());
			else
				throw new SQLException(errorMsg.toString());
		}

		oLog.info("Get Data Unique ID Called: " + aResult);

		return aResult;
	}
}
