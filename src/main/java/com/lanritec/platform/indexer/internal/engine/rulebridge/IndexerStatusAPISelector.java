/*
 * Routes status-page requests to the StorageIndexerStatusAPI whose storage prefix matches the
 * requested storage name. The injected set becomes a map once, in the constructor, and each
 * populateStatusPage call only looks that map up and delegates.
 */
package com.lanritec.platform.indexer.internal.engine.rulebridge;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.indexer.IndexerStatusAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.indexer.engine.rulebridge.StorageIndexerStatusAPI;
import com.lanritec.platform.indexer.internal.infrastructure.toolset.Mappers;

import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * {@link IndexerStatusAPI} that delegates to the {@link StorageIndexerStatusAPI} registered for the requested
 * storage prefix.
 */
public class IndexerStatusAPISelector implements IndexerStatusAPI {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final Map<String, StorageIndexerStatusAPI> apis;

    @Inject
    public IndexerStatusAPISelector(Set<StorageIndexerStatusAPI> apis) {
        // Keys each API by the prefix of the storage it reports on.
        this.apis = Mappers.map(apis, api -> api.getStorage().getPrefix());
    }

    @Override
    public void populateStatusPage(String storage, ClipboardProperty destination) {
        StorageIndexerStatusAPI api = apis.get(storage);
        // An unregistered storage name fails at once and leaves the destination untouched.
        if (null == api) {
            throw new IllegalArgumentException("Unknown indexer storage: '" + storage + "' or no indexer status API registered.");
        }

        api.populateStatusPage(destination);
    }
}
