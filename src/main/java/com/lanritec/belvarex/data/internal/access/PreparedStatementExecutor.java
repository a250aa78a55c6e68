/*
 * Runs one parameterized SQL statement through the GenericExecutor sequence of prepare and then
 * execute. prepare creates the statement on the inherited connection, and the page mapper binds
 * the insert values and columns into it. execute runs the statement once and then closes it.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.database.BadTableMappingException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.SQLException;
import java.util.List;

public class PreparedStatementExecutor extends GenericExecutor
{
  private static final String VERSION  = ModuleVersion.register("$Id: PreparedStatementExecutor.java 191442 2016-05-06 13:18:56Z DevA $");

  private List                inserts;

  private List                columns;
  
  private DatabasePreparedStatement     pStmt = null;
  
  private IPRThread		  aThread;

  public PreparedStatementExecutor(String currentSQL, DatabaseConnectionImpl aDBConnection, List inserts, List columns, IPRThread aThread)
  {
    super(currentSQL, aDBConnection);
    this.inserts = inserts;
    this.columns = columns;
    this.aThread = aThread;
  }

  @Override
  public void prepare() throws SQLException
  {
    // prepare must run before execute, because execute uses pStmt without a null check.
    pStmt = aDBConnection.prepareStatement(currentSQL, null, null, null);
    try
    {
      PageDatabaseMapperImpl.getInstance().fillInStatementFromValList(inserts, columns, pStmt, aThread);
    }
    catch (BadTableMappingException e)
    {
      // The mapping error is wrapped so prepare still declares only SQLException; it reaches the
      // caller unchecked.
      throw new PRRuntimeException(e);
    }
  }

  @Override
  public void execute() throws SQLException
  {
    try
    {
      pStmt.execute();
    }
    finally
    {
      if (pStmt != null)
      {
        try
        {
          pStmt.close();
        }
        catch (SQLException e)
        {
          oLog.error("Unable to close statement.", e);
        }
        finally
        {
          // pStmt is cleared even when close fails, so each prepare serves exactly one execute.
          pStmt = null;
        }
      }
    }
  }
}
