/*
 * Describes one item of a generated SQL statement: a column qualified by a class alias, a literal,
 * or a database function. It also carries an output alias, sort direction and order, summary
 * function and display order. FilterImpl reads the literal, function, alias, CLOB and escape
 * settings to render condition operands.
 */
package com.lanritec.belvarex.data.external.sqlgeneration;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface FieldInfo {

  public final static String VERSION = ModuleVersion.register ("$Id: FieldInfo.java 69660 2013-09-24 11:47:34Z JaneDoe $");

  String getFieldName();
  String getFieldAlias();
  String getClassAlias();
  SQLConstants.SORT_TYPE getSortType();

  public boolean isLiteral();
  public boolean isDbFunction();
  public int getSortOrder();

  public int getFieldOrder();
  public String getFieldHashedValue();
  public void setSortOrder(int sortOrder);

  public boolean hasFunction();
  public SQLConstants.SUMMARY_FUNCTION getSumFunc();
  public void setSummaryFunction(SQLConstants.SUMMARY_FUNCTION aFunc);


  public void setSortType(SQLConstants.SORT_TYPE aSortType);
  public String getActualPropName();
  void setActualPropertyName(String aActualPropName);
  public void setFieldHashedValue(String aFieldHashedValue);
  public void setFieldOrder(int fieldOrder);
  public void setFieldName(String fieldName);

  void setFieldAlias(String fieldAlias);
  public boolean isClob();
  public char getEscapeChar();
}
