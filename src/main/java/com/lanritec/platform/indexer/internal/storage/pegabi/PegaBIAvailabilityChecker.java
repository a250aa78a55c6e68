/*
 * Keeps no state beyond the injected settings and asks them on every call, so the result follows
 * the current configuration without re-creating the checker; the indexing module registers it
 * under the BI storage key.
 */
package com.lanritec.platform.indexer.internal.storage.pegabi;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.storage.StorageBridge;
import com.lanritec.platform.search.infrastructure.pegabi.PegaBIConnectionSettings;

import javax.inject.Inject;

/**
 * Reports a Pega BI storage as available when a Pega BI system is configured.
 */
public class PegaBIAvailabilityChecker implements StorageBridge.AvailabilityChecker {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final PegaBIConnectionSettings settings;

    @Inject
    public PegaBIAvailabilityChecker(PegaBIConnectionSettings settings) {
        this.settings = settings;
    }

    @Override
    public boolean isAvailable() {
        return settings.isPegaBIConfigured();
    }
}
