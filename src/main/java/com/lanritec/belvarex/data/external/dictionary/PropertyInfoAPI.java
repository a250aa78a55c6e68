/*
 * Declares the full property information contract I, built on PropertyInfoBaseAPI.I with
 * localization, validation, value adjustment and type and mode tests, plus
 * LocalizationCacheInfoEntry for one localization cache entry and StaticI for dumping that cache.
 * The static mode helpers forward to PropertyInfoBaseAPI's static caller, while
 * getLocalizationCacheDump goes to this interface's own static caller, so the two groups come from
 * different provider objects.
 */
package com.lanritec.belvarex.data.external.dictionary;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.util.Collection;

/**
 * Holds the contract of the full property information (PropertyInfoAPI.I, implemented by
 * PropertyInfoImpl), of an entry of the localization cache and of the static helpers
 * (PropertyInfoAPI.StaticI, implemented by PropertyInfoImpl.StaticHelper).
 */
public interface PropertyInfoAPI
{
    /**
     * Routed to PropertyInfoBaseAPI.StaticI, which declares the mode helpers; this interface's
     * StaticI declares only the cache dump.
     */
    static String getModeName(char aMode)
    {
        return PropertyInfoBaseAPI.getStaticCaller().getModeName(aMode);
    }

    /**
     * Maps an aggregate mode char to its scalar counterpart.
     */
    static char convertAggregateModeToScalar(char aMode)
    {
        return PropertyInfoBaseAPI.getStaticCaller().convertAggregateModeToScalar(aMode);
    }

    static boolean isModePageList(char aMode)
    {
        return PropertyInfoBaseAPI.getStaticCaller().isModePageList(aMode);
    }

    /** The entries of the localization cache. */
    static Collection getLocalizationCacheDump()
    {
        return com.lanritec.belvarex.common.PREngineProvider.getData().getPropertyInfoStaticCaller().getLocalizationCacheDump();
    }

    interface I extends PropertyInfoBaseAPI.I
    {
        String getLocalizedText(ClipboardProperty aProperty);

        String getLocalizedText(ClipboardProperty aProperty, String aString);

        String getStandardText(ClipboardProperty aProperty, String aValue);

        boolean isPropertyADeclarativeTarget(String aReference, String aClassName);

        /**
         * Validation of a clipboard property: forceExpand is always given, and the longer form
         * adds a flag for an element of a list or group.
         */
        boolean validate(ClipboardProperty aProperty, boolean aForceExpand);

        boolean validate(ClipboardProperty aProperty, boolean aForceExpand, boolean aIsListOrGroupElement);

        /**
         * The by-name form validates a raw value and returns a String instead of a boolean.
         */
        String validate(String aClassName, String aPropertyName, String aValue);

        /**
         * Takes the original value with its parent page, property name and runtime qualifiers, and
         * returns the value to use, typed as Object.
         */
        Object adjustValue(Object aOriginalValue, ClipboardPage aParentPage, String aPropName, HashStringMap aRuntimeQualifierMap);

        /**
         * Looks the precision up by class, property and parent page, whereas the no-argument form
         * reads the definition held.
         */
        int getDecimalPrecision(String aClassName, String aPropertyName, ClipboardPage aParentPage);

        /** The decimal precision the property's definition gives. */
        int getDecimalPrecision();

        /**
         * The has- and isMode- tests each report one aspect (edit, access, type or mode) of the
         * definition held.
         */
        boolean hasEditDefined();

        boolean hasAccessStandard();

        boolean hasTypeUnknown();

        boolean hasTypeFreeform();

        boolean hasTypeTextEncrypted();

        boolean hasTypeYesOrNo();

        boolean hasTypeNumber();

        boolean hasTypeAmount();

        boolean hasTypeTopLevelPage();

        boolean hasTypeIncludedPage();

        boolean hasTypeDistinctPage();

        boolean isModeJavaProperty();

        boolean isModeJavaPropertyList();

        /** The same information with another type. */
        I changeType(char aNewType);

        /** The same information with another mode. */
        I changeMode(char aNewMode);
    }

    /**
     * One cached localized string, with the parts of its cache key.
     */
    interface LocalizationCacheInfoEntry
    {
        /**
         * The ruleset hash, table class, inheritance class and field name are the parts that make
         * up the full key.
         */
        String getRulesetHash();

        String getFullKey();

        String getTableClass();

        String getInheritanceClass();

        String getFieldName();

        /**
         * The source string, while getLocalString gives its localized text.
         */
        String getTheString();

        String getLocalString();
    }

    interface StaticI
    {
        /**
         * @return the entries of the localization cache
         */
        Collection getLocalizationCacheDump();
    }
}
