/*
 * Answers record management API calls by building input objects from the given pages and the
 * current thread, then handing them to the two injected helpers. chooseBestRuleSet packs the
 * record, the user's ruleset stack, the call flags, the developer preferences and a candidate set
 * sized to that stack into one RecordContainer. It picks a constraints object for that container,
 * steps the TransitionState machine from START until a transition returns null, and then reads the
 * container's final pair. The other methods wrap their inputs the same way and pass them to the
 * helpers' utilities, or to the delete/withdraw helper. Each call makes a new
 * RecordManagementUtils around its own aTools, so nothing built here outlives the call.
 */
package com.lanritec.platform.recordmgmt.recordapi.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.recordmanagement.IRecordAPI;
import com.lanritec.belvarex.priv.recordmanagement.IRulesetVersionPair;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.recordmgmt.internal.utils.IRecordManagementUtils;
import com.lanritec.platform.recordmgmt.internal.utils.RecordManagementUtils;
import com.lanritec.platform.recordmgmt.recordapi.internal.constraints.ConstraintsFactory;
import com.lanritec.platform.recordmgmt.recordapi.internal.constraints.IRecordConstraints;
import com.lanritec.platform.recordmgmt.recordapi.internal.containers.CandidateRulesets;
import com.lanritec.platform.recordmgmt.recordapi.internal.containers.ChooseBestRulesetParameters;
import com.lanritec.platform.recordmgmt.recordapi.internal.containers.DeveloperPreferences;
import com.lanritec.platform.recordmgmt.recordapi.internal.containers.IAPIParameters;
import com.lanritec.platform.recordmgmt.recordapi.internal.containers.ICandidateRulesets;
import com.lanritec.platform.recordmgmt.recordapi.internal.containers.IDeveloperPreferences;
import com.lanritec.platform.recordmgmt.recordapi.internal.containers.IRecordContainer;
import com.lanritec.platform.recordmgmt.recordapi.internal.containers.IRecordInformation;
import com.lanritec.platform.recordmgmt.recordapi.internal.containers.IUserRulesetInfo;
import com.lanritec.platform.recordmgmt.recordapi.internal.containers.RecordContainer;
import com.lanritec.platform.recordmgmt.recordapi.internal.containers.RecordInformation;
import com.lanritec.platform.recordmgmt.recordapi.internal.containers.UserRulesetInfo;
import com.lanritec.platform.recordmgmt.recordapi.internal.transitions.TransitionState;
import com.lanritec.platform.recordmgmt.recordapi.internal.utils.ChooseBestRulesetHelpers;
import com.lanritec.platform.recordmgmt.recordapi.internal.utils.DeleteOrWithdrawRecordHelpers;

import javax.inject.Inject;

/**
 * Internal implementation of the record API.
 *
 */
public class RecordAPI implements IRecordAPI {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    // Helpers that are directly used.
    private final ChooseBestRulesetHelpers cbrHelpers;
    /**
     * Used only by the two deleteOrWithdrawRecord overloads; every other method goes through
     * cbrHelpers.
     */
    private final DeleteOrWithdrawRecordHelpers dowrHelpers;
    
    /**
     * The constructor is private, so outside code cannot create this class with new; the injector
     * supplies both helpers.
     */
    @Inject
    private RecordAPI(ChooseBestRulesetHelpers cbrHelpers, DeleteOrWithdrawRecordHelpers dowrHelpers) {
        super();
        // Both helpers are shared by every call on this instance. chooseBestRuleSet hands
        // cbrHelpers to the constraints factory and also to each transition.
        this.cbrHelpers = cbrHelpers;
        this.dowrHelpers = dowrHelpers;
    }
    
    /* (non-Javadoc)
     * @see com.lanritec.belvarex.priv.recordmanagement.IRecordAPI#chooseBestRuleSet(com.lanritec.belvarex.priv.PegaAPI, com.lanritec.belvarex.pub.clipboard.ClipboardPage, java.lang.String, boolean, boolean, boolean, boolean)
     */
    @Override
    public IRulesetVersionPair chooseBestRuleSet(PegaAPI aTools, ClipboardPage objectPg, String branchID,
            boolean bReturnPegaDashRS, boolean bCheckValidityOfCurrentRS, boolean bypassBestRuleSet,
            boolean bApplyNewRuleset) {
        // Setup the input containers.
        IRecordManagementUtils utils = new RecordManagementUtils(aTools);
        // The constructor takes the five values by position, and four of them are adjacent
        // booleans, so their order here must match the order the constructor expects.
        IAPIParameters apiParams = new ChooseBestRulesetParameters(branchID, bReturnPegaDashRS, bCheckValidityOfCurrentRS, bypassBestRuleSet, bApplyNewRuleset);
        
        // The snapshot page is used with no null check, so it must already exist on the thread
        // before this is called.
        ClipboardPage securitySnapShot = aTools.findPage("pxThread.pxSecuritySnapshot");
        // Holds the user's ruleset list together with the personal ruleset name taken from the
        // same snapshot.
        IUserRulesetInfo rulesetInfo = new UserRulesetInfo(securitySnapShot.getProperty("pxUserRuleSets"), securitySnapShot.getString("pxPersonalRuleSetName"));
        // The candidate set is sized from the number of rulesets in the user's stack, so it is
        // created only after rulesetInfo exists.
        ICandidateRulesets candidateRuleSets = new CandidateRulesets(rulesetInfo.rulesetStackSize());
        
        IRecordInformation recordInfo = new RecordInformation(objectPg, utils);
        // This page's result is also read with no null check; its pyApplication, pyBranch and
        // pyRuleSet values become the developer preferences.
        ClipboardPage devPrefs = aTools.findPage("D_pxGetRecordManagementPreferences");
        // The last argument is always false here, whatever the preference page holds.
        IDeveloperPreferences apiPrefs = new DeveloperPreferences(devPrefs.getString("pyApplication"), devPrefs.getString("pyBranch"), devPrefs.getString("pyRuleSet"), false);
        
        // The final pair is read from this same container once the loop ends. The transitions get
        // no direct reference to it, only specificConstraints, which is built from it on the next
        // line.
        IRecordContainer container = new RecordContainer(recordInfo, rulesetInfo, apiParams, apiPrefs, candidateRuleSets);
        
        // The factory picks constraints to suit this container. The loop then starts at START, and
        // each runTransition returns the next state; only a null return ends the loop.
        IRecordConstraints specificConstraints = ConstraintsFactory.getSpecificRecordConstraints(container, utils, cbrHelpers);
            
        // Run the state machine until no further transition is returned
        for (TransitionState state = TransitionState.START; state != null; state = TransitionState.runTransition(cbrHelpers, specificConstraints, state));
        
        // Return the container's final pair.
        return container.getFinalPair();
    }
    
    /* (non-Javadoc)
     * @see com.lanritec.belvarex.priv.recordmanagement.IRecordAPI#isRuleSetVersionLocked(com.lanritec.belvarex.priv.PegaAPI, java.lang.String, java.lang.String)
     */
    @Override
    public boolean isRuleSetVersionLocked(PegaAPI aTools, String ruleset, String version) {
        // Passes the arguments straight to the helpers' utilities; no containers are built for
        // this check.
        return cbrHelpers.getCbrUtils().isRulesetVersionLocked(aTools, ruleset, version);
    }
    
    /* (non-Javadoc)
     * @see com.lanritec.belvarex.priv.recordmanagement.IRecordAPI#chooseBestRuleSetVersion(com.lanritec.belvarex.priv.PegaAPI, java.lang.String)
     */
    @Override
    public String chooseBestRuleSetVersion(PegaAPI aTools, String ruleset) {
        ClipboardPage securitySnapShot = aTools.findPage("pxThread.pxSecuritySnapshot");
        IUserRulesetInfo rulesetInfo = new UserRulesetInfo(securitySnapShot.getProperty("pxUserRuleSets"), securitySnapShot.getString("pxPersonalRuleSetName"));
        // Passes true as the last flag and keeps only the version from the returned pair,
        // discarding the ruleset part.
        return cbrHelpers.getCbrUtils().chooseBestRuleSetVersion(aTools, rulesetInfo, ruleset, true).getVersion();
    }
    
    /* (non-Javadoc)
     * @see com.lanritec.belvarex.priv.recordmanagement.IRecordAPI#chooseBestBranchRuleSetVersion(com.lanritec.belvarex.priv.PegaAPI, java.lang.String, java.lang.String)
     */
    @Override
    public IRulesetVersionPair chooseBestBranchRuleSetVersion(PegaAPI aTools, String branch, String targetRuleset) {
        IRecordManagementUtils utils = new RecordManagementUtils(aTools);
        // Reads the record from the current step page rather than from an argument, so the caller
        // must set the step page before calling.
        IRecordInformation recordInfo = new RecordInformation(aTools.getStepPage(), utils);
        // Pass in whether or not the step page is a data object
        return cbrHelpers.getCbrUtils().chooseBestBranchRulesetVersion(aTools, recordInfo.getRuleset(), recordInfo.isDataObject(), branch, targetRuleset, true);
    }
    
    /* (non-Javadoc)
     * @see com.lanritec.belvarex.priv.recordmanagement.IRecordAPI#allowsRecordInRuleSet(com.lanritec.belvarex.priv.PegaAPI, java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public boolean allowsRecordInRuleSet(PegaAPI aTools, String objClass, String className, String ruleSet) {
        // Checks a class and an object class by name, without needing a record page.
        return cbrHelpers.getCbrUtils().allowsRecordInRuleSet(aTools, objClass, className, ruleSet);
    }
    
    /* (non-Javadoc)
     * @see com.lanritec.belvarex.priv.recordmanagement.IRecordAPI#allowsRecordInRuleSet(com.lanritec.belvarex.priv.PegaAPI, com.lanritec.belvarex.pub.clipboard.ClipboardPage, java.lang.String, boolean)
     */
    @Override
    public boolean allowsRecordInRuleSet(PegaAPI aTools, ClipboardPage myStepPage, String ruleSet, boolean skipRSRestrictionsCheck) {
        // The overload that takes a page; skipRSRestrictionsCheck is passed through unchanged.
        return cbrHelpers.getCbrUtils().allowsRecordInRuleSet(aTools, myStepPage, ruleSet, skipRSRestrictionsCheck);
    }
    
    /* (non-Javadoc)
     * @see com.lanritec.belvarex.priv.recordmanagement.IRecordAPI#deleteOrWithdrawRecord(com.lanritec.belvarex.priv.PegaAPI, com.lanritec.belvarex.pub.clipboard.ClipboardPage, boolean, boolean, java.lang.String)
     */
    @Override
    public String deleteOrWithdrawRecord(PegaAPI aTools, ClipboardPage myStepPage, boolean commit, boolean writeNow, String historyMemo) {
        // This is deleteOrWithdrawRecord's inputs in ParameterPage form.
        ParameterPage params = new ParameterPage();
        // ParameterPage requires string values.
        params.putString("Commit", Boolean.toString(commit));
        // ParameterPage holds strings, so each boolean becomes "true" or "false".
        params.putString("WriteNow", Boolean.toString(writeNow));
        params.putString("HistoryMemo", historyMemo);
        
        // Both overloads end in the same path, so the parameter names set above must be the ones
        // the ParameterPage overload reads.
        return deleteOrWithdrawRecord(aTools, myStepPage, params);
    }
    
    /* (non-Javadoc)
     * @see com.lanritec.belvarex.priv.recordmanagement.IRecordAPI#deleteOrWithdrawRecord(com.lanritec.belvarex.priv.PegaAPI, com.lanritec.belvarex.pub.clipboard.ClipboardPage, com.lanritec.belvarex.pub.runtime.ParameterPage)
     */
    @Override
    public String deleteOrWithdrawRecord(PegaAPI aTools, ClipboardPage myStepPage, ParameterPage params) {
        IRecordManagementUtils utils = new RecordManagementUtils(aTools);
        IRecordInformation recordInfo = new RecordInformation(myStepPage, utils);
        // The helper gets the record only as a RecordInformation, along with the caller's
        // parameter page.
        return dowrHelpers.deleteOrWithdrawRecord(aTools, recordInfo, params);
    }
}
