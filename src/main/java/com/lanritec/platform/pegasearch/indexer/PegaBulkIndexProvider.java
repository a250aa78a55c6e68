/*
 * Contract for building a bulk index updater with a chosen thread count and a flag for whether
 * invalid keys are to be determined.
 */
package com.lanritec.platform.pegasearch.indexer;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.BulkIndexUpdateAPI;

/**
 * Provides instances of the bulk index update API.
 */
public interface PegaBulkIndexProvider {
    String VERSION = ModuleVersion.register("$Id:$");

    BulkIndexUpdateAPI createInstance(int threadCount, boolean determineInvalidKeys);
}
