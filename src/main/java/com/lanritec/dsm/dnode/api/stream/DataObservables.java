package com.lanritec.dsm.dnode.api.stream;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.lanritec.dsm.dnode.impl.stream.DataObservableImpl;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Factory methods for DataObservable instances.
 */
public final class DataObservables {

  /**
   * Returns a DataObservable which emits no elements and completes immediately.
   *
   * @param <R> the type of the expected DataObservable
   * @return the new empty DataObservable
   */
  public static <R> DataObservable<R> empty() {
    // Delegates to the Iterable overload, so the subscriber gets onCompleted with no onNext calls.
    return create(Collections.<R>emptyList());
  }

  /**
   * Returns a DataObservable for the given exception.
   *
   * @param <R> the type of the expected DataObservable
   * @param t   the exception
   * @return    the created DataObservable
   */
  public static <R> DataObservable<R> create(final Exception t) {
    // The closure is not shown; the exception is handed to it and it is passed on as the emitter
    // of the new observable.
    return create(new DataObservablesClosure(t));
  }

  /**
   * Creates a new DataObservable with the given DataEmitter.
   *
   * @param dataEmitter the data emitter
   * @return the created DataObservable
   */
  public static <R> DataObservable<R> create(final DataEmitter<R> dataEmitter) {
    return new DataObservableImpl<R>(dataEmitter);
  }

  /**
   * Create a new unsafe DataObservable with the given DataEmitter.
   *
   * @param dataEmitter the data emitter
   * @return the created DataObservable
   */
  public static <R> DataObservable<R> createUnsafe(final DataEmitter<R> dataEmitter) {
    // The false flag is the only difference from create(DataEmitter); what it turns off lives in
    // DataObservableImpl.
    return new DataObservableImpl<R>(dataEmitter, false);
  }

  /**
   * Creates a new DataObservable with the given Future object
   *
   * @param future the listenable future
   * @return the created observable
   */
  public static <R> DataObservable<R> create(final ListenableFuture<R> future) {
    return create(new DataObservablesClosure2(future));
  }

  /**
   * Flattens a stream of collections and returns a new DataObservable.
   *
   * @param observable a stream of collections of items
   * @return a newly flattened DataObservable
   */
  @SuppressWarnings("unchecked")
  public static <R> DataObservable<R> flatten(DataObservable<? extends Collection<R>> observable) {
    // Unchecked but sound for reading: a stream of subtypes of Collection<R> only ever yields
    // collections whose elements are R.
    DataObservable<Collection<R>> o = (DataObservable<Collection<R>>) observable;
    return o.apply(new DataOperator<Collection<R>, R>() {

      @Override
      public DataSubscriber<Collection<R>> apply(final DataSubscriber<R> subscriber) {
        // The downstream subscriber is passed twice, so the closure can both forward items to it
        // and use it as its delegate for init, error, completion and unsubscription.
        return new DataObservablesClosure3x1(this, subscriber, subscriber);
      }
    });
  }

  /**
   * Returns a DataObservable of the given data.
   *
   * @param params the elements this data observable should return
   * @return the new created observable
   */
  public static <R> DataObservable<R> create(R... params) {
    // Arrays.asList wraps the varargs array without copying, so changing that array later changes
    // what a later subscription emits.
    return create(Arrays.asList(params));
  }

  /**
   * Creates a new DataObservable of the given list property.
   *
   * @param list the list property
   *
   * @return the newly created DataObservable, containing all the pages of the clipboard property
   */
  public static DataObservable<ClipboardPage> create(ClipboardProperty list) {
    // Fails fast with IllegalArgumentException before any subscription, so a non-list property
    // never reaches the emitter.
    Preconditions.checkArgument(list.isList(), "Clipboard property is not a list");
    return create(new DataObservablesClosure4(list));
  }

  @Deprecated
  public static <R> DataObservable<R> create(final Collection<R> elements) {
    // The cast only picks the Iterable overload; without it this call would resolve back to this
    // method and recurse forever.
    return create((Iterable<R>) elements);
  }

  /**
   * Returns a DataObservable of the given Iterable.
   *
   * @param elements the elements that should be returned
   * @return the new created observable
   */
  public static <R> DataObservable<R> create(final Iterable<R> elements) {
    return create(new DataEmitter<R>() {

      @Override
      public void emit(PublicAPI tools, DataSubscriber<R> subscriber) {
        // The Iterable is walked anew on every subscription, so each subscriber sees its current
        // contents.
        for (R element : elements) {
          // Checked before every element, so an unsubscribe stops the loop; the element in flight
          // when the flag was set is not emitted.
          if (!subscriber.isSubscribed()) {
            break;
          }

          subscriber.onNext(tools, element);
        }

        // onCompleted is sent even after an early break for unsubscription, and also for an empty
        // Iterable.
        subscriber.onCompleted(tools);
      }
    });
  }

  /**
   * Returns a DataObservable of the given data observables.
   *
   * @param observables a collection of DataObservable that should be returned
   * @return the new created observable
   */
  @SuppressWarnings("unchecked")
  public static <R> DataObservable<R> all(final Collection<DataObservable<R>> observables) {
    // With no sources, the result completes at once instead of going through the combining
    // closure.
    if (observables.isEmpty()) {
      return DataObservables.empty();
    }

    return create(new DataObservablesClosure6(observables));
  }

  /**
   * Returns a DataObservable of the data observables stream.
   *
   * @param observables a varargs of DataObservable that should be returned
   * @return the new created observable
   */
  @SuppressWarnings("unchecked")
  public static <R> DataObservable<R> all(final DataObservable<R>... observables) {
    return all(Arrays.asList(observables));
  }

  /**
   * This utility merges many DataObservables.
   *
   * @param mergePolicy the merge policy
   * @param executor    executor to start threads from
   * @param dataType    the type of the elements in the merged data observables
   * @param observables list of all observables to merge
   * @return the merged data observable
   */
  public static <R> DataObservable<R> merge(MergePolicy<R> mergePolicy, final ExecutorService executor,
          Class<R> dataType, List<DataObservable<R>> observables) {
    // The raw array makes this an unchecked conversion to DataObservable<R>[].
    return merge(mergePolicy, executor, dataType, observables.toArray(new DataObservable[observables.size()]));
  }

  /**
   * This utility merges many DataObservables. No observables give an empty one, a single one is
   * returned as it is.
   *
   * @param mergePolicy                the merge policy
   * @param executor                   executor to start threads from
   * @param dataType                   the type of the elements in the merged data observables
   * @param observables list of all observables to merge
   * @return the merged data observable
   */
  public static <R> DataObservable<R> merge(MergePolicy<R> mergePolicy, final ExecutorService executor,
          Class<R> dataType, DataObservable<R>... observables) {
    if (observables.length == 0) {
      return empty();
    }

    // A single source is returned unchanged, so the executor, data type and merge policy are not
    // used at all.
    if (observables.length == 1) {
      return observables[0];
    }

    return create(new DataObservablesClosure7(observables, executor, dataType, mergePolicy));
  }

  /**
   * Returns whether the given throwable signals an unsubscription.
   */
  public static boolean isUnsubscribedException(final Throwable t) {
    return DataObservableImpl.isUnsubscribedException(t);
  }

  private DataObservables() {

  }
}
