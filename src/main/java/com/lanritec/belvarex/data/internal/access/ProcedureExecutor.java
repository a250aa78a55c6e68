/*
 * Runs a stored procedure call through the GenericExecutor sequence of prepare and then execute.
 * prepare creates a callable statement and binds the insert list. execute runs the call once,
 * closes it and then drops the reference.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.internal.store.DatabaseCallableStatement;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public class ProcedureExecutor extends GenericExecutor
{
  private static final String VERSION       = ModuleVersion.register("$Id: ProcedureExecutor.java 191442 2016-05-06 13:18:56Z DevA $");

  private DatabaseCallableStatement procedureCall = null;
  private List                      inserts;

  public ProcedureExecutor(String currentSQL, DatabaseConnectionImpl aDBConnection, List inserts)
  {
    super(currentSQL, aDBConnection);
    this.inserts = inserts;
  }

  @Override
  public void prepare() throws SQLException
  {
    procedureCall = aDBConnection.prepareCall(currentSQL, null, null);

    // JDBC parameters are 1-based, so index is incremented before each bind; for example, ["A", 5]
    // becomes setString(1, "A") and then setInt(2, 5).
    int index = 0;

    for(final Iterator parameterIter = inserts.iterator(); parameterIter.hasNext(); )
    {
      final Object parameter = parameterIter.next();

      ++index;

      if(parameter instanceof String)
      {
        procedureCall.setString(index, (String) parameter);
      }
      else if(parameter instanceof Integer)
      {
        procedureCall.setInt(index, (Integer) parameter);
      }
      else
      {
        // Only String and Integer are bound, and any other type aborts prepare. A null element
        // also lands here and fails on getClass with NullPointerException.
        throw new UnsupportedOperationException("Support for the following parameter type is not supported: " + parameter.getClass());
      }
    }
  }

  @Override
  public void execute() throws SQLException
  {
    // Without a successful prepare there is nothing to run, so execute does nothing.
    if(procedureCall != null)
    {
      oLog.debug("Executing Stored Procedure: " + currentSQL);

      try
      {
        procedureCall.execute();
      }
      finally
      {
        try
        {
          procedureCall.close();
        }
        catch(SQLException e)
        {
          oLog.debug("Unable to close procedure call.", e);
        }
        finally
        {
          // procedureCall is cleared so a repeated execute does nothing until prepare runs again.
          procedureCall = null;
        }
      }
    }
  }
}
