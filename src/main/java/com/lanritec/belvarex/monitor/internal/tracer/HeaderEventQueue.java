/*
 * Pairs a blocking in-memory queue of events with the manager that writes each event to disk
 * first. putEvent sends the event to the manager, then queues whatever the manager returns and
 * adds its approximate size to a running total, which getEvent subtracts on removal. Once the
 * queue is disabled, new events are dropped but queued ones can still be read. A failed write is
 * logged, and that event is neither counted nor queued.
 */
package com.lanritec.belvarex.monitor.internal.tracer;

import com.lanritec.belvarex.monitor.external.tracer.events.TraceEventBase;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Tracer queue whose events are written to the event file of their target by the header queue
 * manager; the queue hands out the events, of which the session sends only the headers, and a
 * client fetches a full event from the manager by its sequence number.
 */
public class HeaderEventQueue implements TracerEventQueue
{
  private static final String VERSION = ModuleVersion.register("$Id: HeaderEventQueue.java $");
  private static final LogHelper oLog = new LogHelper(HeaderEventQueue.class);

  // a reader waits this long for an event before it gets none
  private static final long WAIT_MSECONDS = 1000;

  private final String mTargetId;
  private final HeaderEventQueueManager mManager;
  private final LinkedBlockingQueue<TraceEventBase> mQueue = new LinkedBlockingQueue<>();
  /**
   * Kept in step with the queue by putEvent and getEvent; resetQueue zeroes it at the same time as
   * it clears the queue.
   */
  private final AtomicLong mApproximateSize = new AtomicLong();
  private volatile boolean mDisabled;
  /**
   * Time of the last successful read, set at construction, so a queue that has never been read
   * reports its creation time.
   */
  private volatile long mLastRead;

  public HeaderEventQueue(String aTargetId, HeaderEventQueueManager aManager) throws IOException
  {
    mTargetId = aTargetId;
    mManager = aManager;
    mLastRead = System.currentTimeMillis();
  }

  @Override
  public void putEvent(TraceEventBase aEvent)
  {
    if (mDisabled)
    {
      return;
    }
    try
    {
      TraceEventBase queued = mManager.putEvent(mTargetId, aEvent);
      mApproximateSize.addAndGet(queued.approximateSize());
      mQueue.add(queued);
    }
    catch (IOException e)
    {
      oLog.error("Could not write tracer event for " + mTargetId, e);
    }
  }

  @Override
  public TraceEventBase getEvent()
  {
    TraceEventBase event = null;
    try
    {
      // Waits up to one second; on timeout or interrupt the caller gets null, and the interrupt
      // flag is restored so that callers further up can still see it.
      event = mQueue.poll(WAIT_MSECONDS, TimeUnit.MILLISECONDS);
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
    if (event != null)
    {
      mApproximateSize.addAndGet(-event.approximateSize());
      mLastRead = System.currentTimeMillis();
    }
    return event;
  }

  @Override
  public void resetQueue()
  {
    mQueue.clear();
    mApproximateSize.set(0);
  }

  @Override
  public int getDepth()
  {
    return mQueue.size();
  }

  @Override
  public boolean isDisabled()
  {
    return mDisabled;
  }

  @Override
  public void disable()
  {
    mDisabled = true;
  }

  @Override
  public boolean isEmpty()
  {
    return mQueue.isEmpty();
  }

  @Override
  public long getApproximateSize()
  {
    return mApproximateSize.get();
  }

  @Override
  public void close()
  {
    resetQueue();
  }

  @Override
  public String getType()
  {
    return TracerQueueFactory.QUEUE_TYPE_HEADER;
  }

  @Override
  public long getLastRead()
  {
    return mLastRead;
  }
}
