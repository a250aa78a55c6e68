package com.lanritec.belvarex.updatemanager.scan;

import com.lanritec.belvarex.deploy.internal.log.LogListener;
import com.lanritec.belvarex.deploy.internal.log.LogWriter;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.priv.rulemgmt.ProgressEmitter;
import com.lanritec.belvarex.priv.updatemanager.ProductReleasePair;

import java.util.List;
import java.util.Set;

/**
 * The scanner is responsible for determining the hotfixes within an environment
 * and returning detailed information about each.
 */

public interface ScannerService extends ProgressEmitter, LogWriter, LogListener {

  /**
   * Registers this interface's revision string with ModuleVersion when the interface is
   * initialised.
   */
  String VERSION = ModuleVersion.register("$Id: ScannerService.java 122400 2015-01-29 20:54:43Z builder $");
  
  /**
   * Labels for the scan statuses returned by the scanner.
   * <p>
   * NOT_INSTALLED - Neither the code nor rule files associated with the hotfix are installed.
   * INSTALLED - All rule files are installed.
   * PARTIALLY_INSTALLED - Some, but not all, of the rule files are present.
   */
  String INSTALLED_LABEL = "Installed";
  String NOT_INSTALLED_LABEL = "Not Installed";
  String PARTIALLY_INSTALLED_LABEL = "Partially Installed";
  /**
   * Label for a hotfix whose changes are replaced by a later hotfix.
   */
  String SUPERSEDED_LABEL = "Superseded";

  /**
   * Performs the scan on the currently associated environment.
   */
  public ScannerResult performSystemScan();
  /**
   * Overload that limits the scan to the given hotfix IDs.
   */
  public ScannerResult performSystemScan(Set<String> possibleHotfixes);
  public Inventory getRuleInventory(Set<String> possibleHotfixes);
  public CodeInventory getCodeInventory(Set<String> possibleHotfixes);
  /**
   * Sets the product and release pairs the scanner works against.
   */
  public void setProductInfoList(List<ProductReleasePair> productInstallInfo);
}
