/*
 * Builds PostgreSQL statements for database size, schema size and table count, and reads their
 * single-row results. Each get...Results method reads the column alias its matching get...Query
 * defines, so the alias constants tie the pairs together and must stay in step. Capacity has no
 * query: asking for it throws UnsupportedOperationException, while reading its result returns the
 * fixed text "Unsupported".
 */
package com.lanritec.platform.datastore.metadata.query;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.sql.ResultSet;
import java.sql.SQLException;

public class PostgresMetadataQuery implements MetadataQuery {
	  /**
	   * Stores the current version of this file
	   */
	  private static final String VERSION = 
	    ModuleVersion.register("$Id:$");
	  
	  private static final String DB_SIZE_COLUMN = "db_size";
	  private static final String SCHEMA_SIZE_COLUMN = "schema_size";
	  private static final String TABLE_COUNT_COLUMN = "table_count";

	  public String getDBSizeQuery() {
	    StringBuilder sb = new StringBuilder("SELECT ");
	    sb.append("pg_size_pretty(pg_database_size(current_database())) as ").append(DB_SIZE_COLUMN);
	    return sb.toString();
	  }

	  public String getDBCapacityQuery() {
	    throw new UnsupportedOperationException();
	  }

	  public String getSchemaSizeQuery()  {
	    StringBuilder sb = new StringBuilder("SELECT ");
	    // Sums the total relation size of every table in the schema bound to the single ?
	    // parameter, so the caller must set parameter 1 before executing. quote_ident keeps
	    // mixed-case or special names valid in the built table reference. With no tables in the
	    // schema, SUM yields NULL, so the column value read back is null.
	    sb.append("pg_size_pretty(SUM(pg_total_relation_size(quote_ident(schemaname) || '.' || quote_ident(tablename)))::BIGINT) as ").append(SCHEMA_SIZE_COLUMN).append(" ");
	    sb.append("FROM pg_tables ");
	    sb.append("WHERE schemaname = ?"); 
	    return sb.toString();
	  }

	  public String getTableCountQuery(String schema)
	  {
	    StringBuilder sb = new StringBuilder("SELECT ");
	    sb.append("count(*) as ").append(TABLE_COUNT_COLUMN);
	    // single quotes are doubled so the schema name stays inside the string literal
	    sb.append(" FROM information_schema.tables WHERE table_schema = '").append(String.valueOf(schema).replace("'", "''")).append("'");
	    return sb.toString();
	  }

	  public String getDBSizeResults(ResultSet rs) throws SQLException
	  {
	    // "0" is returned only when there is no row; only the first row is read, and any further
	    // rows are ignored.
	    String size = "0";
	    if (rs.next())
	    {
	      size = rs.getString(DB_SIZE_COLUMN);
	    }
	    return size;
	  }

	  public String getDBCapacityResults(ResultSet rs) throws SQLException
	  {
	    return "Unsupported";
	  }

	  public String getSchemaSizeResults(ResultSet rs) throws SQLException
	  {
	    String schemaSize = "0";
	    if (rs.next())
	    {
	      schemaSize = rs.getString(SCHEMA_SIZE_COLUMN);
	    }
	    return schemaSize;
	  }

	  public String getTableCountResults(ResultSet rs) throws SQLException
	  {
	    String tableCount = "0";
	    if (rs.next())
	    {
	      tableCount = rs.getString(TABLE_COUNT_COLUMN);
	    }
	    return tableCount;
	  }
}
