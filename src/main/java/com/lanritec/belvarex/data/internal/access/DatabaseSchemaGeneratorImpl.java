/*
 * Reads the indexes of one table from JDBC metadata and groups them by index name, with each
 * index's column entries sorted by ordinal position. Schema and table names are put into the
 * database's identifier case before the lookup. A blank schema is passed as null, so the driver
 * does not filter by schema.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseDatabaseMetaData;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationMapImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.DatabaseResultSet;
import com.lanritec.belvarex.pub.database.DatabaseException;

import org.apache.commons.lang3.StringUtils;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads index information through the JDBC metadata of a connection to the database, with the
 * table and schema names in the identifier case the database uses.
 */
public class DatabaseSchemaGeneratorImpl implements DatabaseSchemaGenerator
{
  private final DatabaseImpl mDatabase;

  public DatabaseSchemaGeneratorImpl(DatabaseImpl aDatabase)
  {
    mDatabase = aDatabase;
  }

  public DatabaseImpl getDatabase()
  {
    return mDatabase;
  }

  @Override
  public Map<String, List<IndexInfo>> getIndexInformationForTable(String aTableName, String aDBName, String aCatalog, String aSchemaName,
      DatabaseConnectionImpl aConn) throws DatabaseException, SQLException
  {
    DatabaseDatabaseMetaData dbMetaData = aConn.getMetaData(null);
    // The database information for aDBName supplies the identifier case used to format both names
    // below.
    DatabaseInformationImpl dbInfo = DatabaseInformationMapImpl.getDBInfoMap().get(aDBName, aConn, null);
    // Insertion order keeps index names in the order they first appear in the result set.
    Map<String, List<IndexInfo>> indexes = new LinkedHashMap<>();

    // Passing false for unique returns non-unique indexes too, and passing false for approximate
    // asks for exact values.
    DatabaseResultSet indexInfo = dbMetaData.getIndexInfo(aCatalog,
        !StringUtils.isBlank(aSchemaName) ? dbInfo.formatDBIdentifierWithCorrectCase(aSchemaName, dbInfo.getIdentifierCase()) : null,
        dbInfo.formatDBIdentifierWithCorrectCase(aTableName, dbInfo.getIdentifierCase()), false, false);
    try
    {
      while (indexInfo.next())
      {
        // Table statistics rows describe no index.
        if (indexInfo.getShort(7) == DatabaseMetaData.tableIndexStatistic)
        {
          continue;
        }
        String indexName = indexInfo.getString(6);
        // Column 4 is NON_UNIQUE, so a row reporting true marks a non-unique index.
        boolean unique = !indexInfo.getBoolean(4);
        int position = indexInfo.getInt(8);
        String columnName = indexInfo.getString(9);
        String order = indexInfo.getString(10);
        List<IndexInfo> columns = indexes.get(indexName);
        if (columns == null)
        {
          columns = new ArrayList<>();
          indexes.put(indexName, columns);
        }
        // A column name the metadata does not give belongs to an index on an expression.
        columns.add(new IndexInfo(indexName, columnName, order, position, unique, columnName == null));
      }
    }
    finally
    {
      // Closing in finally releases the result set even when reading a row throws.
      indexInfo.close();
    }
    for (List<IndexInfo> columns : indexes.values())
    {
      // Sorting guarantees index order whatever row order the driver returned; positions 2 then 1
      // become 1, 2.
      columns.sort(Comparator.comparingInt(IndexInfo::getOrdinalPosition));
    }
    return indexes;
  }
}
