/*
 * Fetches data-tag relevant-record metadata for a class and tenant from a cache and returns it
 * keyed by record ID, so callers can look up one record's definition directly.
 */
package com.lanritec.platform.pegasearch.internal.structure;

import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.pegasearch.indexer.internal.FTSDataTagRelevantRecordsCacheImpl;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

public class RelevantRecordSearchPropertyDefinitionFetcher
{
    private final FTSDataTagRelevantRecordsCacheImpl relevantRecordsCache;

    public RelevantRecordSearchPropertyDefinitionFetcher(FTSDataTagRelevantRecordsCacheImpl relevantRecordsCache)
    {
        super();
        this.relevantRecordsCache = relevantRecordsCache;
    }
    
    public Map<String, StringMap> getRelevantRecords(String className, String tenantId, PRThread thread) 
    {
        Collection<StringMap> dtrrs = relevantRecordsCache.getDataTagRelevantRecordsMetadata(className, tenantId, thread);
        // A null result from the cache gives an empty immutable map. Each key drops the first
        // character of RecordId, so a RecordId of "XABC" gives the key "ABC". Two records whose
        // shortened IDs are equal make Collectors.toMap throw IllegalStateException, and an empty
        // RecordId makes substring(1) throw.
        return dtrrs == null ? ImmutableMap.of() : 
            dtrrs.stream().collect(Collectors.toMap(dtrr -> dtrr.getString("RecordId").substring(1), dtrr -> dtrr));
    }
    
    private static final String VERSION = ModuleVersion.register("$Id:$");
}
