package com.lanritec.platform.indexer.engine.facade.database;

import java.util.Iterator;

/**
 * Special iterator for interaction with database (to be able to coordinate closing of resources)
 */
public interface DatabaseIterator<T> extends Iterator<T>, AutoCloseable {

  String VERSION = "$Id:$";

  /**
   * The Iterable hands back this same iterator every time, so it can be traversed only once and
   * still has to be closed by the caller.
   */
  default Iterable<T> asIterable() {
    return () -> this;
  }

}
