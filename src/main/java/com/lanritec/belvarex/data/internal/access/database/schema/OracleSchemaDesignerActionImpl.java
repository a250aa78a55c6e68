/*
 * Returns the Oracle execution plan for a query as text. getExplainPlan borrows a connection and
 * runs "explain plan for" followed by the query. It then selects from dbms_xplan.display() and
 * joins the PLAN_TABLE_OUTPUT column of every row. The result set, statements and connection are
 * released in a finally block whether or not the steps succeed, and close failures are ignored.
 */
package com.lanritec.belvarex.data.internal.access.database.schema;

import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.SQLException;

public class OracleSchemaDesignerActionImpl implements SchemaDesignerAction 
{
  private static final String VERSION = ModuleVersion.register("$Id$");

  /**
   * Column read from each row of the dbms_xplan.display() result.
   */
  public static final String QUERY_PLAN_CONST = "PLAN_TABLE_OUTPUT";

  
  /**
   * This Oracle Db platform specific method
   *  runs "explain plan for" on the query and then reads dbms_xplan.display() to 
   *  retrieve the db specific execution plan as a string.
   *  Returns the plan details
   * 
   */
  @Override
  public String getExplainPlan(PegaDatabase db, String dbName, String aQuery, ClipboardPage page) throws DatabaseException 
  {
    String EXPLAIN_PLAN_QUERY = "explain plan for ";
    String EXPLAIN_PLAN_SELECT_QUERY = "select * from table(dbms_xplan.display())";
    String explainPlan = "";
    DatabaseConnection conn = null;
    DatabasePreparedStatement preStatement = null;
    DatabasePreparedStatement postStatement = null;
    DatabaseResultSetAPI rs = null;
    try
    {
      // Get db connection
      conn = getConnection(dbName);
      // The query text is appended as is, so it must be a complete statement that explain plan
      // accepts.
      preStatement = conn.prepareStatement(EXPLAIN_PLAN_QUERY+aQuery, null,"EXPLAIN PLAN" ,null);         
      preStatement.execute();
      // Runs on the same connection after the explain, so display() reads the plan just written.
      postStatement = conn.prepareStatement(EXPLAIN_PLAN_SELECT_QUERY, null,"EXPLAIN PLAN" ,null);
      rs = postStatement.executeQuery();
      // Read details here
      while(rs.next())
      {        
        // Each row is prefixed with a newline, so rows "a" and "b" give "\na\nb"; with no rows the
        // result stays empty.
        explainPlan+="\n"+rs.getString(QUERY_PLAN_CONST);
      }
    }
    catch(DatabaseException e)
    {
      // Rethrown as is so it is not wrapped a second time below.
      throw e;
    }
    catch(Exception e)
    {
      // Any other failure, SQLException included, is wrapped with the query text in the message.
      throw new DatabaseException(e,"Unable to fetch explain plan for query "+aQuery);
    }
    finally
    {
      // The result set is closed first, then both statements, then the connection; null ones are
      // skipped.
      closeQuietly(rs);
      closeQuietly(preStatement);
      closeQuietly(postStatement);
      returnConnection(conn);
    }
    return explainPlan;
  }
  
  
  /**
   * Method to get connection
   */
  private DatabaseConnection getConnection(String dbName) throws DatabaseException
  {
    return (DatabaseConnection) ((JdbcConnectionManager) DataProviderBridge.get().getConnectionManager(true, true, null))
        .getDataStoreConnection(dbName, (IPRThread) ThreadContainer.get(), false, false, true);        
  } 
  
  /**
   * Method to return connection
   */
  private void returnConnection(DatabaseConnection connection) throws DatabaseException
  {
    // Null when getConnection failed, so there is nothing to return.
    if (connection != null)
    {
      ((JdbcConnectionManager) DataProviderBridge.get().getConnectionManager(true, true, null))
      .returnConnection(connection);  
    }
  }
  
  /**
   * Close statement quietly
   * @param ps
   */
  private void closeQuietly(DatabasePreparedStatement ps)
  {
    // A SQLException from close is swallowed so cleanup goes on to the next resource.
    if (ps != null)
    {
      try
      {
        ps.close();
      }
      catch (SQLException e)
      {
        //Nothing should happen here
      }
    }
  }
  
  private void closeQuietly(DatabaseResultSetAPI rs)
  {
    if (rs != null)
    {
      try
      {
        rs.close();
      }
      catch (SQLException e)
      {
        //Nothing should happen here
      }
    }
  }
}
