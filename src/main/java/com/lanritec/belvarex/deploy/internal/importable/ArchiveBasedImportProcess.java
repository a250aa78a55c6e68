package com.lanritec.belvarex.deploy.internal.importable;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.importable.ImportMode;

/*
 * Import processes that work with archives generally have 
 * the same functionality regardless of whether the import source
 * is a ZIP file or UNZIPPED.
 * 
 */
public interface ArchiveBasedImportProcess
   extends IImportProcess, ImportableSource, MetadataPopulator
{
  static final String VERSION = ModuleVersion.register("$Id$");

  /**
   * Add extension to run after the import attempt, whether or not it succeeded
   * @param step the cleanup extension
   */
  void addCleanupStep(ImportExtension step);

  /**
   * Add extension to run after import is complete
   * @param step the post-processing extension
   */
  void addPostProcessingStep(ImportExtension step);

  void setImportMode(ImportMode importMode);

  /**
   * Lets a running import defer the outer archive close until the import finishes.
   */
  public void setOuterArchiveCloser(OuterArchiveCloser archiveCloser);
}
