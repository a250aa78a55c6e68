/*
 * Tests DB2UDFJarLoader against Mockito mocks of ConnectionWrapper, CallableStatement and
 * ResultSet, so no database is needed. Each test stubs the data and rules schema names, the
 * catalog count query, and either the replace or the install procedure call. It then runs load()
 * and verifies how often each statement was prepared, bound, executed and closed. The schema names
 * and the two boolean constructor flags decide which schemas receive the jar, and the catalog
 * answer decides between replace and install. The connection is committed once per loaded schema
 * and is never closed.
 */
package com.lanritec.belvarex.install.udf.loaders;

import com.lanritec.belvarex.install.ConnectionWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Test;

import static org.junit.Assert.assertNotNull;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * JUnit tests for the DB2UDFJarLoader.
 */
public class TestDB2UDFJarLoader
  extends UDFJarLoaderTestCase
{
  public static final String COPYRIGHT = "Copyright (c) 2016 Example Corp.";
  public static final String VERSION = "$Id: TestDB2UDFJarLoader.java 182937 2016-03-21 13:48:52Z jdoe $";
  
  /**
   * Both schema getters return "data", so the loader treats them as a single target. It runs one
   * existence check, one replace and one commit.
   */
  @Test
  public void testReplaceJarSingleSchema()
    throws SQLException, IOException
  {
    ConnectionWrapper connection = mock(ConnectionWrapper.class);
    CallableStatement stmt = mock(CallableStatement.class);
    CallableStatement replaceStmt = mock(CallableStatement.class);
    ResultSet rs = mock(ResultSet.class);
    
    // Equal names collapse the two targets into one; testReplaceJarSplitSchema uses the same flags
    // with "rules" here and gets two passes.
    when(connection.getDataSchema()).thenReturn("data");
    when(connection.getRulesSchema()).thenReturn("data");

    // Stubs match on the exact SQL text; if the loader's statement string changes, the mock's
    // prepareCall returns null instead of stmt and the test breaks.
    when(connection.prepareCall("select count(*) from sysibm.sysjarobjects where jarschema = ? and jar_id = ?")).thenReturn(stmt);
    when(stmt.executeQuery()).thenReturn(rs);
    when(rs.next()).thenReturn(true);
    // A first row holding a count of 1 marks the jar as already present, which steers the loader
    // to sqlj.db2_replace_jar rather than the install procedure.
    when(rs.getInt(1)).thenReturn(1);
    
    
    when(connection.prepareCall("call sqlj.db2_replace_jar(?, ?)")).thenReturn(replaceStmt);

    // With both boolean flags false, every distinct schema is targeted; the final null argument
    // plays no visible part in these checks.
    DB2UDFJarLoader loader = new DB2UDFJarLoader(connection, dummyJar.getAbsolutePath(), "DUMMY", false, false, null);
    loader.load();
    
    verify(connection, times(1)).prepareCall("select count(*) from sysibm.sysjarobjects where jarschema = ? and jar_id = ?");
    verify(stmt, times(1)).executeQuery();
    // The count statement and its result set must each be closed exactly once after the existence
    // check, before the replace runs.
    verify(stmt, times(1)).close();
    verify(rs, times(1)).next();
    verify(rs, times(1)).getInt(1);
    verify(rs, times(1)).close();
    verify(replaceStmt, times(1)).close();
    verify(replaceStmt, times(1)).execute();
    // The jar file is bound to parameter 1 as a stream whose declared length must equal the
    // inherited dummyJarLength, so the loader passes the file's size, not an arbitrary length.
    verify(replaceStmt, times(1)).setBinaryStream(eq(1), any(InputStream.class), eq(dummyJarLength));
    // The jar id is the upper-cased schema joined to the jar name with a dot: schema "data" and
    // name "DUMMY" give "DATA.DUMMY".
    verify(replaceStmt, times(1)).setString(eq(2), eq("DATA.DUMMY"));
    verify(connection, times(1)).commit();
    // Zero closes on the wrapper show that the loader leaves the connection open for its caller.
    verify(connection, times(0)).close();
  }

  /**
   * The fourth constructor argument is true, so the schemas are distinct but only the data schema
   * is processed. That gives one check, one replace and one commit.
   */
  @Test
  public void testReplaceJarDataOnlySchema()
    throws SQLException, IOException
  {
    ConnectionWrapper connection = mock(ConnectionWrapper.class);
    CallableStatement stmt = mock(CallableStatement.class);
    CallableStatement replaceStmt = mock(CallableStatement.class);
    ResultSet rs = mock(ResultSet.class);
    
    when(connection.getDataSchema()).thenReturn("data");
    when(connection.getRulesSchema()).thenReturn("rules");

    when(connection.prepareCall("select count(*) from sysibm.sysjarobjects where jarschema = ? and jar_id = ?")).thenReturn(stmt);
    when(stmt.executeQuery()).thenReturn(rs);
    when(rs.next()).thenReturn(true);
    when(rs.getInt(1)).thenReturn(1);
    
    when(connection.prepareCall("call sqlj.db2_replace_jar(?, ?)")).thenReturn(replaceStmt);

    DB2UDFJarLoader loader = new DB2UDFJarLoader(connection, dummyJar.getAbsolutePath(), "DUMMY", true, false, null);
    loader.load();

    verify(connection, times(1)).prepareCall("select count(*) from sysibm.sysjarobjects where jarschema = ? and jar_id = ?");
    verify(stmt, times(1)).executeQuery();
    verify(stmt, times(1)).close();
    verify(rs, times(1)).next();
    verify(rs, times(1)).getInt(1);
    verify(rs, times(1)).close();
    
    verify(replaceStmt, times(1)).close();
    verify(replaceStmt, times(1)).execute();
    verify(replaceStmt, times(1)).setBinaryStream(eq(1), any(InputStream.class), eq(dummyJarLength));
    verify(replaceStmt, times(1)).setString(eq(2), eq("DATA.DUMMY"));
    // This confirms that the rules target is skipped entirely, not merely ordered after the data
    // target.
    verify(replaceStmt, times(0)).setString(eq(2), eq("RULES.DUMMY"));
    verify(connection, times(1)).commit();
    verify(connection, times(0)).close();
  }

  /**
   * Here the fifth argument is true, so only the rules schema is checked and replaced, and its id
   * comes out as "RULES.DUMMY".
   */
  @Test
  public void testReplaceJarRulesOnlySchema()
    throws SQLException, IOException
  {
    ConnectionWrapper connection = mock(ConnectionWrapper.class);
    CallableStatement stmt = mock(CallableStatement.class);
    CallableStatement replaceStmt = mock(CallableStatement.class);
    ResultSet rs = mock(ResultSet.class);
    
    when(connection.getDataSchema()).thenReturn("data");
    when(connection.getRulesSchema()).thenReturn("rules");

    when(connection.prepareCall("select count(*) from sysibm.sysjarobjects where jarschema = ? and jar_id = ?")).thenReturn(stmt);
    when(stmt.executeQuery()).thenReturn(rs);
    when(rs.next()).thenReturn(true);
    when(rs.getInt(1)).thenReturn(1);
    
    when(connection.prepareCall("call sqlj.db2_replace_jar(?, ?)")).thenReturn(replaceStmt);

    DB2UDFJarLoader loader = new DB2UDFJarLoader(connection, dummyJar.getAbsolutePath(), "DUMMY", false, true, null);
    loader.load();

    verify(connection, times(1)).prepareCall("select count(*) from sysibm.sysjarobjects where jarschema = ? and jar_id = ?");
    verify(stmt, times(1)).executeQuery();
    verify(stmt, times(1)).close();
    verify(rs, times(1)).next();
    verify(rs, times(1)).getInt(1);
    verify(rs, times(1)).close();
    
    verify(replaceStmt, times(1)).close();
    verify(replaceStmt, times(1)).execute();
    verify(replaceStmt, times(1)).setBinaryStream(eq(1), any(InputStream.class), eq(dummyJarLength));
    verify(replaceStmt, times(1)).setString(eq(2), eq("RULES.DUMMY"));
    // The data schema must not receive the jar when only the rules flag is set.
    verify(replaceStmt, times(0)).setString(eq(2), eq("DATA.DUMMY"));
    verify(connection, times(1)).commit();
    verify(connection, times(0)).close();
  }

  /**
   * The names differ and both flags are false, so the loader repeats the check-then-replace
   * sequence once per schema.
   */
  @Test
  public void testReplaceJarSplitSchema()
    throws SQLException, IOException
  {
    ConnectionWrapper connection = mock(ConnectionWrapper.class);
    CallableStatement stmt = mock(CallableStatement.class);
    CallableStatement replaceStmt = mock(CallableStatement.class);
    ResultSet rs = mock(ResultSet.class);
    
    when(connection.getDataSchema()).thenReturn("data");
    when(connection.getRulesSchema()).thenReturn("rules");

    // The same stmt, rs and replaceStmt mocks answer both passes, so each count below is a sum
    // over the schemas; for example, executeQuery runs 1 + 1 = 2 times.
    when(connection.prepareCall("select count(*) from sysibm.sysjarobjects where jarschema = ? and jar_id = ?")).thenReturn(stmt);
    when(stmt.executeQuery()).thenReturn(rs);
    when(rs.next()).thenReturn(true);
    when(rs.getInt(1)).thenReturn(1);
    
    when(connection.prepareCall("call sqlj.db2_replace_jar(?, ?)")).thenReturn(replaceStmt);

    DB2UDFJarLoader loader = new DB2UDFJarLoader(connection, dummyJar.getAbsolutePath(), "DUMMY", false, false, null);
    loader.load();

    verify(connection, times(2)).prepareCall("select count(*) from sysibm.sysjarobjects where jarschema = ? and jar_id = ?");
    verify(stmt, times(2)).executeQuery();
    verify(stmt, times(2)).close();
    verify(rs, times(2)).next();
    verify(rs, times(2)).getInt(1);
    verify(rs, times(2)).close();
    
    verify(replaceStmt, times(2)).close();
    verify(replaceStmt, times(2)).execute();
    verify(replaceStmt, times(2)).setBinaryStream(eq(1), any(InputStream.class), eq(dummyJarLength));
    // Each id must be bound exactly once; verify does not check order, so either schema may go
    // first.
    verify(replaceStmt, times(1)).setString(eq(2), eq("DATA.DUMMY"));
    verify(replaceStmt, times(1)).setString(eq(2), eq("RULES.DUMMY"));
    // One commit per schema pass, so two in total, rather than a single commit at the end.
    verify(connection, times(2)).commit();
    verify(connection, times(0)).close();
  }

  /**
   * The replace call fails while it is being prepared. The loader must let the SQLException escape
   * load() after tidying up the check it already ran.
   */
  @Test
  public void testSQLExceptionInReplaceJar()
    throws SQLException, IOException
  {
    ConnectionWrapper connection = mock(ConnectionWrapper.class);
    CallableStatement stmt = mock(CallableStatement.class);
    ResultSet rs = mock(ResultSet.class);
    
    when(connection.getDataSchema()).thenReturn("data");
    when(connection.getRulesSchema()).thenReturn("rules");

    when(connection.prepareCall("select count(*) from sysibm.sysjarobjects where jarschema = ? and jar_id = ?")).thenReturn(stmt);
    when(stmt.executeQuery()).thenReturn(rs);
    when(rs.next()).thenReturn(true);
    when(rs.getInt(1)).thenReturn(1);
    
    // thenThrow makes the first attempt to prepare the replace statement fail, which happens right
    // after the first schema's existence check.
    when(connection.prepareCall("call sqlj.db2_replace_jar(?, ?)")).thenThrow(new SQLException());

    DB2UDFJarLoader loader = new DB2UDFJarLoader(connection, dummyJar.getAbsolutePath(), "DUMMY", false, false, null);
    
    SQLException ex = null;
    // The exception is captured rather than declared so the verifications below still run after
    // load() fails.
    try {
      loader.load();
    } catch (SQLException se) {
      ex = se;
    }
    assertNotNull(ex);
    
    // Only one count query ran, so the failure on the first schema stops the loop before the
    // second schema is checked.
    verify(connection, times(1)).prepareCall("select count(*) from sysibm.sysjarobjects where jarschema = ? and jar_id = ?");
    verify(stmt, times(1)).executeQuery();
    verify(stmt, times(1)).close();
    verify(rs, times(1)).next();
    verify(rs, times(1)).getInt(1);
    // The result set and check statement are still closed once each, even though the run ended in
    // an exception.
    verify(rs, times(1)).close();
    verify(connection, times(0)).close();
  }

  /**
   * The existence query itself throws, so no result set is ever produced. The test checks that the
   * statement is still released and the error propagates.
   */
  @Test
  public void testSQLExceptionInIsJarLoaded()
    throws SQLException, IOException
  {
    ConnectionWrapper connection = mock(ConnectionWrapper.class);
    CallableStatement stmt = mock(CallableStatement.class);

    when(connection.getDataSchema()).thenReturn("data");
    when(connection.getRulesSchema()).thenReturn("rules");
    
    when(connection.prepareCall("select count(*) from sysibm.sysjarobjects where jarschema = ? and jar_id = ?")).thenReturn(stmt);
    when(stmt.executeQuery()).thenThrow(new SQLException());

    DB2UDFJarLoader loader = new DB2UDFJarLoader(connection, dummyJar.getAbsolutePath(), "DUMMY", false, false, null);
    
    SQLException ex = null;
    try {
      loader.load();
    } catch (SQLException se) {
      ex = se;
    }
    assertNotNull(ex);
    
    verify(connection, times(1)).prepareCall("select count(*) from sysibm.sysjarobjects where jarschema = ? and jar_id = ?");
    verify(stmt, times(1)).executeQuery();
    // The statement is closed even though executeQuery threw, so the close must sit on the failure
    // path as well as the normal one.
    verify(stmt, times(1)).close();
    verify(connection, times(0)).close();
  }

  /**
   * rs.next() returns false, which the loader reads as "jar not present". For each of the two
   * distinct schemas it calls sqlj.db2_install_jar instead of the replace procedure.
   */
  @Test
  public void testInsertJarSplitSchema()
    throws SQLException, IOException
  {
    ConnectionWrapper connection = mock(ConnectionWrapper.class);
    CallableStatement stmt = mock(CallableStatement.class);
    CallableStatement installStmt = mock(CallableStatement.class);
    ResultSet rs = mock(ResultSet.class);
    
    when(connection.getDataSchema()).thenReturn("data");
    when(connection.getRulesSchema()).thenReturn("rules");

    when(connection.prepareCall("select count(*) from sysibm.sysjarobjects where jarschema = ? and jar_id = ?")).thenReturn(stmt);
    when(stmt.executeQuery()).thenReturn(rs);
    // getInt is left unstubbed and is not verified here, because an empty result already decides
    // that the jar is missing.
    when(rs.next()).thenReturn(false);
    
    // Install takes three parameters against replace's two; the extra third one is checked below.
    when(connection.prepareCall("call sqlj.db2_install_jar(?, ?, ?)")).thenReturn(installStmt);

    DB2UDFJarLoader loader = new DB2UDFJarLoader(connection, dummyJar.getAbsolutePath(), "DUMMY", false, false, null);
    loader.load();
    
    verify(connection, times(2)).prepareCall("select count(*) from sysibm.sysjarobjects where jarschema = ? and jar_id = ?");
    verify(stmt, times(2)).executeQuery();
    verify(stmt, times(2)).close();
    verify(rs, times(2)).next();
    verify(rs, times(2)).close();
    verify(installStmt, times(2)).close();
    verify(installStmt, times(2)).execute();
    verify(installStmt, times(2)).setBinaryStream(eq(1), any(InputStream.class), eq(dummyJarLength));
    verify(installStmt, times(1)).setString(eq(2), eq("DATA.DUMMY"));
    verify(installStmt, times(1)).setString(eq(2), eq("RULES.DUMMY"));
    // The third install parameter is bound to 0 on both passes.
    verify(installStmt, times(2)).setInt(eq(3), eq(0));
    verify(connection, times(2)).commit();
    verify(connection, times(0)).close();
  }

  /**
   * The single-schema install mirrors testReplaceJarSingleSchema. Both getters return "data", so
   * exactly one check, one install and one commit occur.
   */
  @Test
  public void testInsertJarSingleSchema()
    throws SQLException, IOException
  {
    ConnectionWrapper connection = mock(ConnectionWrapper.class);
    CallableStatement stmt = mock(CallableStatement.class);
    CallableStatement installStmt = mock(CallableStatement.class);
    ResultSet rs = mock(ResultSet.class);
    
    when(connection.getDataSchema()).thenReturn("data");
    when(connection.getRulesSchema()).thenReturn("data");

    when(connection.prepareCall("select count(*) from sysibm.sysjarobjects where jarschema = ? and jar_id = ?")).thenReturn(stmt);
    when(stmt.executeQuery()).thenReturn(rs);
    when(rs.next()).thenReturn(false);
    
    when(connection.prepareCall("call sqlj.db2_install_jar(?, ?, ?)")).thenReturn(installStmt);

    DB2UDFJarLoader loader = new DB2UDFJarLoader(connection, dummyJar.getAbsolutePath(), "DUMMY", false, false, null);
    loader.load();
    
    verify(connection, times(1)).prepareCall("select count(*) from sysibm.sysjarobjects where jarschema = ? and jar_id = ?");
    verify(stmt, times(1)).executeQuery();
    verify(stmt, times(1)).close();
    verify(rs, times(1)).next();
    verify(rs, times(1)).close();
    verify(installStmt, times(1)).close();
    verify(installStmt, times(1)).execute();
    verify(installStmt, times(1)).setBinaryStream(eq(1), any(InputStream.class), eq(dummyJarLength));
    verify(installStmt, times(1)).setString(eq(2), eq("DATA.DUMMY"));
    verify(installStmt, times(1)).setInt(eq(3), eq(0));
    verify(connection, times(1)).commit();
    verify(connection, times(0)).close();
  }

  /**
   * With the fourth flag set, only the data schema receives an install even though a separate
   * rules schema exists.
   */
  @Test
  public void testInsertJarDataOnlySchema()
    throws SQLException, IOException
  {
    ConnectionWrapper connection = mock(ConnectionWrapper.class);
    CallableStatement stmt = mock(CallableStatement.class);
    CallableStatement installStmt = mock(CallableStatement.class);
    ResultSet rs = mock(ResultSet.class);
    
    when(connection.getDataSchema()).thenReturn("data");
    when(connection.getRulesSchema()).thenReturn("rules");

    when(connection.prepareCall("select count(*) from sysibm.sysjarobjects where jarschema = ? and jar_id = ?")).thenReturn(stmt);
    when(stmt.executeQuery()).thenReturn(rs);
    when(rs.next()).thenReturn(false);
    
    when(connection.prepareCall("call sqlj.db2_install_jar(?, ?, ?)")).thenReturn(installStmt);

    DB2UDFJarLoader loader = new DB2UDFJarLoader(connection, dummyJar.getAbsolutePath(), "DUMMY", true, false, null);
    loader.load();
    
    verify(connection, times(1)).prepareCall("select count(*) from sysibm.sysjarobjects where jarschema = ? and jar_id = ?");
    verify(stmt, times(1)).executeQuery();
    verify(stmt, times(1)).close();
    verify(rs, times(1)).next();
    verify(rs, times(1)).close();
    verify(installStmt, times(1)).close();
    verify(installStmt, times(1)).execute();
    verify(installStmt, times(1)).setBinaryStream(eq(1), any(InputStream.class), eq(dummyJarLength));
    verify(installStmt, times(1)).setString(eq(2), eq("DATA.DUMMY"));
    verify(installStmt, times(0)).setString(eq(2), eq("RULES.DUMMY"));
    verify(installStmt, times(1)).setInt(eq(3), eq(0));
    verify(connection, times(1)).commit();
    verify(connection, times(0)).close();
  }

  /**
   * With the fifth flag set, only the rules schema receives an install; its id comes out as
   * "RULES.DUMMY" and the data id is never bound.
   */
  @Test
  public void testInsertJarRulesOnlySchema()
    throws SQLException, IOException
  {
    ConnectionWrapper connection = mock(ConnectionWrapper.class);
    CallableStatement stmt = mock(CallableStatement.class);
    CallableStatement installStmt = mock(CallableStatement.class);
    ResultSet rs = mock(ResultSet.class);
    
    when(connection.getDataSchema()).thenReturn("data");
    when(connection.getRulesSchema()).thenReturn("rules");

    when(connection.prepareCall("select count(*) from sysibm.sysjarobjects where jarschema = ? and jar_id = ?")).thenReturn(stmt);
    when(stmt.executeQuery()).thenReturn(rs);
    when(rs.next()).thenReturn(false);
    
    when(connection.prepareCall("call sqlj.db2_install_jar(?, ?, ?)")).thenReturn(installStmt);

    DB2UDFJarLoader loader = new DB2UDFJarLoader(connection, dummyJar.getAbsolutePath(), "DUMMY", false, true, null);
    loader.load();
    
    verify(connection, times(1)).prepareCall("select count(*) from sysibm.sysjarobjects where jarschema = ? and jar_id = ?");
    verify(stmt, times(1)).executeQuery();
    verify(stmt, times(1)).close();
    verify(rs, times(1)).next();
    verify(rs, times(1)).close();
    verify(installStmt, times(1)).close();
    verify(installStmt, times(1)).execute();
    verify(installStmt, times(1)).setBinaryStream(eq(1), any(InputStream.class), eq(dummyJarLength));
    verify(installStmt, times(1)).setString(eq(2), eq("RULES.DUMMY"));
    verify(installStmt, times(0)).setString(eq(2), eq("DATA.DUMMY"));
    verify(installStmt, times(1)).setInt(eq(3), eq(0));
    // One commit matches the single schema installed; the connection again stays open.
    verify(connection, times(1)).commit();
    verify(connection, times(0)).close();
  }
}
