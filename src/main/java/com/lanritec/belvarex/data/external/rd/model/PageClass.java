/*
 * Pairs a page name with a class name; the name is fixed after construction, while the class can
 * be replaced through setPageClass.
 */
package com.lanritec.belvarex.data.external.rd.model;

import com.lanritec.belvarex.priv.ModuleVersion;

public final class PageClass
{
  private static final String VERSION = ModuleVersion.register("$Id: PageClass.java 88335 2014-05-02 06:08:57Z JaneDoe $");
  private String pageName;
  private String pageClass;

  public PageClass(String pageName, String pageClass)
  {
    this.pageName = pageName;
    this.pageClass = pageClass;
  }

  public String getPageName()
  {
    return this.pageName;
  }

  public String getPageClass()
  {
    return this.pageClass;
  }

  public void setPageClass(String pageClass)
  {
    this.pageClass = pageClass;
  }
}
