package com.lanritec.belvarex.data.internal.sqlapi.distinctretriever;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.belvarex.data.internal.dictionary.ClassMapImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.priv.database.sqlgen.constants.AggregateType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.SortType;
import com.lanritec.belvarex.priv.database.sqlgen.model.DistinctQueryInfo;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Converts POJO info into relevant NativeSQL builder instances and runs queries against them to retrieve distinct
 * values
 */
public class DistinctValuesRetriever {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  static final LogHelper oLog = new LogHelper("DistinctValuesLogger.Retriever");

  private static final String LIKE_SUFFIX = "%";

  private static final String PREFIX = "PC2";

  private static final String FN_CONVERTNUMERICTOTEXT = "ConvertNumericToText";

  private static final String FN_UPPERCASE = "UpperCase";
  /**
   * Per-call state written by validate and the two public methods, so one instance must not serve
   * concurrent calls; each call overwrites what the previous one left.
   */
  private String columnNameForProperty;
  private String indexColumnName;
  private String modifiedClassName;
  private String modifiedPropertyName;

  /**
   * Accept query info and page name to run NativeSQLBuilder query
   *
   * @param queryInfo Query to run
   * @param resultsPageName Name of page to store results in
   * @param thread Thread context
   * @return Page with results in it
   */
  public ClipboardPage getDistinctValuesForProperty(DistinctQueryInfo queryInfo, String resultsPageName, PRThread thread) {
    // Validate input parameters
    validate(queryInfo, thread);
    boolean useOriginalFlow = shouldWeFallBack(thread, queryInfo);
    // Computed even on the fall-back path because getFilter compares it to choose numeric text
    // conversion over upper-casing.
    indexColumnName = DistinctValueUtils.getIndexPropertyName(modifiedPropertyName, modifiedClassName, thread.getDatabase());

    // run query on IndexDistinctValue table unless there's a fall-back scenario
    if (!useOriginalFlow) {
      return executeQuery(getQueryBuilderForOptimizedQuery(queryInfo, false), resultsPageName, thread); // Run Optimized Query
    } else {
      if (oLog.isDebugEnabled()) {
        oLog.debug("Falling back to original flow");
      }
      return executeQuery(getQueryBuilderForOriginalQuery(queryInfo, thread, false), resultsPageName, thread); // Run Non-Optimized Query
    }
  }

  /**
   * Get Total Count of all Distinct Values for a class and property
   *
   * @param queryInfo Query to run
   * @param thread Thread context
   * @return Total Count of all Distinct Values for a class and property
   */
  public int getDistinctValuesTotalForProperty(DistinctQueryInfo queryInfo, PRThread thread) {
    validate(queryInfo, thread);
    // A time-stamped name keeps this temporary page apart from other pages; it is removed in
    // finally even when the query or read fails.
    final String resultsPageName = "ToTalCount" + System.currentTimeMillis();
    int overAllCount = 0;
    ClipboardPage resultsPage = null;

    try {
      boolean useOriginalFlow = shouldWeFallBack(thread, queryInfo);
      // This must follow shouldWeFallBack, which in turn relies on validate having set
      // modifiedClassName and modifiedPropertyName; the field is read later by the optimized
      // builder and by getFilter.
      indexColumnName = DistinctValueUtils.getIndexPropertyName(modifiedPropertyName, modifiedClassName, thread.getDatabase());

      // run query on IndexDistinctValue table unless there's a fall-back scenario
      if (!useOriginalFlow) {
        resultsPage = executeQuery(getQueryBuilderForOptimizedQuery(queryInfo, true), resultsPageName, thread); // Run Optimized Query
        // Reads the single aggregate row, which carries the count under the alias set by the
        // builder, "pySummaryCount(1)".
        ClipboardProperty fP = resultsPage.getProperty("pxResults").getPropertyValue(1);
        overAllCount = fP.getPageValue().getInteger("pySummaryCount(1)");
      } else {
        if (oLog.isDebugEnabled()) {
          oLog.debug("Falling back to original flow to get total count of distinct values for a class/property pair");
        }
        resultsPage = executeQuery(getQueryBuilderForOriginalQuery(queryInfo, thread, true), resultsPageName, thread); // Run Non-Optimized Query
        ClipboardProperty fP = resultsPage.getProperty("pxResults").getPropertyValue(1);
        overAllCount = fP.getPageValue().getInteger("pySummaryCount(1)");
      }
    } finally {
      // Runs on both success and exception so the temporary page never stays on the clipboard.
      if (resultsPage != null) { // Clean up page on the way out
        resultsPage.removeFromClipboard();
      }
    }
    return overAllCount;
  }

  /**
   * Verifies if the Data-Admin-DistinctValueIndex is configured for the class & property (supplied as input)
   *
   * @param className         class Name
   * @param propertyName      property name
   * @param thread            Thread context
   * @return true if configuration exists, false otherwise
   */
  private boolean isDataAdminDistinctConfigured(String className, String propertyName, PRThread thread) {
    boolean isDataAdminDistinctConfigured = false;

    NativeSQLBuilder queryBuilder = (NativeSQLBuilder) PREngineProvider.getData().getNativeSQLBuilder();
    queryBuilder.select(NativeSQL.field(PREFIX, "pyPropertyName"))
            .from("Data-Admin-DistinctValueIndex", PREFIX)
            .where(NativeSQL.filter("A", "PC2.pyPropertyName", OperatorType.EQ, propertyName, true),
                    NativeSQL.filter("B", "PC2.pyClassName", OperatorType.EQ, className, true))
            .filterLogic("A AND B");

    String resultsPageName = "ToTalCount" + System.currentTimeMillis();
    ClipboardPage resultsPage = null;

    try {
      resultsPage = executeQuery(queryBuilder, resultsPageName, thread);

      // A null page or a zero pxResultCount both mean no configuration row, and therefore the
      // fall-back flow.
      if (resultsPage != null && resultsPage.getInteger("pxResultCount") > 0) {
        isDataAdminDistinctConfigured = true;
      }

      if (oLog.isDebugEnabled()) {
        oLog.debug((isDataAdminDistinctConfigured) ? ("Data Admin Distinct Value configuration exists for class : " + className + " property : " + propertyName) :
                ("Data Admin Distinct Value configuration does not exist for class : " + className + " property : " + propertyName));
      }
    } finally {
      if (resultsPage != null) { // Clean up page on the way out
        resultsPage.removeFromClipboard();
      }
    }
    return isDataAdminDistinctConfigured;
  }

  /**
   * Validates class name and property name combo against dictionary. Throws IllegalArgumentException if they are not found.
   *
   * @param queryInfo Input query information
   */
  private void validate(DistinctQueryInfo queryInfo, PRThread thread) {
    ClassInfo info = thread.getDictionary().getClassInfo(queryInfo.getClassName());
    if (info != null && !info.isUndefined()) {
      modifiedClassName = info.getClassName();
      // Normalized before lookup so the dictionary check, column lookup and index queries all use
      // the same property name.
      modifiedPropertyName = ClassMapImpl.normalizePropertyName(queryInfo.getPropertyName());
      ImmutablePropertyInfo propInfo = info.getImmutablePropertyInfo(modifiedPropertyName);
      if (propInfo == null) {
        throw new IllegalArgumentException(String.format("Invalid property[%s] specified for className[%s]", modifiedPropertyName, modifiedClassName));
      }
      try {
        columnNameForProperty = thread.getDatabase().getColumnForProperty(modifiedClassName, modifiedPropertyName);
      } catch (DatabaseException e) {
        throw new IllegalArgumentException(String.format("Unable to retrieve column information for property[%s] in class[%s]; ", modifiedPropertyName, modifiedClassName), e);
      }
      if (columnNameForProperty == null) {
        throw new IllegalArgumentException(String.format("Unable to retrieve column information for property[%s] in class[%s]; This API doesn't support unexposed properties", modifiedPropertyName, modifiedClassName));
      }
    } else {
      throw new IllegalArgumentException(String.format("Invalid className[%s] specified", queryInfo.getClassName()));
    }
  }

  /**
   * Checks if fall-back to old flow is necessary
   *
   * @param thread Thread context
   * @param queryInfo Information about query to run
   * @return Use fall-back code
   */
  private boolean shouldWeFallBack(PRThread thread, DistinctQueryInfo queryInfo) {
    // fall back to the original flow when the class is not concrete, when it has secured descendant classes
    // for the property, or when no data admin entry for distinct values is configured.
    return (!thread.getDictionary().getClassInfo(modifiedClassName).isConcrete())
            || (!DistinctValueUtils.getListOfSecuredDescendantClasses(modifiedClassName, modifiedPropertyName, thread).isEmpty())
            || (!isDataAdminDistinctConfigured(queryInfo.getClassName(), queryInfo.getPropertyName(), thread));
  }

  /**
   * Runs actual query with passed in arguments and returns the page holding the results
   * @param queryBuilder NativeSQL query
   * @param resultsPageName Page to store results in
   * @param thread Thread context
   * @return Results page
   */
  private ClipboardPage executeQuery(NativeSQLBuilder queryBuilder,  String resultsPageName, PRThread thread) {
    ((PegaDatabase)thread.getDatabase()).executeNativeSQL(resultsPageName, queryBuilder, thread);
    // The query writes its results into a page with this name, which is then looked up; null comes
    // back if no page was created.
    return thread.getPublicAPI().findPage(resultsPageName);
  }

  /**
   * Get Optimized NativeSQLBuilder query to read Distinct Values for properties from the Index-DistinctValue table
   * @param queryInfo Query information
   * @return Appropriate NativeSQLBuilder
   */
  private NativeSQLBuilder getQueryBuilderForOptimizedQuery(DistinctQueryInfo queryInfo, boolean fetchDistinctValuesTotal) {

    String propertyAlias = (queryInfo.getPropertyAlias() == null) ? modifiedPropertyName : queryInfo.getPropertyAlias();

    NativeSQLBuilder queryBuilder = (NativeSQLBuilder) PREngineProvider.getData().getNativeSQLBuilder();
    // Security is turned off for the index table, which is safe to do only because fall-back
    // already sends classes with secured descendants to the original query.
    queryBuilder.setSecurityEnabled(false)
            .from("Index-DistinctValue", PREFIX)
            .where(NativeSQL.filter("A", "pyPropertyName", OperatorType.EQ, modifiedPropertyName, true),
                    NativeSQL.filter("B", "pyClassName", OperatorType.EQ, modifiedClassName, true),
                    NativeSQL.filter("D", indexColumnName, OperatorType.ISNOTNULL, "", true))
            .filterLogic("A AND B AND D");

    if (fetchDistinctValuesTotal) {
      queryBuilder.select(NativeSQL.aggregateField(AggregateType.COUNT, PREFIX, indexColumnName, "pySummaryCount(1)"));
    } else {
      // The first selected column is sorted ascending, so values come back in order; pyCount is
      // added after it and does not affect the sort.
      queryBuilder.select(NativeSQL.field(PREFIX, indexColumnName, propertyAlias)).orderBy(new SortType[]{SortType.ASC}, 1);
      if (queryInfo.includeCount()) {
        queryBuilder.select(NativeSQL.field(PREFIX, "pyCount", queryInfo.getCountAlias()));
      }
    }

    decorateBuilderWithAdditionalInfo(queryBuilder, queryInfo, indexColumnName, fetchDistinctValuesTotal);

    return queryBuilder;
  }


  /**
   * Get Non-Optimized NativeSQLBuilder query
   *
   * @param queryInfo Query information
   * @return Appropriate NativeSQLBuilder
   */
  @SuppressWarnings("deprecation")
  private NativeSQLBuilder getQueryBuilderForOriginalQuery(DistinctQueryInfo queryInfo, PRThread thread, boolean fetchDistinctValuesTotal) {

    String propertyAlias = (queryInfo.getPropertyAlias() == null) ? modifiedPropertyName : queryInfo.getPropertyAlias();

    NativeSQLBuilder queryBuilder = (NativeSQLBuilder) PREngineProvider.getData().getNativeSQLBuilder();
    queryBuilder.from(modifiedClassName, PREFIX)
            .where(NativeSQL.filter("A", columnNameForProperty, OperatorType.ISNOTNULL, "", true))
            .filterLogic("A");

    // The original query reads the base class table with DISTINCT, which may be costly, so an
    // alert is raised.
    queryBuilder.logAlertIfDistinct();

    if (fetchDistinctValuesTotal) {
      // COUNTDISTINCT is needed here because the base table can hold the same value many times,
      // whereas the index table holds one row per value and a plain COUNT is enough.
      queryBuilder.select(NativeSQL.aggregateField(AggregateType.COUNTDISTINCT, PREFIX, columnNameForProperty, "pySummaryCount(1)"));
    } else {
      queryBuilder.select(NativeSQL.field(PREFIX, columnNameForProperty, propertyAlias)).distinct()
              .orderBy(new SortType[]{SortType.ASC}, 1);
      // Per-value counts exist only in the index table, so on this path the request for counts is
      // dropped and only logged.
      if (queryInfo.includeCount()) {
        if (oLog.isDebugEnabled()) {
          oLog.debug("Can't retrieve count when running on non-optimized query");
        }
      }
    }

    decorateBuilderWithAdditionalInfo(queryBuilder, queryInfo, columnNameForProperty, fetchDistinctValuesTotal);

    return queryBuilder;
  }

  /**
   * Constructs Filter instance for the specified column using the filter value and the property type
   *
   * @param queryInfo The pojo containing the filter value
   * @param filterColumn The filter column
   * @return The appropriate Filter instance
   */
  private Filter getFilter(DistinctQueryInfo queryInfo, String filterColumn) {
    Filter filter;
    String filterValue = queryInfo.getFilterValue();
    // Blank or null filter text adds no filter at all.
    if (StringUtils.isBlank(filterValue)) {
      return null;
    }
    // Wraps the value for a case-insensitive contains match: "ab" becomes "%AB%", compared against
    // the upper-cased column.
    filterValue = LIKE_SUFFIX + filterValue.toUpperCase() + LIKE_SUFFIX;
    String column = PREFIX + "." + filterColumn;
    String label = "C";
    // Numeric index columns cannot be upper-cased, so they are turned into text before the LIKE;
    // e.g. a filter of "12" becomes "%12%" and matches 112 and 120.
    if ("pyDistinctIntegerValue".equals(indexColumnName)
            ||  "pyDistinctDecimalValue".equals(indexColumnName)) {
      filter = NativeSQL.filter(label, NativeSQL.function(FN_CONVERTNUMERICTOTEXT, NativeSQL.parameter(column)), OperatorType.LIKE, filterValue, true);
    } else {
      filter = NativeSQL.filter(label, NativeSQL.function(FN_UPPERCASE, NativeSQL.parameter(column)), OperatorType.LIKE, filterValue, true);
    }
    return filter;
  }

  private void decorateBuilderWithAdditionalInfo(NativeSQLBuilder queryBuilder, DistinctQueryInfo queryInfo, String filterColumn, boolean fetchDistinctValuesCount) {

    Filter filter = getFilter(queryInfo, filterColumn);
    if (filter != null) {
      // Existing logic is read before adding the filter, so the new label "C" is appended as "...
      // AND C"; "C" stays free because the built-in filters use only A, B and D.
      StringBuilder filterLogic = new StringBuilder(queryBuilder.getFilterLogic());
      queryBuilder.where(filter);
      queryBuilder.filterLogic(filterLogic.append(" AND ").append(filter.getLogic()).toString());
    }

    if (fetchDistinctValuesCount) {
      // Avoid fetching stuff in this case; we only need the total of all distinct values; regardless of maxRecords
      queryBuilder.setMaxRecords(0L);
    } else if (queryInfo.getMaxRecords() >= 0) {
      queryBuilder.setMaxRecords(queryInfo.getMaxRecords());
    }
  }
}
