/*
 * Builds a new application from the current thread's step page, which must be of class
 * Data-Application-Generation. The one shared instance is created when the class loads. It reads
 * the thread and its PegaAPI, checks the page, then drives a NewApplicationTransaction through a
 * fixed chain of create steps with commits between groups.
 */
package com.lanritec.belvarex.priv.newapplication.generate;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;

public class GenerateApplicationUtilsImpl implements GenerateApplicationUtils {

    public static final String COPYRIGHT = "Copyright (c) 2017  Example Corp.";
    public static final String VERSION = "$Id: GenerateApplicationUtilsImpl.java 0 2019-10-10 14:59:47Z - $";
    public static final LogHelper oLog = new LogHelper(GenerateApplicationUtilsImpl.class);

    /**
     * Built in the static initializer and never replaced, so getInstance always returns the same
     * object, and the private constructor blocks any other instances.
     */
    private static final GenerateApplicationUtilsImpl gInstance;

    static {
        gInstance = new GenerateApplicationUtilsImpl();
    }

    private GenerateApplicationUtilsImpl() {
    }

    public static final GenerateApplicationUtilsImpl getInstance() {
        return gInstance;
    }

    @Override
    public void createObjects() {
        // If no thread is bound to the caller, or the thread has no API, the method returns
        // quietly without logging anything.
        PRThread currentThread = ThreadContainer.get();
        if(currentThread == null)
            return;

        PegaAPI pegaAPI = (PegaAPI) currentThread.getPublicAPI();
        if(pegaAPI == null)
            return;
        
        ClipboardPage pyApplicationGenerator = pegaAPI.getStepPage();

        // A missing step page, or one whose .pxObjClass is any other class, is logged as forced
        // info and nothing is created.
        if(pyApplicationGenerator == null || !"Data-Application-Generation".equals(pyApplicationGenerator.getString(".pxObjClass"))) {
            oLog.infoForced("Attempting to generate an application with invalid generation page.");
            return;
        }

        NewApplicationTransaction newApplication = new NewApplicationTransaction(pegaAPI);
        // Order matters here, because each step returns the object on which the next one is
        // called. Rulesets, versions, classes and work types are committed before database tables
        // and flows are built. Organizations come before skins and applications, and access roles
        // before access groups. Users are created last, milestones mark the final commit and the
        // finish, and the chain ends with rollBackIfErrors.
        newApplication.
                createRulesets().
                createRulesetVersions().
                createClasses().
                createClassGroups().
                createWorkTypeClasses().
                doCommit().
                createDatabaseTables().
                createHistoryClasses().
                createFlows().
                createCaseTypes().
                createOtherObjects().
                doCommit().
                createFrameworkAssets().
                doCommit().
                createRelevantRecords().
                doCommit().
                createOrganizations().
                createDivisions().
                createUnits().
                doCommit().
                createSkins().
                createApplications().
                doCommit().
                createProducts().
                createWorkGroups().
                createAccessRoleNames().
                doCommit().
                createAccessRoleObjects().
                createAccessGroups().
                doCommit().
                createWorkBaskets().
                doCommit().
                createUsers().
                updateMarkedRuleSetsToUseABV().
                trackMilestone("pyNewAppFinalCommit").
                doCommit().
                recreateIndexesForObjects().
                trackMilestone("pyNewAppFinished").
                rollBackIfErrors();
    }
}
