package com.lanritec.belvarex.data.external.store;

/**
 * What the engine asks of the data store that holds a class's instances.
 */
public interface EngineDataStoreInformation
{
    /**
     * Whether tables of this store are named with an explicit schema.
     */
    boolean supportsExplicitSchema();

    /**
     * Whether the records of this store can be exported (a store that cannot is bypassed by
     * exports).
     */
    boolean supportsExportingRecords();
}
