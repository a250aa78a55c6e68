/*
 * Maps each database administration action to a privilege name string, which toString returns in
 * place of the constant name.
 */
package com.lanritec.belvarex.data.internal.access.database.schema;

enum DBAPrivilege 
{  
  UPDATE_STATS_PRIVILEGE("pxDBTableUpdateStatistics"),
  DROP_INDEX_PRIVILEGE("pxDBDropIndex"),
  CREATE_INDEX_PRIVILEGE("pxDBUpdateIndex"),
  TABLE_USAGE_PRIVILEGE("pxDBTableUsage"),
  INTROSPECT_PRIVILEGE("pxDBIntrospect"),
  DEFRAGMENT_PRIVILEGE("pxDBTableDefragment"),
  GET_STATS_PRIVILEGE("pxDBTableGetStatistics"),
  ALTER_COLUMN_SIZE_PRIVILEGE("pxDBAlterColumn"),
  RUN_SELECT_QUERY_PRIVILEGE("pxDBSelectQuery"),
  EXPLAIN_PLAN_PRIVILEGE("pxDBExplainPlan"),
  VIEW_SELECT_QUERY("pxViewAndSelectQuery"),
  VIEW_EXPLAIN_PLAN("pxViewAndOptimizeQuery"),
  VIEW_SCHEMA("pxViewAndOptimizeSchema");
  
  private final String privilege;
  DBAPrivilege(String privilege) 
  {
    this.privilege = privilege;
  }
  
  /**
   * Printing or concatenating a constant therefore yields a name such as "pxDBIntrospect", not
   * INTROSPECT_PRIVILEGE.
   */
  @Override
  public String toString() 
  {
    return privilege;
  }
}
