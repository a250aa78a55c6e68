package com.lanritec.belvarex.data.external.rd.model;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.rd.constants.DatabaseType;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RulesetContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class contains all basic information for a Report.
 */
public class BasicInfo
{

  /**
   * The ModuleVersion registration runs once, when the class is initialized, and records this
   * file's identifier string.
   */
  private static final String VERSION =
          ModuleVersion
                  .register("$Id: BasicInfo.java 204487 2016-07-21 08:55:04Z DeveloperOne $");

  /*
   * Name of the report's results page. For reports saved as rules, this is the
   * report definition instance's name; for dynamically created reports, this is
   * based on the report definition name.
   */
  private String resultsPageName;

  /*
   * Flag indicating if the report is a sub report or not
   */
  private boolean subReport;

  /*
   * The insertWithSelect flag determines whether the report instance to created
   * is an auto-populating report instance. If yes, the report instance to be
   * created will contain the logic to retrieve the list values from the other
   * properties of the same class.
   */
  private boolean insertWithSelect;

  /*
   * The selectAllFromSource flag determines whether the All the data from
   * source class need to be retrieved or not.
   */
  private boolean selectAllFromSource;

  /*
   * Flag indicating if implementation classes should be used during the
   * reporting. This is the same flag as "Include descendants: Yes" option in
   * UI.
   */
  private boolean useImplementationClass;

  /*
   * Flag indicating if all descendant classes should be included during the
   * reporting.
   */
  private boolean includeAllDescendantClasses;

  /*
   * Name of the base class of the report.
   */
  private String className;

  /*
   * Prefix used for tables, where class within all classes having that prefix
   * are included in the report.
   */
  private String baseTablePrefix;

  /*
   * for interface tables applies to class would be present.
   */
  private String appliesToClass;

  /**
   * Name of the system database where the report is to be run.
   */
  private String databaseName;

  /*
   * Database type of the system database where the report is to be run.
   */
  private DatabaseType databaseType;

  /*
   * Schema name of the system.
   */
  private String schemaName;

  /*
   * Flag indicating if layer cake resolution is needed
   */
  private boolean layerCakeResolution;

  /*
   * is summary applied
   */
  private boolean summary;

  /*
   * is Ranked selected true/false
   */
  private boolean ranked;

  /*
   * Key report Unique key that is used to identify report.
   */
  private String pzInsKey;

  /*
   * Report defn update date .
   */
  private String rdUpdateDateTime;

  /*
   * If Approximation needs to be applied
   */

  private boolean approximationAllowed;
  /**
   * This flag is kept separate from approximationAllowed, so the UI checkbox state and the
   * permitted state can differ.
   */
  private boolean approximationCheckedFromUI;
  /*
   * If cached distinct values needs to be used for paramter filter
   */

  private boolean cachedDistinctValues;

  /*
   * Fallback from approximate aggregate queries is required
   */

  private boolean fallbackFromAppxAggrgate;

  /*
   * is processed true/false
   */
  private boolean processed;

  /*
   * is top n rank applied
   */
  private boolean ordered;

  /*
   * In case a query or group has already been ordered to correctly apply TOP/N
   * ranking/percentile, we would like to ignore ordering that may be specified
   * at this level to prevent it may break the semantics of ranking. For
   * example, for a group, a parent group may specify an order that may be
   * inconsistent with this. Also, for a query, an inner query may break the
   * semantics, as it may contain new criteria.
   */
  private boolean ignoreOrder;

  /*
   * The rank field should not be projected if it has already been done at a
   * lower level.
   */
  private boolean ignoreRankField;

  /*
   * Query timeout value configured on report definition
   */
  private long queryTimeout;

  /**
   * This is separate from queryTimeout and, unlike it, is not carried over by the copy
   * constructor.
   */
  private long queryTimeoutInterval;

  /*
   * sortFields setting
   */
  private boolean sortFields;

  /*
   * distinctsetting
   */
  private boolean distinctRows;

  /*
   * rowKeys setting
   */
  private boolean rowKeys;

  /*
   * Start index of report in rows, 0-based. Used for paging through a report.
   */
  private long startIndex;

  /*
   * Maximum number of rows to be returned for the report. Used for paging
   * through a report that will return a certain number of rows per pages.
   */
  private long rowCount;

  /*
   * Maximum number of rows to return from query. Set so that it will not return
   * rows beyond startIndex + rowCount, in order to save memory
   */
  private long maxRecords;

  /*
   * Limit size
   */
  private long limitSize;

  /*
   * offset Size
   */
  private long offsetSize;

  /*
   * Flag indicating if we just want to run a query and return raw data, instead
   * of run the report and return report results. Useful during design mode when
   * previewing a report, if we only want to do the query.
   */
  private boolean queryOnlyMode;

  /*
   * Flag indicating if we just want to run a query with placeholders and
   * parameters values separately.
   */
  private boolean queryWithBindVariablesMode;

  /**
   * Flag indicating if currently running report satifies explicit security
   * criteria. Applying explicit security requires user as well as report
   * information - currently running report and user running that report. If
   * security is not passed and column is marked as "Secure", this flag is set
   * to true, and field is excluded from report at run time.
   */
  private boolean securityViolated = false;

  /*
   * Flag indicating if the report definition is set to respect property-level
   * security of individual properties in the report (which are defined in other
   * rule classes, and which may be using different access groups than the
   * report definition)
   */
  private boolean propertySecurity;

  /**
   * Flag indicating if report constraints are groupable or not. This is false
   * if constraint includes Count or Distinct. In such case, constraint cannot
   * be added to "having". true if constraint does not include Count or Distinct
   * and then can be added to "having".
   */
  private boolean groupOnSortOrder;

  /*
   * Flag indicating if the report definition is set to apply the application
   * context for report criteria (if the criteria are not marked as "constant",
   * meaning that they are global to the application)
   */
  private boolean filterOnAppContext;

  /**
   * The copy constructor carries this over; it is read through isFilterByRuleResolution.
   */
  private boolean filterByRuleResolution;

  /*
   * Flag if order is inside union.
   */
  private boolean metadataUnion;

  /*
   * Flag indicating if prepared values should be replaced in the query.
   */
  private boolean replacePreparedValues;

  /**
   * Flag indicating if this report is getting run from Report Viewer module.
   * This is used in criteria handling, since if using Constants in criteria,
   * then rule resolution process via GroupBy sort order does not work
   */

  private boolean reportViewerMode;

  /**
   * Flag indicating if column names need to be appropriately quoted in the SQL
   * query.
   **/

  private boolean quoteColumn;

  /**
   * This has no field comment; it is read and written only through isSetQuery and setSetQuery.
   */
  private boolean setQuery;

  /**
   * This is set independently of summary; the copy constructor does not carry it over.
   */
  private boolean summaryOnReport;

  /**
   * This names the class on which policy is checked at the report viewer layer (see
   * getContentSource).
   */
  private String contentSource;

  /**
   * The class name on which we have policy defined.
   */
  private String policyClassName;
  /**
   * This is stored as a plain String; no format is checked here.
   */
  private String userTimeZone;
  /**
   * <br>
   * Flag is used to tell whether policy defined on base class or
   * implementation/any other class. policyClassName is used only when
   * baseClassHasPolicy is 'false'.
   **/
  private boolean baseClassHasPolicy;
  /**
   * This is an untyped String mode; any value passes through unchecked.
   */
  private String securityFilterMode;
  /**
   * This records whether union was not applied on population tables; the copy constructor carries
   * it over.
   */
  private boolean unionNotApplied;

  /**
   * This is the raw input flag, kept apart from useAlternateDB, whose getter is further masked by
   * forceUseStandardDB.
   */
  private boolean inputUseAlternateDB;
  /**
   * The flag which denotes whether report should use the standard Database
   * design time data source or alternate data source. This flag, if set to
   * true, will return standard data source
   **/
  private boolean forceUseStandardDB;
  /**
   * Name of the design time data source if it should be forced instead of using
   * the standard data source
   */
  private String forcedDbName;

  /**
   * This is copied by the copy constructor, unlike securityViolated, which restarts at false in a
   * copy.
   */
  private boolean rowLevelSecurityApplied;
  /**
   * This holds the same reference in both instances after a copy; the context itself is not
   * duplicated.
   */
  private RulesetContext rulesetContext;
  /**
   * The stored value is not always what callers see: useAlternateDB() returns false whenever
   * forceUseStandardDB is true.
   */
  private boolean useAlternateDB = false;

  /**
   * Field sequence of parent report - used for grouping. This is required to
   * ensure when column names are not provided, correct column names are
   * generated for the reports
   */
  private ReportContent parent;

  /** The report content this report summarizes, if it is a summary over another query. */
  private ReportContent reportContent;

  /**
   * Map of property name to ReportContent. Useful for Join fields to determine
   * if the same property exists in left-side table. Hence should go to on-first
   * criteria instead of on-criteria
   */
  private Map<StringKey, List<ReportContent>> propToReportContentListMap = new HashMap<StringKey, List<ReportContent>>();

  /**
   * If policy cannot be found, then check if <br>
   * for GB sort order, group cannot be applied <br>
   * for criteria, throw exception or add can't cache to criteria <br>
   * for groups, CCL and counter record, complain <br>
   * for GB policy, field will not be rule resolved (it will not be added to
   * columns due to criteria with false value)
   **/
  private boolean skipWhenPolicyNotFound;

  /**
   * Empty constructor
   */
  public BasicInfo()
  {
  }

  /**
   * copy constructor to avoid shallow copying.
   */
  public BasicInfo(BasicInfo bInfo)
  {
    // The copy takes only the fields assigned below. Everything else, including databaseName,
    // databaseType, schemaName, the ranked, ordered and processed flags, ignoreRankField,
    // securityViolated, queryTimeoutInterval and the policy fields, starts at its default. The
    // property map also starts as a new empty map.
    subReport = bInfo.isSubReport();
    baseTablePrefix = bInfo.getBaseTablePrefix();
    resultsPageName = bInfo.getResultsPageName();
    className = bInfo.getClassName();
    // appliesToClass can be null
    appliesToClass = bInfo.getAppliesToClass();
    approximationAllowed = bInfo.isApproximationAllowed();
    approximationCheckedFromUI = bInfo.isApproximationCheckedFromUI();
    cachedDistinctValues = bInfo.isCachedDistinctValues();
    pzInsKey = bInfo.getPzInsKey();
    rdUpdateDateTime = bInfo.getRdUpdateDateTime();
    fallbackFromAppxAggrgate = bInfo.isFallbackFromAppxAggrgate();
    distinctRows = bInfo.isDistinctRows();
    queryTimeout = bInfo.getQueryTimeout();
    summary = bInfo.isSummary();
    rowCount = bInfo.getRowCount();
    startIndex = bInfo.getStartIndex();
    queryOnlyMode = bInfo.isQueryOnlyMode();
    propertySecurity = bInfo.isPropertySecurityEnabled();
    ignoreOrder = bInfo.isIgnoreOrder();
    groupOnSortOrder = bInfo.isGroupOnSortOrder();
    filterOnAppContext = bInfo.isFilterOnAppContext();
    filterByRuleResolution = bInfo.isFilterByRuleResolution();
    // This copies the effective value, not the raw field. If the source has useAlternateDB=true
    // and forceUseStandardDB=true, the copy stores false, and it stays false even if
    // forceUseStandardDB is cleared later.
    useAlternateDB = bInfo.useAlternateDB();

    // The field is read directly rather than through isInputUseAlternateDB; both give the same
    // value.
    inputUseAlternateDB = bInfo.inputUseAlternateDB;
    // This is copied right after useAlternateDB; the copy's masking relies on both values.
    forceUseStandardDB = bInfo.isForceUseStandardDB();
    forcedDbName = bInfo.getForcedDbName();

    reportViewerMode = bInfo.isReportViewerMode();
    replacePreparedValues = bInfo.isReplacePreparedValuesSet();
    // maxRecords is copied as stored and is not recomputed from the copied startIndex and
    // rowCount.
    maxRecords = bInfo.getMaxRecords();
    limitSize = bInfo.getLimitSize();
    offsetSize = bInfo.getOffsetSize();
    rowKeys = bInfo.getRowKeys();
    sortFields = bInfo.isSortFields();
    queryWithBindVariablesMode = bInfo.isQueryWithBindVariablesMode();
    contentSource = bInfo.getContentSource();
    // The parent is shared, not copied: it holds this report among its subreports, so copying it
    // would copy this report again without end.
    parent = bInfo.getParent();
    unionNotApplied = bInfo.isUnionNotApplied();
    quoteColumn = bInfo.isQuoteColumn();
    rowLevelSecurityApplied = bInfo.isRowLevelSecurityApplied();
    // Both reports share one RulesetContext reference.
    rulesetContext = bInfo.getRulesetContext();
    // The getter has no "is" or "get" prefix; it simply returns the flag.
    skipWhenPolicyNotFound = bInfo.skipWhenPolicyNotFound();
  }

  /**
   * Method returns if approximation is currently checked on UI.
   * 
   * @return
   */
  public boolean isApproximationCheckedFromUI()
  {
    // This reflects the UI checkbox only; approximationAllowed is tracked independently.
    return approximationCheckedFromUI;
  }

  /**
   * Method sets if approximation is currently checked on UI.
   */
  public void setApproximationCheckedFromUI(boolean approximationCheckedFromUI)
  {
    this.approximationCheckedFromUI = approximationCheckedFromUI;
  }

  /**
   * getter method for fallbackFromAppxAggrgate
   * 
   * @return the fallbackFromAppxAggrgate
   */
  public boolean isFallbackFromAppxAggrgate()
  {
    return fallbackFromAppxAggrgate;
  }

  /**
   * setter method for fallbackFromAppxAggrgate
   * 
   * @param fallbackFromAppxAggrgate
   *          the fallbackFromAppxAggrgate to set
   */
  public void setFallbackFromAppxAggrgate(boolean fallbackFromAppxAggrgate)
  {
    this.fallbackFromAppxAggrgate = fallbackFromAppxAggrgate;
  }

  /**
   * getter method for rdUpdateDateTime
   * 
   * @return the rdUpdateDateTime
   */
  public String getRdUpdateDateTime()
  {
    return rdUpdateDateTime;
  }

  /**
   * setter method for rdUpdateDateTime
   * 
   * @param rdUpdateDateTime
   *          the rdUpdateDateTime to set
   */
  public void setRdUpdateDateTime(String rdUpdateDateTime)
  {
    this.rdUpdateDateTime = rdUpdateDateTime;
  }

  /**
   * getter method for pzInsKey
   * 
   * @return the pzInsKey
   */
  public String getPzInsKey()
  {
    return pzInsKey;
  }

  /**
   * setter method for pzInsKey
   * 
   * @param pzInsKey
   *          the pzInsKey to set
   */
  public void setPzInsKey(String pzInsKey)
  {
    this.pzInsKey = pzInsKey;
  }

  /**
   * getter method for approximationAllowed
   * 
   * @return the approximationAllowed
   */
  public boolean isApproximationAllowed()
  {
    return approximationAllowed;
  }

  /**
   * setter method for approximationAllowed
   * 
   * @param approximationAllowed
   *          the approximationAllowed to set
   */
  public void setApproximationAllowed(boolean approximationAllowed)
  {
    this.approximationAllowed = approximationAllowed;
  }

  /**
   * isCachedDistinctValues to determine if cached distinct values should be
   * used the paramter filters
   * 
   * @return the cachedDistinctValues
   */
  public boolean isCachedDistinctValues()
  {
    return cachedDistinctValues;
  }

  /**
   * Setter method for cached distinct values
   * 
   * @param cachedDistinctValues
   *          the cachedDistinctValues to set
   */
  public void setCachedDistinctValues(boolean cachedDistinctValues)
  {
    this.cachedDistinctValues = cachedDistinctValues;
  }

  public String getResultsPageName()
  {
    return resultsPageName;
  }

  public void setResultsPageName(String resultsPageName)
  {
    this.resultsPageName = resultsPageName;
  }

  /**
   * Returns flag indicating if the report is a sub report or not
   *
   * @return
   */
  public boolean isSubReport()
  {
    return subReport;
  }

  /**
   * @return the baseTablePrefix
   */
  public String getBaseTablePrefix()
  {
    return baseTablePrefix;
  }

  /**
   * Returns flag indicating if implementation classes should be used in
   * reporting
   * 
   * @return
   */
  public boolean isUseImplementationClass()
  {
    return useImplementationClass;
  }

  /**
   * @return flag indicating if we include all descendant classes
   */
  public boolean isIncludeAllDescendantClasses()
  {
    return includeAllDescendantClasses;
  }

  /**
   * @return the className
   */
  public String getClassName()
  {
    return className;
  }

  /**
   * @return interface tables appliesToClass
   */
  public String getAppliesToClass()
  {
    return appliesToClass;
  }

  /**
   * @return the databaseName
   */
  public String getDatabaseName()
  {
    return databaseName;
  }

  /**
   * @return the databaseType
   */
  public DatabaseType getDatabaseType()
  {
    return databaseType;
  }

  /**
   * @return the summary
   */
  public boolean isSummary()
  {
    return summary;
  }

  /**
   * @return the ranked
   */
  public boolean isRanked()
  {
    return ranked;
  }

  /**
   * @return the processed
   */
  public boolean isProcessed()
  {
    return processed;
  }

  /**
   * @return the ordered
   */
  public boolean isOrdered()
  {
    return ordered;
  }

  /**
   * @return the ignoreOrder
   */
  public boolean isIgnoreOrder()
  {
    return ignoreOrder;
  }

  /**
   * @return the ignoreRankField
   */
  public boolean isIgnoreRankField()
  {
    return ignoreRankField;
  }

  /**
   * @return the sortFields
   */
  public boolean isSortFields()
  {
    return sortFields;
  }

  /**
   * @return the distinctRows
   */
  public boolean isDistinctRows()
  {
    return distinctRows;
  }

  /**
   * @return the rowKeys
   */
  public boolean getRowKeys()
  {
    return rowKeys;
  }

  /*
   * returns if constraints can be groupable always
   */
  public boolean isGroupOnSortOrder()
  {
    return groupOnSortOrder;
  }

  /*
   * returns if application context specific filter is applied
   */
  public boolean isFilterOnAppContext()
  {
    return filterOnAppContext;
  }

  /*
   * returns if rule resolution is required for filter criteria on GAD's
   */
  public boolean isFilterByRuleResolution()
  {
    return filterByRuleResolution;
  }

  /**
   * Returns timeout value to run query with
   * 
   * @return
   */
  public long getQueryTimeout()
  {
    return queryTimeout;
  }

  /**
   * Returns start index of report, 0-based. This is in terms of the set of rows
   * that get returned from the query, and not correspond to filtered rows. So,
   * if criteria on a report are such that only one row is returned for the
   * entire report, and start index is set to 100, then the row will not be
   * returned since there are no rows beyond that row.
   * <p>
   * Useful for paging through reports.
   */
  public long getStartIndex()
  {
    return startIndex;
  }

  /**
   * Returns maximum number of rows to be returned by report.
   * <p>
   * Useful for paging through reports.
   */
  public long getRowCount()
  {
    return rowCount;
  }

  /**
   * Returns flag indicating if we want to run a query or report.
   */
  public boolean isQueryOnlyMode()
  {
    return queryOnlyMode;
  }

  /**
   * Returns value of "Respect property-level security" option on the "Security"
   * tab of Report Definition rule.
   */
  public boolean isPropertySecurityEnabled()
  {
    return propertySecurity;
  }

  /**
   * @param subReport
   *          the subReport to set
   */
  public void setSubReport(boolean subReport)
  {
    this.subReport = subReport;
  }

  /**
   * @param baseTablePrefix
   *          the baseTablePrefix to set
   */
  public void setBaseTablePrefix(String baseTablePrefix)
  {
    this.baseTablePrefix = baseTablePrefix;
  }

  /**
   * @param useImplementationClass
   *          the useImplementationClass to set
   */
  public void setUseImplemenationClass(boolean useImplementationClass)
  {
    this.useImplementationClass = useImplementationClass;
  }

  /**
   * @param includeAllDescendantClasses
   *          the flag indicating if we include descendants of this class in the
   *          query.
   */
  public void setIncludeAllDescendantClasses(boolean includeAllDescendantClasses)
  {
    this.includeAllDescendantClasses = includeAllDescendantClasses;
  }

  /**
   * @param className
   *          the className to set
   */
  public void setClassName(String className)
  {
    this.className = className;
  }

  /**
   * @param appliesToClass
   *          interface tables appliesToClass
   */
  public void setAppliesToClass(String appliesToClass)
  {
    this.appliesToClass = appliesToClass;
  }

  /**
   * @param databaseName
   *          the databaseName to set
   */
  public void setDatabaseName(String databaseName)
  {
    this.databaseName = databaseName;
  }

  /**
   * @param databaseType
   *          the databaseType to set
   */
  public void setDatabaseType(DatabaseType databaseType)
  {
    // The assert is checked only when the JVM runs with assertions enabled. Without them, a null
    // is stored silently, and later uses of getDatabaseType receive null.
    assert databaseType != null;

    this.databaseType = databaseType;
  }

  /**
   * @param summary
   *          the summary to set
   */
  public void setSummary(boolean summary)
  {
    this.summary = summary;
  }

  /**
   * @param ranked
   *          the ranked to set
   */
  public void setRanked(boolean ranked)
  {
    this.ranked = ranked;
  }

  /**
   * @param processed
   *          the processed to set
   */
  public void setProcessed(boolean processed)
  {
    this.processed = processed;
  }

  /**
   * @param ordered
   *          the ordered to set
   */
  public void setOrdered(boolean ordered)
  {
    this.ordered = ordered;
  }

  /**
   * @param ignoreOrder
   *          the ignoreOrder to set
   */
  public void setIgnoreOrder(boolean ignoreOrder)
  {
    this.ignoreOrder = ignoreOrder;
  }

  /**
   * @param ignoreRankField
   *          the ignoreRankField to set
   */
  public void setIgnoreRankField(boolean ignoreRankField)
  {
    this.ignoreRankField = ignoreRankField;
  }

  /**
   * @param sortFields
   *          the sortFields to set
   */
  public void setSortFields(boolean sortFields)
  {
    this.sortFields = sortFields;
  }

  /**
   * @param distinctRows
   *          the distinctRows to set
   */
  public void setDistinctRows(boolean distinctRows)
  {
    this.distinctRows = distinctRows;
  }

  /**
   * @param rowKeys
   *          the rowKeys to set
   */
  public void setRowKeys(boolean rowKeys)
  {
    this.rowKeys = rowKeys;
  }

  /*
   * set if constraints can be groupable
   */
  public void setGroupOnSortOrder(boolean groupOnSortOrder)
  {
    this.groupOnSortOrder = groupOnSortOrder;
  }

  /*
   * set if application context specific filter is applied
   */
  public void setFilterOnAppContext(boolean filterOnAppContext)
  {
    this.filterOnAppContext = filterOnAppContext;
  }

  /*
   * set if Rule Rsolution is needed
   */
  public void setFilterByRuleResolution(boolean filterByRuleResolution)
  {
    this.filterByRuleResolution = filterByRuleResolution;
  }

  /**
   * Sets timeout value to run query with
   * 
   * @param queryTimeout
   */
  public void setQueryTimeout(long queryTimeout)
  {
    this.queryTimeout = queryTimeout;
  }

  /*
   * Sets the start index for the result set.
   */
  public void setStartIndex(long startIndex)
  {
    this.startIndex = startIndex;
  }

  /**
   * Sets maximum number of rows to be returned by report.
   * 
   * @param asRowCount
   */
  public void setRowCount(long asRowCount)
  {
    this.rowCount = asRowCount;
  }

  /**
   * Sets flag indicating if we just want to run a query or report.
   * 
   * @param asQueryOnlyMode
   */
  public void setQueryOnlyMode(boolean asQueryOnlyMode)
  {
    this.queryOnlyMode = asQueryOnlyMode;
  }

  /**
   * Sets flag indicating value of "Respect property-level security" option on
   * "Security".
   * 
   * @param propertySecurity
   */
  public void setPropertySecurity(boolean propertySecurity)
  {
    this.propertySecurity = propertySecurity;
  }

  /*
   * Method returns the query timeout interval value.
   */
  public long getQueryTimeoutInterval()
  {
    return queryTimeoutInterval;
  }

  /*
   * Method sets the query timeout interval value.
   */
  public void setQueryTimeoutInterval(long queryTimeoutInterval)
  {
    this.queryTimeoutInterval = queryTimeoutInterval;
  }

  /**
   * @return the maxRecords
   */
  public long getMaxRecords()
  {
    // Per the field's rule, this is meant to cover startIndex + rowCount; for example, startIndex
    // 100 with rowCount 50 gives 150.
    return maxRecords;
  }

  /**
   * No range check is made; any long, including zero or negative, is stored as given.
   */
  public void setMaxRecords(long maxRecords)
  {
    this.maxRecords = maxRecords;
  }

  /**
   * @return the limitSize
   */
  public long getLimitSize()
  {
    return limitSize;
  }

  /**
   * Offset and limit are independent longs; nothing here ties them to startIndex or rowCount.
   */
  public long getOffsetSize()
  {
    return offsetSize;
  }

  public void setLimitSize(long limitSize)
  {
    this.limitSize = limitSize;
  }

  public void setOffsetSize(long offsetSize)
  {
    this.offsetSize = offsetSize;
  }

  /**
   * Returns the name of the schema of the system database against which the
   * query associated with the current report is executed.
   * <p>
   * This name is mainly used for the purpose of catalog processing during the
   * Pre-Act and Activate phases of database definition generation.
   * 
   * @return
   */
  public String getSchemaName()
  {
    return schemaName;
  }

  /**
   * Sets the name of the schema of the system database against which the query
   * associated with the current report is executed.
   * 
   * @param schemaName
   */
  public void setSchemaName(String schemaName)
  {
    this.schemaName = schemaName;
  }

  /**
   * Returns whether layer cake resolution is needed
   * 
   * @return
   */

  public boolean isLayerCakeResolution()
  {

    return layerCakeResolution;
  }

  /**
   * setLayerCakeResolution sets if layer cake resolution is needed
   * 
   * @param aflag
   */

  public void setLayerCakeResolution(boolean aflag)
  {
    this.layerCakeResolution = aflag;
  }

  /**
   * Returns the parent report content in this preConnectfiled chain.
   * 
   * @return
   */
  public ReportContent getParent()
  {
    // This may be null; the default constructor leaves it unset.
    return parent;
  }

  /**
   * Sets the parent report content in this preConnectfiled chain.
   * 
   * @param rc
   */
  public void setParent(ReportContent rc)
  {
    // The caller's object is stored by reference, so later changes to it are visible here.
    parent = rc;
  }

  /**
   * Sets the report content this report summarizes: the inner query whose rows are its source
   * (LegacyQueryDefinitionConverter nests a query under the summary that wraps it).
   */
  public void setReportContent(ReportContent aSource)
  {
    reportContent = aSource;
  }

  public boolean isInsertWithSelect()
  {
    return insertWithSelect;
  }

  public void setInsertWithSelect(boolean insertWithSelect)
  {
    this.insertWithSelect = insertWithSelect;
  }

  /**
   * @return the selectAllFromSource
   */
  public boolean isSelectAllFromSource()
  {
    return selectAllFromSource;
  }

  /**
   * @param selectAllFromSource
   *          the selectAllFromSource to set
   */
  public void setSelectAllFromSource(boolean selectAllFromSource)
  {
    this.selectAllFromSource = selectAllFromSource;
  }

  /**
   * This sets only the raw flag; the value read back through useAlternateDB() may still be false
   * if the standard database is forced.
   */
  public void setUseAlternateDB(boolean adb)
  {
    this.useAlternateDB = adb;
  }

  public boolean useAlternateDB()
  {
    // Forcing the standard database wins over the alternate flag. Both true gives false; alternate
    // true with force false gives true.
    return useAlternateDB && !isForceUseStandardDB();

  }

  /**
   * Unlike useAlternateDB(), this returns the raw flag, unmasked by forceUseStandardDB.
   */
  public boolean isInputUseAlternateDB()
  {
    return inputUseAlternateDB;
  }

  public void setInputUseAlternateDB(boolean flag)
  {
    this.inputUseAlternateDB = flag;
  }

  public boolean isForceUseStandardDB()
  {
    return forceUseStandardDB;
  }

  public String getForcedDbName()
  {
    return forcedDbName;
  }

  public void setForcedDbName(String forcedDbName)
  {
    this.forcedDbName = forcedDbName;
  }

  /**
   * Setting this to true also makes useAlternateDB() return false from then on, without touching
   * the stored alternate flag.
   */
  public void setForceUseStandardDB(boolean flag)
  {
    this.forceUseStandardDB = flag;
  }

  /**
   * Returns flag indicating whether currently running report satisfies explicit
   * security criteria based on current report and currently logged in user.
   * This is initialized when user runs a report. Set to true when explicit
   * security fails. Used to exclude field from report if security failed at
   * runtime.
   *
   */
  public boolean isSecurityViolated()
  {
    return securityViolated;
  }

  /*
   * setter method to mark the scenario that security access group is failed at
   * run time.
   */
  public void setSecurityViolated(boolean securityViolated)
  {
    // The default is false, and a copy always starts at false, because the copy constructor does
    // not carry this over.
    this.securityViolated = securityViolated;
  }

  /**
   * Returns flag indicating if this report was run from Report Viewer code.
   * Useful since criteria can contain rule resolution process, in case any of
   * the criteria fields are marked as "Global". This flag helps us determine if
   * we are in report viewer mode or not
   *
   * @return
   */
  public boolean isReportViewerMode()
  {
    return reportViewerMode;
  }

  /**
   * Sets flag indicating if we are in the report viewer mode.
   * 
   * @param reportViewerMode
   */
  public void setReportViewerMode(boolean reportViewerMode)
  {
    this.reportViewerMode = reportViewerMode;
  }

  /**
   * @return the replacePreparedValues
   */
  public boolean isReplacePreparedValuesSet()
  {
    return replacePreparedValues;
  }

  /*
   * @param aReplacePreparedValues the replacePreparedValues to set
   */
  public void setReplacePreparedValues(boolean aReplacePreparedValues)
  {
    this.replacePreparedValues = aReplacePreparedValues;
  }

  /**
   * getter method for securityFilterMode
   *
   * @return the securityFilterMode
   */
  public String getSecurityFilterMode()
  {
    return securityFilterMode;
  }

  /**
   * setter method for securityFilterMode
   *
   * @param asecurityFilterMode
   *          the securityFilterMode to set
   */
  public void setSecurityFilterMode(String asecurityFilterMode)
  {
    this.securityFilterMode = asecurityFilterMode;
  }

  /**
   * @return summaryOnReport
   */
  public boolean isSummaryOnReport()
  {
    return summaryOnReport;
  }

  /**
   * @param aSummaryOnReport
   *          the summaryOnReport to set
   */
  public void setSummaryOnReport(boolean aSummaryOnReport)
  {
    this.summaryOnReport = aSummaryOnReport;
  }

  /*
   * getter method for setQuery
   */
  public boolean isSetQuery()
  {
    return setQuery;
  }

  /*
   * setter method for setQuery
   */
  public void setSetQuery(boolean vSetQuery)
  {
    this.setQuery = vSetQuery;
  }

  public void setMetadataUnion(boolean flag)
  {
    this.metadataUnion = flag;
  }

  public boolean isMetadataUnion()
  {
    return metadataUnion;
  }

  /**
   * Sets whether union was not applied on population tables.
   * 
   * @param flag
   */

  public void setUnionNotApplied(boolean flag)
  {
    this.unionNotApplied = flag;

  }

  public boolean isUnionNotApplied()
  {
    return unionNotApplied;
  }

  /**
   * Getter method for contentSource. contentSource is used to tell on which
   * class policy need to be checked at report viewer layer.
   **/
  public String getContentSource()
  {
    return contentSource;
  }

  /** Setter method for contentSource. */
  public void setContentSource(String contentSource)
  {
    this.contentSource = contentSource;
  }

  /**
   * Getter method for policyClassName. Policy Class Name which we need to check
   * the policies for the processing of Span Criteria.
   **/
  public String getPolicyClassName()
  {
    return policyClassName;
  }

  /** Setter method for policyClassName. */
  public void setPolicyClassName(String policyClass)
  {
    this.policyClassName = policyClass;
  }

  /*
   * Getter method for userTimeZone.
   */
  public String getUserTimeZone()
  {
    return userTimeZone;
  }

  /*
   * Setter method for userTimeZone.
   */
  public void setUserTimeZone(String userTimeZone)
  {
    this.userTimeZone = userTimeZone;
  }

  /**
   * The getter name differs from the field name. When this returns false, policyClassName is the
   * class whose policy applies.
   */
  public boolean isPolicyDefinedOnBaseClass()
  {
    return baseClassHasPolicy;
  }

  /**
   * setBaseClassHasPolicy sets if base class has policy
   * 
   * @param baseClassHasPolicy
   */
  public void setBaseClassHasPolicy(boolean baseClassHasPolicy)
  {
    this.baseClassHasPolicy = baseClassHasPolicy;
  }

  /**
   * Returns flag indicating if we want to run a query with placeholders and
   * parameters values separately.
   */
  public boolean isQueryWithBindVariablesMode()
  {
    return queryWithBindVariablesMode;
  }

  /**
   * Sets flag indicating if we just want to run a query with placeholders and
   * parameters values separately.
   *
   */
  public void setQueryWithBindVariablesMode(boolean queryOnlyWithBindVariables)
  {
    this.queryWithBindVariablesMode = queryOnlyWithBindVariables;
  }

  /**
   * Returns flag indicating if column names need to be appropriately quoted in
   * the SQL query.
   * 
   * @return
   */
  public boolean isQuoteColumn()
  {
    return quoteColumn;
  }

  /**
   * Sets flag indicating if column names need to be appropriately quoted in the
   * SQL query.
   * 
   * @param quoteColumn
   */
  public void setQuoteColumn(boolean quoteColumn)
  {
    this.quoteColumn = quoteColumn;
  }

  /*
   * Returns flag to determine if row level security is applied or not on the
   * report
   */
  public boolean isRowLevelSecurityApplied()
  {
    return rowLevelSecurityApplied;
  }

  /*
   * setter method for rowLevelSecurityApplied
   */
  public void setRowLevelSecurityApplied(boolean rowLevelSecurityApplied)
  {
    this.rowLevelSecurityApplied = rowLevelSecurityApplied;
  }

  /**
   * Getter method for rulesetContext. RulesetContext is used to determine if
   * row level security is defined or not for the report.
   */
  public RulesetContext getRulesetContext()
  {
    return rulesetContext;
  }

  /**
   * setter method for rulesetContext which is used to set RulesetContext
   */
  public void setRulesetContext(RulesetContext vRulesetContext)
  {
    this.rulesetContext = vRulesetContext;
  }

  /**
   * @return the propToReportContentListMap
   */
  public Map<StringKey, List<ReportContent>> getPropToReportContentListMap()
  {
    // This returns the live map, not a copy, so callers add and remove entries on this instance
    // directly.
    return propToReportContentListMap;
  }

  public boolean skipWhenPolicyNotFound()
  {
    return skipWhenPolicyNotFound;
  }

  public void setSkipWhenPolicyNotFound(boolean skipWhenPolicyNotFound)
  {
    this.skipWhenPolicyNotFound = skipWhenPolicyNotFound;
  }

  public int getDatabaseProductMajorVersion() throws DatabaseException
  {
    // The database information is looked up by databaseName on every call, with nothing cached. A
    // DatabaseException from the lookup propagates to the caller.
    return PREngineProvider.getData().getDatabaseInformationMap().get(databaseName, null, null)
            .getProductMajorVersion();
  }
}
