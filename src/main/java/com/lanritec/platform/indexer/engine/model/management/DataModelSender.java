package com.lanritec.platform.indexer.engine.model.management;

import com.lanritec.platform.indexer.engine.model.IndexableGroup;

/**
 * Asks another node to treat its data model for a group as suspect and reload it.
 */
public interface DataModelSender {

  /**
   * Synchronous notification that the target node should consider the data model held for the provided key to be
   * suspect -- it may be missing or it may be different from what this node currently holds.
   * If the target node acknowledges receipt of the message then it is assumed that it has
   * or will take action to reload the data model for this key.
   */
  DataModelPublisher.PublicationOutcome send(IndexableGroup indexableGroup);
}
