package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.internal.store.DataStorePreparedStatement;
import com.lanritec.belvarex.data.internal.store.cassandra.CassandraBoundStatement;
import com.lanritec.belvarex.priv.ModuleVersion;

public class TraceUtils {
  private static final String VERSION = ModuleVersion.register("$Id$");

  /**
   * For a Cassandra bound statement, return its table name with keyspace.
   * Otherwise just return the table name from the statement.
   */
  public String getTableNameWithKeyspace(DataStorePreparedStatement aStmt) {
    // Cassandra statements carry a keyspace that must be included; other statements report only
    // their table name.
    if (aStmt instanceof CassandraBoundStatement) {
      return ((CassandraBoundStatement)aStmt).getTableNameWithKeyspace();
    } else {
      return aStmt.getTableName();
    }
  }
}
