/*
 * Contract for removing stored data by name, with failures reported in the returned PurgeResponse.
 */
package com.lanritec.platform.search.indexer.purge;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

public interface DataPurger {

    @SuppressWarnings("squid:S1144")
    String VERSION =
            ModuleVersion.register("$Id:$");

    PurgeResponse purge(List<String> names);
}
