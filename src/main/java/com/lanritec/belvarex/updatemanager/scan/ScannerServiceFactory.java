/*
 * Static factory that wires the hotfix scanner together and hands out its supporting objects,
 * creating a new instance on every call. createScannerService builds the facade from the catalog
 * returned by CatalogManager, a rule and a code inventory generator, and a comparison service. The
 * facade also uses the package-private creators for its result, hotfix and rule install-info
 * objects. The public getters build the result page generator, a hotfix log reader and logger for
 * a PRThread, and ScannerAPI instances.
 */
package com.lanritec.belvarex.updatemanager.scan;

import com.lanritec.belvarex.deploy.internal.log.HotfixLogReader;
import com.lanritec.belvarex.deploy.internal.log.HotfixLogReaderImpl;
import com.lanritec.belvarex.deploy.internal.log.HotfixLogger;
import com.lanritec.belvarex.deploy.internal.log.HotfixLoggerImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.MgmtLog;
import com.lanritec.belvarex.priv.updatemanager.RuleInstallInfo;
import com.lanritec.belvarex.priv.updatemanager.ScannerAPI;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.updatemanager.HotfixInstallStatus;
import com.lanritec.belvarex.updatemanager.api.CatalogManager;

import java.io.IOException;
import java.util.Date;

public class ScannerServiceFactory {
   
   private final static String VERSION = ModuleVersion.register("$Id: ScannerServiceFactory.java 173494 2016-02-01 05:17:53Z SampleDev $");

   static IHotFixInstallInfo createHotFixInstallInfo(String hotfixID, String description) {
      return new HotFixInstallInfoImpl(hotfixID, description);
   }

   static IScannerResult createScannerResult() {
      return new ScannerResultImpl();
   }

   static RuleInstallInfo createRuleEntryInstallInfo(String hotfixID, HotfixInstallStatus.HotFixEntryInstallStatus status, String pzInskey, String pyClassName, String ruleSetName, Date updateDateTime, Date saveDateTime) {
      return new RuleInstallInfoImpl(hotfixID, status, pzInskey, pyClassName, ruleSetName, updateDateTime, saveDateTime);
   }

   static RuleInventoryGenerator createRuleInventoryGenerator() {
      return new RuleInventoryGeneratorImpl();
   }

   /**
    * Fetches the catalog through CatalogManager itself, so this can fail with IOException or
    * PRException before any scanner exists.
    */
   static HotFixEntryComparisonService createHotFixEntryComparisonService() throws IOException, PRException {
      return new HotFixEntryComparisonServiceImpl(CatalogManager.getCatalogInstance());
   }

   static public ScannerService createScannerService() throws PRException, IOException {
      // The catalog is requested from CatalogManager twice here, once for the facade and once
      // inside the comparison service.
      return new ScannerServiceFacade(CatalogManager.getCatalogInstance(), ScannerServiceFactory.createRuleInventoryGenerator(), createCodeInventoryGenerator(), createHotFixEntryComparisonService());
   }

   static CodeInventoryGenerator createCodeInventoryGenerator() {
      return new CodeInventoryGeneratorImpl();
   }


   public static ScannerResultPageGenerator getResultPageGenerator() {
      return new ScannerResultPageGeneratorImpl();
   }



   public static HotfixLogReader getLogReader(PRThread thread) {
      // The reader works against the thread's database, while the logger below takes the whole
      // thread.
      return new HotfixLogReaderImpl(thread.getDatabase());
   }

   public static HotfixLogger getLogger(PRThread thread) {
      return new HotfixLoggerImpl(thread);
   }

   /**
    * Variant that builds the API without a MgmtLog.
    */
   public static ScannerAPI getScannerAPI(PRThread thread) throws PRException {
      return new ScannerAPIImpl(thread);
   }
   /**
    * Returns ScannerAPI to process hotfix scan
    */
   public static ScannerAPI getScannerAPI(PRThread thread, MgmtLog log) throws PRException {
      return new ScannerAPIImpl(thread, log);
   }

}
