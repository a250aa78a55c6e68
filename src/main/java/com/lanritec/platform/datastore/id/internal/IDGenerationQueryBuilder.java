/*
 * Hides the database dialect for the unique-ID table: it builds the update and upgrade-merge SQL,
 * runs the update and manages savepoints. Callers set a savepoint first, roll back to it only on
 * SQLException and release it afterwards, and must allow for a null savepoint.
 */
package com.lanritec.platform.datastore.id.internal;

import com.lanritec.platform.datastore.connection.Connection;
import com.lanritec.platform.datastore.id.QueryTargetInformation;

import java.sql.SQLException;
import java.sql.Savepoint;

public interface IDGenerationQueryBuilder
{
  public String buildUpdateQuery(final QueryTargetInformation queryTargetInformation, final long batchSize);

  public String buildUpgradePrepQuery(String prefix, QueryTargetInformation queryTargetInformation);

  /**
   * An empty last reserved id in the result means no row matched, and the caller then inserts the
   * first batch instead.
   */
  public IDGenerationInfo performUpdateRecord(final String aPrefix, final Connection connection,
      String uniqueIDQuery) throws SQLException;

  String updateTableClause(QueryTargetInformation queryTargetInformation);

  String setLastReservedIdAndServiceFieldClause(long batchSize);

  public String setAggregatedField();

  public String returningClause();

  public Savepoint setSavePoint(String nodeID, final String aPrefix,
      java.sql.Connection rawConnection);

  public void releaseSavePoint(Savepoint savepoint,
      java.sql.Connection rawConnection);

  public void rollbackToSavePoint(Savepoint savepoint, java.sql.Connection rawConnection);
}
