/*
 * Contract for the select list that a query creator holds. Fields are added as one of three kinds.
 * The same clause renders the SELECT list, the GROUP BY and the ORDER BY, and the creator places
 * these around the FROM, WHERE and set-operation parts.
 */
package com.lanritec.belvarex.data.external.sqlgeneration;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

/**
 * The column list of a query: plain fields, fields the rows are grouped by (which are selected
 * too) and aggregated fields. A field given a sort order is also an ORDER BY column.
 */
public interface SelectClause {

  public final static String VERSION = ModuleVersion.register ("$Id: SelectClause.java $");

  /**
   * A list field is selected and is also returned by getListFields.
   */
  public void addListField(FieldInfo aField);

  public void addGroupByField(FieldInfo aField);

  /**
   * Sets the field's summary function, so the select list writes it as FUNC(column).
   */
  public void addAggregateField(FieldInfo aField, SQLConstants.SUMMARY_FUNCTION aFunc);

  /** The plain fields, in the order they were added. */
  public List<FieldInfo> getListFields();

  /** Sets DISTINCT on the select. */
  public void removeDuplicateRows(boolean removeDuplicates);

  /** Renders "SELECT [DISTINCT] col, ..." */
  public String toString(SQLConstants.DIALECT aDialect);

  /** Renders " GROUP BY col, ..." or an empty string. */
  public String getGroupByClause();

  /** Renders " ORDER BY col ASC|DESC, ..." or an empty string. */
  public String getOrderByClause();

  /**
   * As getOrderByClause, with aByResultName naming each column as the result names it (its
   * alias, else its name), for a sort outside the select: after a rank or a set operation.
   */
  public String getOrderByClause(boolean aByResultName);
}
