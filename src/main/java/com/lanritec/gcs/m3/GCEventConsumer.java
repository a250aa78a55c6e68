package com.lanritec.gcs.m3;

import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * The class simply wraps a user-supplied Consumer with a Predicate
 * The Consumer gets called only if the passed event satisfies the supplied predicate
 *
 */
class GCEventConsumer implements Consumer<GCEvent> {

  /**
   * Each event is passed to the consumer only when the predicate holds; other events are dropped
   * silently.
   */
  private final Predicate<GCEvent> predicate;
  private final Consumer<GCEvent> consumer;

  GCEventConsumer(Predicate<GCEvent> predicate, Consumer<GCEvent> consumer) {
    this.predicate = predicate;
    this.consumer = consumer;
  }

  @Override
  public void accept(GCEvent event) {
    // A predicate that throws stops delivery and passes the exception to the caller.
    if (predicate.test(event)) {
      consumer.accept(event);
    }
  }
}
