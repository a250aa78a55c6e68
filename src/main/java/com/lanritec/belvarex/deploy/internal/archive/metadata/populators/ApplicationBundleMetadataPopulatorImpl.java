/*
 * Fills a shared ArchiveMetadataImpl for an application bundle by running three steps in order:
 * code-archive metadata through a nested code-archive populator, database-name synchronization,
 * then the bundle length. Every step writes into the metadata object held by the base class, so
 * the nested populator and this one build one shared result. The import options supply the
 * force-override flag used during synchronization.
 */
package com.lanritec.belvarex.deploy.internal.archive.metadata.populators;

import com.google.common.collect.Lists;
import com.lanritec.belvarex.deploy.internal.archive.ApplicationBundle;
import com.lanritec.belvarex.deploy.internal.archive.metadata.ApplicationBundleMetadataPopulator;
import com.lanritec.belvarex.deploy.internal.archive.metadata.ArchiveMetadataImpl;
import com.lanritec.belvarex.deploy.internal.util.IMgmtLog;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.importable.ImportOptions;
import com.lanritec.belvarex.priv.rulemgmt.DBNamesSynchronizationResult;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.EmptyUtils;

public class ApplicationBundleMetadataPopulatorImpl extends ArchiveMetadataPopulator implements ApplicationBundleMetadataPopulator {
  private static final String VERSION = ModuleVersion.register("$Id$");
  private static final LogHelper oLog = new LogHelper(ApplicationBundleMetadataPopulatorImpl.class);

  private ApplicationBundle archive;
  private ImportOptions options;

  public ApplicationBundleMetadataPopulatorImpl(IMgmtLog moveLog, ApplicationBundle archive, ArchiveMetadataImpl metadataResponse, ImportOptions options) {
    super(moveLog, metadataResponse);

    EmptyUtils.validateNotNull(archive, "Archive is required.");

    this.archive = archive;
    this.options = options;
  }

  @Override
  public void populateMetadata() throws PRException {
    oLog.info("Populate Metadata for ApplicationBundle Started...");
    populateCodeArchiveMetadata();
    populateDatabaseNames();
    populateLength();
    oLog.info("Populate Metadata for ApplicationBundle Finished...");
  }

  /**
   * Returns the bundle's length, or 0 when no archive is held.
   */
  public long getLength() {
    if (this.archive != null) {
      return archive.getLength();
    }
    return 0;
  }

  @Override
  public void populateLength() throws PRException {
    this.archiveMetadataResponse.setLength(getLength());
  }

  @Override
  public void populateCodeArchiveMetadata() throws PRException {
    // Passes this populator's log and metadata object, so the nested populator writes into the
    // same result.
    new CodeArchiveMetadataPopulatorImpl(moveLog, archive, this.archiveMetadataResponse).populateMetadata();
  }

  @Override
  public void populateDatabaseNames() throws PRException {

    DBNamesSynchronizationResult result = getDBNamesSynchronizationResult();

    // A null result leaves the database-name lists at their earlier values and does not mark the
    // bundle synchronized.
    if (result == null)
      return;

    // Each result collection is copied into a new list, so later changes to the result do not
    // reach the metadata.
    this.archiveMetadataResponse.setDatabaseNamesToInsert(Lists.newArrayList(result.getDbNamesToInsert()));
    this.archiveMetadataResponse.setMissingDatabaseNames(Lists.newArrayList(result.getMissingDbNames()));
    this.archiveMetadataResponse.setInvalidDatabaseNames(Lists.newArrayList(result.getInvalidDbNames()));
    this.archiveMetadataResponse.setValidDatabaseNames(Lists.newArrayList(result.getValidDbNames()));
    this.archiveMetadataResponse.setDatabaseNamesToUpdate(Lists.newArrayList(result.getDbNamesToUpdate()));

    // Marked only after all five lists have been stored.
    this.archive.setSynchronized(true);
  }

  private DBNamesSynchronizationResult getDBNamesSynchronizationResult() throws PRException {
    PRThread thread = ThreadContainer.get();
    // Synchronization requires a PRThread bound to the current thread; this check runs before the
    // archive is touched.
    EmptyUtils.validateNotNull(thread, "Thread is required.");

    return archive.synchronizeDBNames(options.shouldForceDADBNOverrides());
  }

}
