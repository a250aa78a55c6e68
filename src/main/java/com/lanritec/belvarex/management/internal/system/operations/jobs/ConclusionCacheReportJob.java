/*
 * Reuses ConclusionCacheStringReportJob.dump to build the same text report and wraps its bytes in
 * a CacheReportDTO, so the byte and string variants always produce the same content.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.management.internal.system.operations.dto.CacheReportDTO;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.ConclusionCacheReportJobInput;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.nio.charset.StandardCharsets;

/**
 * The conclusions of one type of the node it runs on, from memory or storage, as the bytes of a
 * text report carried back to the asking node.
 */
public class ConclusionCacheReportJob extends AbstractSystemOperationsJob<ConclusionCacheReportJobInput, CacheReportDTO> {

  private static final String VERSION = ModuleVersion.register("$Id$");

  @Override
  public CacheReportDTO invokeOperation(final ConclusionCacheReportJobInput aJobInput) {
    // The charset is named explicitly so the bytes do not depend on the default charset of the
    // node.
    return new CacheReportDTO(ConclusionCacheStringReportJob.dump(aJobInput).getBytes(StandardCharsets.UTF_8));
  }
}
