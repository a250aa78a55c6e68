/*
 * Provides toggle actions for search capabilities that work on IndexerSettings. Only one toggler
 * is defined, and it flips the attachment indexing flag.
 */
package com.lanritec.platform.indexer.internal.engine.configuration;

import static com.lanritec.belvarex.priv.search.nextgen.SearchCapability.SRS_INDEX_ATTACHMENTS;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.SearchCapability;
import com.lanritec.platform.indexer.engine.configuration.IndexerSettings;
import com.lanritec.platform.search.CapabilityToggler;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * Default implementation of the capability toggler
 */
public class SearchCapabilityTogglerImpl implements CapabilityToggler {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final Map<SearchCapability, Toggler> togglerByCapability;

    @Inject
    public SearchCapabilityTogglerImpl(IndexerSettings settings) {
        this(initTogglers(settings));
    }

    @VisibleForTesting
    SearchCapabilityTogglerImpl(Map<SearchCapability, Toggler> togglerByCapability) {
        // The map is stored without copying, so later changes to the passed map show up in
        // provideTogglers.
        this.togglerByCapability = togglerByCapability;
    }

    private static Map<SearchCapability, Toggler> initTogglers(IndexerSettings settings) {
        final Map<SearchCapability, Toggler> map = new HashMap<>();
        // Reads the current flag and writes its negation, so each run flips the stored setting.
        // For example, "true" becomes "false", and a missing value, which reads as false, becomes
        // "true".
        map.put(SRS_INDEX_ATTACHMENTS, () -> {
            boolean attachmentsEnabled = settings.isAttachmentsEnabled();
            settings.setEnableAttachments(!attachmentsEnabled);
        });

        return map;
    }

    @Override
    public Map<SearchCapability, Toggler> provideTogglers() {
        // Each call returns a new immutable copy, so callers cannot change the held map. copyOf
        // throws NullPointerException on a null key or value.
        return ImmutableMap.copyOf(togglerByCapability);
    }
}
