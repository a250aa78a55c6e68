/*
 * Immutable record of one bulk's outcome for an entity: how many instances succeeded, how many
 * failed, and which error categories were seen.
 */
package com.lanritec.platform.indexer.internal.engine.processing.request.bulk;

import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.biindexing.ErrorCategory;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.internal.engine.processing.request.AbstractEntityEvent;

import java.util.Set;

/**
 * Event indicating some instances have been indexed.
 */
public class BulkIndexedEvent extends AbstractEntityEvent {

    private static final String VERSION = ModuleVersion.register("$Id:$"); //NOSONAR
    private final int succeeded;
    private final int failed;
    private final Set<ErrorCategory> errors;

    public BulkIndexedEvent(IndexableEntity entity, int succeeded, int failed, Set<ErrorCategory> errors) {
        super(entity);
        this.succeeded = succeeded;
        this.failed = failed;
        // The categories are copied into an ImmutableSet, so later changes to the caller's set do
        // not affect the event.
        this.errors = ImmutableSet.copyOf(errors);
    }

    public boolean isSuccessful() {
        // Both conditions are needed; for example, 0 failed with the STORAGE category, set when
        // properties failed to parse, still counts as unsuccessful.
        return failed == 0 && errors.isEmpty();
    }

    public int getSucceeded() {
        return succeeded;
    }

    public int getFailed() {
        return failed;
    }

    public Set<ErrorCategory> getErrors() {
        return errors;
    }
}
