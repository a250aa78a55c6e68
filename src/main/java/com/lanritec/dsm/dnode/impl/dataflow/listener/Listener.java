package com.lanritec.dsm.dnode.impl.dataflow.listener;

import java.io.Serializable;

/**
 * A generic way to implement listener observer pattern.
 *
 * @param <T> a message type observed by particular listener
 */
public interface Listener<T extends Serializable> {

  /**
   * Called from the event executor thread, or from the caller's thread after the executor shuts
   * down.
   */
  void eventHappened(T message);
}
