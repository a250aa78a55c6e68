package com.lanritec.ibm.icu.util;

import com.lanritec.ibm.icu.impl.pega.CLDRCurrencyConfigReader;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * This class represents a <code>Currency</code>. You can not create a <code>Currency</code>
 * object directly, you must use either the {@link Currency#getInstance(Locale)} or 
 * the {@link Currency#getInstance(String)} method to create one. This class
 * allows you to access the ISO 4217 currencies, but does not allow you to
 * life update to account for new currencies or name changes.
 * 
 * This class overlays functionality already present in the JDK java.util.Currency API, 
 * but allows for other methods to be overriden.
 *  
 */
public class Currency implements Serializable
{
  /**
   * Constant for the version checking.
   */
	private static final String VERSION =
		"$Id: Currency.java 2 2009-06-15 21:25:41Z jdoe $";

	private static final long serialVersionUID = 8138863510092593559L;
  /**
   * Instance hashmap used to cache resolved instances
   */
  private static HashMap instances = new HashMap();
  
  /**
   * The map which is used to override the fraction of digits for a given currency
   */
  private static final Map gDigitOverrides;
  

  static {
    // Read currency overrides from the PEGA specific file
    gDigitOverrides = CLDRCurrencyConfigReader.getCurrencyDigitOverrides("com/lanritec/ibm/icu/impl/pega/ENCurriencies.xml");
  }
  
  
  /**
   * Reference to the JDK implementation
   */
  private java.util.Currency mJDKImpl;

  /**
   * The resolved default fraction digits for the given implementation, or -1
   * if there is no override
   */
  private int mDigits = -1;



  /**
   * Construct a a new ICU currency from the given JDK implementation
   * 
   * @param aImpl the JDK currency to wrap
   */
  private Currency(java.util.Currency aImpl) {
    mJDKImpl = aImpl;
    // Apply a single-digit fraction override for this currency code, if one is configured
    if (gDigitOverrides != null) {
      String name = aImpl.getCurrencyCode();
      String sdigits = (String) gDigitOverrides.get(name);
      // Only a one-character value is used; longer values are ignored and the JDK default stays in
      // force.
      if (sdigits != null && sdigits.length() == 1) {
        // Subtracting '0' maps '0'..'9' to 0..9; any other character lands outside that range and
        // is rejected below.
        int digits = sdigits.charAt(0) - '0';
        if (digits >= 0 && digits <= 9)
          mDigits = digits;
      }
    }
  }


 /**
  * Return the JDK backing instance
  * @return the wrapped java.util.Currency
  */
  public java.util.Currency getJDKImpl() {
    return mJDKImpl;
  }

  
  /**
   * Return a Currency instance for the specified {@link Locale}.
   * 
   * @param locale locale to return for. 
   * @return the {@link Currency} instance or null if one cannot be found.
   */
  public static Currency getInstance(Locale locale)
  {
    java.util.Currency cur = null;
    try 
    {
      // The JDK throws IllegalArgumentException for an unsupported country and returns null for a
      // country with no currency; both end in null here.
      cur = java.util.Currency.getInstance(locale);
    } catch (IllegalArgumentException ex)
    {
      // expected behavior with a bad locale.
    }

    if (cur != null)
    {
      String ISOCode = cur.getCurrencyCode();
      // Going through the code lookup lets locale-based calls share the cached instance and its
      // digit override.
      return getInstance(ISOCode);
    }
    return null;
  }
  
  /**
   * Return an instance of <code>Currency</code> for the given 
   * ISO currency identifier
   * @param currencyCode the ISO 4217 code
   * @return the cached or newly created instance, or null for an invalid code
   */
  public static Currency getInstance(String currencyCode) {
    Currency instance = null;
    // Lookup and insertion happen under one lock so concurrent callers get the same instance per
    // code.
    synchronized (instances) {
      instance = (Currency) instances.get(currencyCode);
      if (instance!=null) {
        return instance;
      }
      try {
        // Need to resolve the standard ISO currency
        java.util.Currency  cur = java.util.Currency.getInstance(currencyCode); 
        instance = new Currency(cur);
        instances.put(currencyCode,instance);
      }
      catch (IllegalArgumentException ex){
        // Invalid code will throw exception, return null
      }
    }
    // Null for an invalid code; failures are not cached, so each such call asks the JDK again.
    return instance;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  public int hashCode() {
    // Consistent with equals, which compares the same wrapped JDK currency.
    return mJDKImpl.hashCode();
  }
  
  /**
   * Test whether object is semantically equal to this object
   * @return - true if the object's parameters match this Currency object's.
   * implementation. 
   */
  public boolean equals(Object rhs)
  {
    if (rhs == null)
    {
      return false;
    }
    else if (rhs == this)
    {
      return true;
    }
    try 
    {
      // A non-Currency argument fails this cast and yields false.
      Currency c = (Currency)rhs;
      return mJDKImpl.equals(c.mJDKImpl);
    }
    catch (ClassCastException ex)
    {
      return false;
    }
  }

  /**
   * Return the ISO string representation of this currency
   * 
   * @return the code
   */
  public String getCurrencyCode() {
    return mJDKImpl.getCurrencyCode();
  }
  
 /**
  * Return the preferred symbol for the default locale.
  * @return the symbol for the currency can be the same as the currency code. 
  * Guaranteed not to be null.
  */
  public String getSymbol() {
    return mJDKImpl.getSymbol();
  }
  
  /**
   * Return the preferred symbol for the specified locale.
   * 
   * @param loc the locale to get the symbol for
   * @return the symbol for the currency in that locale
   */
  public String getSymbol(Locale loc) {
    return mJDKImpl.getSymbol(loc);
  }
  
  
  public String getName(Locale locale, int nameStyle, boolean[] isChoiceFormat) {
    throw new UnsupportedOperationException("Currency.getName - not supported");
  }

  /**
   * Return the number of fraction digits used for the current currency. This
   * call will perform overriding of the backing default value if required.
   * 
   * @return the number of fraction digits
   */
  public int getDefaultFractionDigits() {
    // -1 means no override was configured for this code.
    if ( mDigits != -1 ) {
      return mDigits;
    }
    return mJDKImpl.getDefaultFractionDigits();
  }
  
  public double getRoundingIncrement() {
    return 0;
  }

  /**
   * Return the string form of the backing JDK currency (its ISO code)
   */
  public String toString()
  {
    return mJDKImpl.toString();
  }
}
