package com.lanritec.dsm.dnode.api.stream;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Transforms items of a DataObservables into instances of
 * the expected type contained in the DataSubscribers (or transforms the data)
 *
 * @param <From> the base type
 * @param <To> the result type
 */
public abstract class DataOperator<From, To> {

  @SuppressWarnings("unchecked")
  private static final DataOperator<Object, Object> EMPTY = new DataOperator<Object, Object>() {
    @Override
    public DataSubscriber<Object> apply(DataSubscriber<Object> subscriber) {
      // Identity operator: the same subscriber goes through, with no extra layer.
      return subscriber;
    }
  };

  @SuppressWarnings("unchecked")
  public static <T> DataOperator<T, T> create() {
    // One shared instance serves every T; the cast is sound because apply neither reads nor
    // creates elements.
    return (DataOperator<T, T>) EMPTY;
  }

  public abstract DataSubscriber<From> apply(DataSubscriber<To> subscriber);

  /**
   * Filters items based on the given function.
   *
   * @param predicate used to filter items
   * @return the filtered DataOperator
   */
  public DataOperator<From, To> filter(final Predicate<To> predicate) {
    // The filter step is chained after this operator, so the predicate sees items this operator
    // has already converted to To.
    return apply(new DataOperator<To, To>() {
      @Override
      public DataSubscriber<To> apply(final DataSubscriber<To> subscriber) {
        return new DataSubscriber<To>(subscriber) {
          @Override
          public void onNext(PublicAPI tools, To next) {
            // Rejected items are dropped with no callback; error, completion and unsubscription
            // still reach the subscriber through the delegate passed to the constructor.
            if (predicate.apply(next)) {
              subscriber.onNext(tools, next);
            }
          }
        };
      }
    });
  }

  /**
   * Chains the given operator after this DataOperator.
   *
   * @param dataOperator the data operator
   * @return the merged DataOperator
   */
  public <New> DataOperator<From, New> apply(final DataOperator<To, New> dataOperator) {
    return new DataOperator<From, New>() {
      @Override
      public DataSubscriber<From> apply(DataSubscriber<New> subscriber) {
        // Composition runs from the outside in: the later operator wraps the final subscriber
        // first, and this operator wraps the result, so data flows through this one first.
        return DataOperator.this.apply(dataOperator.apply(subscriber));
      }
    };
  }

  /**
   * Transforms an object of the expected type into another type.
   *
   * @param transformation the transformation
   * @return the newly created DataOperator
   */
  public <New> DataOperator<From, New> transform(final Transformation<To, New> transformation) {
    return apply(new DataOperator<To, New>() {
      @Override
      public DataSubscriber<To> apply(final DataSubscriber<New> subscriber) {
        return new DataSubscriber<To>(subscriber) {
          @Override
          public void onNext(PublicAPI tools, To next) {
            // Any exception thrown by the transformation comes out of onNext; no error handling is
            // added here.
            subscriber.onNext(tools, transformation.transform(tools, next));
          }
        };
      }
    });
  }

  /**
   * Applies on the original DataOperator the limit operator.
   *
   * @param limit maximal number
   * @return the newly created one
   */
  public DataOperator<From, To> limit(final int limit) {
    // A limit of zero is allowed; a negative one fails when the operator is built, not when items
    // flow.
    Preconditions.checkArgument(limit >= 0, "Limit has to be greater or equal to 0");

    return apply(new DataOperator<To, To>() {
      @Override
      public DataSubscriber<To> apply(DataSubscriber<To> subscriber) {
        return new DataOperatorClosure5x1<>(this, subscriber, subscriber, limit);
      }
    });
  }

  /**
   * Generic interface to implement transforms.
   * @param <From> the type from
   * @param <To> the type to
   */
  public interface Transformation<From, To> {

    /**
     * Transforms one type to the other.
     *
     * @param tools the tools
     * @param from the from
     * @return the instance of the "To" type
     */
    To transform(PublicAPI tools, From from);

  }
}
