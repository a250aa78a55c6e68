/*
 * Runs application generation for a new-application transaction. The no-argument entry point gets
 * a transaction from the injected utilities and passes it to the overload. The overload continues
 * only when the generation page's class is Data-Application-Generation. It then calls the creation
 * steps one after another on the transaction's generation object, commits between groups of steps,
 * and finishes with the rollBackIfErrors step.
 */
package com.lanritec.platform.newappapi.internal.generate;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.newapplication.IGenerateApplicationManager;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.NewApplicationUtils;

import javax.inject.Inject;

public class GenerateApplicationManager implements IGenerateApplicationManager {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final NewApplicationUtils utils;

  @Inject
  GenerateApplicationManager(NewApplicationUtils utils) {
    this.utils = utils;
  }

  /**
   * Create the objects for the New App transaction
   * Will recreate indexes for objects created
   */
  @Override
  public void createObjects() throws Exception {
    final INewApplicationTransaction transaction = utils.acquireNewTransaction();

    createObjects(transaction);
  }

  public void createObjects(INewApplicationTransaction newAppTransaction) throws Exception {
    // If the generation page has any other class, nothing is created or committed.
    if (!"Data-Application-Generation"
        .equals(newAppTransaction.getGenerationPage().getString("pxObjClass"))) {
      return;
    }
    // Each call runs on the object the previous call returned, so changing the order changes which
    // records already exist when a later step runs. The doCommit calls split the work into
    // separate commit batches. The two milestones are tracked just before the final commit and
    // after the indexes are rebuilt.
    newAppTransaction
        .getNewGenerationTransaction()
        .createRulesets()
        .createRulesetVersions()
        .createClasses()
        .createClassGroups()
        .createWorkTypeClasses()
        .doCommit()
        .createDatabaseTables()
        .createHistoryClasses()
        .createFlows()
        .createCaseTypes()
        .createOtherObjects().doCommit()
        .createFrameworkAssets().doCommit()
        .createRelevantRecords().doCommit()
        .createOrganizations()
        .createDivisions()
        .createUnits().doCommit()
        .createSkins()
        .createApplications().doCommit()
        .createDataObjects()
        .createRoutingTables()
        .createProducts()
        .createWorkGroups()
        .createAccessRoleNames().doCommit()
        .createAccessRoleObjects()
        .createAccessGroups().doCommit()
        .createPersonas()
        .createChannelLinks()
        .createWorkBaskets().doCommit()
        .createUsers()
        .updateMarkedRuleSetsToUseABV()
        .trackMilestone("pyNewAppFinalCommit")
        .doCommit()
        .recreateIndexesForObjects()
        .trackMilestone("pyNewAppFinished")
        .rollBackIfErrors();
  }

}
