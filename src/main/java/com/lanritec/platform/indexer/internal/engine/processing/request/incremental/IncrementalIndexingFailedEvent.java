package com.lanritec.platform.indexer.internal.engine.processing.request.incremental;

import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.biindexing.ErrorCategory;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.internal.engine.processing.request.AbstractEntityEvent;

import java.util.Set;

/**
 * Signals a failure during incremental indexing.
 */
public class IncrementalIndexingFailedEvent extends AbstractEntityEvent {

  @SuppressWarnings("unused")
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Set<ErrorCategory> errors;

  /**
   * Constructs a {@code IncrementalIndexingFailedEvent}.
   *
   * @param entity The {@link com.lanritec.platform.indexer.engine.model.IndexableEntity} an event occurred for.
   * @param errors The categories of the errors that occurred.
   */
  public IncrementalIndexingFailedEvent(IndexableEntity entity, Set<ErrorCategory> errors) {
    super(entity);
    // Copied into an immutable set, so later changes to the caller's set do not alter the event;
    // null is rejected.
    this.errors = ImmutableSet.copyOf(errors);
  }

  public Set<ErrorCategory> getErrors() {
    return this.errors;
  }
}
