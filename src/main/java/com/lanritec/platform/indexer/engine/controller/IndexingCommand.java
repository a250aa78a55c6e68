/*
 * Marks a controller command as an indexing command bound to one indexable item, and derives its
 * exception context from that item without propagation.
 */
package com.lanritec.platform.indexer.engine.controller;

import com.lanritec.platform.indexer.engine.model.IndexableItem;
import com.lanritec.platform.indexer.infrastructure.controller.ControllerCommand;
import com.lanritec.platform.indexer.infrastructure.error.ExceptionContext;

/**
 * All indexing commands must implement {@link IndexingCommand} interface.
 */
public interface IndexingCommand extends ControllerCommand {

  String VERSION = "$Id:$";

  IndexableItem getIndexableItem();

  @Override
  default ExceptionContext toExceptionContext() {
    // Implementations only supply the item; the context is rebuilt from it on each call.
    return ExceptionContext.withoutPropagation(getIndexableItem());
  }
}
