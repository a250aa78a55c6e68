/*
 * Adapts the generic builder to PostgreSQL. buildUpdateQuery adds RETURNING, so one UPDATE
 * reserves the batch and yields the row, which performUpdateRecord reads through readReturnedRow.
 * buildUpgradePrepQuery binds all eight values once in a WITH source and upserts the row keyed on
 * pzInsKey.
 */
package com.lanritec.platform.datastore.id.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.connection.Connection;
import com.lanritec.platform.datastore.id.QueryTargetInformation;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * ID generation SQL for PostgreSQL: the UPDATE returns the reserved row (RETURNING), and the
 * upgrade preparation is an INSERT ... ON CONFLICT on pzInsKey.
 */
public class IDGenerationQueryBuilderPostgres extends GenericIDGenerationQueryBuilder
{
  private static final String VERSION = ModuleVersion.register("$Id$");

  @Override
  public String buildUpdateQuery(final QueryTargetInformation queryTargetInformation, final long batchSize)
  {
    // RETURNING follows WHERE and yields the updated columns as a result set; the key remains
    // parameter 1.
    return updateTableClause(queryTargetInformation) + setLastReservedIdAndServiceFieldClause(batchSize)
        + WHERE_INS_KEY + " RETURNING " + returningClause();
  }

  @Override
  public String setAggregatedField()
  {
    // VARCHAR without a length, which PostgreSQL takes as unbounded.
    return "CAST(pyLastReservedID AS VARCHAR) || '?' || CAST(pzServiceField AS VARCHAR) AS " + AGGREGATED_FIELD;
  }

  @Override
  public IDGenerationInfo performUpdateRecord(final String aPrefix, final Connection connection,
      String uniqueIDQuery) throws SQLException
  {
    try (PreparedStatement ps = getRawConnection(connection).prepareStatement(uniqueIDQuery))
    {
      ps.setString(1, IDGenerationHelper.getInsKey(aPrefix));
      // When no row matches, the result is empty and is read as empty values.
      return readReturnedRow(ps);
    }
  }

  /**
   * Parameters as in the generic MERGE: 1 service field and 2 last reserved ID for an existing row,
   * 3 to 8 the values of a new one.
   */
  @Override
  public String buildUpgradePrepQuery(String prefix, QueryTargetInformation queryTargetInformation)
  {
    // ON CONFLICT (pzInsKey) needs a unique index or constraint on pzInsKey. The update reads
    // parameters 1 and 2 from SRC, because EXCLUDED would hold the insert values, parameters 5 and
    // 7.
    return "WITH SRC AS (SELECT CAST(? AS BIGINT) AS updServiceField, CAST(? AS BIGINT) AS updLastReservedID,"
        + " CAST(? AS VARCHAR) AS pxInsName, CAST(? AS VARCHAR) AS pxObjClass, CAST(? AS BIGINT) AS pyLastReservedID,"
        + " CAST(? AS VARCHAR) AS pyPrefix, CAST(? AS BIGINT) AS pzServiceField, CAST(? AS VARCHAR) AS pzInsKey)"
        + " INSERT INTO " + queryTargetInformation.getFullyQualifiedTableName()
        + " (pxInsName, pxObjClass, pyLastReservedID, pyPrefix, pzServiceField, pzInsKey)"
        + " SELECT pxInsName, pxObjClass, pyLastReservedID, pyPrefix, pzServiceField, pzInsKey FROM SRC"
        + " ON CONFLICT (pzInsKey) DO UPDATE SET pzServiceField = (SELECT updServiceField FROM SRC),"
        + " pyLastReservedID = (SELECT updLastReservedID FROM SRC)";
  }
}
