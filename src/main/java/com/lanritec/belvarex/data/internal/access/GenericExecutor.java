/*
 * Runs one SQL string as a plain statement on the given connection, where prepare must come before
 * execute or execute fails on a null statement. Execute always closes the statement afterwards, so
 * each execute needs its own prepare.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

public class GenericExecutor implements Executor
{
  private static final String VERSION = ModuleVersion.register("$Id: GenericExecutor.java 191442 2016-05-06 13:18:56Z DevUserB $"); 

  /** DB connection used for final commit, ... */
  protected DatabaseConnectionImpl aDBConnection = null;
  

  static final LogHelper oLog = new LogHelper(Executor.class);
  
  protected String currentSQL;
  
  private Statement stmt = null;
  
  public GenericExecutor(String currentSQL, DatabaseConnectionImpl aDBConnection)
  {
    this.currentSQL = currentSQL;
    this.aDBConnection = aDBConnection;
  }

  public void prepare() throws SQLException
  {
    stmt = aDBConnection.createStatement();
  }

  public void execute() throws SQLException
  {
      try
        {
          // The whole warning chain is checked only after the statement runs, since warnings are
          // read from the statement rather than thrown.
          stmt.execute(currentSQL);
          SQLWarning warning = stmt.getWarnings();
          if (warning != null)
          {
            while (warning != null)
            {
              // Only the two vacuum permission messages become an SQLException; any other warning
              // is passed over and the loop moves to the next one.
              if (warning.getMessage().indexOf("only table or database owner can vacuum it") > 0
                  || warning.getMessage().indexOf("only superuser can vacuum it") > 0)
                  throw new SQLException(warning.getMessage());
              warning = warning.getNextWarning();
            }
          }
        }
      finally
        {
          // Runs even when a warning is turned into an exception, so the statement is never left
          // open.
          closeStatement(stmt);
        }
  }
  
 
  /**
   * Closes the current statement and clears the reference to it.
   * 
   * @param aStmt the statement to close
   */
  private void closeStatement(Statement aStmt)
  {
    if (null != aStmt)
    {
      try
      {
        stmt.close();
      }
      catch (SQLException e)
      {
        oLog.error("Unable to close statement.", e);
      }
      finally
      {
        // Clearing the field means a later execute without a fresh prepare fails instead of
        // reusing a closed statement.
        stmt = null;
      }
    }
    
  }

}
