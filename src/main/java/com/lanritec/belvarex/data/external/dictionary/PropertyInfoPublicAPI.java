/*
 * Declares the public-facing property information I, which extends PropertyInfo with the defining
 * class name and the definition page, and a static identifier check.
 */
package com.lanritec.belvarex.data.external.dictionary;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.dictionary.PropertyInfo;

/**
 * Holds the contract of the property information handed to public callers
 * (PropertyInfoPublicAPI.I, implemented by PropertyInfoPublic).
 */
public interface PropertyInfoPublicAPI
{
    /**
     * Uses PropertyInfoBaseAPI's static caller, whose StaticI declares
     * isValidDictionaryIdentifier.
     */
    static boolean isValidDictionaryIdentifier(String aIdentifier)
    {
        return PropertyInfoBaseAPI.getStaticCaller().isValidDictionaryIdentifier(aIdentifier);
    }

    interface I extends PropertyInfo
    {
        /**
         * @return the name of the class the property is defined on
         */
        String getClassName();

        /**
         * @return the page of the property's definition rule
         */
        ClipboardPage getDefinition();
    }
}
