package com.lanritec.belvarex.pub.util.currency;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Locale;

/**
 * Provides access to currency details.
 */
public interface CurrencyProperties {
  /**
   * The version string is registered with ModuleVersion when the interface is first initialized.
   */
  public static final String VERSION = ModuleVersion.register("$Id: CurrencyProperties.java 0 2019-10-10 14:59:57Z - $");
  public static final String COPYRIGHT = "Copyright (c) 2013  Pegasystems Inc.";

  /**
   * @return three-letter ISO-like currency code, for example "EUR"; never null or empty
   */
  public String getCurrencyCode();

  /**
   * @return three number ISO-like currency code, for example "978"
   */
  public String getNumericCode();

  /**
   * @return current currency symbol, for example "&#128;"; never null or empty
   */
  public String getSymbol();

  /**
   * @param locale currency symbol will be returned in accordance with this locale; must not be null
   * @return updated currency symbol; never null or empty
   * @throws IllegalArgumentException when passed null parameter
   */
  public String getSymbol(Locale locale);

  /**
   * @return number of fraction digits for the currency, for example 2 for EURs and 0 for JPYs; 0 or positive number
   */
  public int getFractionDigits();

  /**
   * @return English currency name, never null or empty
   */
  public String getCurrencyName();
}
