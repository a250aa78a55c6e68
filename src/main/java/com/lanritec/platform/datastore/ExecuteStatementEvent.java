/*
 * The constructor fixes what the statement is and where it runs. The bound values, start and end
 * times and any exception are filled in later through setters. Listeners read them through the
 * getters and the Event methods getRequest and getDataSourceIdentity. Nothing is copied on the way
 * out, so readers see the event's own list.
 */
package com.lanritec.platform.datastore;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.connection.config.DataSourceIdentity;
import com.lanritec.platform.datastore.connection.jdbc.JdbcDataStoreConnection;
import com.lanritec.platform.datastore.id.QueryTargetInformation;

import java.util.ArrayList;
import java.util.List;

/**
 * Record of one SQL statement run on a data store connection: the statement, its kind, the values
 * bound to its placeholders, its timing and the exception it ended with, if any. Listeners (the
 * database trace, say) receive it once the statement has run.
 */
public class ExecuteStatementEvent implements Event
{
  private final static String VERSION = ModuleVersion.register("$Id:$");

  /**
   * The kind of statement, with its SQL keyword in lower case.
   */
  public enum SQLOperationType
  {
    SELECT("select"),
    UPDATE("update"),
    INSERT("insert"),
    DELETE("delete"),
    MERGE("merge");

    private final String stringRepresentation;

    SQLOperationType(String aStringRepresentation)
    {
      this.stringRepresentation = aStringRepresentation;
    }

    public String getStringRepresentation()
    {
      return stringRepresentation;
    }
  }

  private final DataStoreRequest request;

  private final String query;

  private final SQLOperationType operationType;

  /**
   * May be null; getDataSourceIdentity and getConnectionId then return null and -1 instead of
   * failing.
   */
  private final JdbcDataStoreConnection connection;

  private final QueryTargetInformation queryTargetInformation;

  private final String className;

  /**
   * Values bound to the statement, the one of placeholder n at index n - 1.
   */
  private final List<String> statementInserts = new ArrayList<String>();

  /**
   * Both times stay 0 until set, so end minus start is only a duration after both setters have
   * run.
   */
  private long startTimeInMillis;

  private long endTimeInMillis;

  /**
   * Stays null unless setException is called, so null means no exception was recorded.
   */
  private Exception exception;

  public ExecuteStatementEvent(DataStoreRequest aRequest, String aQuery, SQLOperationType aOperationType,
      JdbcDataStoreConnection aConnection, QueryTargetInformation aQueryTargetInformation, String aClassName)
  {
    this.request = aRequest;
    this.query = aQuery;
    this.operationType = aOperationType;
    this.connection = aConnection;
    this.queryTargetInformation = aQueryTargetInformation;
    this.className = aClassName;
  }

  @Override
  public DataSourceIdentity getDataSourceIdentity()
  {
    return connection == null ? null : connection.getDataSourceIdentity();
  }

  @Override
  public DataStoreRequest getRequest()
  {
    return request;
  }

  public String getQuery()
  {
    return query;
  }

  public SQLOperationType getOperationType()
  {
    return operationType;
  }

  /**
   * The id of the connection the statement ran on, or -1 without one.
   */
  public long getConnectionId()
  {
    return connection == null ? -1 : connection.getConnectionId();
  }

  public QueryTargetInformation getQueryTargetInformation()
  {
    return queryTargetInformation;
  }

  /**
   * The class whose instances the statement reads or writes.
   */
  public String getClassName()
  {
    return className;
  }

  /**
   * Records the value bound to a placeholder.
   *
   * @param aIndex the placeholder's position, starting at 1 as in JDBC
   * @param aValue the value, as text
   */
  public void setStatementInsert(int aIndex, String aValue)
  {
    // Pads with nulls so index aIndex - 1 exists: on an empty list, setStatementInsert(3, "x")
    // adds three nulls and then sets the last, giving [null, null, "x"]. A later call for index 1
    // only overwrites the first slot, and repeating an index replaces its value. An index of 0 or
    // less skips the loop, and set then throws IndexOutOfBoundsException.
    while (statementInserts.size() < aIndex)
    {
      statementInserts.add(null);
    }
    statementInserts.set(aIndex - 1, aValue);
  }

  public List<String> getStatementInserts()
  {
    // Returns the event's own list, so a caller's changes show in the event, and nulls mark
    // placeholders never set.
    return statementInserts;
  }

  public long getStartTimeInMillis()
  {
    return startTimeInMillis;
  }

  public void setStartTimeInMillis(long aStartTimeInMillis)
  {
    this.startTimeInMillis = aStartTimeInMillis;
  }

  public long getEndTimeInMillis()
  {
    return endTimeInMillis;
  }

  public void setEndTimeInMillis(long aEndTimeInMillis)
  {
    this.endTimeInMillis = aEndTimeInMillis;
  }

  public Exception getException()
  {
    return exception;
  }

  public void setException(Exception aException)
  {
    this.exception = aException;
  }
}
