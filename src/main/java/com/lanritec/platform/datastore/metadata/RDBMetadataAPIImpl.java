/*
 * Answers metadata requests for JDBC datastores by casting the generic Connection to
 * JdbcDataStoreConnection and working on its raw java.sql.Connection. The product name reported by
 * DatabaseMetaData drives each path: it picks a MetadataQuery from MetadataQueryFactory for size
 * and table-count metadata, and maps to a DBType for schema case rules and support checks.
 * getDatabaseMetadata builds a DatastoreNodeMetadata from three separate queries, each with its
 * own fallback. getDatabaseIndices walks the driver's table and index listings. The two connection
 * checks compare the product against the two supported-type sets.
 */
package com.lanritec.platform.datastore.metadata;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.datastore.connection.Connection;
import com.lanritec.platform.datastore.connection.config.AccessConfiguration;
import com.lanritec.platform.datastore.connection.config.jdbc.JdbcAccessConfiguration;
import com.lanritec.platform.datastore.connection.jdbc.JdbcDataStoreConnection;
import com.lanritec.platform.datastore.metadata.query.DatastoreUtility;
import com.lanritec.platform.datastore.metadata.query.DatastoreUtility.DBType;
import com.lanritec.platform.datastore.metadata.query.MetadataQuery;
import com.lanritec.platform.datastore.metadata.query.MetadataQueryFactory;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RDBMetadataAPIImpl implements DatastoreMetadataAPI {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final Logger logger = LoggerFactory.getLogger(RDBMetadataAPIImpl.class);
  /**
   * These are the column labels JDBC defines for the rows of DatabaseMetaData.getTables and
   * getIndexInfo. The TABLE_INFO_ labels read the table listing and the INDEX_INFO_ labels read
   * each index row.
   */
  private static final String TABLE_INFO_TABLE_NAME_COLUMN = "TABLE_NAME";
  private static final String TABLE_INFO_CATALOG_NAME_COLUMN = "TABLE_CAT";
  private static final String INDEX_INFO_TABLE_CATALOG_COLUMN = "TABLE_CAT";
  private static final String INDEX_INFO_TABLE_SCHEMA_COLUMN = "TABLE_SCHEM";
  private static final String INDEX_INFO_TABLE_NAME_COLUMN = "TABLE_NAME";
  private static final String INDEX_INFO_NON_UNIQUE_COLUMN = "NON_UNIQUE";
  private static final String INDEX_INFO_INDEX_QUALIFIER_COLUMN = "INDEX_QUALIFIER";
  private static final String INDEX_INFO_INDEX_NAME_COLUMN = "INDEX_NAME";
  private static final String INDEX_INFO_TYPE_COLUMN = "TYPE";
  private static final String INDEX_INFO_ORDINAL_POS_COLUMN = "ORDINAL_POSITION";
  private static final String INDEX_INFO_COLUMN_NAME_COLUMN = "COLUMN_NAME";
  private static final String INDEX_INFO_SORT_ORDER_COLUMN = "ASC_OR_DESC";
  private static final String INDEX_INFO_CARDINALITY_COLUMN = "CARDINALITY";
  private static final String INDEX_INFO_PAGES_COLUMN = "PAGES";
  private static final String INDEX_INFO_FILTER_CONDITION_COLUMN = "FILTER_CONDITION";

  /**
   * Both sets are filled once in the static block and only read afterwards. Datastore metadata is
   * offered only for POSTGRES, while index metadata also covers ORACLE, DB2ZOS and MSSQL.
   */
  private static Set<DBType> SUPPORTED_DATASTORE_METADATA_TYPES = new HashSet<>();
  private static Set<DBType> SUPPORTED_INDICES_METADATA_TYPES = new HashSet<>();
  static {
    SUPPORTED_DATASTORE_METADATA_TYPES.add(DBType.POSTGRES);
    SUPPORTED_INDICES_METADATA_TYPES.add(DBType.POSTGRES);
    SUPPORTED_INDICES_METADATA_TYPES.add(DBType.ORACLE);
    SUPPORTED_INDICES_METADATA_TYPES.add(DBType.DB2ZOS);
    SUPPORTED_INDICES_METADATA_TYPES.add(DBType.MSSQL);
  }

  @Override
  public List<DatastoreIndexDefinition> getDatabaseIndices(String schema, String dbName, Connection connection)
    throws DatabaseException {
    // The connection must be a JdbcDataStoreConnection, or the cast throws ClassCastException. The
    // schema is normalized first because the catalog lookups below match it as stored.
    JdbcDataStoreConnection jdbcConnection = (JdbcDataStoreConnection) connection;
    java.sql.Connection rawConnection = jdbcConnection.rawConnection();
    return getDatabaseIndices(normalizeSchema(schema, rawConnection), dbName, rawConnection);
  }

  /**
   * Uppercases the schema for DB2 z/OS and Oracle; for other databases the schema is returned unchanged.
   *
   */
  private String normalizeSchema(String schema, java.sql.Connection rawConnection) throws DatabaseException {
    // This costs one extra metadata round-trip to read the product name. For example, "sales"
    // becomes "SALES" for ORACLE or DB2ZOS and stays "sales" for any other product.
    String dbType = getDatastoreType(rawConnection);
    DBType type = DatastoreUtility.getDatastoreType(dbType);
    if (type.equals(DBType.DB2ZOS) || type.equals(DBType.ORACLE)) {
      return schema.toUpperCase();
    }
    return schema;
  }

  private List<DatastoreIndexDefinition> getDatabaseIndices(String schema, String dbName, java.sql.Connection rawConnection)
    throws DatabaseException {

    List<DatastoreIndexDefinition> indices = new ArrayList<>();

    try {
      // Only objects of type TABLE are listed, so views are not scanned for indexes. The null
      // catalog and table arguments mean no filter on either, and JDBC treats the schema here as a
      // pattern in which _ and % are wildcards.
      String[] types = {"TABLE"};

      DatabaseMetaData dbMetadata = rawConnection.getMetaData();
      try (ResultSet tableInfoRS = dbMetadata.getTables(null, schema, null, types)) {
        while (tableInfoRS.next()) {
          String tableName = tableInfoRS.getString(TABLE_INFO_TABLE_NAME_COLUMN);
          String cat = tableInfoRS.getString(TABLE_INFO_CATALOG_NAME_COLUMN);

          // Uses the table's own catalog so each lookup hits the right table. unique=false returns
          // both unique and non-unique indexes, and approximate=true lets the driver answer with cached
          // statistics instead of exact ones.
          try (ResultSet indexInfoRS = dbMetadata.getIndexInfo(cat, schema, tableName, false, true)) {

            // Per JDBC, each row describes one column of one index, so a two-column index yields
            // two entries with ORDINAL_POSITION 1 and 2. Rows of type tableIndexStatistic may
            // appear with a null INDEX_NAME. Every row becomes its own DatastoreIndexDefinition,
            // with no grouping.
            while (indexInfoRS.next()) {
              DatastoreIndexDefinition index = new DatastoreIndexDefinition();
              index.setTableCatalog(indexInfoRS.getString(INDEX_INFO_TABLE_CATALOG_COLUMN));
              // dbName is not read from the driver; the caller's value is copied into every entry.
              index.setDbName(dbName);
              index.setTableSchema(indexInfoRS.getString(INDEX_INFO_TABLE_SCHEMA_COLUMN));
              index.setTableName(indexInfoRS.getString(INDEX_INFO_TABLE_NAME_COLUMN));
              index.setNonUnique(indexInfoRS.getBoolean(INDEX_INFO_NON_UNIQUE_COLUMN));
              index.setIndexQualifier(indexInfoRS.getString(INDEX_INFO_INDEX_QUALIFIER_COLUMN));
              index.setIndexName(indexInfoRS.getString(INDEX_INFO_INDEX_NAME_COLUMN));
              index.setType(indexInfoRS.getString(INDEX_INFO_TYPE_COLUMN));
              index.setOrdinalPosition(indexInfoRS.getString(INDEX_INFO_ORDINAL_POS_COLUMN));
              index.setColumnName(indexInfoRS.getString(INDEX_INFO_COLUMN_NAME_COLUMN));
              index.setSortSequence(indexInfoRS.getString(INDEX_INFO_SORT_ORDER_COLUMN));
              // getInt returns 0 for SQL NULL, so a missing cardinality or page count reads as 0.
              // getBoolean likewise turns a NULL NON_UNIQUE into false.
              index.setCardinality(indexInfoRS.getInt(INDEX_INFO_CARDINALITY_COLUMN));
              index.setPages(indexInfoRS.getInt(INDEX_INFO_PAGES_COLUMN));
              index.setFilterCondition(indexInfoRS.getString(INDEX_INFO_FILTER_CONDITION_COLUMN));
              indices.add(index);
            }
          }
        }
      }

    } catch (SQLException e) {
      // An SQLException from the table listing or from any table's index listing discards
      // everything collected so far. Try-with-resources has already closed the open result sets by
      // this point.
      throw new DatabaseException(e, "Error querying index metadata");
    }
    return indices;
  }

  @Override
  public DatastoreNodeMetadata getDatabaseMetadata(String schema, Connection connection)
    throws DatabaseException {
    JdbcDataStoreConnection jdbcConnection = (JdbcDataStoreConnection) connection;
    java.sql.Connection rawConnection = jdbcConnection.rawConnection();

    // The raw product-name string is the key for MetadataQueryFactory. A null query means the
    // product has no query set, so the result is the unsupported placeholder rather than an
    // exception.
    String dbType = getDatastoreType(rawConnection);
    MetadataQuery query = MetadataQueryFactory.getMetadataQuery(dbType);
    if (query == null) {
      logger.error("Can not retrieve datastore metadata. Unsupported db product {} for {} schema", dbType, schema);
      return new DatastoreNodeMetadata().getUnsupported(dbType, schema);
    }
    DatastoreNodeMetadata metadata = new DatastoreNodeMetadata();
    metadata.setDbType(dbType);

    // The three steps run independently. An UnsupportedOperationException inside a step leaves
    // only that field in its unsupported form. A DatabaseException from the schema or size step
    // propagates, and no metadata is returned.
    try {
      SchemaMetadata schemaMetadata = getDatabaseSchemaMetadata(query, schema, rawConnection);
      metadata.setSchemaMetadata(schemaMetadata);
    } catch (UnsupportedOperationException e) {
      metadata.setSchemaMetadata(new SchemaMetadata().getUnsupported());
      logger.info("Schema size query is not supported for {}", dbType);
    }

    try {
      String dbSize = getDatabaseSize(query, rawConnection);
      metadata.setDatabaseSizeOnDisk(dbSize);
    } catch (UnsupportedOperationException e) {
      metadata.setDatabaseSizeOnDisk(DatastoreNodeMetadata.UNSUPPORTED_TOKEN);
      logger.info("Db size query is not supported for {}", dbType);
    }

    // Unlike the two steps above, this step absorbs a DatabaseException and sets the count to 0
    // through setTableCount("0"). dbName is never set on this path.
    try {
      String tableCount = getDatabaseTableCount(schema, query, rawConnection);
      metadata.setTableCount(tableCount);
    } catch (DatabaseException e) {
      logger.info("Problem querying the DB table count.");
      metadata.setTableCount("0");
    }

    return metadata;
  }

  private SchemaMetadata getDatabaseSchemaMetadata(MetadataQuery query, String schema,
                                                   java.sql.Connection rawConnection)
    throws DatabaseException {

    // Parameter 1 is bound to the schema, so the SQL from getSchemaSizeQuery must contain a
    // placeholder, otherwise setString throws SQLException. The same MetadataQuery that supplied
    // the SQL also parses the result.
    String q = query.getSchemaSizeQuery();
    ResultSet rs = null;
    try (PreparedStatement ps = rawConnection.prepareStatement(q)) {
      ps.setString(1, schema);
      rs = ps.executeQuery();
      SchemaMetadata schemaMetadata = new SchemaMetadata(schema);
      schemaMetadata.setSchemaSize(query.getSchemaSizeResults(rs));
      return schemaMetadata;
    } catch (SQLException e) {
      throw new DatabaseException(e, "Error querying datastore schema size");
    } finally {
      // A failure while closing the result set is only logged. That way it cannot replace the
      // returned value or a DatabaseException that is already being thrown.
      try {
        if (rs != null) {
          rs.close();
        }
      } catch (SQLException e) {
        logger.error("Error closing result set for {} query", q, e);
      }
    }
  }

  private String getDatabaseSize(MetadataQuery query, java.sql.Connection rawConnection)
    throws DatabaseException {

    // Runs the product's database-wide size query with no parameters. The text from
    // getDBSizeResults is stored as is, without parsing.
    String q = query.getDBSizeQuery();
    ResultSet rs = null;
    try (PreparedStatement ps = rawConnection.prepareStatement(q)) {
      rs = ps.executeQuery();
      return query.getDBSizeResults(rs);

    } catch (SQLException e) {
      throw new DatabaseException(e, "Error querying datastore size");
    } finally {
      try {
        if (rs != null) {
          rs.close();
        }
      } catch (SQLException e) {
        logger.error("Error closing result set for {} query", q, e);
      }
    }
  }

  private String getDatabaseCapacity(MetadataQuery query, java.sql.Connection rawConnection)
    throws DatabaseException {

    String q = query.getDBCapacityQuery();
    ResultSet rs = null;
    try (PreparedStatement ps = rawConnection.prepareStatement(q)) {
      rs = ps.executeQuery();
      return query.getDBCapacityResults(rs);

    } catch (SQLException e) {
      throw new DatabaseException(e, "Error querying datastore capacity");
    } finally {
      try {
        if (rs != null) {
          rs.close();
        }
      } catch (SQLException e) {
        logger.error("Error closing result set for {} query", q, e);
      }
    }
  }

  private String getDatabaseTableCount(String schema, MetadataQuery query, java.sql.Connection rawConnection)
          throws DatabaseException {

    // The schema is handed to getTableCountQuery to build the SQL, and the statement runs without
    // binding any parameter. The count comes back as text and is parsed later by setTableCount.
    String q = query.getTableCountQuery(schema);
    ResultSet rs = null;
    try (PreparedStatement ps = rawConnection.prepareStatement(q)) {
      rs = ps.executeQuery();
      return query.getTableCountResults(rs);

    } catch (SQLException e) {
      throw new DatabaseException(e, "Error querying datastore table count");
    } finally {
      try {
        if (rs != null) {
          rs.close();
        }
      } catch (SQLException e) {
        logger.error("Error closing result set for table count query.");
      }
    }
  }

  @Override
  public boolean isServiceable(AccessConfiguration access) {
    // This checks only the configuration type and makes no database round-trip, unlike the two
    // connection-based checks below.
    return access instanceof JdbcAccessConfiguration;
  }

  @Override
  public boolean isMetadataServiceable(Connection connection) throws DatabaseException {
    return isServiceable(connection, SUPPORTED_DATASTORE_METADATA_TYPES);
  }

  @Override
  public boolean isIndicesMetadataServiceable(Connection connection) throws DatabaseException {
    return isServiceable(connection, SUPPORTED_INDICES_METADATA_TYPES);
  }

  /**
   * A null product name counts as unsupported and is not passed to DatastoreUtility. Each call
   * costs one metadata round-trip on the connection.
   */
  private boolean isServiceable(Connection connection, Set<DBType> supportedTypes) throws DatabaseException {
    JdbcDataStoreConnection jdbcConnection = (JdbcDataStoreConnection) connection;
    java.sql.Connection rawConnection = jdbcConnection.rawConnection();

    String dbType = getDatastoreType(rawConnection);
    return dbType != null && supportedTypes.contains(DatastoreUtility.getDatastoreType(dbType));
  }

  @Override
  public String getSchema(AccessConfiguration access) {
    // This has the same cast precondition as the connection methods: a non-JDBC
    // AccessConfiguration throws ClassCastException, while isServiceable(access) returns false for
    // it.
    JdbcAccessConfiguration accessConfiguration = (JdbcAccessConfiguration) access;
    return accessConfiguration.getDefaultSchema();
  }

  /**
   * Used by schema normalization, metadata retrieval and the support checks. It returns whatever
   * name the driver reports and rethrows driver errors as DatabaseException.
   */
  private String getDatastoreType(java.sql.Connection rawConnection) throws DatabaseException {

    try {
      DatabaseMetaData metadata = rawConnection.getMetaData();
      return metadata.getDatabaseProductName();

    } catch (SQLException e) {
      throw new DatabaseException(e, "Error getting datastore metadata");
    }
  }
}
