package com.lanritec.belvarex.exec.internal.util.currency;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.currency.CurrencyProperties;

import java.io.InputStream;
import java.util.Locale;

/**
 * CurrencyPropertiesLookup looks up currency properties based on a given
 * numeric/alphabetic currency code or Locale. If initialization failed, the
 * lookup methods throw IllegalStateException.
 *
 */
public class CurrencyPropertiesLookup
{
    // RCS placeholders: Do Not Modify
    public static final String COPYRIGHT = "Copyright (c) 2013  Example Vendor Corp.";
    public static final String VERSION   = ModuleVersion.register("$Id: CurrencyPropertiesLookup.java 0 2019-10-10 14:59:04Z - $");
    // RCS END

    /**
     * Set when the currency data could not be loaded.
     */
    private static boolean gInitFailed = false;

    /**
     * Length of the currency code
     */
    private static final int CURRENCY_CODE_LENGTH = 3;

    /**
     * XML File for 3 digit/2 digit currency code, loaded from the classpath.
     */
    private static final String sCurrencyCodesXMLFile = "currencycodes.xml";

    /**
     * For logging purpose.
     */
    protected static final LogHelper oLog = new LogHelper(CurrencyPropertiesLookup.class);

    /**
     * The override file path is built from the running JVM's java.home, for example
     * <java.home>/lib/currency.properties.
     */
    private static final String sOverriddenFile =
            System.getProperty("java.home") + System.getProperty("file.separator") + "lib" + System.getProperty("file.separator")
                    + "currency.properties";

    /**
     * static block to initialize the actual mapping between the currency code and
     * respective CurrencyPropertiesImpl from the XML file, followed by the
     * overriding properties file.
     */
    static
    {

        // This stream is only probed for existence and is not closed. XMLReader opens its own
        // stream from the same resource.
        InputStream xmlInputStream = CurrencyPropertiesLookup.class.getClassLoader().getResourceAsStream(sCurrencyCodesXMLFile);
        if (xmlInputStream == null)
        {
            gInitFailed = true;
        }
        else
        {
            // The order matters: the override file writes into the map created by init.
            // Short-circuiting skips the overrides when init fails.
            if (!CurrencyCodeMapper.init(sCurrencyCodesXMLFile ) || !CurrencyCodeMapper.initOverrideProperties(sOverriddenFile ))
            {
                gInitFailed = true;
            }
        }

    }

    /**
     * Returns the CurrencyProperty object for the currency associated with the
     * currency code passed to this function.
     * 
     * @param aCurrencyCode Alphabetic/Numeric currency code
     * @return CurrencyProperties CurrencyProperties object
     * @throws IllegalArgumentException for invalid currency code
     */
    public static CurrencyProperties getCurrencyProperties( String aCurrencyCode )
    {
        if ( gInitFailed )
            throw new IllegalStateException( "Initialization of the XML propertry files failed" );

        // Three characters match both alphabetic (e.g. "USD") and numeric (e.g. "840") codes, and
        // also three-character keys of other kinds. A null code throws NullPointerException here.
        if ( aCurrencyCode.length() != CURRENCY_CODE_LENGTH )
            throw new IllegalArgumentException( "Invalid currency code : " + aCurrencyCode );

        return CurrencyCodeMapper.getCurrencyProperties( aCurrencyCode );

    }

    /**
     * Returns the CurrencyProperty object for the currency associated with the
     * Locale passed to this function. If the full description of the currency
     * properties is not found, then the currency code associated with Locale would
     * be returned.
     * 
     * @param aLocale Locale from which to retrieve the relevant information.
     * @return CurrencyProperties CurrencyProperties object
     * @throws IllegalArgumentException for invalid Locale
     */
    public static CurrencyProperties getCurrencyProperties( Locale aLocale )
    {

        if ( gInitFailed )
            throw new IllegalStateException( "Initialization of the XML propertry files failed" );

        if ( aLocale == null || aLocale.getCountry() == null || aLocale.getCountry().isEmpty() )
        {
            oLog.error( "Invalid Locale : " + aLocale );
            throw new IllegalArgumentException( "Invalid Locale : " + aLocale );
        }

        return CurrencyCodeMapper.getCurrencyProperties( aLocale );

    }

}
