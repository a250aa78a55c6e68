package com.lanritec.belvarex.data.internal.access.paas;

import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.paas.IPaaSQueryItemHandler;
import com.lanritec.belvarex.data.external.access.paas.PaaSHelperAPI;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.access.ExceptionInformation;
import com.lanritec.belvarex.data.internal.access.rdb.ParseException;
import com.lanritec.belvarex.data.internal.access.rdb.SQLParser;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;

import java.sql.SQLException;

/**
 * This class provides helper methods to perform data layer operations in support of the PaaS
 * framework.
 */
public class PaaSHelper
{
  
  // The version string for this class
  private static final String VERSION = ModuleVersion.register("$Id: PaaSHelper.java 70815 2013-10-08 15:38:41Z DevThree $");
  /**
   * Code for logging.
   */
  private static final LogHelper oLog = new LogHelper(PaaSHelper.class);

  /**
   * Perform query.
   * @param aSQL SQL for the query
   * @param aHandler handler for the query
   * @throws BadClassDefinitionException
   * @throws DatabaseException
   */
  public static void            performQuery        (String aSQL, IPaaSQueryItemHandler aHandler) throws BadClassDefinitionException, DatabaseException
  {
    // Transform the SQL.
    SQLParser spExtractor = new SQLParser(aSQL, (EngineDatabase) ThreadContainer.get().getDatabase(), null);
    try
    {
      // A parse failure is logged and the query is not run.
      spExtractor.parse();
    }
    catch(ParseException pEx)
    {
      oLog.error("FIXME", pEx);
      throw new BadClassDefinitionException("", "Unable to parse query: " + aSQL);
    }
    // The rewritten SQL, not the caller's text, is what runs against the database.
    String sPostSQL = spExtractor.getPostSQL();
    
    // Establish the database connection across which the query will be run.
    ClassDefinition cdiRef = spExtractor.getBestClass();
    // The connection is chosen by the class the parser picks as best, so a query with no
    // resolvable class cannot run.
    if (cdiRef == null)
    {
      // FIXME: Use a better message here.
      throw new BadClassDefinitionException("", "FIXME");
    }
    DatabaseTable dtLookup      = cdiRef.getTable();
    String        sDBName       = dtLookup.getDBName();
    DatabaseConnection dcForQuery = null;
    DatabasePreparedStatement dpsQuery = null;
    DatabaseResultSetAPI      drsResults = null;
    try
    {
      // Issue the query.
      dcForQuery = ((JdbcConnectionManager)DataProviderBridge.get().getConnectionManager(true, true, null)).getConnection(sDBName, null, false);
      dpsQuery = dcForQuery.prepareStatement(sPostSQL, null, "select", null);
      drsResults = dpsQuery.executeQuery();
      // Pass each result row to the handler.
      while (drsResults.next())
      {
        // Rows are handed over one at a time while the result set is open; the handler must not
        // keep the result set itself, though the event copies the row's values.
        aHandler.onQueryItem(new PaaSQueryItemEvent(drsResults));
      }
    }
    catch (SQLException sqlEx)
    {
      // SQL failures are rethrown as a database exception carrying the post-parse SQL and database
      // name.
      throw ExceptionInformation.createExceptionDueToDBFailure(sqlEx, 30, "Problem encountered running query: " + sPostSQL, sDBName, null, null);
    }
    finally
    {
      // Resources are released in reverse order of acquisition, each close guarded so one failure
      // does not skip the rest.
      if (drsResults != null)
      {
        try
        {
          drsResults.close();
        }
        catch (SQLException sqlEx)
        {
          oLog.warnForced("Error closing result set", sqlEx);
        }
      }
      if (dpsQuery != null)
      {
        try
        {
          dpsQuery.close();
        }
        catch (SQLException sqlEx)
        {
          oLog.warnForced("Error closing statement", sqlEx);
        }
      }
      // Returned to the same connection manager it was taken from.
      if (dcForQuery != null) ((JdbcConnectionManager)DataProviderBridge.get().getConnectionManager(true, true, null)).returnConnection(dcForQuery);
    }
  }

  /**
   * Static helper class.
   */
  public static class           StaticHelper implements PaaSHelperAPI.StaticI
  {
    /**
     * Perform query.
     * @param aSQL SQL for the query
     * @param aHandler handler for the query
     * @throws BadClassDefinitionException
     * @throws DatabaseException
     */
    public void                 performQuery            (String aSQL, IPaaSQueryItemHandler aHandler) throws BadClassDefinitionException, DatabaseException
    {
      // Instance entry point for callers using the API interface; it only delegates to the static
      // method.
      PaaSHelper.performQuery(aSQL, aHandler);
    }
  }
}
