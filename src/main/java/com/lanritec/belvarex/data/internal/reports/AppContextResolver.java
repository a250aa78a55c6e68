package com.lanritec.belvarex.data.internal.reports;

import com.lanritec.belvarex.data.internal.reports.utility.RDClipboardUtils;
import com.lanritec.belvarex.data.internal.reports.utility.RDValidationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This resolver is used to filter on app context.<br>
 * It updates the clipboard with specified application info and related parameters which is used 
 * for filtering application specific rules.
 */

public class AppContextResolver extends Resolver
{
    private static final String VERSION = ModuleVersion.register("$Id: AppContextResolver.java 163643 2015-11-17 08:20:01Z DevAuthor $");
    private static final LogHelper oLog = new LogHelper(AppContextResolver.class);
    private ClipboardPage primaryPage;
    private PRThread thread;
    
    /**
     * Keeps the primary page and thread of the given context, so an instance belongs to one
     * execution and should not be shared across queries.
     */
    private AppContextResolver(Context context)
    {
        primaryPage = context.getPrimaryPage();
        thread = context.getThread();
    }

    /**
     * @param context context of the current execution/query
     */
    
    public static AppContextResolver getInstance(Context context) 
    {
        return new AppContextResolver(context);
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.data.internal.reports.Resolver#isValidPreConditions(com.lanritec.belvarex.pub.clipboard.ClipboardPage, com.lanritec.belvarex.pub.runtime.ParameterPage)
     */
    @Override
    protected boolean isValidPreConditions(ClipboardPage stepPage, ParameterPage paramPage) throws SkipProcessingException 
    {
        // Only the exact text "true", in any letter case, turns app context filtering on; a
        // missing or blank flag makes this resolver do nothing.
        return "true".equalsIgnoreCase(stepPage.getString(".pyFilterOnApplicationContext"));
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.data.internal.reports.Resolver#isValidPostConditions(com.lanritec.belvarex.pub.clipboard.ClipboardPage, com.lanritec.belvarex.pub.runtime.ParameterPage)
     */
    @Override
    protected boolean isValidPostConditions(ClipboardPage stepPage, ParameterPage paramPage) throws SkipProcessingException 
    {
        // Any message on the step page, whether raised here or earlier, stops further processing
        // by throwing SkipProcessingException.
        if(stepPage.hasMessages()) 
        {
            throw new SkipProcessingException("AppContextResolver");
        }
        return true;
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.data.internal.reports.Resolver#resolveContent(com.lanritec.belvarex.pub.clipboard.ClipboardPage, com.lanritec.belvarex.pub.runtime.ParameterPage)
     */
    @Override
    protected void resolveContent(ClipboardPage stepPage, ParameterPage paramPage) throws SkipProcessingException
    {
        //App context filtering is not supported for subreports or reports with ranking
        if(!validate(stepPage, paramPage))
            return;
        
        // Runs only when neither the subreport check nor the ranking check failed; a failed check
        // has already put a message on the step page.
        resolveAppContext(stepPage, paramPage);
    }

    /**
     * Validates whether resolveAppContext is called for an invalid subreport or ranking. <br>
     * Raises an error message if resolveAppContext is called by such a report.
     * @param stepPage the step page
     * @param paramPage the parameter page
     */
    private boolean validate(ClipboardPage stepPage, ParameterPage paramPage)
    {
        String message;
        // Subreports are rejected before ranking, so a ranked subreport reports only the subreport
        // message.
        if(stepPage.getBoolean(".pyIsSubReport"))
        {
            message = thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzAppCtxSubReportNotValid");
            stepPage.addMessage(message);
            oLog.error("Exception in pzResolveAppContext: " + message);
            return false;
        }
        
        if(stepPage.getBoolean(".pyReportContainsRank"))
        {
            message = thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzAppCtxRankingNotValid");
            stepPage.addMessage(message);
            oLog.error("Exception in pzResolveAppContext: " + message);
            return false;
        }
        
        return true;
    }

    /**
     * Resolves the AppContext parameters and filters as needed. <br>
     * It updates the clipboard with specified application info and related parameters which is used
     * for filtering application specific rules. <br>
     * Below are the application info parameters. <br>
     * 1) pyApplicationName -> Application name<br> 
     * 2) pyApplicationVersion -> Application version<br> 
     * 3) Mode of application context to filter<br>
     * 4) pyApplicationList -> Loaded Application list separated by comma(only valid if mode is provided as appList)<br>
     * The above info is resolved into the following parameters. <br>
     * 1) pzApplicationHash <br>
     * 2) pzRulesetIndexPrefix <br>
     * 3) pzAppRulesetPrefix <br>
     * 4) pzAppChainPrefix <br>
     *
     * Also, it stores the included application list in property pzApplicationList.
     * It also raises an error if any of the following conditions are violated.
     * 1) Atleast one application info parameter is missing to resolve the app context
     * 2) Provided application is not a part of application stack
     * 3) Provided application mode is invalid
     * 
     * @param stepPage the step page
     * @param paramPage the parameter page
     */
    private void resolveAppContext(ClipboardPage stepPage, ParameterPage paramPage) 
    {
        String message;
        String applicationName = stepPage.getString(".pyAppContextInfo.pyApplicationName");
        String applicationVersion = stepPage.getString(".pyAppContextInfo.pyApplicationVersion");
        String applicationContextMode = stepPage.getString(".pyAppContextInfo.pyApplicationContextMode");
        String includeListApps = stepPage.getString(".pyAppContextInfo.pyApplicationList");
        oLog.debug("AppName before resolving : "+applicationName);
        oLog.debug("AppVersion before resolving :"+applicationVersion);
        
        ClipboardPage contentPage = RDClipboardUtils.getContentPage(stepPage, thread);
        // The next prepared value added lands at this size plus one, so placeholders are numbered
        // from here with a pre-increment. Example: with 3 existing values, the hash becomes
        // pyPreparedValues(4).
        int conditionIndex = contentPage.getProperty(".pyPreparedValues").size();
        
        // User might have specified a parameter reference for application name, version and the
        // included application list fields. These parameters can be declared either due to the instance 
        // based filter on application name, version or the APP_CONTEXT filter on application list
        if(applicationName.toLowerCase().startsWith("param."))
        {
            applicationName = RDClipboardUtils.resolveParameterReference(applicationName, primaryPage, paramPage);
        }
        
        if(applicationVersion.toLowerCase().startsWith("param."))
        {
            applicationVersion = RDClipboardUtils.resolveParameterReference(applicationVersion, primaryPage, paramPage);
        }
        
        if(includeListApps.toLowerCase().startsWith("param."))
        {
            includeListApps = RDClipboardUtils.resolveParameterReference(includeListApps, primaryPage, paramPage);
        }
        
        
        //do one more level of resolving on application name.
        //this can happen in the case wherein the required application name is nested withing other properties
        //ex: if reportClass.pyParent.pyApplicationName needs to be specified to the filter
        
        int dotIndex = applicationName.indexOf(".");
        
        // Only a dot after the first character marks a property reference; a leading dot or no dot
        // leaves the name unchanged.
        if(dotIndex > 0)
        {   
            // There may be a case wherein the specified applicationName value corresponds to a sysytem pattern.
            // Consider that a report is enabled to run against a broader class with a system pattern such as 
            // [Conditional_Event].pyLabel. If a filter is made against applicationName, even though the specified
            // value matches that of a system pattern , there can be a case wherein the value begins with param.
            // Ex: param.pxClass. To avoid the change in behaviour for such use cases, resolve the applicationName
            // to the its original value only when the value before the dot in the application name pattern does not 
            // match with that of a system pattern. 
            String resolvedApplicationName="";
            
            resolvedApplicationName = RDClipboardUtils.resolvePropertyReference(applicationName, primaryPage, thread);
            // A blank resolution normally falls back to the typed text. It is kept blank when the
            // part before the first dot is a known class prefix, because that prefix has already
            // been mapped.
            if(StringUtils.isBlank(resolvedApplicationName))
            {
                // If the value before the first dot of applicationName matches with the system pattern and would have
                // already reverse mapped to the class Name, DoNot reset the resolvedApplicationName to the original value.
                // Doing so, may remove the dot and splits the application name pattern specified for filters.
				if (StringUtils.isBlank(RDClipboardUtils.getClassNameForPrefix(applicationName.substring(0, dotIndex),
						primaryPage))) {
					resolvedApplicationName = applicationName;
				}
            }

            //remove quotes if present.
            //quotes should not be passed to query as it treats it & produces incorrect output. 
            applicationName = resolvedApplicationName.replace("\"", "");
        }
        
        // Accepts two or three two-digit groups from 01 to 99 joined by dots, such as "01.02" or
        // "07.10.25". "1.2" or "00.01" fail and are tried as property references instead.
        String appVersionPattern = "^((0[1-9]|[1-9]\\d)\\.){1,2}(0[1-9]|[1-9]\\d)$";
        Pattern pattern = Pattern.compile(appVersionPattern); 
        Matcher matcher = pattern.matcher(applicationVersion);
        if(!matcher.matches())
        {
            //resolve the specified application version to its original value.
            dotIndex = applicationVersion.indexOf(".");

            // A value that fails the pattern and has no dot after its first character is kept
            // exactly as written.
            if(dotIndex > 0)
                applicationVersion = RDClipboardUtils.resolvePropertyReference(applicationVersion, primaryPage, thread);
        }
        oLog.debug("ApplicationName after resolving is : "+applicationName);
        oLog.debug("ApplicationVersion after resolving is : "+applicationVersion);
        // Name and version must be given together; only one of them being blank is an error, while
        // both blank falls back to the current application below.
        if(!applicationName.equals("") && applicationVersion.equals(""))
        {
            message = "An application name is specified. Please specify a corresponding application version.";
            stepPage.addMessage(message);
            oLog.error("Exception in pzResolveAppContext: " + message);
            return;
        }
        else if(applicationName.equals("") && !applicationVersion.equals(""))
        {
            message = "An application version is specified. Please specify a corresponding application name.";
            stepPage.addMessage(message);
            oLog.error("Exception in pzResolveAppContext: " + message);
            return;
        }

        // do one more level of resolving for the provided list of applications.
        // this can happen in case if the specified list of application is a pattern
        // such as ReportClass case wherein .pxRefGeo.pyApplicationList needs to be resolved
        // to its original value.

        dotIndex = includeListApps.indexOf(".");

        // Same resolution rule as for the application name: a blank result falls back to the typed
        // list unless the part before the dot is a known class prefix.
        if(dotIndex > 0)
        {
            // There may be a case wherein the specified includeListApps value corresponds to a system pattern.
            // Consider that a report is enabled to run against a broader class with a system pattern such as
            // [Conditional_Event].pyLabel. If a filter is made against applicationList, even though the specified
            // value matches that of a system pattern , there can be a case wherein the value begins with param.
            // Ex: param.pxClass. To avoid the change in behaviour for such use cases, resolve the includeListApps
            // to the its original value only when the value before the dot in the application list pattern does not
            // match with that of a system pattern.
            String resolvedIncludeListApps = "";
            resolvedIncludeListApps = RDClipboardUtils.resolvePropertyReference(includeListApps, primaryPage, thread);
            if(StringUtils.isBlank(resolvedIncludeListApps))
            {
                // Start character of includeListApps would have already been reverse mapped to the actual class Name associated
                // with the prefix if the value before the first dot of includeListApps matches with the system pattern.
                // If such a case has occurred, DoNot reset the resolvedIncludeListApps to the original value.
                // Doing so, may remove the dot and splits the app list pattern specified for filters.
                if (StringUtils.isBlank(RDClipboardUtils.getClassNameForPrefix(includeListApps.substring(0, dotIndex),
                        primaryPage))) {
                    resolvedIncludeListApps = includeListApps;
                }
            }
            includeListApps = resolvedIncludeListApps.replace("\"", "");
        }
                
        //Raise an error in case a loaded app list is specified but mode is not set to App List.
        if(!includeListApps.equals("") && !applicationContextMode.equals("AppList"))
        {
            message = "Please specify the context mode as 'AppList' to filter on the specified list of applications.";
            stepPage.addMessage(message);
            oLog.error("Exception in pzResolveAppContext: " + message);
            return;
        }

        //find out the currently executing application.
        String currentAppName = thread.getPublicAPI().findPage("pxThread").getString(".pxCurrentApplicationName");
        String currentAppVersion = thread.getPublicAPI().findPage("pxThread").getString(".pxCurrentApplicationVersion");
        oLog.debug("CurrentApp details are "+currentAppName +" and "+currentAppVersion);

        //When the application name is not provided, the filter applies to current application along with it rulesets.
        //Also, the filtering is done with respect to the built on applications.
        if(applicationName.equals("") && applicationVersion.equals(""))
        {
            applicationName = currentAppName ;
            applicationVersion = currentAppVersion;
        }

        //If mode is not provided then the default mode is set to App ALL.
        if(applicationContextMode.equals(""))
        {
            // Only the page is updated; the local applicationContextMode stays "", so later
            // branches read the mode back from the page.
            stepPage.putString(".pyAppContextInfo.pyApplicationContextMode","AppAll");
        }
        String applicationHash ="";

        //fetch hash of the application.
        //If the provided application name does not match with the current application, call the system API to resolve the hash.
        //Else use the hash of the top level concrete application from security snapshot.
        if(!(applicationName.equals(currentAppName)) || !(applicationVersion.equals(currentAppVersion)))
        {
            try
            {
                applicationHash = ((PegaAPI) thread.getPublicAPI()).getAppHashForApplication(applicationName, applicationVersion);
                oLog.debug("ApplicationHash from getAppHashForApplication API (else part) is : "+applicationHash);
            }
            catch(InvalidConfigurationException ice)
            {
                // A failed hash lookup becomes a step page message, which makes the post-condition
                // check skip further processing.
                stepPage.addMessage(ice.getMessage());
                oLog.error("Exception in pzResolveAppContext: " + ice.getMessage());
                return;
            }
        }
        else
        {
            //if provided application is same as current application and security snapshot is already cached, return hash of current application.
            applicationHash = thread.getPublicAPI().findPage("pxThread.pxSecuritySnapshot").getString(".pxTopConcreteAppHash") ;
            oLog.debug("ApplicationHash from securitysnapshot is : "+applicationHash);
            //security snapshot is considered as cached when hash is not an empty string or the requester key does not begin with CAC!.
            if(applicationHash.equals("") || applicationHash.startsWith("CAC!"))
            {
                try
                {
                    applicationHash = ((PegaAPI) thread.getPublicAPI()).getAppHashForApplication(applicationName, applicationVersion);
                    oLog.debug("ApplicationHash from getAppHashForApplication API is : "+applicationHash);
                }
                catch(InvalidConfigurationException ice)
                {
                    stepPage.addMessage(ice.getMessage());
                    oLog.error("Exception in pzResolveAppContext: " + ice.getMessage());
                    return;
                }
            }
        }
        
        String reportToDisplay = stepPage.getString("pyReportContentPageName");
        // The hash must be appended right after the size was read, so that it sits at index
        // conditionIndex+1, matching the placeholder below.
        contentPage.getProperty(".pyPreparedValues").add(applicationHash);

        String baseTablePrefix = stepPage.getString(".pyBaseTablePrefix").replace("\"", "");
        String preparedValuesPrefix = "{" + reportToDisplay + ".pyPreparedValues(";
        String preparedValuesSuffix = ")}";
        
        String dbType = stepPage.getString(".pyDatabaseType");
        //Adding the required parameters under pyAppContextInfo which are used in the query to fetch apllication specific rules.
        //hash, ruleset prefix and app rules prefix are used to fetch application specific rulesets and rules.
        //chain prefix and rulese index prefix are used to fetch included ruleset and versions.
        stepPage.putString(".pyAppContextInfo.pyProductName", dbType);
        // Example: with reportToDisplay "R" and index 4, this stores "{R.pyPreparedValues(4)}".
        stepPage.putString(".pyAppContextInfo.pzApplicationHash", preparedValuesPrefix+(++conditionIndex)+preparedValuesSuffix);
        // Every generated prefix is wrapped in double quotes; the base table prefix had its quotes
        // stripped above so they are not doubled.
        stepPage.putString(".pyAppContextInfo.pzAppRulesetPrefix", "\""+baseTablePrefix+"BRP\"");
        stepPage.putString(".pzAppRulesetPrefix", "\""+baseTablePrefix+"ARP\"");
        stepPage.putString(".pyAppContextInfo.pzRulesetIndexPrefix", "\""+baseTablePrefix+"RSI\"");
        stepPage.putString(".pyAppContextInfo.pzAppChainPrefix", "\""+baseTablePrefix+"ACP\"");

        //add personal ruleset of the current user to the query for fetching rules by the left outer join query.
        //left outer join with pyPersonalRulesetNames can only be performed on the user context as the query engine
        //cannot determine the operator name in the joins with the specified ruleset names.
        ClipboardPage requestorPage = thread.getPublicAPI().findPage("pxRequestor");
        if(requestorPage!=null) 
        {
            String personalRuleSetName = thread.getThreadPage().getString(".pxSecuritySnapshot.pxPersonalRuleSetName");
            if(!personalRuleSetName.equals(""))
            {
                // The value is appended and the placeholder uses the next index, keeping both in
                // step.
                contentPage.getProperty(".pyPreparedValues").add(personalRuleSetName);
                stepPage.putString(".pyAppContextInfo.pzPersonalRuleSetName", preparedValuesPrefix+(++conditionIndex)+preparedValuesSuffix);
            }
        }
        
        //resolve the included application list.
        if(!includeListApps.equals(""))
        {
            stepPage.putString(".pyAppContextInfo.pyFilterOnAppChainWithIncList", "true");
            // Entries are split on commas and trimmed, and empty entries stay in the list.
            // Duplicates are removed with a HashSet, so the final order is not the order typed.
            String[] includeList = includeListApps.split(",");
            for(int i=0; i<includeList.length; i++)
            {
                includeList[i] = includeList[i].trim();
            }
            //remove duplicate entries from the specified includeList application names.
            List incList = Arrays.asList(includeList);
            Set uniqueIncList = new HashSet(incList);
            includeList = (String[])uniqueIncList.toArray(new String[uniqueIncList.size()]);
            
            // Each listed application is checked against the chain of the resolved hash; any
            // failure stops processing with a message.
            if(!RDValidationUtils.validateApplicationChain(includeList,applicationHash,thread))
            {
            		String message1 = thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzAppCtxInvalidIncludeList");
            		stepPage.addMessage(message1);
                oLog.debug("ApplicationList in AppResolver is: "+Arrays.toString(includeList));
                oLog.error("Exception in pzResolveAppContext: " + message1);
                return;
            }

            String applicationIncList = "";            
            for(int idx = 0; idx<includeList.length; idx++)
            {
                if(applicationIncList.equals(""))
                {
                    // Builds a parenthesized list of placeholders, one per unique application,
                    // with each value appended at the matching index. Example: two apps starting
                    // after index 5 give "({R.pyPreparedValues(6)},{R.pyPreparedValues(7)})".
                    applicationIncList = "({"+reportToDisplay+".pyPreparedValues("+(++conditionIndex)+")}";
                }
                else
                {
                    applicationIncList +=  ",{"+reportToDisplay+".pyPreparedValues("+(++conditionIndex)+")}";
                }                 
                contentPage.getProperty(".pyPreparedValues").add(includeList[idx]);
            }
            applicationIncList = applicationIncList+")";
            stepPage.putString(".pyAppContextInfo.pzApplicationList", applicationIncList);
        }
        //set the appropriate filters to the resolved mode type.
        else if (applicationContextMode.equals("AppAllMinusPega"))
        {
            stepPage.putString(".pyAppContextInfo.pyFilterOnAppAndAllBuiltOnExcludingBelvaRex", "true");
        }
        else if (stepPage.getString(".pyAppContextInfo.pyApplicationContextMode").equals("AppAll")) 
        {
            stepPage.putString(".pyAppContextInfo.pyFilterOnAppAndAllBuiltOnApps", "true");
        } 
        else if (stepPage.getString(".pyAppContextInfo.pyApplicationContextMode").equals("AppOnly")) 
        {
            stepPage.putString(".pyAppContextInfo.pyFilterOnlyOnApp", "true");
        } 
        else if (stepPage.getString(".pyAppContextInfo.pyApplicationContextMode").equals("AppList")) 
        {
            stepPage.putString(".pyAppContextInfo.pyFilterOnAppChainWithIncList", "true");
        }
        else 
        {
        		String message2 = thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzAppCtxInvalidContextMode");
            stepPage.addMessage(message2);
            oLog.error("Exception in pzResolveAppContext: " + message2);
            return;
        }
    }
}
