/*
 * Supplies conclusion cache statistics for telemetry. The getTypeOf methods return the numeric
 * type id of one conclusion kind. The per-type counters read from the ConclusionsByKey given at
 * construction, so a caller first fetches a type id and then passes it to the count methods. The
 * unload count is not tracked on its own; it is derived from two of those counts.
 */
package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.data.external.dictionary.ClassInfoConclusion;
import com.lanritec.belvarex.data.external.dictionary.OverriddenBelvaRexConclusion;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoConclusion;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.ConclusionCacheTelemetryProvider;

/**
 * Implementation for ConclusionCacheTelemetryProvider
 */
public class ConclusionCacheTelemetryProviderImpl 
    implements ConclusionCacheTelemetryProvider
{
	private static final String VERSION = ModuleVersion.register("$Id:$");
    private final ConclusionsByKey conclusionsByKey;
    
    public ConclusionCacheTelemetryProviderImpl(final ConclusionsByKey conclusionsByKey)
    {
        this.conclusionsByKey = conclusionsByKey;
    }
    
    /**
     * Type ids come from three sources: static sTypeID fields, a singleton's getTypeID, or a name
     * lookup in ConclusionsRegistry, where a negative id marks a name that is not yet registered.
     */
    public int getTypeOfAccessInfoConclusion() { return AccessInfoConclusion.sTypeID; }
    public int getTypeOfClassInfoConclusions() { return ClassInfoConclusion.get().getTypeID(); }
    public int getTypeOfFieldValueConclusions() { return FieldValueConclusion.sTypeID; }
    public int getTypeOfOverridenBelvaRexConclusions() { return OverriddenBelvaRexConclusion.get().getTypeID(); }
    public int getTypeOfPropertyInfoConclusions() { return ConclusionsRegistry.getConclusionIDForName(PropertyInfoConclusion.getType()); }
    public int getTypeOfRuleApplicationConclusions() { return ConclusionsRegistry.getConclusionIDForName("Application"); }
    public int getTypeOfRuleFileBinaryConclusions() { return RuleFileBinaryConclusion.sTypeID; }
    public int getTypeOfRuleFileBundleConclusions() { return RuleFileBundleConclusion.sTypeID; }
    public int getTypeOfRuleFileTextConclusions() { return RuleFileTextConclusion.sTypeID; }
    public long getCurrentConclusionCountForType(int typeId) { return conclusionsByKey.size(typeId); }
    public int getCumulativeConclusionCountForType(int typeId) { return conclusionsByKey.getCumulativeConclusionsCount(typeId); }
    public int getCacheHitCountForType(int typeId) { return conclusionsByKey.getCacheHitCount(typeId); }
    public int getCacheMissCountForType(int typeId) { return conclusionsByKey.getCacheMissCount(typeId); }
    
    public int getCacheUnloadCountForType(int typeId) { 
        // ConclusionsByKey reports the current count as a long, and it is narrowed to int here.
        int currentCacheCount = (int) this.getCurrentConclusionCountForType(typeId);
        int cumulativeCacheCount = this.getCumulativeConclusionCountForType(typeId);
        
        // The result is conclusions ever cached minus those still cached; for example, a
        // cumulative count of 120 and a current count of 45 give 75 unloaded.
        return cumulativeCacheCount - currentCacheCount;
    }
}
