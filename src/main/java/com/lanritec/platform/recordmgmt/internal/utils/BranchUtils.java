/*
 * Checks a branch ruleset request and creates the branch by running an activity under a database
 * transaction name of its own. isBranchRulesetSelectionValid returns a RecordAPIStatus for the
 * first problem it finds, or null when the target ruleset, branch ID and current branch agree.
 * createBranchInTransaction swaps the database's current transaction name for a random one and
 * runs the activity. It rolls back on any failure, puts the caller's transaction name back and
 * returns the version read from the activity's parameter page. The class holds no state besides
 * its logger.
 */
package com.lanritec.platform.recordmgmt.internal.utils;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.recordmgmt.recordapi.internal.RecordAPIStatus;

import java.util.UUID;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BranchUtils {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final Logger slf4jLog = LoggerFactory.getLogger(BranchUtils.class);

    @Inject
    public BranchUtils(){
    }

    /**
     * The target ruleset is checked first, so when it and the branch ID are both blank the result
     * is BLANK_BRANCH_RS.
     */
    public RecordAPIStatus isBranchRulesetSelectionValid(String contextRuleset, String branchID, String targetRuleset){

        /**
         * Verify the target RuleSet and Branch ID are not blank, and that an existing
         * branch in the current RuleSet matches the Branch ID.
         */
        if(StringUtils.isBlank(targetRuleset)){
            return RecordAPIStatus.BLANK_BRANCH_RS;
        }
        else if(StringUtils.isBlank(branchID)){
            return RecordAPIStatus.BLANK_BRANCH_ID;
        }

        //Extract the branch name if the current Ruleset is already a branch
        String currentBranch = "";
        // The search runs on a lowercased copy so that any casing of the marker matches, but the
        // branch name is cut from the original string. For "MyApp_Branch_Dev" the index is 5 and
        // the substring starts at 13, giving "Dev", which matches a branch ID of "dev" because the
        // comparison ignores case.
        int idxOfBranch = contextRuleset.toLowerCase().indexOf("_branch_"); // length of "_branch_" is 8
        if(idxOfBranch != -1){
            currentBranch = contextRuleset.substring(idxOfBranch + 8);
        }
        // A context ruleset without the marker leaves currentBranch empty, so any branch ID is
        // accepted; with the marker, only that branch's own ID passes.
        if(StringUtils.isNotBlank(currentBranch) && !branchID.equalsIgnoreCase(currentBranch)){
            return RecordAPIStatus.BRANCH_RULESET_DIFFERENT;
        }

        // Null means no rule was broken.
        return null;
    }

    public String createBranchInTransaction(PegaAPI aTools, String targetRuleset, String branchID){

        //Create Branch
        PegaDatabase db = (PegaDatabase)aTools.getDatabase();
        // The caller's transaction name is saved so it can be restored once the branch work is
        // done.
        String previousTransactionID = db.getCurrentTransactionName();
        String uniqueTransactionID = UUID.randomUUID().toString(); //Generate a random transaction name.
        db.setCurrentTransaction(uniqueTransactionID);
        boolean throwableCaught = false;
        ParameterPage params = new ParameterPage();

        //Call activity
        try{
            StringMap aKeys = new HashStringMap();
            final String ACTIVITY_NAME = "pxCreateRuleSetBranch";
            final String CLASS_NAME = "@baseclass";

            aKeys.putString("pyActivityName", ACTIVITY_NAME);
            aKeys.putString("pyClassName", CLASS_NAME);
            params.putString("ruleSet", targetRuleset);
            params.putString("BranchID", branchID);
            aTools.doActivity(aKeys, aTools.getStepPage(), params);

        }catch(Exception e){ //Failures lead to a rollback below
            // Any exception from the activity is swallowed here; the flag only decides whether to
            // roll back, so the method still returns normally.
            throwableCaught = true;
        }

        try{
            if(throwableCaught){
                db.rollback();
            }
            // This runs whether or not a rollback happened. A DatabaseException from either call
            // is logged and added as a message on the step page instead of being thrown.
            db.assertTransactionComplete();
        }catch(DatabaseException e){
            slf4jLog.error(e.getMessage());
            aTools.getStepPage().addMessage(e.getMessage());
        }

        // When no transaction was current before, the generated name stays in place.
        if(previousTransactionID != null){
            db.setCurrentTransaction(previousTransactionID);
        }

        //capture created Branch's version.
        String version = params.getString("version");

        // The version comes from the same parameter page that was handed to the activity, so it
        // holds only what the activity wrote there, even after a failure.
        return version;
    }
}
