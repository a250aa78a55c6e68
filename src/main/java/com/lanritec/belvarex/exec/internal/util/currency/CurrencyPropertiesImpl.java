package com.lanritec.belvarex.exec.internal.util.currency;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.currency.CurrencyProperties;

import java.io.Serializable;
import java.util.Currency;
import java.util.Locale;

/**
 * CurrencyPropertiesImpl constructs the relevant CurrencyProperties objects and
 * makes the relevant information available via public APIs. This class is
 * designed to be thread-safe.
 */
public final class CurrencyPropertiesImpl implements CurrencyProperties, Serializable
{
    // RCS placeholders: Do Not Modify
    public static final String COPYRIGHT = "Copyright (c) 2013  Example Vendor Corp.";
    public static final String VERSION   = ModuleVersion.register("$Id: CurrencyPropertiesImpl.java 0 2019-10-10 14:59:04Z - $");
    // RCS END

    /**
     * for serialization support
     */
    private static final long serialVersionUID = 42L;

    /**
     * Alphabetic currency code as defined in ISO 4217..
     */
    private final String mCurrencyAlphabeticCode;

    /**
     * Numeric currency code as defines in ISO 4217..
     */
    private final String mCurrencyNumericCode;

    /**
     * Number of fraction digits.
     */
    private final int mFractionDigits;

    /**
     * Currency name
     */
    private final String mCurrencyName;

    /**
     * Constructor using values from java.util.Currency; numeric code and name
     * are left unset.
     * 
     * @param aCurrency
     */
    public CurrencyPropertiesImpl(Currency aCurrency)
    {
        // Default fraction digits come from the JDK; Currency reports -1 for currencies without
        // minor units.
        mCurrencyAlphabeticCode = aCurrency.getCurrencyCode();
        mCurrencyNumericCode    = null;
        mFractionDigits         = aCurrency.getDefaultFractionDigits();
        mCurrencyName           = null;
    }

    /**
     * Constructor using values defined in the ISO 4217 XML file
     * 
     * @param aCurrencyAlphabeticCode
     * @param aCurrencyNumericCode
     * @param aFractionDigits
     */
    public CurrencyPropertiesImpl(String aCurrencyAlphabeticCode, String aCurrencyNumericCode, int aFractionDigits)
    {
        mCurrencyAlphabeticCode = aCurrencyAlphabeticCode;
        mCurrencyNumericCode    = aCurrencyNumericCode;
        mFractionDigits         = aFractionDigits;
        mCurrencyName           = null;
    }

    /**
     * Constructor using values defined in the ISO 4217 XML file as well as XML
     * file supplied to this mapper
     * 
     * @param aCurrencyAlphabeticCode
     * @param aCurrencyNumericCode
     * @param aFractionDigits
     * @param aCurrencyName
     */
    public CurrencyPropertiesImpl(String aCurrencyAlphabeticCode, String aCurrencyNumericCode, int aFractionDigits, String aCurrencyName)
    {
        mCurrencyAlphabeticCode = aCurrencyAlphabeticCode;
        mCurrencyNumericCode    = aCurrencyNumericCode;
        mFractionDigits         = aFractionDigits;
        mCurrencyName           = aCurrencyName;
    }

    /**
     * Return the alphabetic code for the currency.
     * 
     * @return alphabetic code
     */
    @Override
    public String getCurrencyCode()
    {
        return mCurrencyAlphabeticCode;
    }

    /**
     * Return the numeric code for the currency.
     * 
     * @return numeric code
     */
    @Override
    public String getNumericCode()
    {
        return mCurrencyNumericCode;
    }

    /**
     * Return the currency symbol based on the current locale.
     * 
     * @return currency symbol
     */
    @Override
	public String getSymbol()
    {
        // Symbol is resolved from the JDK on every call using the default locale, so a code
        // unknown to Currency makes this throw IllegalArgumentException.
        Currency currency = Currency.getInstance( mCurrencyAlphabeticCode );
        return currency.getSymbol();
    }

    /**
     * Return the currency symbol based on the locale passed.
     * 
     * @return currency symbol
     */
    @Override
	public String getSymbol( Locale locale )
    {
        Currency currency = Currency.getInstance( mCurrencyAlphabeticCode );
        return currency.getSymbol( locale );
    }

    /**
     * Fraction digits used by this alphabetic currency.
     * 
     * @return number of fraction digits
     */
    @Override
	public int getFractionDigits()
    {
        return mFractionDigits;
    }

    /**
     * Method to return a name for this currency code
     * 
     * @return currency name
     */
    @Override
	public String getCurrencyName()
    {
        return mCurrencyName;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
	public int hashCode()
    {
        // Uses all four fields, matching equals. Two instances with the same codes but different
        // names or digits are therefore unequal.
        final int prime = 31;
        int result = 1;
        result = prime * result + ( ( mCurrencyAlphabeticCode == null ) ? 0 : mCurrencyAlphabeticCode.hashCode() );
        result = prime * result + ( ( mCurrencyName == null ) ? 0 : mCurrencyName.hashCode() );
        result = prime * result + ( ( mCurrencyNumericCode == null ) ? 0 : mCurrencyNumericCode.hashCode() );
        result = prime * result + mFractionDigits;
        return result;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object obj )
    {
        if ( this == obj )
            return true;
        if ( obj == null )
            return false;
        // Exact class comparison, not instanceof; the class is final, so the two agree here.
        if ( getClass() != obj.getClass() )
            return false;
        CurrencyPropertiesImpl other = (CurrencyPropertiesImpl) obj;
        if ( mCurrencyAlphabeticCode == null )
        {
            if ( other.mCurrencyAlphabeticCode != null )
                return false;
        }
        else if ( !mCurrencyAlphabeticCode.equals( other.mCurrencyAlphabeticCode ) )
            return false;
        if ( mCurrencyName == null )
        {
            if ( other.mCurrencyName != null )
                return false;
        }
        else if ( !mCurrencyName.equals( other.mCurrencyName ) )
            return false;
        if ( mCurrencyNumericCode == null )
        {
            if ( other.mCurrencyNumericCode != null )
                return false;
        }
        else if ( !mCurrencyNumericCode.equals( other.mCurrencyNumericCode ) )
            return false;
        if ( mFractionDigits != other.mFractionDigits )
            return false;
        return true;
    }

}
