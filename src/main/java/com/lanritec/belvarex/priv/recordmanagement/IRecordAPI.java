package com.lanritec.belvarex.priv.recordmanagement;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

/**
 * API for Record Operations.
 *
 */
public interface IRecordAPI {

    /**
     * Finds the most appropriate Ruleset/version for this type of record.
     *
     * @param aTools
     *            PegaAPI Simple type of the PegaSystem Interface
     * @param aPrimaryPage
     *            The clipboard page of the record
     * @param aRuleSet
     *            If not blank, limits the choices to this ruleset
     * @param aCheckLocked
     *            whether locked versions are checked
     * @param aCheckBranch
     *            whether branches are checked
     * @param aCheckInstance
     *            whether the ruleset of the current instance is considered
     * @param aCheckDefault
     *            whether default rulesets are checked
     * @return A structure with a ruleset-version pair
     */
    IRulesetVersionPair chooseBestRuleSet(PegaAPI aTools, ClipboardPage aPrimaryPage, String aRuleSet, boolean aCheckLocked,
            boolean aCheckBranch, boolean aCheckInstance, boolean aCheckDefault);

    /**
     * Can an instance of this class be saved into this ruleset/version combination.
     *
     * @param aTools
     *            PegaAPI Simple type of the PegaSystem Interface
     * @param aObjClass
     *            The name of the class
     * @param aRuleSet
     *            The name of the ruleset
     * @param aVersion
     *            The name of version
     * @return true if the record is allowed in the ruleset/version
     */
    boolean allowsRecordInRuleSet(PegaAPI aTools, String aObjClass, String aRuleSet, String aVersion);

    /**
     * Is the current [Ruleset, Version] locked.
     *
     * @param aTools
     *            PegaAPI Simple type of the PegaSystem Interface
     * @param aRuleSet
     *            The ruleset you checking for lock
     * @param aVersion
     *            The version you checking for lock
     * @return true if the current version is locked.
     */
    boolean isRuleSetVersionLocked(PegaAPI aTools, String aRuleSet, String aVersion);

    /**
     * For the given ruleset/version, specifiy which version in the branch list is the best to use for saving into the branch.
     *
     * @param aTools
     *            PegaAPI Simple type of the PegaSystem Interface
     * @param aRuleSet
     *            The ruleset
     * @param aVersion
     *            The version you want the branch for.
     * @return The branch ruleset/version
     */
    IRulesetVersionPair chooseBestBranchRuleSetVersion(PegaAPI aTools, String aRuleSet, String aVersion);

    /**
     * Determines the best version of the given ruleset to save into.
     *
     * @param aTools
     *            PegaAPI Simple type of the PegaSystem Interface
     * @param aRuleSet
     *            The ruleset for which you looking for a version to store a rule in
     * @return The version of the ruleset to save into
     */
    String chooseBestRuleSetVersion(PegaAPI aTools, String aRuleSet);

    /**
     * Can the record on the primary page be saved into the given ruleset.
     *
     * @param aTools
     *            PegaAPI Simple type of the PegaSystem Interface
     * @param aPrimaryPage
     *            The clipboard page of the record
     * @param aRuleSet
     *            The name of the ruleset
     * @param aCheckLocked
     *            whether locked versions are checked
     * @return true if the record is allowed in the ruleset
     */
    boolean allowsRecordInRuleSet(PegaAPI aTools, ClipboardPage aPrimaryPage, String aRuleSet, boolean aCheckLocked);

    /**
     * Deletes or withdraws a record.
     *
     * @param aTools
     *            PegaAPI Simple type of the PegaSystem Interface
     * @param aPrimaryPage
     *            The page of the record to delete or withdraw
     * @param aOrgDelete
     *            If true, always delete the rule
     * @param aDelete
     *            whether delete is allowed instead of withdraw
     * @param aWithdrawReason
     *            reason for rule withdrawal
     * @return Returns pass if success, or error messages in a string.
     */
    String deleteOrWithdrawRecord(PegaAPI aTools, ClipboardPage aPrimaryPage, boolean aOrgDelete, boolean aDelete,
            String aWithdrawReason);

    /**
     * Deletes or withdraws a record.
     *
     * @param aTools
     *            PegaAPI Simple type of the PegaSystem Interface
     * @param aPrimaryPage
     *            The page of the record to delete or withdraw
     * @param aOrgParams
     *            The original params when the method called from the step
     * @return Returns pass if success, or error messages in a string.
     */
    String deleteOrWithdrawRecord(PegaAPI aTools, ClipboardPage aPrimaryPage, ParameterPage aOrgParams);

}
