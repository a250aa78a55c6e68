/*
 * Each static call here hands its arguments to one StaticI that the data provider supplies, and
 * returns that StaticI's result unchanged. The facade exposes only two of the interface's six
 * operations: property infos by entry code, and the per-family rule override information, which
 * can throw FirstUseAssemblerException.
 */
package com.lanritec.belvarex.data.external.dictionary;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;

/**
 * The dictionary's caches of property and class conclusions and of property infos by entry code.
 * Static facade whose methods forward to the data provider's StaticI.
 */
public class DictionaryCache
{
    /**
     * Looked up once, when the class initializes, so the data provider must be ready before the
     * first call. Every later call goes to this same StaticI.
     */
    private static StaticI si = PREngineProvider.getData().getDictionaryCacheStaticCaller();

    public static PropertyInfoAPI.I getPropertyInfo(String aEntryCode)
    {
        return si.getPropertyInfo(aEntryCode);
    }

    public static boolean[] getPegaRuleOverriddenUniqueInfo(String aFamilyName, String aAppVersion, String aRuleType, String aInlinedIn) throws FirstUseAssemblerException
    {
        return si.getPegaRuleOverriddenUniqueInfo(aFamilyName, aAppVersion, aRuleType, aInlinedIn);
    }

    /**
     * The caller side of the caches. The facade above forwards to two of these methods; callers
     * that hold a StaticI reach the others directly.
     */
    public interface StaticI
    {
        PropertyInfoConclusion.I getPropertyInfoConclusion(String aPropertyName);

        PropertyAliasInfoConclusion.I getPropertyAliasInfoConclusion(String aPropertyName);

        PropertyInfoAPI.I getPropertyInfo(String aEntryCode);

        boolean isPegaRuleOverridden(String aFamilyName, String aAppVersion, String aRuleType, String aInlinedIn) throws FirstUseAssemblerException;

        boolean[] getPegaRuleOverriddenUniqueInfo(String aFamilyName, String aAppVersion, String aRuleType, String aInlinedIn) throws FirstUseAssemblerException;

        ClassInfoConclusion.I getClassInfoConclusion(TenantIdentifier aForTenant, String aClassName);
    }
}
