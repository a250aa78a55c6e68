/*
 * Extends an import process with the name and version of the code set being imported. It adds
 * queries on whether that code set was absent beforehand, whether its jar exists and whether
 * contents should be shown.
 */
package com.lanritec.belvarex.priv.deploy.importable;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * <p>
 * This interface represents an importable component that imports code libraries.
 * 
 */
public interface CodeImportProcess extends ImportProcess {
  static final String VERSION = ModuleVersion.register(
          "$Id$");

  public String getCodeSetName();

  public String getCodeSetVersion();

  public void setCodeSetName(String codeSetName);

  public void setCodeSetVersion(String codeSetVersion);

  public boolean codeSetOriginallyAbsent();

  public void setCreateCodeSetDASS();

  public boolean doesJarExist();

  public boolean shouldShowContents();
}
