/*
 * Keeps one append-only event file per target and an in-memory table of where each event's message
 * sits in that file. putEvent assigns the next sequence number and appends the message, getEvent
 * seeks back to it by that number, and the snapshot gives a download its fixed bounds. All access
 * to the file and the table is synchronized on the instance, so numbering and offsets stay
 * consistent across writer threads. After close the file handle is null: putEvent then fails and
 * getEvent returns null.
 */
package com.lanritec.belvarex.monitor.internal.tracer;

import com.lanritec.belvarex.monitor.external.tracer.events.TraceEventBase;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.util.PRFileInternal;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The event file of one header-based tracer queue: every event put on the queue gets the next
 * sequence number and its full trace message is appended to the file in the queue's directory
 * (diagnostic Tracer/&lt;target id&gt;), so only headers need stay in memory; a client later asks
 * for the message of a sequence number.
 */
class CrossQueueSession
{
  private static final String VERSION = ModuleVersion.register("$Id: CrossQueueSession.java $");
  private static final LogHelper oLog = new LogHelper(CrossQueueSession.class);

  static final String EVENT_FILE_NAME = "events.xml";

  final String mTargetId;
  final File mEventFile;

  private RandomAccessFile mFile;
  // start offset and length of each event's message, indexed by sequence number - 1
  private final List<long[]> mEventPositions = new ArrayList<>();

  CrossQueueSession(String aTargetId) throws IOException
  {
    mTargetId = aTargetId;
    File directory = new File(new PRFileInternal("file://diagnostic:/Tracer/" + aTargetId).getAbsolutePath());
    if (!directory.isDirectory() && !directory.mkdirs())
    {
      throw new IOException("Could not create tracer queue directory " + directory.getAbsolutePath());
    }
    mEventFile = new File(directory, EVENT_FILE_NAME);
    mFile = new RandomAccessFile(mEventFile, "rw");
    // Truncates any file already in the directory, so offsets and sequence numbers both start from
    // zero.
    mFile.setLength(0);
  }

  /**
   * Numbers the event, appends its message to the event file and returns it for the in-memory
   * queue of headers.
   */
  synchronized TraceEventBase putEvent(TraceEventBase aEvent) throws IOException
  {
    if (mFile == null)
    {
      throw new IOException("Tracer queue for " + mTargetId + " is closed");
    }
    // The number is one more than the count of stored events, so the first event is 1 and each
    // number maps to list index number - 1; with three events stored, the next one gets 4.
    aEvent.setSequence(mEventPositions.size() + 1);
    byte[] message = aEvent.getTraceMessage().getBytes(StandardCharsets.UTF_8);
    // Appending at the current length keeps the messages contiguous: if the first message is 120
    // bytes, the second starts at offset 120.
    long offset = mFile.length();
    mFile.seek(offset);
    mFile.write(message);
    mEventPositions.add(new long[] { offset, message.length });
    return aEvent;
  }

  /**
   * @return the full trace message of the event with this sequence number, null when the queue
   *         holds no such event.
   */
  synchronized String getEvent(int aSequenceNumber) throws IOException
  {
    if (mFile == null || aSequenceNumber < 1 || aSequenceNumber > mEventPositions.size())
    {
      return null;
    }
    long[] position = mEventPositions.get(aSequenceNumber - 1);
    // Reads only this event's bytes; the cast to int limits a single message to the int range.
    byte[] message = new byte[(int) position[1]];
    mFile.seek(position[0]);
    mFile.readFully(message);
    return new String(message, StandardCharsets.UTF_8);
  }

  /**
   * @return the number of events and the length of the event file now: what a download of the
   *         queue holds, however many events come after.
   */
  synchronized long[] getEventCountAndFileLengthSnapshot()
  {
    return new long[] { mEventPositions.size(), mEventFile.length() };
  }

  synchronized void close()
  {
    if (mFile != null)
    {
      try
      {
        mFile.close();
      }
      catch (IOException e)
      {
        oLog.warn("Could not close the tracer event file of " + mTargetId, e);
      }
      mFile = null;
    }
  }
}
