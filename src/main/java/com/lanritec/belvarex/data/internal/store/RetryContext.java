/*
 * Records each database exception raised during a retried operation, in the order reported, tagged
 * with the database name when it is a connection exception and with null otherwise. Package code
 * reads the record back by position (last or second to last), by total count, and by counting
 * entries of one exception type for one database. The nested test helper filters the same list by
 * database name. The list only grows, and the positional reads need enough entries to have been
 * reported, or ArrayList.get throws.
 */
package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.database.ConnectionException;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.ArrayList;
import java.util.List;

public class RetryContext {
  private static final String VERSION = ModuleVersion.register("$Id: RetryContext.java 206737 2016-08-03 19:58:26Z ChrisTaylor $");
  private static final LogHelper oLog = new LogHelper(RetryContext.class); // For logging

  /*
   * JUnit support
   */
  public JUnit junit = new JUnit();

  /**
   * Pairs one reported exception with its database; dbName stays null for anything other than a
   * connection exception.
   */
  private class ExceptionForDatabase {
    private ExceptionForDatabase(String aDbName, DatabaseException aEx) {
      this.dbName = aDbName;
      this.ex = aEx;
    }

    private final String dbName;
    private final DatabaseException ex;
  }

  public RetryContext() {
    try {
      // Loads the inner class eagerly; a failure is only logged, so construction itself never
      // fails because of it.
      Class.forName(ExceptionForDatabase.class.getName());
    } catch (ClassNotFoundException e1) {
      oLog.error("Unable to load class ExceptionForDatabase likely due to connection to database issue", e1);
    }
  }

  /**
   * Six is only the initial capacity; the list grows past it as needed.
   */
  private final List<ExceptionForDatabase> exceptions = new ArrayList<>(6);

  @Override
  public String toString() {
    StringBuilder dump = StringBuilderFactory.acquire();
    dump.append(exceptions.size()).append(" exceptions so far:\n");

    for (ExceptionForDatabase exDb : exceptions) {
      dump.append(exDb.ex.getClass().getName()).append(" - ").append(exDb.ex.getMessage()).append(" - ").append(exDb.dbName).append("\n");
    }
    return StringBuilderFactory.exchangeForString(dump);
  }

  /**
   * Only ConnectionException supplies a database name, so other exceptions are stored with null
   * and never match the per-database count or the test filter, whose equalsIgnoreCase(null) is
   * false.
   */
  void reportException(DatabaseException ex) {
    if (ex instanceof ConnectionException) {
      this.exceptions.add(new ExceptionForDatabase(((ConnectionException) ex).getDBName(), ex));
    } else {
      this.exceptions.add(new ExceptionForDatabase(null, ex));
    }
  }

  /**
   * Needs at least one report; on an empty list the index is -1 and get throws.
   */
  String getDbForLastException() {
    return this.exceptions.get(this.exceptions.size() - 1).dbName;
  }

  DatabaseException getLastException() {
    return this.exceptions.get(this.exceptions.size() - 1).ex;
  }

  /**
   * Needs at least two reports; with only one, the index is -1 and get throws.
   */
  DatabaseException getSecondLastException() {
    return this.exceptions.get(this.exceptions.size() - 2).ex;
  }

  int getExceptionCount() {
    return this.exceptions.size();
  }

  /**
   * Counts entries whose exception is the given class or a subclass and whose database equals aDb
   * ignoring case. For example, two ConnectionExceptions for one database and one for another give
   * 2 when asked about the first. aDb must be non-null.
   */
  int getCountOfExceptionsOfTypeForDb(Class aExceptionClass, String aDb) {
    int matches = 0;
    for (ExceptionForDatabase exDb : this.exceptions) {
      if (aExceptionClass.isAssignableFrom(exDb.ex.getClass()) && aDb.equalsIgnoreCase(exDb.dbName)) {
        matches++;
      }
    }
    return matches;
  }

  /**
   * JUnit helper methods to allow testing of private fields
   */
  public class JUnit {
    /**
     * Will return a new List of the exceptions reported for the database of
     * interest (or an empty list). Changes to the List returned have no
     * effect on the underlying object.
     *
     * @return The list of exceptions for the database or an empty list
     */
    public List<DatabaseException> getExceptionList(String aDbName) {
      List<DatabaseException> localList = new ArrayList<>();
      for (ExceptionForDatabase exInst : exceptions) {
        if (aDbName.equalsIgnoreCase(exInst.dbName))
          localList.add(exInst.ex);
      }
      return localList;
    }
  }
}
