/*
 * Scans a set of hotfix ids from the catalog against what is installed and returns a
 * ScannerResult. For each hotfix that applies, the result groups the hotfix's entries by kind,
 * each with an install status and reason text. The no-argument scan gathers ids from the products
 * given to setProductInfoList and from the current release, then hands them to the set-based scan.
 * The set-based scan builds one rule inventory and one code inventory for the whole set before
 * walking each hotfix. A comparison service decides each entry's status against those inventories,
 * and the private reason builders explain that status, asking the catalog for superseding hotfix
 * ids.
 */
package com.lanritec.belvarex.updatemanager.scan;

import com.lanritec.ibm.icu.text.DateFormat;
import com.lanritec.ibm.icu.text.SimpleDateFormat;
import com.lanritec.belvarex.deploy.internal.inventory.InventoryInstanceAbstract;
import com.lanritec.belvarex.deploy.internal.log.LogBase;
import com.lanritec.belvarex.deploy.internal.util.CodesetVersionPair;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.priv.updatemanager.CodeInstallInfo;
import com.lanritec.belvarex.priv.updatemanager.ProductReleasePair;
import com.lanritec.belvarex.priv.updatemanager.RuleInstallInfo;
import com.lanritec.belvarex.pub.updatemanager.HotfixInstallStatus;
import com.lanritec.belvarex.updatemanager.common.Catalog;
import com.lanritec.belvarex.updatemanager.common.CodeDescriptor;
import com.lanritec.belvarex.updatemanager.common.HotFixEntry;
import com.lanritec.belvarex.updatemanager.dependency.DependencyUtils;
import com.lanritec.belvarex.updatemanager.util.ReleaseInformationProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A simple facade for the Hotfix Scanner Service
 */
public class ScannerServiceFacade extends LogBase implements ScannerService {

   private static final long serialVersionUID = 1L;
   
   private final static String VERSION = ModuleVersion.register("$Id: ScannerServiceFacade.java 183610 2016-03-24 14:29:41Z SampleDev $");

   /**
    * Catalog used for id lookups, each hotfix's entries, the rulesets and codesets to inventory,
    * and superseding hotfix ids.
    */
   private final Catalog mCatalog;
   private final RuleInventoryGenerator mRuleGenerator;
   private final CodeInventoryGenerator mCodeGenerator;
   private final HotFixEntryComparisonService mComparisonService;
   /**
    * Per-scan counters, reset at the start of each set-based scan; the total counts every
    * requested id, while the processed count grows only for hotfixes added to the result.
    */
   private int hotfixesToProcess = 0;
   private int hotfixesProcessed = 0;
   /**
    * Installed product releases used both to gather ids and to decide applicability; empty until
    * setProductInfoList is called, so a scan before that keeps only BelvaRex Process Commander
    * hotfixes.
    */
   private List<ProductReleasePair> installedProducts;
   // track loggging steps
   private static String LOG_RULE_INVENTORY_GENERATION = "RulesGenerator";
   private static String LOG_CODE_INVENTORY_GENERATION = "CodeGenerator";
   private static String LOG_SCAN = "Scan";

   protected static final LogHelper oLog = new LogHelper(ScannerServiceFacade.class);


   public ScannerServiceFacade(final Catalog catalog, RuleInventoryGenerator ruleGenerator, CodeInventoryGenerator codeGenerator, HotFixEntryComparisonService comparisonService) {
      installedProducts = new ArrayList<ProductReleasePair>();
      mCatalog = catalog;
      mRuleGenerator = ruleGenerator;
      mCodeGenerator = codeGenerator;
      mComparisonService = comparisonService;
      // The three steps are registered with values 30, 10 and 60, which sum to 100; setProgress
      // later refers to them by these names.
      addTrackedStep(LOG_RULE_INVENTORY_GENERATION, 30);
      addTrackedStep(LOG_CODE_INVENTORY_GENERATION, 10);
      addTrackedStep(LOG_SCAN, 60);
   }

   /**
    * Collects hotfix ids for every installed product release except BelvaRex Process Commander,
    * whose hotfixes come in through the current-release lookup below. The set drops ids that
    * appear under both lookups.
    */
   public ScannerResult performSystemScan() {
      Set<String> ids = new HashSet<String>();
      for (ProductReleasePair info: installedProducts){
         if (info.productName.equals("BelvaRex Process Commander"))
            continue;
         // Arguments go release first, then product.
         ids.addAll(mCatalog.getHotFixNamesByProdctAndRelease(info.releaseName, info.productName));
      }
      ids.addAll(mCatalog.getHotFixNamesByRelease(ReleaseInformationProvider.getCurrentReleaseInCatalogFormat()));
      return performSystemScan(ids);
   }


   public ScannerResult performSystemScan(final Set<String> hotfixes) {
      // Counters and tracked progress are instance state shared by every call on this facade.
      hotfixesProcessed = 0;
      hotfixesToProcess = hotfixes.size();
      // Only the rule generator gets this facade as listener, reporting under the RulesGenerator
      // step; the code step is marked complete in one jump once both inventories exist.
      mRuleGenerator.setListener(this, LOG_RULE_INVENTORY_GENERATION);
      reset();

      try {
         // Both inventories are built for the whole requested set up front, including hotfixes
         // that later prove inapplicable, so every entry below is compared against one snapshot.
         final Inventory oRuleInv = getRuleInventory(hotfixes);
         // Null when no requested hotfix has a CODE, OTHERJAR or OTHERFILE entry; the code branch
         // below sees the same entries, so it is then never reached and the code reason builder's
         // null check does not trigger.
         CodeInventory oCodeInv = getCodeInventory(hotfixes);


         setProgress(LOG_CODE_INVENTORY_GENERATION, 100);

         IScannerResult result = ScannerServiceFactory.createScannerResult();
         for (String hotfixId : hotfixes) {
            List<HotFixEntry> entriesForHotFix = mCatalog.getHotFixEntries(hotfixId);
            // Ids missing from the catalog are logged and skipped, and do not count toward
            // progress.
            if (entriesForHotFix.isEmpty()) {
               oLog.warnForced("Could not find " + hotfixId + " in the catalog, it will be skipped");
               continue;
            }
            // Applicability is decided from the first entry only; BelvaRex Process Commander
            // hotfixes always apply.
            if (! "BelvaRex Process Commander".equals(entriesForHotFix.get(0).getTargetProduct())&&
                  ! isProductInstalled(entriesForHotFix.get(0).getTargetProduct(), entriesForHotFix.get(0).getTargetRelease()))
               continue;  //Hotfix not applicable for this environment

            IHotFixInstallInfo hotfixInfo = ScannerServiceFactory.createHotFixInstallInfo(hotfixId, entriesForHotFix.get(0).getDescription());
            // Setters run once per entry in catalog order; the entry's type then selects which
            // inventory it is compared with.
            for (HotFixEntry entry : entriesForHotFix) {
               hotfixInfo.setCriticality(entry.getCriticality());
               hotfixInfo.setProductName(entry.getTargetProduct());
               hotfixInfo.setProductVersion(entry.getTargetRelease());
               if (entry.isFNIBUM())
                  hotfixInfo.setIsFNIBUM();
               // Type strings are matched exactly and case-sensitively; any type other than RULE,
               // CODE, OTHERJAR or OTHERFILE aborts the whole scan.
               if (entry.getType().equals("RULE")) {
                  HotfixInstallStatus.HotFixEntryInstallStatus status = mComparisonService.getInstallStatus(entry, oRuleInv);
                  // construct reason string
                  RuleInstallInfo info = ScannerServiceFactory.createRuleEntryInstallInfo(hotfixId, status, entry.getRuleDetails().getKey(), entry.getRuleDetails().getClassName(), entry.getRuleDetails().getRuleSetName(), entry.getRuleDetails().getDateTime(), entry.getRuleDetails().getSaveDateTime());
                  info.setStatusReason(constructStatusReasonString(status, entry, oRuleInv));

                  // Rule entries split three ways: the Data-Admin-DB-Table class in any case is a
                  // schema change; a class not starting with "Data-" that is rule-resolved is a
                  // rule change; anything else, such as another Data- class or an unresolved rule,
                  // goes to the data non-rule-resolved list.
                  if (entry.getRuleDetails().getClassName().equalsIgnoreCase("Data-Admin-DB-Table")) {
                     hotfixInfo.addSchemaChange(info);
                  }
                  else {
                     if (!entry.getRuleDetails().getClassName().startsWith("Data-") && entry.getRuleDetails().isRuleResolved()) {
                        hotfixInfo.addRuleChange(info);
                     }
                     else {
                        // This is a Data change; in fact most probably a DataNonRuleResolved-Hotfix
                        hotfixInfo.addDataNRRChange(info);
                     }
                  }
               }
               else if (entry.getType().equals("CODE") || entry.getType().equals("OTHERJAR") || entry.getType().equals("OTHERFILE")) {
                  HotfixInstallStatus.HotFixEntryInstallStatus status = mComparisonService.getInstallStatus(entry, oCodeInv);
                  // Both trailing dates are the scan time, not values taken from the entry.
                  CodeInstallInfo info = new CodeInstallInfoImpl(hotfixId, status, entry.getCodeDetails().getJar(), entry.getCodeDetails().getClassName(), entry.getCodeDetails().getPackage(), entry.getCodeDetails().getVersionInfo(), entry.getCodeDetails().getLastModified(), entry.getCodeDetails().getSHA1Hash(), new Date(), new Date());
                  info.setStatusReason(constructStatusReasonString(status, entry, oCodeInv));
                  hotfixInfo.addCodeChange(info);
               }
               else {
                  // Thrown inside the try, so it is logged through logFailure and rethrown like
                  // any other runtime failure.
                  throw new UnsupportedOperationException("Cannot process entry of type " + entry.getType());
               }
            }
            result.addHotFixInstallInfo(hotfixInfo);
            // Progress is pushed only on every 100th added hotfix; with 250 requested ids that all
            // apply, the scan step is set to 40 and then 80, and logComplete finishes it.
            if (++hotfixesProcessed % 100 == 0)
            {
               setProgress(LOG_SCAN, (float)hotfixesProcessed/hotfixesToProcess*100);
            }
         }
         logComplete();
         return result;
      }
      catch (RuntimeException e) {
         logFailure(e);
         throw e;
      }
   }

   /**
    * Inventories only the rulesets and non-rule-resolved keys that the catalog reports for these
    * hotfixes.
    */
   public Inventory getRuleInventory(final Set<String> hotfixes) {
      return mRuleGenerator.generateRuleInventory(mCatalog.getContainedRulesets(hotfixes), mCatalog.getNonRuleResolvedKeys(hotfixes));
   }

   public CodeInventory getCodeInventory(final Set<String> aHotfixes) {
      // construct a unique list of codeset, version pairs
      Set<CodesetVersionPair> codesets = new HashSet<CodesetVersionPair>();
      for (String sHfix : aHotfixes) {
         for (HotFixEntry oEntry : mCatalog.getHotFixEntries(sHfix)) {
            if (oEntry.getType().equals("CODE") || oEntry.getType().equals("OTHERJAR") || oEntry.getType().equals("OTHERFILE")) {
               codesets.add(new CodesetVersionPair(oEntry.getCodeDetails().getCodeset(), oEntry.getCodeDetails().getCodesetVersion()));
            }
         }
      }
      if (codesets.isEmpty())
         return null;
      else {
         return mCodeGenerator.generateCodeInventory(codesets);
      }
   }

   public void setProductInfoList(List<ProductReleasePair> list) {
      installedProducts = list;
   }

   /**
    * Builds a pair from the entry's product and release and compares it with each installed pair
    * through ProductReleasePair.equals; a null installedProducts throws NullPointerException here.
    */
   private boolean isProductInstalled(String productName, String productVersion)
   {
      ProductReleasePair pair = new ProductReleasePair(productName, productVersion);
      for (ProductReleasePair info: installedProducts){
         if (pair.equals(info))
            return true;
      }
      return false;
   }

   /*****
    * Constructs the status reason String for Rule-Hotfix
    */
   private String constructStatusReasonString(HotfixInstallStatus.HotFixEntryInstallStatus aStatus, HotFixEntry aEntry, Inventory aRuleInventory)
   {
      // Inventory, entry and status must be non-null; a null is reported as IllegalStateException
      // before any lookup happens.
      if(aRuleInventory == null)
         throw new IllegalStateException("Rule Inventory cannot be null");
      if(aEntry == null)
         throw new IllegalStateException("HotFixEntry cannot be null");
      if(aStatus == null)
         throw new IllegalStateException("Install Status cannot be null");

      // A new formatter per call, rendering timestamps as month/day/year with 24-hour time.
      DateFormat oDateFormatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
      String sInventoryMatch = aEntry.getRuleDetails().getKey();

      // if matching based on INSKey does not work, try using FullRuleName instead.
      if (aRuleInventory.get(sInventoryMatch) == null) {
         sInventoryMatch = getMatchInInventory(aEntry, aRuleInventory);
      }

      // This is for a non-matching rule
      if (sInventoryMatch == null) {
         return "This hotfix change was not found in the system. Installing this hotfix will add this change.";
      }

      // Get timestamps from Entry and Inventory
      String sEntryTimestamp = oDateFormatter.format(aEntry.getRuleDetails().getDateTime());
      String sInvTimestamp = oDateFormatter.format(aRuleInventory.get(sInventoryMatch).getDateTime());

      StringBuilder oStatusReason = new StringBuilder("");
      switch(aStatus)
      {
         case SUPERSEDED:
         {
            String sSupersedingHotfixId = mCatalog.getSuperceedingPatchID(aRuleInventory.get(sInventoryMatch), "RULE");
            oStatusReason.append("This hotfix change is superseded by a newer version already installed on the system. Installing this hotfix will not overwrite the original.").append("\n");
            // An empty id from the catalog means no superseding hotfix was found, and a different
            // closing line is used.
            if(!"".equals(sSupersedingHotfixId))
               oStatusReason.append("The version on the system was added by: ").append(sSupersedingHotfixId);
            else
               oStatusReason.append("The source of the version on the system could not be found.");
            break;
         }
         case NOT_INSTALLED:
         {
            oStatusReason.append("This hotfix change is newer than the version in the system. Installing this hotfix will overwrite the original.");
            break;
         }
         // Statuses other than SUPERSEDED and NOT_INSTALLED get an empty reason, without the
         // version lines.
         default:
            return "";
      }

      // For a SUPERSEDED entry found in the inventory the text reads: superseded sentence, source
      // line, blank line, then the entry's and the system's formatted timestamps on separate
      // lines.
      oStatusReason.append("\n\n").append("Version of this hotfix change: ").append(sEntryTimestamp);
      oStatusReason.append("\n").append("Version of the change on the system: ").append(sInvTimestamp);

      return oStatusReason.toString();
   }

   /*****
    * Constructs the status reason String for Code-Hotfix
    */
   private String constructStatusReasonString(HotfixInstallStatus.HotFixEntryInstallStatus aStatus, HotFixEntry aEntry, CodeInventory aCodeInventory)
   {
      if(aCodeInventory == null)
         throw new IllegalStateException("Code Inventory cannot be null");
      if(aEntry == null)
         throw new IllegalStateException("HotFixEntry cannot be null");
      if(aStatus == null)
         throw new IllegalStateException("Install Status cannot be null");

      // Looked up by codeset, codeset version, class name, jar and package together; null when
      // nothing in the inventory matches the entry.
      CodeDescriptor oCodeFromInventory = aCodeInventory.get(aEntry.getCodeDetails().getCodeset(), aEntry.getCodeDetails().getCodesetVersion(), aEntry.getCodeDetails().getClassName(), aEntry.getCodeDetails().getJar(), aEntry.getCodeDetails().getPackage());

      // This is for a non-matching code change
      if(aStatus.equals(HotfixInstallStatus.HotFixEntryInstallStatus.NOT_INSTALLED) && oCodeFromInventory == null)
         return "This hotfix change was not found in the system. Installing this hotfix will add this change.";
      if(aStatus.equals(HotfixInstallStatus.HotFixEntryInstallStatus.SUPERSEDED) && oCodeFromInventory == null)
         return "This hotfix change is superseded by a newer version already installed on the system. Installing this hotfix will not overwrite the original.";

      // Get timestamps from Entry and Inventory
      String sEntryValue = "";
      String sInvValue = "";
      // A missing last-modified value leaves the version text empty instead of printing "null".
      if ( aEntry.getCodeDetails().getLastModified() != null ) {
         sEntryValue = aEntry.getCodeDetails().getLastModified().toString();
      }
      if ( oCodeFromInventory.getLastModified() != null ) {
         sInvValue = oCodeFromInventory.getLastModified().toString();
      }

      StringBuilder oStatusReason = new StringBuilder("");
      String sSupersedingHotfixId;
      switch(aStatus)
      {
         case SUPERSEDED:
         {
            // The entry's own type is passed, whereas the rule builder always passes RULE.
            sSupersedingHotfixId = mCatalog.getSuperceedingPatchID(oCodeFromInventory, aEntry.getType());
            oStatusReason.append("This hotfix change is superseded by a newer version already installed on the system. Installing this hotfix will not overwrite the original.").append("\n");
            oStatusReason.append("The version on the system was added by: ").append(sSupersedingHotfixId);
            break;
         }
         case NOT_INSTALLED:
         {
            oStatusReason.append("This hotfix change is newer than the version in the system. Installing this hotfix will overwrite the original.");
            // For OTHERJAR entries the version lines show SHA1 hash values instead of
            // last-modified times, and the note depends on whether the hotfix carries a hash.
            if(aEntry.getType().equals("OTHERJAR")){
               sEntryValue = aEntry.getCodeDetails().getSHA1Hash();
               sInvValue = oCodeFromInventory.getSHA1Hash();
               if(sEntryValue.length() > 0)
                  oStatusReason.append("MD5 Hash did not match.");
               else
                  oStatusReason.append("MD5 Hash is absent in Hotfix File.");
            }
            break;
         }
         default:
            return "";
      }

      oStatusReason.append("\n\n").append("Version of this hotfix change: ").append(sEntryValue);
      oStatusReason.append("\n").append("Version of the change on the system: ").append(sInvValue);

      return oStatusReason.toString();
   }

   /**
    * Returns the entry's key if the inventory contains it; otherwise the key of the first
    * inventory instance that DependencyUtils.compareRuleName matches to the entry's rule details,
    * or null when none does.
    */
   private String getMatchInInventory(HotFixEntry aEntry, Inventory aRuleInventory)
   {
      String sMatchInventoryKey = null;
      if (aRuleInventory.contains(aEntry.getRuleDetails().getKey())) {
         sMatchInventoryKey = aEntry.getRuleDetails().getKey();
      }
      else {
         // Linear walk that stops at the first match, so when several instances match by name,
         // iteration order decides.
         Iterator<InventoryInstanceAbstract> oRuleInvIter = aRuleInventory.iterator();
         while (oRuleInvIter.hasNext()) {
            InventoryInstanceAbstract oInventoryInstance = oRuleInvIter.next();
            if (DependencyUtils.compareRuleName(oInventoryInstance, aEntry.getRuleDetails())) {
               sMatchInventoryKey = oInventoryInstance.getKey();
               break;
            }
         }
      }
      return sMatchInventoryKey;
   }


}
