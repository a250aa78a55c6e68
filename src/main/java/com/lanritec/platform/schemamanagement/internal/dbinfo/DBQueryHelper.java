package com.lanritec.platform.schemamanagement.internal.dbinfo;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.platform.schemageneration.SchemaGenerationException;

import java.util.Optional;

/**
 * A helper interface for utilities that make SQL queries against the database.
 */
public interface DBQueryHelper {

  /**
   * Interface constants are implicitly public static final, so implementations can register their
   * own version separately.
   */
  String VERSION = "$Id:$";

  /**
   *
   * Retrieves a table that matches table and database name using unqualified names (only table name or database name).
   * If more than one table is found, the first one from the found tables is returned.
   *
   * @param db the database used to run the query
   * @param tableName         the base table name to search for, without any schema-overrides
   * @param databaseName      the database name used for the lookup
   * @return optional of the matching table page, or empty optional if no table was found
   */
  Optional<ClipboardPage> getTableWithUnqualifiedName(Database db, String tableName, String databaseName) throws SchemaGenerationException;

  /**
   * Returns the model table name corresponding to a real table.
   *
   * @param db the database used to run the query
   * @param tableName the actual table name in the database
   * @param databaseName the database name, related to the table
   *
   * @return optional of a model table name, or empty optional otherwise.
   */
  Optional<String> getModelTableName(Database db, String tableName, String databaseName) throws SchemaGenerationException;
}
