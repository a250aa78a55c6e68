/*
 * Extends report content with what native SQL generation needs beyond a plain select:
 * with-queries, start-with and connect-by hierarchy filters, delete, update and merge details, a
 * from-subquery, fetch and holdability settings and several flags. The no-argument and
 * ReportContent constructors give every part a fresh empty object, while the NativeSQLContent
 * constructor rebuilds each part through NativeSQLContentHelper and recurses into the
 * from-subquery. Getters hand out the mutable parts directly so callers edit them in place, and
 * setters replace them wholesale. isUpdateStatement reads the update info to decide whether the
 * content describes an update.
 */
package com.lanritec.belvarex.data.external.sqlapi.model;

import edu.emory.mathcs.backport.java.util.Collections;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.rd.model.SubReport;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativeSQLContent extends ReportContent
{
  private static final String VERSION = ModuleVersion.register("$Id: NativeSQLContent.java 197638 2016-06-14 05:56:37Z DevUserD $");

  /**
   * Default for fetchSize and holdability meaning no value was chosen; as -1 it cannot be confused
   * with a zero setting.
   */
  public static final int VALUE_NOT_SET = -1;

  /**
   * Content of a subquery used as the FROM source, null when there is none; the copy constructor
   * copies it recursively.
   */
  private NativeSQLContent fromSubQueryContent;
  private List<SubReport> withQueries;
  private StartWithInfo startWithInfo;
  private ConnectByInfo connectByInfo;
  private DeleteInfo deleteInfo;
  private UpdateInfo updateInfo;
  private MergeInfo mergeInfo;
  private ParameterPage paramPage;
  private String withAlias;
  private String fromSubqueryAlias;
  private boolean subQueryhasRank = false;
  private boolean cte = false;
  private boolean cteRecursive = false;
  private boolean heirarchy = false;
  private boolean deleteFromWhere;
  private boolean isTenantQualified = true;
  private boolean insertWithValues; // flag to tell whether insert uses values or as select query
  private boolean mergeWithValue;
  /**
   * Keeps VALUE_NOT_SET until setFetchSize is called, which accepts any int without checks.
   */
  private int fetchSize = VALUE_NOT_SET;
  private int holdability = VALUE_NOT_SET;

  private boolean loggingFlag;
  /**
   * Security defaults to on; only an explicit setSecurityEnabled(false) turns it off.
   */
  private boolean isSecurityEnabled = true;
  private boolean noLoggingMode = false;
  /**
   * Null until setZosEntityValues is called; the getter then returns null rather than an empty
   * map.
   */
  private Map<String, String> zosEntityValues = null;

  /**
   * Starts with an empty with-query list and empty hierarchy and statement infos, so their getters
   * return objects ready to fill in place rather than null.
   */
  public NativeSQLContent()
  {
    super();
    withQueries = new ArrayList<SubReport>();
    startWithInfo = new StartWithInfo();
    connectByInfo = new ConnectByInfo();
    deleteInfo = new DeleteInfo();
    updateInfo = new UpdateInfo();
    mergeInfo = new MergeInfo();
  }

  /**
   * Creates a copy of the given report content, including its with-queries, start-with, connect-by, delete,
   * update and merge information
   *
   * @param report
   * @throws BadInputException
   */
  public NativeSQLContent(NativeSQLContent report) throws BadInputException
  {
    // Report content is copied first, then each part is rebuilt into a new object, so adding to or
    // replacing the copy's with-query list or infos does not touch the source's objects.
    NativeSQLContentHelper.copyReportContent(report, this);
    prepareWithQueries(report);
    prepareStartWithInfo(report);
    prepareConnectByInfo(report);
    prepareDeleteInfo(report);
    prepareUpdateInfo(report);
    prepareMergeInfo(report);
    // Recurses through this same constructor, so a chain of nested from-subqueries is copied to
    // its full depth; a null subquery stays null.
    if (report.getFromSubQueryContent() != null)
      this.fromSubQueryContent = new NativeSQLContent(report.getFromSubQueryContent());
    // Only these aliases and flags are assigned directly here; this constructor itself does not
    // touch fetchSize, holdability, tenant, security or logging settings.
    this.withAlias = report.getWithAlias();
    this.fromSubqueryAlias = report.getFromSubqueryAlias();
    this.subQueryhasRank = report.subQueryhasRank();
    this.cte = report.isCte();
    this.cteRecursive = report.isCteRecursive();
    this.heirarchy = report.isHeirarchy();
    this.deleteFromWhere = report.isDeleteFromWhere();
  }

  /**
   * Wraps a plain ReportContent: its report data is copied through the helper, and all native SQL
   * parts start empty, as in the no-argument constructor.
   */
  public NativeSQLContent(ReportContent reportContent) throws BadInputException
  {
    NativeSQLContentHelper.copyReportContent(reportContent, this);
    withQueries = new ArrayList<SubReport>();
    startWithInfo = new StartWithInfo();
    connectByInfo = new ConnectByInfo();
    deleteInfo = new DeleteInfo();
    updateInfo = new UpdateInfo();
    mergeInfo = new MergeInfo();
  }

  /**
   * @return whether security is applied to the query. By default it is true
   */
  public boolean isSecurityEnabled()
  {
    return isSecurityEnabled;
  }

  /**
   * Sets whether security is applied to the query. By default it is true
   *
   * @param aIsSecurityEnabled
   */
  public void setSecurityEnabled(boolean aIsSecurityEnabled)
  {
    this.isSecurityEnabled = aIsSecurityEnabled;
  }

  /**
   * @return the withqueries
   */
  public List<SubReport> getWithqueries()
  {
    return withQueries;
  }

  public StartWithInfo getStartWithInfo()
  {
    return startWithInfo;
  }

  public ConnectByInfo getConnectByInfo()
  {
    return connectByInfo;
  }

  public DeleteInfo getDeleteInfo()
  {
    return deleteInfo;
  }

  public MergeInfo getMergeInfo()
  {
    return mergeInfo;
  }

  /**
   * @param deleteInfo the deleteInfo to set
   */
  public void setDeleteInfo(DeleteInfo deleteInfo)
  {
    this.deleteInfo = deleteInfo;
  }

  public String getWithAlias()
  {
    return withAlias;
  }

  public void setWithAlias(String withAlias)
  {
    this.withAlias = withAlias;
  }

  public String getFromSubqueryAlias()
  {
    return fromSubqueryAlias;
  }

  public void setFromSubqueryAlias(String fromSubqueryAlias)
  {
    this.fromSubqueryAlias = fromSubqueryAlias;
  }

  public boolean subQueryhasRank()
  {
    return subQueryhasRank;
  }

  public void setSubQueryHasRank(boolean subQueryhasRank)
  {
    this.subQueryhasRank = subQueryhasRank;
  }

  public boolean isCte()
  {
    return cte;
  }

  public void setCte(boolean cte)
  {
    this.cte = cte;
  }

  public boolean isCteRecursive()
  {
    return cteRecursive;
  }

  public void setCteRecursive(boolean cteRecursive)
  {
    this.cteRecursive = cteRecursive;
  }

  public boolean isHeirarchy()
  {
    return heirarchy;
  }

  public void setHeirarchy(boolean heirarchy)
  {
    this.heirarchy = heirarchy;
  }

  public NativeSQLContent getFromSubQueryContent()
  {
    return fromSubQueryContent;
  }

  public void setFromSubQueryContent(NativeSQLContent aFromSubQueryContent)
  {
    this.fromSubQueryContent = aFromSubQueryContent;
  }

  public boolean isDeleteFromWhere()
  {
    return deleteFromWhere;
  }

  public void setDeleteFromWhere(boolean deleteFromWhere)
  {
    this.deleteFromWhere = deleteFromWhere;
  }

  public UpdateInfo getUpdateInfo()
  {
    return updateInfo;
  }

  public void setUpdateInfo(UpdateInfo updateInfo)
  {
    this.updateInfo = updateInfo;
  }

  public void setMergeInfo(MergeInfo mergeInfo)
  {
    this.mergeInfo = mergeInfo;
  }
  /**
   * True only when the update info has at least one update field and a non-empty target class; for
   * example, fields set with a target class of "" gives false. Delete and merge infos are not
   * consulted.
   */
  public boolean isUpdateStatement()
  {
    return (!updateInfo.getUpdateFields().isEmpty() && !updateInfo.getTargetClass().isEmpty());
  }

  public boolean isInsertWithValues()
  {
    return insertWithValues;
  }

  public void setInsertWithValues(boolean insertWithValues)
  {
    this.insertWithValues = insertWithValues;
  }

  public boolean isMergeWithValue()
  {
    return mergeWithValue;
  }

  public void setMergeWithValue(boolean mergeWithValue)
  {
    this.mergeWithValue = mergeWithValue;
  }

  /**
   * Method to set how the query needs to be qualifed
   *
   * @param isTenantQualified
   */
  public void setTenantQualification(boolean isTenantQualified)
  {
    this.isTenantQualified = isTenantQualified;
  }

  /**
   * Method to check whether the query should consider tenant qualification
   *
   * @return the tenant qualification flag
   */
  public boolean isTenantQualification()
  {
    return isTenantQualified;
  }

  /**
   * Each prepare method replaces its part with a new object and fills it from the source's
   * matching part through the helper.
   */
  private void prepareUpdateInfo(NativeSQLContent report) throws BadInputException
  {
    updateInfo = new UpdateInfo();
    NativeSQLContentHelper.copyUpdateInfo(report.getUpdateInfo(), updateInfo);
  }

  private void prepareDeleteInfo(NativeSQLContent report)
  {
    deleteInfo = new DeleteInfo();
    NativeSQLContentHelper.copyDeleteInfo(report.getDeleteInfo(), deleteInfo);
  }

  private void prepareMergeInfo(NativeSQLContent report) throws BadInputException
  {
    mergeInfo = new MergeInfo();
    NativeSQLContentHelper.copyMergeInfo(report.getMergeInfo(), mergeInfo);
  }

  /**
   * @param report
   * @throws BadInputException
   */
  private void prepareConnectByInfo(NativeSQLContent report) throws BadInputException
  {
    // noCycle is set here directly because it belongs only to ConnectByInfo; the rest goes through
    // the same FilterInfo helper used for start-with info.
    connectByInfo = new ConnectByInfo();
    connectByInfo.setNoCycle(report.getConnectByInfo().isNoCycle());
    NativeSQLContentHelper.copyAdditionalPropertiesForFilterInfo(report.getConnectByInfo(), connectByInfo);
  }

  /**
   * @param report
   * @throws BadInputException
   */
  private void prepareStartWithInfo(NativeSQLContent report) throws BadInputException
  {
    startWithInfo = new StartWithInfo();
    NativeSQLContentHelper.copyAdditionalPropertiesForFilterInfo(report.getStartWithInfo(), startWithInfo);
  }

  /**
   * @param report
   * @throws BadInputException
   */
  private void prepareWithQueries(NativeSQLContent report) throws BadInputException
  {
    withQueries = new ArrayList<SubReport>();

    // Each with-query is cloned and its basic info re-parented to this content, so the clones
    // belong to the copy; the source's order of with-queries is kept.
    for (SubReport current : report.getWithqueries())
    {
      SubReport newContent = NativeSQLContentHelper.cloneSubReport(current);
      newContent.getContent().getBasicInfo().setParent(this);
      withQueries.add(newContent);
    }
  }

  /**
   * @return the fetchSize
   */
  public int getFetchSize()
  {
    return fetchSize;
  }

  /**
   * @param fetchSize the fetchSize to set
   */
  public void setFetchSize(int fetchSize)
  {
    this.fetchSize = fetchSize;
  }

  /**
   * @return the noLoggingMode
   */
  public boolean isNoLoggingMode()
  {
    return noLoggingMode;
  }

  /**
   * @param noLoggingMode the noLoggingMode to set
   */
  public void setNoLoggingMode(boolean noLoggingMode)
  {
    this.noLoggingMode = noLoggingMode;
  }
  /**
   * @return the zosEntityValues
   */
  public Map<String, String> getZosEntityValues()
  {
    // Hands out a read-only view of the stored copy, so callers cannot change its entries; null
    // means no values were ever set.
    if (zosEntityValues != null)
      return Collections.unmodifiableMap(zosEntityValues);

    return null;
  }
  /**
   * @param aZosEntityValues the zosEntityValues to set
   */
  public void setZosEntityValues(Map<String, String> aZosEntityValues)
  {
    // Copies the argument into a new HashMap, so later changes to the caller's map are not seen
    // here; a null argument makes the HashMap constructor throw NullPointerException.
    this.zosEntityValues = new HashMap<String, String>(aZosEntityValues);
  }
}
