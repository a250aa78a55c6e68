package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Reads the schema of a database as it stands, for the change log and the check of shipped
 * schema changes.
 */
public interface DatabaseSchemaGenerator
{
  /**
   * The indexes of a table, by index name, each with its columns in index order.
   */
  Map<String, List<IndexInfo>> getIndexInformationForTable(String aTableName, String aDBName, String aCatalog, String aSchemaName,
      DatabaseConnectionImpl aConn) throws DatabaseException, SQLException;
}
