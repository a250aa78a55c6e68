/*
 * Defines three callbacks, one for each reason a requestor was left out, and a factory for a
 * logging implementation. The logging monitor holds the log it was given and its own masker, and
 * turns each callback into a single line tagged "[BeginQuiesce]". Locked and stale requestors are
 * logged at info, and an invalid application reference at warn.
 */
package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.RequestorIdMasker;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;

/**
 * Receives the requestors that a slow-drain quiesce could not queue for passivation: locked,
 * stale, or holding an invalid application reference. The node creates one per quiesce.
 */
public abstract class QuiesceEventMonitor
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  public abstract void RequestorLockedOnQuiesce(String aRequestorId);

  public abstract void StaleRequestorOnQuiesce(String aRequestorId);

  public abstract void InvalidApplicationReferenceOnQuiesce(String aRequestorId);

  /**
   * A monitor that writes each event to the quiesce log, the requestor ID masked.
   */
  public static QuiesceEventMonitor createLoggingMonitor()
  {
    // Each call makes a new monitor bound to the quiesce log.
    return new LoggingMonitor(IPRNode.quiesceLog);
  }

  private static final class LoggingMonitor extends QuiesceEventMonitor
  {
    private final LogHelper mLog;
    /**
     * One masker per monitor, created with it, so every event that monitor logs masks IDs through
     * the same instance.
     */
    private final RequestorIdMasker mMasker = new RequestorIdMasker();

    LoggingMonitor(LogHelper aLog)
    {
      mLog = aLog;
    }

    public void RequestorLockedOnQuiesce(String aRequestorId)
    {
      mLog.info("[BeginQuiesce] Requestor " + mMasker.mask(aRequestorId) + " is locked and was not queued for passivation");
    }

    public void StaleRequestorOnQuiesce(String aRequestorId)
    {
      mLog.info("[BeginQuiesce] Requestor " + mMasker.mask(aRequestorId) + " no longer exists and was not queued for passivation");
    }

    public void InvalidApplicationReferenceOnQuiesce(String aRequestorId)
    {
      mLog.warn("[BeginQuiesce] Requestor " + mMasker.mask(aRequestorId) + " refers to an invalid application and was not queued for passivation");
    }
  }
}
