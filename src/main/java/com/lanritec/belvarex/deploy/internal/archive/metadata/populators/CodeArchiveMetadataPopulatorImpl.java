/*
 * Builds code-archive metadata on a shared response object from an Importable. populateMetadata
 * runs the steps in a fixed order: it stores the archive in appBundle when it is an
 * ApplicationBundle, then sets code set name and version, length and jar names on the response.
 * The appBundle field is the state the name and version step checks, so calling that step before
 * populateMetadata sets nothing.
 */
package com.lanritec.belvarex.deploy.internal.archive.metadata.populators;

import com.lanritec.belvarex.deploy.internal.archive.ApplicationBundle;
import com.lanritec.belvarex.deploy.internal.archive.metadata.ArchiveMetadataImpl;
import com.lanritec.belvarex.deploy.internal.archive.metadata.CodeArchiveMetadataPopulator;
import com.lanritec.belvarex.deploy.internal.util.IMgmtLog;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Importable;
import com.lanritec.belvarex.priv.rulemgmt.ImportableInventory;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.util.EmptyUtils;

import java.io.File;
import java.util.Iterator;

/**
 * Fills code metadata from any Importable; code set name and version are set only for an
 * ApplicationBundle.
 */
public final class CodeArchiveMetadataPopulatorImpl extends ArchiveMetadataPopulator implements CodeArchiveMetadataPopulator {
  private static final String VERSION = ModuleVersion.register("$Id$");
  private static final LogHelper oLog = new LogHelper(CodeArchiveMetadataPopulatorImpl.class);
  private Importable archive;
  private ApplicationBundle appBundle;

  /**
   * Checks archive with EmptyUtils.validateNotNull before storing it; the log and response object
   * go to the superclass.
   */
  public CodeArchiveMetadataPopulatorImpl(IMgmtLog moveLog, Importable archive, ArchiveMetadataImpl archiveMetadataResponse) {
    super(moveLog, archiveMetadataResponse);
    EmptyUtils.validateNotNull(archive, "Archive is required.");
    this.archive = archive;
  }

  /**
   * The ApplicationBundle check must run before populateCodeSetNameVersion, since that step reads
   * appBundle.
   */
  @Override
  public void populateMetadata() throws PRException {
    oLog.infoForced("Populate Metadata for CodeArchive Started...");

    // appBundle stays null for other archive types, which makes populateCodeSetNameVersion do
    // nothing.
    if (this.archive instanceof ApplicationBundle) {
      this.appBundle = (ApplicationBundle) this.archive;

      processApplicationBundle();
    }

    populateCodeSetNameVersion();
    populateLength();
    populateJarList();
    oLog.infoForced("Populate Metadata for CodeArchive Finished...");
  }

  /**
   * Only writes a log line; it changes no metadata.
   */
  private void processApplicationBundle() {
    oLog.infoForced("Processing ApplicationBundle...");

  }

  @Override
  public void populateCodeSetNameVersion() {
    // Both values are cast to String, so a non-String entry throws ClassCastException.
    if (!EmptyUtils.isNull(appBundle)) {
      // Both values come from the archive's info map, so a missing key passes null to the setter.
      this.archiveMetadataResponse.setCodeSetName(this.archive.getImportableInfo().getInfoMap().get("Pega-Codeset-Name"));
      this.archiveMetadataResponse.setCodeSetVersion(this.archive.getImportableInfo().getInfoMap().get("Pega-Codeset-Version"));
    }
  }

  @Override
  public void populateLength() {
    this.archiveMetadataResponse.setLength(getLength());
  }

  /**
   * Returns 0 when archive is null, otherwise the archive's own length.
   */
  private long getLength() {
    long length = 0;
    if (this.archive != null) {
      length = archive.getLength();
    }
    return length;
  }

  @Override
  public void populateJarList() {
    ImportableInventory importableInventory = this.archive.getImportableInventory();
    Iterator iterator = importableInventory.iterator();

    while (iterator.hasNext()) {
      // The iterator is raw, so each element is cast to an inventory instance.
      ImportableInventory.ImportableInventoryInstance inventoryInstance = (ImportableInventory.ImportableInventoryInstance) iterator.next();
      if ("CodeArchive".equals(inventoryInstance.getInstanceType())) {
        String instanceName = inventoryInstance.getInstanceName();
        // Keeps only the last path component, so an instance named lib/ext/tools.jar adds
        // tools.jar; entries of other types are skipped.
        File file = new File(instanceName);
        this.archiveMetadataResponse.addCodeJarName(file.getName());
      }
    }

  }

}
