/*
 * Holds the target of a write statement, named either by class or by schema and table, as plain
 * nullable properties that the update, delete and merge descriptions extend;
 * NativeSQLContentHelper.copyTarget always copies all three together.
 */
package com.lanritec.belvarex.data.external.sqlapi.model;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * What the insert, delete and merge statement descriptions share: the target the statement
 * writes to, named either by class or by schema and table.
 */
public class StatementInfo
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /** Null until set; a class target wins over a schema and table target. */
  private String targetClass;
  /**
   * Used together with targetTable when no class target is set.
   */
  private String targetSchema;
  private String targetTable;

  public String getTargetClass()
  {
    return targetClass;
  }

  public void setTargetClass(String targetClass)
  {
    this.targetClass = targetClass;
  }

  public String getTargetSchema()
  {
    return targetSchema;
  }

  public void setTargetSchema(String targetSchema)
  {
    this.targetSchema = targetSchema;
  }

  public String getTargetTable()
  {
    return targetTable;
  }

  public void setTargetTable(String targetTable)
  {
    this.targetTable = targetTable;
  }
}
