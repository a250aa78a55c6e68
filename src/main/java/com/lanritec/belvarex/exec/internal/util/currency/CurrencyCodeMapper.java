package com.lanritec.belvarex.exec.internal.util.currency;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.currency.CurrencyProperties;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * CurrencyCodeMapper provides the necessary data to construct CurrencyProperties
 * based on get currency properties calls. It would internally read from the
 * relevant standard xml file and construct the necessary CurrencyProperties
 * objects.
 */
public class CurrencyCodeMapper
{
    // RCS placeholders: Do Not Modify
    public static final String COPYRIGHT = "Copyright (c) 2013  Example Vendor Corp.";
    public static final String VERSION   = ModuleVersion.register("$Id: CurrencyCodeMapper.java 0 2019-10-10 14:59:04Z - $");
    // RCS END

    /*
     * It maintains a mapping between currency code ( both numeric and alphabetic
     * ) to respective CurrencyProperties. Note : If the currency information is
     * requested through Lcoale, then it would pick up the currency code from
     * java.util.Currency class and its mapping if present in this class would be
     * returned.
     */
    private static ConcurrentHashMap<String, CurrencyProperties> gCodeToCurrencyMapper = null;

    /**
     * Lazily filled by checkLocale from Locale.getAvailableLocales(), keyed by country code. When
     * several locales share a country, the last one seen wins. It is set back to null once the
     * override file has been read.
     */
    private static HashMap<String, Locale> gAllAvailableLocalesMapper = null;

    /**
     * For logging purpose.
     */
    protected static final LogHelper oLog = new LogHelper(CurrencyCodeMapper.class);

    /**
     * Returns the CurrencyProperty associated with the currency code.
     * 
     * @param aCurrencyNumericCode numeric code associated with a currency. E.g.
     *            for US currency it would be 840
     * @return currency properties & settings
     * @throws IllegalArgumentException if the currency code info is not found
     */
    protected static CurrencyProperties getCurrencyProperties( String aCurrencyNumericCode )
    {
        // A single map holds alphabetic codes, numeric codes and two-letter country codes as keys.
        // A string of the right length can therefore match any of the three kinds.
        CurrencyProperties cp = gCodeToCurrencyMapper.get( aCurrencyNumericCode );

        if ( cp == null )
        {
            oLog.error( "Invalid currency code : " + aCurrencyNumericCode );
            throw new IllegalArgumentException( "Invalid currency code : " + aCurrencyNumericCode );
        }

        return cp;
    }

    /**
     * Return the CurrencyProperty based on Locale. It first checks in its internal
     * mapping, if the full description is present. If for the retrieved locale,
     * full description is not found, then it would retrieve the information of the
     * currency associated with this locale.
     * 
     * @param aLocale whose currency info should be returned
     * @return currency properties & settings
     */
    protected static CurrencyProperties getCurrencyProperties( Locale aLocale )
    {
        // Country codes are cached in the same map as currency codes, so a hit here can be an
        // entry written by the override file or by an earlier call.
        CurrencyProperties cp = gCodeToCurrencyMapper.get( aLocale.getCountry() );
        if ( cp != null )
        {
            return cp;
        }
        else
        {
            // The map is checked again under the class lock, so that two callers that both missed
            // do not each resolve and store the locale's currency.
            synchronized (CurrencyCodeMapper.class)
            {
                if ( ( cp = gCodeToCurrencyMapper.get( aLocale.getCountry() ) ) != null )
                {
                    return cp;
                }

                // Currency.getInstance(Locale) throws IllegalArgumentException for a country it
                // does not know. For some countries it returns null, which is handled below.
                Currency currency = Currency.getInstance( aLocale );

                if ( currency == null )
                {
                    oLog.error( "Invalid Locale : " + aLocale.toString() );
                    throw new IllegalArgumentException( "Invalid Locale : " + aLocale.toString() );
                }

                // If the XML data has no entry for the locale's currency, cp is null here.
                // ConcurrentHashMap rejects null values, so the put below then throws
                // NullPointerException.
                cp = gCodeToCurrencyMapper.get( currency.getCurrencyCode() );
                gCodeToCurrencyMapper.put( aLocale.getCountry(), cp );
                return cp;
            }
        }
    }

    /**
     * Initializes the mapper class.. It creates all CurrencyProperties for which
     * all information is available e.g. numeric code, currency code, fraction
     * digits.
     * 
     * @param aXmlFileName standard xml properties file containing info about the
     *            currencies
     */

    protected static boolean init( String aXmlFileName )
    {
        // The map is replaced wholesale and is only null when parsing failed. The lookup methods
        // dereference it without a check, so they depend on CurrencyPropertiesLookup refusing
        // calls after a failed init.
        gCodeToCurrencyMapper = new XMLReader().load( aXmlFileName );
        if ( gCodeToCurrencyMapper == null )
            return false;
        return true;
    }

    /**
     * This API overrides the currency properties for the countries listed in the given file.
     * A missing file is not an error.
     * The format for this file is as follows
     * 
     * 	Country Letter Code=AlphbeticCUrrencyCode,Numeric Currency Code,Fraction digits
     * e.g.
     * 	IL=ILS,376,2
     * 	FO=DKK,208,2
     * @param aFileName contains overriding data for currency properties
     * 
     * @return true/false
     */
    protected static boolean initOverrideProperties( String aFileName )
    {
        BufferedReader bufferedReader = null;
        try
        {
            bufferedReader = new BufferedReader( new FileReader( aFileName ) );
        }
        catch ( FileNotFoundException fe )
        {
            oLog.warn( "Cound not find currency properties overriding file -  : " + aFileName );
            // A missing override file counts as success, so the XML data is used as loaded.
            return true;
        }

        try
        {
            String readData;
            while ( ( ( readData = bufferedReader.readLine() ) ) != null )
            {
                parseReadData( readData );
            }

        }
        catch ( IOException ie )
        {
            oLog.warnForced( "Could not parse : " + aFileName );
            return false;
        }
        finally
        {
            // Runs on every path after the reader opened, so the locale index built by checkLocale
            // is dropped even when reading fails.
            gAllAvailableLocalesMapper = null; // release memory
            try {
                bufferedReader.close();
            } catch (Exception e){
                //do nothing
            }
        }

        return true;
    }

    private static void parseReadData( String aReadData )
    {
        try
        {

            // For a line like "IL=ILS,376,2" this gives tokens "IL" and "ILS,376,2". A line
            // without "=" yields one token, and tokens[1] then throws; that is caught below and
            // logged.
            String[] tokens = aReadData.split( "=" );

            if ( tokens == null || tokens.length == 0 )
            {
                oLog.warn( "Could not parse the line : " + aReadData );
                return;
            }

            // Is the country code valid
            Locale locale = checkLocale( tokens[0] );
            if ( locale == null )
            {
                oLog.warn( "Invalid country/locale specified : " + tokens[0] );
                return;
            }

            // The three values are alphabetic code, numeric code and fraction digits, in that
            // order.
            String[] propertyTokens = tokens[1].split( "," );
            if ( propertyTokens == null || propertyTokens.length != 3 )
            {
                oLog.warn( "Insufficient properties for the country specific in line : " + aReadData );
                return;
            }

            for ( String token : propertyTokens )
            {
                if ( token == null || token.isEmpty() )
                {
                    oLog.warn( "Empty/Null properties for the country specific in line : " + aReadData );
                    return;
                }
            }

            String currencyName = null;
            // Only the existing entry for the alphabetic code supplies the currency name. Every
            // other field comes from the line.
            CurrencyProperties cp = gCodeToCurrencyMapper.get( propertyTokens[0] );

            if ( cp != null )
            {
                currencyName = cp.getCurrencyName();
            }

            // overridding - any existing mapping for the country and for both
            // currency codes is replaced, keeping the currency name if known.
            cp = new CurrencyPropertiesImpl( propertyTokens[0], propertyTokens[1], Integer.parseInt( propertyTokens[2] ), currencyName );
            // Writes under the country code as well as both currency codes, so both locale and
            // code lookups see the override.
            gCodeToCurrencyMapper.put( locale.getCountry(), cp );
            gCodeToCurrencyMapper.put( propertyTokens[0], cp );
            gCodeToCurrencyMapper.put( propertyTokens[1], cp );
        }
        catch ( Throwable e )
        {
            // Any failure, including a non-numeric fraction digit count, skips only this line. The
            // file is still reported as read.
            oLog.warn( "Counld not parse line : " + aReadData );
        }
    }

    private static Locale checkLocale( String aCountryCode )
    {
        if ( gAllAvailableLocalesMapper == null )
        {

            gAllAvailableLocalesMapper = new HashMap<String, Locale>();
            Locale[] allAvailableLocales = Locale.getAvailableLocales();
            for ( Locale locale :  allAvailableLocales)
            {
                gAllAvailableLocalesMapper.put( locale.getCountry(), locale );
            }
        }

        // Returns null for an unknown or lower-case country code, because keys are the upper-case
        // values from Locale.getCountry().
        return gAllAvailableLocalesMapper.get( aCountryCode );
    }
}
