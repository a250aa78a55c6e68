/*
 * Contract for one SQL condition: a left operand FieldInfo, an operator, a list of right-hand
 * FieldInfo values, a label and a case-insensitivity flag. toString renders it as a parenthesised
 * fragment. It uses the subquery map keyed by class alias, together with the list of aliases
 * already joined, to decide whether a subquery operand is referenced by alias or inlined.
 */
package com.lanritec.belvarex.data.external.sqlgeneration;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;
import java.util.Map;

public interface Filter {

  public final static String VERSION = ModuleVersion.register ("$Id: Filter.java 51350 2013-04-09 10:57:19Z JohnRoe $");


  /**
   * @return the filterName
   */
  public FieldInfo getFilterName();
  public String getFilterLabel();

  /**
   * @return the filterCondition
   */
  public SQLConstants.FILTEROPERATORS getFilterCondition();

  public void setFilterName(FieldInfo filterName);
  /**
   * @return the filterValue
   */
  public List<FieldInfo> getFilterValue();

  /**
   * In FilterImpl this appends to the current value list, while the list overload replaces the
   * list.
   */
  public void setFilterValue(FieldInfo filterValue);

  public void setFilterValue(List<FieldInfo> filterValueList);

  /**
   * @param filterLabel the filterLabel to set
   */
  public void setFilterLabel(String filterLabel);

  /**
   * @param filterCondition the filterCondition to set
   */
  public void setFilterCondition(SQLConstants.FILTEROPERATORS filterCondition);

  public String toString(SQLConstants.DIALECT aDialect, Map<String, ISQLSelectQueryCreator> subQryRefMap, List subQryAppendedlist);

  public boolean isCaseInSensitive();

  public void setCaseInsensitive(boolean isCaseInsensitive);

}
