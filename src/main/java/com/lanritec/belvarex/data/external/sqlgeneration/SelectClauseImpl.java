/*
 * Keeps the fields of a select list and renders them into the SELECT, GROUP BY and ORDER BY parts.
 * Every add records the field in selectFields, which fixes the column order of the rendered list.
 * List fields and group-by fields are also kept in lists of their own, while an aggregate is
 * marked on the field itself. ORDER BY is worked out from the fields' sort orders when it renders,
 * so a sort set on a field after it was added still counts.
 */
package com.lanritec.belvarex.data.external.sqlgeneration;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/******************************************************************************
 * Implementation of SELECT clause
 ******************************************************************************/
public class SelectClauseImpl implements SelectClause {

  private static final String VERSION = ModuleVersion.register ("$Id: SelectClauseImpl.java $");

  /** Sort order a field has until one is set (see FieldInfoImpl) */
  private static final int NO_SORT_ORDER = 99999;

  /** Every selected field, in the order it was added */
  private final List<FieldInfo> selectFields = new ArrayList<FieldInfo>();

  /**
   * Holds only the fields added through addListField; the creator checks it to decide whether the
   * rank needs a leading comma.
   */
  private final List<FieldInfo> listFields = new ArrayList<FieldInfo>();

  private final List<FieldInfo> groupByFields = new ArrayList<FieldInfo>();

  /**
   * Set by removeDuplicateRows; when false, a plain SELECT is rendered.
   */
  private boolean distinct = false;

  protected SelectClauseImpl() {
  }

  /**
   * Returns a new, empty SELECT clause.
   */
  public static SelectClauseImpl getInstance() {
    return new SelectClauseImpl();
  }

  public void addListField(FieldInfo aField) {
    listFields.add(aField);
    selectFields.add(aField);
  }

  public void addGroupByField(FieldInfo aField) {
    groupByFields.add(aField);
    selectFields.add(aField);
  }

  public void addAggregateField(FieldInfo aField, SQLConstants.SUMMARY_FUNCTION aFunc) {
    // Changes the caller's field: the function is stored on it and read back when the list
    // renders.
    aField.setSummaryFunction(aFunc);
    selectFields.add(aField);
  }

  public List<FieldInfo> getListFields() {
    return listFields;
  }

  public void removeDuplicateRows(boolean removeDuplicates) {
    distinct = removeDuplicates;
  }

  public String toString(SQLConstants.DIALECT aDialect) {
    StringBuilder selectStr = new StringBuilder("SELECT ");
    if (distinct) {
      selectStr.append("DISTINCT ");
    }
    String sep = "";
    for (FieldInfo field : selectFields) {
      selectStr.append(sep);
      // An aggregate renders as the enum name around the column, so COUNT with class alias T and
      // field ID gives COUNT("T".ID).
      if (field.getSumFunc() != null) {
        selectStr.append(field.getSumFunc().name()).append("(").append(columnOf(field)).append(")");
      }
      else {
        selectStr.append(columnOf(field));
      }
      // The alias follows in double quotes; without one, the column keeps its own name in the
      // result.
      if (field.getFieldAlias() != null) {
        selectStr.append(" AS \"").append(field.getFieldAlias()).append("\"");
      }
      sep = ", ";
    }
    return selectStr.toString();
  }

  public String getGroupByClause() {
    // Grouping matters only when something is aggregated or grouping fields were given.
    if (groupByFields.isEmpty()) {
      return "";
    }
    StringBuilder groupStr = new StringBuilder(" GROUP BY ");
    String sep = "";
    for (FieldInfo field : groupByFields) {
      groupStr.append(sep).append(columnOf(field));
      sep = ", ";
    }
    return groupStr.toString();
  }

  public String getOrderByClause() {
    return getOrderByClause(false);
  }

  public String getOrderByClause(boolean aByResultName) {
    List<FieldInfo> sorted = new ArrayList<FieldInfo>();
    for (FieldInfo field : selectFields) {
      // Fields still at NO_SORT_ORDER are left out; any other value, negative ones included, takes
      // part.
      if (field.getSortOrder() != NO_SORT_ORDER) {
        sorted.add(field);
      }
    }
    if (sorted.isEmpty()) {
      return "";
    }
    // Sorted ascending by sort order; Collections.sort is stable, so fields with equal orders keep
    // their select-list order.
    Collections.sort(sorted, new Comparator<FieldInfo>() {
      public int compare(FieldInfo a, FieldInfo b) {
        return a.getSortOrder() < b.getSortOrder() ? -1 : (a.getSortOrder() == b.getSortOrder() ? 0 : 1);
      }
    });
    StringBuilder orderStr = new StringBuilder(" ORDER BY ");
    String sep = "";
    for (FieldInfo field : sorted) {
      // A null sort type is written as ASC. With Name at order 2 as DESC and ID at order 1 with no
      // type, the result is ORDER BY ID ASC, Name DESC.
      orderStr.append(sep).append(aByResultName ? resultNameOf(field) : columnOf(field)).append(" ").append(field.getSortType() == null ? SQLConstants.SORT_TYPE.ASC : field.getSortType());
      sep = ", ";
    }
    return orderStr.toString();
  }

  /**
   * A column is written as "alias".name when it has a class alias and is neither a literal nor
   * a database function, as in filters.
   */
  private static String columnOf(FieldInfo field) {
    if (!field.isLiteral() && !field.isDbFunction() && field.getClassAlias() != null) {
      return "\"" + field.getClassAlias() + "\"." + field.getFieldName();
    }
    return field.getFieldName();
  }

  /** A column as the result of the statement names it: its alias, else its name. */
  private static String resultNameOf(FieldInfo field) {
    // The alias is quoted as in the select list, so it matches the name written there.
    return field.getFieldAlias() != null ? "\"" + field.getFieldAlias() + "\"" : field.getFieldName();
  }
}
