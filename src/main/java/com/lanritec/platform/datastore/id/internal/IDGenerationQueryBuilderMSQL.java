/*
 * Adapts the generic builder to SQL Server, so that one UPDATE both reserves the batch and returns
 * the row. buildUpdateQuery puts an OUTPUT clause between SET and WHERE, whose INSERTED columns
 * give the values after the update. performUpdateRecord runs the statement as a query and reads
 * the row through readReturnedRow. The upgrade MERGE takes a one-row SELECT as its source and
 * shares mergeBody with the other builders.
 */
package com.lanritec.platform.datastore.id.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.connection.Connection;
import com.lanritec.platform.datastore.id.QueryTargetInformation;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Savepoint;

/**
 * ID generation SQL for Microsoft SQL Server: the UPDATE returns the reserved row through its
 * OUTPUT clause, and the upgrade preparation is a MERGE.
 */
public class IDGenerationQueryBuilderMSQL extends GenericIDGenerationQueryBuilder
{
  private static final String VERSION = ModuleVersion.register("$Id$");

  @Override
  public String buildUpdateQuery(final QueryTargetInformation queryTargetInformation, final long batchSize)
  {
    // In SQL Server's UPDATE, OUTPUT comes before WHERE, so the key stays parameter 1: "UPDATE t
    // SET ... OUTPUT INSERTED.pyLastReservedID, ... WHERE pzInsKey = ?".
    return updateTableClause(queryTargetInformation) + setLastReservedIdAndServiceFieldClause(batchSize)
        + " OUTPUT " + returningClause() + WHERE_INS_KEY;
  }

  @Override
  public String setAggregatedField()
  {
    // SQL Server joins strings with + rather than ||, and INSERTED gives the values after the
    // update.
    return "CAST(INSERTED.pyLastReservedID AS VARCHAR(20)) + '?' + CAST(INSERTED.pzServiceField AS VARCHAR(20)) AS "
        + AGGREGATED_FIELD;
  }

  @Override
  public String returningClause()
  {
    return "INSERTED.pyLastReservedID, " + setAggregatedField();
  }

  @Override
  public IDGenerationInfo performUpdateRecord(final String aPrefix, final Connection connection,
      String uniqueIDQuery) throws SQLException
  {
    try (PreparedStatement ps = getRawConnection(connection).prepareStatement(uniqueIDQuery))
    {
      ps.setString(1, IDGenerationHelper.getInsKey(aPrefix));
      // When no row matches, OUTPUT returns an empty result, which readReturnedRow turns into
      // empty values; no second SELECT is needed.
      return readReturnedRow(ps);
    }
  }

  @Override
  public String buildUpgradePrepQuery(String prefix, QueryTargetInformation queryTargetInformation)
  {
    // Uses NVARCHAR for the text columns. The trailing semicolon is needed, because SQL Server
    // requires a MERGE to end with one.
    return "MERGE INTO " + queryTargetInformation.getFullyQualifiedTableName() + " AS DST USING (SELECT"
        + " CAST(? AS BIGINT) AS updServiceField, CAST(? AS BIGINT) AS updLastReservedID,"
        + " CAST(? AS NVARCHAR(128)) AS pxInsName, CAST(? AS NVARCHAR(64)) AS pxObjClass,"
        + " CAST(? AS BIGINT) AS pyLastReservedID, CAST(? AS NVARCHAR(64)) AS pyPrefix,"
        + " CAST(? AS BIGINT) AS pzServiceField, CAST(? AS NVARCHAR(255)) AS pzInsKey) AS SRC"
        + mergeBody() + ";";
  }

  /**
   * SQL Server has no release of a savepoint: it ends with the transaction.
   */
  @Override
  public void releaseSavePoint(Savepoint savepoint, java.sql.Connection rawConnection)
  {
  }
}
