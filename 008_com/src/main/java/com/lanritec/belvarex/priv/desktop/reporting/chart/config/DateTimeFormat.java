/*
 * A Format subclass that declares no members of its own, so it carries only the page and locale
 * that Format holds.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

public class DateTimeFormat extends Format
{
  private static final String VERSION = ModuleVersion.register("$Id: DateTimeFormat.java 151053 2015-08-28 11:17:26Z BriannaCole $");

}
