/*
 * Captures thread state before an agent run so a try-with-resources block can undo it; saveState
 * builds the holder, and close runs each held closeable in the order given.
 */
package com.lanritec.belvarex.session.internal.async.agent;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/**
 * Restores the saved execution state when closed.
 */
public class ExecutionContextCleaner implements AutoCloseable
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  static ExecutionContextCleaner saveState(boolean agent, IPRThread aThread, LogHelper oLog)
  {
    if(agent) {
      return new ExecutionContextCleaner(
          RequestorCleaner.create(aThread, oLog),
          RestorableExecutionContext.create(aThread, oLog)
      );
    } else {
      // Non-agent runs get an empty array, so close does nothing for them.
      return new ExecutionContextCleaner();
    }
  }

  private final AutoCloseable[] autoCloseables;

  private ExecutionContextCleaner(AutoCloseable... autoCloseables) {
    this.autoCloseables = autoCloseables;
  }

  @Override
  public void close()
  {
    for(final AutoCloseable autoCloseable : this.autoCloseables) {
      try {
        autoCloseable.close();
      } catch (Exception e) {
        // Wrapping keeps close free of a checked throws clause; entries after the failing one are
        // not closed.
        throw new RuntimeException(e);
      }
    }
  }
}
