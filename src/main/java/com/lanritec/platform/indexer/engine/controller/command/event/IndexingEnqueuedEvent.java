/*
 * Event recording that indexing of one entity was enqueued; it carries the entity and compares,
 * hashes and prints by that entity alone.
 */
package com.lanritec.platform.indexer.engine.controller.command.event;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.model.EntityAwareEvent;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;

import java.util.Objects;

public class IndexingEnqueuedEvent implements EntityAwareEvent {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final IndexableEntity entity;

    public IndexingEnqueuedEvent(final IndexableEntity entity) {
        // Unlike the commands, null is not rejected; equals and hashCode use the Objects helpers,
        // so an event with a null entity still compares and hashes without error.
        this.entity = entity;
    }

    @Override
    public IndexableEntity getEntity() {
        return entity;
    }

    @Override
    public String toString() {
        return "IndexingEnqueuedEvent{" +
                "entity=" + entity +
                '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final IndexingEnqueuedEvent that = (IndexingEnqueuedEvent) o;
        // Events for equal entities are equal, so a set or map keyed by event holds them as one.
        return Objects.equals(entity, that.entity);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entity);
    }
}
