package com.lanritec.belvarex.data.internal.recents;

import com.lanritec.belvarex.common.DictionaryName;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.external.recents.RecentsUtils;
import com.lanritec.belvarex.data.internal.access.SQLSelector;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALStatistic;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RecentsUtilsImpl implements RecentsUtils
{
  private static final LogHelper oLog = new LogHelper(RecentsUtilsImpl.class);
  private static final String VERSION = ModuleVersion.register("$Id: RecentsUtilsImpl.java 98660 2014-07-22 13:34:02Z SampleUser $");
  /**
   * Single shared instance; the private constructor keeps callers on getInstance.
   */
  private static RecentsUtilsImpl gInstance = new RecentsUtilsImpl();
  private RecentsUtilsImpl()
  {

  }
  /**
   * Cached update query, filled lazily by getRecentsQuery.
   */
  private String gRecentsUpdateQuery = null;
    
  public static RecentsUtilsImpl getInstance()
  {
    return gInstance;
  }

  /**
   * Deletes the recents of this operator above maximum. We use one query to achieve this.
   * 
   * The query looks like :
   * 
   * DELETE FROM {Class:System-User-Recents} WHERE pzRecordNumber IN (SELECT "pc0"."L1" FROM ( SELECT pzRecordNumber AS "L1" ,
   * row_number() OVER (ORDER BY pxUpdateDateTime ASC) AS "pzRank" FROM {Class:System-User-Recents} WHERE pxUpdateOpName = {deleteRecents
   * .pyPreparedValues(1)} ) "pc0" WHERE "pc0"."pzRank" <= (SELECT COUNT(*) FROM {Class:System-User-Recents} WHERE pxUpdateOpName =
   * {deleteRecents.pyPreparedValues(1)} ) - {deleteRecents.pyPreparedValues(2) INTEGER})
   * 
   * @param theThread the PRThread associated with this operation
   * @param operatorId the id of the operator
   * @param maxRecents the maximum number of recents that are allowed for this user.
   * @throws DatabaseException
   */
  @Override
  public void deleteExtraRecents(IPRThread theThread, String operatorId, int maxRecents) throws DatabaseException
  {
    StringBuilder query = StringBuilderFactory.acquire();
    // the basics
    query.append("DELETE FROM {Class:").append("System-User-Recents").append("} WHERE pzRecordNumber IN (SELECT \"pc0\".\"L1\" FROM ( ");
    // and the OVER part
    query.append("SELECT pzRecordNumber AS \"L1\", row_number() OVER (ORDER BY pxUpdateDateTime ASC) AS \"pzRank\" FROM {Class:").append("System-User-Recents").append("} WHERE pxUpdateOpName = {deleteRecents.pyPreparedValues(1)}");
    //Add a Where Clause to filter by tenant ID if system is Multitenant.
    boolean isMT = ((IPRNode)theThread.getRequestor().getNode()).isMultiTenantEnvironment();
    // The tenant filter is added both in the ranked subquery and in the COUNT subquery so the rank
    // and the count cover the same rows.
    if(isMT)
    {
    	query.append(" AND pzTenantId = {deleteRecents.pyPreparedValues(3)} ");
    }
    // and the bottom part
    query.append("  ) \"pc0\" WHERE \"pc0\".\"pzRank\" <= (SELECT COUNT(*) FROM {Class:").append("System-User-Recents").append("} WHERE pxUpdateOpName = {deleteRecents.pyPreparedValues(1)}");
    if(isMT)
    {
    	query.append(" AND pzTenantId = {deleteRecents.pyPreparedValues(3)} ");
    }
    // and finally the minus and the end of the query
    query.append(" ) - {deleteRecents.pyPreparedValues(2) INTEGER})");

    // The helper page carries the prepared values; it is removed only after a successful execute,
    // since an exception is rethrown before line 106.
    ClipboardPage deleteRecents = theThread.createPage("Code-Pega-List", "deleteRecents");
    deleteRecents.putString("pyObjClass", "System-User-Recents");
    deleteRecents.putString(".pyPreparedValues(1)", operatorId);
    // Example: with 12 recents for the operator and a maximum of 10, 12 - 10 = 2, so ranks 1 and 2
    // (the two oldest by pxUpdateDateTime) are deleted. If the count is at or below the maximum,
    // the bound is zero or negative and nothing is deleted.
    deleteRecents.putString(".pyPreparedValues(2)", String.valueOf(maxRecents));
    if(isMT)
    {
      deleteRecents.putString(".pyPreparedValues(3)", theThread.getRequestor().getTenantIDHash());
    }
    try
    {
      // Placeholders are resolved from the deleteRecents page: (1) operator, (2) maximum, and (3)
      // tenant hash only when multi-tenant.
      theThread.getDatabase().executeRDB(StringBuilderFactory.exchangeForString(query), deleteRecents);
    }
    catch (DatabaseException dbe)
    {
      oLog.error("Caught db exception while trying to get no of recents ", dbe);
      throw dbe;
    }
    deleteRecents.removeFromClipboard();
  }

  /**
   * Executes the update recents query.
   * 
   * @param recent the recent clipboard page
   * @param theThread the PRThread associated with this operation
   * @param updateQuery the update query
   * @param tableName the name of the table to store recents in.
   * @param columnList the list of columns to set the values on
   * @param connection the database connection
   * @param tableInfo the table information for the table in which the recents are modelled.
   * @throws DatabaseException
   */
  @Override
  public void updateExistingRecent(ClipboardPage recent, IPRThread theThread, String updateQuery, String tableName,
                                   List columnList, DatabaseConnection connection, TableInformation tableInfo) throws DatabaseException
  {
    PALDuration timer = null;
    try
    {
      // PAL statistics are recorded only when a thread and its PAL exist; the timer is started
      // only when the elapsed statistic is available, and stopped in the outer finally.
      IPAL pal = (theThread != null ? (IPAL)theThread.getPAL() : null);
      if (pal != null)
      {
        ((PALCount)pal.getStatVal(PREngineProvider.getMon().getPALStatFinder().getRDBIOCount())).increment();
        PALStatistic timerStat = PREngineProvider.getMon().getPALStatFinder().getRDBIOElapsed();
        if (timerStat != null) {
          timer = ((PALDuration)pal.getStatVal(timerStat));
          timer.startRecursiveTiming();
        }

      }
      
      // The statement is closed in the inner finally whether binding or execution succeeds or
      // fails.
      DatabasePreparedStatement stmt = connection.prepareStatement(updateQuery, "System-User-Recents", null, tableName);
      // The tenant id is taken off the page before binding, so the bound tenant value does not
      // come from the page's own property.
      recent.remove("pzTenantId");
      try
      {
        PREngineProvider.getData().getPageDatabaseMapper().fillInStatementFromPageWithStream(recent, null, null, columnList, tableInfo, stmt, theThread);
        stmt.execute();
      }
      catch (InvalidStreamError ise)
      {
        oLog.error("Got invalid stream error while saving recent with key " + recent.getString("pyRecordKey") + " for operator " +
                   recent.getString("pxUpdateOpName"), ise);
      }
      finally
      {
        stmt.close();
      }
    }
    catch (SQLException ex)
    {
      oLog.error("Caught exception while trying to save recent with key " + recent.getString("pyRecordKey") + " for operator " +
                 recent.getString("pxUpdateOpName"), ex);
    }
    finally
    {
      if (timer != null) {
        timer.stopTiming();
      }
    }
  }

  /**
   * Creates a list of columns where the order is important.
   */
  @Override
  public List getColumnList(IPRThread theThread, TableInformation tableInfo) throws DatabaseException
  {
    // only the interesting columns
    Iterator columnIter = tableInfo.getColumnList().iterator();
    Map<String, Column> columns = new HashMap<String, Column>();
    while (columnIter.hasNext())
    {
      Column column = (Column)columnIter.next();
      String columnName = column.getName().toLowerCase();
      // Names are compared lowercased so the table's column case does not matter; a column not in
      // this set is never looked up below, and a missing one yields a null entry in the map.
      if (columnName.equals("pzpvstream") ||
          columnName.equals("pxupdatedatetime") ||
          columnName.equals("pyrecordkey") ||
          columnName.equals("pylabel") ||
          columnName.equals("pxupdateopname") ||
          columnName.equals("pztenantid") ||
          columnName.equals("pycontenttype") ||
          columnName.equals("pyclassname") )
      {
        columns.put(columnName.toLowerCase(), column);
      }
    }

    // Order matters: the list is consumed positionally by fillInStatementFromPageWithStream to
    // bind the parameters of the query from getRecentsQuery, so entries must match that query's
    // placeholders one for one. Adding, removing or reordering an entry shifts every later
    // binding.
    List columnList = new ArrayList(10);
    // the content type
    columnList.add(new Column((Column)columns.get("pycontenttype"), DictionaryName.PropertyName.sContentType));
    // the class name
    columnList.add(new Column((Column)columns.get("pyclassname"), "pyClassName"));
    // the pvstream
    columnList.add(new Column((Column)columns.get("pzpvstream"), "pzPVStream"));
    // the updatedatetime
    columnList.add(new Column((Column)columns.get("pxupdatedatetime"), "pxUpdateDateTime"));
    // the record key
    columnList.add(new Column((Column)columns.get("pyrecordkey"), "pyRecordKey"));
    // the label
    columnList.add(new Column((Column)columns.get("pylabel"), "pyLabel"));
    // the object key is set based on record key
    columnList.add(new Column((Column)columns.get("pyrecordkey"), "pyRecordKey"));
    // where the operatorid
    columnList.add(new Column((Column)columns.get("pxupdateopname"), "pxUpdateOpName"));
    // where the tenant id
    boolean isMT = ((IPRNode)theThread.getRequestor().getNode()).isMultiTenantEnvironment();
    // Each tenant entry directly follows its operator entry and is added only in a multi-tenant
    // node, matching the query generated with the same isMT flag; both must agree or parameter
    // counts differ.
    if(isMT)
    {
    	columnList.add(new Column((Column)columns.get("pztenantid"), "pzTenantId"));
    }
    // where the operatorid
    columnList.add(new Column((Column)columns.get("pxupdateopname"), "pxUpdateOpName"));
    if(isMT)
    {
    	columnList.add(new Column((Column)columns.get("pztenantid"), "pzTenantId"));
    }
    // where the operatorid
    columnList.add(new Column((Column)columns.get("pxupdateopname"), "pxUpdateOpName"));
    if(isMT)
    {
    	columnList.add(new Column((Column)columns.get("pztenantid"), "pzTenantId"));
    }
    // where the operatorid
    columnList.add(new Column((Column)columns.get("pxupdateopname"), "pxUpdateOpName"));
    if(isMT)
    {
    	columnList.add(new Column((Column)columns.get("pztenantid"), "pzTenantId"));
    }
    // where the operatorid
    columnList.add(new Column((Column)columns.get("pxupdateopname"), "pxUpdateOpName"));
    if(isMT)
    {
    	columnList.add(new Column((Column)columns.get("pztenantid"), "pzTenantId"));
    }
    // where the recordkey
    columnList.add(new Column((Column)columns.get("pyrecordkey"), "pyRecordKey"));
    // where the operatorid
    columnList.add(new Column((Column)columns.get("pxupdateopname"), "pxUpdateOpName"));
    if(isMT)
    {
    	columnList.add(new Column((Column)columns.get("pztenantid"), "pzTenantId"));
    }
    // where the operatorid
    columnList.add(new Column((Column)columns.get("pxupdateopname"), "pxUpdateOpName"));
    if(isMT)
    {
    	columnList.add(new Column((Column)columns.get("pztenantid"), "pzTenantId"));
    }
    return columnList;
  }

  /**
   * Gets the recents query. If not set, get the table name from the class mapping table and setup the query. Once this has been done, return the query.
   * 
   * @param aThread - the thread
   * @return the query, as a string.
   * @throws DatabaseException
   */
  @Override
  public String getRecentsQuery(IPRThread aThread) throws DatabaseException
  {
    // The query is built once and cached for every later caller, using the table name and
    // multi-tenant flag of the first thread that reaches here; the check is unsynchronized, so
    // concurrent first calls may each build it.
    if (gRecentsUpdateQuery == null)
    {
      EngineDatabaseTable table = PREngineProvider.getData().getClassMap().getTableName("System-User-Recents", (EngineDatabase)aThread.getDatabase());
      String tableName = table.getFullyQualifiedTableName();
      boolean isMT = ((IPRNode)aThread.getRequestor().getNode()).isMultiTenantEnvironment();
      gRecentsUpdateQuery = SQLSelector.getSQLGenerator((DatabaseInformationImpl)aThread.getDatabase().getDBInfo(table.getDBName())).getRecentsUpdateQuery(tableName, isMT);
    }
    return gRecentsUpdateQuery;
  }
}
