package com.lanritec.belvarex.priv.rulemgmt.schema;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

/**
 * Wraps a generated DDL statement together with information about the change it makes.
 */
public interface DDLWrapper
{
  static final String COPYRIGHT = "Copyright (c) 2010  Example Software Inc.";
  static final String VERSION = ModuleVersion.register("$Id: DDLWrapper.java 186628 2016-04-11 08:43:18Z LeeHarmon $");

  /**
   * Returns the DDL text of this change; getStatementWithParameters is a separate form of the same
   * statement with its parameters included.
   */
  public String getStatement();

  String getStatementWithParameters();

  /** @return the list of affected classes */
  public List<String> getAffectedClasses();

  /** @return a String containing the name of the new column. */
  public String getNewColumnName();

  /** @return a String containing the name of the affected column. */
  public String getColumnName();

  /** @return true if a new column is added. */
  public boolean isNewColumn();

  /** @return true if the column type is changed. */
  public boolean isTypeChange();

  /** @return true if the schema exceeds the page size. */
  public boolean exceedsPageSize();

  /** @return a String containing the name of the target schema. */
  public String getTargetSchemaName();

  /** @return true if we are allowed to alter or change columns in the target schema. */
  public boolean isChangeInAccessibleSchema();

  /**
   * @return the name of the missing DB2 database, if any.
   */
  String getMissingDB2DatabaseName();

  /**
   * True when this change must be applied, as opposed to an optional one.
   */
  boolean isRequiredChange();

  public String getDatabaseName();

  /** @return target table name. */
  public String getTableName();

  /**
   * @return true if the schema contains objects that cannot be imported.
   */
  boolean containsNonImportableObjects();

  /**
   * Database type of the system the schema was exported from, compared with getTargetDBType to
   * decide vendor compatibility.
   */
  public int getSourceDBType();

  public int getTargetDBType();

  /**
   * When false, the statement was generated across database vendors, so column types may need
   * translating.
   */
  public boolean wasExportedFromSameDBVendor();

  /** @return the origin of this statement. */
  public String getOrigin();

  /**
   * Holds the error raised while generating this statement, if generation failed.
   */
  public String getGenerationError();

  /**
   * Identifies the hotfix this statement belongs to, when it came from one.
   */
  public String getHotfixID();

  /**
   * @return true if the statement has been executed on the DB.
   */
  public boolean isStatementExecuted();

  /**
   * setter for statementExecuted.
   *
   * @param statementExecuted
   */
  public void setStatementExecuted(boolean statementExecuted);

  /** @return true if the object is a view. */
  public boolean isView();

  /**
   * Adds comments to this statement.
   *
   * @param action
   */
  void addComments(String action);

  /**
   * @return the accumulated comments.
   */
  String getComments();
};
