/*
 * Keeps the last reserved id for each organization and prefix in Data-UniqueID rows keyed by an
 * instance key built from both, and can also have the database itself produce a finished id.
 * createOrUpdateId builds either a merge that inserts or updates, or a guarded update, and reports
 * whether the SQL returned rows; getLastId reads the stored value back. generateIdFromDB resolves
 * tenant context, borrows a JDBC connection for the table's database, uses the SQL generator
 * chosen for that database, and returns the connection whether or not generation succeeds.
 */
package com.lanritec.belvarex.data.internal.access.idgenerator;

import com.google.common.base.Throwables;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.access.SQLGenerator;
import com.lanritec.belvarex.data.internal.access.SQLSelector;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationMapImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.SQLException;
import java.util.List;

public class IdGeneratorPersistentServiceImpl
  implements IdGeneratorPersistentService
{
  private static final String VERSION = ModuleVersion.register("$Id$");
  private static final String DATA_UNIQUEID_CLASSNAME = "Data-UniqueID";
  private static final String SRC_PREFIX = "SRC";
  private static final String DST_PREFIX = "DST";
  private static final String LAST_RESERVED_ID = "pyLastReservedID";
  private static LogHelper oLog = new LogHelper(IDGeneratorService.class);

  /**
   * True only when executeNativeSQL returns a non-empty list.
   */
  public boolean createOrUpdateId(String prefix, String aPyOrganization, long currentId, int updateInterval, boolean create, PRThread prThread)
    throws DatabaseException
  {
    INativeSQLBuilder queryBuilder = createSqlQuery(prefix, aPyOrganization, currentId, updateInterval, create);
    List results = PREngineProvider.getData().executeNativeSQL(queryBuilder, prThread);
    if (!results.isEmpty()) {
      return true;
    }
    return false;
  }

  public long getLastId(String prefix, String aPyOrganization, PRThread prThread) throws DatabaseException
  {
    // Reads the last reserved id under the alias LASTRESERVEDID from the row whose key matches;
    // organization "org1" with prefix "c-" looks up "DATA-UNIQUEID ORG1!C-".
    INativeSQLBuilder queryBuilder = DataProviderBridge.get().getNativeSQLBuilder().select(NativeSQL.field("UI", "pylastreservedid", "LASTRESERVEDID")).from("Data-UniqueID", "UI").where(NativeSQL.filter("A", "UI.pzInsKey", OperatorType.EQ, getpzInsKey(getpzInsName(prefix, aPyOrganization)), Boolean.valueOf(true))).filterLogic("A");

    List results = PREngineProvider.getData().executeNativeSQL(queryBuilder, prThread);
    // Only the first row is read; no row yields 0, and a stored value that is not a number throws
    // NumberFormatException.
    if (!results.isEmpty()) {
      String id = ((StringMap)results.get(0)).getString("LASTRESERVEDID");
      return Long.parseLong(id);
    }

    return 0L;
  }

  public String generateIdFromDB(String aPrefix, String aPyOrganization, String aSuffix, EngineDatabase engDB)
    throws DatabaseException
  {
    // Stays empty outside multi-tenant mode; inside it, the requestor's tenant hash is used, or
    // "shared" when the database has no thread.
    String sTenantID = "";
    IPRThread aThread = engDB.getThread();

    if (DataProviderBridge.get().isMultiTenantEnvironment()) {
      sTenantID = aThread == null ? "shared" : aThread.getRequestor().getTenantIDHash();
    }
    try
    {
      DatabaseTable table = DataProviderBridge.get().getClassMap().getTableName("Data-UniqueID", engDB);

      DatabaseInformationImpl dbInfo = DatabaseInformationMapImpl.getDBInfoMap().get(table.getDBName(), null, (DatabaseImpl)engDB);

      // The connection is returned in the finally block below, so a failing generator still
      // releases it.
      DatabaseConnectionImpl aConn = (DatabaseConnectionImpl)((JdbcConnectionManager)DataProviderBridge.get().getConnectionManager(true, true, null)).getConnection(table.getDBName(), engDB.getThread(), true);

      String sUniqueID;
      try
      {
        // The SQL generator is chosen from the database information of the table's database.
        SQLGenerator sqlGen = SQLSelector.getSQLGenerator(dbInfo);

        sUniqueID = sqlGen.getDataUniqueID((DatabaseImpl)engDB, aConn, aPrefix, aPyOrganization, aSuffix, sTenantID);
        if (oLog.isDebugEnabled())
          oLog.debug("[getDataUniqueID] returning ID \"" + sUniqueID + "\"");
      }
      finally
      {
        ((JdbcConnectionManager)DataProviderBridge.get().getConnectionManager(true, true, null)).returnConnection(aConn);
      }
      return sUniqueID;
    }
    catch (SQLException ex)
    {
      // Only SQLException is caught here, so DatabaseExceptions from the table lookup pass through
      // unchanged; the stack trace is logged only when debug logging is on.
      oLog.fatal("[getDataUniqueID] Calling stored procedure with error from DatabaseImpl");
      if (oLog.isDebugEnabled()) {
        oLog.error(Throwables.getStackTraceAsString(ex));
      }
      throw new DatabaseException(ex, "Calling getDataUniqueID");
    }
  }

  /**
   * Both branches store currentId + updateInterval as the new last reserved id: 1000 and 500 store
   * 1500. With create, a merge matches on the instance key, updating the value on a match and
   * otherwise inserting all six columns. Without create, the update applies only where the stored
   * value is at most the new one, so the stored reservation never moves backward.
   */
  private INativeSQLBuilder createSqlQuery(String prefix, String aPyOrganization, long currentId, int updateInterval, boolean create)
    throws DatabaseException
  {
    INativeSQLBuilder queryBuilder = DataProviderBridge.get().getNativeSQLBuilder();
    String pxInsName = getpzInsName(prefix, aPyOrganization);
    String pyLastReservedID = doCalculateAdvanceReservedId(currentId, updateInterval);
    String pzInsKey = getpzInsKey(pxInsName);

    if (create) {
      queryBuilder.mergeIntoClass("Data-UniqueID", "DST").using("SRC", NativeSQL.valueField("pxInsName", pxInsName), NativeSQL.valueField("pxObjClass", "Data-UniqueID"), NativeSQL.valueField("pyLastReservedID", pyLastReservedID), NativeSQL.valueField("pyOrganization", aPyOrganization), NativeSQL.valueField("pyPrefix", prefix), NativeSQL.valueField("pzInsKey", pzInsKey)).on(NativeSQL.filter("F1", "DST.pzInsKey", OperatorType.EQ, "SRC.pzInsKey", Boolean.valueOf(false))).filterLogic("F1").whenMatchedThenUpdateColumn(NativeSQL.upsertField("pyLastReservedID")).whenNotMatchedThenInsertValue(NativeSQL.upsertField("pxInsName"), NativeSQL.upsertField("pxObjClass"), NativeSQL.upsertField("pyLastReservedID"), NativeSQL.upsertField("pyOrganization"), NativeSQL.upsertField("pyPrefix"), NativeSQL.upsertField("pzInsKey"));
    }
    else
    {
      queryBuilder.updateInClass("Data-UniqueID").updateForColumns(NativeSQL.updateField("pyLastReservedID", pyLastReservedID)).where(NativeSQL.filter("A", ".pzInsKey", OperatorType.EQ, getpzInsKey(getpzInsName(prefix, aPyOrganization)), Boolean.valueOf(true)), NativeSQL.filter("B", ".pyLastReservedID", OperatorType.LTE, pyLastReservedID, Boolean.valueOf(true))).filterLogic("A AND B");
    }
    return queryBuilder;
  }

  /**
   * Upper-cased class name, a space, then the instance name: "ORG1!C-" becomes "DATA-UNIQUEID
   * ORG1!C-".
   */
  private String getpzInsKey(String pzInsName)
  {
    return "Data-UniqueID".toUpperCase() + " " + pzInsName;
  }

  /**
   * Organization, "!", then prefix, all upper-cased, with a null part left out: (null, "c-") gives
   * "!C-", and (null, null) gives "!".
   */
  private String getpzInsName(String prefix, String aPyOrganization) {
    String pzInsName = "";

    if (aPyOrganization != null) {
      pzInsName = aPyOrganization;
    }

    pzInsName = pzInsName + "!";

    if (prefix != null) {
      pzInsName = pzInsName + prefix;
    }

    pzInsName = pzInsName.toUpperCase();
    return pzInsName;
  }

  /**
   * The int interval widens to long before the addition.
   */
  private String doCalculateAdvanceReservedId(long currentId, int advanceId) {
    return String.valueOf(currentId + advanceId);
  }
}
