/*
 * Renders a RANK() window expression over one field, optionally partitioned by fields that the
 * caller passes in. The query creator appends this expression to its select list. When numRows is
 * set, the creator wraps its statement in an outer SELECT that keeps rows ranked at or below
 * numRows, and it finds the rank column by the alias written at the end of this expression.
 * numRows is the only part that can change after construction.
 */
package com.lanritec.belvarex.data.external.sqlgeneration;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

/******************************************************************************
 * Implementation of the RANK clause: numbers the rows of a query by one field so that the
 * query keeps only the first numRows of them. BOTTOM_RANKED ranks the lowest values first.
 ******************************************************************************/
public class RankClauseImpl implements RankClause {

  private static final String VERSION = ModuleVersion.register ("$Id: RankClauseImpl.java $");

  private final SQLConstants.PARTITION_TYPE partitionType;

  private final SQLConstants.RANK_TYPE rankType;

  /** The field the rows are ranked by; its alias names the rank column */
  private final FieldInfo rankField;

  /**
   * Kept as text and written into the creator's outer filter as it is, so "5" yields "<= 5"; null
   * means the rows are not cut off.
   */
  private String numRows;

  public RankClauseImpl(SQLConstants.PARTITION_TYPE aPartitionType, SQLConstants.RANK_TYPE aRankType, FieldInfo aRankField, String aNumRows) {
    partitionType = aPartitionType;
    rankType = aRankType;
    rankField = aRankField;
    numRows = aNumRows;
  }

  public String getNumRows() {
    return numRows;
  }

  public void setNumRows(String aNumRows) {
    numRows = aNumRows;
  }

  public SQLConstants.PARTITION_TYPE getPartitionType() {
    return partitionType;
  }

  public SQLConstants.RANK_TYPE getRankType() {
    return rankType;
  }

  public FieldInfo getRankField() {
    return rankField;
  }

  /**
   * Renders RANK() OVER ([PARTITION BY col, ...] ORDER BY col ASC) "alias". The fields of
   * partOfFieldList, when there are any, partition the ranking; PARTITION_TYPE.ALL with no such
   * fields ranks over every row.
   */
  public String toString(SQLConstants.DIALECT aDialect, List<FieldInfo> partOfFieldList) {
    StringBuilder rankStr = new StringBuilder("RANK() OVER (");
    // A null or empty list renders no PARTITION BY, so the rank covers all rows; the creator
    // always passes null. With fields X under alias A and Y under alias B, the output is PARTITION
    // BY "A".X, "B".Y followed by a space before ORDER BY.
    if (partOfFieldList != null && !partOfFieldList.isEmpty()) {
      rankStr.append("PARTITION BY ");
      String sep = "";
      for (FieldInfo field : partOfFieldList) {
        rankStr.append(sep).append(columnOf(field));
        sep = ", ";
      }
      rankStr.append(" ");
    }
    // Any rank type other than BOTTOM_RANKED, null included, sorts DESC.
    rankStr.append("ORDER BY ").append(columnOf(rankField));
    // BOTTOM_RANKED keeps the lowest values, so they must rank first.
    rankStr.append(rankType == SQLConstants.RANK_TYPE.BOTTOM_RANKED ? " ASC" : " DESC");
    rankStr.append(")");
    // The alias is written in double quotes, which keeps its case; the creator reads it back from
    // the end of this string.
    if (rankField.getFieldAlias() != null) {
      rankStr.append(" \"").append(rankField.getFieldAlias()).append("\"");
    }
    return rankStr.toString();
  }

  /**
   * Uses the same rule as SelectClauseImpl: literals, database functions and fields without a
   * class alias are written by their bare name, and others as "alias".name, so class alias T and
   * field Name give "T".Name.
   */
  private static String columnOf(FieldInfo field) {
    if (!field.isLiteral() && !field.isDbFunction() && field.getClassAlias() != null) {
      return "\"" + field.getClassAlias() + "\"." + field.getFieldName();
    }
    return field.getFieldName();
  }
}
