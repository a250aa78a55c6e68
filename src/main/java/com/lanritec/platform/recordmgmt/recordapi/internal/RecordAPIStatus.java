/*
 * Pairs each outcome of the record API with a numeric status code and a message name. Every error
 * uses code 30 and success uses -1, so the code alone tells success from failure, and the message
 * name tells the errors apart.
 */
package com.lanritec.platform.recordmgmt.recordapi.internal;

/**
 * Status considerations for the RecordAPI
 *
 */
public enum RecordAPIStatus {
    // The error statuses all have the same code
    // so the order/categorization doesn't matter.
    CANNOT_HAVE_INSTANCES       (30, "pyRecordAPI-CannotHaveInstances"),
    CANNOT_USE_SPECIFIED        (30, "pyRecordAPI-CannotUseSpecifiedRs"),
    NO_RULESETVERSION_FOUND     (30, "pyRecordAPI-NoRuleSetVersionFound"),
    NON_VERSIONED_DIFFERENT     (30, "pyRecordAPI-NonVersionedDifferentRuleSet"),
    RECORD_CLASS_REQUIRED       (30, "pyRecordAPI-RecordClassRequired"),
    CLASS_DOES_NOT_EXIST        (30, "pyRecordAPI-ClassDNE"),
    CLASS_RULESET_RESTRICTIONS  (30, "pyRecordAPI-ClassHasRulesetRestrictions"),
    RULESET_LOCKED              (30, "pzRecordRuleSetLocked"),
    RULESET_NOT_CANDIDATE       (30, "pyRecordAPI-RulesetNotInCandidates"),
    RULESET_DOES_NOT_EXIST      (30, "pyRecordAPI-RulesetDoesNotExist"),
    RULESET_CANNOT_CHANGE       (30, "pyRecordAPI-RulesetCannotBeChanged"),
    DEV_PREFERENCES_INVALID     (30, "pyRecordAPI-InvalidPreferences"),
    RULESET_PREF_NOT_ALLOWED    (30, "pyRecordAPI-PrefRulesetNotAllowed"),
    RULESET_PREF_NOT_VALID      (30, "pyRecordAPI-PrefRulesetNotValid"),
    APP_PREF_NOT_VALID          (30, "pyRecordAPI-AppPrefIsNotValid"),
    APP_PREF_INVALID_RULESETS   (30, "pyRecordAPI-NoValidRulesetsInAppPref"),
    BRANCH_RULESET_DIFFERENT    (30, "pyRecordAPI-BranchProvidedDifferentFromCurrent"),
    BRANCH_LOCKED               (30, "pyRecordAPI-BranchRulesetLocked"),
    BRANCH_COULDNT_BE_CREATED   (30, "pyRecordAPI-BranchRulesetNotCreated"),
    BRANCH_RS_NOT_CANDIDATE     (30, "pyRecordAPI-BranchRulesetNotCandidate"),
    BLANK_BRANCH_RS             (30, "pyRecordAPI-BranchRulesetBlank"),
    BLANK_BRANCH_ID             (30, "pyRecordAPI-BranchIdBlank"),
    BRANCH_EXCEPTION            (30, "pyRecordAPI-BranchException"),
    
    /**
     * The only constant whose code is not 30. It must stay distinct, or callers could no longer
     * spot success by its code.
     */
    GOOD                        (-1,"pyRecordAPI-RuleSetVersionFoundOk");
    
    /**
     * The enum is used only through its constants, and the two values are fixed when each constant
     * is created.
     */
    private RecordAPIStatus(int status, String message)  {
        this.status = status;
        this.message = message;
    }
    
    private final int status;
    private final String message;
    /**
     * Gives 30 for every error and -1 for GOOD.
     */
    public int getStatus() { return status; }
    /**
     * Gives the fixed message name for the outcome, one per constant.
     */
    public String getMessage() { return message; }
}
