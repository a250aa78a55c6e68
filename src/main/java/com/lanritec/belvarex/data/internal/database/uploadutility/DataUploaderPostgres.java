/*
 * Bulk-loads a delimited file into a PostgreSQL table and exports query results to CSV, both
 * through the driver's COPY API. upload takes a per-class lock, resolves schema, table and
 * database, and in one transaction builds a replacement table, loads it, copies the source's
 * constraints and non-unique indexes onto it under "_1" names, then swaps it in for the source and
 * renames those objects back. Foreign keys in other tables that point at the source are dropped
 * before the swap and re-added after it. Merge mode also loads the file into a staging table so
 * that the clone's rows with matching keys are deleted first. The download methods wrap a COPY TO
 * STDOUT in PerformanceProcessor preprocessing and postprocessing. The only state the methods
 * share is the logger; everything else is passed as arguments, and the step order inside the two
 * upload methods is what keeps every DDL statement valid.
 */
package com.lanritec.belvarex.data.internal.database.uploadutility;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.access.PerformanceProcessor;
import com.lanritec.belvarex.data.internal.access.PerformanceQueries;
import com.lanritec.belvarex.data.internal.access.SQLGenerator;
import com.lanritec.belvarex.data.internal.access.SQLSelector;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationMapImpl;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.database.LockManager;
import com.lanritec.belvarex.pub.database.PerformanceSettings;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.FileReader;
import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

public class DataUploaderPostgres implements UploadData {

	private static final String VERSION = ModuleVersion.register("$Id: DataUploaderPostgres.java 199574 2016-06-22 05:18:02Z jsample $");
	/**
	 * These four messages are used only by rollback, which picks the upload or download pair from
	 * its isUpload flag.
	 */
	private static final String downloadErrorMsg = "download failed with sql exception, so rollback the transaction.";
	private static final String uploadErrorMsg = "upload failed with sql exception, so rollback the transaction.";
	private static final String uploadRollbackErrorMsg = "Failed to rollback while uploading data ";
	private static final String downloadRollbackErrorMsg = "Failed to rollback while downloading data ";

	/**
	 * Output from this logger is labelled with the DataUploader class name, not this class's name.
	 */
	private final LogHelper oLog      = new LogHelper(DataUploader.class.getSimpleName());

	/**
	 * Each ConstraintsData moves onto newTable and takes a "_1" name, while its original name and
	 * table are kept for alterConstraintsName. Call it once per list, because a second call would
	 * overwrite the saved original names.
	 */
	private void replaceTableNameInConstraint(List<ConstraintsData> constraints, String newTable)
	{
		for(ConstraintsData cd:constraints)
		{
			cd.replaceTable(newTable);
		}
		oLog.debug("Replaced table name[-"+newTable + "-]in constraints.");
	}

	/**
	 * Each IndexData takes a "_1" name, and its CREATE INDEX text is rewritten to target newTable.
	 * The original name is kept so that alterIndexName can restore it.
	 */
	private void replaceTableNameInIndex(List<IndexData> indexes, String newTable)
	{
		for(IndexData id:indexes)
		{
			id.replaceTable(newTable);
		}
		oLog.debug("Replaced table name[-" + newTable + "-]in indexes.");
	}

	/**
	 * "like ... including defaults" copies column definitions, NOT NULL and defaults but no
	 * constraints or indexes. With aIncludeData true the rows are then copied with an insert.
	 * Either way the callers re-add constraints and indexes afterwards.
	 */
	private void createTable(DatabaseConnection aConn, String aSchema, String aFromTable, String aToTable, Boolean aIncludeData) throws ClassNotFoundException, SQLException
	{
	    String createTableQuery = "";
	    String fromTable;
	    String toTable;


	    DatabasePreparedStatement ps = null;
		try
		{
			fromTable = aSchema + "." + aFromTable;
			toTable   = aSchema + "." + aToTable;

			createTableQuery = "create table "+ toTable +" ( like "+ fromTable +" including defaults)";
			ps = aConn.prepareStatement(createTableQuery, null, "CREATE TABLE", toTable);
	        ps.execute();
			if(aIncludeData)
			{
				// The first statement is closed before the variable is reused, so the finally
				// block only has to close whichever statement is current.
				ps.close();
				ps = null;
				ps = aConn.prepareStatement("insert into "+ toTable +" select * from "+ fromTable, null, "INSERT", toTable);
				ps.execute();
			}

		}
		finally
		{
		    if(ps !=null)
		    {
		        ps.close();
		    }
		}
		oLog.debug("Staging table ["+aToTable +"] created !!");
	}


	/**
	 * The target table must already exist, because createTable makes it. COPY appends the file's
	 * rows to whatever the table already holds, which is how append and merge keep their existing
	 * rows.
	 */
	private void copyDataToStaging(DatabaseConnectionImpl aConn, String aSchema, String aStagingTableName, String aUploadFile, String aDelimiter, String aFileFormat) throws ClassNotFoundException, SQLException, IOException
	{
		FileReader fileReader = null;
		try
		{
			CopyManager copyManager = getcopyManager(aConn);
			fileReader = new FileReader(aUploadFile);
			// aFileFormat is appended verbatim as further COPY options after the quoted delimiter.
			// Only the delimiter is escaped.
			String sql = "COPY " + aSchema + "." + aStagingTableName + " FROM STDIN DELIMITER " + quoteLiteral(aDelimiter) + " "+ aFileFormat;
			copyManager.copyIn(sql, fileReader);
		}
		finally
		{
		    if (fileReader != null)
			{
				fileReader.close();
			}
		}
		oLog.debug("Successfully uploaded data into staging table.");
	}

	/**
	 * Builds a PostgreSQL escape-string literal. Backslashes and single quotes are doubled, so "|"
	 * gives E'|', a single quote gives E'''', and a lone backslash gives E'\\', which the server
	 * reads as one backslash. null is treated as the empty string and gives E''.
	 */
	private String quoteLiteral(String aValue)
	{
		String value = aValue == null ? "" : aValue;
		return "E'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
	}

	/**
	 * Swaps the new table in under the source's name. It runs inside the caller's transaction, so
	 * a failure here rolls back to the original table.
	 */
	private void dropSourceAndRenameNewTable(DatabaseConnection aConn, String aSchema, String aTableName, String aNewTableName) throws ClassNotFoundException, SQLException
	{
	    String dropSql;
	    String alterSql;
	    DatabasePreparedStatement dropPS = null;
	    DatabasePreparedStatement alterPS = null;
		try
		{
			// This must run before the drop. Dropping a table also drops the sequences it owns,
			// and the copied nextval defaults on the new table still use those sequences.
			moveOwnedSequences(aConn, aSchema, aTableName, aNewTableName);
			dropSql = "drop table "+aSchema+"."+aTableName;
			dropPS = aConn.prepareStatement(dropSql, null, "DROP TABLE", aTableName);
			dropPS.execute();

			// Once this runs, the new table is known by the source's name. alterConstraintsName
			// relies on that when it addresses getOldTableName().
			alterSql = "alter table "+aSchema+"."+aNewTableName+" rename to "+aTableName;
			alterPS = aConn.prepareStatement(alterSql, null, "ALTER TABLE", aTableName);
			alterPS.execute();
		}
		finally
		{
		    if(dropPS != null)
		    {
		        dropPS.close();
		    }
		    if(alterPS != null)
		    {
		        alterPS.close();
		    }
		}
		oLog.debug("Dropped source table and renamed staging to source table.");
	}

	/**
	 * Finds sequences tied to a column of aFromTable by an automatic dependency, which is how
	 * serial and OWNED BY columns are recorded. It then re-points each one to the column of the
	 * same name in aToTable.
	 */
	private void moveOwnedSequences(DatabaseConnection aConn, String aSchema, String aFromTable, String aToTable) throws SQLException
	{
		// The query returns, for each owned sequence, its regclass text name and the quoted name
		// of the column it belongs to. The "?" is bound to "schema.table" and cast to regclass on
		// the server.
		String sql = "select d.objid::regclass::text, quote_ident(a.attname) from pg_depend d "+
		             " join pg_class s on s.oid = d.objid and s.relkind = 'S' "+
		             " join pg_attribute a on a.attrelid = d.refobjid and a.attnum = d.refobjsubid "+
		             " where d.classid = 'pg_class'::regclass and d.refclassid = 'pg_class'::regclass "+
		             " and d.deptype = 'a' and d.refobjid = ?::regclass";
		List<String> alters = new ArrayList<String>();
		DatabasePreparedStatement ps = null;
		DatabaseResultSetAPI rs = null;
		try
		{
			ps = aConn.prepareStatement(sql, null, DatabasePreparedStatementImpl.sSQLSelect, aFromTable);
			ps.setString(1, aSchema+"."+aFromTable);
			rs = ps.executeQuery();
			while(rs.next())
			{
				// The ALTER statements are only collected here. They run after the query's result
				// set and statement have been closed, so no two statements are open on the
				// connection at once.
				alters.add("alter sequence "+rs.getString(1)+" owned by "+aSchema+"."+aToTable+"."+rs.getString(2));
			}
		}
		finally
		{
			if(rs != null)
				rs.close();
			if(ps != null)
				ps.close();
		}
		for(String alter:alters)
		{
			DatabasePreparedStatement alterPS = null;
			try
			{
				alterPS = aConn.prepareStatement(alter, null, "ALTER SEQUENCE", aToTable);
				alterPS.execute();
			}
			finally
			{
				if(alterPS != null)
					alterPS.close();
			}
		}
	}

	/**
	 * Issues a plain DROP TABLE with no CASCADE. Merge mode uses it to remove the staging table
	 * before commit.
	 */
	private void dropTable(DatabaseConnection aConn, String aSchema, String aTableName) throws ClassNotFoundException, SQLException
	{
	    String sql;
	    DatabasePreparedStatement ps =null;
		try
		{
			sql = "drop table " + aSchema + "." + aTableName;
			ps = aConn.prepareStatement(sql, null, "DROP TABLE", aTableName);
			ps.execute();
		}
		finally
		{
		    if (ps != null)
			{
				ps.close();
			}
		}
	}

	// Lists the tables whose foreign keys point at the given table.
	private List<String> referencingTable(DatabaseConnection aConn, String aSchema, String aTableName) throws SQLException
	{
        String tableName = aSchema+"."+aTableName;
        List<String> references = new ArrayList<String>();
        // generate_series unrolls the conkey and confkey arrays of every foreign key, which yields
        // one row per column pair. A two-column foreign key therefore lists its table twice. The
        // duplicates do no harm, because foreignReferences only uses the names in an IN list.
        String sql = " select conrelid::regclass  from pg_attribute af, pg_attribute a, "+
                     " (select conrelid,confrelid,conkey[i] as conkey, confkey[i] as confkey "+
                     " from (select conrelid,confrelid,conkey,confkey, "+
                     "           generate_series(1,array_upper(conkey,1)) as i "+
                     "   from pg_constraint where contype = 'f') ss) ss2 "+
                     " where af.attnum = confkey and af.attrelid = confrelid and "+
                     "    a.attnum = conkey and a.attrelid = conrelid   " +
                     "  AND confrelid::regclass = ";

        DatabasePreparedStatement pstatement = null;
        DatabaseResultSetAPI result = null;

        try
        {
            // The schema-qualified name goes into the text as a quoted literal and is cast to
            // regclass, so it resolves to the table's OID.
            sql+="'"+ tableName+"'::regclass";
            pstatement = aConn.prepareStatement(sql, null, DatabasePreparedStatementImpl.sSQLSelect, aTableName);

            result = pstatement.executeQuery();
            while(result.next())
            {
                references.add(result.getString(1));
            }
        }
        finally
        {
            if(result!=null)
                result.close();
            if (pstatement != null)
            {
                pstatement.close();
            }
        }
        return references;
	}

	/**
	 * Builds the placeholder list for an IN clause: 3 gives "?, ?, ?" and 0 gives "".
	 * foreignReferences returns before calling this for an empty list.
	 */
	private String generateQsForIn(int numQs)
	{
	    String items = "";
    	for (int i = 0; i < numQs; i++)
    	{
    		if(i != 0)
    		{
    			items += ", ";
    		}
    		items += "?";
    	}
    	return items;
	}

	/**
	 * Removes foreign keys that other tables hold against the source, so that the source can be
	 * dropped without CASCADE.
	 */
	private void dropConstraints(DatabaseConnection aConn, List<ConstraintsData> aConstraints) throws SQLException
	{
	    String sql;
	    String finalSql;
	    DatabasePreparedStatement ps =null;
		for(ConstraintsData constraintDataObj:aConstraints)
		{
			// The table name is not qualified with a schema here. It resolves through the
			// connection's search path.
			sql = "alter table " +  constraintDataObj.getTableName() + " drop constraint ";
	        finalSql = sql + constraintDataObj.getConstraintName();
	        try
	        {
	            ps = aConn.prepareStatement(finalSql, null, "DROP CONSTRAINT", constraintDataObj.getTableName());
	            ps.execute();
	        }
	        finally
	        {
	            if (ps != null)
	            {
	                ps.close();
	            }
	        }
		}

		oLog.debug("Dropped foreign references to this table.");
	}
	/**
	 * Runs ALTER TABLE ... ADD CONSTRAINT with the stored definition text. If the loaded data
	 * breaks a constraint, this fails, and the caller rolls back the whole upload.
	 */
	private void addConstraints(DatabaseConnection aConn, String aSchema, List<ConstraintsData> aConstraints) throws SQLException
	{
	    String sql;
	    String finalSql;
	    DatabasePreparedStatement ps = null;
		for(ConstraintsData constraintDataObj:aConstraints)
		{
			// The schema comes from the aSchema argument and not from the schema stored on each
			// constraint.
			sql = "alter table " + aSchema + "." + constraintDataObj.getTableName() + " add constraint ";
	        finalSql = sql + constraintDataObj.getConstraintName() + " " + constraintDataObj.getConstraintDef();
	        try
	        {
	            ps = aConn.prepareStatement(finalSql, null, "ADD CONSTRAINT", aSchema + "." + constraintDataObj.getTableName());
	            ps.execute();
            }
            finally
            {
                if (ps != null)
                {
                    ps.close();
                }
            }
		}

		oLog.debug("Re-added constraints in staging table.");
	}

	/**
	 * Restores the original names of the constraints that replaceTable renamed. It must run after
	 * the swap, once the source name is free.
	 */
	private void alterConstraintsName(DatabaseConnection aConn, String aSchema, List<ConstraintsData> aConstraints) throws SQLException
	{
	    String sql;
	    String constraintsOldName;
	    String constraintsName;
	    String oldTableName;
	    String tableName;
	    String finalSql;
	    DatabasePreparedStatement ps = null;
		for(ConstraintsData constraintDataObj:aConstraints)
		{
			constraintsOldName = constraintDataObj.getConstraintNameOld();
			constraintsName = constraintDataObj.getConstraintName();

			oldTableName = constraintDataObj.getOldTableName();
			tableName = constraintDataObj.getTableName();

			// Only entries that went through replaceTable have both old values set and different.
			// Entries from foreignReferences keep their names and are skipped.
			if(constraintsOldName != null && !constraintsOldName.equals(constraintsName) && oldTableName != null && !oldTableName.equals(tableName))
			{
			    // After dropSourceAndRenameNewTable, the new table carries oldTableName, so the
			    // rename targets that name.
			    sql = "alter table "+aSchema+"."+ oldTableName + " rename constraint ";
			    finalSql = sql + constraintsName + " to " + constraintsOldName;
			    try
			    {
    				ps = aConn.prepareStatement(finalSql, null, "ALTER CONSTRAINT NAME", tableName);
    		        ps.execute();
			    }
			    finally
			    {
			        if (ps != null)
                    {
                       ps.close();
			        }
			    }
			}
		}
	}
	/**
	 * Restores the original index names after the source table and its indexes are gone. Entries
	 * that were never renamed are skipped.
	 */
	private void alterIndexName(DatabaseConnection aConn, String aSchema, List<IndexData> aIndexes) throws SQLException
	{
	    String sql;
	    String indexOldName;
	    String indexName;
	    DatabasePreparedStatement ps = null;
		for(IndexData aIndex:aIndexes)
		{
			indexOldName = aIndex.getOldIndexName();
			indexName = aIndex.getIndexName();
			if(indexOldName != null && !indexOldName.equals(indexName))
			{
			    // PostgreSQL creates an index in its table's schema, so the "_1" index is found as
			    // aSchema.indexName.
			    sql = "alter index " + aSchema + "." +indexName + " rename to " + indexOldName;
			    try
			    {
			        ps = aConn.prepareStatement(sql, null, "ALTER INDEX NAME", null);
			        ps.execute();
			    }
			    finally
			    {
			        if (ps != null)
			        {
			            ps.close();
			        }
			    }
			}
		}
	}
	/**
	 * Fetches the definitions of foreign keys in aReferenceTables that point at aSourceTable, for
	 * tables in aSchema. Each row gives the referencing table and the constraint text, so the key
	 * can be dropped and later re-added exactly.
	 */
	private List<ConstraintsData> foreignReferences(DatabaseConnection aConn, String aSchema,
													List<String> aReferenceTables, String aSourceTable)
													throws SQLException
	{
		List<ConstraintsData> constraintDataObjs = new ArrayList<ConstraintsData>();
		// With no referencing tables there is nothing to drop or re-add, and this also avoids
		// building an empty IN clause.
		if(aReferenceTables.isEmpty())
			return constraintDataObjs;

		String schemaName;
        String tableName;
        String constraintName;
        String constraintDef;
		// One placeholder per referencing table. Example: two tables give "?, ?", and the schema
		// then binds at index 3.
		String q4in = generateQsForIn(aReferenceTables.size());
		String query = " SELECT distinct ns.nspname as schemaname, t.relname as tablename, cons.conname as constraint_name, "+
			            " pg_get_constraintdef(cons.oid) as constraint_def "+
			            " FROM pg_class t  JOIN pg_constraint cons ON t.oid = cons.conrelid "+
			            " JOIN pg_class cons_cls ON cons.conrelid = cons_cls.oid  "+
			            " JOIN pg_namespace ns ON t.relnamespace = ns.oid  "+
			            " WHERE  cons.contype = 'f' "+
			            "  and t.relname in ( "+q4in+") "+
			            " and cons.confrelid::regclass = '"+ aSourceTable + "'::regclass "+
			            " AND ns.nspname = ?";

		DatabasePreparedStatement pstatement = null;
        DatabaseResultSetAPI result = null;
        int i;
        try
        {
            pstatement = aConn.prepareStatement(query, null, DatabasePreparedStatementImpl.sSQLSelect, aSourceTable);
            i=1;
            for(String item: aReferenceTables)
            {
                pstatement.setString(i++,item);
            }
            // The schema parameter comes last because its "?" follows the IN list in the query.
            pstatement.setString(i++,aSchema);
            result = pstatement.executeQuery();
            while(result.next())
            {
                schemaName = result.getString("schemaname");
                tableName  = result.getString("tablename");
                constraintName = result.getString("constraint_name");
                constraintDef  = result.getString("constraint_def");

                ConstraintsData constraintData = new ConstraintsData();
                constraintData.setSchemaName(schemaName);
                constraintData.setTableName(tableName);
                constraintData.setConstraintName(constraintName);
                constraintData.setConstraintDef(constraintDef);
                constraintDataObjs.add(constraintData);
            }
        }
        finally
        {
            if(result!=null)
                result.close();
            if (pstatement != null)
            {
                pstatement.close();
            }
        }
        oLog.debug("Fetched the foreign references to this table.");
        return constraintDataObjs;
	}

	/**
	 * Reads every constraint on the source table in aSchema, with no contype filter. Primary keys,
	 * unique keys, checks and the table's own foreign keys are all re-created on the new table.
	 */
	private List<ConstraintsData> getConstraints(DatabaseConnection aConn, String aSchema, String aSourceTable) throws SQLException
	{
		List<ConstraintsData> constraintDataObjs = new ArrayList<ConstraintsData>();
		String schemaName;
        String tableName;
        String constraintName;
        String constraintDef;

        // Names are compared exactly against the pg_class and pg_namespace entries. That is why
        // getTableInfo lowercases them.
        String sqlQueryString = "SELECT distinct ns.nspname as schemaname, t.relname as tablename, cons.conname as constraint_name, "+
		                        "pg_get_constraintdef(cons.oid) as constraint_def,cons.contype as constraint_type FROM pg_class t   "+
		                        " JOIN pg_constraint cons ON t.oid = cons.conrelid "+
		                        "JOIN pg_class cons_cls ON cons.conrelid = cons_cls.oid   "+
		                        " JOIN pg_namespace ns ON t.relnamespace = ns.oid	     "+
		                        "WHERE t.relname = '"+aSourceTable+"'"+
		                        "	    AND ns.nspname = '"+aSchema+"'";
		DatabasePreparedStatement pstatement = null;
        DatabaseResultSetAPI rs = null;
        try
        {
            pstatement = aConn.prepareStatement(sqlQueryString, null, DatabasePreparedStatementImpl.sSQLSelect, aSourceTable);
            rs = pstatement.executeQuery();
            while(rs.next())
            {
                ConstraintsData constraintData = new ConstraintsData();

                schemaName = rs.getString("schemaname");
                tableName = rs.getString("tablename");
                constraintName = rs.getString("constraint_name");
                constraintDef = rs.getString("constraint_def");

                constraintData.setSchemaName(schemaName);
                constraintData.setTableName(tableName);
                constraintData.setConstraintName(constraintName);
                constraintData.setConstraintDef(constraintDef);

                constraintDataObjs.add(constraintData);
            }
        }
        finally
        {
            if (rs != null)
            {
                rs.close();
            }
            if (pstatement != null)
            {
                pstatement.close();
            }
        }
        oLog.debug("Fetched constraints from table - "+aSourceTable);
        return constraintDataObjs;
	}

	/**
	 * Runs each stored CREATE INDEX text as written. The text has already been rewritten by
	 * replaceTableNameInIndex to name the new table and the "_1" index.
	 */
	private void recreateIndexes(DatabaseConnection aConn, List<IndexData> aIndexDataObjs) throws SQLException
	{
		for(IndexData indexData:aIndexDataObjs)
		{
		    DatabasePreparedStatement ps = null;
			try
			{
			    ps = aConn.prepareStatement(indexData.getIndexDef(), null, "CREATE INDEX", null);
			    ps.execute();

			}
			finally
			{
			    if (ps != null)
			    {
			        ps.close();
			    }
			}

		}
		oLog.debug("Re-added indexes in staging table.");
	}

	/**
	 * Deletes from aDstTable every row whose key columns match a row in aSrcTable. It builds a
	 * temporary index on those columns first and drops it afterwards. aPrimaryKeys must be
	 * non-empty for the generated SQL to parse.
	 */
	private void deleteUpdateRows(DatabaseConnection aCon,String aSchema,String aSrcTable, String aDstTable, List<String> aPrimaryKeys) throws SQLException
	{
	    DatabasePreparedStatement deleteStmt = null;
        DatabasePreparedStatement indexStmt = null;
        DatabasePreparedStatement dropStmt =  null;
		try
		{
		    String srcTable = aSchema+"."+aSrcTable;
		    String dstTable = aSchema+"."+aDstTable;
		    String indexName = aDstTable+"_idx";

		    // Example: the keys [id, region] on clone c give "CREATE INDEX c_idx ON s.c (
		    // id,region)".
		    String indexQuery = "CREATE INDEX "+ indexName+"  ON " +dstTable+ " ( " +commaSep(aPrimaryKeys)+")";
		    indexStmt = aCon.prepareStatement(indexQuery, null, "CREATE INDEX", dstTable);
			indexStmt.executeUpdate();

			// This compares row values. With keys [id, region] it becomes "delete from s.c where
			// (id,region) in ( select id,region from s.stg)".
			String sql = "delete from "+ dstTable
						+ " where ("+ commaSep(aPrimaryKeys)+ ") in ( select "
						+ commaSep(aPrimaryKeys) + " from " + srcTable + ")";
			deleteStmt = aCon.prepareStatement(sql, null, DatabasePreparedStatementImpl.sSQLDelete, dstTable);
			int cnt = deleteStmt.executeUpdate();

            if (oLog.isDebugEnabled())
                oLog.debug("No of rows deleted - " + cnt);

			long queryStart = System.currentTimeMillis();

			if(oLog.isDebugEnabled())
				oLog.debug("Total time to merge:: " +  (System.currentTimeMillis()-queryStart));

			// The helper index is dropped before the clone's real indexes are created, so it does
			// not become part of the final table.
			String delIndexQuery = "drop index "+ aSchema+"."+indexName;
			dropStmt = aCon.prepareStatement(delIndexQuery, null, "DROP INDEX", null);
			dropStmt.executeUpdate();
		}
		finally
		{
		    if(dropStmt != null)
		    {
		        dropStmt.close();
		    }
		    if (deleteStmt != null)
		    {
		        deleteStmt.close();
		    }
		    if(indexStmt != null)
		    {
		        indexStmt.close();
		    }
		}
		oLog.debug("Deleted common rows in clone table.");
	}

	/**
	 * Joins the items with commas and no spaces: [id, region] gives "id,region", and an empty list
	 * gives "".
	 */
	private String commaSep(List<String> primaryKeys)
	{
	    StringBuilder sb = new StringBuilder();
	    for(int i=0;i<primaryKeys.size();i++)
	    {
	        sb.append(primaryKeys.get(i));
	        if(i < primaryKeys.size()-1)
	            sb.append(",");
	    }
	    return sb.toString();
	}

	/**
	 * Reads the names and CREATE INDEX definitions of the source table's indexes in aSchema.
	 */
	private List<IndexData> getIndex(DatabaseConnection aConn, String aSchema, String aSourceTable) throws SQLException
	{
		List<IndexData> indexDataObjs = new ArrayList<IndexData>();
		String indexName;
        String indexDef;

        // Unique indexes are left out. The indexes behind primary-key and unique constraints come
        // back when addConstraints re-adds those constraints.
        String sqlQueryString = "SELECT distinct i.relname as index_name, pg_get_indexdef(i.oid) as index_def "+
		                        "  FROM pg_class t   JOIN pg_index d ON t.oid = d.indrelid   "+
		                        "JOIN pg_class i ON d.indexrelid = i.oid AND i.relkind='i'   "+
		                        "JOIN pg_namespace ns ON t.relnamespace = ns.oid "+
		                        " WHERE  d.indisunique = 'f' "+
		                        " and t.relname = '"+aSourceTable+"' "+
		                        " AND ns.nspname = '"+aSchema+"'";
		DatabasePreparedStatement pstatement = null;
        DatabaseResultSetAPI rs = null;
        try
        {
            pstatement = aConn.prepareStatement(sqlQueryString, null, null, aSourceTable);
            rs = pstatement.executeQuery();
            while(rs.next())
            {
                IndexData indexData = new IndexData();
                indexName = rs.getString("index_name");
                indexDef = rs.getString("index_def");

                indexData.setIndexName(indexName);
                indexData.setIndexDef(indexDef);
                indexData.setTableName(aSourceTable);

                indexDataObjs.add(indexData);
            }
        }
        finally
        {
            if (rs != null)
            {
                rs.close();
            }
            if (pstatement != null)
            {
                pstatement.close();
            }
        }
        oLog.debug("Fetched indexes from table - "+aSourceTable);
        return indexDataObjs;
	}

	/**
	 * Holds one constraint row from the catalog. Before replaceTable it describes the constraint
	 * as it exists; afterwards it describes the copy on the new table and keeps the original name
	 * and table.
	 */
	static class ConstraintsData
	{
		String tableName;
		String oldTableName;
		String constraintName;
		String constraintNameOld;
		/**
		 * The text returned by pg_get_constraintdef, such as "PRIMARY KEY (id)". It is reused
		 * verbatim after ADD CONSTRAINT.
		 */
		String constraintDef;
		String schemaName;

		public String getSchemaName()
		{
			return schemaName;
		}
		public void setSchemaName(String schemaName)
		{
			this.schemaName = schemaName;
		}
		public String getTableName()
		{
			return tableName;
		}
		public void setTableName(String tableName)
		{
			this.tableName = tableName;
		}
		public String getConstraintName()
		{
			return constraintName;
		}
		public void setConstraintName(String constraintName)
		{
			this.constraintName = constraintName;
		}
		public String getConstraintDef()
		{
			return constraintDef;
		}
		public void setConstraintDef(String constraintDef)
		{
			this.constraintDef = constraintDef;
		}

		public String getConstraintNameOld()
		{
			return constraintNameOld;
		}
		public void setConstraintNameOld(String constraintNameOld)
		{
			this.constraintNameOld = constraintNameOld;
		}

		public String getOldTableName()
		{
			return oldTableName;
		}

		public void setOldTableName(String oldTableName)
		{
			this.oldTableName = oldTableName;
		}
		/**
		 * Example: the name orders_pkey on table orders with newTable orders_s becomes
		 * orders_pkey_1 on orders_s, with orders_pkey and orders saved as the old values.
		 */
		public void replaceTable(String newTable)
		{
			constraintNameOld = constraintName;
			constraintName = constraintName+"_1";

			oldTableName = tableName;
			tableName = newTable;
		}
		@Override
		public String toString()
		{
			return "ConstraintsData [schemaName=" + schemaName
					+ ", tableName=" + tableName + ", constraintName="
					+ constraintName + ", constraintDef=" + constraintDef
					+ "]";
		}
	}

	/**
	 * Holds one index row. replaceTable renames the index and rewrites its definition text, while
	 * tableName stays unchanged.
	 */
	static class IndexData
	{
		String tableName;
		String oldTableName;
		String indexName;
		String oldIndexName;
		String indexDef;

		public String getIndexName()
		{
			return indexName;
		}
		public void setIndexName(String indexName)
		{
			this.indexName = indexName;
		}
		public String getIndexDef()
		{
			return indexDef;
		}
		public void setIndexDef(String indexDef)
		{
			this.indexDef = indexDef;
		}
		public String getTableName()
		{
			return tableName;
		}
		public void setTableName(String tableName)
		{
			this.tableName = tableName;
		}

		public String getOldIndexName()
		{
			return oldIndexName;
		}
		public void setOldIndexName(String oldIndexName)
		{
			this.oldIndexName = oldIndexName;
		}

		@Override
		public String toString()
		{
			return "IndexData [indexName=" + indexName + ", indexDef=" + indexDef + "]";
		}
		/**
		 * Example: idx_a with the definition "CREATE INDEX idx_a ON data.orders USING btree (id)"
		 * and newTable orders_s becomes idx_a_1 with "create index idx_a_1 on data.orders_s using
		 * btree (id)".
		 */
		public void replaceTable(String newTable)
		{
			oldIndexName = indexName;
			indexName = indexName+"_1";
			indexDef  = replaceTableInIndex(indexDef, newTable);
			// String.replace changes every occurrence of the old name in the lowercased
			// definition, not only the one after CREATE INDEX.
			indexDef = indexDef.replace(oldIndexName, indexName);
		}
		/**
		 * Lower-cases the whole definition and rewrites the first "on <schema>.<table>" or "on <table>"
		 * match to point at aTargetTable. Example: "create index idx_a on data.orders using btree
		 * (id)" with target "orders_s" becomes "create index idx_a on data.orders_s using btree
		 * (id)".
		 */
		private String replaceTableInIndex(String aSource, String aTargetTable)
		{
			String source = aSource.toLowerCase();
			// Matches "on" as a word, followed by whitespace and an optional "schema." part and
			// then a name. The schema part is allowed to be empty, so "on orders" also matches.
			String pattern = "\\bon([\\s]+)([\\w]*[.]*)([\\w]*)";
			Pattern p = Pattern.compile(pattern);
			Matcher m = p.matcher(source);
			String newString = source;
			if(m.find())
			{
				newString = source.substring(0, m.start()) + replace(m.group(0),aTargetTable) + source.substring(m.end());
			}

			return newString;
		}

		/**
		 * Receives only the matched fragment, for example "on data.orders", and swaps the name
		 * after "on" for aNewTable while keeping any schema prefix.
		 */
		private String replace(String aSource,String aNewTable)
		{
			int pos = aSource.indexOf("on");
			String z1 = aSource.substring(pos + "on".length());
			z1 = z1.trim();
			// Example: z1 "data.orders" with aNewTable orders_s gives "data.orders_s", and z1
			// "orders" gives "orders_s".
			String z2 = z1.indexOf(".") != -1 ? z1.split("\\.")[0]+"."+aNewTable  : aNewTable;
			return aSource.replace(z1, z2);
		}
	}

	/**
	 * Gets a JDBC connection for the named database from the shared connection manager, tied to
	 * the current thread. It is returned through closeConnection.
	 */
	private DatabaseConnectionImpl getConnection(String aDbName) throws DatabaseException
    {
        JdbcConnectionManager connectionManager = DataProviderBridge.get().getConnectionBroker().getJdbcConnectionManager();
        return  connectionManager.getConnection(aDbName, (IPRThread) ThreadContainer.get(),false,true);
    }
	/**
	 * A null connection is ignored, which covers a failure before getConnection returned.
	 */
	private void closeConnection(DataStoreConnection conn) throws DatabaseException
    {
        if(conn != null)
        {
            try
            {
                // The uploads and the parameterised download turn autocommit off, so it is set
                // back on before the connection returns to the pool. A failure here is only
                // logged, so the connection is still returned.
                conn.setAutoCommit(true);
            }
            catch(SQLException e)
            {
                oLog.error("Failed while setAutoCommit(true)",e);
            }
            JdbcConnectionManager connectionManager = DataProviderBridge.get().getConnectionBroker().getJdbcConnectionManager();
            connectionManager.returnConnection(conn);
        }
    }

	/**
	 * Returns {schema, table, database} for the class's mapped table, each lowercased. Callers
	 * read index 0 as schema, 1 as table and 2 as database. An unknown class throws
	 * PRRuntimeError, and a blank part throws IllegalArgumentException.
	 */
	private String[] getTableInfo(String aClassName) throws DatabaseException
	{
		String [] tableInfo = new String[3];

        EngineClassDefinition.I classDef = PREngineProvider.getData().getClassMap().getDefOrNull(aClassName);
        if(classDef == null)
        {
        	oLog.error( " Invalid class name is provided - " + aClassName);
        	throw new PRRuntimeError(	 " Invalid class name is provided - " + aClassName );
        }
        try
        {
	        DatabaseTable dt = classDef.getTable();
	        String tableName = dt.getTableName();
	        String dbName    = dt.getDBName();
	        String schemaName = dt.getSchemaNameForTable();
	        // When the class mapping sets no schema, the database's default schema is used.
	        if(schemaName == null || schemaName.isEmpty())
	        {
	            if(oLog.isDebugEnabled())
	            {
	                oLog.debug("schema name is not set so finding the default schema.");
	            }
	            DatabaseInformationImpl dbInfo = DatabaseInformationMapImpl.getDBInfoMap().get(dbName, null, null);
	            schemaName = dbInfo.getDefaultSchema();
	        }
	        if(isEmpty(schemaName))
	        {
	            oLog.error("Schema name corresponding to the class is empty !!");
	            throw new IllegalArgumentException("Schema name corresponding to the class is empty !!");
	        }
	        if(isEmpty(tableName))
	        {
	            oLog.error("Table name corresponding to the class is empty !!");
	            throw new IllegalArgumentException("Table name corresponding to the class is empty !!");
	        }
	        if(isEmpty(dbName))
	        {
	            oLog.error("DB name corresponding to the class is empty !!");
	            throw new IllegalArgumentException("DB name corresponding to the class is empty !!");
	        }
	        // Lowercasing matches the folded names that unquoted identifiers get in PostgreSQL,
	        // which the exact-match catalog queries depend on.
	        tableInfo[0] = schemaName.toLowerCase();
			tableInfo[1] = tableName.toLowerCase();
			tableInfo[2] = dbName.toLowerCase();
		}
		catch(DatabaseException e)
		{
			oLog.error("getTableInfo failed with databaseexception - "+e);
			throw e;
		}
		return tableInfo;
	}

	/**
	 * Delegates to SQLGenerator.getIdentifier. Merge mode passes attempt 1 for the staging table
	 * and 2 for the clone, to get two separate names.
	 */
	private String generateTableName(String aSuggestedTableName, int aAttempt)
	{
        return SQLGenerator.getIdentifier(aSuggestedTableName, aAttempt);
	}

	/**
	 * Treats null, empty and whitespace-only strings as empty.
	 */
	private boolean isEmpty(String str)
	{
	    if(str==null || str.trim().isEmpty())
	        return true;
	    else
	        return false;
	}
	
	/**
	 * COPY cannot take bind parameters, so the parameterised query is first materialised into a
	 * temporary table, which is then copied out. The method returns the row count reported by
	 * copyOut.
	 */
	@Override
    public long download(String aFileDownloadLoc, String aFilename,
                         String aDBName, String aDelimeter, String aFileFormat, String aSqlQuery,
                         List<Object> prepValues, String tempTableName) throws DatabaseException
    {
        DatabaseConnectionImpl dbConn = null;
        Writer fileWriter = null;
        String temptable = tempTableName;
        // ON COMMIT DROP makes the temporary table disappear at commit, so it lasts only for this
        // one transaction.
        String tempSQL = "create temp table "+temptable +" ON COMMIT DROP AS " + aSqlQuery;
        PreparedStatement stmt = null;
        Connection conn = null;
        long rowsAffected = 0;
        
        List<PerformanceQueries> pQueriesList = new LinkedList<PerformanceQueries>();
        DatabaseInformationImpl dbInfo = DatabaseInformationMapImpl.getDBInfoMap().get(aDBName, null, null);
        SQLGenerator stmtGenerator  =  SQLSelector.getSQLGenerator(dbInfo);
        
        PerformanceQueries pQueries = stmtGenerator.generatePerformanceQueries(PerformanceSettings.BIX_DOWNLOAD_QUERY.toString());
        if(pQueries != null)
        {
            pQueriesList.add(pQueries);
        }
        try
        {
            dbConn = getConnection(aDBName);
            conn = dbConn.getRawConnection();
            PerformanceProcessor proc = new PerformanceProcessor(dbConn,pQueriesList);
            proc.preprocessing();
            // Autocommit is turned off so that the temporary table survives from its CREATE until
            // the COPY, and is dropped at the commit below.
            dbConn.setAutoCommit(false);


            stmt = conn.prepareStatement(tempSQL);

            if(prepValues != null)
            {
                for(int i =0; i < prepValues.size();i++)
                {
                    // JDBC parameters are 1-based, so list element i binds to parameter i+1.
                    stmt.setObject(i+1, prepValues.get(i));
                }
            }


            stmt.execute();

            CopyManager copyManager = getcopyManager(dbConn);
            // aFilename must contain a '.'. Everything from the first '.' onward is dropped and
            // "csv" is passed separately, so "report.v2.txt" is written as report.csv.
            String filename = aFilename.substring(0, aFilename.indexOf("."));

            fileWriter = PREngineProvider.getExec().getOSFileUtils().writeFile(aFileDownloadLoc, filename, "csv", "", null, false, false);
            // FORCE QUOTE * quotes every non-null value. PostgreSQL accepts it only in CSV format,
            // so aFileFormat is expected to select CSV.
            String sql = "COPY " + temptable + " TO STDOUT WITH  DELIMITER AS " + quoteLiteral(aDelimeter) + " " + aFileFormat + " HEADER  FORCE QUOTE *";

            rowsAffected = copyManager.copyOut(sql, fileWriter);

            proc.postprocessing();

            conn.commit();
        }
        catch(SQLException e)
        {
            // Only SQL failures roll back here. Rollback is skipped when dbConn is still null.
            rollback(dbConn, true);
            oLog.error("Failed to download data- "+e);
            throw new DatabaseException(e, 30, "Failed to download data", null, null);
        }
        catch (IOException e)
        {
            if (oLog.isDebugEnabled())
                oLog.debug("Downlaod failed with sql exception");

            oLog.error("Failed to download data- " + e);
            throw new DatabaseException(e, 30, "Failed to download data", null, null);
        }
        finally
        {
            if (fileWriter != null)
            {
                try
                {
                    fileWriter.close();
                }
                catch (IOException e)
                {
                    oLog.error("Could not close the File Writer", e);
                }
            }
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (SQLException e)
                {
                    oLog.error("Could not close the statement", e);
                }
            }
            // Autocommit is restored before the connection is released, whether the download
            // succeeded or failed.
            if (dbConn != null)
            {
                try
                {
                    dbConn.setAutoCommit(true);
                }
                catch (SQLException e)
                {
                    oLog.error("Could not set autoCommit to true", e);
                }
                closeConnection(dbConn);
            }

        }
        return rowsAffected;
    }

	/**
	 * Without parameters, the query is wrapped directly in COPY ( ... ) TO STDOUT. No temporary
	 * table or explicit transaction is involved.
	 */
	@Override
	public long download(String aFileDownloadLoc, String aFilename,
			String aDBName, String aDelimeter, String aFileFormat, String aSqlQuery) throws DatabaseException
	{
		DatabaseConnectionImpl dbConn = null;
		Writer fileWriter = null;
		long rowsAffected = 0;
		
		List<PerformanceQueries> pQueriesList = new LinkedList<PerformanceQueries>();
		DatabaseInformationImpl dbInfo = DatabaseInformationMapImpl.getDBInfoMap().get(aDBName, null, null);
		SQLGenerator stmtGenerator  =  SQLSelector.getSQLGenerator(dbInfo);
		
		PerformanceQueries pQueries = stmtGenerator.generatePerformanceQueries(PerformanceSettings.BIX_DOWNLOAD_QUERY.toString());
		if(pQueries != null)
        {
            pQueriesList.add(pQueries);
        }
		try
		{
			dbConn = getConnection(aDBName);
			PerformanceProcessor proc = new PerformanceProcessor(dbConn,pQueriesList);
			proc.preprocessing();

			CopyManager copyManager = getcopyManager(dbConn);
			String filename = aFilename.substring(0, aFilename.indexOf('.'));

	        fileWriter = PREngineProvider.getExec().getOSFileUtils().writeFile(aFileDownloadLoc, filename, "csv", "", null, false, false);
			// aSqlQuery is embedded as a subquery, so it must be a single statement that returns
			// rows.
			String sql = "COPY (" + aSqlQuery + ") TO STDOUT WITH  DELIMITER AS " + quoteLiteral(aDelimeter) + " " + aFileFormat + " HEADER  FORCE QUOTE *";


			rowsAffected = copyManager.copyOut(sql, fileWriter);

			proc.postprocessing();
		}
		catch (SQLException e)
		{
			oLog.error("Failed to download data- "+e, e);
			throw new DatabaseException(e, 30, "Failed to download data", null, null);
		}
		catch (IOException e)
		{
			if (oLog.isDebugEnabled())
				oLog.debug("Downlaod failed with sql exception");
			oLog.error("Failed to download data- " + e, e);
			throw new DatabaseException(e, 30, "Failed to download data", null, null);
		}
		finally
		{
            if (fileWriter != null)
            {
                try
                {
                    fileWriter.close();
                }
                catch (IOException e)
                {
                    oLog.error("Could not close the File Writer", e);
                }
			}
			if (dbConn != null)
			{
				closeConnection(dbConn);
			}

		}
		return rowsAffected;
	}

	/**
	 * CopyManager needs the pgjdbc BaseConnection. A pooled or wrapped connection is unwrapped
	 * first, and SQLException is thrown when no BaseConnection can be obtained.
	 */
	private CopyManager getcopyManager(DatabaseConnectionImpl aConn) throws SQLException
	{
		Connection rawConn = aConn.getRawConnection();

		if(rawConn != null)
		{
			// Extra connection logging is controlled by a dynamic system setting and not by the
			// log level.
			if(isBUG438131DebugEnabled())
			{
				oLog.debug("BUG-438131 getcopyManager DB connection."+rawConn);
				oLog.debug("BUG-438131 getcopyManager DB connection toString."+rawConn.toString());
			}
		}

		// unwrap is attempted only when the raw connection is not a BaseConnection and is not
		// null. A null raw connection leads straight to the SQLException below.
		if (!(rawConn instanceof BaseConnection))
		{
			if (oLog.isDebugEnabled())
				oLog.debug("Unwrapping DB connection." + rawConn);
			if (rawConn != null)
			{
				rawConn = rawConn.unwrap(BaseConnection.class);
			}
			if (!(rawConn instanceof BaseConnection))
			{
				throw new SQLException("This data source does not support data upload."+rawConn);
			}
		}

		return new CopyManager((BaseConnection) rawConn);
	}

	/**
	 * Returns true only when the dynamic setting holds exactly "true". Any other value, including
	 * null, gives false.
	 */
	private boolean isBUG438131DebugEnabled()
	{
		return "true".equals(PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-RULES", "BUG438131_DebugEnabled"));
	}

	/**
	 * Serialises uploads per class through the database lock manager. When the lock is not
	 * granted, DatabaseException is thrown without touching any table.
	 */
	@Override
	public void upload(DataUploadFile uploadFileObj, List<String> aPrimaryKeys) throws DatabaseException
	{
        IPRThread aThread = (IPRThread) ThreadContainer.get();
        LockManager lm = aThread.getDatabase().getLockManager();
        // The key is the lowercased class name plus "_dataupload", so two uploads of the same
        // class compete for one lock.
        String lockString = uploadFileObj.getClassName().toLowerCase() + "_dataupload";
        boolean gotLock = false;
        try
        {
            if (oLog.isDebugEnabled())
                oLog.debug("Data uploader acquiring lock " + lockString);
            // A return value of 1 from acquireLock counts as having the lock.
            gotLock = lm.acquireLock(lockString, false, new HashStringMap()) == 1;
            if (!gotLock)
            {
                throw new DatabaseException("An uplaod is currently in progress for this table. Try again later");
            }
            // MERGE needs the key columns to match rows. REPLACE and APPEND share one path that
            // differs only in how the new table is seeded.
            switch (uploadFileObj.getUploadModeType())
            {
                case MERGE:
                    uploadInMergeMode(uploadFileObj.getAbsoluteStagingFile(), uploadFileObj.getClassName(),
                                      uploadFileObj.getDelimiter(), uploadFileObj.getFileFormat(), aPrimaryKeys);
                    break;
                case REPLACE:
                case APPEND:
                    uploadInReplaceOrAppendMode(uploadFileObj.getAbsoluteStagingFile(), uploadFileObj.getClassName(),
                                                uploadFileObj.getDelimiter(), uploadFileObj.getFileFormat(),
                                                uploadFileObj.getUploadModeType());
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported file upload mode");
            }
        }
        finally
        {
            // The lock is released only if it was acquired, so a failed acquisition never unlocks
            // another upload's lock.
            if (gotLock)
            {
                lm.unlock(lockString, false);
                if (oLog.isDebugEnabled())
                    oLog.debug("Data uploader released lock " + lockString);
            }
        }
	}

	/**
	 * Merge keeps the source rows whose keys are absent from the file, replaces rows whose keys
	 * match, and adds new ones. Example: a source with ids {1,2,3} and a file with ids {3,4} ends
	 * as {1,2,3 from the file,4}.
	 */
	private void uploadInMergeMode(String uploadFile, String className, String delimiter, String fileFormat, List<String> primaryKeys) throws DatabaseException
	{
		String [] tableSplit = getTableInfo(className);
        String tableName = tableSplit[1];
        String schema    = tableSplit[0];
        String dbName    = tableSplit[2];
        // The staging table only receives the file so the keys can be matched. The clone becomes
        // the final table.
        String stagingTableName = generateTableName(tableName,1);
        String cloneTableName   = generateTableName(tableName,2);

        DatabaseConnectionImpl dbConn = null;
		try
		{
			dbConn = getConnection(dbName);
			// Every step through the commit runs in this one transaction. PostgreSQL DDL is
			// transactional, so a rollback restores the original table.
			dbConn.setAutoCommit(false);

			// Staging starts empty, with the source's columns and defaults.
			createTable (dbConn,schema,tableName,stagingTableName,false);
			copyDataToStaging (dbConn,schema,stagingTableName,uploadFile,delimiter,fileFormat);

			// Constraints and indexes are read from the source while it still exists under its own
			// name.
			List<ConstraintsData> tabConstraints = getConstraints(dbConn,schema,tableName);
			List<DataUploaderPostgres.IndexData> indexes = getIndex(dbConn,schema,tableName);

			// The clone starts with a full copy of the source's rows.
			createTable (dbConn,schema,tableName,cloneTableName,true);
			oLog.debug("Clone table "+ cloneTableName +" created !!");

			// Removes from the clone the rows whose keys appear in the file.
			deleteUpdateRows(dbConn,schema,stagingTableName,cloneTableName,primaryKeys);
			// The file is read a second time, this time into the clone, so the file's rows take
			// the place of the deleted ones.
			copyDataToStaging (dbConn,schema,cloneTableName,uploadFile,delimiter,fileFormat);

			// Renaming to "_1" avoids clashes with names the source still uses until it is
			// dropped.
			replaceTableNameInConstraint(tabConstraints,cloneTableName);
			replaceTableNameInIndex(indexes,cloneTableName);

			addConstraints (dbConn,schema,tabConstraints);
			recreateIndexes(dbConn,indexes);

			// Foreign keys in other tables must be captured before the drop and re-added after the
			// rename.
			List<String> ref = referencingTable(dbConn,schema,tableName);
			List<ConstraintsData> foreigns = foreignReferences(dbConn,schema,ref,tableName);

			dropConstraints(dbConn,foreigns);
			dropSourceAndRenameNewTable (dbConn,schema,tableName,cloneTableName);
			// The stored definitions name the source table, which by now is the clone. Existing
			// referencing rows are checked again, so a missing parent key fails the upload.
			addConstraints (dbConn,schema,foreigns);

			// Original names are restored only now, because the source's objects were dropped
			// along with it.
			alterConstraintsName(dbConn,schema,tabConstraints);
			alterIndexName(dbConn,schema,indexes);

			// Staging is no longer needed once the key matching is done.
			dropTable(dbConn,schema,stagingTableName);
			oLog.infoForced("Dropped staging table.");
			dbConn.commit();
            oLog.info(" Successfully Uploaded data in merge mode ");
		}
		catch(Exception e)
		{
		    // Any failure rolls back the whole transaction and is rethrown as DatabaseException.
		    // closeConnection still runs.
		    rollback(dbConn, true);
			oLog.error("Failed to upload data - "+e);
			throw new DatabaseException(e, 30, "Failed to upload data ", null, null);
		}
		finally
		{
			closeConnection(dbConn);
		}
	}

	/**
	 * REPLACE leaves only the file's rows. APPEND keeps the source's rows and adds the file's
	 * rows. In both modes the loaded table replaces the source.
	 */
	private void uploadInReplaceOrAppendMode(String uploadFile, String className, String delimiter, String fileformat, DataUploader.UploadMode mode) throws DatabaseException
	{
		String [] tableSplit = getTableInfo(className);
        String tableName = tableSplit[1];
        String schema    = tableSplit[0];
        String dbName    = tableSplit[2];
        String stagingTableName = generateTableName(tableName,1);

        DatabaseConnectionImpl dbConn = null;
		try
		{
			dbConn = getConnection(dbName);
			dbConn.setAutoCommit(false);

			// REPLACE seeds an empty staging table, while APPEND copies the source rows into it
			// first.
			if(mode.equals(DataUploader.UploadMode.REPLACE))
				createTable (dbConn,schema,tableName,stagingTableName,false);
			else if(mode.equals(DataUploader.UploadMode.APPEND))
				createTable (dbConn,schema,tableName,stagingTableName,true);
			oLog.infoForced("Staging table "+ stagingTableName +" created !!");

			// In APPEND mode, a file row that repeats an existing key makes the primary-key ADD
			// CONSTRAINT fail, and the upload rolls back.
			copyDataToStaging (dbConn,schema,stagingTableName,uploadFile,delimiter,fileformat);

			List<ConstraintsData> tabConstraints = getConstraints(dbConn,schema,tableName);
			List<IndexData> indexes = getIndex(dbConn,schema,tableName);

			replaceTableNameInConstraint(tabConstraints,stagingTableName);
			replaceTableNameInIndex(indexes,stagingTableName);

			// Constraints are added only after all the data is in place, so each constraint is
			// checked once against the final contents.
			addConstraints (dbConn,schema,tabConstraints);
			recreateIndexes(dbConn,indexes);

			List<String> ref = referencingTable(dbConn,schema,tableName);
			List<ConstraintsData> foreigns = foreignReferences(dbConn,schema,ref,tableName);

			// Dropping the referencing foreign keys lets the source table be dropped without
			// CASCADE.
			dropConstraints(dbConn,foreigns);
			dropSourceAndRenameNewTable (dbConn,schema,tableName,stagingTableName);
			addConstraints (dbConn,schema,foreigns);

			alterConstraintsName(dbConn,schema,tabConstraints);
			alterIndexName(dbConn,schema,indexes);

			oLog.debug("Renamed constraints and indexes.");
			// The swap, the re-added foreign keys and the restored names all become visible
			// together at this commit.
			dbConn.commit();
			if(mode.equals(DataUploader.UploadMode.REPLACE))
				oLog.info(" Successfully Uploaded data in replace mode ");
			else if(mode.equals(DataUploader.UploadMode.APPEND))
				oLog.info(" Successfully Uploaded data in append mode ");
		}
		catch(Exception e)
		{
			rollback(dbConn,true);
			oLog.error("Failed to upload data - "+e);
			throw new DatabaseException(e,30,"Failed to upload data ",null,null);
		}
		finally
		{
			closeConnection(dbConn);
		}
	}

	/**
	 * Rolls back the connection's open transaction and does nothing for a null connection. If the
	 * rollback itself fails, its DatabaseException replaces the caller's original error.
	 */
	private void rollback(DataStoreConnection dbConn,boolean isUpload) throws DatabaseException
	{
		String logMsg = downloadErrorMsg;
		String errorMsg = downloadRollbackErrorMsg;
		if(isUpload)
		{
			logMsg = uploadErrorMsg;
			errorMsg = uploadRollbackErrorMsg;
		}
		try
        {
            if (oLog.isDebugEnabled())
            {
                oLog.debug(logMsg);
            }
            if (dbConn != null)
            {
                dbConn.rollback();
            }
        }
        catch(SQLException e)
        {
        	oLog.error("Rollback of transaction failed - "+e);
        	// The message is chosen by isUpload, so upload and download rollback failures are
        	// reported differently.
        	throw new DatabaseException(e,30,errorMsg,null,null);
        }

	}

}
