package com.lanritec.belvarex.priv.ui.gadgets.eventsfeed;

import com.lanritec.belvarex.priv.DeclarativePageUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class EventsFeedConfig {
    public static final String COPYRIGHT = "Copyright (c) 2016  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: EventsFeedConfig.java 0 2019-10-10 14:59:51Z - $");
    private static final LogHelper oLog = new LogHelper(EventsFeedConfig.class);
    public final static EventsFeedConfig INSTANCE = new EventsFeedConfig();

    // Values of ".pyAllEventsIncluded"
    protected final String INCLUDE_ALL = "true";
    protected final String SPECIFY = "false";

    protected EventsFeedConfig() {
    }
    
    
    // Validate the given page's property '.pySourceName', which 
    // takes as value the Datapage Name for which the parameters 
    // will be retrieved
    public void validateDataPageIsValid(PublicAPI tools, ClipboardPage source) {

        // Messages from an earlier check are cleared first, because the parameters are only
        // refreshed when the page ends up with no messages at all.
        source.clearMessages();

        String name = source.getString(".pySourceName");

        // First check a case really easy to verify...
        if (name.isEmpty()) {
            // A blank name gets a message and no rule lookup is done.
            source.getProperty(".pySourceName").addMessage("CannotBeBlank");
        } else { // It is not blank, check for real if an associated Rule is found...
            try {
                HashStringMap keys = new HashStringMap();
                keys.putString("pxObjClass", "Rule-Declare-Pages"); //Datapage rules can be a rule-declare-pages 
                keys.putString("pyPageName", name);
                RulesetContext rulesetContext = tools.getDatabase().getRulesetContext(source);
                
				// see if there is a rules for this data page
                if (rulesetContext.findHandle(keys) == null) {
                    // The message key and the name are joined by a tab, so the name travels with
                    // the message.
                    source.getProperty(".pySourceName").addMessage("Validate-InvalidForPreReq\t" + name);
                }
            } catch (DatabaseException e) {
                source.getProperty(".pySourceName").addMessage(e.getMessage());
                // The database message is added to the property before rethrowing, but the
                // exception still leaves this method, so the parameter refresh below is skipped.
                throw new PRRuntimeException(e);
            }
        }
        
		// Fill the parameters of the data page instance by calling activity "pzGetDataPageParams"
        if (!source.hasMessages()) { //We only call logic to retrieve the parameters if we have no messages (parameters page name is valid) 
            setParametersForDataPageSource(tools, source);
        }
    }

    
    private void setParametersForDataPageSource(PublicAPI tools, ClipboardPage source) {
        HashStringMap hsm = new HashStringMap();
        hsm.putString("pxObjClass", "Rule-Obj-Activity");
        hsm.putString("pyActivityName", "pzGetDataPageParams");
        hsm.putString("pyClassName", "Embed-Control-Mode-ListDefinition-DataPage");
        ParameterPage pgParam = new ParameterPage();
        // The activity fills the parameters on the source page; the empty parameter page passes no
        // inputs.
        tools.doActivity(hsm, source, pgParam);
        
        // Set the Visible flag
        updateDataSourceParameterVisibility(source.getParentPage());
    }
    
    
    /**
     * The parameters that the feed computes itself (event types and the time window) are hidden
     * unless runtime configuration is on.
     */
    private final Set<String> HANDLED_PAGE_PARAMS = Collections.unmodifiableSet(
        new HashSet<String>(Arrays.asList (
            new String[] {"eventTypes", "startTime", "endTime" }
        )));
    
    
    private boolean isConfigurableParameter(ClipboardPage parameterPage) {
        // If the parameter is one of the 'handled' for the events feed, it is NOT configurable
        return ! HANDLED_PAGE_PARAMS.contains(parameterPage.getString(".pyName"));
    }
    
    
    // Set the visibility of each individual parameter, depending on the state of the data page.
    public void updateDataSourceParameterVisibility(ClipboardPage feed) {
        // Indicates whether we are using runtime configuration. 
        boolean isUsingRuntimeConfig = feed.getBoolean(".pyIsUsingRuntimeConfig"); 
        
        // The datapage params are inside the property .pyDataPage.pyDataPageParams
        Iterator<ClipboardProperty> parameterIter = feed.getPage(".pyDataPage").getProperty(".pyDataPageParams")
                .iterator();
        while (parameterIter.hasNext()) {
            ClipboardPage parameterPage = parameterIter.next().getPageValue() ;
            // With runtime configuration every parameter is shown; otherwise only those the feed
            // does not set itself.
            boolean isVisible = isUsingRuntimeConfig || isConfigurableParameter(parameterPage);
            parameterPage.putString(".pyIsVisible", Boolean.toString(isVisible));
        }
    }


    // Returns true if we have any parameters we can configure
    public boolean hasParametersToConfigure(PublicAPI tools) {
        ClipboardPage listDefinitionPage = tools.getStepPage();
        // If there is an error during configuration of pySourceName then
        // there are no parameters to configure
        return listDefinitionPage.getProperty(".pySourceName").getMessageCount() == 0 &&
                listDefinitionPage.getProperty(".pyDataPageParams").size() > 0;
    }
    
    
    public void flowActionPreProcess(PublicAPI tools, ClipboardPage feed) {
        ClipboardPage source = feed.getPage(".pyDataPage");
        // A fresh unique time value is stored on each call so the feed hash changes every time the
        // flow action opens.
        String lv_randomValue = "" + tools.getDateTimeUtils().currentTimeUnique();
        feed.putString(".pzFeedHash", lv_randomValue);
        if (!feed.containsKey(".pyAutoFeedSize")) {
            feed.putString(".pyAutoFeedSize", "true");
        }
        if (!feed.containsKey(".pyDateRange")) {
            feed.putString(".pyDateRange", "last6months");
        }
        // Only a page without a source name gets the default events data page and its parameters;
        // an existing choice is kept.
        if (!source.containsKey(".pySourceName")) {
            source.putString(".pySourceName", "D_pxEvents");
            setParametersForDataPageSource(tools, source);
        }
        // Event types are synchronized before the visibility pass so both work on the current
        // lists.
        updateEventsListPreProcess(tools, feed);
        // Update the pyIsVisible value in the underlying datapage properties     
        updateVisibleFlagsForParameters(feed);
    }

    
    // Make sure the parameter pages have a pyIsVisible value.
    // If missing, add it with value == true.
    private void updateVisibleFlagsForParameters(ClipboardPage feed) {
        ClipboardProperty params = feed.getPage(".pyDataPage").getProperty(".pyDataPageParams");
        Iterator<ClipboardProperty> i = params.iterator();
        while (i.hasNext()) {
            ClipboardPage page = i.next().getPageValue();
            // Existing visibility values are left alone; only missing ones default to visible.
            if (! page.containsKey(".pyIsVisible")) {
                page.putString(".pyIsVisible", "true");
            }
        }
    }

    
    private void updateEventsListPreProcess(PublicAPI tools, ClipboardPage feed) {
        
        if (!feed.containsKey(".pyAllEventsIncluded")) {
            feed.putString(".pyAllEventsIncluded", INCLUDE_ALL);
        }
        
        // Synchronize the pxEventsTypes page with the values displayed in the Events Feed
        DeclarativePageUtils declarativePageUtils = ((PegaAPI)tools).getDeclarativePageUtils();
        // The cached data page instance is removed so the next lookup reloads the current event
        // types.
        declarativePageUtils.deleteDeclarativePageInstance("D_pxEventTypes", null);
        ClipboardPage eventTypesDataPage = tools.findPage("D_pxEventTypes");
        
        // Populate a temporary map with the event types information
        Map<String, String> eventTypes = new LinkedHashMap<String, String>(eventTypesDataPage.size());
        Iterator<ClipboardProperty> eventTypesIter = eventTypesDataPage.getProperty(".pxResults").iterator();
        while (eventTypesIter.hasNext()) {
            ClipboardPage eventTypePage = eventTypesIter.next().getPageValue();
            eventTypes.put(eventTypePage.getString(".pxInsName"), eventTypePage.getString(".pyLabel"));
        }
        
        // Filter entries whose type no longer exists are removed; the ones still present are taken
        // out of the map, so the map ends up holding only new types.
        ClipboardProperty eventsFilter = feed.getProperty(".pyEventsFilter");
        Iterator<ClipboardProperty> eventsFilterIter = eventsFilter.iterator();
        while (eventsFilterIter.hasNext()) {
            ClipboardProperty thisEventFilter = eventsFilterIter.next();
            ClipboardPage eventsFilterPage = thisEventFilter.getPageValue();
            String identifier = eventsFilterPage.getString(".pyName");
            if (! eventTypes.containsKey(identifier)) {
                // In case that in the temp eventTypes it doesn't contain identifer, it means that the existing item's identifer is no longer used in the eventTypes
                // So the existing item can be removed from .pyEventsFilter
                thisEventFilter.removeFromClipboard();
            } else {
                // In case that in the temp eventTypes contains the identifer, the item will no longer need handle in the eventTypes(since the item already exists in .pyEventsFilter)
                // So the item has been handled, can be removed from the eventTypes
                eventTypes.remove(identifier);
            }
        }
        for (Map.Entry<String, String> eventType : eventTypes.entrySet()) {
            // Append the new detected event types to pyEventsFilter
            ClipboardPage temp = eventsFilter.getPageValue(-1);
            temp.putString(".pyDescription", eventType.getValue());
            temp.putString(".pyName", eventType.getKey());
            // Newly found types start unchecked.
            temp.putString(".pyValue", "false");
        }
        
        // sort the pyEventsFilter by pyName to keep the ascending order
        if (!((PegaAPI) tools).sortPageList(eventsFilter, new String[] { ".pyName" }, new boolean[] { true },
					new String[] { "" })) {
            oLog.error("Failed to sort the events list for pxEventsFeed");
        }
    }
    
    
    
    public void populateIncludeAllList(PublicAPI tools, ClipboardProperty clipboardProperty) {
        // One scratch page is reused for both options; each add is expected to store the values
        // present at that moment, and the scratch page is removed afterward.
        ClipboardPage clipboardPage = tools.createPage("@baseclass", "");

        // The True value (Include All) goes first
        clipboardPage.putString(".pyLabel", "Include all");
        clipboardPage.putString(".pyFieldValue", INCLUDE_ALL);
        clipboardProperty.add(clipboardPage);
        
        clipboardPage.putString(".pyLabel", "Specify");
        clipboardPage.putString(".pyFieldValue", SPECIFY);
        clipboardProperty.add(clipboardPage);
        
        clipboardPage.removeFromClipboard();
    }

    
    /**
     * Changing to Specify clears every checkbox; changing to Include all leaves the checkboxes as
     * they are.
     */
    public void specifyEventTypesOnChange(ClipboardPage feed) {
        if (feed == null) {
            return;
        }
          
        String allIncluded = feed.getString(".pyAllEventsIncluded");
        if (SPECIFY.equals(allIncluded)) {
            changeToSpecify(feed);
        }

    }

    
    private void changeToSpecify(ClipboardPage feed) {
        ClipboardProperty eventsFilter = feed.getProperty(".pyEventsFilter");
        Iterator<ClipboardProperty> i = eventsFilter.iterator();
        while (i.hasNext()) {
            ClipboardProperty tuple = i.next();
            tuple.getPageValue().putString(".pyValue", "false");
        }
    }


    public void populateDateRangeDropdown(PublicAPI tools, ClipboardProperty resultList) {

        // Array that will hold all needed information to populate the Drop Down.
        // Each element is itself an array containing two strings:
        // A unique identifier for the element and a display value.
        String[][] dateRangeLabels = new String[][]{{"norange", "All time"},
                {"last1days", "Last day"},
                {"last7days", "Last 7 days"},
                {"last2weeks", "Last 2 weeks"},
                {"last1months", "Last month"},
                {"last3months", "Last 3 months"},
                {"last6months", "Last 6 months"},
                {"last1years", "Last year"},
                {"last2years", "Last 2 years"},
                {"last5years", "Last 5 years"}
        };

        for (int i = 0; i < dateRangeLabels.length; i++) {
            // Clipboard page lists are 1-based, hence i + 1.
            ClipboardPage resultPage = resultList.getPageValue(i + 1);
            resultPage.putString(".pyFieldValue", dateRangeLabels[i][0]);
            resultPage.putString(".pyLabel", dateRangeLabels[i][1]);
        }

    }

    
    public void populateFeedSizeRadioGroup(PublicAPI tools, ClipboardProperty resultList) {

        // Page lists are 1-based: entry 1 is Auto, entry 2 is Custom.
        ClipboardPage resultPage = resultList.getPageValue(1);
        resultPage.putString(".pyFieldValue", "true");
        resultPage.putString(".pyLabel", "Auto");
        
        resultPage = resultList.getPageValue(2);
        resultPage.putString(".pyFieldValue", "false");
        resultPage.putString(".pyLabel", "Custom");

    }

}
