/*
 * Applies database session tuning before a piece of work and undoes it afterwards. The processor
 * holds a list of PerformanceQueries and has two steps. preprocessing gathers each command's
 * pre-processing statement and runs them all as one JDBC batch. postprocessing gathers the
 * matching restore statements and runs them the same way. Callers run preprocessing before the
 * tuned work and postprocessing after it on the same connection, because the settings belong to
 * the session. Batch failures are logged and not thrown, so the caller's work goes on.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ListSpecification;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class PerformanceProcessor
{
  private static final String VERSION = ModuleVersion.register("$Id: PerformanceProcessor.java 191442 2016-05-06 13:18:56Z DevA $");

  private java.sql.Statement            statement;

  private DataStoreConnection           connection;

  private List<PerformanceQueries>      pQueriesList;

  private static final LogHelper        oLog               = new LogHelper(PerformanceProcessor.class);

  /**
   * Only a ReportDefinitionListSpecification supplies commands; for any other specification the
   * list stays null and both steps do nothing.
   */
  public PerformanceProcessor(DataStoreConnection connection, ListSpecification aListSpec)
  {
    this.connection = connection;
    if (aListSpec instanceof ReportDefinitionListSpecification)
    {
      pQueriesList = ((ReportDefinitionListSpecification) aListSpec).getPerforamceQueries();
    }
  }

  public PerformanceProcessor(DataStoreConnection connection, List<PerformanceQueries> pQueriesList)
  {
    this.connection = connection;
    this.pQueriesList = pQueriesList;
  }
  
  
  public void preprocessing()
  {
    if (pQueriesList != null && pQueriesList.size() > 0)
    {
      List<String> queries = new ArrayList<String>();
      for (PerformanceQueries pQueries : pQueriesList)
      {
        for (PerformanceCommand current : pQueries.getPerformanceCommands())
        {
          // Commands are added in list order and then in array order, so
          // OPTIMIZE_ABA_INVALIDATION_QUERY alone puts three statements into the batch.
          queries.add(current.getPreProcessingQuery());
        }
      }
      try
      {
        execute(queries);
      }
      catch (DatabaseException e)
      {
        oLog.error("Unable to apply pre processing for performance optimization", e.getMessage());
      }
    }
  }

  public void postprocessing()
  {
    if (pQueriesList != null && pQueriesList.size() > 0)
    {
      List<String> queries = new ArrayList<String>();
      for (PerformanceQueries pQueries : pQueriesList)
      {
        for (PerformanceCommand current : pQueries.getPerformanceCommands())
        {
          // The connection's database name is passed to each command when its restore statement is
          // built.
          queries.add(current.getPostProcessingQuery(connection.getDBName()));
        }
      }
      try
      {
        execute(queries);
      }
      catch (DatabaseException e)
      {
        oLog.error("Unable to apply post processing for performance optimization", e.getMessage());
      }
      // Reached whether the batch succeeded or not, since the batch error is caught above.
      cleanup();
    }
  }

  private void execute(List<String> query) throws DatabaseException
  {
    Statement stmt = null;
    try
    {
      // The connection must be a DatabaseConnectionImpl; any other implementation fails here with
      // ClassCastException.
      stmt = ((DatabaseConnectionImpl) connection).createStatement();
      for (String q : query)
      {
        stmt.addBatch(q);
      }
      stmt.executeBatch();
    }
    catch (SQLException e)
    {
      throw new DatabaseException(e, "Unable to execute Query - " + query);
    }
    finally
    {
      if (stmt != null)
      {
        try
        {
          // A failure on close is ignored so it cannot replace the batch outcome.
          stmt.close(); 
        }
        catch(SQLException e)
        {
          
        }        
      }
    }
  }

  private void cleanup()
  {
    try
    {
      if (statement != null)
      {
        statement.close();
      }
    }
    catch (SQLException e)
    {
      oLog.error("Unable to close Statement", e.getMessage());
    }
  }
}
