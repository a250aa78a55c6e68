/*
 * Supplies PostgreSQL-specific SQL for the SchemaObjectStats contract and runs two lookups itself.
 * Most methods only return query text. Some splice the qualified table name or column name
 * straight into the string; others use ? placeholders that the caller binds, in an order that
 * differs per method. getMaxRowSizeForTable and getBlockSizeForDb execute their queries through
 * the inherited executeQuery. They rewrap any DatabaseException or SQLException as a new
 * DatabaseException that carries only the message.
 */
package com.lanritec.belvarex.data.internal.access.database.schema;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

public class SchemaObjectStatsPostgres extends SchemaObjectStats
{

  private static final String VERSION = ModuleVersion.register("$Id: SchemaObjectStatsPostgres.java 196725 2016-06-09 06:23:32Z developer1 $");
  
  public SchemaObjectStatsPostgres() throws DatabaseException {

  }

  /**
   * The block size comes back from pg_settings as text, and getBlockSizeForDb returns it unchanged
   * for the caller to parse.
   */
  public static final String PG_BLOCK_SIZE_FETCH_QUERY = "select setting from pg_settings where name= 'block_size';";
  
  // variable-length columns (attlen = -1) are counted as 18 bytes
  public static final String PG_FETCH_MAX_ROW_SIZE_FOR_TABLE = "select sum(case when a.attlen = -1 then 18 else a.attlen end) "
                    + "from pg_namespace n inner join pg_class c ON n.oid = c.relnamespace inner join pg_attribute a on c.oid = a.attrelid  "
                    + "where n.nspname in ( ? ) and a.attnum > 0 and not a.attisdropped and c.relname= ? ;";
	
	@Override
	public String getAvgBlobSizeQuery(String aQualifiedTable) 
	{
		// Sizes are measured with pg_column_size on the pzpvstream column. The alias is
		// double-quoted because PostgreSQL folds unquoted identifiers to lower case, so only the
		// quotes keep the mixed-case name in the result.
		return new StringBuffer()
		.append("SELECT  avg(pg_column_size(")
		.append(aQualifiedTable)
		.append(".pzpvstream")
		.append(")) as \"")
		.append("pxAverageBlobSize")
		.append("\" FROM ")
		.append(aQualifiedTable)
		.toString();
  }
	
  @Override
	public String getMaxAvgBlobSizeQuery(String aQualifiedTable) 
	{
		// Returns one row holding both aggregates; over an empty table both come back as SQL NULL.
		return new StringBuffer()
		.append("SELECT max(pg_column_size(")
		.append(aQualifiedTable)
		.append(".pzpvstream")
		.append(")) as \"")
		.append("pxMaximumBlobSize")
		.append("\", avg(pg_column_size(")
		.append(aQualifiedTable)
		.append(".pzpvstream")
		.append(")) as \"")
		.append("pxAverageBlobSize")
		.append("\" FROM ")
		.append(aQualifiedTable)
		.toString();
  }
	
	@Override
	public String getMaxAvgColumnSizeQuery(String aQualifiedTable, String aColumnName) 
	{
		// Generalises the blob query to any column: aColumnName is appended after a dot, so it
		// must already be a valid column identifier for that table.
		return new StringBuffer()
		.append("SELECT max(pg_column_size(")
		.append(aQualifiedTable)
		.append(".")
		.append(aColumnName)
		.append(")) as \"")
		.append("pxMaximumColSize")
		.append("\", avg(pg_column_size(")
		.append(aQualifiedTable)
		.append(".")
		.append(aColumnName)
		.append(")) as \"")
		.append("pxAverageColSize")
		.append("\" FROM ")
		.append(aQualifiedTable)
		.toString();
	}
	
	@Override
	public String getTableExistsQuery() {
		// Binds schema first, then table. A row comes back only when the table exists, so callers
		// test for the presence of a row rather than its value.
		return "select null from information_schema.tables where table_schema=? and table_name=?";
	}
	
	@Override
	public String getRowCountQuery() 
	{						
		 // n_live_tup is the statistics collector's estimate, not an exact count. This binds table
		 // name first, then schema, the reverse of getTableExistsQuery.
		 StringBuffer query = new StringBuffer()
							.append("select n_live_tup as \"")
							.append("pyRowCount")
							.append("\" from pg_stat_all_tables where relname=? and schemaname=? ");			
		return query.toString();
	}
	
	@Override
	public String getRowCountGroupByClassQuery(String aQualifiedTable) 
	{
		// Unlike getRowCountQuery, this scans the whole table for an exact count per pxobjclass
		// value.
		return new StringBuffer()
				.append("select pxobjclass as \"")
				.append("pyClassName")
				.append("\", count(*) as \"")
				.append("pyRowCount")
				.append("\" from ")	
				.append(aQualifiedTable)
				.append(" group by pxobjclass").toString();		
	}
	
    @Override
	public String getHasColumnQuery() 
	{
    	// Binds column name, table name and schema name in that order; a count of 0 means the
    	// column was not found.
    	return new StringBuffer()
    		   .append("select count(*) as \"")
    		   .append("pyRowCount")
    		   .append("\" from pg_attribute a, pg_class c, pg_namespace n where a.attrelid=c.oid and a.attname=? ")
    		   .append(" and c.relnamespace=n.oid and c.relname=?").append(" and  n.nspname=? ").toString();
	}
	
	@Override
	public String getStatisticsInfoQuery() 
	{
		// Binds schema, then table. last_analyze records only manual ANALYZE runs and is null if
		// there has been none.
		return "select last_analyze from pg_stat_all_tables where schemaname = ? and relname = ?";
	}
	
	@Override
  public String getStorageTypeForBLOB()
  {
    // attstorage is a single letter such as p, e, m or x. This binds table first, then schema.
    return "SELECT a.attstorage FROM pg_class c, pg_attribute a, pg_type t, pg_namespace n WHERE c.relname = ? AND a.attname = 'pzpvstream' AND n.nspname = ? AND n.oid = c.relnamespace AND a.attrelid = c.oid AND a.atttypid = t.oid;";
  }
	
	@Override
	public String getTableSizeQuery(String aQualifiedTable) 
	{
		// The qualified name is quoted as a text literal that PostgreSQL casts to regclass.
		// pg_table_size excludes indexes, which getIndexSizeQuery reports separately.
		return new StringBuffer()
		 .append("select pg_table_size ( '")
	   .append(aQualifiedTable)
	   .append("' )").toString();	
	}
	
	@Override
	public String getIndexSizeQuery(String aQualifiedTable) 
	{
		return new StringBuffer()
	   .append("select pg_indexes_size ( '")
	   .append(aQualifiedTable).append("' )").toString();	
	}
	
	/**
	 * Example: a table with an int4, an int8 and a text column sums to 4 + 8 + 18 = 30 bytes;
	 * dropped columns and system columns (attnum <= 0) are left out. Returns null when the sum has
	 * no value, such as when no table matches.
	 */
	@Override
  public String getMaxRowSizeForTable(String aTableName, String aSchemaName, String aDBName) throws DatabaseException {
	List<String> result = null;
    try {
      // Parameters follow placeholder order: the schema fills the IN list, then the table name.
      result = executeQuery(aDBName, PG_FETCH_MAX_ROW_SIZE_FOR_TABLE, Arrays.asList(aSchemaName, aTableName), 1);
    } catch (DatabaseException | SQLException e) {
      throw new DatabaseException(e.getMessage());
    }
    if(validateEmptyResultSet(result))
      return result.get(0);
    return null;
  }
  
  private boolean validateEmptyResultSet(List<String> result) {
    // True only when the list has at least one element and that first element is non-null.
    return !result.isEmpty() && null != result.get(0)  ? true : false;
  }
  
	  @Override
	  public String getBlockSizeForDb(String aDBName) throws DatabaseException {
	    String getBlockSizeQuery = PG_BLOCK_SIZE_FETCH_QUERY;
	    try {
	      // No parameters are bound. An empty result makes get(0) throw IndexOutOfBoundsException,
	      // which the catch does not cover.
	      return executeQuery(aDBName, getBlockSizeQuery, null, 1).get(0);
	    } catch (DatabaseException | SQLException e) {
	      throw new DatabaseException(e.getMessage());
	    }
	  }

}
