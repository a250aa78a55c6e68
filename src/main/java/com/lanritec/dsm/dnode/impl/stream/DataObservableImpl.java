/*
 * Wraps a DataEmitter as a push-based stream: subscribe runs the emitter against a subscriber,
 * either through SafeDataSubscriber or directly with a catch-all that reports failures to onError.
 * Operators such as transform, filter, limit and asVoid go through apply, which returns a new
 * observable whose emitter subscribes to this one with the operator's wrapper around the
 * downstream subscriber. Blocking consumers pull results out in two ways: await and toList collect
 * elements into a list until a latch trips, while iterator, first and firstOrNull read them from a
 * queue-backed iterator.
 */
package com.lanritec.dsm.dnode.impl.stream;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.Uninterruptibles;
import com.lanritec.dsm.dnode.api.stream.DataEmitter;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.dsm.dnode.api.stream.DataOperator;
import com.lanritec.dsm.dnode.api.stream.DataSubscriber;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataObservableImpl<T> implements DataObservable<T> {

  private static final Logger log = LoggerFactory.getLogger(DataObservableImpl.class);

  private final DataEmitter<T> emitter;
  /**
   * Chooses whether subscribe wraps the subscriber in SafeDataSubscriber; the one-argument
   * constructor sets it to true.
   */
  private boolean safe;

  public DataObservableImpl(DataEmitter<T> emitter) {
    this(emitter, true);
  }

  public DataObservableImpl(DataEmitter<T> emitter, boolean safe) {
    Preconditions.checkNotNull(emitter);
    this.emitter = emitter;
    this.safe = safe;
  }

  @Override
  public void subscribe(PublicAPI tools, DataSubscriber<T> dataSubscriber) {

    // this is duplicated in SafeDataSubscriber
    if (safe) {
      SafeDataSubscriber<T> safeSubscriber = new SafeDataSubscriber<T>(dataSubscriber);
      safeSubscriber.subscribe(tools, emitter);
    } else {
      // Any Throwable from onInit, or from emit including the subscriber's own callbacks, goes to
      // this same subscriber's onError.
      try {
        dataSubscriber.onInit(tools);
        emitter.emit(tools, dataSubscriber);
      } catch (Throwable e) {
        dataSubscriber.onError(tools, e);
      }
    }
  }

  @Override
  public <R> DataObservable<R> transform(DataOperator.Transformation<T, R> transformation) {
    return apply(DataOperator.<T> create().transform(transformation));
  }

  @Override
  public DataObservable<Void> asVoid() {
    return apply(new DataOperator<T, Void>() {
      @Override
      public DataSubscriber<T> apply(DataSubscriber<Void> subscriber) {
        return new DataObservableImplClosure1x1(this, subscriber);
      }
    });
  }

  @Override
  public DataObservable<T> filter(Predicate<T> predicate) {
    return apply(DataOperator.<T> create().filter(predicate));
  }

  @Override
  public List<T> toList(PublicAPI tools) {
    try {
      // The 30 second limit covers the whole wait until completion or error, not each element
      // separately.
      List<T> result = await(tools, 30, TimeUnit.SECONDS);
      return result;
    } catch (TimeoutException e) {
      throw new IllegalStateException("Cannot get list from observable. Did not receive next element in 30 seconds.", e);
    }
  }
  
  @Override
  public List<T> await(PublicAPI tools) {
    
    try {
      // A timeout of 0 selects the unbounded wait, so a TimeoutException is not expected on this
      // path.
      return await(tools, 0, null);
    } catch (TimeoutException e) {
      throw new IllegalStateException("Unexpected timeout", e);
    } 
  }
  
  @Override
  public List<T> await(PublicAPI tools, long timeout, TimeUnit unit) throws TimeoutException {
    
    // onNext may run on whatever thread the emitter uses, so the list is synchronized.
    final List<T> result = Collections.synchronizedList(new ArrayList<T>());
    final CountDownLatch done = new CountDownLatch(1);
    final AtomicReference<Throwable> error = new AtomicReference<Throwable>();
    
    // The emitter may push everything before subscribe returns, in which case the latch is already
    // at zero when the wait below starts.
    subscribe(tools, new DataSubscriber<T>() {
      
      @Override
      public void onNext(PublicAPI tools, T next) {
        result.add(next);
      }
      
      @Override
      public void onError(PublicAPI tools, Throwable t) {
        error.set(t);
        done.countDown();
      }
      
      @Override
      public void onCompleted(PublicAPI tools) {
        done.countDown();
      }
    });
    
    // awaitUninterruptibly keeps waiting through interrupts and re-sets the thread's interrupt
    // flag before returning.
    if (timeout > 0) {
      if (!Uninterruptibles.awaitUninterruptibly(done, timeout, unit)) {
        throw new TimeoutException("Timed out while waiting for next record");
      }
    } else {
      Uninterruptibles.awaitUninterruptibly(done);
    }
    
    if (error.get() != null) {
      // Throwables.propagate rethrows unchecked throwables as they are and wraps checked ones in
      // RuntimeException, so an error never reaches the return.
      Throwables.propagate(error.get());
    }

    return result;
  }

  
  @Override
  public Iterator<T> iterator(PublicAPI tools) {
    return new ObservableIterator<T>(tools, this);
  }

  @Override
  public T first(PublicAPI tools) {
    return iterator(tools).next();
  }

  @Override
  public T firstOrNull(PublicAPI tools) {
    try {
      // Only an empty stream maps to null; errors and the 30 second timeout still surface as
      // IllegalStateException.
      return first(tools);
    } catch (NoSuchElementException e) {
      return null;
    }
  }

  @Override
  public DataObservable<T> limit(int limit) {
    return apply(DataOperator.<T> create().limit(limit));
  }

  @Override
  public <R> DataObservable<R> apply(final DataOperator<T, R> operator) {
    return DataObservables.create(new DataEmitter<R>() {
      @Override
      public void emit(PublicAPI tools, DataSubscriber<R> subscriber) {
        // Each emit of the new observable subscribes here with operator.apply(subscriber), so
        // elements flow from this emitter through the operator to the downstream subscriber.
        DataObservableImpl.this.subscribe(tools, operator.apply(subscriber));
      }
    });
  }

  /**
   * Bridges push to pull: the callbacks enqueue elements plus a POISON_PILL on completion or
   * error, hasNext moves one queued item into current, and next hands it out and clears it.
   */
  private static class ObservableIterator<T> extends DataSubscriber<T> implements Iterator<T> {

    /**
     * Compared by identity, so it cannot collide with any element.
     */
    private static final Object POISON_PILL = new Object();
    private final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();
    /**
     * Null means nothing is buffered; LinkedBlockingQueue.add rejects null, so onNext(null) throws
     * NullPointerException.
     */
    private final AtomicReference<T> current = new AtomicReference<>(null);
    private final AtomicBoolean completed = new AtomicBoolean(false);
    private final AtomicReference<Throwable> exception = new AtomicReference<>(null);

    ObservableIterator(PublicAPI tools, DataObservable<T> observable) {
      // Subscribing in the constructor means a synchronous emitter fills the unbounded queue
      // before the iterator is returned.
      observable.subscribe(tools, this);
    }

    @Override
    public boolean hasNext() {
      // Checked first, so after onError hasNext throws even if elements are still queued.
      if (exception.get() != null) {
        throw new IllegalStateException(exception.get());
      }    
      // After elements a and b and a completion, the queue is [a, b, PILL]; the third hasNext
      // consumes PILL and returns false, and later calls return false here without waiting.
      if (completed.get() && queue.isEmpty())
        return false;
      T ref = current.get();
      if (ref == null) {
        Object value;
        try {
          // Waits up to 30 seconds for each element.
          value = queue.poll(30, TimeUnit.SECONDS);
          if (value == null) {
            // timed-out
            throw new IllegalStateException("Cannot get next element from observable. Did not receive next element in 30 seconds.");
          }
          if (value == POISON_PILL) {
            if (exception.get() != null) {
              throw new IllegalStateException(exception.get());
            } else {
              return false;
            }
          }
        } catch (InterruptedException e) {
          throw new IllegalStateException(e);
        }
        // Only onNext enqueues objects other than the sentinel, so the cast holds.
        ref = (T) value;
        current.set(ref);
      }
      return true;

    }

    @Override
    public T next() {
      T value = current.get();
      // hasNext, which may block, is called only when nothing is buffered yet.
      if (value == null && !hasNext()) {
        throw new NoSuchElementException();
      }
      value = current.get();
      // Clearing current makes the next hasNext fetch a fresh element.
      current.set(null);
      return value;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException("Remove is not supported");
    }

    @Override
    public void onNext(PublicAPI tools, T next) {
      queue.add(next);
    }

    @Override
    public void onError(PublicAPI tools, Throwable t) {
      exception.set(t);
      queue.add(POISON_PILL);
    }

    @Override
    public void onCompleted(PublicAPI tools) {
      completed.set(true);
      queue.add(POISON_PILL);
    }

  }

  /**
   * Searches the whole cause chain; ExceptionUtils.indexOfThrowable matches the exact class.
   */
  public static boolean isUnsubscribedException(Throwable t) {
    return ExceptionUtils.indexOfThrowable(t, UnsubscribedException.class) != -1;
  }

  /**
   * Thrown by SafeDataSubscriber.onNext to unwind an emitter once the subscriber is unsubscribed.
   */
  private static class UnsubscribedException extends RuntimeException {
    private static final long serialVersionUID = 1L;
  }

  /**
   * Forwards callbacks to a delegate, turns callback failures into onError, passes onCompleted on
   * at most once, and stops emitters by throwing UnsubscribedException.
   */
  public static class SafeDataSubscriber<T> extends DataSubscriber<T> {

    private final DataSubscriber<T> delegate;
    /**
     * Set by onCompleted or when the delegate's onError throws; after that, onError no longer
     * reaches the delegate.
     */
    private final AtomicBoolean completed = new AtomicBoolean();

    public SafeDataSubscriber(DataSubscriber<T> delegate) {
      this.delegate = delegate;
    }

    /**
     * Left empty because subscribe calls delegate.onInit itself.
     */
    @Override
    public void onInit(PublicAPI tools) {
    }

    @Override
    public void onNext(PublicAPI tools, T next) {
      // The exception unwinds emit, and subscribe turns it into onCompleted.
      if (isUnsubscribed() || delegate.isUnsubscribed()) {
        throw new UnsubscribedException();
      }
      try {
        delegate.onNext(tools, next);
      } catch (UnsubscribedException ue) {
        log.debug("Delegate subscriber unsubscribed. Will also unsubscribe");
        unsubscribe(tools);
        throw ue;
      } catch (Throwable t) {
        // Other failures are reported rather than thrown, so the emitter carries on with the next
        // element unless onError throws.
        onError(tools, t);
      }
    }

    @Override
    public void onError(PublicAPI tools, Throwable t) {
      // After completion, RuntimeExceptions are rethrown to the caller, while checked throwables
      // and Errors are dropped.
      if (!completed.get()) {
        try {
          delegate.onError(tools, t);
        } catch (RuntimeException e) {
          // Unsubscribing and marking completion keep later onNext and onCompleted calls from
          // reaching a delegate whose onError failed.
          unsubscribe(tools);
          completed.set(true);
          throw e;
        }
      } else {
        if (t instanceof RuntimeException)
          throw (RuntimeException) t;
      }
    }

    @Override
    public void onCompleted(PublicAPI tools) {
      // compareAndSet lets delegate.onCompleted run at most once, even when both the emitter and
      // subscribe call it.
      if (completed.compareAndSet(false, true)) {
        try {
          delegate.onCompleted(tools);
        } catch (Exception e) {
          try {
            // Calls the delegate directly, bypassing this.onError; the finally still unsubscribes
            // if that call throws.
            delegate.onError(tools, e);
          } finally {
            unsubscribe(tools);
          }
        }
      }
    }

    void subscribe(PublicAPI tools, DataEmitter<T> emitter) {
      try {
        delegate.onInit(tools);
        // The emitter receives this wrapper, not the delegate, so every element passes the checks
        // in onNext.
        emitter.emit(tools, this);
      } catch (Throwable t) {
        // An unsubscribe signal anywhere in the cause chain ends the stream as completed rather
        // than failed.
        if (isUnsubscribedException(t)) {
          log.debug("Subscriber unsubscribed. Will call onCompleted", t);
          onCompleted(tools);
        } else {
          onError(tools, t);
        }
      }
    }

    @Override
    public boolean isUnsubscribed() {
      // Unsubscribing the delegate also counts as unsubscribing this wrapper.
      return super.isUnsubscribed() || delegate.isUnsubscribed();
    }

    @Override
    public boolean isSubscribed() {
      return !isUnsubscribed();
    }
  }

}
