/*
 * Marks the start of bulk generation for an entity, and carries nothing beyond the entity held by
 * AbstractEntityEvent.
 */
package com.lanritec.platform.indexer.internal.engine.processing.request.entity;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.internal.engine.processing.request.AbstractEntityEvent;

/**
 * Event indicating that a bulk generation has started.
 */
public class BulkGenerationStartedEvent extends AbstractEntityEvent {

    private static final String VERSION = ModuleVersion.register("$Id:$"); //NOSONAR

    public BulkGenerationStartedEvent(IndexableEntity entity) {
        super(entity);
    }
}
