package com.lanritec.dsm.dnode.api.stream;

import com.lanritec.decision.annotations.BackwardCompatibility;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Awaits elements emitted by a DataEmitter.
 *
 * @param <T> the expected type
 *
 * @see DataEmitter
 */
public abstract class DataSubscriber<T> {

  /**
   * Each layer has its own flag; layers added later do not affect the delegate's flag.
   */
  private final AtomicBoolean unsubscribed = new AtomicBoolean();

  private final DataSubscriber<?> delegate;

  /**
   * Creates a new DataSubscriber
   */
  public DataSubscriber() {
    this(null);
  }

  /**
   * Creates a new DataSubscriber which delegates callbacks, this is used mainly for higher level subscribers
   * (operators) to create a intermediate layer.
   *
   * @param delegate the lower subscriber
   */
  public DataSubscriber(DataSubscriber<?> delegate) {
    this.delegate = delegate;
  }

  /**
   * Writes the next element.
   *
   * @param tools the tools object of the current thread
   * @param next the next element
   */
  @SuppressWarnings("UnusedParameters")
  public void onNext(PublicAPI tools, T next) {

  }

  /**
   * Called on initialization; passed on to the delegate, if any.
   *
   * @param api the tools object of the current thread
   */
  public void onInit(PublicAPI api) {
    if (delegate != null) {
      delegate.onInit(api);
    }
  }

  /**
   * Called on any error.
   *
   * @param tools the tools object of the current thread
   * @param t the error.
   */
  public void onError(PublicAPI tools, Throwable t) {
    if (delegate != null) {
      delegate.onError(tools, t);
    }
  }

  /**
   * Called when subscriber is finished.
   *
   * @param tools the tools object of the current thread
   */
  public void onCompleted(PublicAPI tools) {
    if (delegate != null) {
      delegate.onCompleted(tools);
    }
  }

  /**
   * Returns whether the subscriber has been unsubscribed.
   *
   * @return true, if unsubscribed
   */
  public boolean isUnsubscribed() {
    // A subscriber counts as unsubscribed when it, or any delegate down the chain, is
    // unsubscribed; unsubscribing below stops the layers above.
    return unsubscribed.get() || (delegate != null && delegate.isUnsubscribed());
  }

  /**
   * Returns whether the subscriber is still subscribed (not unsubscribed).
   *
   * @return true, if it is still subscribed
   */
  public boolean isSubscribed() {
    return !isUnsubscribed();
  }

  /**
   * Unsubscribes the subscriber.
   *
   * @param tools the tools object of the current thread
   */
  public void unsubscribe(PublicAPI tools) {
    // The flag is set before it is passed down, so isUnsubscribed is true on this layer even while
    // the delegate is still handling the call.
    unsubscribed.set(true);
    if (delegate != null) {
      delegate.unsubscribe(tools);
    }
  }

  /**
   * Deprecated, use {@link #unsubscribe(PublicAPI)}.
   */
  @Deprecated
  @BackwardCompatibility(release = BackwardCompatibility.RELEASE.PRPC_7_1_7)
  public void unsubscribe() {
    // Always throws, because unsubscription needs a tools object; use unsubscribe(PublicAPI).
    throw new UnsupportedOperationException("Should not be used!");
  }

  /**
   * Creates a DataSubscriber which redirects all API calls to the given subscribers.
   *
   * @param subscribers a collection of data subscribers
   * @return a broadcaster data subscriber
   */
  @SuppressWarnings("PMD.AvoidCatchingGenericException")
  public static <R> DataSubscriber<R> all(final Collection<DataSubscriber<R>> subscribers) {
    return new DataSubscriber<R>() {

      @Override
      public void onNext(PublicAPI tools, R next) {
        // An exception from one subscriber stops the loop, so the subscribers after it miss this
        // element.
        for (DataSubscriber<R> subscriber : subscribers) {
          subscriber.onNext(tools, next);
        }
      }

      @Override
      public void onError(PublicAPI tools, Throwable t) {
        // Every subscriber is notified even when some throw; only the last RuntimeException is
        // rethrown, and earlier ones are lost.
        RuntimeException ex = null;
        for (DataSubscriber<R> subscriber : subscribers) {
          try {
            subscriber.onError(tools, t);
          } catch (RuntimeException e) {
            ex = e;
          }
        }
        if (ex != null) {
          throw ex;
        }
      }

      @Override
      public void onInit(PublicAPI api) {
        for (DataSubscriber<R> subscriber : subscribers) {
          subscriber.onInit(api);
        }
      }

      @Override
      public void unsubscribe(PublicAPI tools) {
        super.unsubscribe(tools);
        for (DataSubscriber<R> subscriber : subscribers) {
          subscriber.unsubscribe(tools);
        }
      }

      @Override
      public void onCompleted(PublicAPI tools) {
        RuntimeException ex = null;
        for (DataSubscriber<R> subscriber : subscribers) {
          try {
            subscriber.onCompleted(tools);
          } catch (RuntimeException e) {
            ex = e;
          }
        }
        if (ex != null) {
          throw ex;
        }
      }
    };
  }

  /**
   * Creates a dummy data subscriber which ignores elements and completion and fails on errors.
   *
   * @return the dummy subscriber.
   */
  public static <T> DataSubscriber<T> empty() {
    return new DataSubscriber<T>() {
      @Override
      public void onNext(PublicAPI tools, T next) {

      }

      @Override
      public void onError(PublicAPI tools, Throwable t) {
        // Any error delivered to this subscriber is turned into an IllegalStateException, and the
        // original throwable is not kept.
        throw new IllegalStateException();
      }

      @Override
      public void onCompleted(PublicAPI tools) {

      }
    };
  }

}
