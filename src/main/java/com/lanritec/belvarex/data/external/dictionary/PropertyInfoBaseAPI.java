/*
 * Declares the basic property information I, which adds nothing to ImmutablePropertyInfo, and
 * StaticI, whose mode, access, entry code and identifier helpers are reached through
 * getStaticCaller. The static wrappers here, in PropertyInfoAPI and in PropertyInfoPublicAPI all
 * call getStaticCaller, which asks PREngineProvider's data provider again on every call.
 */
package com.lanritec.belvarex.data.external.dictionary;

import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;

/**
 * Holds the contract of the basic property information decoded from an entry code
 * (PropertyInfoBaseAPI.I, implemented by PropertyInfoBase) and of its static helpers
 * (PropertyInfoBaseAPI.StaticI, implemented by PropertyInfoBase.StaticHelper).
 */
public interface PropertyInfoBaseAPI
{
    static StaticI getStaticCaller()
    {
        return com.lanritec.belvarex.common.PREngineProvider.getData().getPropertyInfoBaseStaticCaller();
    }

    static boolean hasAccessReserved(String aPropName)
    {
        return getStaticCaller().hasAccessReserved(aPropName);
    }

    static boolean isModeStringList(char aMode)
    {
        return getStaticCaller().isModeStringList(aMode);
    }

    /**
     * Turns an entry code into its simple attribute through the static caller.
     */
    static String getSimpleAttributeForEntryCode(String aEntryCode)
    {
        return getStaticCaller().getSimpleAttributeForEntryCode(aEntryCode);
    }

    /**
     * Declares no methods of its own.
     */
    interface I extends ImmutablePropertyInfo
    {
    }

    interface StaticI
    {
        boolean hasAccessReserved(String aPropName);

        boolean isModeStringList(char aMode);

        /**
         * isModePageList is reached through PropertyInfoAPI's static method, not through a wrapper
         * here.
         */
        boolean isModePageList(char aMode);

        char convertAggregateModeToScalar(char aMode);

        String getModeName(char aMode);

        boolean isValidDictionaryIdentifier(String aIdentifier);

        String getSimpleAttributeForEntryCode(String aEntryCode);
    }
}
