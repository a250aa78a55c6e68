/*
 * Declares a contract for handing out StringBuilder instances through acquire, taking them back
 * through release or exchangeForString, and reporting on that use either as text or as a
 * StringBuilderFactoryReport.
 */
package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.management.StringBuilderFactoryReport;

public interface IStringBuilderFactory
{
  /**
   * The register call runs when the interface is initialized, since interface fields are
   * implicitly static and final.
   */
  static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: IStringBuilderFactory.java 0 2021-04-24 06:46:48Z - $");
  static final String COPYRIGHT = "Copyright (c) 2015  Acme Corp.";

  public void setDefaultArraySize(int defaultCountArraySize);

  public StringBuilder acquire();

  public StringBuilder acquire(int initCapacity);

  public void release(StringBuilder sb);

  public void release(StringBuilder sb, boolean okToAcquireNewBuffer);

  public String exchangeForString(StringBuilder sb);

  public String exchangeForString(StringBuilder sb, boolean okToAcquireNewBuffer);

  public String getReport();

  public StringBuilderFactoryReport getReportDTO();

}
