/*
 * Lists the application context modes, which can be parsed from text regardless of case.
 */
package com.lanritec.belvarex.data.external.rd.constants;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * 
 * Application context type
 * 
 */
public enum AppContextType
{
  APPONLY,
  APPALLMINUSPEGA,
  APPALL,
  APPLIST;
  
  private static final String VERSION = ModuleVersion
      .register("$Id: AppContextType.java 88335 2014-05-02 06:08:57Z DeveloperOne $");
  
  /**
   * Upper-cases first, so "apponly" gives APPONLY; null throws NullPointerException and unknown
   * names throw IllegalArgumentException.
   */
  public static AppContextType enumOf(String mode){
    return AppContextType.valueOf(mode.toUpperCase());
  }
}
