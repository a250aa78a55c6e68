package com.lanritec.platform.indexer.engine.processing;

/**
 * Decides whether a cancel request is accepted and submitted.
 */
public interface CancelStrategy<R extends IndexRequest> {

  String VERSION = "$Id:$";

  /**
   * Checks if provided cancel is accepted and should be submitted.
   */
  boolean accept(R indexRequest);

}
