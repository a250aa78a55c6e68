/*
 * Abstract locale value keyed by its string form: the constructor hands that string to
 * RulesetListMetadata, so equality and hashing depend only on it. Subclasses supply the language,
 * country and variant parts, the valid part count, a java.util.Locale, and the test for whether
 * one locale includes another.
 */
package com.lanritec.belvarex.exec.external.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Locale;

public abstract class BasicLocale extends RulesetListMetadata
{
  private static final String VERSION    = ModuleVersion.register("$Id: BasicLocale.java 122049 2015-01-27 19:56:49Z DevUserOne $");



  protected BasicLocale(String mStringRep)
  {
    super(mStringRep);
  }

  public abstract int getValidPartCount();
  


  public abstract String getCountry();
  


 




  public abstract Locale toLocale();
 


  public abstract String getLocaleString();

public abstract String getLanguage();

public abstract String getVariant();

public abstract boolean isLocaleIncluded(BasicLocale aLocale);
}
