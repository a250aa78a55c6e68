package com.lanritec.belvarex.updatemanager.scan;

import com.lanritec.belvarex.deploy.external.util.HotfixHistory;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.updatemanager.ProductReleasePair;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.List;

/**
 *         Reformat the results from ScannerResult into a structured page.
 */
public interface ScannerResultPageGenerator {
  /** Standard "Version" member. */
  String VERSION = ModuleVersion.register("$Id: ScannerResultPageGenerator.java 117260 2014-12-17 20:12:42Z PatLee $");

  /**
   * Create a page describing the scan results.
   */
  ClipboardPage convertScanResultToPage(ScannerResult results, List<HotfixHistory> history, List<HotfixHistory> installHistory, List<ProductReleasePair> productReleasePairs, PRThread aThread);
}
