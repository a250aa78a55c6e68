/*
 * Chooses among external storage services and records that choice on a clipboard page. A storage
 * is written under a caller-given key as its prefix by encodeStorageInformation and read back from
 * that prefix by selectStorage. Availability comes from per-storage checkers injected as a map,
 * and a storage with no checker counts as unavailable.
 */
package com.lanritec.platform.indexer.internal.engine.storage;

import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.engine.storage.StorageBridge;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;
import com.lanritec.platform.search.dispatcher.ExternalStorageServiceImpl;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;

/**
 * Default implementation for storage bridge which makes all decision between plugged external system and
 * pega internal storages
 */
public class DefaultStorageBridge implements StorageBridge {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Copied into an immutable map at construction, so later changes to the injected map do not
     * reach this bridge; ImmutableMap.copyOf rejects null keys or values and keeps the source
     * map's iteration order.
     */
    private final Map<ExternalStorageService, AvailabilityChecker> availabilityCheckers;

    @Inject
    public DefaultStorageBridge(Map<ExternalStorageService, AvailabilityChecker> availabilityCheckers) {
        this.availabilityCheckers = ImmutableMap.copyOf(availabilityCheckers);
    }

    @Override
    public ExternalStorageService selectStorage(String key, ClipboardPage page) {
        // A page without the key falls back to the default storage constant; a page with it is
        // resolved through its stored prefix, so a value written by encodeStorageInformation
        // round-trips.
        if (page.containsKey(key)) {
            String storagePrefix = page.getString(key);
            return ExternalStorageServiceImpl.fromPrefix(storagePrefix);
        } else {
            return ExternalStorageServiceImpl.PEGA_BI;
        }
    }

    @Override
    public void encodeStorageInformation(String key, ClipboardPage page, ExternalStorageService storage) {
        // Checked before the write, so a null storage fails with this message and leaves the page
        // unchanged.
        Objects.requireNonNull(storage, "Storage reference cannot be null");
        page.putString(key, storage.getPrefix());
    }

    @Override
    public boolean isAvailable(ExternalStorageService storage) {
        final AvailabilityChecker availabilityChecker = availabilityCheckers.get(storage);
        // A storage missing from the map is reported as unavailable instead of raising an error.
        return null != availabilityChecker && availabilityChecker.isAvailable();
    }

    @Override
    public Set<ExternalStorageService> fetchAvailableStorages() {
        // Every call polls each checker anew into a fresh set, and the LinkedHashSet keeps the
        // checkers' map order in the result.
        final Set<ExternalStorageService> storages = new LinkedHashSet<>();
        for (Map.Entry<ExternalStorageService, AvailabilityChecker> entry : availabilityCheckers.entrySet()) {
            if (entry.getValue().isAvailable()) {
                storages.add(entry.getKey());
            }
        }

        return storages;
    }
}
