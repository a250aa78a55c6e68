/*
 * Holds one filter as four strings: an operation, a column name, a value and a column data type,
 * each with a getter and setter and no checks on what is stored.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

public class FilterData
{
  private static final String VERSION = ModuleVersion
    .register("$Id: FilterData.java 196736 2016-06-09 06:36:38Z DevUserA $");

  private String mFilterOperation;
  private String mFilterName;
  private String mFilterValue;
  private String mFilterColumnDataType;
  
  public String getFilterOperation()
  {
    return mFilterOperation;
  }
  
  public void setFilterOperation(String mFilterOperation)
  {
    this.mFilterOperation = mFilterOperation;
  }
  
  public String getFilterName()
  {
    return mFilterName;
  }
  
  public void setFilterName(String mFilterName)
  {
    this.mFilterName = mFilterName;
  }
  
  public String getFilterValue()
  {
    return mFilterValue;
  }
  
  public void setFilterValue(String mFilterValue)
  {
    this.mFilterValue = mFilterValue;
  }
  
  public String getFilterColumnDataType()
  {
    return mFilterColumnDataType;
  }
  
  public void setFilterColumnDataType(String mFilterColumnDataType)
  {
    this.mFilterColumnDataType = mFilterColumnDataType;
  }
  
  /**
   * True only when operation, name and value are all blank, and the data type is ignored; for
   * example, a filter with name "status" and nothing else set is not invalid.
   */
  public boolean isInvalidFilter()
  {
    return ( StringUtils.isBlank(this.mFilterOperation) && StringUtils.isBlank(this.mFilterName) && StringUtils.isBlank(this.mFilterValue) );
  }

  @Override
  public String toString()
  {
    // The column data type is left out of the text, so two filters differing only in type print
    // the same.
    return StringUtils.concat(0, "Filter Name::", mFilterName, "::Filter Operation::",mFilterOperation,"::Filter Value::", mFilterValue);
  }
  
}
