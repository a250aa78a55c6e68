package com.lanritec.dsm.dnode.api.stream;

import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Function to emit data from a data source to a subscriber.
 */
public interface DataEmitter<S> {

  /**
   * Emits all data to the given subscriber.
   *
   * @param tools the tools object of the current thread
   * @param subscriber to receive data
   * @throws Throwable of any type
   */
  void emit(PublicAPI tools, DataSubscriber<S> subscriber) throws Throwable;

}
