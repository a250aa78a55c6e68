package com.lanritec.belvarex.data.internal.reports.utility;

import com.lanritec.belvarex.data.external.rd.constants.DatabaseType;
import com.lanritec.belvarex.data.internal.rd.resolve.DateTimeValue;
import com.lanritec.belvarex.data.internal.rd.utils.DatabaseUtils;
import com.lanritec.belvarex.data.internal.rd.utils.LogicUtils;
import com.lanritec.belvarex.data.internal.rd.utils.ValidationUtils;
import com.lanritec.belvarex.data.internal.reports.Context;
import com.lanritec.belvarex.data.internal.reports.LinkPropertyHandler;
import com.lanritec.belvarex.data.internal.reports.StreamPropertyHandler;
import com.lanritec.belvarex.data.internal.reports.model.LinkPropertyInfo;
import com.lanritec.belvarex.data.internal.reports.model.StandardPropertyInfo;
import com.lanritec.belvarex.data.internal.reports.model.StreamPropertyInfo;
import com.lanritec.belvarex.data.internal.reports.model.SubreportPropertyInfo;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ColumnType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.belvarex.priv.reports.utility.IRDCommonUtils;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidValueException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.PRNumberFormat;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class RDCommonUtils implements IRDCommonUtils
{

    private static final String VERSION = ModuleVersion.register("$Id: RDCommonUtils.java 200582 2016-06-27 09:57:11Z jsmith $");

    /**
     * One logger shared by every static and instance method of the class.
     */
    private static final LogHelper oLog = new LogHelper(RDCommonUtils.class);
    
    /**
     * The field name that isRuleResolvedInsKey matches, with or without a leading dot.
     */
    private final static String RULE_RESOLVE_INSKEY = "pzRuleResolvedInsKey";

    /**
     * Shared instance returned by getInstance; it stays null until the first call.
     */
    private static IRDCommonUtils rdUtils = null;

    /**
     * Creates the instance lazily on the first call and hands back that same object on every later
     * call.
     */
    public static IRDCommonUtils getInstance()
    {
        if (rdUtils == null)
            rdUtils = new RDCommonUtils();
        return rdUtils;
    }

    /**
     * Strips at most one leading double quote and one trailing double quote, and keeps a trailing
     * quote that follows a backslash. For example "\"abc\"" becomes abc, while "\"ab\\\"" loses
     * only its leading quote. Null gives null, and strings of length 0 or 1 (including a lone
     * quote) come back unchanged.
     */
    public static String unquote(String input)
    {
        if (input == null)
            return null;
        String inputValue = input;
        if (inputValue.length() <= 1)
            return inputValue;
        // The leading quote is removed first, so the length tests below work on the shortened
        // text.
        if (inputValue.charAt(0) == '"')
            inputValue = inputValue.substring(1);
        // With two or more characters left, the character before the closing quote is checked for
        // a backslash escape. With exactly one left, that character is dropped if it is a quote,
        // so "\"\"" ends up empty.
        if (inputValue.length() >= 2)
        {
            if (inputValue.charAt(inputValue.length() - 1) == '"' && inputValue.charAt(inputValue.length() - 2) != '\\')
                inputValue = inputValue.substring(0, inputValue.length() - 1);
        }
        else
            if (inputValue.charAt(inputValue.length() - 1) == '"')
                inputValue = inputValue.substring(0, inputValue.length() - 1);
        return inputValue;
    }

    /**
     * Reads one field of a property's definition from the thread's dictionary and never returns
     * null. Blank arguments, or the class markers $any and $none, give "". The property name is
     * unquoted, cut at its first "(" and stripped of a leading dot, so ".Items(1)" is looked up as
     * Items.
     */
    public static String getPropertyField(String className, String propertyName, String fieldName, PRThread thread)
    {
        String inputPropertyName = unquote(propertyName);
        if (className.equals("") || inputPropertyName.equals("") || fieldName.equals(""))
            return "";
        if (className.equalsIgnoreCase("$any") || className.equalsIgnoreCase("$none"))
            return "";
        String str = "";
        // Anything from the first parenthesis on is dropped, so an indexed reference resolves to
        // the list property itself.
        int parenpos = inputPropertyName.indexOf("(");
        if (parenpos > -1)
            inputPropertyName = inputPropertyName.substring(0, parenpos);
        if (inputPropertyName.charAt(0) == '.')
            inputPropertyName = inputPropertyName.substring(1);
        try
        {
            // An exception from either dictionary call is logged below and leaves str as it was.
            // The method then returns "" or whatever fromDefinition produced before the failure.
            str = thread.getDictionary().fromDefinition(className, inputPropertyName, fieldName);
            // str is null or empty String
            if ((str == null || "".equals(str)) && "pyPageClass".equals(fieldName))
            {
                // get the class name using Dictionary
                String gwClass = thread.getDictionary().getGatewayClass(className, inputPropertyName);
                // Only for the pyPageClass field: when the definition gives nothing, the gateway
                // class the dictionary reports for this class and property is used.
                if (gwClass != null && gwClass.length() > 0)
                {
                    // use the retrieved class, if not null
                    str = gwClass;
                }
            }
        }
        catch (Exception e)
        {
            oLog.error("error:", e);
        }
        // Turns a null from the dictionary into "" so callers can compare with equals without a
        // null check.
        return str == null ? "" : str;
    }

    /**
     * Tests whether a filter value is one of the fixed period keywords. All spaces are removed and
     * the text lowercased before an optional pair of surrounding quotes is dropped. For example
     * "\"Last 30 Days\"" becomes last30days and matches. Any text outside the listed keywords
     * gives false.
     */
    public static boolean isSymbolic(String reference)
    {
        String symbolicDate = reference.replaceAll(" ", "").toLowerCase();
        if (symbolicDate.startsWith("\"") && symbolicDate.endsWith("\""))
            symbolicDate = symbolicDate.substring(1, symbolicDate.length() - 1);
        return symbolicDate.equals("yesterday") || symbolicDate.equals("today") || symbolicDate.equals("tomorrow") || symbolicDate.equals("previousyear") || symbolicDate.equals("currentyear")
                || symbolicDate.equals("nextyear") || symbolicDate.equals("currentandnextyear") || symbolicDate.equals("currentandpreviousyear") || symbolicDate.equals("currentandprevious2years")
                || symbolicDate.equals("previous2years") || symbolicDate.equals("2yearsago") || symbolicDate.equals("previousweek") || symbolicDate.equals("currentweek") || symbolicDate.equals("nextweek")
                || symbolicDate.equals("last120days") || symbolicDate.equals("last90days") || symbolicDate.equals("last60days") || symbolicDate.equals("last30days") || symbolicDate.equals("last7days")
                || symbolicDate.equals("next120days") || symbolicDate.equals("next90days") || symbolicDate.equals("next60days") || symbolicDate.equals("next30days") || symbolicDate.equals("next7days")
                || symbolicDate.equals("previousmonth") || symbolicDate.equals("currentmonth") || symbolicDate.equals("nextmonth") || symbolicDate.equals("currentandnextmonth")
                || symbolicDate.equals("currentandpreviousmonth") || symbolicDate.equals("previousquarter") || symbolicDate.equals("currentquarter") || symbolicDate.equals("nextquarter")
                || symbolicDate.equals("currentandnextquarter") || symbolicDate.equals("currentandpreviousquarter");
    }

    /**
     * Converts a user-typed value into the internal text form for the given property type. An
     * empty value comes back as is, and surrounding quotes are removed first. Date Time gives the
     * internal date-time format, Date gives yyyyMMdd in the user's locale and zone, TimeOfDay
     * gives the internal time format, and Number/Integer or Decimal/Amount/Double are parsed as
     * localized numbers. A parse failure yields null, and any other type returns the unquoted
     * input unchanged.
     */
    public static String convertToPRPCStandardFormat(String value, String propertyType, PRThread thread)
    {
        if (value.equals("")) return value;
        String inputValue = value;
        if (inputValue.startsWith("\"") && inputValue.endsWith("\""))
            inputValue = inputValue.substring(1, inputValue.length() - 1);
        String standardValue = inputValue;
        Date date = null;
        String localeToUse = "";
        String zoneToUse = "";
        try
        {
            // Locale and time zone come from the thread first. If either call throws, both are
            // read from the pxRequestor page instead.
            localeToUse = thread.getLocaleName(0);
            zoneToUse = thread.getTimeZoneName();
        }
        catch (Exception ilEx)
        {
            localeToUse = thread.getPublicAPI().findPage("pxRequestor").getString("pxReqLocale");
            zoneToUse = thread.getPublicAPI().findPage("pxRequestor").getString("pyUseTimeZone");
        }
        if (propertyType.equalsIgnoreCase("Date Time") || propertyType.equalsIgnoreCase("DateTime"))
        {
            date = thread.getDateTimeUtils().parseDateTimeString(inputValue);
            // Date Time output uses the internal format with no locale, so the locale and zone
            // only matter for the Date and number branches.
            standardValue = date == null ? null : PRDateFormat.formatInternalDateTime(date);
        }
        else
            if (propertyType.equalsIgnoreCase("Date"))
            {
                date = thread.getDateTimeUtils().parseDateTimeString(inputValue);
                standardValue = date == null ? null : PRDateFormat.format(localeToUse, zoneToUse, "yyyyMMdd", date);
            }
            else
                if (propertyType.equalsIgnoreCase("TimeOfDay"))
                {
                    date = thread.getDateTimeUtils().parseTimeOfDayString(inputValue);
                    standardValue = date == null ? null : PRDateFormat.formatInternalTime(date);
                }
                else
                    if (propertyType.equalsIgnoreCase("Number") || propertyType.equalsIgnoreCase("Integer"))
                    {
                        try
                        {
                            // The parsed integer is turned back into text by string concatenation.
                            // A NumberFormatException marks the value as invalid with null rather
                            // than passing it through.
                            standardValue = "" + PRNumberFormat.parseLocalizedAsInteger(localeToUse, inputValue);
                        }
                        catch (NumberFormatException ex1)
                        {
                            standardValue = null;
                        }
                    }
                    else
                        if (propertyType.equalsIgnoreCase("Decimal") || propertyType.equalsIgnoreCase("Amount") || propertyType.equalsIgnoreCase("Double"))
                            try
                            {
                                // Same pattern for fractional types: localized parsing, then
                                // concatenation, with null on a NumberFormatException.
                                standardValue = "" + PRNumberFormat.parseLocalizedAsDouble(localeToUse, inputValue);
                            }
                            catch (NumberFormatException ex)
                            {
                                standardValue = null;
                            }
        return standardValue;
    }

    /**
     * Builds a database-specific SQL literal for a date-time value typed by the user. The value is
     * unquoted and parsed in the thread's locale and zone, and an InvalidValueException gives
     * null. DB2UDB and DB2ZOS use TIMESTAMP or DATE depending on propDataType, ORACLE uses TO_DATE
     * without milliseconds, SQLSERVER uses CAST to DATETIME, and POSTGRESQL uses TO_TIMESTAMP with
     * milliseconds. Any other database name, or a DB2 property type other than DateTime or Date,
     * gives "".
     */
    public static String transformDateTimeToDBColumn(String inputDateTime, String databaseType, String propDataType, PRThread thread)
    {
        Date startDate = null;
        String returnedSQLConstruct = "";
        String inputDateTimeValue = inputDateTime;
        // The calendar uses the JVM default zone, and that zone decides the fields read from the
        // parsed date below.
        Calendar startCal = Calendar.getInstance();
        if (inputDateTime.startsWith("\"") && inputDateTime.endsWith("\""))
            inputDateTimeValue = inputDateTime.substring(1, inputDateTime.length() - 1);
        try
        {
            String localeToUse = thread.getLocaleName(0);
            String strTimeZone = thread.getTimeZoneName();
            startDate = PRDateFormat.parseAsDateTime(localeToUse, strTimeZone, null, inputDateTimeValue);
            PRDateFormat.formatInternalDateTime(startDate);
        }
        catch (InvalidValueException inve)
        {
            return null;
        }
        // Breaks the parsed instant into separate fields so each part can be zero-padded on its
        // own.
        startCal.setTime(startDate);
        int Year = startCal.get(Calendar.YEAR);
        int Month = startCal.get(Calendar.MONTH);
        int Day = startCal.get(Calendar.DAY_OF_MONTH);
        int hour = startCal.get(Calendar.HOUR_OF_DAY);
        int Min = startCal.get(Calendar.MINUTE);
        int Sec = startCal.get(Calendar.SECOND);
        int millis = startCal.get(Calendar.MILLISECOND);
        String ss = "";
        String mm;
        // Calendar.MONTH counts from zero, so month index 2 becomes "03". Every component below 10
        // gets a leading zero to keep fixed two-digit fields.
        if (Month + 1 <= 9)
            mm = "0" + (Month + 1);
        else
            mm = Month + 1 + "";
        String dd;
        if (Day <= 9)
            dd = "0" + Day;
        else
            dd = Day + "";
        String hh;
        if (hour <= 9)
            hh = "0" + hour;
        else
            hh = hour + "";
        String mins;
        if (Min <= 9)
            mins = "0" + (Min);
        else
            mins = Min + "";
        if (Sec <= 9)
            ss = "0" + (Sec);
        else
            ss = Sec + "";
        // The database names are compared exactly, so they must be passed in upper case as written
        // here.
        if (databaseType.equals("DB2UDB") || databaseType.equals("DB2ZOS"))
        {
            if (propDataType.equalsIgnoreCase("DateTime"))
                returnedSQLConstruct = "TIMESTAMP ('" + Year + "-" + mm + "-" + dd + " " + hh + ":" + mins + ":" + ss + "." + millis + "')";
            else
                if (propDataType.equalsIgnoreCase("Date"))
                    returnedSQLConstruct = "DATE ('" + Year + "-" + mm + "-" + dd + "')";
        }
        else
            if (databaseType.equals("ORACLE"))
                returnedSQLConstruct = "TO_DATE('" + Year + "-" + mm + "-" + dd + " " + hh + ":" + mins + ":" + ss + "','YYYY-MM-DD HH24:MI:SS')";
            else
                if (databaseType.equals("SQLSERVER"))
                    returnedSQLConstruct = "CAST('" + Year + "-" + mm + "-" + dd + " " + hh + ":" + mins + ":" + ss + "." + millis + "' as DATETIME)";
                else
                    if (databaseType.equals("POSTGRESQL"))
                        returnedSQLConstruct = "TO_TIMESTAMP('" + Year + "-" + mm + "-" + dd + " " + hh + ":" + mins + ":" + ss + "." + millis + "','YYYY-MM-DD HH24:MI:SS.MS')";
        return returnedSQLConstruct;
    }

    /**
     * Returns the pages of a page list or group property whose lookAt property exists and whose
     * string value equals lookFor exactly, case included. Entries without that property are
     * skipped, and an empty list gives an empty result. The starting capacity of size/2+1 only
     * presizes the list, which grows as needed.
     */
    public static List findInPageList(String lookFor, String lookAt, ClipboardProperty lookIn)
    {
        List retValue = new ArrayList(lookIn.size() / 2 + 1);
        Iterator it = lookIn.iterator();
        while (it.hasNext())
        {
            ClipboardProperty next = (ClipboardProperty)it.next();
            ClipboardPage nextPage = next.getPageValue();
            ClipboardProperty prop = nextPage.getIfPresent(lookAt);
            if (prop != null && prop.getStringValue().equals(lookFor))
                retValue.add(nextPage);
        }
        return retValue;
    }

    /**
     * Reduces a property type to a comparison class used when matching filter sides. Spaces are
     * removed, then Integer, Decimal and Double become DECIMAL, the text-like types become TEXT,
     * and both true-false spellings become TRUEFALSE. Anything else is just uppercased, so "Date
     * Time" becomes DATETIME. Because all numeric types share DECIMAL, an Integer filter and a
     * Decimal value count as the same type.
     */
    public static String getMappedPRPCType(String paramType)
    {
        String outParamType = paramType.replaceAll(" ", "");
        if (outParamType.equalsIgnoreCase("Integer") || outParamType.equalsIgnoreCase("Decimal") || outParamType.equalsIgnoreCase("Double"))
            outParamType = "Decimal";
        else
            if (outParamType.equalsIgnoreCase("Text") || outParamType.equalsIgnoreCase("Identifier") || outParamType.equalsIgnoreCase("TextEncrypted") || outParamType.equalsIgnoreCase("Password"))
                outParamType = "Text";
            else
                if (outParamType.equalsIgnoreCase("True-False") || outParamType.equalsIgnoreCase("TrueFalse"))
                    outParamType = "TrueFalse";
        return outParamType.toUpperCase();
    }

    /**
     * Creates a fresh DateTimeValue for each call; no state is kept between calls.
     */
    @Override
    public String getStartOrEndDate(String symbolName, boolean getStartPeriod, boolean getDateFormat, PRThread thread)
    {
        return new DateTimeValue().getStartOrEndDate(symbolName, getStartPeriod, getDateFormat, thread);
    }

    /**
     * Same delegation for the form that also takes includeCurrent and a day count.
     */
    @Override
    public String getStartOrEndDate(String symbolName, boolean includeCurrent, int noOfDays, boolean getStartPeriod, boolean getDateFormat, PRThread thread)
    {
        return new DateTimeValue().getStartOrEndDate(symbolName, includeCurrent, noOfDays, getStartPeriod, getDateFormat, thread);
    }

    /**
     * Makes a value safe for use in SQL: returns null if it is longer than 1024 characters or contains \%,
     * otherwise replaces all occurrences of ' with ''.
     *
     * @param str
     * @return
     */
    public static String getSafeString(String str)
    {
        // The length check runs before quotes are doubled, so a value just under the limit may
        // grow past 1024 characters afterwards.
        if (str.length() > 1024)
        {
            return null;
        }
        if (str.contains("\\%"))
        {
            return null;
        }
        // replaceAll takes a regular expression, but a single quote has no special meaning there,
        // so "it's" simply becomes "it''s".
        str = str.replaceAll("'", "''");
        return str;
    }

    /**
     * For names longer than 30 characters, form a unique string to use instead of the original string.
     *
     * @param input
     * @param index
     * @param suffix
     * @return
     */
    public static String hashColumnAlias(String input, String index, String suffix)
    {
        // The alias is "P" followed by the current time in milliseconds, the index and the suffix.
        // At millis 1000 with index "3" and suffix "_A" it is "P10003_A". The limit counts
        // characters of input; input of 30 characters or fewer gives null.
        String hashedVal = null;
        if (input.length() > 30)
        {
            // if len > 30 then hash it
            Calendar cal = Calendar.getInstance();
            hashedVal = "P" + cal.getTimeInMillis() + index + suffix;
        }
        // return the hashed value or null if it can be used as it is
        return hashedVal;
    }

    /**
     * Straight delegation to LogicUtils.
     */
    @Override
    public String removeTokenFromExpression(String expression, String token)
    {
        return LogicUtils.removeTokenFromExpression(expression, token);
    }

    /**
     * Straight delegation to LogicUtils with all arguments passed through.
     */
    @Override
    public List<String> getTokenListFromLogic(String logic, Map tokenMap, boolean useIndexes, String logicSuffix, PRThread thread)
    {
        return LogicUtils.getTokenListFromLogic(logic, tokenMap, useIndexes, logicSuffix, thread);

    }

    /**
     * Maps a filter operation name to the SQL operator plus the wildcard text to put before and
     * after the compared value, returned as [operator, prefix, suffix]. Matching ignores case. For
     * example "contains" gives [LIKE, %, %] and "endswith" gives [LIKE, %, ""]. "like" maps to
     * LIKE without wildcards, and any other operation, such as "=", comes back lowercased with
     * empty prefix and suffix.
     */
    public static String [] getRuntimeSuffixAndOperation(String filterOperation)
    {
        String inputFilterOperation = filterOperation.toLowerCase();
        String prefix = "";
        String suffix = "";
        String runTimeFilterOperation = inputFilterOperation;
        if (inputFilterOperation.equals("startswith"))
        {
            runTimeFilterOperation = "LIKE";
            suffix = "%";
        }
        else
            if (inputFilterOperation.equals("notstartswith"))
            {
                runTimeFilterOperation = "NOT LIKE";
                suffix = "%";
            }
            else
                if (inputFilterOperation.equals("endswith"))
                {
                    runTimeFilterOperation = "LIKE";
                    prefix = "%";
                }
                else
                    if (inputFilterOperation.equals("notendswith"))
                    {
                        runTimeFilterOperation = "NOT LIKE";
                        prefix = "%";
                    }
                    else
                        if (inputFilterOperation.equals("contains"))
                        {
                            runTimeFilterOperation = "LIKE";
                            prefix = "%";
                            suffix = "%";
                        }
                        else
                            if (inputFilterOperation.equals("notcontain"))
                            {
                                runTimeFilterOperation = "NOT LIKE";
                                prefix = "%";
                                suffix = "%";
                            }
                            else
                                if (inputFilterOperation.equals("like"))
                                    runTimeFilterOperation = "LIKE";
        String[] retArr = new String[3];
        retArr[0] = runTimeFilterOperation;
        retArr[1] = prefix;
        retArr[2] = suffix;
        return retArr;
    }

    /**
     * Checks that a filter step's value fits the filter property and returns true when it does.
     * Warnings and errors are written to the step page or the report page. The work runs in four
     * stages: find the report page and database type, resolve the filter property's data and
     * column type, resolve the value's types, then compare both sides. Values that are not
     * property references fall through to the literal checks at the end.
     */
    public static boolean validateFilterValue(ClipboardPage stepPage, Context context)
    {
        String prefix = "";
        boolean bFound = false;
        String filterNameDataType = "";
        String filterNameMappedType = "";
        String strPropertyVal = "";
        String strParamType = "";
        String strDefaultParamVal = "";
        ClipboardPage topPage = stepPage;
        String className = stepPage.getClassName();
        // Walks up parent pages until it reaches the report content or the report definition page,
        // so the step page must sit beneath one of those two classes.
        while (!className.equals("Embed-ReportContent") && !className.equals("Rule-Obj-Report-Definition"))
        {
            topPage = topPage.getParentPage();
            className = topPage.getClassName();
        }
        strPropertyVal = stepPage.getString(".pyFilterValue");
        // An empty filter value is always accepted, before any dictionary or database lookups
        // happen.
        if (strPropertyVal.equals(""))
        {
            return true;
        }
        String baseClassName = topPage.getString(".pyClassName");
        String databaseType = topPage.getString("pyDatabaseType");
        // A database type stored on the report page wins. Otherwise it is derived from the base
        // class, and on failure a message is added and validation continues with an empty type.
        if (databaseType.equals(""))
        {
            try
            {
                databaseType = RDDatabaseUtils.getDBTypeForClass(baseClassName, context);
            }
            catch (DatabaseException dbe)
            {
                topPage.addMessage(dbe.getMessage());
            }
        }
        // Without a pyFilterName property, both filter-name types stay "" and only the literal
        // checks at the end can decide the result.
        if (stepPage.getIfPresent(".pyFilterName") != null)
        {
            String strProp = stepPage.getString(".pyFilterName");
            String strClassName = "";
            String strFilterValType = "";
            String strFilter = "";
            String strFilterDBColType = "";
            String strFilterValDBColType = "";
            boolean isFilterPropUnxposed = false;
            boolean isFilterValUnxposed = false;
            boolean checkTypeCompatibility = false;
            if (!strProp.equals(""))
            {
                // user selected filter name
                if (stepPage.getBoolean(".pyIsLeftOperandAFunction"))
                {
                    filterNameDataType = stepPage.getString(".pyLeftOperandFunction.pyReturnType");
                    strFilterDBColType = RDDatabaseUtils.getDBColumnType(databaseType, filterNameDataType);
                }
                else
                {
                    String filterNameReferenceType = RDClipboardUtils.getPropertyReferenceType(strProp, topPage);
                    if (filterNameReferenceType.equalsIgnoreCase("SubReportColumnReference"))
                    {
                        SubreportPropertyInfo subreportPropertyInfo = RDClipboardUtils.getSubReportAliasInfo(strProp, topPage, context.getThread());
                        // A subreport column with no alias info or no column type makes the filter
                        // invalid straight away.
                        if (subreportPropertyInfo == null || subreportPropertyInfo.getColumnType() == null)
                        {
                            return false;
                        }
                        filterNameDataType = subreportPropertyInfo.getPropertyType().replaceAll(" ", "");
                        strFilterDBColType = subreportPropertyInfo.getColumnType();
                        // For unexposed subreport columns, the column type is derived from the
                        // data type rather than taken from the alias info.
                        if (subreportPropertyInfo.isUnexposed())
                        {
                            isFilterPropUnxposed = true;
                            strFilterDBColType = RDDatabaseUtils.getDBColumnType(databaseType, filterNameDataType);
                        }
                        else
                        {
                            // On DB2 with a DATE column, the column type is worked out again from
                            // the field's definition inside the subreport's own report rule, found
                            // by matching the subreport prefix.
                            if ((databaseType.equalsIgnoreCase("DB2UDB") || databaseType.equalsIgnoreCase("DB2ZOS")) && filterNameDataType.equalsIgnoreCase("DATE"))
                            {
                                String subRepFieldName = subreportPropertyInfo.getFieldName();
                                ClipboardProperty cp_subReportInfo = null;
                                // The prefix is the text before the first dot, without surrounding
                                // quotes: "\"Sub1\".Col" gives Sub1.
                                String subRepPrefix = strProp.substring(0, strProp.indexOf("."));
                                if (subRepPrefix.startsWith("\"") && subRepPrefix.endsWith("\""))
                                    subRepPrefix = subRepPrefix.substring(1, subRepPrefix.length() - 1);
                                // The subreport info list is searched under three paths in this
                                // order, and the first one present is used.
                                cp_subReportInfo = topPage.getIfPresent(".pyContent.pySource.pySubReportInfo");
                                if (cp_subReportInfo == null)
                                {
                                    cp_subReportInfo = topPage.getIfPresent(".pySource.pySubReportInfo");
                                }
                                if (cp_subReportInfo == null)
                                {
                                    cp_subReportInfo = topPage.getIfPresent(".pyUI.pySource.pySubReportInfo");
                                }
                                if (cp_subReportInfo != null)
                                {
                                    Iterator enumSubReportInfo = cp_subReportInfo.iterator();
                                    while (enumSubReportInfo.hasNext())
                                    {
                                        ClipboardProperty propSubReportInfo = (ClipboardProperty)enumSubReportInfo.next();
                                        ClipboardPage pageSubReportInfo = propSubReportInfo.getPageValue();
                                        String subReportPrefix = pageSubReportInfo.getString(".pyPrefix");
                                        // Entries already flagged as processed are skipped before
                                        // the prefix test.
                                        if (pageSubReportInfo.getBoolean(".pyContent.pyIsProcessed"))
                                        {
                                            continue;
                                        }
                                        if (subReportPrefix.equals(subRepPrefix))
                                        {
                                            // Reset to null so that a failed link lookup below,
                                            // which assigns nothing, leads to the null check at
                                            // the comparison and rejects the filter.
                                            strFilterDBColType = null;
                                            StringMap keys = new HashStringMap();
                                            keys.put("pxObjClass", "Rule-Obj-Report-Definition");
                                            keys.put("pyClassName", pageSubReportInfo.getString(".pySubClassName"));
                                            keys.put("pyStreamName", pageSubReportInfo.getString(".pyReportName"));
                                            ClipboardPage subReportPage = null;
                                            try
                                            {
                                                // Opens the subreport's report definition by class
                                                // and report name. A database error makes the filter
                                                // invalid.
                                                subReportPage = context.getThread().getDatabase().open(keys, false);
                                            }
                                            catch (DatabaseException de)
                                            {
                                                oLog.error(de.getMessage());
                                                oLog.debug(de);
                                                return false;
                                            }
                                            String subRepFilterNameDataType = "";
                                            String strSubRepClassName = "";
                                            // Within the subreport the field is tried as a link
                                            // property, then as an unexposed stream property, then
                                            // as a standard property. Each found branch continues
                                            // the loop, so if several entries share the prefix,
                                            // the last one handled sets the types.
                                            LinkPropertyInfo linkedFilterNameInfo = (LinkPropertyInfo) LinkPropertyHandler.getInstance(context).process(subRepFieldName, subReportPage);
                                            if (linkedFilterNameInfo != null && linkedFilterNameInfo.isValidLinkProperty())
                                            {
                                                strSubRepClassName = linkedFilterNameInfo.getClassName();
                                                String propertyName = linkedFilterNameInfo.getPropertyName();
                                                try
                                                {
                                                    // This branch updates only the column type.
                                                    // filterNameDataType keeps the value taken from the
                                                    // subreport alias info, and the property's
                                                    // pyStringType is used only to derive a column type
                                                    // when no real column exists.
                                                    subRepFilterNameDataType = getPropertyField(strSubRepClassName.trim(), propertyName, "pyStringType", context.getThread());
                                                    String columnName = RDDatabaseUtils.getColumnForProperty(strSubRepClassName, propertyName, context);
                                                    if (columnName == null)
                                                        strFilterDBColType = RDDatabaseUtils.getDBColumnType(databaseType, subRepFilterNameDataType);
                                                    else
                                                        strFilterDBColType = RDDatabaseUtils.getColumnDataTypeForProperty(strSubRepClassName, propertyName, context);
                                                }
                                                catch (DatabaseException dbex)
                                                {
                                                    oLog.debug("exception is " + dbex);
                                                }
                                                continue;
                                            }
                                            StreamPropertyHandler streamPropertyHandler = StreamPropertyHandler.getInstance(context);
                                            StreamPropertyInfo unexpPropInfo = (StreamPropertyInfo) streamPropertyHandler.process(subRepFieldName, subReportPage);
                                            if (unexpPropInfo.isValidUnexposedProperty())
                                            {
                                                isFilterPropUnxposed = true;
                                                filterNameDataType = unexpPropInfo.getPropertyType().replaceAll(" ", "");
                                                strClassName = unexpPropInfo.getClassName();
                                                strFilterDBColType = RDDatabaseUtils.getDBColumnType(databaseType, filterNameDataType);

                                                continue;
                                            }
                                            StandardPropertyInfo stdPropInfo = RDClipboardUtils.getStandardPropInfo(subRepFieldName, subReportPage, context);
                                            strClassName = stdPropInfo.getClassName();
                                            strFilterDBColType = stdPropInfo.getColumnType();
                                            filterNameDataType = stdPropInfo.getPropertyType();
                                            filterNameDataType = filterNameDataType.replaceAll(" ", "");
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // Properties outside subreports are resolved in the same order: link
                        // property, then unexposed stream property, then standard property.
                        LinkPropertyInfo linkedFilterNameInfo = (LinkPropertyInfo) LinkPropertyHandler.getInstance(context).process(strProp, topPage);
                        if (linkedFilterNameInfo != null && linkedFilterNameInfo.isValidLinkProperty())
                        {
                            strClassName = linkedFilterNameInfo.getClassName();
                            String propertyName = linkedFilterNameInfo.getPropertyName();
                            try
                            {
                                // The data type is the property's pyStringType. The column type is
                                // the real column's type when the property maps to a column, and
                                // otherwise it is derived from the data type.
                                filterNameDataType = getPropertyField(strClassName.trim(), propertyName, "pyStringType", context.getThread());
                                String columnName = RDDatabaseUtils.getColumnForProperty(strClassName, propertyName, context);
                                if (columnName == null)
                                    strFilterDBColType = RDDatabaseUtils.getDBColumnType(databaseType, filterNameDataType);
                                else
                                    strFilterDBColType = RDDatabaseUtils.getColumnDataTypeForProperty(strClassName, propertyName, context);
                            }
                            catch (DatabaseException dbex)
                            {
                                oLog.debug("exception is " + dbex);
                            }
                        }
                        else
                        {
                            StreamPropertyHandler streamPropertyHandler = StreamPropertyHandler.getInstance(context);
                            StreamPropertyInfo unexpPropInfo = (StreamPropertyInfo) streamPropertyHandler.process(strProp, topPage);
                            if (unexpPropInfo.isValidUnexposedProperty())
                            {
                                isFilterPropUnxposed = true;
                                filterNameDataType = unexpPropInfo.getPropertyType().replaceAll(" ", "");
                                strClassName = unexpPropInfo.getClassName();
                                strFilterDBColType = RDDatabaseUtils.getDBColumnType(databaseType, filterNameDataType);
                            }
                            else
                            {
                                StandardPropertyInfo stdPropInfo = RDClipboardUtils.getStandardPropInfo(strProp, topPage, context);
                                strClassName = stdPropInfo.getClassName();
                                strFilterDBColType = stdPropInfo.getColumnType();
                                filterNameDataType = stdPropInfo.getPropertyType();
                                filterNameDataType = filterNameDataType.replaceAll(" ", "");
                            }
                        }
                    }
                }
                // The case-insensitive option only suits text and true-false properties. For any
                // other type a warning is added to the step page, but validation carries on.
                filterNameMappedType = getMappedPRPCType(filterNameDataType);
                if (stepPage.getString(".pyCaseInsensitive").equals("true"))
                {
                    if (!filterNameMappedType.equalsIgnoreCase("text") && !filterNameMappedType.equalsIgnoreCase("truefalse") && !filterNameMappedType.equalsIgnoreCase("true-false"))
                        stepPage.addMessage(strProp + " " + context.getThread().getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzIgnoreCaseTextProperty"));
                }
            }
            // user typed filter value
            String referenceType = RDClipboardUtils.getPropertyReferenceType(strPropertyVal, topPage);
            // A marker such as "InvalidStandardReference" stays as the column type unless a branch
            // below assigns one, for example when the link lookup throws.
            strFilterValDBColType = "Invalid" + referenceType;
            LinkPropertyInfo linkedFilterValueInfo = (LinkPropertyInfo) LinkPropertyHandler.getInstance(context).process(strPropertyVal, topPage);
            if (linkedFilterValueInfo != null && linkedFilterValueInfo.isValidLinkProperty())
            {
                checkTypeCompatibility = true;
                String strFilterValClassName = linkedFilterValueInfo.getClassName();
                String filterValPropName = linkedFilterValueInfo.getPropertyName();
                try
                {
                    strFilterValType = getPropertyField(strFilterValClassName.trim(), filterValPropName, "pyStringType", context.getThread());
                    String columnName = RDDatabaseUtils.getColumnForProperty(strFilterValClassName, filterValPropName, context);
                    if (columnName == null)
                        strFilterValDBColType = RDDatabaseUtils.getDBColumnType(databaseType, strFilterValType);
                    else
                        strFilterValDBColType = RDDatabaseUtils.getColumnDataTypeForProperty(strFilterValClassName, filterValPropName, context);
                }
                catch (DatabaseException dbex)
                {
                    oLog.debug("exception is " + dbex);
                }
            }
            else
            {
                StreamPropertyHandler streamPropertyHandler = StreamPropertyHandler.getInstance(context);
                StreamPropertyInfo unexpPropInfo = (StreamPropertyInfo) streamPropertyHandler.process(strPropertyVal, topPage);
                if (unexpPropInfo.isValidUnexposedProperty())
                {
                    isFilterValUnxposed = true;
                    // Records on the step page that the right-hand side is an unexposed property;
                    // this stays on the page after validation.
                    stepPage.putString("pzPropertyTypeRHS", "unexposed");
                    checkTypeCompatibility = true;
                    strFilterValType = unexpPropInfo.getPropertyType();
                    strFilterValDBColType = RDDatabaseUtils.getDBColumnType(databaseType, strFilterValType);
                }
                else
                    if (referenceType.equalsIgnoreCase("StandardReference"))
                    {
                        checkTypeCompatibility = true;
                        // A standard reference must exist as a property of the report's base
                        // class, or the value is invalid.
                        if (context.getThread().getDictionary().getImmutablePropertyInfo(baseClassName, strPropertyVal) == null)
                        {
                            return false;
                        }
                        StandardPropertyInfo stdPropValInfo = RDClipboardUtils.getStandardPropInfo(strPropertyVal, topPage, context);
                        strFilterValType = stdPropValInfo.getPropertyType();
                        strFilterValDBColType = stdPropValInfo.getColumnType();
                    }
                    else
                        if (referenceType.equalsIgnoreCase("PropertyReference"))
                        {
                            checkTypeCompatibility = true;
                            strFilterValType = RDClipboardUtils.getTypeForPropertyReference(strPropertyVal, topPage, context.getThread());
                            // A property reference reuses the filter name's column type, so the
                            // column check passes trivially and only the mapped data types decide.
                            strFilterValDBColType = strFilterDBColType;
                            if (strFilterValType == null)
                            {
                                topPage.addMessage(strPropertyVal + " " + context.getThread().getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzIsNotDefined"));
                                return false;
                            }
                        }
                        else
                            if (referenceType.equalsIgnoreCase("JoinReference") || referenceType.equalsIgnoreCase("AssociationReference") || referenceType.equalsIgnoreCase("IndexReference"))
                            {
                                checkTypeCompatibility = true;
                                // The prefix is everything before the first dot and the property
                                // is everything after the last: "J1.Customer.Name" gives J1 and
                                // Name.
                                prefix = strPropertyVal.substring(0, strPropertyVal.indexOf("."));
                                strFilter = strPropertyVal.substring(strPropertyVal.lastIndexOf(".") + 1);
                                String filterValClassName = "";
                                if (referenceType.equalsIgnoreCase("JoinReference"))
                                    filterValClassName = RDClipboardUtils.getClassNameForJoinPrefix(prefix, topPage);
                                else
                                    if (referenceType.equalsIgnoreCase("AssociationReference"))
                                        filterValClassName = RDClipboardUtils.getClassNameForAssociationPrefix(prefix, topPage);
                                    else
                                        filterValClassName = RDClipboardUtils.getClassNameForIndexPrefix(prefix, topPage);
                                // If the property does not exist then the value is invalid.
                                if (context.getThread().getDictionary().getImmutablePropertyInfo(filterValClassName, strFilter) == null)
                                {
                                    return false;
                                }
                                strFilterValType = getPropertyField(filterValClassName, strFilter, "pyStringType", context.getThread());
                                StandardPropertyInfo stdPropValInfo = RDClipboardUtils.getStandardPropInfo(strPropertyVal, topPage, context);
                                strFilterValDBColType = stdPropValInfo.getColumnType();
                            }
                            else
                                if (referenceType.equalsIgnoreCase("SubReportColumnReference"))
                                {
                                    checkTypeCompatibility = true;
                                    SubreportPropertyInfo subreportPropertyInfo = RDClipboardUtils.getSubReportAliasInfo(strPropertyVal, topPage, context.getThread());
                                    if (subreportPropertyInfo == null)
                                    {
                                        return false;
                                    }
                                    strFilterValType = subreportPropertyInfo.getPropertyType();
                                    strFilterValDBColType = subreportPropertyInfo.getColumnType();
                                    if (subreportPropertyInfo.isUnexposed())
                                    {
                                        isFilterValUnxposed = true;
                                        strFilterValDBColType = RDDatabaseUtils.getDBColumnType(databaseType, strFilterValType);
                                    }
                                }
                                else
                                    if (strPropertyVal.toLowerCase().startsWith("param."))
                                    {
                                        String strParamVal = strPropertyVal.substring(strPropertyVal.lastIndexOf(".") + 1);
                                        ClipboardProperty cp_Parameters = topPage.getProperty("pyParameters");
                                        Iterator enumParameters = cp_Parameters.iterator();
                                        // use the first parameter with this name that has a type
                                        while (enumParameters.hasNext())
                                        {
                                            ClipboardProperty propParameters = (ClipboardProperty) enumParameters.next();
                                            ClipboardPage pageParameters = propParameters.getPageValue();
                                            String strParam = pageParameters.getString("pyParametersParamName");
                                            if (strParamVal.equals(strParam) && !pageParameters.getString("pyParametersParamType").equals(""))
                                            {
                                                strParamType = pageParameters.getString("pyParametersParamType");
                                                strFilterValType = strParamType;
                                                strDefaultParamVal = pageParameters.getString("pyParametersParamDefaultValue");
                                                break;
                                            }
                                        }
                                    }
                                    else
                                        if (referenceType.equalsIgnoreCase("SQLFunctionReference"))
                                        {
                                            checkTypeCompatibility = true;
                                            strFilterValType = stepPage.getString(".pyRightOperandFunction.pyReturnType");
                                            strFilterValDBColType = RDDatabaseUtils.getDBColumnType(databaseType, strFilterValType);
                                        }
            }
            if (checkTypeCompatibility)
            {
                String strMappedFilterValType = getMappedPRPCType(strFilterValType);

                // A null column type on either side means it could not be resolved, so the filter
                // is rejected.
                if (strFilterDBColType == null || strFilterValDBColType == null)
                {
                    return false;
                }
                /*
                 * If the filter property or filter value is an unexposed property, the corresponding
                 * exposed type is varchar in some cases and date in other cases.
                 * If the filter property is varchar and the filter value is date (or the other way round),
                 * the underlying database is db2 and the varchar side is an unexposed property,
                 * the value is accepted.
                 */
                else if((databaseType.equals("DB2UDB") || databaseType.equals("DB2ZOS"))&&
                           (filterNameMappedType.equalsIgnoreCase("DATE") &&
                        	strMappedFilterValType.equalsIgnoreCase("DATE") )&&
                		   ((strFilterDBColType.equalsIgnoreCase("VARCHAR") &&
                        	strFilterValDBColType.equalsIgnoreCase("DATE") && isFilterPropUnxposed ) ||
                        	(strFilterDBColType.equalsIgnoreCase("DATE") &&
                        	strFilterValDBColType.equalsIgnoreCase("VARCHAR")&& isFilterValUnxposed ))){
                    bFound = true;
                    return bFound;
                }
                else
                {
                    String msg = "";
                    // Mapped data types must match before column types are compared, and each
                    // failure adds a localized message naming both sides with their types.
                    if (filterNameMappedType.equals(strMappedFilterValType))
                    {

                        if (RDDatabaseUtils.checkCompatibilityOfColumnTypes(strFilterDBColType, strFilterValDBColType))
                        {
                            bFound = true;
                            return bFound;
                        }
                        else
                        {
                            msg = strProp + "[" + strFilterDBColType + "], " + strPropertyVal + "[" + strFilterValDBColType + "] " +
                                    context.getThread().getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzNotSameExposedType");
                            stepPage.addMessage(msg);
                            // bFound is still false here, so both mismatch paths return false.
                            return bFound;
                        }
                    }
                    else
                    {
                        msg = strProp + "[" + filterNameDataType + "], " + strPropertyVal + "[" + strFilterValType + "] " +
                                context.getThread().getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzNotSameType");

                        stepPage.addMessage(msg);
                        return bFound;
                    }
                }
            }
        }
        // The prefix comes from the text before a dot that is not the first character, so
        // "Param.Limit" gives Param, matched ignoring case below.
        if (strPropertyVal.indexOf(".") > 0)
            prefix = strPropertyVal.substring(0, strPropertyVal.indexOf("."));
        if (!strPropertyVal.equals(""))
        {
            // A parameter must map to the same type as the filter property. Without a default it
            // is accepted; with one, the default value goes through the literal check in its
            // place.
            if (prefix.equalsIgnoreCase("param"))
            {
                String strMappedParamDataType = getMappedPRPCType(strParamType);
                if (strMappedParamDataType.equalsIgnoreCase(filterNameMappedType))
                {
                    if (strDefaultParamVal.equals(""))
                    {
                        return true;
                    }
                    else
                    {
                        strPropertyVal = strDefaultParamVal;
                    }
                }
                else
                {
                    return false;
                }
            }
            // Literal values are checked against the filter property's data type, which is "" when
            // no filter name was resolved.
            boolean isLocalCompatibile = checkLocalizationCompatibility(context.getThread(), stepPage, strPropertyVal, filterNameDataType);
            return isLocalCompatibile;
        }
        return bFound;
    }

    /**
     * Checks that a literal can be read as the given data type in the thread's locale, falling
     * back to the requestor page's locale if the thread call throws. Integer and Double/Decimal
     * must parse as localized numbers. Date and Date Time accept the symbolic period keywords or a
     * parsed value with a four-digit year. TimeOfDay must parse as a time, Text must pass the
     * multi-valued filter checks, and every other type, including "", is accepted.
     */
    public static boolean checkLocalizationCompatibility(PRThread thread, ClipboardPage stepPage, String strPropertyVal, String strDataType)
    {
        boolean isCompatible = false;
        String localeToUse = "";
        String strTimeZone = "";
        try
        {
            localeToUse = thread.getLocaleName(0);
        }
        catch (Exception ilEx)
        {
            localeToUse = thread.getPublicAPI().findPage("pxRequestor").getString("pxReqLocale");
        }
        if (strDataType.equalsIgnoreCase("Integer"))
        {
            try
            {
                // The parsed result is parsed again with Integer.parseInt, so any result whose
                // text is not a valid int makes the value incompatible.
                Integer.parseInt("" + PRNumberFormat.parseLocalizedAsInteger(localeToUse, strPropertyVal));
                isCompatible = true;
            }
            catch (Exception e)
            {
                return isCompatible;
            }
        }
        else
        {
            if (strDataType.equalsIgnoreCase("Double") || strDataType.equalsIgnoreCase("Decimal"))
            {
                try
                {
                    Double.parseDouble("" + PRNumberFormat.parseLocalizedAsDouble(localeToUse, strPropertyVal));
                    isCompatible = true;
                }
                catch (Exception e)
                {
                    return isCompatible;
                }
            }
            else
            {
                if (strDataType.equalsIgnoreCase("Date") || strDataType.equalsIgnoreCase("Date Time") || strDataType.equalsIgnoreCase("DateTime"))
                {
                    // Keywords such as "today" or "last 30 days" are accepted before any date
                    // parsing is tried.
                    if (isSymbolic(strPropertyVal))
                    {
                        return true;
                    }
                    if (strDataType.equalsIgnoreCase("Date"))
                    {
                        Date date = null;
                        try
                        {
                            date = PRDateFormat.parseAsDate(localeToUse, null, null, strPropertyVal);
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(date);
                            String year = cal.get(Calendar.YEAR) + "";
                            // A year whose decimal text is not four digits long is rejected. Each
                            // date or time failure path calls backoutWorst on the thread's step
                            // status before returning false.
                            if (year.length() != 4)
                            {
                                isCompatible = false;
                                thread.getStepStatus().backoutWorst();
                                return isCompatible;
                            }
                        }
                        catch (InvalidValueException tfe)
                        {
                            isCompatible = false;
                            thread.getStepStatus().backoutWorst();
                            return isCompatible;
                        }
                        isCompatible = true;
                    }
                    else
                    {
                        if (strDataType.equalsIgnoreCase("Date Time") || strDataType.equalsIgnoreCase("DateTime"))
                        {
                            Date date = null;
                            try
                            {
                                // strTimeZone is still "" here because only the locale is read
                                // above.
                                date = PRDateFormat.parseAsDateTime(localeToUse, strTimeZone, null, strPropertyVal);
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(date);
                                String year = cal.get(Calendar.YEAR) + "";
                                if (year.length() != 4)
                                {
                                    isCompatible = false;
                                    thread.getStepStatus().backoutWorst();
                                    return isCompatible;
                                }
                            }
                            catch (InvalidValueException ex)
                            {
                                isCompatible = false;
                                thread.getStepStatus().backoutWorst();
                                return isCompatible;
                            }
                            isCompatible = true;
                        }
                    }
                }
                else
                {
                    if (strDataType.equalsIgnoreCase("TimeOfDay"))
                    {
                        try
                        {
                            PRDateFormat.parseAsTime(localeToUse, null, null, strPropertyVal);
                            isCompatible = true;
                        }
                        catch (Exception ex)
                        {
                            isCompatible = false;
                            thread.getStepStatus().backoutWorst();
                        }
                    }
                    else
                    {
                        if (strDataType.equalsIgnoreCase("Text"))
                        {
                            // The strict check runs first. If it fails, the lenient check runs,
                            // and a value that passes only that one is normalized and written back
                            // to the step's pyFilterValue.
                            isCompatible = RDClipboardUtils.validateMultiValuedFilters(strPropertyVal, false);
                            if (!isCompatible)
                            {
                                isCompatible = RDClipboardUtils.validateMultiValuedFilters(strPropertyVal, true);
                                if (isCompatible)
                                {
                                    // Removes whitespace runs unless the lookahead finds a
                                    // following stretch ending in a double quote. So "a, b"
                                    // becomes "a,b", while the space inside "\"x y\"" stays.
                                    String replaceSpacesRegEx = "\\s+(?!(?:[^\",]|[^\"],[^\"])+\")";
                                    String inputPropertyVal = strPropertyVal.replaceAll(replaceSpacesRegEx, "");
                                    stepPage.putString(".pyFilterValue", inputPropertyVal);
                                }
                            }
                        }
                        else
                        {
                            isCompatible = true;
                        }
                    }
                }
            }
        }
        return isCompatible;
    }

    /**
     * Matches the field name against RULE_RESOLVE_INSKEY, ignoring one leading dot but not case.
     */
    public static boolean isRuleResolvedInsKey(String fieldName)
    {
        if (fieldName.charAt(0) == '.')
        {
            return fieldName.substring(1).equals(RULE_RESOLVE_INSKEY);
        }
        return fieldName.equals(RULE_RESOLVE_INSKEY);
    }

    /**
     * This method adds the properties to dependency list
     *
     * @param thread
     * @param fua
     * @param stepPage
     * @param className
     * @param strPropertyName
     * @return boolean
     */
    public static boolean addPropertiesToDependencyList(PRThread thread, FirstUseAssembler fua, ClipboardPage stepPage, String className, String strPropertyName)
    {
        // Walks a dotted property path segment by segment and records each class rule and property
        // on the FirstUseAssembler. Each segment is looked up in the class reached so far: the
        // input class for the first, then the embedded page class of the previous segment. A
        // segment whose class or property is unknown is skipped without advancing tokenCount, so
        // the next segment is treated as the first again. Returns false only when a class rule
        // cannot be opened, after adding the error to the step page.
        boolean isAddSucces = false;
        String inputClassName = className;
        Dictionary dict = thread.getDictionary();
        StringTokenizer propTokenizer = new StringTokenizer(strPropertyName, ".");
        int tokenCount = 1;
        String className1 = null;
        if (propTokenizer.hasMoreTokens())
        {
            ClassInfo clsInfo = null;
            String strProperty = "";
            char propMode = 'S';
            ImmutablePropertyInfo propInfo = null;
            while (propTokenizer.hasMoreTokens())
            {
                strProperty = propTokenizer.nextToken();
                if (tokenCount == 1)
                {
                    clsInfo = dict.getClassInfo(inputClassName);
                }
                else
                {
                    clsInfo = dict.getClassInfo(className1);
                }
                if (clsInfo == null)
                {
                    continue;
                }
                propInfo = clsInfo.getImmutablePropertyInfo(strProperty);
                if (propInfo == null)
                {
                    continue;
                }
                // Segments with mode 'S', 'L' or 'g' move className1 to their embedded page class.
                // For .A.B from class C, where A has one of these modes with embedded class E, A
                // is noted as (C, A) and B is looked up in E and noted as (E, B).
                propMode = propInfo.getMode();
                if (tokenCount != 1)
                {
                    // For every segment after the first, the owning class becomes the class
                    // reached by the previous segment.
                    inputClassName = className1;
                }
                if (propMode == 'S' || propMode == 'L' || propMode == 'g')
                {
                    if (tokenCount == 1)
                    {
                        className1 = propInfo.getEmbeddedPageClass();
                    }
                    else
                    {
                        inputClassName = className1;
                        className1 = propInfo.getEmbeddedPageClass();
                    }
                    clsInfo = dict.getClassInfo(inputClassName);
                }
                // The first segment opens the input class's rule. Later segments open className1,
                // which by then is the embedded class of the current segment or the class that
                // owns it.
                if (tokenCount == 1)
                {
                    StringMap keys = new HashStringMap();
                    keys.putString("pxObjClass", "Rule-Obj-Class");
                    keys.putString("pyClassName", inputClassName);
                    ClipboardPage classPage = null;
                    try
                    {
                        classPage = thread.getDatabase().open(keys, false);
                    }
                    catch (DatabaseException de)
                    {
                        oLog.error("Error occured during adding the Class Name into FUA dependecny List");
                        stepPage.addMessage(de.getMessage());
                        return false;
                    }
                    fua.noteInstanceUsed(classPage);
                }
                else
                {
                    StringMap keys = new HashStringMap();
                    keys.putString("pxObjClass", "Rule-Obj-Class");
                    keys.putString("pyClassName", className1);
                    ClipboardPage classPage = null;
                    try
                    {
                        classPage = thread.getDatabase().open(keys, false);
                    }
                    catch (DatabaseException de)
                    {
                        oLog.error("Error occured during adding the Class Name into FUA dependecny List");
                        stepPage.addMessage(de.getMessage());
                        return false;
                    }
                    fua.noteInstanceUsed(classPage);
                }
                // The property is recorded against its owning class with a page descriptor built
                // for that class.
                fua.notePropertyUsed(inputClassName, strProperty, fua.createPageDescriptor(null, inputClassName, true, false, false));
                tokenCount++;
            }
        }
        else
        {
            // A name with no segments, such as "" or only dots, is recorded whole against the
            // input class.
            fua.notePropertyUsed(inputClassName, strPropertyName, fua.createPageDescriptor(null, inputClassName, true, false, false));
        }
        isAddSucces = true;
        return isAddSucces;
    }

    /**
     * Resolves the class through getWorkPoolforAbstractClass with no thread or context, so the
     * thread comes from ThreadContainer. When asked, it then swaps in the single concrete
     * implementation class if exactly one exists.
     */
    public static String getWorkPoolOrImplClass(String propertyWithClassName, boolean useImplementationClass)
    {
        String className = null;

        // get only work pool if it is abstract work class
        className = getWorkPoolforAbstractClass(propertyWithClassName, null, null);

        // get the only implementation class if it is framework class
        if (useImplementationClass)
        {
            className = getImplClassForFrameworkClass(className, null);
        }

        return className;
    }

    /**
     * Replaces an abstract Work- or History-Work- class with the current work pool, if one is set.
     *
     * @param strViewClass
     * @return String the class to use
     */
    public static String getWorkPoolforAbstractClass(String strViewClass, PRThread thread, Context context)
    {
        // A null thread is taken from ThreadContainer. Class definitions are fetched through the
        // context when one is given, and through the thread otherwise.
        String outViewClass = strViewClass;
        if (thread == null)
            thread = ThreadContainer.get();

        ClassDefinition aClassDef = null;
        ClassDefinition cdWorkClass = null;
        ClassDefinition cdWorkHistoryClass = null;

        if (context != null)
        {
            aClassDef = RDDatabaseUtils.getClassDefinition(outViewClass, context);
            cdWorkClass = RDDatabaseUtils.getClassDefinition("Work-", context);
        }
        else
        {
            aClassDef = RDDatabaseUtils.getClassDefinition(outViewClass, thread);
            cdWorkClass = RDDatabaseUtils.getClassDefinition("Work-", thread);
        }

        // check if the viewclass is abstract else dont modify viewclass
        if (aClassDef != null && !aClassDef.isConcrete())
        {
            // Only abstract classes are rewritten, and only when the thread page has a non-empty
            // current work pool; otherwise the class is returned unchanged.
            String strCurrentPool = thread.getThreadPage().getString(".pxCurrentWorkPool");
            if (cdWorkClass != null && cdWorkClass.isAncestorOf(outViewClass))
            {
                if (!strCurrentPool.equals(""))
                {
                    // With current pool X-Work, an abstract descendant of Work- becomes X-Work,
                    // and an abstract descendant of History-Work- becomes History-X-Work.
                    outViewClass = strCurrentPool;
                }
            }
            else
            {
                if (context != null)
                    cdWorkHistoryClass = RDDatabaseUtils.getClassDefinition("History-Work-", context);
                else
                    cdWorkHistoryClass = RDDatabaseUtils.getClassDefinition("History-Work-", thread);

                if (cdWorkHistoryClass != null && cdWorkHistoryClass.isAncestorOf(outViewClass))
                {
                    if (!strCurrentPool.equals(""))
                    {
                        outViewClass = "History-" + strCurrentPool;
                    }
                }
            }
        }
        else
        {
            // A concrete or unknown class is returned unchanged, with a warning logged.
            oLog.warn("Invalid " + " class name " + " as " + outViewClass + " should be abstract class" + " and inherited from " + " either Work- or" + " History-Work- ");

        }
        return outViewClass;
    }

    /**
     * Finds the concrete class for the given class if exactly one exists in the current application
     *
     * @param strViewClass
     * @param thread
     * @return
     */
    public static String getImplClassForFrameworkClass(String strViewClass, PRThread thread)
    {
        // Returns the input unless the current application has exactly one concrete descendant.
        // Zero or several descendants, or a thrown exception (which is logged), all leave the
        // class as given.
        String outViewClass = strViewClass;
        String strImplClasses[] = null;
        try
        {
            if (thread == null)
                thread = ThreadContainer.get();
            strImplClasses = thread.getDatabase().getConcreteDescendantsInCurrentApplication(strViewClass);
            if (strImplClasses != null && strImplClasses.length == 1)
            {
                // set the impl class only if just one impl is found
                outViewClass = strImplClasses[0];
            }
        }
        catch (Exception ex)
        {
            oLog.error("Call to getConcreteDescendantsInCurrentApplication failed", ex);
        }
        return outViewClass;
    }

    /**
     * For Secure API, form the correct property names with no .
     *
     * @param clsInfo
     * @param propertyName
     * @return
     */
    public static String propToUseForSecurityAPI(ClassInfo clsInfo, String propertyName)
    {
        // Drops a leading dot, then drops the first segment if it is not a property of the class,
        // so "Alias.Name" becomes "Name". A single unknown name with no dot stays as it is,
        // because indexOf returns -1 and substring(0) keeps the whole string.
        String outPropertyName = propertyName;
        if (propertyName.startsWith("."))
        {
            outPropertyName = propertyName.substring(1);
        }
        StringTokenizer propTokenizer = new StringTokenizer(outPropertyName, ".");
        if (propTokenizer.hasMoreTokens())
        {
            String strProperty = propTokenizer.nextToken();
            ImmutablePropertyInfo propInfo = clsInfo.getImmutablePropertyInfo(strProperty);
            if (propInfo == null)
            {
                outPropertyName = outPropertyName.substring(outPropertyName.indexOf(".") + 1);
            }
        }
        return outPropertyName;
    }

    /**
     *
     * (non-Javadoc)
     * @see com.lanritec.belvarex.priv.reports.utility.IRDCommonUtils#checkCompatibilityOfColumnTypes(java.lang.String, java.lang.String)
     */
    @Override
    public boolean checkCompatibilityOfColumnTypes(String type1, String type2)
    {
        ColumnType columnT1 = getColumnType(type1);
        ColumnType columnT2 = getColumnType(type2);
        return ValidationUtils.isColumnTypesCompatible(columnT1, columnT2);
    }

    /**
     * A string without "#$" is mapped by name. Otherwise the class is the part before "#$" and the
     * property is its last dotted segment, so "Data-X#$.Addr.Zip" queries Zip on Data-X. A
     * DatabaseException is logged and gives null.
     */
    private ColumnType getColumnType(String type)
    {
        int indexOfSep = type.indexOf("#$");
        if (indexOfSep == -1)
        {
            return ColumnType.enumOf(type);
        }
        String className = type.substring(0, indexOfSep);
        String propertyName = type.substring(indexOfSep + 2);
        int indexOfDot = propertyName.lastIndexOf(".");
        if (indexOfDot != -1)
        {
            propertyName = propertyName.substring(indexOfDot + 1);
        }
        PRThread thread = ThreadContainer.get();
        ColumnType columnType = null;
        try
        {
            int sqlType = thread.getDatabase().getColumnSQLTypeForProperty(className, propertyName);
            // If the last-segment lookup returns -9999, the full property reference after "#$" is
            // tried. If that also returns -9999, the type comes from the property's definition
            // instead of a column.
            if (sqlType == -9999)
            {
                // retry with the full property reference
                sqlType = thread.getDatabase().getColumnSQLTypeForProperty(className, type.substring(indexOfSep + 2));
                // no column type available, obtain it from the property type
                if (sqlType == -9999)
                {
                    return getColumnTypeForUnexposedProperty(thread, className, propertyName);
                }
            }
            // Any SQL type that is found is mapped using the SQLSERVER dialect, whatever database
            // the report runs on.
            columnType = ColumnType.enumOf(sqlType, "SQLSERVER");
        }
        catch (DatabaseException e)
        {
            oLog.error("Failed to get the SQL type", e);
        }
        return columnType;
    }

    /**
     * returns the column type of the unexposed property
     * @param thread
     * @param className
     * @param propertyName
     * @return
     */
    private ColumnType getColumnTypeForUnexposedProperty(PRThread thread, String className, String propertyName)
    {
        // The property's pyStringType is converted to a PropertyType and mapped to a column type
        // as SQL Server would store it.
        String propertyType = thread.getDictionary().fromDefinition(className, propertyName, "pyStringType");
        return DatabaseUtils.getColumnTypeForPegaType(DatabaseType.SQLSERVER, PropertyType.enumOf(propertyType));
    }
}
