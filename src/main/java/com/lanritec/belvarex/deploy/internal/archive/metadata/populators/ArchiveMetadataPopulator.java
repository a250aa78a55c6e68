/*
 * Base for populators that fill an ArchiveMetadataImpl: it holds the log and the metadata object
 * shared with subclasses, and its constructor rejects a missing log or metadata object before
 * either field is set.
 */
package com.lanritec.belvarex.deploy.internal.archive.metadata.populators;

import com.lanritec.belvarex.deploy.internal.archive.metadata.ArchiveMetadataImpl;
import com.lanritec.belvarex.deploy.internal.util.IMgmtLog;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.util.EmptyUtils;

public abstract class ArchiveMetadataPopulator {

  private static final String VERSION = ModuleVersion.register("$Id$");

  protected IMgmtLog moveLog;
  protected ArchiveMetadataImpl archiveMetadataResponse;

  public ArchiveMetadataPopulator(IMgmtLog moveLog, ArchiveMetadataImpl metadataResponse) {
    EmptyUtils.validateNotNull(moveLog, "MoveLog is required.");
    EmptyUtils.validateNotNull(metadataResponse, "ArchiveMetadataImpl is required.");
    this.moveLog = moveLog;
    this.archiveMetadataResponse = metadataResponse;
  }

  /**
   * Subclasses run their populate steps here, writing into archiveMetadataResponse.
   */
  public abstract void populateMetadata() throws PRException;

}
