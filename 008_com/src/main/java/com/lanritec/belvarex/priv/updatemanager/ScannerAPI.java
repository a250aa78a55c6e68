package com.lanritec.belvarex.priv.updatemanager;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.ProgressEmitter;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.PRFile;

/**
 * Performs a scan on a given directory.
 * <p>
 * This class is not for use by customers. It may change at any time without notice.
 * 
 *
 */
public interface ScannerAPI extends ProgressEmitter
{
  /**
   * Registers this interface's file version with ModuleVersion when the interface is loaded.
   */
  public static final String VERSION = ModuleVersion.register("$Id: ScannerAPI.java 122400 2015-01-29 20:54:43Z JaneDoe $");

  /**
   * Starts a scan of the directory; its results are read through populateScannerPage.
   */
  public void startScan();

  public ClipboardPage populateScannerPage(PRThread aPRThread) throws PRException;

  /**
   * Exports the scanner page list as a CSV file; failures are reported as InstallException.
   */
  public PRFile convertScanResultsToCSV(ClipboardPage aPageList, PRThread aPRThread) throws InstallException;
}
