/*
 * Builds a JAXB Database from a live JDBC connection. createDatabaseJaxbObjectByIntrospection
 * walks the tables the metadata lists, readColumns maps each column's JDBC type to a column
 * element, and readIndexes gathers the primary key and indexes of those tables whose columns all
 * mapped. The builder supplies the connection, the schema and an optional list of table names, and
 * the adapter receives only warnings. An introspector holds just the platform and the adapter and
 * keeps no state between calls, so one instance can read several builders.
 */
package com.lanritec.belvarex.data.ddl;

import com.lanritec.belvarex.data.ddl.schema.jaxb.Blob;
import com.lanritec.belvarex.data.ddl.schema.jaxb.Char;
import com.lanritec.belvarex.data.ddl.schema.jaxb.Clob;
import com.lanritec.belvarex.data.ddl.schema.jaxb.Column;
import com.lanritec.belvarex.data.ddl.schema.jaxb.Database;
import com.lanritec.belvarex.data.ddl.schema.jaxb.Date;
import com.lanritec.belvarex.data.ddl.schema.jaxb.Decimal;
import com.lanritec.belvarex.data.ddl.schema.jaxb.Index;
import com.lanritec.belvarex.data.ddl.schema.jaxb.IndexColumn;
import com.lanritec.belvarex.data.ddl.schema.jaxb.Indexes;
import com.lanritec.belvarex.data.ddl.schema.jaxb.Table;
import com.lanritec.belvarex.data.ddl.schema.jaxb.Timestamp;
import com.lanritec.belvarex.data.ddl.schema.jaxb.Unknown;
import com.lanritec.belvarex.data.ddl.schema.jaxb.Varchar;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the tables of a database schema through the JDBC metadata of a connection into the JAXB
 * model of the schema XML: the columns by type, the primary key and the indexes. A table with a
 * column of a type the schema has no element for is put under the parse errors instead.
 */
class Introspector
{
  private final SchemaManager.DatabasePlatform mPlatform;
  private final SchemaManagerAdapter mAdapter;

  private Introspector(SchemaManager.DatabasePlatform aPlatform, SchemaManagerAdapter aAdapter)
  {
    mPlatform = aPlatform;
    mAdapter = aAdapter;
  }

  static Introspector getIntrospector(SchemaManager.DatabasePlatform aPlatform, SchemaManagerAdapter aAdapter)
  {
    return new Introspector(aPlatform, aAdapter);
  }

  Database createDatabaseJaxbObjectByIntrospection(SchemaManagerBuilder aBuilder) throws SQLException
  {
    // A builder without a JDBC connection is refused before any metadata call, and the message
    // names the platform.
    if (aBuilder.connection == null)
    {
      throw new SQLException("Only a JDBC connection can be introspected, not a " + mPlatform + " session");
    }
    DatabaseMetaData metaData = aBuilder.connection.getMetaData();
    String schema = aBuilder.schema;
    // The schema pattern has to match the case the database stores identifiers in. A schema given
    // as Data becomes data on a database that stores lower case and DATA on one that stores upper
    // case; mixed-case storage leaves it as given.
    if (schema != null && metaData.storesLowerCaseIdentifiers())
    {
      schema = schema.toLowerCase();
    }
    else if (schema != null && metaData.storesUpperCaseIdentifiers())
    {
      schema = schema.toUpperCase();
    }
    Database database = new Database();
    database.setTables(new Database.Tables());
    database.setParseErrors(new Database.Tables());
    // Only objects of type TABLE are listed, so views are not read; the name pattern % takes every
    // table, and a null schema does not narrow the search by schema.
    try (ResultSet tables = metaData.getTables(null, schema, "%", new String[] { "TABLE" }))
    {
      while (tables.next())
      {
        String tableName = tables.getString("TABLE_NAME");
        // A null table list reads every table. Otherwise names are compared without regard to
        // case, so a listed pr_data keeps a table stored as PR_DATA.
        if (aBuilder.tableNames != null && !containsIgnoreCase(aBuilder.tableNames, tableName))
        {
          continue;
        }
        Table table = new Table();
        table.setName(tableName);
        // Indexes are read only for tables whose columns all mapped. A table with an unmapped
        // column still carries all of its columns, the Unknown ones included, into the parse
        // errors.
        boolean known = readColumns(metaData, schema, table);
        if (known)
        {
          readIndexes(metaData, schema, table);
          database.getTables().getTable().add(table);
        }
        else
        {
          mAdapter.logWarning("Table " + tableName + " has columns of unknown type and is left out", null);
          database.getParseErrors().getTable().add(table);
        }
      }
    }
    return database;
  }

  private static boolean containsIgnoreCase(Iterable<String> aNames, String aName)
  {
    for (String name : aNames)
    {
      if (name.equalsIgnoreCase(aName))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Adds the columns of the table; false when one has a type with no column element.
   */
  private boolean readColumns(DatabaseMetaData aMetaData, String aSchema, Table aTable) throws SQLException
  {
    boolean allKnown = true;
    try (ResultSet columns = aMetaData.getColumns(null, aSchema, aTable.getName(), "%"))
    {
      while (columns.next())
      {
        int size = columns.getInt("COLUMN_SIZE");
        Column column;
        // The JDBC type picks the element. Character types keep COLUMN_SIZE as their size,
        // decimals keep it as precision with DECIMAL_DIGITS as scale, and integer, date, timestamp
        // and large-object types keep no size.
        switch (columns.getInt("DATA_TYPE"))
        {
          case Types.CHAR:
          case Types.NCHAR:
            Char charColumn = new Char();
            charColumn.setSize(String.valueOf(size));
            column = charColumn;
            break;
          case Types.VARCHAR:
          case Types.NVARCHAR:
            if (size == java.lang.Integer.MAX_VALUE)
            {
              // A character column of no length (PostgreSQL's text) holds text of any size.
              column = new Clob();
              break;
            }
            Varchar varchar = new Varchar();
            varchar.setSize(String.valueOf(size));
            column = varchar;
            break;
          case Types.DECIMAL:
          case Types.NUMERIC:
            Decimal decimal = new Decimal();
            decimal.setSize(size);
            // getInt gives 0 when DECIMAL_DIGITS is SQL NULL, so such a decimal gets scale 0.
            decimal.setScale(columns.getInt("DECIMAL_DIGITS"));
            column = decimal;
            break;
          case Types.SMALLINT:
          case Types.INTEGER:
          case Types.BIGINT:
            // The JAXB Integer is named in full because it shares its simple name with
            // java.lang.Integer; for the same reason the size check above names java.lang.Integer
            // in full.
            column = new com.lanritec.belvarex.data.ddl.schema.jaxb.Integer();
            break;
          case Types.DATE:
            column = new Date();
            break;
          case Types.TIMESTAMP:
            column = new Timestamp();
            break;
          case Types.BLOB:
          case Types.BINARY:
          case Types.VARBINARY:
          case Types.LONGVARBINARY:
            column = new Blob();
            break;
          case Types.CLOB:
          case Types.NCLOB:
          case Types.LONGVARCHAR:
            column = new Clob();
            break;
          // An unmapped type keeps its database TYPE_NAME and marks the table as unknown, but the
          // loop goes on, so every column is still added.
          default:
            Unknown unknown = new Unknown();
            unknown.setType(columns.getString("TYPE_NAME"));
            column = unknown;
            allKnown = false;
        }
        column.setName(columns.getString("COLUMN_NAME"));
        // Only columnNoNulls makes a column required; columnNullable and columnNullableUnknown
        // both leave it optional.
        column.setRequired(columns.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls);
        aTable.getColumns().getCharOrDecimalOrInteger().add(column);
      }
    }
    return allKnown;
  }

  /**
   * Adds the primary key and the indexes of the table, each with its columns in order.
   */
  private void readIndexes(DatabaseMetaData aMetaData, String aSchema, Table aTable) throws SQLException
  {
    // A LinkedHashMap keyed by index name gathers the one-row-per-column results into one Index
    // each. It keeps the primary key first, because the key is read first.
    Map<String, Index> indexes = new LinkedHashMap<String, Index>();
    try (ResultSet keys = aMetaData.getPrimaryKeys(null, aSchema, aTable.getName()))
    {
      while (keys.next())
      {
        Index index = indexOf(indexes, keys.getString("PK_NAME"));
        index.setUnique(true);
        index.setPrimarykey(true);
        // KEY_SEQ and ORDINAL_POSITION count from 1, so a two-column key gets orders 1 and 2.
        addIndexColumn(index, keys.getString("COLUMN_NAME"), keys.getInt("KEY_SEQ"));
      }
    }
    // The primary key's name is the first key in the map, or null when the table has none. It is
    // used below to skip the index of that same name, so the key is not listed twice.
    String primaryKey = indexes.isEmpty() ? null : indexes.keySet().iterator().next();
    // Passing unique false asks for all indexes, not only unique ones. Passing approximate true
    // lets the driver answer from values that may be out of date.
    try (ResultSet infos = aMetaData.getIndexInfo(null, aSchema, aTable.getName(), false, true))
    {
      while (infos.next())
      {
        String name = infos.getString("INDEX_NAME");
        // Rows with no index name and table-statistic rows describe no index and are skipped, as
        // are the rows of the primary key already read.
        if (name == null || infos.getShort("TYPE") == DatabaseMetaData.tableIndexStatistic || name.equals(primaryKey))
        {
          continue;
        }
        Index index = indexOf(indexes, name);
        index.setUnique(!infos.getBoolean("NON_UNIQUE"));
        short type = infos.getShort("TYPE");
        // Only clustered and hashed get their own name; every other JDBC index type,
        // tableIndexOther among them, becomes other.
        index.setType(type == DatabaseMetaData.tableIndexClustered ? "clustered"
            : type == DatabaseMetaData.tableIndexHashed ? "hashed" : "other");
        addIndexColumn(index, infos.getString("COLUMN_NAME"), infos.getInt("ORDINAL_POSITION"));
      }
    }
    // The Indexes element is set only when there is at least one index, so a table with none
    // carries no Indexes element at all.
    if (!indexes.isEmpty())
    {
      aTable.setIndexes(new Indexes());
      aTable.getIndexes().getIndex().addAll(indexes.values());
    }
  }

  private static Index indexOf(Map<String, Index> aIndexes, String aName)
  {
    // The index of that name is created and registered the first time it is seen, so later rows of
    // the same index add their columns to it.
    Index index = aIndexes.get(aName);
    if (index == null)
    {
      index = new Index();
      index.setName(aName);
      aIndexes.put(aName, index);
    }
    return index;
  }

  private static void addIndexColumn(Index aIndex, String aColumn, int aOrder)
  {
    IndexColumn indexColumn = new IndexColumn();
    indexColumn.setName(aColumn);
    indexColumn.setOrder(String.valueOf(aOrder));
    aIndex.getIndexColumn().add(indexColumn);
  }
}
