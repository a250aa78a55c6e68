/*
 * Routes dispatched clipboard changes to indexable entities, at most one entity per available
 * external storage. Link attachments and classes starting with "System-" are skipped. A working
 * copy of the available storages is taken first. Entities registered directly for the change's
 * class then claim their storage, and each storage still unclaimed asks its custom finder for an
 * entity. Every match is enqueued as an incremental change keyed by the work key and the clipboard
 * values of the entity's key properties.
 */
package com.lanritec.platform.indexer.internal.engine.dispatcher;

import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.search.external.dispatcher.ChangeDispatcher;
import com.lanritec.belvarex.search.external.dispatcher.DispatchedChange;
import com.lanritec.platform.indexer.engine.dispatcher.ChangeType;
import com.lanritec.platform.indexer.engine.dispatcher.CustomEntityFinder;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.registry.EntityIndexingRegistry;
import com.lanritec.platform.indexer.engine.storage.StorageBridge;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * Default implementation of {@link ChangeDispatcher}.
 */
public class EntityDispatchStrategy implements ChangeDispatcher {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final ChangeEnqueuer enqueuer;
    private final EntityIndexingRegistry registry;
    private final StorageBridge storageBridge;
    private final Map<ExternalStorageService, CustomEntityFinder> customFinders;

    @Inject
    public EntityDispatchStrategy(ChangeEnqueuer enqueuer,
                                  EntityIndexingRegistry registry,
                                  StorageBridge storageBridge,
                                  Map<ExternalStorageService, CustomEntityFinder> customFinders) {
        this.enqueuer = enqueuer;
        this.registry = registry;
        this.storageBridge = storageBridge;
        // Guava's copyOf rejects null keys and values and detaches the map from the injected one,
        // so a null lookup later can only mean a missing binding.
        this.customFinders = ImmutableMap.copyOf(customFinders);
    }

    @Override
    public void dispatchChange(DispatchedChange change) {
        if (!shouldPerformQuickSkip(change.getClassName())) {
            // The set must be a mutable copy: direct dispatch removes the storages it uses, and
            // custom dispatch iterates what is left. Example: with storages {A, B} and a direct
            // entity on A, only B's finder is asked.
            Set<ExternalStorageService> availableStorages = new HashSet<>(storageBridge.fetchAvailableStorages());
            dispatchDirectEntities(change, availableStorages);
            // Runs after direct dispatch so that custom finders never target a storage already
            // used for this change.
            dispatchCustomEntities(change, availableStorages);
        }
    }

    /**
     * Find all entities directly mapped to this change and enqueue their changes. If the configured storage
     * for given entity is not available, or was already used by an earlier entity, no change will be
     * dispatched.
     */
    private void dispatchDirectEntities(DispatchedChange change, Set<ExternalStorageService> availableStorages) {
        for (IndexableEntity directEntity : registry.findByClassName(change.getClassName())) {
            // A second direct entity on the same storage is ignored because the first one removed
            // it; which one wins follows the registry's iteration order.
            if (availableStorages.contains(directEntity.getExternalStorageType())) {
                availableStorages.remove(directEntity.getExternalStorageType());
                indexEntityChange(directEntity, change);
            }
        }
    }

    /**
     * For all remaining storages, locate the corresponding indexable entity with the storage's
     * {@code CustomEntityFinder} and dispatch entities that are found.
     */
    private void dispatchCustomEntities(DispatchedChange change, Set<ExternalStorageService> remainingAvailableStorages) {
        for (ExternalStorageService unusedStorage : remainingAvailableStorages) {
            // A storage without a bound finder throws. That stops the change's remaining storages,
            // while requests already enqueued for it stay queued.
            selectFinder(unusedStorage).locate(change, unusedStorage)
                    .ifPresent(entity -> indexEntityChange(entity, change));
        }
    }

    private CustomEntityFinder selectFinder(ExternalStorageService storageType) {
        CustomEntityFinder finder = customFinders.get(storageType);
        if (null == finder) {
            throw new IllegalArgumentException("No custom entity finder defined for storage '" +
                    storageType.getPrefix() + "'. Check module bindings.");
        }
        return finder;
    }

    private void indexEntityChange(IndexableEntity entity, DispatchedChange change) {
        // The change's work key is passed as the entity's pzInsKey, and only the clipboard
        // properties named by the entity's key properties are sent along.
        enqueuer.enqueueChange(entity,
                change.getWorkKey(),
                change.findClipboardPropertiesBy(entity.getKeyProperties()),
                ChangeType.fromDispatchedChangeType(change.getChangeType()));
    }

    private boolean shouldPerformQuickSkip(String className) {
        // A null class name throws NullPointerException here. Link attachment changes are left to
        // AttachmentDispatchStrategy.
        return className.equals("Link-Attachment") || className.startsWith("System-");
    }
}
