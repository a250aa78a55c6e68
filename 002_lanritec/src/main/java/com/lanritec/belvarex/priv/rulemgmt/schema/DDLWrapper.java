package com.lanritec.belvarex.priv.rulemgmt.schema;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

/**
 * Describes one generated DDL statement together with its target, its origin and its execution
 * state.
 */
public interface DDLWrapper {

  String COPYRIGHT = "Copyright (c) 2010  Pegasystems Inc.";
  String VERSION = ModuleVersion.register("$Id: DDLWrapper.java 0 2019-10-10 14:59:48Z - $");

  /**
   * @return the statement without its parameters applied
   */
  String getStatement();

  /**
   * @return the statement with its parameters applied
   */
  String getStatementWithParameters();

  /**
   * Raw List; the element type is not fixed by this interface.
   */
  List getAffectedClasses();

  String getNewColumnName();

  boolean isNewColumn();

  boolean isTypeChange();

  /**
   * exceedsPageSize return true if length of DDL statement is greater than maximum allowed by the
   * DBMS
   *
   * @return a boolean
   */
  boolean exceedsPageSize();

  /**
   * Read together with isChangeInAccessibleSchema, which reports a target schema other than the
   * pega schema.
   */
  String getTargetSchemaName();

  /**
   * isChangeInAccessibleSchema returns true if the ddl wrapper is for a schema different from the
   * pega schema.
   *
   * @return a boolean
   */
  boolean isChangeInAccessibleSchema();

  String getMissingDB2DatabaseName();

  boolean isRequiredChange();

  String getDatabaseName();

  String getTableName();

  boolean containsNonImportableObjects();

  /**
   * Source and target types are DB type codes like the int used by DDLFormatter, where 3 gets the
   * SPUFI line limit.
   */
  int getSourceDBType();

  int getTargetDBType();

  boolean wasExportedFromSameDBVendor();

  /**
   * @return the origin of the DDL
   */
  String getOrigin();

  /**
   * getGenerationError returns a non null string upon exception
   *
   * @return String
   */
  String getGenerationError();

  /**
   * @return the hotfix ID
   */
  String getHotfixID();

  /**
   * isStatementExecuted returns true if the DDL was executed
   *
   * @return a boolean
   */
  boolean isStatementExecuted();

  /**
   * @param iState true if the DDL was executed
   */
  void setStatementExecuted(boolean iState);

  /**
   * A wrapper describes either a view or another database object such as a table.
   */
  boolean isView();

  /**
   * addComments adds a statement in-line comment, so will result in a database statement error if
   * non-comment like characters are included in iComment
   *
   * @param iComment the comment to add
   */
  void addComments(String iComment);

  /**
   * getComments method returns any instructions that appear on the line above the DDL
   *
   * @return String
   */
  String getComments();
}
