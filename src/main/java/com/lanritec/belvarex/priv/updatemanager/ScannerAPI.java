/*
 * Declares a scanner with three calls: startScan; populateScannerPage, which fills a clipboard
 * page; and convertScanResultsToCSV, which takes such a page and returns a PRFile. Progress is
 * reported through ProgressEmitter, and UpdateManagerAPI.getScannerAPI hands out this type.
 */
package com.lanritec.belvarex.priv.updatemanager;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.ProgressEmitter;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.PRFile;

public interface ScannerAPI extends ProgressEmitter
{
  public static final String COPYRIGHT = "Copyright (c) 2015  Example Vendor Corp.";
  
  public static final String VERSION = ModuleVersion.register("$Id: ScannerAPI.java 0 2019-10-10 14:59:52Z - $");

  public void startScan();
  
  public ClipboardPage populateScannerPage(PRThread thread) throws PRException;
  
  public PRFile convertScanResultsToCSV(final ClipboardPage scannerPage, final PRThread thread) throws InstallException;
}
