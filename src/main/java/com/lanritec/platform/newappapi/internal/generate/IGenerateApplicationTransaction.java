/*
 * Declares a chain of generation steps in which every method except rollBackIfErrors returns an
 * IGenerateApplicationTransaction. A caller can therefore write the create calls, milestone
 * tracking and commit as one chained expression. rollBackIfErrors returns void, so it can only end
 * such a chain.
 */
package com.lanritec.platform.newappapi.internal.generate;

/**
 * The generation step of a new-application transaction: each create call saves one list of the
 * generation page, in the order GenerateApplicationManager chains them. After the first failure the
 * later steps are skipped, and rollBackIfErrors undoes what was saved.
 */
public interface IGenerateApplicationTransaction {
    /**
     * Like every create and update step here, it takes no arguments, so the call gives a step
     * nothing but the instance it runs on.
     */
    public IGenerateApplicationTransaction createRulesets();
    public IGenerateApplicationTransaction createRulesetVersions();
    public IGenerateApplicationTransaction createClasses();
    public IGenerateApplicationTransaction createClassGroups();
    public IGenerateApplicationTransaction createWorkTypeClasses();
    public IGenerateApplicationTransaction createDatabaseTables();
    public IGenerateApplicationTransaction createHistoryClasses();
    public IGenerateApplicationTransaction createFlows();
    public IGenerateApplicationTransaction createCaseTypes();
    public IGenerateApplicationTransaction createOtherObjects();
    public IGenerateApplicationTransaction createFrameworkAssets();
    public IGenerateApplicationTransaction createRelevantRecords();
    public IGenerateApplicationTransaction createOrganizations();
    public IGenerateApplicationTransaction createDivisions();
    public IGenerateApplicationTransaction createUnits();
    public IGenerateApplicationTransaction createSkins();
    public IGenerateApplicationTransaction createApplications();
    public IGenerateApplicationTransaction createDataObjects();
    public IGenerateApplicationTransaction createRoutingTables();
    public IGenerateApplicationTransaction createProducts();
    public IGenerateApplicationTransaction createWorkGroups();
    public IGenerateApplicationTransaction createAccessRoleNames();
    public IGenerateApplicationTransaction createAccessRoleObjects();
    public IGenerateApplicationTransaction createAccessGroups();
    public IGenerateApplicationTransaction createPersonas();
    public IGenerateApplicationTransaction createChannelLinks();
    public IGenerateApplicationTransaction createWorkBaskets();
    public IGenerateApplicationTransaction createUsers();
    public IGenerateApplicationTransaction updateMarkedRuleSetsToUseABV();
    public IGenerateApplicationTransaction recreateIndexesForObjects();
    /**
     * This is the one step with a parameter, a String used as a message key prefix, so the same
     * method can mark several milestones within one chain with different prefixes.
     */
    public IGenerateApplicationTransaction trackMilestone(String aMessageKeyPrefix);
    /**
     * Commit returns the transaction type as well, so more steps, or rollBackIfErrors, can still
     * be chained after it.
     */
    public IGenerateApplicationTransaction doCommit();
    public void rollBackIfErrors();
}
