/*
 * Destroys one associate requestor when the engine runs it with that requestor. A null or already
 * destroyed requestor makes it return null without doing anything. A PassivationException from the
 * cleanup is logged and returned rather than thrown, so the caller gets it as the result of the
 * run.
 */
package com.lanritec.platform.web.session.requestor.associaterequestor.internal.asyncevent;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.PassivationException;

import java.util.Map;

/**
 * Runs under the associate requestor's lock and destroys that requestor. A requestor that is
 * already gone or destroyed is left alone.
 */
public class AssociateRequestorCleanupTask implements EngineRunnable {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(AssociateRequestorCleanupTask.class);

  @Override
  public Object run(IPRRequestor aRequestor, Object aCaller, Object aPage, Object[] aArguments, Map aOnStopCallback) {
    if (aRequestor == null || aRequestor.isDestroyed()) {
      return null;
    }
    try {
      // Cleans up with the gCleanupDestroy flag; the caller, page, arguments and callback map are
      // not used.
      aRequestor.cleanup(IPRRequestor.gCleanupDestroy, null);
    } catch (PassivationException e) {
      oLog.error(e, "Associate requestor [%s] could not be destroyed", aRequestor.getId());
      // Returned, not rethrown: null means the cleanup finished, and a non-null result is the
      // failure.
      return e;
    }
    return null;
  }
}
