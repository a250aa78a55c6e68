/*
 * Describes one cached data page with a getter and setter for its name and for two flags,
 * parameterized and large.
 */
package com.lanritec.belvarex.priv.runtime.packaging;

/**
 * Cached Data Page Detail
 */
public interface ICachedDataPageInfo
{

  public String getDataPageName();

  public void setDataPageName(String value);

  public boolean isParameterizedDataPage();

  public void setParameterizedDataPage(boolean value);
  
  public boolean isLargeDataPage();
  
  public void setLargeDataPage(boolean isLargeDataPage);
}
