/*
 * Declares a report content builder working on clipboard pages. Many methods take report
 * definition, criteria, list or parent pages and return a String, such as select, from, where,
 * join, group-by, sort, drill-down and profile clauses. Others check criteria logic and logical
 * expressions, convert criteria values or whole pages between locales, rewrite strings by removing
 * quotes, tokens or special characters, read the user locale and two long record limits, and add
 * days to a Date by category in a given time zone. Several operations come in a shorter and a
 * longer overload, where the longer one adds flags or extra pages.
 */
package com.lanritec.belvarex.priv.database.legacyreports;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

public interface IContentBuilder
{
    static final String VERSION = ModuleVersion
            .register("$Id: IContentBuilder.java 172946 2016-01-28 08:34:48Z UserEcho $");

    String validateCriteriaLogic(ClipboardPage page);

    String compareCriteriaLabels(ArrayList criteriaLabels, ArrayList logicLabels, String logic);

    boolean isValidLogicalExpression(String expression);

    /**
     * The seven-argument overload below takes the same six inputs and adds an isDatabaseAware
     * flag.
     */
    String getFieldComparison2(ClipboardPage contentPage1, ClassDefinition childClass, ClipboardPage criteriaPage, ClipboardPage parentPage, boolean isMergeListJoin,
            String conditionType);

    String getFieldComparison2(ClipboardPage contentPage11, ClassDefinition childClass1, ClipboardPage criteriaPage1, ClipboardPage parentPage1,
            boolean isMergeListJoin1, String conditionType1, boolean isDatabaseAware);

    String convertFromLocale(String value, String sourceLocale, String targetLocale, PublicAPI apl);

    boolean isColumnMappingProperty(String propertyName);

    String getActualColumnName(ClassDefinition classDefinition, String columnName, ParameterPage parameterPage);

    String getImplementationClass(String className, ParameterPage parameterPage);

    String getListSelectClause(ClipboardPage listContentPage);

    String getFilterConditionsWhereClause(ClipboardPage parentPage, ClipboardPage parentPage1);

    String getDDConditionsWhereClause(ClipboardPage parentPage, ClipboardPage ddToAddPage);

    String replaceSpecialChars(String customSummaryFieldName, char type);

    String removeQuotes(String expression);

    String getFromClause(ClipboardPage listContentPage);

    /**
     * The overload below takes the same five inputs and adds an isMergeListJoin flag.
     */
    String getWhereClause2(ClipboardPage contentPage1, String className, ClipboardPage criteriaPage, boolean isCaseSensitive, ClipboardPage parentPage);

    String getWhereClause2(ClipboardPage contentPage11, String className1, ClipboardPage criteriaPage1, boolean isCaseSensitive1, ClipboardPage parentPage1,
            boolean isMergeListJoin);

    /**
     * Returns a raw List, so the element type is not checked and callers cast each element
     * themselves.
     */
    List getMultipleValues(String criteriaName);

    String myTextBox2(String criteriaVal, String sourceLocale, String className1);

    String getCriteriaValueType(String criteriaClass);

    String getGroupByString(ClipboardPage contentPage1, String propName, String className1);

    /**
     * Takes the three inputs of getSummaryFieldsArray plus a parent page, a merge-list-join flag
     * and a condition type.
     */
    String[] getSummaryFieldsArray2(ClipboardPage listPage, String basePropertyName, String summaryFieldName, ClipboardPage parentPage, boolean isMergeListJoin, String conditionType);

    String getUserLocale();

    String getDrillDownWhereClause(ClipboardPage listPage, ClipboardPage drillDownPage);

    /**
     * The StringBuffers are mutable and belong to the caller, so an implementation may write into
     * them as well as return the select clause; pass buffers whose current contents are acceptable
     * to keep.
     */
    String getCustomSummarySelectClause(ClipboardPage listContentPage, StringBuffer groupByBuffer, StringBuffer sumBuffer, String[] summaryFields);

    boolean convertPageFromLocale(ClipboardPage criteriaPage, boolean append);

    String getSortClause(ClipboardPage listContentPage);

    /**
     * Takes the locales, class name and PublicAPI explicitly, while convertPageFromLocale takes
     * only a page and the append flag.
     */
    boolean convertCrtFromLocale(ClipboardProperty criteriaProperty, String sourceLocale, String className, PublicAPI api, boolean append);

    long getMaxListRecSetting();

    /**
     * The eight-argument overload below adds a forSummary flag and one more String.
     */
    String getWhereForProfile(ClipboardPage profilePage, String classname, ClipboardPage parentPage, boolean showAllRecords, ClipboardPage criteriaPage, PublicAPI api);

    String getWhereForProfile(ClipboardPage profilePage1, String classname1, ClipboardPage parentPage1, boolean showAllRecords1, ClipboardPage criteriaPage1, PublicAPI api1,
            boolean forSummary, String str);

    String getWhereClauseFromSelectFlds(ClipboardPage criteriaPage, ClipboardPage listContentPage);

    /**
     * The overload below adds a decrement flag; this one has no such flag.
     */
    Date addDaysByCategory(Date date, int amount, String category, TimeZone timeZone);

    Date addDaysByCategory(Date date, int amount, String category, TimeZone timeZone, boolean decrement);

    long getMaxSumRecSetting();

    String getSummarySelectClause(ClipboardPage listContentPage, StringBuffer groupByBuffer, StringBuffer sumBuffer);

    String removeTokenFromLogic(String input, String token);

    String replaceAll(String source, String target, String replacement);

    /**
     * Several methods here, such as convertFromLocale and getWhereForProfile, take a PublicAPI
     * argument instead of calling this.
     */
    PublicAPI getPublicAPI();

    boolean when(String condition);

    /**
     * Hashtable rejects null keys and null values, so anything an implementation puts into the
     * mapping must be non-null or a NullPointerException follows.
     */
    void addToPyMapping(ClipboardPage page, Hashtable mapping);

    boolean evalBooleanExpression(String expression);

    String[] getClassAndPropertyNameForPrefixedField(ClipboardPage criteriaPage, String condProperty);

    String[] getClassNameAndPropertyName(ClipboardPage criteriaPage, String condProperty);

    /**
     * Takes only the first two inputs of getFieldComparison2, without criteria page, parent page,
     * merge flag or condition type.
     */
    String getFieldComparison(ClipboardPage contentPage1, ClassDefinition childClass);

    String getJoinClause(ClipboardPage parentPage, ClipboardPage listContentPage, boolean isParent, ClipboardPage listPage);

    String getPropPathInContentPage(String propPath, ClipboardPage listPage);

    String[] getSummaryFieldsArray(ClipboardPage listPage, String basePropertyName, String summaryFieldName);

    String getValuesFromListParam(String listParam);

    String getWhereClause(ClipboardPage summaryPage);

    /**
     * Same as the one-argument form with an added class name.
     */
    String getWhereClause(ClipboardPage summaryPage, String className);

    boolean indexOrJoinPresented(ClipboardPage listPage);

    /**
     * Takes no arguments and returns nothing, so any effect can only be on the implementation's
     * own state.
     */
    void getActualPropertyName();

    void preparePyMapping(ClipboardPage parentPage, ClipboardPage criteriaPage);

    boolean resolveCriteriaConditions(ClipboardPage childClass, boolean isExpected);

    boolean softCompareOfDataTypes(String str1, String str2);

    /**
     * The six-argument overload below takes a time zone, a full date and a context name in
     * addition to the date, and an append flag in place of showNow.
     */
    String getStartDate(String aDate, boolean showNow, boolean isInternal);

    String getStartDate(String customTimeZone, String fullDate, String aDate, String contextName, boolean isInternal, boolean append);
}
