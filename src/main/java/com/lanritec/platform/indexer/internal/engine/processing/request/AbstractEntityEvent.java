/*
 * Base for events that carry an indexable entity: the entity given to the constructor is kept in a
 * final field and returned unchanged by getEntity, without a null check.
 */
package com.lanritec.platform.indexer.internal.engine.processing.request;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.model.EntityAwareEvent;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;

public abstract class AbstractEntityEvent implements EntityAwareEvent {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final IndexableEntity entity;

    public AbstractEntityEvent(IndexableEntity entity) {
        this.entity = entity;
    }

    @Override
    public IndexableEntity getEntity() {
        return entity;
    }
}
