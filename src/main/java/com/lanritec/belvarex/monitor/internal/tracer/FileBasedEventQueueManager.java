package com.lanritec.belvarex.monitor.internal.tracer;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.util.OutputStreamBuilder;
import com.lanritec.belvarex.util.PRFileInternal;

import java.io.IOException;
import java.util.Set;

/**
 * File-based event queue manager.
 */

public class FileBasedEventQueueManager implements TracerEventQueueManager {

  private static final String VERSION = ModuleVersion.register(
    "$Id: FileBasedEventQueueManager.java 121924 2015-01-27 06:43:39Z AlexMorgan $");
  private static final LogHelper oLog = new LogHelper(FileBasedEventQueueManager.class);

  /**
   * Destroy all events in a particular queue.
   * @param aTargetId ID of the queue to destroy.
   * @return True if the queueu was destroyed, else false.
   */
  @Override
  public boolean destroyQueue(String aTargetId) {
    // Sums the deleted file sizes only for the debug log.
    long fileSize = 0;
    // A null or empty ID, or a directory that cannot be listed, counts as success.
    if (aTargetId != null && aTargetId.length() > 0) {
      PRFile directory = new PRFileInternal("file://diagnostic:/Tracer/" + aTargetId);
      PRFile[] files = directory.listFiles();
      if (files != null) {
        for (int i = 0; i < files.length; i ++) {
          fileSize += files[i].length();
          files[i].delete();
        }
        directory.delete();
        if (oLog.isDebugEnabled() && fileSize > 0) {
          oLog.debug("QUEUESIZE for " + aTargetId + " is " + fileSize);
        }
        // Success depends on the directory being gone; a failed file delete leaves it in place and
        // gives false.
        return !directory.exists();
      }
    }
    return true;
  }

  /**
   * Create new output stream builder given the target ID provider.
   * @param aTargetId
   * @return OutputStreamBuilder instance.
   */
  @Override
  public OutputStreamBuilder createBuilder(String aTargetId) {
    return new FileBasedOutputStreamBuilder(aTargetId);
  }

  /**
   * Destroy all the event queues.
   * @return True if queues were destroyed, else false.
   */
  @Override
  public boolean destroyAllQueues() {
    PRFile directory = new PRFileInternal("file://diagnostic:/Tracer/");
    boolean success = true;
    if (directory.exists() && directory.isDirectory()) {
      PRFile[] queueDirs = directory.listFiles();
      for (int i = 0; i < queueDirs.length; i ++) {
        // Every queue is destroyed, even after an earlier failure.
        success = destroyQueue(queueDirs[i].getName()) && success;
      }
    }
    return success;
  }

  /**
   * Remove all queues for which there is no active session and whose latest
   * write event is older than given timeout.
   * @param protectedSessions Sessions whose queues are kept.
   * @param curTime Current time stamp.
   * @param timeout Timeout of queue.
   * @return True for all queues removed, else false
   */
  @Override
  public boolean destroySessionlessQueues(Set<String> protectedSessions,
                                          long curTime, long timeout) {
    PRFile directory = new PRFileInternal("file://diagnostic:/Tracer/");
    boolean success = true;
    if (directory.exists() && directory.isDirectory()) {
      // Do an early check for protected sessions list.
      // Find all the queue directories
      PRFile[] queueDirs = directory.listFiles();
      for (int i = 0; i < queueDirs.length; i ++) {
        // Skips plain files and any queue whose name is in protectedSessions; a null set protects
        // nothing.
        if (queueDirs[i].isDirectory() && (protectedSessions == null ||
            !protectedSessions.contains(queueDirs[i].getName()))) {
          // Identify the last write event of each of queue and remove them.
          PRFile[] queueFiles = queueDirs[i].listFiles();
          long lastUpdate = 0;
          for (int j = 0; j < queueFiles.length; j ++) {
            if (queueFiles[j].lastModified() > lastUpdate) {
              lastUpdate = queueFiles[j].lastModified();
            }
          }
          // Check if last write is older than the time out period
          if (lastUpdate != 0 && (curTime - lastUpdate) > timeout) {
            // As in destroyAllQueues, later queues are still destroyed after a failure.
            success = destroyQueue(queueDirs[i].getName()) && success;
          }
        }
      }
    }
    return success;
  }

  /**
   * Get a serialized event. Not supported by this queue manager.
   * @param aTargetId Target queue ID.
   * @param aSequenceNumber Sequence number of the event.
   * @return never returns.
   * @throws IOException If event file could not be read.
   */
  @Override
  public String getEvent(String aTargetId, int aSequenceNumber)
    throws IOException {
    // We should not reach here.
    throw new UnsupportedOperationException();
  }

  @Override
  public void setTracerFileDumpEnabled(boolean aEnableTracer, boolean aDumpTracerFile) {
    // Ignored by the file based event queue
  }
}
