package com.lanritec.platform.indexer.internal.engine.facade.processing;

/**
 * Class should be used for implementing domain level strategies for determining
 * the processing candidates.
 */
public interface CanIndexStrategy {

  String VERSION = "$Id:$";

  /**
   * Returns true when the named entity should be processed; callers skip names for which this
   * returns false.
   */
  boolean canIndex(String entityName);

}
