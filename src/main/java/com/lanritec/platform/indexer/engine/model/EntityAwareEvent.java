/*
 * Lets an event expose the indexable entity it carries.
 */
package com.lanritec.platform.indexer.engine.model;

public interface EntityAwareEvent {

    IndexableEntity getEntity();
}
