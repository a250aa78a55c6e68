/*
 * Holds two independent format settings, a clipboard page and a locale, through plain getters and
 * setters. Both start as null, and nothing in this class fills them in or checks them, so callers
 * must set them before reading them.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Locale;

public class Format
{
  private static final String VERSION = ModuleVersion.register("$Id: Format.java 151053 2015-08-28 11:17:26Z BriannaCole $");

  private ClipboardPage pgMode;
  private Locale locale;

  public ClipboardPage getPgMode()
  {
    return pgMode;
  }
  
  public void setPgMode( ClipboardPage aPgMode )
  {
    pgMode = aPgMode;
  }

  public Locale getLocale()
  {
    return locale;
  }
  
  public void setLocale( Locale aLocale )
  {
    locale = aLocale;
  }  
}
