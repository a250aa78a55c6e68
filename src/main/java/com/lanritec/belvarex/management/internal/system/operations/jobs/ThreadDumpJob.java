/*
 * Asks the ThreadDumpHelper instance for a dump, turns the result into text with toString and
 * wraps it in a ThreadDumpDTO; the input is never read.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.exec.external.timers.ThreadDumpHelper;
import com.lanritec.belvarex.management.internal.system.operations.dto.ThreadDumpDTO;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.NoInput;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Takes the thread dump of the node it runs on.
 */
public class ThreadDumpJob extends AbstractSystemOperationsJob<NoInput, ThreadDumpDTO> {

  private static final String VERSION = ModuleVersion.register("$Id$");

  @Override
  public ThreadDumpDTO invokeOperation(final NoInput aJobInput) {
    return new ThreadDumpDTO(ThreadDumpHelper.getInstance().requestThreadDump().toString());
  }
}
