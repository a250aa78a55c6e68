/*
 * Builds the SQL that reserves a batch of IDs from a prefix's row in the Unique ID table, and runs
 * it over the JDBC connection behind a data store Connection. buildUpdateQuery joins
 * updateTableClause, setLastReservedIdAndServiceFieldClause and the key filter.
 * performUpdateRecord runs that UPDATE and then reads the row back with returningClause through
 * readReturnedRow. The database subclasses override the clauses and the run step so that one
 * statement both updates and returns the row. buildUpgradePrepQuery gives an upsert of the row,
 * and the savepoint methods let a caller undo one prefix's work without ending the transaction.
 */
package com.lanritec.platform.datastore.id.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.connection.Connection;
import com.lanritec.platform.datastore.connection.jdbc.JdbcDataStoreConnection;
import com.lanritec.platform.datastore.id.QueryTargetInformation;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.Optional;

/**
 * ID generation SQL in standard form, for databases without a builder of their own (DB2 and
 * others). The UPDATE returns nothing here, so the reserved row is read back with a SELECT on the
 * same connection; the database subclasses return it from the UPDATE itself.
 *
 * Each UPDATE adds the batch to pyLastReservedID and takes it from pzServiceField, so that
 * pzServiceField stays OFFSET_CONST minus pyLastReservedID; pzAggregatedField returns both as
 * "pyLastReservedID?pzServiceField" for the drift check.
 */
public class GenericIDGenerationQueryBuilder implements IDGenerationQueryBuilder
{
  private static final String VERSION = ModuleVersion.register("$Id$");
  static final LogHelper oLog = new LogHelper(GenericIDGenerationQueryBuilder.class);

  protected static final String AGGREGATED_FIELD = "pzAggregatedField";
  protected static final String WHERE_INS_KEY = " WHERE pzInsKey = ?";

  public static JdbcDataStoreConnection getJdbcConnection(final Connection connection)
  {
    // Every Connection handed to these builders must be a JdbcDataStoreConnection; any other type
    // fails here with a ClassCastException.
    return (JdbcDataStoreConnection) connection;
  }

  public static java.sql.Connection getRawConnection(final Connection connection)
  {
    return getJdbcConnection(connection).rawConnection();
  }

  @Override
  public String buildUpdateQuery(final QueryTargetInformation queryTargetInformation, final long batchSize)
  {
    // With table DATA.UNIQUEID and batch 100 this gives "UPDATE DATA.UNIQUEID SET pyLastReservedID
    // = pyLastReservedID + 100, pzServiceField = pzServiceField - 100 WHERE pzInsKey = ?", whose
    // only parameter is the key.
    return updateTableClause(queryTargetInformation) + setLastReservedIdAndServiceFieldClause(batchSize)
        + WHERE_INS_KEY;
  }

  @Override
  public String updateTableClause(QueryTargetInformation queryTargetInformation)
  {
    return "UPDATE " + queryTargetInformation.getFullyQualifiedTableName();
  }

  @Override
  public String setLastReservedIdAndServiceFieldClause(long batchSize)
  {
    // Both fields move by the same batch in opposite directions within one statement, so their sum
    // never changes. The batch is written into the text rather than bound, so each batch size
    // gives its own statement text.
    return " SET pyLastReservedID = pyLastReservedID + " + batchSize + ", pzServiceField = pzServiceField - "
        + batchSize;
  }

  /**
   * The expression that joins the two fields with '?', named pzAggregatedField.
   */
  @Override
  public String setAggregatedField()
  {
    // Uses standard || concatenation. VARCHAR(20) fits any long, since the longest, with its minus
    // sign, is 20 characters.
    return "CAST(pyLastReservedID AS VARCHAR(20)) || '?' || CAST(pzServiceField AS VARCHAR(20)) AS "
        + AGGREGATED_FIELD;
  }

  /**
   * The columns read back after the UPDATE: the last reserved ID and the aggregated field.
   */
  @Override
  public String returningClause()
  {
    return "pyLastReservedID, " + setAggregatedField();
  }

  /**
   * Runs the UPDATE; when it matched the prefix's row, reads the row back in the same transaction.
   */
  @Override
  public IDGenerationInfo performUpdateRecord(final String aPrefix, final Connection connection,
      String uniqueIDQuery) throws SQLException
  {
    final java.sql.Connection rawConnection = getRawConnection(connection);
    final String insKey = IDGenerationHelper.getInsKey(aPrefix);
    try (PreparedStatement ps = rawConnection.prepareStatement(uniqueIDQuery))
    {
      ps.setString(1, insKey);
      // No updated row means the prefix has no row yet. Empty values tell the caller so, and the
      // SELECT is skipped.
      if (ps.executeUpdate() == 0)
      {
        return new IDGenerationInfo(Optional.empty(), Optional.empty());
      }
    }
    // Runs on the same raw connection after the UPDATE, so it sees the values just written. The
    // table name is cut back out of the UPDATE text rather than passed in.
    final String selectQuery = "SELECT " + returningClause() + " FROM " + updatedTable(uniqueIDQuery) + WHERE_INS_KEY;
    try (PreparedStatement ps = rawConnection.prepareStatement(selectQuery))
    {
      ps.setString(1, insKey);
      return readReturnedRow(ps);
    }
  }

  /**
   * The table named by the UPDATE that buildUpdateQuery wrote.
   */
  private static String updatedTable(String uniqueIDQuery)
  {
    final String prefix = "UPDATE ";
    // Takes the text between "UPDATE " and the first " SET ": "UPDATE DATA.UNIQUEID SET ..." gives
    // "DATA.UNIQUEID". A query without " SET " makes indexOf return -1, and substring throws.
    return uniqueIDQuery.substring(prefix.length(), uniqueIDQuery.indexOf(" SET "));
  }

  /**
   * Reads the first row of the statement's result: the last reserved ID, then the aggregated
   * field. No row gives empty values.
   */
  protected IDGenerationInfo readReturnedRow(PreparedStatement ps) throws SQLException
  {
    try (ResultSet rs = ps.executeQuery())
    {
      if (rs.next())
      {
        // Column 1 is read before column 2, in column order. getLong gives 0 for an SQL NULL.
        final long lastReservedId = rs.getLong(1);
        // Column 2 holds the "pyLastReservedID?pzServiceField" text. A null there becomes an empty
        // Optional while the ID stays present.
        return new IDGenerationInfo(Optional.ofNullable(rs.getString(2)), Optional.of(lastReservedId));
      }
    }
    return new IDGenerationInfo(Optional.empty(), Optional.empty());
  }

  /**
   * A MERGE in SQL:2003 form. Parameters: 1 service field and 2 last reserved ID for an existing
   * row; 3 pxInsName, 4 pxObjClass, 5 pyLastReservedID, 6 pyPrefix, 7 pzServiceField and
   * 8 pzInsKey for a new one.
   */
  @Override
  public String buildUpgradePrepQuery(String prefix, QueryTargetInformation queryTargetInformation)
  {
    // The casts give each of the eight placeholders a fixed type, so the database need not infer
    // types from bare parameters.
    return "MERGE INTO " + queryTargetInformation.getFullyQualifiedTableName() + " DST USING (VALUES ("
        + "CAST(? AS BIGINT), CAST(? AS BIGINT), CAST(? AS VARCHAR(128)), CAST(? AS VARCHAR(64)), "
        + "CAST(? AS BIGINT), CAST(? AS VARCHAR(64)), CAST(? AS BIGINT), CAST(? AS VARCHAR(255))))"
        + " AS SRC (updServiceField, updLastReservedID, pxInsName, pxObjClass, pyLastReservedID, pyPrefix,"
        + " pzServiceField, pzInsKey)"
        + mergeBody();
  }

  /**
   * The ON, WHEN MATCHED and WHEN NOT MATCHED parts of the upgrade MERGE, over the source SRC.
   */
  protected String mergeBody()
  {
    // The row is matched on pzInsKey. An existing row takes only its two counters, from parameters
    // 1 and 2; parameters 3 to 8 are used only when the row is missing.
    return " ON (DST.pzInsKey = SRC.pzInsKey)"
        + " WHEN MATCHED THEN UPDATE SET DST.pzServiceField = SRC.updServiceField,"
        + " DST.pyLastReservedID = SRC.updLastReservedID"
        + " WHEN NOT MATCHED THEN INSERT (pxInsName, pxObjClass, pyLastReservedID, pyPrefix, pzServiceField, pzInsKey)"
        + " VALUES (SRC.pxInsName, SRC.pxObjClass, SRC.pyLastReservedID, SRC.pyPrefix, SRC.pzServiceField,"
        + " SRC.pzInsKey)";
  }

  /**
   * The savepoint is named after the node and prefix; where it cannot be set (auto commit on, say),
   * null is returned and logged.
   */
  @Override
  public Savepoint setSavePoint(String nodeID, final String aPrefix, java.sql.Connection rawConnection)
  {
    try
    {
      return rawConnection.setSavepoint(savepointName(nodeID, aPrefix));
    }
    catch (SQLException e)
    {
      oLog.warn("ID Generation: no savepoint could be set for prefix [" + aPrefix + "]", e);
      // Callers get null rather than an exception, so they must check it before passing it to
      // release or rollback.
      return null;
    }
  }

  /**
   * A short name of letters and digits, which every database accepts as identifier.
   */
  protected String savepointName(String nodeID, String aPrefix)
  {
    // Hex of the hash of node and prefix joined by "!". A negative hash prints as eight hex digits
    // with no minus sign, so the name holds only letters and digits. Two different pairs can share
    // a hash, and so a name.
    return "IDGEN" + Integer.toHexString((nodeID + "!" + aPrefix).hashCode()).toUpperCase();
  }

  @Override
  public void releaseSavePoint(Savepoint savepoint, java.sql.Connection rawConnection)
  {
    try
    {
      rawConnection.releaseSavepoint(savepoint);
    }
    catch (SQLException e)
    {
      // Only logged, not rethrown, so the caller carries on.
      oLog.warn("ID Generation: the savepoint could not be released", e);
    }
  }

  @Override
  public void rollbackToSavePoint(Savepoint savepoint, java.sql.Connection rawConnection)
  {
    try
    {
      rawConnection.rollback(savepoint);
    }
    catch (SQLException e)
    {
      // Logged, not rethrown, like the release. It is the only one of the three savepoint failures
      // logged at error level.
      oLog.error("ID Generation: rollback to the savepoint failed", e);
    }
  }
}
