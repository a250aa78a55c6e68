/*
 * Holds the installed data models and their entities in three maps: group key to group, database
 * key to group key, and entity key to entity. A read-write lock guards them, so lookups share the
 * read lock and model updates or removals take the write lock. Every change posts a new, updated
 * or removed model event on the injected event bus while the write lock is still held. While a
 * batch update runs, a flag makes any lookup from the updating thread fail. Such a lookup is what
 * happens when an event subscriber that runs on the posting thread calls back into the registry.
 */
package com.lanritec.platform.indexer.internal.engine.model;

import com.google.common.eventbus.EventBus;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;
import com.lanritec.platform.indexer.engine.model.registry.EntityIndexingRegistry;
import com.lanritec.platform.indexer.engine.model.registry.GroupIndexingRegistry;
import com.lanritec.platform.indexer.engine.model.registry.NewDataModelEvent;
import com.lanritec.platform.indexer.engine.model.registry.RegistryUpdateTrigger;
import com.lanritec.platform.indexer.engine.model.registry.RemovedDataModelEvent;
import com.lanritec.platform.indexer.engine.model.registry.UpdatedDataModelEvent;
import com.lanritec.platform.search.dispatcher.Indexing;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import javax.inject.Inject;

/**
 * The group-entity group indexing registry implementation.
 * <p>
 * This registry keeps indexable groups (data models) and their entities, and posts data model events
 * on the event bus whenever models are installed, updated or removed.
 * </p>
 */
public class DefaultEntityIndexingRegistry implements EntityIndexingRegistry, GroupIndexingRegistry {

    /**
     * The Version.
     */
    private final static String VERSION = ModuleVersion.register("$Id:$");

    /**
     * A thread that holds the write lock may still take the read lock, so the flag check is what
     * stops lookups during an update rather than the lock itself.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    // indexable group storages
    private final Map<String, String> groupPzinskeys = new HashMap<>();

    /**
     * Keyed by group key; the same key decides whether an incoming model is installed or replaces
     * an existing one.
     */
    private final Map<String, IndexableGroup> groups = new HashMap<>();

    // indexable entity
    private final Map<String, IndexableEntity> entities = new HashMap<>();

    // update flag
    private volatile boolean withinDataModelUpdate = false;

    private final EventBus eventBus;

    /**
     * Instantiates a new Default entity indexing registry.
     *
     * @param eventBus the event bus to hook into publication mechanism.
     */
    @Inject
    public DefaultEntityIndexingRegistry(@Indexing EventBus eventBus) {
        this.eventBus = Objects.requireNonNull(eventBus);
    }


    /**
     * Finds indexable entity by unique entity key.
     *
     * @param uniqueEntityKey unique entity key
     * @return the optional indexable entity found.
     */
    @Override
    public Optional<IndexableEntity> findIndexableEntityByKey(String uniqueEntityKey) {
        lock.readLock().lock();
        try {
            // Other threads block on the read lock during an update, so this throws only for the
            // updating thread itself.
            disallowReentrantRecursiveAccess();
            return Optional.ofNullable(entities.get(uniqueEntityKey));
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Finds indexable entity by given group name and entity name.
     *
     * @param entityName the entity full name
     * @param groupName  the group name
     * @return the optional indexable entity found.
     */
    @Override
    public Optional<IndexableEntity> findIndexableEntity(String groupName, String entityName) {
        lock.readLock().lock();
        try {
            disallowReentrantRecursiveAccess();
            // The nested group lookup takes the read lock a second time, which the reentrant lock
            // allows.
            return findIndexableGroupByKey(groupName)
                    .map(group -> group.findByEntityName(entityName))
                    .orElse(Optional.empty());
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Finds indexable entities by given class name.
     *
     * @param className the class name
     * @return the indexable entities found.
     */
    @Override
    public Collection<IndexableEntity> findByClassName(String className) {
        lock.readLock().lock();
        try {
            disallowReentrantRecursiveAccess();
            // This scans all entities with no index by class name. Once any entity exists, a null
            // className throws NullPointerException.
            return entities.values().stream()
                    .filter(entity -> className.equals(entity.getDbClassName()))
                    .collect(Collectors.toList());
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Find indexable group by key optional.
     *
     * @param groupKey the group name
     * @return the optional
     */
    @Override
    public Optional<IndexableGroup> findIndexableGroupByKey(String groupKey) {
        lock.readLock().lock();
        try {
            disallowReentrantRecursiveAccess();
            return Optional.ofNullable(groups.get(groupKey));
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Find indexable group by database key optional.
     *
     * @param databaseKey the database key
     * @return the optional
     */
    @Override
    public Optional<IndexableGroup> findIndexableGroupByDatabaseKey(String databaseKey) {
        lock.readLock().lock();
        try {
            disallowReentrantRecursiveAccess();
            // The lookup takes two steps, from database key to group key and then to the group. An
            // unknown key or a dangling group key both yield empty.
            String groupKey = groupPzinskeys.get(databaseKey);
            if (null != groupKey) {
                return Optional.ofNullable(groups.get(groupKey));
            }
        } finally {
            lock.readLock().unlock();
        }
        return Optional.empty();
    }

    /**
     * Updates registry with new data models with given {@link RegistryUpdateTrigger update trigger}.
     * <p>
     * All new models are indexed by group (=model) name, and their list of pzinskeys.
     * Also, new entities are indexed by entity key.
     * </p>
     *
     * @param newModels the new models to update registry with
     * @param registryUpdateTrigger the update trigger hint to detect update cause
     */
    @Override
    public void updateGroupModels(Collection<IndexableGroup> newModels, RegistryUpdateTrigger registryUpdateTrigger) {
        lock.writeLock().lock();
        // The flag is raised only after the write lock is held, and it is lowered in finally
        // before unlocking, so a failing model still clears it.
        withinDataModelUpdate = true;
        try {
            for (IndexableGroup newGroupModel : newModels) {
                // A model whose key is already present is replaced wholesale; it is never merged
                // with the previous version.
                if (groups.containsKey(newGroupModel.getKey())) {
                    updateGroupModel(newGroupModel, registryUpdateTrigger);
                } else {
                    installGroupModel(newGroupModel, registryUpdateTrigger);
                }
            }
        } finally {
            withinDataModelUpdate = false;
            lock.writeLock().unlock();
        }
    }

    @Override
    public boolean removeGroupModelByDatabaseKey(String pzInsKey, RegistryUpdateTrigger registryUpdateTrigger) {
        lock.writeLock().lock();
        try {
            // Only the mapping for this one database key is removed here. The method returns true
            // whenever the key was mapped, even if its group had already gone.
            String groupName = groupPzinskeys.get(pzInsKey);
            if (null != groupName) {
                groupPzinskeys.remove(pzInsKey);
                removeModelEntities(groups.remove(groupName), registryUpdateTrigger);
                return true;
            }
        } finally {
            lock.writeLock().unlock();
        }
        return false;
    }

    private void installGroupModel(IndexableGroup newGroupModel, RegistryUpdateTrigger registryUpdateTrigger) {
        doInstallGroupModel(newGroupModel);
        eventBus.post(new NewDataModelEvent(newGroupModel, registryUpdateTrigger));
    }

    private void updateGroupModel(IndexableGroup newGroupModel, RegistryUpdateTrigger registryUpdateTrigger) {
        IndexableGroup previousVersion = groups.get(newGroupModel.getKey());
        // Removed entities are the old entities minus the new ones, compared by equality. For
        // example, an old set {A, B, C} and a new set {B, C, D} leave {A} to be dropped and
        // reported.
        Set<IndexableEntity> removedEntities = new HashSet<>(previousVersion.getEntities());
        removedEntities.removeAll(newGroupModel.getEntities());
        // entities no longer present in the new model version are dropped from the registry
        removedEntities.forEach(removedEntity -> entities.remove(removedEntity.getKey()));
        for (String pzInsKey : previousVersion.getPzInsKeys()) {
            // The two-argument remove drops a database key only if it still points to this group,
            // so a key taken over by another group is kept.
            groupPzinskeys.remove(pzInsKey, newGroupModel.getKey());
        }
        // This re-adds the new version's database keys and puts its entities, overwriting any that
        // kept the same key.
        doInstallGroupModel(newGroupModel);
        eventBus.post(new UpdatedDataModelEvent(newGroupModel, removedEntities, registryUpdateTrigger));
    }

    private void doInstallGroupModel(IndexableGroup newGroupModel) {
        groups.put(newGroupModel.getKey(), newGroupModel);
        for (String pzInsKey : newGroupModel.getPzInsKeys()) {
            groupPzinskeys.put(pzInsKey, newGroupModel.getKey());
        }
        // A later model with an entity key that is already present overwrites the earlier entity.
        newGroupModel.getEntities().forEach(entity -> entities.put(entity.getKey(), entity));
    }

    private void removeModelEntities(IndexableGroup groupDataModel, RegistryUpdateTrigger registryUpdateTrigger) {
        // A null group means the database key pointed to a group that was already gone; nothing is
        // removed and no event is posted.
        if (null != groupDataModel) {
            groupDataModel.getEntities().forEach(entity -> entities.remove(entity.getKey()));
            eventBus.post(new RemovedDataModelEvent(groupDataModel, groupDataModel.getEntities(), registryUpdateTrigger));
        }
    }

    private void disallowReentrantRecursiveAccess() {
        // The flag is volatile, so the check reads the latest value without taking any further
        // lock.
        if (withinDataModelUpdate) {
            throw new IllegalStateException("The indexable group registry is in the middle of data model update process, and cannot be accessed now.");
        }
    }

}
