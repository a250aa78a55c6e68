/*
 * Adapts the generic builder to Oracle, so that one call both reserves the batch and returns the
 * row. buildUpdateQuery wraps the UPDATE in an anonymous PL/SQL block whose RETURNING ... INTO
 * fills two bind variables. performUpdateRecord runs the block through a CallableStatement and
 * reads parameters 2 and 3. The upgrade MERGE takes a one-row SELECT from DUAL and the shared
 * mergeBody.
 */
package com.lanritec.platform.datastore.id.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.connection.Connection;
import com.lanritec.platform.datastore.id.QueryTargetInformation;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Types;
import java.util.Optional;

/**
 * ID generation SQL for Oracle: the UPDATE returns the reserved row with RETURNING ... INTO, run
 * as a PL/SQL block whose out parameters 2 and 3 receive it; the upgrade preparation is a MERGE.
 */
public class IDGenerationQueryBuilderOracle extends GenericIDGenerationQueryBuilder
{
  private static final String VERSION = ModuleVersion.register("$Id$");

  @Override
  public String buildUpdateQuery(final QueryTargetInformation queryTargetInformation, final long batchSize)
  {
    // The block reads "BEGIN UPDATE t SET ... WHERE pzInsKey = ? RETURNING pyLastReservedID,
    // TO_CHAR(...) || '?' || TO_CHAR(...) INTO ?, ?; END;". The key is parameter 1 and the two
    // INTO targets are 2 and 3.
    return "BEGIN " + updateTableClause(queryTargetInformation) + setLastReservedIdAndServiceFieldClause(batchSize)
        + WHERE_INS_KEY + " RETURNING " + returningClause() + " INTO ?, ?; END;";
  }

  @Override
  public String setAggregatedField()
  {
    // Has no AS alias, since a RETURNING ... INTO list takes plain expressions. The value lands in
    // out parameter 3.
    return "TO_CHAR(pyLastReservedID) || '?' || TO_CHAR(pzServiceField)";
  }

  @Override
  public IDGenerationInfo performUpdateRecord(final String aPrefix, final Connection connection,
      String uniqueIDQuery) throws SQLException
  {
    try (CallableStatement cs = getRawConnection(connection).prepareCall(uniqueIDQuery))
    {
      cs.setString(1, IDGenerationHelper.getInsKey(aPrefix));
      // The types follow the RETURNING order: the ID as BIGINT, then the aggregated text as
      // VARCHAR.
      cs.registerOutParameter(2, Types.BIGINT);
      cs.registerOutParameter(3, Types.VARCHAR);
      cs.execute();
      // No matching row leaves the out parameters null.
      final long lastReservedId = cs.getLong(2);
      // getLong gives 0 for a null, so wasNull, not the value itself, shows that no row matched.
      if (cs.wasNull())
      {
        return new IDGenerationInfo(Optional.empty(), Optional.empty());
      }
      return new IDGenerationInfo(Optional.ofNullable(cs.getString(3)), Optional.of(lastReservedId));
    }
  }

  @Override
  public String buildUpgradePrepQuery(String prefix, QueryTargetInformation queryTargetInformation)
  {
    // Oracle needs FROM DUAL for a one-row SELECT, and the casts use Oracle's NUMBER and VARCHAR2
    // types.
    return "MERGE INTO " + queryTargetInformation.getFullyQualifiedTableName() + " DST USING (SELECT"
        + " CAST(? AS NUMBER(18)) AS updServiceField, CAST(? AS NUMBER(18)) AS updLastReservedID,"
        + " CAST(? AS VARCHAR2(128)) AS pxInsName, CAST(? AS VARCHAR2(64)) AS pxObjClass,"
        + " CAST(? AS NUMBER(18)) AS pyLastReservedID, CAST(? AS VARCHAR2(64)) AS pyPrefix,"
        + " CAST(? AS NUMBER(18)) AS pzServiceField, CAST(? AS VARCHAR2(255)) AS pzInsKey FROM DUAL) SRC"
        + mergeBody();
  }

  /**
   * Oracle has no release of a savepoint: it ends with the transaction.
   */
  @Override
  public void releaseSavePoint(Savepoint savepoint, java.sql.Connection rawConnection)
  {
  }
}
