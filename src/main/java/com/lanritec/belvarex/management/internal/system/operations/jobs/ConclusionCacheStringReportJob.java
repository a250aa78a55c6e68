/*
 * Writes the conclusion cache dump for the requested type into an in-memory writer and returns the
 * text. The static dump method is shared with ConclusionCacheReportJob, which encodes the same
 * text as bytes.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.dictionary.ConclusionCache;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.ConclusionCacheReportJobInput;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.api.IConclusionCacheManagementAPI.Source;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The conclusions of one type as text, dumped from the memory or from the storage (the source) of
 * the node it runs on.
 */
public class ConclusionCacheStringReportJob extends AbstractSystemOperationsJob<ConclusionCacheReportJobInput, String> {

  private static final String VERSION = ModuleVersion.register("$Id$");

  @Override
  public String invokeOperation(final ConclusionCacheReportJobInput aJobInput) {
    return dump(aJobInput);
  }

  /**
   * Package-private and static, so other jobs in the package can produce the report without
   * creating this job.
   */
  static String dump(ConclusionCacheReportJobInput aJobInput) {
    ConclusionCache conclusionCache = PREngineProvider.getExec().getConclusionCache();
    StringWriter report = new StringWriter();
    // try-with-resources closes the PrintWriter, which flushes its output into the StringWriter
    // before the text is read below.
    try (PrintWriter out = new PrintWriter(report)) {
      // Only a source that looks up to DATABASE dumps from storage. Any other value, including one
      // the lookup does not recognise (orNull then gives null), falls back to memory.
      if (Source.DATABASE == Source.lookup(aJobInput.getSource()).orNull()) {
        conclusionCache.dumpFromDatabase(out, aJobInput.getConclusionType());
      } else {
        conclusionCache.dumpFromMemory(out, aJobInput.getConclusionType(), 0);
      }
    }
    return report.toString();
  }
}
