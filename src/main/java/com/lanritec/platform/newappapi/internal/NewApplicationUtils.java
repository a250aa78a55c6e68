/*
 * Shared helpers for the new-application flow, built on the injected record-management and ruleset
 * utilities. They create transactions along with their per-transaction factories and config
 * wrappers, find the configuration and generation pages from the current step page, and add
 * ruleset and built-on prerequisites. They also wrap library-runtime functions and activities of
 * the PegaAPI tools. The library wrappers catch any exception, log it and return a fallback ("",
 * an empty list, -1 or false), so callers cannot tell a failure from that value alone.
 */
package com.lanritec.platform.newappapi.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.factory.ThreadLocalStringMapFactoryImpl;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.BuildInfo;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.config.AdvancedSettings;
import com.lanritec.platform.newappapi.internal.config.BasicDefaults;
import com.lanritec.platform.newappapi.internal.config.Configuration;
import com.lanritec.platform.newappapi.internal.config.Queues;
import com.lanritec.platform.newappapi.internal.generate.utils.GenerateApplicationUtils;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.ConfigurationSetFactory;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObjectFactory;
import com.lanritec.platform.recordmgmt.internal.utils.IRecordManagementUtils;
import com.lanritec.platform.recordmgmt.internal.utils.RulesetUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewApplicationUtils {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final Logger slf4jLog = LoggerFactory.getLogger(NewApplicationUtils.class);
    
    private final RulesetUtils rsUtils;
    /**
     * Every tools lookup in this class goes through this object.
     */
    private final IRecordManagementUtils recordMgmtUtils;

    /**
     * The constructor fills this set with three portal names. The getter returns this live set,
     * not a copy.
     */
    private final Set<String> workSpacePortals = new HashSet<>();
    
    @Inject
    public NewApplicationUtils( IRecordManagementUtils recordMgmtUtils, RulesetUtils rsUtils ) {
        this.rsUtils = rsUtils;
        this.recordMgmtUtils = recordMgmtUtils;
        workSpacePortals.add("pxAdminStudio");
        workSpacePortals.add("pxExpress");
        workSpacePortals.add("Developer");
    }
    
    public INewApplicationTransaction acquireNewTransaction( ) {
        // Each call returns a new transaction holding this utils instance; nothing is cached.
        return new NewApplicationTransaction( this );
    }
    
    public Set<String> getWorkSpacePortals() {
        return workSpacePortals;
    }
    
    /**
     * Gets the rsUtils value for this NewApplicationUtils.
     * 
     * @return rsUtils
     */
    public RulesetUtils getRulesetUtils() {
        return rsUtils;
    }
    
    public IRecordManagementUtils getRecordMgmtUtils() {
        return recordMgmtUtils;
    }

    public GenerateApplicationUtils getGenerateAppUtils( INewApplicationTransaction transaction ) {
        return new GenerateApplicationUtils( transaction );
    }

    public ParameterPage getNewParameterPage( ) {
        return new ParameterPage();
    }
    
    /**
     * Each protected creator returns a new object per call, so a transaction gets its own factory
     * and wrappers over the pages it passes in.
     */
    protected PrepareObjectFactory getFactory(INewApplicationTransaction transaction) {
        return new PrepareObjectFactory( transaction );
    }
    
    protected ConfigurationSetFactory getConfigurationSetFactory() {
        return new ConfigurationSetFactory();
    }
    
    protected BasicDefaults getBasicDefaults(ClipboardPage configPage) {
        return new BasicDefaults(configPage);
    }
    
    protected AdvancedSettings getAdvancedSettings(ClipboardPage configPage) {
        return new AdvancedSettings(configPage);
    }
    
    protected Queues getQueues(ClipboardPage genPage) {
        return new Queues(genPage);
    }
    
    protected Configuration getConfiguration(ClipboardPage configPage, ClipboardPage genPage) {
        return new Configuration(configPage, genPage);
    }

    /**
     * The page is chosen from the step page's class. A class starting with
     * Data-Application-Configuration (a prefix match) returns the step page itself, and exactly
     * Data-Application-Generation returns its parent page. A missing step page, a missing parent
     * or any other class logs an error and returns a page from createPage instead of null.
     */
    ClipboardPage setConfigurationPage() {
        PegaAPI aTools = recordMgmtUtils.getTools();
        ClipboardPage stepPage = aTools.getStepPage();
        if ( stepPage == null ) { 
            slf4jLog.error("Step page in setConfigurationPage() was null");
            return aTools.createPage("", "");
        }
        String objClass = stepPage.getString( "pxObjClass" );
        if (objClass.startsWith( "Data-Application-Configuration" ) ) {
            return stepPage;
        } else if ( "Data-Application-Generation".equals(objClass) ) {
            ClipboardPage parentPg = stepPage.getParentPage();
            if (parentPg == null) {
                String err = String.format("Parent page for %s was null", stepPage.getName());
                slf4jLog.error(err);
                return aTools.createPage("", "");
            }
            return parentPg;
        } else {
            String err = String.format("Step page %s with class of : %s is not supported for getting configuration page", stepPage.getName(), objClass );
            slf4jLog.error(err);
            return aTools.createPage("", "");
        }
    }

    /**
     * This mirrors setConfigurationPage. A configuration step page yields its embedded
     * .pyApplicationGenerator page, a generation step page yields itself, and the other cases log
     * and fall back to createPage.
     */
    ClipboardPage setGenerationPage() {
        PegaAPI aTools = recordMgmtUtils.getTools();
        ClipboardPage stepPage = aTools.getStepPage();
        if ( stepPage == null ) { 
            slf4jLog.error("Step page in setGenerationPage() was null");
            return aTools.createPage( "", "" );
        }
        String objClass = stepPage.getString( "pxObjClass" );
        if (objClass.startsWith( "Data-Application-Configuration" ) ) {
            return stepPage.getPage(".pyApplicationGenerator");
        } else if ( "Data-Application-Generation".equals(objClass) ) {
            return stepPage;
        } else {
            String err = String.format("Step page %s with class of : %s is not supported for setting generation page", stepPage.getName(), objClass );
            slf4jLog.error(err);
            return aTools.createPage( "", "" );
        }
    }

    public void addRsPreReqIfNotInDependencies( ClipboardPage rsvToAddPreReqTo, String rsName ) {
        ParameterPage params = getNewParameterPage();       
        params.putString( "RuleSet", rsName );
        // The highest version is requested with both flags true, and an empty result falls back to
        // 01-01-01. Example: with no version found, RuleSet=rsName and Version=01-01-01 are passed
        // to pzAddRuleSetPrerequisite.
        String highestRSV = rsUtils.getRuleSetVersion( recordMgmtUtils.getTools(), rsName, true, true );
        String chosenRSV = "".equals( highestRSV ) ? "01-01-01" : highestRSV;
        params.putString( "Version", chosenRSV );
        callActivity( rsvToAddPreReqTo, "pzAddRuleSetPrerequisite", params );
    }  

    public void appendRsPrereq( ClipboardProperty pyReqRsv, String rsPreReqValue, boolean getHighest ) {
        PegaAPI aTools = recordMgmtUtils.getTools();
        // When getHighest is false the lookup is skipped. Example: MyRules gives MyRules:01-01-01,
        // and with true and a found version 01-02-03 it gives MyRules:01-02-03.
        String highestRSV = getHighest ? rsUtils.getRuleSetVersion( aTools, rsPreReqValue, true, true ) : "";
        String chosenRSV = "".equals( highestRSV ) ? "01-01-01" : highestRSV;
        pyReqRsv.getPropertyValue(-1).setValue( rsPreReqValue+":"+chosenRSV ); // Add to the end
    }    

    public void addBuiltOnAppPrerequisites( ClipboardPage configPage, String builtOnAppName, String builtOnAppVersion ) {
        ParameterPage params = getNewParameterPage();       

        params.putString( "BuiltOnApp", builtOnAppName ); 
        params.putString( "BuiltOnVersion", builtOnAppVersion );
        // Only the name and version are passed; the activity does the work against configPage.
        callActivity( configPage, "pzAddBuiltOnAppPrerequisites", params );
    }
    
    public String getHighestApplicationVersion( String appName ) {
        try {
            PegaAPI aTools = recordMgmtUtils.getTools();
            
            return (String) aTools.invokeLibraryRuntime("pega_appdefinition_utilities", 
                "pxGetHighestVersionOfAnApplication--(String)", new Object[]{appName} );
        }
        catch ( Exception e ) {
            slf4jLog.error( "Exception while calling pxGetHighestVersionOfAnApplication", e );
        }
        return "";
    }
    
    /**
     * Non-blank entries are appended with commas. Example: "a,b" with {"c", " ", "d"} gives
     * "a,b,c,d". A null or empty entries array returns the original, or "" when the original is
     * blank.
     */
    public String convertToCommaDelimitedList(String originalList, String[] entries) {
        String newList = StringUtils.isBlank(originalList) ? "" : originalList;
        StringBuilder builder = new StringBuilder(newList);

        if (entries != null && entries.length > 0) {
            if (builder.length() > 0) {
                builder.append(",");
            }

            builder.append(Stream.of(entries).filter(StringUtils::isNotBlank).collect(Collectors.joining(",")));
        }

        return builder.toString();
    }


    public List<ClipboardPage> findInPageList( String lookFor, String lookAt, ClipboardProperty lookIn ) {
        try {
            PegaAPI aTools = recordMgmtUtils.getTools();
            
            // If the call throws, an immutable empty list is returned.
            return (ArrayList<ClipboardPage>) aTools.invokeLibraryRuntime("pega_rules_utilities", 
                "findInPageList--(String,String,ClipboardProperty)", new Object[]{lookFor, lookAt, lookIn} ); 
        }
        catch ( Exception e ) {
            slf4jLog.error( "Exception while calling findInPageList", e );
        }
       return Collections.emptyList();
    }
    
    public int indexInPageList( String lookFor, String lookAt, ClipboardProperty lookIn ) {
        try {
            PegaAPI aTools = recordMgmtUtils.getTools();
            return (Integer) aTools.invokeLibraryRuntime("pega_rules_utilities", 
                    "IndexInPageList--(String,String,ClipboardProperty)", new Object[]{lookFor, lookAt, lookIn} );
        }
        catch ( Exception e ) {
            slf4jLog.error( "Exception while calling IndexInPageList", e );
        }
        return -1;
    }
    
    /**
     * For the input "a:b:c" and the token ':', the four helpers give "a", "b:c", "a:b" and "c". A
     * null input yields "". When the token is absent, the Before variants return the whole input
     * and the After variants return "".
     */
    public String whatComesBeforeFirst( String input , char token ) {
        if ( (input == null) ) {
            return "";     
        }
        int leftMostPos = input.indexOf(token);
        if ( leftMostPos == -1 ) {
            return input;
        }
        return input.substring(0,leftMostPos);   
    }
    
    public String whatComesAfterFirst( String input , char token ) {
        if ( (input == null) ) {
            return "";     
        }
        int leftMostPos = input.indexOf(token);
        if ( leftMostPos == -1 ) {
            return "";
        }
        return input.substring(leftMostPos+1);   
    }
    
    public String whatComesBeforeLast( String input , char token ) {
        if ( (input == null) ) {
            return "";     
        }
        int rightMostPos = input.lastIndexOf(token);
        if ( rightMostPos == -1 ) {
            return input;
        }
        return input.substring(0,rightMostPos);   
    }
    
    public String whatComesAfterLast( String input, char token ) {
        if ( (input == null) ) {
            return "";     
        }
        int rightMostPos = input.lastIndexOf(token);
        if ( rightMostPos == -1 ) {
            return "";
        }
        return input.substring(rightMostPos+1);      
    }
    
    public boolean pageExistsWithClass( String strPageName ) {
        try {
            PegaAPI aTools = recordMgmtUtils.getTools();
            
            // The tools object itself is passed as the second argument, and a thrown exception
            // yields false.
            return (Boolean) aTools.invokeLibraryRuntime("pega_rules_page", "PageExistsWithClass--(String,PublicAPI)", 
                new Object[]{strPageName, aTools} );
        }
        catch ( Exception e ) {
            slf4jLog.error( "Exception while calling PageExistsWithClass", e );
        }
        return false;
    }
    
    /**
     * @param lhValue New work pool name
     * @param classID original class name from the selected application
     * 
     * @return a fully qualified class name adjusted for the new work pool
     */
    public String generateCaseClassname(String lhValue, String classID) {
        // If the library call throws, this returns "" instead of a class name.
        try {
            PegaAPI aTools = recordMgmtUtils.getTools();
            
            return (String) aTools.invokeLibraryRuntime("pega_appdefinition_utilities", 
                "pzGenerateCaseClassname--(String,String)", new Object[]{lhValue, classID} );            
        } catch ( Exception e ) {
            slf4jLog.error( "Exception while calling pzGenerateCaseClassName", e );
        }
        return "";
    }
    
    public void prependToStringListIfUnique( ClipboardProperty myStringList, String myValue) {
        try {
            PegaAPI aTools = recordMgmtUtils.getTools();
            
            // The library result is discarded and failures are only logged, so the caller cannot
            // tell whether the value was added.
            aTools.invokeLibraryRuntime("pega_rules_utilities", "pxPrependToStringListIfUnique--(ClipboardProperty,String)", new Object[]{myStringList, myValue} );            
        } catch ( Exception e ) {
            slf4jLog.error( "Exception while calling pxPrependToStringListIfUnique", e );
        }
    }
    
    public void removePropertiesForSaveAs( ClipboardPage primPage ) {
        // A new, empty parameter page is used, so none of the caller's parameters reach this
        // activity.
        callActivity( primPage, "pzRemovePropertiesForSaveAs", getNewParameterPage() );
    }
    
    public ParameterPage callActivity( ClipboardPage primPage, String activityName, ParameterPage params ) {
        // The key map comes from a thread-local pool, and the finally releases it even if
        // doActivity throws. The params object passed in is returned, not a copy.
        StringMap keys = ThreadLocalStringMapFactoryImpl.getFactory().acquire();
        try {
            keys.putString( "pyActivityName", activityName );
            recordMgmtUtils.getTools().doActivity( keys, primPage, params ); 
        } finally {
            ThreadLocalStringMapFactoryImpl.getFactory().release( keys );
        }
        return params;
    }
    
    public String getCodeSetVersion() {
        String codeSetVersionString = BuildInfo.getCodeSetVersion();
        
        // Strip out the '-'
        return codeSetVersionString.replaceAll( "-", "" );
        
    }
}
