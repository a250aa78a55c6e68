/*
 * Clears per-run state from a thread and its requestor when closed, for use as a
 * try-with-resources resource. It removes the thread's pages other than a fixed list of names,
 * then the thread's declarative pages, then the requestor's declarative pages, and finally clears
 * the thread's activity lists.
 */
package com.lanritec.belvarex.session.internal.async.agent;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Arrays;
import java.util.Set;
import java.util.Vector;

class RequestorCleaner implements AutoCloseable
{
  @SuppressWarnings("nls")
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * The four fixed names passed to removeAllPages on every cleanup; the list is shared by all
   * instances and never changed here.
   */
  private static final Vector<String> retainPages = new Vector<>(
                                                                 Arrays.asList("Org",
                                                                               "OrgDivision",
                                                                               "Application",
                                                                               "AccessGroup"));

  private final IPRThread aThread;

  private final IPRRequestor requestor;

  private final LogHelper oLog;

  /**
   * The requestor is read from the thread once, at creation, and close works on that same
   * requestor.
   */
  static RequestorCleaner create(IPRThread aThread, LogHelper oLog)
  {
    return new RequestorCleaner(aThread, aThread.getRequestor(), oLog);
  }

  private RequestorCleaner(IPRThread aThread, IPRRequestor requestor, LogHelper oLog)
  {
    this.aThread = aThread;
    this.requestor = requestor;
    this.oLog = oLog;
  }

  @Override
  public void close()
  {
    // Any exception is logged, not thrown, so closing cannot mask the guarded block's own
    // exception; steps after the failing one are skipped.
    try
    {
      cleanupThreadAndRequestor();
    }
    catch(Exception ex)
    {
      oLog.error(ex, "Error while restoring execution context");
    }
  }

  private void cleanupThreadAndRequestor()
  {
    removeThreadLevelDataPages();
    removeRequestorLevelDataPages();
    aThread.clearActivityLists();
  }

  private void removeThreadLevelDataPages()
  {
    Set<String> readOnlyPageNames = aThread.getThreadDeclarativePageNames();
    aThread.removeAllPages(retainPages);
    // A null set means there are no declarative pages to remove.
    if(readOnlyPageNames != null)
    {
      oLog.debug("Removing thread level datapages : %s", readOnlyPageNames);
      for(String pageName : readOnlyPageNames)
      {
        aThread.removeDeclarativePage(pageName);
      }
    }
  }

  private void removeRequestorLevelDataPages()
  {
    Set<String> pageNames = requestor.getDeclarativePageNames();
    if(pageNames != null)
    {
      oLog.debug("Removing requestor level datapages : %s", pageNames);
      for(String pageName : pageNames)
      {
        requestor.removeDeclarativePage(pageName);
      }
    }
  }

}
