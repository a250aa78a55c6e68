/*
 * Accumulates the outcome of a scan one DL at a time: addDL keeps the DLs that have something to
 * install and raises two flags that the phased installer reads to choose its mode and status. The
 * flags only ever go from false to true, so one qualifying hotfix in any DL decides them for the
 * whole scan.
 */
package com.lanritec.belvarex.updatemanager.scan;

import com.lanritec.belvarex.priv.updatemanager.HotfixStatus;
import com.lanritec.belvarex.updatemanager.install.IDLFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What a scan of DL files found to install: the DLs that bring hotfixes the system does not have
 * yet, those hotfixes, and whether they change code or schema (which takes a restart before their
 * rules can be used) and rules or data.
 */
public class PhasedDLScanResult
{
  private final List<IDLFile> mDLFiles = new ArrayList<>();

  private final List<HotfixStatus> mHotfixesToInstall = new ArrayList<>();

  private boolean mCodeOrSchemaChanges = false;

  private boolean mRuleOrDataChanges = false;

  /**
   * Adds a DL with the hotfixes of it that are to be installed; a DL with none is not kept.
   */
  public void addDL(IDLFile aDL, List<HotfixStatus> aHotfixesToInstall)
  {
    // Skipping here keeps getDLFiles limited to the DLs the installer must open.
    if (aHotfixesToInstall.isEmpty())
      return;
    mDLFiles.add(aDL);
    mHotfixesToInstall.addAll(aHotfixesToInstall);
    for (HotfixStatus status : aHotfixesToInstall)
    {
      // Example: hotfix A with only a code change and hotfix B with only a rule change set both
      // flags, which leads to a two phase install.
      if (!status.getCodeChanges().isEmpty() || !status.getSchemaChanges().isEmpty())
        mCodeOrSchemaChanges = true;
      if (!status.getRuleChanges().isEmpty() || !status.getDataNRRChanges().isEmpty())
        mRuleOrDataChanges = true;
    }
  }

  public List<IDLFile> getDLFiles()
  {
    return Collections.unmodifiableList(mDLFiles);
  }

  public List<HotfixStatus> getHotfixesToInstall()
  {
    return Collections.unmodifiableList(mHotfixesToInstall);
  }

  public boolean hasHotfixesToInstall()
  {
    return !mHotfixesToInstall.isEmpty();
  }

  public boolean hasCodeOrSchemaChanges()
  {
    return mCodeOrSchemaChanges;
  }

  public boolean hasRuleOrDataChanges()
  {
    return mRuleOrDataChanges;
  }
}
