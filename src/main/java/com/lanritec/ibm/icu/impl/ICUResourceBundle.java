/*
 * Mimics a small part of ICU's resource-bundle API so that code can list currency names.
 * getBundleInstance4U only accepts ICU_BASE_NAME and returns a bundle with no data.
 * get("Currencies") on any bundle returns one shared currency bundle, built once when the class
 * loads from an XML currency list. Each child of that bundle, reached through get(int), is a leaf
 * whose getKey() is one currency name.
 */
package com.lanritec.ibm.icu.impl;

import com.lanritec.ibm.icu.impl.pega.CLDRCurrencyConfigReader;
import com.lanritec.ibm.icu.util.UResourceBundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Minimal emulation of ICU's resource bundle, exposing only the list of currencies.
 * 
 */
public class ICUResourceBundle extends UResourceBundle
{
        // CLASS CONSTANTS ****************************************************
        public static final String COPYRIGHT =
                "Copyright (c) 2007  Example Corp.";
        public static final String VERSION =
                "$Id: ICUResourceBundle.java,v 1.1 2007/01/24 21:41:28 jdoe Exp $";

        public static final String ICU_BASE_NAME = "<<PEGA-EMULATION>>";
        private static final String CURRENCY_BUNDLE = "<<PEGA-CURRENCY-BUNDLE>>";
        /**
         * Built during class initialization. The name constants it uses are string literals, so
         * they are already set when this runs.
         */
        private static final ICUResourceBundle gCurrencyBundle = buildCurrencyBundle();

        // LOCAL VARIABLES ****************************************************
        private final String mBundleName;
        private final Locale mLocale;
        /**
         * For the currency bundle this holds the child bundles; for base and leaf bundles it is
         * null.
         */
        private final List mDatum;
        
        // CONSTRUCTORS *******************************************************
        private ICUResourceBundle(String aName, Locale aLocale, List aDatum)
        {
                mBundleName = aName;
                mLocale  = aLocale;
                mDatum = aDatum;
        }
        
        // PUBLIC API METHODS *************************************************
        public static ICUResourceBundle getBundleInstance4U(String baseName, Locale locale)
        {
                if(!ICU_BASE_NAME.equals(baseName))
                {
                        // Any other base name is rejected, so only the emulated name works.
                        throw new IllegalArgumentException("Invalid value for getBundleInstance - basename");
                }
                
                return(new ICUResourceBundle(baseName,locale,null));
        }
        
        public ICUResourceBundle get(int index)
        {
                // Leaves and base bundles return null. On the currency bundle, an index outside
                // 0..getSize()-1 makes ArrayList.get throw IndexOutOfBoundsException.
                return(mDatum == null ? null : (ICUResourceBundle) mDatum.get(index));
        }
        
        public ICUResourceBundle get(String key)
        {
                // "Currencies" is the only accepted key, and every bundle returns the same shared
                // instance.
                if(!"Currencies".equals(key))
                {
                        throw new IllegalArgumentException("Invalid value for ICUBundleInstance.get - key");
                }
                
                return(gCurrencyBundle);
        }
        
        public String getKey()
        {
                return(mBundleName);
        }
        
        public int getSize()
        {
                return(mDatum == null ? 0 : mDatum.size());
        }
        
        private static synchronized ICUResourceBundle buildCurrencyBundle()
        {
                List currencyNames = CLDRCurrencyConfigReader.getCurrencyList("com/lanritec/ibm/icu/impl/ENCurriencies.xml"); 
                // A null list from the reader counts as empty, which gives a currency bundle of
                // size 0.
                int num = currencyNames == null ? 0 : currencyNames.size();
                List currencies = new ArrayList(num);
                if(num > 0)
                {
                        String name;
                        for(int idx = 0; idx < num; idx++)
                        {
                                name = (String) currencyNames.get(idx);
                                // Each currency becomes a leaf bundle with no locale and no data,
                                // keyed by its name.
                                currencies.add(new ICUResourceBundle(name,null,null));
                        }
                }
                return(new ICUResourceBundle(CURRENCY_BUNDLE,null,currencies));
        }
}
