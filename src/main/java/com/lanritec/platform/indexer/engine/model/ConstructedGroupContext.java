/*
 * Keeps a group's entities in two insertion-ordered maps, one by entity name and one by database
 * class name, filled by addEntity as each entity is built. postprocessEntities then runs three
 * complete passes over the entities in registration order, and findEntityByClassName answers
 * class-name lookups against the same maps. getImmutableConstructedEntities hands out a snapshot
 * keyed by entity name.
 */
package com.lanritec.platform.indexer.engine.model;

import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * The entities of a group while the group is being built: each entity is registered as soon as
 * it is built (early stage); once all are registered, the late stage resolves their parents,
 * flattens their properties and resolves their full text search exclusions.
 */
public class ConstructedGroupContext {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final IndexableGroup indexableGroup;

    private final Map<String, IndexableEntity> byEntityName = new LinkedHashMap<>();

    private final Map<String, IndexableEntity> byClassName = new LinkedHashMap<>();

    public ConstructedGroupContext(final IndexableGroup indexableGroup) {
        this.indexableGroup = indexableGroup;
    }

    public IndexableGroup getIndexableGroup() {
        return indexableGroup;
    }

    public void addEntity(final IndexableEntity entity) {
        // A later entity with the same entity name or the same class name replaces the earlier one
        // in that map; two entities that share a class but not a name both stay in byEntityName,
        // while only the later one is found by class.
        byEntityName.put(entity.getEntityName(), entity);
        byClassName.put(entity.getDbClassName(), entity);
    }

    /**
     * @throws NoSuchElementException when no entity of the group has the class, since an entity
     *                                can only inherit from entities of its own group
     */
    public IndexableEntity findEntityByClassName(final String className) {
        final IndexableEntity entity = byClassName.get(className);
        if (null == entity) {
            throw new NoSuchElementException("No entity of class '" + className + "' in group '"
                    + indexableGroup.getKey() + "'");
        }
        return entity;
    }

    /**
     * The late construction stage. Parents of every entity are resolved before any entity is
     * flattened, because flattening walks up the parents of the parents.
     */
    public void postprocessEntities() {
        // Each entity is given this context, and each pass finishes over every entity before the
        // next begins, so FTS exclusions are resolved only after every entity is flattened.
        byEntityName.values().forEach(entity -> entity.resolveParents(this));
        byEntityName.values().forEach(IndexableEntity::flatten);
        byEntityName.values().forEach(IndexableEntity::resolveFTSExclusion);
    }

    /**
     * @return the entities by entity name, in the order they were added
     */
    public Map<String, IndexableEntity> getImmutableConstructedEntities() {
        // A copy, so entities added afterwards are not in it, and it cannot be changed.
        return ImmutableMap.copyOf(byEntityName);
    }
}
