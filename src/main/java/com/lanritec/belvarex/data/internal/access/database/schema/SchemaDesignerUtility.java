/*
 * Decides which schema-designer operations the current operator may see or run, and on which
 * databases. getAllowedDBs and the two showOperation methods map operation strings onto
 * SchemaOperation constants, and an unrecognised string matches no case, so nothing is added or
 * false is returned. Each constant pairs the database platforms it supports with the privileges it
 * needs. A check for a named database needs every privilege against that database's proxy class
 * plus a supported platform, while a check without a name tests privileges against "@baseclass"
 * only.
 */
package com.lanritec.belvarex.data.internal.access.database.schema;

import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.schema.PegaSchemaDesignerUtility;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.ArrayList;
import java.util.EnumSet;

public class SchemaDesignerUtility implements PegaSchemaDesignerUtility
{
  private static final String VERSION = ModuleVersion.register("$Id$");
  private static final LogHelper oLog = new LogHelper(SchemaDesignerUtility.class);
  /**
   * Both fields are set only in the constructor; isSupported casts the connection manager to
   * JdbcConnectionManager to read data store configuration.
   */
  final PegaDatabase mDatabase;
  final ConnectionManager mConnectionManager;
  public SchemaDesignerUtility(PegaDatabase aDatabase, ConnectionManager aConnectionManager)
  {
    this.mDatabase = aDatabase;
    this.mConnectionManager = aConnectionManager;
  }

  @Override
  public void getAllowedDBs(String aOperation, ClipboardPage aResultsPage)
  {
    // Accepts only the three non-view operations; any other string leaves aResultsPage unchanged.
    switch (aOperation)
    {
      case "SchemaTool":
          filter(SchemaOperation.SCHEMA_TOOL, aResultsPage);
          break;
      case "ExplainPlan":
          filter(SchemaOperation.EXPLAIN_PLAN, aResultsPage);
          break;
      case "SqlRunner":
          filter(SchemaOperation.SQL_RUNNER, aResultsPage);
          break;
    }
  }

  @Override
  public boolean showOperation(String aOperation)
  {
    boolean show = false;
    switch (aOperation)
    {
      // "DeleteIndex" maps to DROP_INDEX; the view operations are handled only by this overload,
      // which checks privileges alone.
      case "UpdateIndex":
          show = show(SchemaOperation.UPDATE_INDEX);
          break;
      case "DeleteIndex":
          show = show(SchemaOperation.DROP_INDEX);
          break;
      case "SchemaToolView":
          show = show(SchemaOperation.SCHEMA_TOOL_VIEW);
          break;
      case "ExplainPlanView":
          show = show(SchemaOperation.EXPLAIN_PLAN_VIEW);
          break;
      case "SqlRunnerView":
          show = show(SchemaOperation.SQL_RUNNER_VIEW);
          break;
    }
    return show;
  }
  @Override
  public boolean showOperation(String aOperation, String aDbName)
  {
    boolean show = false;
    switch (aOperation)
    {
      // This overload accepts the non-view operations and also checks the platform of aDbName.
      case "UpdateIndex":
          show = show(SchemaOperation.UPDATE_INDEX, aDbName);
          break;
      case "DeleteIndex":
          show = show(SchemaOperation.DROP_INDEX, aDbName);
          break;
      case "SchemaTool":
          show = show(SchemaOperation.SCHEMA_TOOL, aDbName);
          break;
      case "ExplainPlan":
          show = show(SchemaOperation.EXPLAIN_PLAN, aDbName);
          break;
      case "SqlRunner":
          show = show(SchemaOperation.SQL_RUNNER, aDbName);
          break;
    }
    return show;
  }

  private boolean show(SchemaOperation aOperation, String aDbName)
  {
    return aOperation.isSupported(mConnectionManager, mDatabase, aDbName);
  }

  private boolean show(SchemaOperation aOperation)
  {
    // No database is involved, so only privileges against "@baseclass" are tested.
    return aOperation.isSupported(mConnectionManager);
  }

  /**
   * Iterate over Database names, filter out the DADN names and send it in clipboardPage
   *
   * @param aOperation
   * @param aResultsPage
   */
  private void filter(SchemaOperation aOperation, ClipboardPage aResultsPage)
  {
    // A database is kept only when its record's pyRWDatabase is non-empty and the operation is
    // supported there; the page added carries the record's pyRWDatabase value rather than the loop
    // name.
    ArrayList<String> databaseNames = mConnectionManager.getDatabaseNames();
    for (String dbName : databaseNames)
    {
      String dadnName = SchemaDesignerHelper.isDADN(mDatabase, dbName);
      if(dadnName != null && !dadnName.isEmpty() && aOperation.isSupported(mConnectionManager, mDatabase ,dbName ))
      {
        ClipboardPage schemaPage = ClipboardPageFactory.acquire();
        schemaPage.putString("pxObjClass", "Code-Pega-DB-Schema");
        schemaPage.putString("pyDatabaseName", dadnName);
        // Each kept database appends one Code-Pega-DB-Schema page to pxResults.
        aResultsPage.getProperty("pxResults").add(schemaPage);
      }
    }
  }

  /**
   * This enum represents the different ways database views and activities are hidden depending on DB type
   * and the required privileges.
   * DB type means Postgres or Oracle or Others
   *
   */
  enum SchemaOperation
  {
    /**
     * For example EXPLAIN_PLAN_VIEW allows Postgres and Oracle and needs VIEW_EXPLAIN_PLAN, while
     * SCHEMA_TOOL, UPDATE_INDEX and DROP_INDEX allow Postgres only; each constant lists exactly
     * one privilege.
     */
    SCHEMA_TOOL_VIEW(EnumSet.of(DatabaseInformationImpl.DBType.POSTGRES), EnumSet.of(DBAPrivilege.VIEW_SCHEMA)),
    EXPLAIN_PLAN_VIEW(EnumSet.of(DatabaseInformationImpl.DBType.POSTGRES,
                          DatabaseInformationImpl.DBType.ORACLE), EnumSet.of(DBAPrivilege.VIEW_EXPLAIN_PLAN)),
    SQL_RUNNER_VIEW(EnumSet.of(DatabaseInformationImpl.DBType.POSTGRES,
                      DatabaseInformationImpl.DBType.ORACLE), EnumSet.of(DBAPrivilege.VIEW_SELECT_QUERY)),
    //below are activity related
    SCHEMA_TOOL(EnumSet.of(DatabaseInformationImpl.DBType.POSTGRES), EnumSet.of(DBAPrivilege.INTROSPECT_PRIVILEGE)),
    UPDATE_INDEX(EnumSet.of(DatabaseInformationImpl.DBType.POSTGRES), EnumSet.of(DBAPrivilege.CREATE_INDEX_PRIVILEGE)),
    DROP_INDEX(EnumSet.of(DatabaseInformationImpl.DBType.POSTGRES), EnumSet.of(DBAPrivilege.DROP_INDEX_PRIVILEGE)),
    EXPLAIN_PLAN(EnumSet.of(DatabaseInformationImpl.DBType.POSTGRES,
                          DatabaseInformationImpl.DBType.ORACLE), EnumSet.of(DBAPrivilege.EXPLAIN_PLAN_PRIVILEGE)),
    SQL_RUNNER(EnumSet.of(DatabaseInformationImpl.DBType.POSTGRES,
                        DatabaseInformationImpl.DBType.ORACLE), EnumSet.of(DBAPrivilege.RUN_SELECT_QUERY_PRIVILEGE));

    /**
     * Set only through the constructor and only read by isSupported.
     */
    private EnumSet<DatabaseInformationImpl.DBType> mSupportedDBPlatforms;
    private EnumSet<DBAPrivilege> mRequiredPrivileges;

    SchemaOperation(EnumSet<DatabaseInformationImpl.DBType> aSupportedDBPlatforms, EnumSet<DBAPrivilege> aRequiredPrivileges)
    {
      this.mSupportedDBPlatforms = aSupportedDBPlatforms;
      this.mRequiredPrivileges = aRequiredPrivileges;
    }

    /**
     * Checks whether the operation should be Allowed for this database name
     *
     * @param aConnectionManager
     * @param aDatabase
     * @param aDbName
     * @return true if the privileges are granted and the database platform is supported
     */
    public boolean isSupported(ConnectionManager aConnectionManager, PegaDatabase aDatabase, String aDbName)
    {
      // In a multi-tenant environment, belvarex and pegadata are always hidden, before any
      // privilege check.
      if (("belvarex".equalsIgnoreCase(aDbName) || "pegadata".equalsIgnoreCase(aDbName))
          && DataProviderBridge.get().isMultiTenantEnvironment())
      {
        // When the multi-tenant check holds, the base databases are rejected before any privilege
        // is checked.
        return false;// Hide the base databases in a multi-tenant environment
      }
      else
      {
        String proxyClass = "";
        try
        {
          // A connection manager that is not a JdbcConnectionManager throws ClassCastException
          // here, and the catch below turns it into false.
          JdbcConnectionManager jdbcConnectionManager = ((JdbcConnectionManager) aConnectionManager);
          proxyClass =  jdbcConnectionManager.getDataStoreConfig(aDbName).getProxyClassForDB(aDbName);
          if (proxyClass == null || proxyClass.isEmpty())
          {
            // A database with no proxy class is refused without checking any privileges.
            return false;
          }
          for (DBAPrivilege dp : this.mRequiredPrivileges)
          {
            if (!SchemaDesignerHelper.securityCheck(dp, proxyClass))
            {
              return false;
            }
          }
        }
        catch (Exception e)
        {
          // Any failure in config lookup or in the privilege checks is logged with the database
          // name and gives false.
          oLog.error("Privilege not found for database- " + aDbName ,e);
          return false;
        }

        try
        {
          // This is reached only after every privilege has passed; a platform that cannot be found
          // or is not in the set gives false with nothing logged.
          DatabaseInformationImpl.DBType dbPlatform = SchemaDesignerHelper.getDatabasePlatform(aDatabase, aDbName);

          if (this.mSupportedDBPlatforms.contains(dbPlatform))
          {
            return true;
          }
        }
        catch (Exception e)
        {
          // platform could not be determined, treat as unsupported
        }

        return false;
      }
    }

    public boolean isSupported(ConnectionManager aConnectionManager)
    {
      // Privileges are tested against "@baseclass", and true is returned only when every required
      // privilege passes.
      String proxyClass = "@baseclass";

      for (DBAPrivilege dp : this.mRequiredPrivileges)
      {
        if (!SchemaDesignerHelper.securityCheck(dp, proxyClass))
        {
          return false;
        }
      }

      return true;
    }
  }
}
