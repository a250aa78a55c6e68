/*
 * Fills the import wizard's component page with flags and lists that decide which screens show
 * before a rule import. Each static entry point builds an inspector whose constructor takes the
 * current step page as the component page. It then resolves the rule import process, archive info
 * and inventory from that page, and fails for any process type other than RULES.
 * performPreImportInspection runs the full pass: instance count, screen visibilities, history
 * bypass and the compile-libraries flag. refreshCollectionScreens redoes only the per-collection
 * show flags. Results go into component-page properties, except that overridden inventory
 * instances are deselected and the history option is pushed into the process options.
 */
package com.lanritec.belvarex.priv.deploy.importable;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.rulemgmt.ABVRulesetContext;
import com.lanritec.belvarex.priv.rulemgmt.ArchiveInfo;
import com.lanritec.belvarex.priv.rulemgmt.IExportMetadata;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.priv.rulemgmt.RuleMetadata;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RuleImportInspector {
    public static final String COPYRIGHT = "Copyright (c) 2017  Example Vendor";
    public static final String VERSION = ModuleVersion.register("$Id: RuleImportInspector.java 0 2019-10-10 14:59:43Z - $");
    private static final LogHelper oLog = new LogHelper(RuleImportInspector.class);
    private PegaAPI tools;
    private ClipboardPage componentPage;
    private ArchiveInfo archiveInfo;
    private Inventory inventory;
    private RuleImportProcess ruleImportProcess;
    /**
     * Maps each collection name passed to hasInstancesOfType to the component-page flag that shows
     * its screen; it is built once when the class loads.
     */
    private static final Map<String, String> COLLECTION_TYPES = initCollectionTypes();

    /**
     * The given API is cast to the concrete type the constructor needs, so any other
     * implementation fails with ClassCastException.
     */
    public static void performPreImportInspection(PublicAPI tools) {
        RuleImportInspector inspector = new RuleImportInspector((PegaAPI) tools);
        inspector.inspectArchiveForImport();
    }

    /**
     * Recomputes only the seven collection show flags; counts, prerequisites and options are left
     * untouched.
     */
    public static void refreshCollectionScreens(PublicAPI tools) {
        RuleImportInspector inspector = new RuleImportInspector((PegaAPI) tools);
        inspector.setShowPagesForInventoryCollectionTypes();
    }

    /**
     * The step page current at construction becomes the page every setter writes to, so the
     * inspector must be built while the component page is the step page.
     */
    private RuleImportInspector(PegaAPI tools) {
        this.tools = tools;
        this.componentPage = tools.getStepPage();
        fetchArchiveInfo();
    }

    private static Map<String, String> initCollectionTypes() {
        Map<String, String> collectionMap = new HashMap<>();
        collectionMap.put("NOCHANGE", "pyShowNoChange");
        collectionMap.put("INSERTS", "pyShowInserts");
        collectionMap.put("UPDATES", "pyShowUpdates");
        collectionMap.put("AGED", "pyShowAgedUpdates");
        collectionMap.put("DUPLICATED", "pyShowDuplicates");
        collectionMap.put("AGED_DUPLICATED", "pyShowAgedDuplicates");
        collectionMap.put("LOCKED", "pyShowCheckedOut");
        return collectionMap;
    }

    private void fetchArchiveInfo() {
        // Resolves the import component bound to the component page. Only a RULES process supplies
        // the archive info and inventory that the setters read.
        ImportProcess process = this.tools.getRuleMgmtUtils().getImportComponentFromComponentPage(this.componentPage);
        if (process.getType() == ImportProcess.ProcessType.RULES) {
            this.ruleImportProcess = (RuleImportProcess) process;
            this.archiveInfo = (ArchiveInfo) this.ruleImportProcess.getArchiveInfo();
            this.inventory = (Inventory) this.ruleImportProcess.getInventory();
            return;
        }
        throw new IllegalStateException("RuleImportInspector should only be handling rule imports; this process is " + process.getType());
    }

    private void inspectArchiveForImport() {
        setTotalInstanceCount();
        setScreenVisibilities();
        setBypassHistoryGeneration();
        setCompileLibrariesProperty();
    }

    private void setCompileLibrariesProperty() {
        // Stored as the text "true" or "false", as Boolean.toString produces.
        boolean shouldCompileLibraries = this.ruleImportProcess.getCompileLibraries();
        this.componentPage.putString("pyCompileLibraries", Boolean.toString(shouldCompileLibraries));
    }

    private void setBypassHistoryGeneration() {
        // The history choice is read from the page named pyWorkPage, not from the component page,
        // and then copied into the process options.
        ClipboardProperty disableHistory = this.tools.findPage("pyWorkPage").getProperty("pyDisableHistoryGeneration");
        this.ruleImportProcess.getOptions().setSkipRestorePointAndHistorySaving(disableHistory.toBoolean());
    }

    private void setScreenVisibilities() {
        setShowOperatorSecurityScreen();
        setShowPagesForInventoryCollectionTypes();
        setMissingRulesetAndApplicationPrerequisites();
        setMissingNonVersionedRules();
        setShowLibraries();
        setPreExistingRules();
        setRuleDeclareIndexCandidates();
    }

    private void setShowPagesForInventoryCollectionTypes() {
        // All seven flags are rewritten on each call, each true only if the process reports
        // instances of that collection, so an earlier true is cleared when its instances are gone.
        for (String collectionType : COLLECTION_TYPES.keySet()) {
            ClipboardProperty collectionProp = this.componentPage.getProperty(COLLECTION_TYPES.get(collectionType));
            collectionProp.setValue(this.ruleImportProcess.hasInstancesOfType(collectionType));
        }
    }

    private void setShowOperatorSecurityScreen() {
        // Either condition being false hides the screen: operator securing must be requested in
        // the rule options and OPERATORS instances must exist.
        this.componentPage.getProperty("pxHasOperatorsToSecure").setValue(this.ruleImportProcess.getOptions().getRuleOptions().getSecureOperatorsOnImport() && this.ruleImportProcess.hasInstancesOfType("OPERATORS"));
    }

    private void setPreExistingRules() {
        boolean hasRepurposed = false;
        Iterator<Inventory.InventoryInstance> iter = this.inventory.iterator();
        while (iter.hasNext()) {
            Inventory.InventoryInstance instance = iter.next();
            // Every instance with an override is deselected, and one such instance is enough to
            // make pyHasRepurposed true.
            if (instance.hasOverride()) {
                hasRepurposed = true;
                instance.setSelected(false);
            }
        }
        oLog.debug("Are there repurposed instances?: " + hasRepurposed);
        this.componentPage.getProperty("pyHasRepurposed").setValue(hasRepurposed);
    }

    private void setRuleDeclareIndexCandidates() {
        boolean hasRDIs = false;
        this.componentPage.getProperty("pzRuleDeclareIndexList").clearValue();
        ClipboardPage embedRuleDeclareIndexNamelist = null;
        List<String> ruleDeclareIndexCandidatesList = this.ruleImportProcess.getRuleDeclareIndexOptimizationCandidates();
        // One Embed-RuleDeclareIndex-CandidateList page is appended per candidate name. An empty
        // candidate list leaves pyShowRDIs false.
        for (String ruleDeclareIndexCandidate : ruleDeclareIndexCandidatesList) {
            hasRDIs = true;
            embedRuleDeclareIndexNamelist = this.tools.createPage("Embed-RuleDeclareIndex-CandidateList", "");
            embedRuleDeclareIndexNamelist.putString("pzRuleDeclareIndexCandidate", ruleDeclareIndexCandidate);
            oLog.infoForced("EmbedRuleDeclareIndexCandidatelist" + embedRuleDeclareIndexNamelist.toString());
            this.componentPage.getProperty("pzRuleDeclareIndexCandidateList").add(embedRuleDeclareIndexNamelist);
        }
        this.componentPage.getProperty("pyShowRDIs").setValue(hasRDIs);
        // pyScheduleRDIs mirrors the post-import column population option whether or not any
        // candidates were found.
        this.componentPage.getProperty("pyScheduleRDIs").setValue(this.ruleImportProcess.getOptions().getRuleOptions().isPerformPostImportColumnPopulation());
    }

    private void setShowLibraries() {
        int libraryCount = this.inventory.getLibraries().size();
        oLog.debug("Number of referenced libraries: " + libraryCount);
        // pyShowLibraries is only ever set to true here; with no libraries the property keeps
        // whatever value it had.
        if (libraryCount > 0) {
            this.componentPage.getProperty("pyShowLibraries").setValue(true);
        }
    }

    private void setMissingNonVersionedRules() {
        IExportMetadata missingNonversionedRules = this.archiveInfo.getExportMetadata();
        // Without export metadata nothing is written, and earlier values of
        // pyExcludedNonVersionedRules and pyMissingNonVersionedRules stay as they were.
        if (missingNonversionedRules != null) {
            // The old list is removed so that the property fetched next starts empty before it is
            // rebuilt.
            this.componentPage.getProperty("pyExcludedNonVersionedRules").removeFromClipboard();
            ClipboardProperty excludedNonVersionedRules = this.componentPage.getProperty("pyExcludedNonVersionedRules");
            Set<RuleMetadata> ruleMetadataSet = missingNonversionedRules.getNonVersionedRuleMetadata();
            for (RuleMetadata ruleMetaData : ruleMetadataSet) {
                ClipboardPage data = null;
                try {
                    data = this.tools.getDatabase().open(ruleMetaData.getInsKey(), false);
                } catch (DatabaseException e) {
                    // treated as not present in the database
                }
                // data is null both when the open fails and when nothing is found. Each such rule
                // becomes one page with its class, ruleset, name and key.
                if (data == null) {
                    ClipboardPage missingDataPage = this.tools.createPage("Embed-NonVersionedRules", null);
                    missingDataPage.putString("pxObjClass", ruleMetaData.getRuleType());
                    missingDataPage.putString("pyRuleSetName", ruleMetaData.getRulesetName());
                    missingDataPage.putString("pxInsName", ruleMetaData.getInsName());
                    missingDataPage.putString("pzInsKey", ruleMetaData.getInsKey());
                    excludedNonVersionedRules.add(missingDataPage);
                }
            }
            // Sorted ascending by pxObjClass, so missing rules are grouped by rule type.
            this.tools.sortPageList(excludedNonVersionedRules, new String[]{"pxObjClass"}, new boolean[]{true}, new String[]{"defaultCompareStrings"});
            // pyMissingNonVersionedRules is only set to true here, never cleared.
            if (excludedNonVersionedRules.size() > 0) {
                this.componentPage.getProperty("pyMissingNonVersionedRules").setValue(true);
            }
        }
    }

    private void setMissingRulesetAndApplicationPrerequisites() {
        try {
            // Keys take the form name!min#max. For example, "RsA!01-01#02-05" gives pxRulesetMin
            // "01-01" and pxRulesetMax "02-05". A key without exactly one "!" and one "#" leaves
            // both unset.
            Map<String, ABVRulesetContext> aAppContext = this.archiveInfo.getABVRulesetContext();
            if (aAppContext != null) {
                StringMap activityKeys = new HashStringMap();
                activityKeys.putString("pxObjClass", "Rule-Obj-Activity");
                activityKeys.putString("pyClassName", "@baseclass");
                activityKeys.putString("pyActivityName", "pzGetApplicationsByRuleset");
                // One parameter page serves every ruleset; its three parameters are overwritten
                // before each activity call.
                ParameterPage paramPage = this.tools.getParameterPage();
                Set<String> keys = aAppContext.keySet();
                ClipboardProperty abvRulesetContext = this.componentPage.getProperty("pxABVRulesetsContext");
                ClipboardProperty impactedApplications = this.componentPage.getProperty("pxImpactedApplications");
                boolean hasImpactedApps = false;
                for (String ruleset : keys) {
                    ABVRulesetContext context = aAppContext.get(ruleset);
                    if (context != null) {
                        ClipboardPage contextPage = this.tools.createPage("Embed-AppMetadata", null);
                        String[] tokens = ruleset.split("!");
                        if (tokens.length == 2) {
                            String[] rulesetVersions = tokens[1].split("#");
                            if (rulesetVersions.length == 2) {
                                contextPage.putString("pxRulesetMin", rulesetVersions[0].trim());
                                contextPage.putString("pxRulesetMax", rulesetVersions[1].trim());
                            }
                        }
                        contextPage.putString("pxRulesetName", context.getAbvRuleSetName());
                        contextPage.putString("pxAppName", context.getOwningAppName());
                        contextPage.putString("pxAppVersion", context.getOwningAppVersion());
                        contextPage.putString("pxAppInsName", context.getOwningAppName() + " " + context.getOwningAppVersion());
                        Set<String> appRulesets = context.getApplicationRuleSets();
                        for (String appRuleset : appRulesets) {
                            contextPage.getProperty("pxApplicationRulesets").add(appRuleset);
                        }
                        abvRulesetContext.add(contextPage);
                        paramPage.putString("RulesetName", context.getAbvRuleSetName());
                        paramPage.putString("ResultPage", "ApplicationsList");
                        paramPage.putString("IsImport", "true");
                        this.tools.doActivity(activityKeys, null, paramPage);
                        // The activity fills a page named ApplicationsList, which is read right
                        // after the call; its pxResultCount and pxResults drive the impact check.
                        ClipboardPage applicationList = this.tools.findPage("ApplicationsList");
                        int count = Integer.parseInt(applicationList.getProperty("pxResultCount").getStringValue());
                        ClipboardProperty results = applicationList.getProperty("pxResults");
                        Set<String> result = new HashSet<>();
                        StringBuilder impactedApps = new StringBuilder("");
                        // pxResults is indexed from 1, hence the loop bounds. Names are lowercased
                        // for the membership set but kept as-is in the newline-joined text.
                        for (int i = 1; i <= results.size(); i++) {
                            result.add(results.getPageValue(i).getString("pxAppInsName").toLowerCase());
                            impactedApps.append(results.getPageValue(i).getString("pxAppInsName") + "\n");
                        }
                        // Since && binds before ||, a ruleset is impacted when more than one
                        // application uses it, or when exactly one does and it is not the owning
                        // "name version". For example, with owner "App 01.01" and results {"app
                        // 01.01"} at count 1, it is not impacted; count 0 is never impacted.
                        if (count == 1 && !result.contains(context.getOwningAppName().toLowerCase() + " " + context.getOwningAppVersion().toLowerCase()) || count > 1) {
                            contextPage.putString("pxImpactedApplications", impactedApps.toString());
                            // The same context page ends up in both pxABVRulesetsContext and
                            // pxImpactedApplications.
                            impactedApplications.add(contextPage);
                            hasImpactedApps = true;
                        }
                    }
                }
                this.componentPage.getProperty("pxHasImpactedApps").setValue(hasImpactedApps);
                // The filled pxABVRulesetsContext list is passed in, so this check must run after
                // every context page has been added.
                List prereqs = this.inventory.getMissingPrerequisites(true, abvRulesetContext);
                oLog.debug("Number of missing required rulesets: " + prereqs.size());
                if (prereqs.size() > 0) {
                    this.componentPage.getProperty("pyRequiredRulesets").setValue(true);
                }
            }
            // This general prerequisite check runs whether or not ABV ruleset context exists.
            List prereqs2 = this.inventory.getMissingPrerequisites();
            oLog.debug("Number of missing prerequisites: " + prereqs2.size());
            if (prereqs2.size() > 0) {
                this.componentPage.getProperty("pyPreRequisiteInstances").setValue(true);
            }
        } catch (InvalidStreamError e) {
            oLog.error("Unable to determine missing prerequisites due to: ", e);
            this.componentPage.addMessage("Unable to determine missing prerequisites due to: " + e.getMessage());
        }
    }

    private void setTotalInstanceCount() {
        // Runs first in the full pass, before setPreExistingRules deselects overridden instances.
        this.componentPage.getProperty("pxContainedInstanceCount").setValue(this.inventory.size());
    }
}
