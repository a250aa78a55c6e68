/*
 * Contract for reading a currency's codes, symbol, name and number of fraction digits, with a
 * symbol variant that takes a Locale so callers can ask for a locale-specific form.
 */
package com.lanritec.belvarex.pub.util.currency;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Locale;

public abstract interface CurrencyProperties
{
  public static final String VERSION = ModuleVersion.register("$Id: CurrencyProperties.java 78087 2014-01-10 08:03:23Z AlexRivera $");

  public abstract String getCurrencyCode();

  public abstract String getNumericCode();

  public abstract String getSymbol();

  public abstract String getSymbol(Locale paramLocale);

  public abstract int getFractionDigits();

  public abstract String getCurrencyName();
}
