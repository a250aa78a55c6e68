package com.lanritec.belvarex.monitor.internal.tracer;

import com.lanritec.belvarex.monitor.external.tracer.events.TraceEventBase;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.util.OutputStreamBuilder;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * File-based event queue manager.
 */

public class HeaderEventQueueManager extends FileBasedEventQueueManager {

  private static final String VERSION = ModuleVersion.register(
    "$Id: HeaderEventQueueManager.java 121924 2015-01-27 06:43:39Z AlexMorgan $");
  static final LogHelper oLog = new LogHelper(HeaderEventQueueManager.class);

  private static final int BIN_SIZE = 1000;

  /** Data map. */
  private ConcurrentHashMap<String, CrossQueueSession> mDataMap = new ConcurrentHashMap<>();

  /** Flag that indicates whether event file creation can be avoided or not */
  boolean mCanAvoidEventFileCreation = false;

  /**
   * Destroy all events in a particular queue.
   * @param aTargetId ID of the queue to destroy.
   * @return True if the queueu was destroyed, else false.
   */
  @Override
  public boolean destroyQueue(String aTargetId) {
    // Closes the in-memory session before deleting its files, so nothing writes into a directory
    // that is being removed.
    CrossQueueSession data = mDataMap.remove(aTargetId);
    if (data != null) {
      data.close();
    }
    return super.destroyQueue(aTargetId);
  }

  /**
   * Create new output stream builder given the target ID provider.
   * @param aTargetId
   * @return OutputStreamBuilder instance.
   */
  @Override
  public OutputStreamBuilder createBuilder(String aTargetId) {
    CrossQueueSession data = mDataMap.get(aTargetId);
    if (data != null) {
      // The builder receives a snapshot of the event count and file length, so it reflects the
      // queue as of this moment.
      return new HeaderBasedOutputStreamBuilder(aTargetId, data.mEventFile.getAbsolutePath(),
          data.getEventCountAndFileLengthSnapshot());
    }
    return new HeaderBasedOutputStreamBuilder(aTargetId, null, null);
  }

  /**
   * Get a serialized event.
   * @param aTargetId Target queue ID.
   * @param aSequenceNumber Sequence number of the event.
   * @return XML for the return event, else null.
   * @throws IOException If event file could not be read.
   */
  @Override
  public String getEvent(String aTargetId, int aSequenceNumber)
    throws IOException {
    CrossQueueSession data = mDataMap.get(aTargetId);
    if (data != null) {
      return data.getEvent(aSequenceNumber);
    }
    return null;
  }

  /**
   * Put a trace event into the map.
   * @param aTargetId Trace queue ID.
   * @param aEvent Event to store.
   * @return Response event if any.
   * @throws IOException If event file could not be read.
   */
  public TraceEventBase putEvent(String aTargetId, TraceEventBase aEvent)
    throws IOException {
    CrossQueueSession data = mDataMap.get(aTargetId);
    // If event file creation can be avoided and if we do not have a entry available for this targetid,
    // then return the same event as response
    if ((data == null) && !mCanAvoidEventFileCreation) {
      // putIfAbsent resolves races: only one session per target ID is kept, and the losing thread
      // closes its own copy.
      CrossQueueSession actual = mDataMap.putIfAbsent(aTargetId, data = new CrossQueueSession(aTargetId));
      if (actual != null) {
        // Some other data was already put in by some other thread. So close data object that we created
        // and use the existing one.
        data.close();
        data = actual;
      }
    }
    return (data == null) ? aEvent : data.putEvent(aEvent);
  }

  @Override
  public void setTracerFileDumpEnabled(boolean aEnableTracer, boolean aDumpTracerFile) {
    // File creation can be avoided only when tracing is enabled without file dumping; if tracing
    // is disabled, files are always created.
    mCanAvoidEventFileCreation = aEnableTracer ? !aDumpTracerFile : false;
  }
}
