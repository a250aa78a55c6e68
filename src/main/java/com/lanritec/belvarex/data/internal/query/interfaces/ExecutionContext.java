package com.lanritec.belvarex.data.internal.query.interfaces;

import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.TableMetadata;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 *  This interface is used to provide context and callbacks during query definition
 *  and resolution.
 *
 */
public interface ExecutionContext
{
  String VERSION = ModuleVersion.register( "$Id$" );

  /**
   * Given a table mapping name, returns the name of the table within Cassandra
   * @param mappingName - prefix for table to get name (this is how alias' are used in the models)
   */
  String getTableNameFromMapping( String mappingName );

  /**
   * Given a table name and a field name, returns the column name to use for the field.
   */
  String getColumnName( String tableName, String fieldName );

  /**
   * Returns a metadata object for the table with the given name.
   */
  TableMetadata getTableInfo( String tableName );

  /**
   * Returns a session for the named keyspace, used when the generated CQL is run.
   */
  Session getSession( String keyspaceName );

  /**
   * Called once for each row the query returns.
   */
  void processResult( Row row );

  /**
   * Records a message about the query for the caller to report.
   */
  void addMessage( String message );
}
