package com.lanritec.belvarex.priv.desktop.reporting.addhoc;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.DeclarativePageUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Configuration;
import com.lanritec.belvarex.priv.desktop.reporting.utils.SearchPageListWithToggle;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.PRNumberFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReportFilterSelectValue {
    public static final String COPYRIGHT = "Copyright (c) 2016  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: ReportFilterSelectValue.java 0 2019-10-10 14:59:43Z - $");
    
    private static final LogHelper oLog = new LogHelper(ReportFilterSelectValue.class);
    private static final String SINGLE_VALUE_PAGE = "D_pxReport_SelectValuePage";
    private static final String MULTI_VALUE_PAGE = "D_pxReport_SelectValueList";
    /**
     * Insertion order is the order the periods are shown in getTimePeriods, and the order of the
     * search in setSymbolicDateIfValid.
     */
    protected Map<String, List<String>> symbolicDates = new LinkedHashMap<>();
    protected static final String EXACT_DATE = "Exact date";
    protected enum State {
        START_TOKEN,
        IN_QUOTES,
        ESCAPE_QUOTES,
        COMMA_AFTER_QUOTE,
        NO_QUOTES
    }
    
    public static final ReportFilterSelectValue INSTANCE = new ReportFilterSelectValue();
    
    protected ReportFilterSelectValue() {
        // **** Hard coded list of symbolic dates, keyed by time period ****

        symbolicDates.put("Calendar year", Arrays.asList("Previous year", 
                "Current year", 
                "Next year", 
                "Previous 2 years", 
                "Current and previous year", 
                "Current and previous 2 years", 
                "Current and next year"));

        symbolicDates.put("Calendar quarter", Arrays.asList("Previous quarter", 
                "Current quarter", 
                "Next quarter", 
                "Current and next quarter", 
                "Current and previous quarter"));

        symbolicDates.put("Calendar month", Arrays.asList("Previous month", 
                "Current month", 
                "Next month", 
                "Current and previous month", 
                "Current and next month"));

        symbolicDates.put("Calendar week", Arrays.asList("Previous week", 
                "Current week", 
                "Next week"));
                
        symbolicDates.put("Day", Arrays.asList("Yesterday", 
                "Today", 
                "Tomorrow", 
                "Last 7 days", 
                "Last 30 days", 
                "Last 60 days", 
                "Last 90 days", 
                "Last 120 days", 
                "Next 7 days", 
                "Next 30 days", 
                "Next 60 days", 
                "Next 90 days", 
                "Next 120 days"));
        
        // The empty list keeps "Exact date" as a selectable period in getTimePeriods while
        // offering no symbolic values. setDefaultDateFilterValue depends on EXACT_DATE being this
        // key.
        symbolicDates.put(EXACT_DATE, new ArrayList<>());

    }

    /**
     * General handler for displaying the SelectValue sections.  Sets 
     * pySelectValueSectionName and additional properties for specific
     * datatypes.
     */
    public void reportFilterPreprocessing(PublicAPI tools)
    {
        ClipboardPage filterPage = tools.getStepPage();
        String type = filterPage.getString(".pyDataType").toLowerCase();

        switch (type)
        {
        case "datetime":
        case "date":
            setSectionName(filterPage, "pzReport_SelectValueDateTime");
            setSingleFilterValue(tools, filterPage);
            setRelativeDateDropdown(tools, filterPage);
            break;
        case "timeofday":
            setSectionName(filterPage, "pzReport_SelectValueTimeOfDay");
            setSingleFilterValue(tools, filterPage);
            break;
        case "text":
        default:
            setSectionName(filterPage, "pzReport_SelectValueText");
            // This writes the same value setSectionName just set, so removing either line leaves
            // the result unchanged.
            filterPage.putString(".pySelectValueSectionName", "pzReport_SelectValueText");
            // Checkbox state is rebuilt from the stored filter string each time the section opens,
            // so it always reflects .pyFilterValue.
            stringToCheckboxes(filterPage.getString(".pyFilterValue"),
                    getSelectValueListPage(tools, filterPage));
        }
    }
    
    /**
     * Helper function which sets the Time Period dropdown value and keeps the
     * user's filter value if it is valid; otherwise falls back to the "Day" period default.
     */
    protected void setRelativeDateDropdown(PublicAPI tools, ClipboardPage filterPage)
    {
        ClipboardPage singleValuePage = tools.findPage(SINGLE_VALUE_PAGE);  
        String userRelativeDateTime = singleValuePage.getString(".pyFilterValue");
        // The empty check comes first, so an empty value goes straight to the "Day" default
        // without any parsing. Note that setDefaultDateFilterValue reads the period just written
        // here, so that write must come first.
        if(userRelativeDateTime.isEmpty() || !setValidDateValue(tools, userRelativeDateTime))
        {
            singleValuePage.putString(".pyTimePeriod", "Day");
            setDefaultDateFilterValue(tools);
        }
    }
    
    
    /**
     * Helper function which sets the default filter value based on the current Time Period 
     */
    public void setDefaultDateFilterValue(PublicAPI tools)
    {
        ClipboardPage singleValuePage = tools.findPage(SINGLE_VALUE_PAGE);  
        String timePeriod = singleValuePage.getString(".pyTimePeriod");
        String defaultValue = "";
        // "Exact date" maps to an empty list, so it must skip the lookup and default to an empty
        // filter value.
        if (!timePeriod.equals(EXACT_DATE))
        {
            // If not exact date, set default filter value to the second item (the current period) in the corresponding list
            defaultValue = symbolicDates.get(timePeriod).get(1);
        }
        singleValuePage.putString(".pyFilterValue", defaultValue);
    }
    
    /**
     * Helper function for setting section name
     */
    private void setSectionName(ClipboardPage filterPage, String sectionName)
    {
        filterPage.putString(".pySelectValueSectionName", sectionName);
    }
    
    /**
     * Helper function for setting SINGLE_VALUE_PAGE to the filter value
     */
    private void setSingleFilterValue(PublicAPI tools, ClipboardPage filterPage)
    {
        tools.findPage(SINGLE_VALUE_PAGE).putString(".pyFilterValue", filterPage.getString(".pyFilterValue"));
    }
    
    /**
     * Sets .pyTimePeriod and .pyFilterValue properties when user date/time is valid. Return false
     * if neither checks pass.
     */
    private boolean setValidDateValue(PublicAPI tools, String userDateTime)
    {
        // The exact-date parse is tried first. Symbolic matching runs only when no date format
        // accepts the text.
        return setExactDateIfValid(tools, userDateTime) || setSymbolicDateIfValid(tools, userDateTime);
    }
    
    /**
     * Sets .pyTimePeriod to "Exact date" if userDateTime has valid Exact Date format
     */
    private boolean setExactDateIfValid(PublicAPI tools, String userDateTime)
    {
        ClipboardPage singleValuePage = tools.findPage(SINGLE_VALUE_PAGE);      
        ClipboardPage requestorPage = tools.findPage("pxRequestor");
        String localeString = requestorPage.getString(".pxReqLocale");
        String timeZoneString = requestorPage.getString(".pyUseTimeZone");
        // The leading tab appears to be part of how these format names are passed to PRDateFormat.
        // The first format that parses wins. Only .pyTimePeriod is set here, and the typed value
        // stays in .pyFilterValue.
        String[] possibleFormats = {"\tdatetime_default", "\tdate_default", "\tdatetime_4yshort", "\tdate_4yshort"};
        for (String format : possibleFormats)
        {
            if (PRDateFormat.parse(localeString, timeZoneString, format, userDateTime) != null)
            {
                singleValuePage.putString(".pyTimePeriod", EXACT_DATE);
                return true;
            }
        }
        return false;
    }
    
    /**
     * Sets .pyTimePeriod and .pyFilterValue to symbolic date if userDateTime matches a symbolic date,
     * modulo case and spaces.
     */
    private boolean setSymbolicDateIfValid(PublicAPI tools, String userDateTime)
    {
        ClipboardPage singleValuePage = tools.findPage(SINGLE_VALUE_PAGE);
        String normalizedUserDateTime = normalizeSymbolicDateValue(userDateTime);
        for (Map.Entry<String, List<String>> timePeriodEntry : symbolicDates.entrySet())
        {
            for (String symbolicDate : timePeriodEntry.getValue())
            {
                if (normalizeSymbolicDateValue(symbolicDate).equals(normalizedUserDateTime))
                {
                    // The canonical spelling replaces the typed text. "currentweek" is stored as
                    // "Current week" under "Calendar week".
                    singleValuePage.putString(".pyTimePeriod", timePeriodEntry.getKey());
                    singleValuePage.putString(".pyFilterValue", symbolicDate);
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Helper function for comparing equality of two symbolic values. This function lowercases
     * the strings and removes spaces so that these cases are treated as a match:
     *  1. "Current and previous month" vs "current and PREViousMONTH"
     *  2. "Current week" vs "currentweek"
     */
    protected String normalizeSymbolicDateValue(String symbolicDate)
    {
        // Only plain spaces are removed. Tabs and other whitespace still cause a mismatch.
        return symbolicDate.toLowerCase().replace(" ", "");
    }
    
    /**
     * Calls removeSelectValueDataPages to ensure we don't leave the parameter page in the queue.
     */
    public void cancelAction(PublicAPI tools) 
    {
        removeSelectValueDataPages(tools, tools.findPage("TempReportFilter"));
    }
    
    /**
     * Copies the selected value(s) back onto the filter page, depending on the data type,
     * and clears the search string.
     */
    public void reportFilterPostprocessing(PublicAPI tools)
    {
        ClipboardPage filterPage = tools.getStepPage();
        String type = filterPage.getString(".pyDataType").toLowerCase();

        switch (type)
        {
        case "datetime":
        case "date":
        case "timeofday":
            setNewFilterValue(filterPage, 
                              tools.findPage(SINGLE_VALUE_PAGE).getString(".pyFilterValue"));
            break;
        case "text":
        default:
            setNewFilterValue(filterPage, 
                              this.checkboxesToString(getSelectValueListPage(tools, filterPage).getProperty(".pxResults")));
        }
        // The search text is cleared so the next opening starts with an unfiltered list.
        filterPage.putString(".pySelectValueSearch", "");
        tools.putParamValue("ReloadRequired", "false");
    }
    
    protected void setNewFilterValue(ClipboardPage filterPage, String value)
    {
        filterPage.putString(".pyFilterValue", value);
    }
    
    private ParameterPage getSelectValueListParams(ClipboardPage filterPage) {
        ParameterPage params = new ParameterPage();
        params.putString("ReportPage", filterPage.getString(".pyReportPage"));
        params.putString("FilterIndex",filterPage.getString(".pxUIIndex"));
        params.putString("PropertyName",filterPage.getString(".pyFilterName"));
        params.putString("DataType",filterPage.getString(".pyDataType"));
        
        return params;
    }
    
    public ClipboardPage getSelectValueListPage(PublicAPI tools, ClipboardPage filterPage) {
        return tools.findPage(MULTI_VALUE_PAGE, 
                              getSelectValueListParams(filterPage));
        
    }
    
    protected void removeSelectValueDataPages(PublicAPI tools, ClipboardPage filterPage) {
        DeclarativePageUtils declarativePageUtils = ((PegaAPI)tools).getDeclarativePageUtils();
        // The list page is keyed by the same parameters used to load it. Deleting with different
        // parameters would leave the loaded instance in place.
        declarativePageUtils.deleteDeclarativePageInstance(MULTI_VALUE_PAGE, getSelectValueListParams(filterPage));
        declarativePageUtils.deleteDeclarativePageInstance(SINGLE_VALUE_PAGE, null);
    }
    
    /**
     * This function takes a checkbox value list and turns it into a string
     * that can be used to query the database. 
     * 
     * @param resultList
     *        Example: [(pySelected: false, pyName: "sol"), 
     *                  (pySelected: true, pyName: "coup"),
     *                  (pySelected: true, pyName: "say\"hello\"world")]
     * @return A string with correctly escaped quotes and commas
     *         Example: "\"coup\",\"say\\"hello\\"world\""
     */
    public String checkboxesToString(ClipboardProperty resultList)
    {
        //Loop through pxResults and append
        StringBuilder value = new StringBuilder();
        
        Iterator<ClipboardProperty> resultIter = resultList.iterator();
        while (resultIter.hasNext())
        {
            ClipboardPage resultPage = resultIter.next().getPageValue();
            if (resultPage.getBoolean(".pySelected")) {
                // Commas go only between selected entries. If nothing is selected, the result is
                // an empty string.
                if (value.length() > 0)
                {
                    value.append(",");
                }
                value.append("\"");
                //This is escaping the quotes (") and backslashes (\).
                value.append(resultPage.getString(".pyName").replaceAll("([\"\\\\])", "\\\\$1"));
                value.append("\"");
            }
        }
        return value.toString();
    }
    
    /**
     * This function loops over the pxResults on the Select Value Page, 
     * switching the boolean value depending on if the result is contained within the
     * input values string.
     * 
     * This function correctly takes into account quoted/unquoted values and
     * escaped quotes, and uses the tokenizeFilters function to identify & 
     * turn markers for items to be checked into a collection to compare against.
     * 
     * @param values       Example: "coup","say\"hello\"world"
     * @param output       Select Value Page
     */
    public void stringToCheckboxes(String values, ClipboardPage output)
    {
        //Turn values into collection
        Collection<String> tokens = tokenizeFilters(values);
        
        //Iterate over records, changing checkbox values
        ClipboardProperty resultList = output.getProperty(".pxResults");
        
        Iterator<ClipboardProperty> resultIter = resultList.iterator();
        while (resultIter.hasNext())
        {
            ClipboardPage resultPage = resultIter.next().getPageValue();
            // A result is marked selected only when its .pyName exactly equals a parsed token. The
            // match is case-sensitive and whitespace is not trimmed.
            resultPage.putString(".pySelected", Boolean.toString(tokens.contains(resultPage.getString(".pyName"))));
        }
    }

    /**
     * This code takes a string and turns into a collection of words
     * that are separated by commas, where each token is specially quoted block or an unquoted
     * block. Quote marks can be quoted ie "bar\"west\"" is a valid string
     * 
     * Statemachine states:
     *  START_TOKEN       -- start of token
     *  IN_QUOTES         -- inside quoted string
     *  ESCAPE_QUOTES     -- after escape character
     *  COMMA_AFTER_QUOTE -- end of token (i.e. after quote without comma)
     *  NO_QUOTES         -- inside normal string
     *  
     *  Runs in O(n)
     */
    Collection<String> tokenizeFilters(String values)
    {
        // Each new token creates a new builder, and later states append to words.getLast(). Those
        // states are reached only after START_TOKEN has added a builder, so getLast never runs on
        // an empty list.
        State state = State.START_TOKEN;
        LinkedList<StringBuilder> words = new LinkedList<>();
        for (int i = 0; i < values.length(); ++i)
        {
            char currentChar = values.charAt(i);
            switch (state)
            {
            case START_TOKEN:
                if (currentChar == '\"')
                {
                    words.add(new StringBuilder());
                    state = State.IN_QUOTES;
                }
                else if (Character.isWhitespace(currentChar))
                {
                    // Keep waiting for a token
                }
                else
                {
                    words.add(new StringBuilder());
                    words.getLast().append(currentChar);
                    state = State.NO_QUOTES;
                }
                break;

            case IN_QUOTES:
                if (currentChar == '\"')
                {
                    state = State.COMMA_AFTER_QUOTE;
                }
                else if (currentChar == '\\')
                {
                    state = State.ESCAPE_QUOTES;
                }
                else
                {
                    words.getLast().append(currentChar);
                }
                break;
            case ESCAPE_QUOTES:
                if (currentChar == '\"' || currentChar == '\\')
                {
                    // If escaped quote, don't save the \
                }
                else
                {
                    // Otherwise, include the \ in the string
                    words.getLast().append('\\');
                }
                // Both an escaped quote and an escaped backslash keep only the second character,
                // so \" becomes " and \\ becomes \. Any other escaped character keeps its
                // backslash, so \n inside quotes stays as the two characters \ and n.
                words.getLast().append(currentChar);
                state = State.IN_QUOTES;
                break;
            // Everything after a closing quote up to the next comma is dropped, so "ab"cd,"e"
            // yields only ab and e. Only a comma brings the machine back to START_TOKEN.
            case COMMA_AFTER_QUOTE:
                if (currentChar == ',')
                {
                    state = State.START_TOKEN;
                }
                break;
            // An unquoted token keeps any trailing whitespace before its comma, and a quote or
            // backslash inside it is taken literally. Only leading whitespace is skipped, and that
            // happens in START_TOKEN.
            case NO_QUOTES:
                if (currentChar == ',')
                {
                    state = State.START_TOKEN;
                }
                else
                {
                    words.getLast().append(currentChar);
                }
                break;
            default:
                break;
            }
        }
        
        // The tokens go into a set, so duplicates collapse and the input order is lost. Input that
        // is empty or all whitespace produces an empty set. An unclosed quote still yields the
        // text read so far.
        Set<String> wordStrings = new HashSet<>();
        for (StringBuilder b : words)
        {
            wordStrings.add(b.toString());
        }
        
        return wordStrings;
    }
    
    /**
     * This function reads in the search parameter from the front end, 
     * and removes or hides any entries in .pxResults that don't contain the value (case-insensitive).
     * 
     * @param tools  Includes the search parameter (SearchString)
     */
    public void performSearchLogic(PublicAPI tools) {
        ClipboardPage filterPage = tools.getStepPage();
        ClipboardPage grid = getSelectValueListPage(tools, filterPage);
        if (grid != null) {
           String searchString = tools.getParamValue("SearchString");
            
           performSearchLogic(searchString, grid);
        }
    }
    
    /**
     * This remove or hide any entries in .pxResults that don't contain the value (case-insensitive).
     * 
     * @param searchString Text to search for in .pyName and .pyLabel
     * @param output       Page holding the .pxResults list
     */
    public void performSearchLogic(String searchString, ClipboardPage output) {
        ClipboardProperty resultList = output.getProperty(".pxResults");
        SearchPageListWithToggle.searchList(resultList, new String[] {".pyName", ".pyLabel"}, searchString);
    }
    
    /**
     * Orchestration function for getSelectValueList, called from the front-end.
     * Supplies output page and list of values.
     */
    public void getSelectValueList(PublicAPI tools) {
        //Get all necessary parameters 
        ClipboardPage report = Report.determineReportPage(tools, tools.getStepPage(), tools.getParamValue("ReportPage"));
        int index = tools.getParameterPage().getAsInteger("FilterIndex");
        
        getSelectValueList(tools, report, index, tools.getPrimaryPage(),
                tools.getParamValue("PropertyName"), tools.getParamValue("DataType"));
    }
    
    /**
     * This function gets the valid values either from the report's base table (via the database)
     * or from the property's valid values and returns both results as a list of options.
     * 
     * @param dataType   Used to determine string vs numeric formatting
     */
    public void getSelectValueList(PublicAPI tools, ClipboardPage report, int filterIndex, 
                                   ClipboardPage output, String propertyName, String dataType) {
        //First, get the values from the database, and then from the property's valid values
        Set<String> values = this.getValuesFromDB(tools, report, filterIndex, propertyName);
        
        Iterator<ClipboardProperty> valuesFromProperty = this.getValuesFromProperty(tools, report, propertyName);
        
        while (valuesFromProperty.hasNext())
        {
            ClipboardPage page = valuesFromProperty.next().getPageValue();
            // Database values and valid values are merged in one set, so a value present in both
            // appears once.
            values.add(page.getString(".pyFieldValue"));
        }
        
        //Lastly, get the caption info for the filter (used by the localization, for text)
        String captionKey = "pyCaption";
        ClipboardProperty rdFilters = report.getPage(".pyUI").getPage(".pyBody").getPage(".pyUIFilters").getProperty(".pyFilter");
        // Filter indexes are 1-based, matching getPageValue. A zero or out-of-range index keeps
        // the default caption key "pyCaption".
        if (filterIndex <= rdFilters.size() && filterIndex > 0) {
            ClipboardPage filterPage = rdFilters.getPageValue(filterIndex);
            if (!filterPage.getString(".pyNote").isEmpty()) {
                captionKey = filterPage.getString(".pyNote");
            }
        }
        
        ClipboardProperty results = output.getProperty(".pxResults");
        Iterator<String> valuesIter = values.iterator();
        while (valuesIter.hasNext()) {
            // Index -1 appends a new page to the list.
            ClipboardPage page = results.getPageValue(-1);
            String value = valuesIter.next();
            page.putString(".pyName", value);
            String localizedValue;
            switch (dataType.toLowerCase()) {
            case "integer":
            case "decimal":
            case "double":
                // An empty value, for example a null column read as "", must not reach BigDecimal,
                // which would throw on an empty string.
                if (value.isEmpty())
                {
                    localizedValue = "";
                }
                else
                {
                    String localeString = tools.findPage("pxRequestor").getString(".pxReqLocale");
                    // A non-numeric value for a numeric type throws NumberFormatException here.
                    localizedValue = PRNumberFormat.format(localeString, "\tdecimal_default", true, null, new BigDecimal(value));
                }
                break;
            case "text":
            default:
                localizedValue = tools.getLocalizedTextForString(captionKey, value);
            }
            page.putString(".pyLabel", localizedValue);
            
            page.putString(".pySelected", "false");
            page.putString(".pyIsVisible", "true");
            page.putString(".pxObjClass", "Embed-NameValuePair");
        }
        // Rows are appended in set iteration order, which has no meaning, so the sort fixes the
        // display order.
        Report.sort(tools, output);
    }
    
    /** This function invokes pzGetValidValues
     * 
     * @param propertyName
     * @return  Iterator over the values of selectable page
     */
    protected Iterator<ClipboardProperty> getValuesFromProperty(PublicAPI tools, ClipboardPage report, String propertyName) {
        /*
           Steps:
          1. Get the table edit info for the property from the dictionary
          2. Call the function pzGetValidValues, with the input fields
          3. return an iterator over the values it returns
         */
        String className = report.getString(".pyClassName");
        String[] tableInfo = tools.getDictionary().getTableEditInfo(className, propertyName);
        if (tableInfo != null) {
            ClipboardProperty values = (ClipboardProperty) ((PegaAPI) tools).invokeLibraryRuntime("pega_rulesengine_utilities", "pzGetValidValues--(String,Stringc0961338430e886ee62fc6ecd81b7514", new Object[]{className, propertyName, false, 
                    tableInfo[1], tableInfo[6], tableInfo[4],
                    tableInfo[2], tableInfo[3]});
            if (values != null) {
                return values.iterator();
            }
        }
        return Collections.emptyIterator();
    }
    
    /**
     * This function runs a temporary copy of the report with the filter opened up
     * and collects the distinct values of the property from the results.
     * 
     * @return Set of values found in the database
     */
    protected Set<String> getValuesFromDB(PublicAPI tools, ClipboardPage report, int filterIndex, String propertyName) {
        //Retrieve report results
        String RD_TEMP_PAGE = "tempRD";
        String FILTER_OPTIONS = "Param_Uniq_Select_Values";
        
        // The report is run from a copy, so the filter changes below never touch the user's report
        // page.
        ClipboardPage rdTemp = tools.createPage("Rule-Obj-Report-Definition", RD_TEMP_PAGE);
        rdTemp.putAll(report);
        
        //Drop report ranking from the temporary copy
        rdTemp.getPage(".pyUI").getPage(".pyBody").getProperty(".pyReportRank").removeFromClipboard();
        
        ClipboardPage reportQueryParams = createReportQueryParametersPage(tools, FILTER_OPTIONS, propertyName, "Temp column");
        //Updates report filters page
        //Sets the filter to get all the available values
        ClipboardProperty rdFilters = rdTemp.getPage(".pyUI").getPage(".pyBody").getPage(".pyUIFilters").getProperty(".pyFilter");
        // The chosen filter is opened up to IS NOT NULL, so the query returns every distinct
        // non-null value rather than only those the current filter allows. The same index is also
        // used in .pyContent and assumed to exist there.
        if (filterIndex <= rdFilters.size() && filterIndex > 0) { 
            ClipboardPage tempUIFilter = rdFilters.getPageValue(filterIndex);
            tempUIFilter.putString(".pyCaseInsensitive", "true");
            tempUIFilter.putString(".pyFilterValue", "");
            tempUIFilter.putString(".pyFilterOperation","IS NOT NULL");

            ClipboardPage tempContentFilter = rdTemp.getPage(".pyContent").getPage(".pyFilters").getProperty(".pyFilter").getPageValue(filterIndex);
            tempContentFilter.putString(".pyFilterValue", "");
            tempContentFilter.putString(".pyFilterOperation", "IS NOT NULL");
        }
        ClipboardPage cpl = this.retrieveReportResults(tools, rdTemp, FILTER_OPTIONS, RD_TEMP_PAGE);
        
        ClipboardProperty results = cpl.getProperty(".pxResults");
        Configuration.RDSource rdSource = new Configuration.RDSource();
        rdSource.translateRuntime(cpl);
        //Reference of the column holding the property within each result page
        String mappedPageReference = rdSource.mapColumn(propertyName, ""); 
        
        Iterator<ClipboardProperty> resultsIter = results.iterator();
        HashSet<String> values = new HashSet<String>();
        while (resultsIter.hasNext())
        {
            ClipboardPage page = resultsIter.next().getPageValue();
            values.add(page.getString(mappedPageReference));
        }
        // Both temporary pages are removed after the read. If an exception is thrown before this
        // point, they stay on the clipboard.
        rdTemp.removeFromClipboard();
        reportQueryParams.removeFromClipboard();
        
        return values;
    }
    
    /**
     * This function invokes the activity pxRetrieveReportData on
     * the input report page, narrowed by the input parameter page
     * 
     * @param report  Report definition page to run
     * @param queryParamPageName  Contains embedded query page
     * @param reportPageName  Name of the report page
     * @return  Report contents wrapped into a page list property
     */
    public ClipboardPage retrieveReportResults(PublicAPI tools, ClipboardPage report, String queryParamPageName, String reportPageName)
    {
        //Invoke the activity to get results
        ParameterPage params = new ParameterPage();
        
        // An unsaved report has no instance key, so the default report name is used.
        String reportName = report.getString(".pzInsKey").isEmpty() ? 
                "pyDefaultReport" : report.getString(".pyStreamName");
        
        params.putString("pyReportName", reportName);
        params.putString("pyReportClass", report.getString(".pyClassName"));
        params.putString("pyPageName", "tempCPL");
        params.putString("pyReportParamPageName", queryParamPageName);
        params.putString("pyReportPageName", reportPageName);
        HashStringMap hsmKeys = new HashStringMap();
        hsmKeys.putString("pxObjClass", "Rule-Obj-Activity");
        hsmKeys.putString("pyActivityName", "pxRetrieveReportData");
        tools.doActivity(hsmKeys, report, params);
        
        // The activity is expected to create tempCPL, the page name passed in pyPageName above.
        return tools.findPage("tempCPL");
    }
    
    /**
     * Generates parameter page used for the function pxRetrieveReportData
     * 
     * @param queryParamPageName   Name of the parameter page
     * @param propertyName    Table column reference, ie. .prop1
     * @param propertyLabel   Caption ie. Temp column
     * @return  Parameter page with correctly embedded properties
     * 
     */
    public ClipboardPage createReportQueryParametersPage(PublicAPI tools, String queryParamPageName, String propertyName, String propertyLabel) {
        //Make the params page
        ClipboardPage reportParams = tools.createPage("Embed-QueryInputs", queryParamPageName);
        // This caps the distinct values fetched at 10000. Anything past that never appears in the
        // list.
        reportParams.putString(".pyMaxRecords", "10000");
        reportParams.putString(".pyListFieldsGetMode", "onlylisted");
        reportParams.putString(".pzStatus", "valid");
        ClipboardPage reportFilterParams = reportParams.getPage(".pyFilterSettings");
        // Distinct rows plus the single listed field give one row per value, sorted ascending.
        reportFilterParams.putString(".pyGetDistinctRows", "true");
        reportFilterParams.putString(".pyRetainFilterLogic", "true");
        reportFilterParams.putString(".pyCompositeFilter", "true");
        //Generating data on the single tempProperty column
        ClipboardPage reportFieldParams = reportParams.getProperty(".pyListFields").getPageValue(-1);
        reportFieldParams.putString(".pyFieldLabel", propertyLabel); 
        reportFieldParams.putString(".pyFieldName", propertyName);
        reportFieldParams.putString(".pySortType", "ASC");
        reportFieldParams.putString(".pySortOrder", "1");
        
        return tools.findPage(queryParamPageName);

    }
    
    /**
     * Checks if the .pxResults contains at least one visible result.
     * 
     * @return True if at least one value exists
     */
    public boolean hasValuesToBeDisplayed(PublicAPI tools) {
        ClipboardPage filterPage = tools.getStepPage();
        ClipboardPage valueListPage = getSelectValueListPage(tools, filterPage);
        return hasValuesToBeDisplayed(valueListPage);        
    }
    
    public boolean hasValuesToBeDisplayed(ClipboardPage page) {
        ClipboardProperty resultList = page.getProperty(".pxResults");
        Iterator<ClipboardProperty> resultIter = resultList.iterator();
        while (resultIter.hasNext())
        {
            ClipboardPage resultPage = resultIter.next().getPageValue();
            // Search hides entries through .pyIsVisible instead of removing them, so a list of
            // only hidden entries counts as empty.
            if (resultPage.getBoolean(".pyIsVisible")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Populates the results page property with the time periods.
     */
    public void getTimePeriods(PublicAPI tools, ClipboardPage dataPage)
    {
        ClipboardProperty results = dataPage.getProperty(".pxResults");
        for (String period : symbolicDates.keySet())
        {
            ClipboardPage resultPage = results.getPageValue(-1);
            resultPage.putString(".pyName", period);
            resultPage.putString(".pyLabel", tools.getLocalizedTextForString("pyCaption", period));
            resultPage.putString(".pxObjClass", "Embed-NameValuePair");
        }
    }

    /**
     * Using the "TimePeriod" parameter, set the results page property with a value from symbolicDates.
     */
    public void getSymbolicDates(PublicAPI tools, ClipboardPage dataPage)
    {
        ClipboardProperty results = dataPage.getProperty(".pxResults");
        String timePeriod = tools.getParamValue("TimePeriod");
        // An unknown or missing TimePeriod leaves .pxResults unchanged and only logs the mismatch.
        if (symbolicDates.containsKey(timePeriod))
        {
            for (String symbolicDate : symbolicDates.get(timePeriod))
            {
                ClipboardPage resultPage = results.getPageValue(-1);
                resultPage.putString(".pyName", symbolicDate);
                resultPage.putString(".pyLabel", tools.getLocalizedTextForString("pyCaption", symbolicDate));
                resultPage.putString(".pxObjClass", "Embed-NameValuePair");
            }
        }
        else
        {
            oLog.info("D_pxReport_SelectValueSymbolicDates: Value of " +
                    "\"TimePeriod\" paramater does not match a known category of symbolic dates");
        }
    }
}
