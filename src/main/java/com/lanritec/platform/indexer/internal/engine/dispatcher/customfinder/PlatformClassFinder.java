/*
 * Finds a platform entity for a change on one storage. This happens only when that storage has
 * both a StorageDefinition and a CanIndexStrategy bound, the definition is deployment level, and
 * the strategy accepts the changed class. The definition's deployment group is then looked up in
 * the group registry. The finder walks the platform base classes that the changed class descends
 * from, and the first entity the definition maps for that group and base class is returned. Every
 * other path returns empty.
 */
package com.lanritec.platform.indexer.internal.engine.dispatcher.customfinder;

import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.search.external.dispatcher.DispatchedChange;
import com.lanritec.platform.indexer.engine.dispatcher.CustomEntityFinder;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;
import com.lanritec.platform.indexer.engine.model.registry.GroupIndexingRegistry;
import com.lanritec.platform.indexer.engine.storage.StorageDefinition;
import com.lanritec.platform.indexer.infrastructure.facade.ClassInfoFacade;
import com.lanritec.platform.indexer.internal.engine.facade.processing.CanIndexStrategy;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.inject.Inject;

/**
 * Looks for entity within a platform definition using Indexer platform group keys and base classes.
 */
public class PlatformClassFinder implements CustomEntityFinder {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final ClassInfoFacade classInfoFacade;
    private final GroupIndexingRegistry registry;
    private final Map<ExternalStorageService, StorageDefinition> storageDefinitions;
    private final Map<ExternalStorageService, CanIndexStrategy> canIndexStrategies;

    @Inject
    public PlatformClassFinder(ClassInfoFacade classInfoFacade,
                               GroupIndexingRegistry registry,
                               Map<ExternalStorageService, StorageDefinition> storageDefinitions,
                               Map<ExternalStorageService, CanIndexStrategy> canIndexStrategies) {
        this.classInfoFacade = Objects.requireNonNull(classInfoFacade);
        this.registry = Objects.requireNonNull(registry);
        // Both maps are copied immutably; Guava rejects null keys or values, so a missing storage
        // is the only way to get null from them.
        this.storageDefinitions = ImmutableMap.copyOf(storageDefinitions);
        this.canIndexStrategies = ImmutableMap.copyOf(canIndexStrategies);
    }

    @Override
    public Optional<IndexableEntity> locate(DispatchedChange dispatchedChange, ExternalStorageService storage) {
        // A storage absent from either map yields empty rather than an exception, unlike a missing
        // finder in EntityDispatchStrategy.
        StorageDefinition definition = storageDefinitions.get(storage);
        CanIndexStrategy canIndexStrategy = canIndexStrategies.get(storage);
        if (null != definition && null != canIndexStrategy) {
            String className = dispatchedChange.getClassName();
            // canIndex is evaluated only for deployment-level storages because of the
            // short-circuit.
            if (definition.isDeploymentLevelStorage() && canIndexStrategy.canIndex(className)) {
                return locateWithinDeployment(definition, dispatchedChange);
            }
        }
        return Optional.empty();
    }

    private Optional<IndexableEntity> locateWithinDeployment(StorageDefinition definition,
                                                             DispatchedChange dispatchedChange) {
        // An unknown group name gives an empty result without calling locateWithinGroup.
        return registry.findIndexableGroupByKey(definition.getDeploymentGroupName())
                .flatMap(group -> locateWithinGroup(group, definition, dispatchedChange));
    }

    private Optional<IndexableEntity> locateWithinGroup(IndexableGroup group, StorageDefinition definition,
                                                        DispatchedChange dispatchedChange) {
        // Only the keys of the platform base class map are offered to isDescendantOf as
        // candidates.
        Collection<String> baseClasses = classInfoFacade.isDescendantOf(dispatchedChange.getClassName(),
                definition.getPlatformBaseClasses().keySet());
        // The first base class with a mapped entity wins. Example: if two base classes match and
        // the first has no mapping, the second one's entity is returned.
        for (String baseClass : baseClasses) {
            Optional<IndexableEntity> platformEntity = definition.findMappedEntity(group, baseClass);
            if (platformEntity.isPresent()) {
                return platformEntity;
            }
        }
        return Optional.empty();
    }

}
