/*
 * A reporter keeps the name of the thread it was made for. log writes one debug line naming a
 * thread, the operation, a message and, when an item is given, its class and key.
 */
package com.lanritec.belvarex.session.internal.async.agent;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/**
 * Reports what the queue manager does with queue items (enqueue, dequeue, commit, rollback,
 * iteration, update, delete), one line an operation, when debug logging is on for this class.
 */
public class QMReporter
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(QMReporter.class);

  private final String mThreadName;

  public QMReporter(IPRThread aThread)
  {
    // The name is taken once, so log can still name the thread when later called with a null
    // thread; a null thread here leaves the name null.
    mThreadName = (aThread == null) ? null : aThread.getName();
  }

  /**
   * Whether the queue manager of this thread reports its operations.
   */
  public static boolean enabled(IPRThread aThread)
  {
    // Only the debug level of this class decides.
    return oLog.isDebugEnabled();
  }

  /**
   * Reports one operation on an item (the item may be null when there is none yet).
   */
  public void log(IPRThread aThread, String aOperation, String aMessage, ClipboardPage aItem)
  {
    StringBuilder line = new StringBuilder(128);
    line.append("QueueManager[").append(aThread == null ? mThreadName : aThread.getName()).append("] ")
        .append(aOperation).append(": ").append(aMessage);
    if (aItem != null)
    {
      line.append(" (").append(aItem.getString("pxObjClass")).append(' ')
          .append(aItem.getString("pzInsKey")).append(')');
    }
    oLog.debug(line.toString());
  }
}
