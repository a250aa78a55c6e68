/*
 * Feeds PRBootstrap.getLatestEngineCodeVersionFromDB a fake data source built from JDK dynamic
 * proxies, so the choice of version is checked without a database.
 */
package com.lanritec.belvarex.internal.bootstrap;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Iterator;

import javax.sql.DataSource;

import org.junit.Test;

public class PRBootstrapTest
{
  /** A data source whose every query gives the rows aValues, one column each. */
  private static DataSource rows(String... aValues) {
    // The proxies answer only along the path getConnection, createStatement, executeQuery, then
    // next and getString. Every other call returns null, which would fail on unboxing for any
    // other method returning a primitive.
    Iterator<String> it = Arrays.asList(aValues).iterator();
    // A one-element array, so the lambdas can change the row that getString reports.
    String[] current = new String[1];
    ResultSet rs = proxy(ResultSet.class, (p, m, a) -> {
      switch (m.getName()) {
        // next moves on to the following value, or clears it and returns false after the last one.
        case "next": boolean more = it.hasNext(); current[0] = more ? it.next() : null; return more;
        case "getString": return current[0];
        default: return null; } });
    Statement stmt = proxy(Statement.class, (p, m, a) -> "executeQuery".equals(m.getName()) ? rs : null);
    Connection conn = proxy(Connection.class, (p, m, a) -> "createStatement".equals(m.getName()) ? stmt : null);
    return proxy(DataSource.class, (p, m, a) -> "getConnection".equals(m.getName()) ? conn : null);
  }

  @SuppressWarnings("unchecked")
  private static <T> T proxy(Class<T> aType, java.lang.reflect.InvocationHandler aHandler) {
    return (T) Proxy.newProxyInstance(PRBootstrapTest.class.getClassLoader(), new Class[] {aType}, aHandler);
  }

  @Test
  public void latestEngineCodeVersionComparesNumbersAsNumbers() {
    // Compared as text, 8.9.3 would win; compared part by part as numbers, 10 beats 9, so 8.10.1
    // is chosen.
    assertEquals("8.10.1", PRBootstrap.getLatestEngineCodeVersionFromDB(rows("8.9.3", "8.10.1", "8.2.0"), null, "pr_engineclasses"));
    // Dash-separated versions work too: 02 beats 01 in the last part.
    assertEquals("08-01-02", PRBootstrap.getLatestEngineCodeVersionFromDB(rows("08-01-01", "08-01-02"), null, "pr_engineclasses"));
  }
}
