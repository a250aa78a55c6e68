package com.lanritec.dsm.dnode.api.stream;

import com.google.common.base.Predicate;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Contains the subscribe function which subscribes to data
 */
public interface DataObservable<T> {

  /**
   * Subscribes the given subscriber to this stream of data.
   *
   * @param tools the tools object of the current thread
   * @param subscriber to receive data
   */
  void subscribe(PublicAPI tools, DataSubscriber<T> subscriber);

  /**
   * Transforms each element of the stream with the given transformation.
   *
   * @param <R>             the type of the returned DataObservable
   * @param transformation  a function to transform an instance of T to an instance of R
   * @return the DataObservable of R, which is the result of the transformation
   */
  <R> DataObservable<R> transform(DataOperator.Transformation<T, R> transformation);

  /**
   * Transforms the stream into a stream of Void.
   *
   * @return the transformed DataObservable of Void type
   */
  DataObservable<Void> asVoid();

  /**
   * Filters stream elements based on the given predicate
   *
   * @param predicate  used to test elements
   * @return the transformed DataObservable with the elements that passed the test.
   */
  DataObservable<T> filter(Predicate<T> predicate);

  /**
   * Awaits the elements of the stream and returns them.
   *
   * @param tools the tools object of the current thread
   * @return the elements of the stream
   */
  List<T> toList(PublicAPI tools);

  /**
   * Awaits the elements of the stream and returns them.
   *
   * @param tools the tools object of the current thread
   * @return the elements of the stream
   */
  List<T> await(PublicAPI tools);

  /**
   * Awaits the elements of the stream for at most the given time and returns them.
   *
   * @param tools the tools object of the current thread
   * @param time the maximum time to wait
   * @param unit the unit of the time argument
   * @return the elements of the stream
   * @throws TimeoutException if waiting too long
   */
  List<T> await(PublicAPI tools, long time, TimeUnit unit) throws TimeoutException;

  /**
   * Returns the first element of the stream.
   *
   * @param tools the tools object of the current thread
   * @return the first element
   */
  T first(PublicAPI tools);

  /**
   * Returns the first element of the stream, or null.
   *
   * @param tools the tools object of the current thread
   * @return the first element or null
   */
  T firstOrNull(PublicAPI tools);

  /**
   * Returns an iterator over the elements of the stream.
   *
   * @param tools the tools object of the current thread
   * @return the iterator iterating over all elements
   */
  Iterator<T> iterator(PublicAPI tools);

  /**
   * Limits the numbers of elements to the given limit.
   *
   * @param limit maximum number which should be put forward
   * @return the new DataObservable with at most limit elements
   */
  DataObservable<T> limit(int limit);

  /**
   * Applies the given operator to this stream.
   *
   * @param <R>        the type of the returned DataObservable
   * @param operator   the operator to apply
   * @return           the resulting DataObservable
   */
  <R> DataObservable<R> apply(DataOperator<T, R> operator);
}
