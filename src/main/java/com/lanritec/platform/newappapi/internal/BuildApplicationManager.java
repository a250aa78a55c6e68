/*
 * Builds a new application inside the context of the application it is built on. buildApplication
 * gets a fresh transaction and runs the setup and basic-default preparation steps. It stops if the
 * configuration page then holds messages. Otherwise it opens the built-on Rule-Application record
 * and switches the user's rulesets to it through pzSetRuleSets. It then prepares the remaining
 * objects and passes the transaction to GenerateApplicationManager, and a finally block drops the
 * temporary page and restores the ruleset list.
 */
package com.lanritec.platform.newappapi.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.newapplication.IBuildApplicationManager;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.newappapi.internal.generate.GenerateApplicationManager;
import com.lanritec.platform.recordmgmt.internal.utils.IRecordManagementUtils;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuildApplicationManager implements IBuildApplicationManager {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final Logger slf4jLog = LoggerFactory.getLogger(BuildApplicationManager.class);

    private final GenerateApplicationManager generate;
    private final NewApplicationUtils utils;

    @Inject
    public BuildApplicationManager(NewApplicationUtils utils,
        GenerateApplicationManager generate) {
        this.utils = utils;
        this.generate = generate;
    }

    @Override
    public void buildApplication( ParameterPage params ) {
        // One transaction is created per build, and the same instance is passed through every
        // later step.
        INewApplicationTransaction transaction = utils.acquireNewTransaction();
        
        // Any message on the configuration page after these two steps ends the build before the
        // context switch is attempted.
        transaction.getFactory().getSetupGenerator( params ).prepareObject();
        transaction.getFactory().getBasicDefaults( params ).prepareObject();
        /* Our plan of attack. Open the built on application in order to access the buildspace
           of that application. We will need to change the user to have access to the buildspace 
           of the built on application.
           Once changes are complete, restore the original ruleset list
           (even if this submethod happens to fail). If there are any messages,
           return without doing any of this.*/
        if ( transaction.getConfigurationPage().hasMessages() ) {   
            return;
        }  
        
        buildingApplicationInAppropriateContext( transaction, params );
    }
    
    void buildingApplicationInAppropriateContext( INewApplicationTransaction transaction,
        ParameterPage params )  {
        PegaAPI aTools = transaction.getPegaAPI();
        IRecordManagementUtils recordMgmtUtils = transaction.getRecordMgmtUtils();
        ClipboardPage tempApp = null;
        
        try {
            // The record is looked up by built-on name and version. If it is null, the method logs
            // and returns, and the finally does nothing, because the user context was never
            // changed.
            tempApp = recordMgmtUtils.attemptOpenRecord( "Rule-Application", 
                    new String[] { transaction.getBasicDefaults().getBuiltOnApplicationName(),
                    transaction.getBasicDefaults().getBuiltOnApplicationVersion() }, true );  
            if ( tempApp == null ) {
                slf4jLog.error( "Failed to get built on application for switching contexts" ); 
                return;
            }
            changeUserContext( transaction, tempApp.getName() );                   
            buildApplicationInner( transaction, params );
        } finally {
            // The finally runs even when changeUserContext or the build throws. It undoes the
            // switch only when a page was actually opened.
            if ( tempApp != null ) {
                tempApp.removeFromClipboard();
                restoreOriginalRulesetList( aTools );
            }
        } 
    }

    void changeUserContext( INewApplicationTransaction transaction, String appPageName ) {
        // Change user to access this application
        ParameterPage switchParams = transaction.getUtils().getNewParameterPage();
        switchParams.putString( "SelectedApplication", appPageName );
        switchParams.putString( "noFrameworks", "false" );
        // The configuration page is the primary page, and the application page name goes in as
        // SelectedApplication.
        utils.callActivity( transaction.getConfigurationPage(), "pzSetRuleSets", 
            switchParams );  
    }
    
    void restoreOriginalRulesetList( PegaAPI aTools ) {
        try {
            // Any exception is caught and logged, so a failed restore cannot replace an exception
            // already leaving buildingApplicationInAppropriateContext.
            aTools.getThread().getAuthorization().restoreRuleSetList();
        }
        catch ( Exception e ) {
            slf4jLog.error( "Problem in restoreRuleSetList", e );
        }   

    }
        
    void buildApplicationInner( INewApplicationTransaction transaction, ParameterPage params ) {
        boolean exceptionEncountered = false;
        
        try {
            // The objects are prepared in a fixed order, with five values taken from params. An
            // exception at any point skips the rest of the steps, including generation.
            transaction.getFactory().getPrepareApplicationObjects( params.getString( "WorkGroupManager" ),
                params.getString( "TestOpsPassword" ),
                params.getString( "AdminUserId" ), 
                params.getString( "AdminUserName" ),
                params.getString( "AdminUserEmail" ) ).prepareObject();
            transaction.getFactory().getSampleAssets().prepareObject();
            transaction.getFactory().getFrameworkAssets().prepareObject();
            transaction.getFactory().getLinkedAssets().prepareObject();
        
            if ( transaction.didPreparationSucceed() ) {
                generate.createObjects( transaction );
            }
                    
        } catch ( Exception e) {
            // The exception is not rethrown. The flag lets the finally block record the failure as
            // a message on the configuration page.
            exceptionEncountered = true;
        } finally { 
            
            /*
             * If an exception occurred or the step status reports error severity while
             * the configuration page has no messages, add the worst message to the page
             * so that the result of this build operation is reported as a failure.
             */
            PegaAPI aTools = transaction.getPegaAPI();
            ClipboardPage configPage = transaction.getConfigurationPage();
            boolean configPageHasMessages = configPage.hasMessages(); 
            ProcessingStatus stepStatus = aTools.getStepStatus();
            
            // Example: the page has no messages, nothing was thrown and the worst severity is 30,
            // so the worst message is added and pzHandleError runs. If the page already had
            // messages, nothing is added, but pzHandleError still runs.
            if ( ! configPageHasMessages && (exceptionEncountered || stepStatus.getWorstSeverity() == 30) )
            {
                configPage.addMessage( stepStatus.getWorstMessage() );
                configPageHasMessages = true;
            }
            
            if ( configPageHasMessages ) {
                utils.callActivity( configPage, "pzHandleError", params ); 
            }
        }  
    }
}
