/*
 * Runs application generation as a fluent chain. Each create step checks the shared noErrors flag,
 * records a milestone entry on the generation page, and asks GenerateApplicationUtils to save the
 * matching Queue from the transaction's Queues, keeping the flag it returns. Every step returns
 * this, so after a failure the rest of the chain still runs but saves nothing. doCommit commits
 * what is pending, and rollBackIfErrors undoes the work when the flag is false. The milestone list
 * on the page also serves as a progress log with record counts.
 */
package com.lanritec.platform.newappapi.internal.generate;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.config.Queue;
import com.lanritec.platform.newappapi.internal.config.Queues;
import com.lanritec.platform.newappapi.internal.generate.utils.GenerateApplicationUtils;

/**
 * Generation of a new application as a chain of milestones sharing one success flag, done on the
 * transaction's generation page and its queues with GenerateApplicationUtils (the counterpart of
 * the older priv.newapplication.generate.NewApplicationTransaction, which works on the step page).
 * Once a step fails, later steps only record a "skipping" milestone, and rollBackIfErrors undoes the
 * saved objects.
 */
public class GenerateApplicationTransaction implements IGenerateApplicationTransaction {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * trackMilestone writes through the append reference first, so the writes through the last
     * reference land on the entry just added.
     */
    private static final String PY_MILESTONES_APPEND = ".pyMilestones(<append>)";
    private static final String PY_MILESTONES_LAST = ".pyMilestones(<last>)";

    /**
     * All of these are fixed at construction; only noErrors changes afterwards.
     */
    private final INewApplicationTransaction newAppTransaction;
    private final PegaAPI pegaAPI;
    private final ClipboardPage pyApplicationGenerator;
    private final Queues queues;
    private final GenerateApplicationUtils genUtils;

    /**
     * Overall success flag for processing all milestones
     */
    private boolean noErrors = true;

    /**
     * Reads the pages, queues and utils once from the new-app transaction; since getQueues is
     * cached there, every generation made from that transaction works on the same queues.
     */
    public GenerateApplicationTransaction(INewApplicationTransaction newAppTransaction) {
        this.newAppTransaction = newAppTransaction;
        this.pegaAPI = newAppTransaction.getPegaAPI();
        this.pyApplicationGenerator = newAppTransaction.getGenerationPage();
        this.queues = newAppTransaction.getQueues();
        this.genUtils = newAppTransaction.getUtils().getGenerateAppUtils(newAppTransaction);
    }

    // Rulesets and their versions are committed one by one as they are saved; every later
    // milestone only queues its handles as pending until an explicit doCommit.
    @Override
    public IGenerateApplicationTransaction createRulesets() {
        // The two booleans after the queue are doCommit and doObjSave, passed straight to
        // saveObjects.
        return create("pyNewAppRulesets", queues.getRulesets(), true, false);
    }

    @Override
    public IGenerateApplicationTransaction createRulesetVersions() {
        return create("pyNewAppRulesetVersions", queues.getRulesetVersions(), true, false);
    }

    @Override
    public IGenerateApplicationTransaction createClasses() {
        return create("pyNewAppClasses", queues.getClasses(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createClassGroups() {
        return create("pyNewAppClassGroup", queues.getClassGroups(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createWorkTypeClasses() {
        return create("pyNewAppWorkType", queues.getWorkTypeClasses(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createDatabaseTables() {
        return create("pyNewAppDBTable", queues.getDatabaseTables(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createHistoryClasses() {
        // One milestone covers both passes. Unlike create, a failure here writes no skipping
        // milestone, and when noErrors is already false nothing at all is recorded.
        if (noErrors) {
            trackMilestone("pyNewAppHistoryClasses");
            // The work type classes are post-processed only if the plain classes all succeeded.
            noErrors = genUtils.postProcessObjects(queues.getClasses());
        }
        if (noErrors) {
            noErrors = genUtils.postProcessObjects(queues.getWorkTypeClasses());
        }
        return this;
    }

    @Override
    public IGenerateApplicationTransaction createFlows() {
        return create("pyNewAppFlow", queues.getFlows(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createCaseTypes() {
        return create("pyNewAppCaseType", queues.getCaseTypes(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createOtherObjects() {
        return create("pyNewAppOther", queues.getOtherObjects(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createFrameworkAssets() {
        // Framework assets always use ObjSave.
        return create("pyNewAppFramework", queues.getFrameworkAssets(), false, true);
    }

    @Override
    public IGenerateApplicationTransaction createRelevantRecords() {
        return create("pyNewAppBestBets", queues.getRelevantRecords(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createOrganizations() {
        return create("pyNewAppOrg", queues.getOrganizations(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createDivisions() {
        return create("pyNewAppDiv", queues.getDivisions(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createUnits() {
        return create("pyNewAppUnit", queues.getUnits(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createSkins() {
        return create("pyNewAppSkin", queues.getSkins(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createApplications() {
        return create("pyNewAppApplication", queues.getApplications(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createDataObjects() {
        return create("pyNewAppDataObjects", queues.getDataObjects(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createRoutingTables() {
        return create("pyNewAppRoutingTables", queues.getRoutingTables(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createProducts() {
        return create("pyNewAppProduct", queues.getProducts(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createWorkGroups() {
        return create("pyNewAppWorkGroups", queues.getWorkGroups(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createAccessRoleNames() {
        return create("pyNewAppRoleNames", queues.getAccessRoleNames(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createAccessRoleObjects() {
        // Access role objects always use ObjSave.
        return create("pyNewAppRoleObjects", queues.getAccessRoleObjs(), false, true);
    }

    @Override
    public IGenerateApplicationTransaction createAccessGroups() {
        return create("pyNewAppAG", queues.getAccessgroups(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createPersonas() {
        return create("pyNewAppPersonas", queues.getPersonas(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createChannelLinks() {
        return create("pyNewAppChannelLinks", queues.getChannelLinks(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createWorkBaskets() {
        return create("pyNewAppWorkbasket", queues.getWorkbaskets(), false, false);
    }

    @Override
    public IGenerateApplicationTransaction createUsers() {
        return create("pyNewAppUsers", queues.getUsers(), false, false);
    }

    /**
     * The milestone is recorded before saving, so that error handling and commit logging read its
     * message key prefix from the last milestone entry.
     */
    private IGenerateApplicationTransaction create(String milestone, Queue objects, boolean doCommit, boolean doObjSave) {
        // Every step records a milestone whether or not it runs, so the page shows one entry per
        // call. Once a save returns false the flag stays false, since noErrors is only ever
        // assigned inside blocks that need it true.
        if (noErrors) {
            trackMilestone(milestone);
            noErrors = genUtils.saveObjects(objects, doCommit, doObjSave);
        } else {
            // The skipped entry's prefix is the whole text, so its label is looked up as "Errors
            // encountered - skipping: " plus the milestone plus "-Desc".
            trackMilestone("Errors encountered - skipping: " + milestone);
        }
        return this;
    }

    @Override
    public IGenerateApplicationTransaction doCommit() {
        // A commit is attempted only while no step has failed; its result feeds the same flag, so
        // a failed commit also leads rollBackIfErrors to roll back.
        if (noErrors) {
            noErrors = genUtils.doAttemptCommit();
        }
        return this;
    }

    @Override
    public IGenerateApplicationTransaction updateMarkedRuleSetsToUseABV() {
        // Switch the rulesets marked for it to application-based validation and save them again
        // (not committed here, so their handles go onto the pending list).
        if (noErrors) {
            trackMilestone("pyNewAppUpdateRSToABV");
            // Works on the generation page's .pyRulesetsToCreate list directly, with 1-based
            // indexes, rather than on a Queue; each marked page is updated in place before it is
            // saved.
            ClipboardProperty pyRulesetsToCreate = pyApplicationGenerator.getProperty(".pyRulesetsToCreate");
            for (int i = 1; i <= pyRulesetsToCreate.size(); i++) {
                ClipboardPage pyRulesetToCreate = pyRulesetsToCreate.getPageValue(i);
                if (pyRulesetToCreate.getBoolean(".pyUpdateRSToABV")) {
                    // Stores the flag as the string "true" on the page and leaves the ruleset's
                    // other properties as they are.
                    pyRulesetToCreate.putString(".pyAppBasedValidation", "true");
                    // Saved with neither commit nor ObjSave; the first failed save returns at
                    // once, leaving later marked rulesets unchanged and unsaved.
                    noErrors = genUtils.saveObject(pyRulesetToCreate, false, false);
                    if (!noErrors) {
                        return this;
                    }
                }
            }
        }
        return this;
    }

    @Override
    public IGenerateApplicationTransaction recreateIndexesForObjects() {
        if (noErrors) {
            // Two milestones, each recorded only if the step before it succeeded; a failure in the
            // users pass records no entry for the applications pass.
            trackMilestone("pyNewAppReindexUserAG");
            noErrors = genUtils.postProcessObjects(queues.getUsers());
        }
        if (noErrors) {
            trackMilestone("pyNewAppReindexApps");
            noErrors = genUtils.postProcessObjects(queues.getApplications());
        }
        return this;
    }

    /**
     * Appends a milestone entry holding the committed and pending counts taken before it, its label
     * (the rule message "<prefix>-Desc") and the prefix the error handling reads.
     */
    @Override
    public IGenerateApplicationTransaction trackMilestone(String aMessageKeyPrefix) {
        // The counts are taken before the step saves anything, so each entry shows the committed
        // and pending totals as they stood when the step began; after 3 commits with 2 handles
        // pending, the new entry holds 3 and 2.
        pyApplicationGenerator.putString(PY_MILESTONES_APPEND + ".pxCountOfCommittedRecords",
            String.valueOf(queues.getCommittedItems().size()));
        pyApplicationGenerator.putString(PY_MILESTONES_LAST + ".pxCountOfPendingRecords",
            String.valueOf(queues.getQueuedItems().size()));
        // The key is passed through StringUtils.crossScriptingFilter before the rule message
        // lookup, while the unfiltered prefix is what is stored on the entry.
        String milestoneLabel = pegaAPI.getRuleMessage(StringUtils.crossScriptingFilter(aMessageKeyPrefix + "-Desc"));
        pyApplicationGenerator.putString(PY_MILESTONES_LAST + ".pyLabel", milestoneLabel);
        pyApplicationGenerator.putString(PY_MILESTONES_LAST + ".pyErrorMessageKeyPrefix", aMessageKeyPrefix);
        pyApplicationGenerator.putString(PY_MILESTONES_LAST + ".pyModificationDateTime",
            pegaAPI.getDateTimeUtils().getCurrentTimeStamp());
        genUtils.logMessage("# Milestone: " + aMessageKeyPrefix + "  " + milestoneLabel);
        return this;
    }

    /**
     * If errors were encountered: roll back, delete (or restore) what was committed, and report the
     * worst message on the configuration page unless it already has messages.
     */
    @Override
    public void rollBackIfErrors() {
        if (!noErrors) {
            genUtils.logMessage("--- Performing Rollback");
            genUtils.doRollback();
            genUtils.deleteObjects();
            // The configuration page comes from the new-app transaction, not from the generation
            // page that holds the milestones.
            ClipboardPage appConfigPg = newAppTransaction.getConfigurationPage();
            String worstMsg = pegaAPI.getStepStatus().getWorstMessage();
            // The worst step-status message is copied only when the configuration page has no
            // messages yet and that message is not empty, so a message already on the page is
            // never joined by a second one.
            if (!appConfigPg.hasMessages() && !"".equals(worstMsg)) {
                appConfigPg.addMessage(worstMsg);
            }
        }
    }
}
