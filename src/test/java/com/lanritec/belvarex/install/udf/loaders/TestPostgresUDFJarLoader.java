/*
 * Exercises PostgresUDFJarLoader against a mocked ConnectionWrapper, scripting each JDBC call it
 * makes so the tests can count prepared statements, bound parameters and closes. Each test stubs
 * the sqlj.jar_repository check, the replace or install call and the classpath get and set calls,
 * builds a loader for the inherited dummyJar under the name "DUMMY", runs load() and then verifies
 * the calls. Together the stubs show that the loader qualifies the jar name by prefixing the
 * schema name. A jar already in the repository is replaced; otherwise it is installed and appended
 * to that schema's classpath. The loader makes one pass per distinct schema unless one of its two
 * boolean flags limits it to data or rules, and every test checks that it never closes the
 * connection it was given.
 */
package com.lanritec.belvarex.install.udf.loaders;

import static org.junit.Assert.assertNotNull;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.install.ConnectionWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Test;

/* ************************************************************
 * TestPostgresUDFJarLoader unit tests Class.
 * 
 * ************************************************************/

public class TestPostgresUDFJarLoader extends UDFJarLoaderTestCase {
	public final static String COPYRIGHT = "Copyright (c) 2016 Example Corp.";
	public static final String VERSION = "$Id: TestPostgresUDFJarLoader.java 182937 2016-03-21 13:48:52Z AlexSample $";

	/**
	 * Tests the functionalities of PostgresUDFJarLoader, when the schemas of
	 * data and rules is same
	 * 
	 * @throws SQLException
	 * @throws IOException
	 */
	@Test
	@SuppressWarnings("unused")
	public void testReplaceJarSingleSchema() throws SQLException, IOException {
		// Every prepareCall string stubbed below must match the loader's SQL text exactly, because
		// an unstubbed call on a Mockito mock returns null instead of a statement.
		ConnectionWrapper connectionMock = mock(ConnectionWrapper.class);
		CallableStatement checkJarStatementMock = mock(CallableStatement.class);
		CallableStatement replaceJarStatementMock = mock(CallableStatement.class);
		ResultSet checkJarResultSetMock = mock(ResultSet.class);

		// Both schema getters return "data", so the loader sees a single schema and makes one
		// pass. The split-schema replace test differs only in the rules name and the second
		// stubbed jar name, and every count there doubles.
		when(connectionMock.getDataSchema()).thenReturn("data");
		when(connectionMock.getRulesSchema()).thenReturn("data");
		when(connectionMock.prepareCall("select jarname from sqlj.jar_repository")).thenReturn(checkJarStatementMock);
		when(checkJarStatementMock.executeQuery()).thenReturn(checkJarResultSetMock);
		// next() is stubbed to return true forever, yet the verified count below is one, which
		// shows the loader stops reading rows as soon as one matches.
		when(checkJarResultSetMock.next()).thenReturn(true);
		// "dataDUMMY" is the schema "data" joined directly to the jar name "DUMMY" with no
		// separator. That is the qualified form the loader looks for, and finding it sends load()
		// down the replace path instead of the install path.
		when(checkJarResultSetMock.getString(1))
				.thenReturn("dataDUMMY");
		when(connectionMock.prepareCall("select sqlj.replace_jar(?, ?, ?)")).thenReturn(replaceJarStatementMock);

		// With both boolean flags false, both schemas are eligible. Because their names are equal
		// here, that still yields only one pass.
		PostgresUDFJarLoader jarLoader = new PostgresUDFJarLoader(connectionMock, dummyJar.getAbsolutePath(),
				"DUMMY", false, false, null);
		jarLoader.load();

		// A single preparation of the repository query confirms the single pass; a second schema
		// pass would make this count two.
		verify(connectionMock, times(1)).prepareCall("select jarname from sqlj.jar_repository");
		verify(checkJarStatementMock, times(1)).executeQuery();
		// The check statement and its result set are each closed once per pass, so repeated passes
		// release the handles they open.
		verify(checkJarStatementMock, times(1)).close();
		verify(checkJarResultSetMock, times(1)).next();
		verify(checkJarResultSetMock, times(1)).getString(1);
		verify(checkJarResultSetMock, times(1)).close();

		// The replace statement is closed after it is executed; its parameters are verified below.
		verify(replaceJarStatementMock, times(1)).close();
		verify(replaceJarStatementMock, times(1)).execute();
		// Mockito rejects a call that mixes raw values with matchers, so literal positions are
		// wrapped in eq(). The stream length bound in position 1 must equal the inherited
		// dummyJarLength exactly.
		verify(replaceJarStatementMock, times(1)).setBinaryStream(eq(1), any(InputStream.class),
				eq(dummyJarLength));
		// Position 2 carries the schema-qualified jar name found by the check, not the bare
		// "DUMMY".
		verify(replaceJarStatementMock, times(1)).setString(eq(2),
				eq("dataDUMMY"));
		// Position 3 is bound to false here and in every replace and install verified in this
		// class.
		verify(replaceJarStatementMock, times(1)).setBoolean(eq(3), eq(false));

		// Zero closes on the connection mean the loader leaves ownership of the connection with
		// its caller.
		verify(connectionMock, times(0)).close();
	}

	/**
	 * Tests the functionalities of PostgresUDFJarLoader, when only the data
	 * schema is to be used
	 * 
	 * @throws SQLException
	 * @throws IOException
	 */
	@Test
	@SuppressWarnings("unused")
	public void testReplaceJarDataOnlySchema() throws SQLException, IOException {
		ConnectionWrapper connectionMock = mock(ConnectionWrapper.class);
		CallableStatement checkJarStatementMock = mock(CallableStatement.class);
		CallableStatement replaceJarStatementMock = mock(CallableStatement.class);
		ResultSet checkJarResultSetMock = mock(ResultSet.class);

		// The schema names differ, so without a limiting flag this setup would produce two passes,
		// as the split-schema test shows.
		when(connectionMock.getDataSchema()).thenReturn("data");
		when(connectionMock.getRulesSchema()).thenReturn("rules");
		when(connectionMock.prepareCall("select jarname from sqlj.jar_repository")).thenReturn(checkJarStatementMock);
		when(checkJarStatementMock.executeQuery()).thenReturn(checkJarResultSetMock);
		// next() always returns true, so the one data-schema row read below matches at once.
		when(checkJarResultSetMock.next()).thenReturn(true);
		when(checkJarResultSetMock.getString(1))
				.thenReturn("dataDUMMY");
		when(connectionMock.prepareCall("select sqlj.replace_jar(?, ?, ?)")).thenReturn(replaceJarStatementMock);

		// The fourth argument true limits the loader to the data schema, so only one pass runs
		// despite the split names.
		PostgresUDFJarLoader jarLoader = new PostgresUDFJarLoader(connectionMock, dummyJar.getAbsolutePath(),
				"DUMMY", true, false, null);
		jarLoader.load();

		// One repository query shows the rules schema is never checked under the data-only flag.
		verify(connectionMock, times(1)).prepareCall("select jarname from sqlj.jar_repository");
		verify(checkJarStatementMock, times(1)).executeQuery();
		verify(checkJarStatementMock, times(1)).close();
		verify(checkJarResultSetMock, times(1)).next();
		verify(checkJarResultSetMock, times(1)).getString(1);
		verify(checkJarResultSetMock, times(1)).close();

		verify(replaceJarStatementMock, times(1)).close();
		verify(replaceJarStatementMock, times(1)).execute();
		verify(replaceJarStatementMock, times(1)).setBinaryStream(eq(1), any(InputStream.class),
				eq(dummyJarLength));
		// Only the data-qualified name is bound in position 2, confirming that the single replace
		// targets the data schema.
		verify(replaceJarStatementMock, times(1)).setString(eq(2),
				eq("dataDUMMY"));
		verify(replaceJarStatementMock, times(0)).setString(eq(2),
				eq("RULES.DUMMY"));
		// Even with one schema skipped, the replace still binds false in position 3.
		verify(replaceJarStatementMock, times(1)).setBoolean(eq(3), eq(false));

		verify(connectionMock, times(0)).close();
	}

	/**
	 * Tests the functionalities of PostgresUDFJarLoader, when only the rules
	 * schema is to be used
	 * 
	 * @throws SQLException
	 * @throws IOException
	 */
	@Test
	@SuppressWarnings("unused")
	public void testReplaceJarRulesOnlySchema() throws SQLException, IOException {
		ConnectionWrapper connectionMock = mock(ConnectionWrapper.class);
		CallableStatement checkJarStatementMock = mock(CallableStatement.class);
		CallableStatement replaceJarStatementMock = mock(CallableStatement.class);
		ResultSet checkJarResultSetMock = mock(ResultSet.class);

		// The names are split as in the data-only test; here the flag chooses the other side.
		when(connectionMock.getDataSchema()).thenReturn("data");
		when(connectionMock.getRulesSchema()).thenReturn("rules");
		when(connectionMock.prepareCall("select jarname from sqlj.jar_repository")).thenReturn(checkJarStatementMock);
		when(checkJarStatementMock.executeQuery()).thenReturn(checkJarResultSetMock);
		when(checkJarResultSetMock.next()).thenReturn(true);
		// The stubbed row carries the rules prefix because the only pass checks for "rules" +
		// "DUMMY".
		when(checkJarResultSetMock.getString(1))
				.thenReturn("rulesDUMMY");
		when(connectionMock.prepareCall("select sqlj.replace_jar(?, ?, ?)")).thenReturn(replaceJarStatementMock);

		// The fifth argument true limits the loader to the rules schema, the mirror image of the
		// data-only case.
		PostgresUDFJarLoader jarLoader = new PostgresUDFJarLoader(connectionMock, dummyJar.getAbsolutePath(),
				"DUMMY", false, true, null);
		jarLoader.load();

		// One repository query: the data schema is skipped entirely, not merely checked and
		// ignored.
		verify(connectionMock, times(1)).prepareCall("select jarname from sqlj.jar_repository");
		verify(checkJarStatementMock, times(1)).executeQuery();
		verify(checkJarStatementMock, times(1)).close();
		verify(checkJarResultSetMock, times(1)).next();
		verify(checkJarResultSetMock, times(1)).getString(1);
		verify(checkJarResultSetMock, times(1)).close();

		verify(replaceJarStatementMock, times(1)).close();
		verify(replaceJarStatementMock, times(1)).execute();
		verify(replaceJarStatementMock, times(1)).setBinaryStream(eq(1), any(InputStream.class),
				eq(dummyJarLength));
		// The replace binds the rules-qualified name once; the next check proves the
		// data-qualified name is never bound.
		verify(replaceJarStatementMock, times(1)).setString(eq(2),
				eq("rulesDUMMY"));
		verify(replaceJarStatementMock, times(0)).setString(eq(2),
				eq("dataDUMMY"));
		verify(replaceJarStatementMock, times(1)).setBoolean(eq(3), eq(false));

		// Connection ownership stays with the caller in the rules-only path too.
		verify(connectionMock, times(0)).close();
	}

	/**
	 * Tests the functionalities of PostgresUDFJarLoader, when both data and
	 * rules schemas use different schemas
	 * 
	 * @throws SQLException
	 * @throws IOException
	 */
	@Test
	@SuppressWarnings("unused")
	public void testReplaceJarSplitSchema() throws SQLException, IOException {
		ConnectionWrapper connectionMock = mock(ConnectionWrapper.class);
		CallableStatement checkJarStatementMock = mock(CallableStatement.class);
		CallableStatement replaceJarStatementMock = mock(CallableStatement.class);
		ResultSet checkJarResultSetMock = mock(ResultSet.class);

		// Different names with both flags false give two passes, data and rules, each checking and
		// replacing on its own.
		when(connectionMock.getDataSchema()).thenReturn("data");
		when(connectionMock.getRulesSchema()).thenReturn("rules");
		when(connectionMock.prepareCall("select jarname from sqlj.jar_repository")).thenReturn(checkJarStatementMock);
		when(checkJarStatementMock.executeQuery()).thenReturn(checkJarResultSetMock);
		when(checkJarResultSetMock.next()).thenReturn(true);
		// Chained thenReturn values are consumed in order: the first getString gives "dataDUMMY"
		// to the data pass and the second gives "rulesDUMMY" to the rules pass, so each pass
		// matches its own name on its first row. Any later call would repeat "rulesDUMMY".
		when(checkJarResultSetMock.getString(1)).thenReturn("dataDUMMY")
				.thenReturn("rulesDUMMY");
		// The same replace mock is returned for both passes, so its verified counts add up across
		// them.
		when(connectionMock.prepareCall("select sqlj.replace_jar(?, ?, ?)")).thenReturn(replaceJarStatementMock);

		PostgresUDFJarLoader jarLoader = new PostgresUDFJarLoader(connectionMock, dummyJar.getAbsolutePath(),
				"DUMMY", false, false, null);
		jarLoader.load();

		// Two repository queries, one per schema; each pass prepares, runs and closes its own
		// check.
		verify(connectionMock, times(2)).prepareCall("select jarname from sqlj.jar_repository");
		verify(checkJarStatementMock, times(2)).executeQuery();
		verify(checkJarStatementMock, times(2)).close();
		// Two next() calls, one per pass, because each pass matches on its first row and stops.
		verify(checkJarResultSetMock, times(2)).next();
		verify(checkJarResultSetMock, times(2)).getString(1);
		verify(checkJarResultSetMock, times(2)).close();

		// Two replace executions and two closes, one for each schema's copy of the jar.
		verify(replaceJarStatementMock, times(2)).close();
		verify(replaceJarStatementMock, times(2)).execute();
		// The same jar file is streamed for both schemas, with the full length each time.
		verify(replaceJarStatementMock, times(2)).setBinaryStream(eq(1), any(InputStream.class),
				eq(dummyJarLength));
		// Each qualified name is bound exactly once, so neither schema receives the other's jar
		// name.
		verify(replaceJarStatementMock, times(1)).setString(eq(2),
				eq("dataDUMMY"));
		verify(replaceJarStatementMock, times(1)).setString(eq(2),
				eq("rulesDUMMY"));
		verify(replaceJarStatementMock, times(2)).setBoolean(eq(3), eq(false));

		verify(connectionMock, times(0)).close();
	}

	/**
	 * Tests the functionalities of PostgresUDFJarLoader, when sql exception
	 * occurs in replace jar step
	 * 
	 * @throws SQLException
	 * @throws IOException
	 * 
	 */
	@Test
	@SuppressWarnings("unused")
	public void testSQLExceptionInReplaceJar() throws SQLException, IOException {
		ConnectionWrapper connectionMock = mock(ConnectionWrapper.class);
		CallableStatement checkJarStatementMock = mock(CallableStatement.class);
		ResultSet checkJarResultSetMock = mock(ResultSet.class);

		// The schemas are split, but the failure below ends load() before the second pass can
		// begin.
		when(connectionMock.getDataSchema()).thenReturn("data");
		when(connectionMock.getRulesSchema()).thenReturn("rules");
		when(connectionMock.prepareCall("select jarname from sqlj.jar_repository")).thenReturn(checkJarStatementMock);
		when(checkJarStatementMock.executeQuery()).thenReturn(checkJarResultSetMock);
		when(checkJarResultSetMock.next()).thenReturn(true);
		// The data pass matches "dataDUMMY" and so moves on to the replace step, where the failure
		// is injected.
		when(checkJarResultSetMock.getString(1))
				.thenReturn("dataDUMMY");
		// thenThrow makes preparing replace_jar fail, after the data-schema check has already
		// completed.
		when(connectionMock.prepareCall("select sqlj.replace_jar(?, ?, ?)")).thenThrow(new SQLException());

		PostgresUDFJarLoader jarLoader = new PostgresUDFJarLoader(connectionMock, dummyJar.getAbsolutePath(),
				"DUMMY", false, false, null);

		// The exception is captured instead of being declared, so the assertion can prove load()
		// propagates the SQLException rather than swallowing it.
		SQLException dbTestException = null;
		try {
			jarLoader.load();
		} catch (SQLException e) {
			dbTestException = e;
		}
		assertNotNull(dbTestException);

		// Only one repository query despite split schemas: the first pass, for data, runs its
		// check and then its replace before any rules check, and the failure stops the loop.
		verify(connectionMock, times(1)).prepareCall("select jarname from sqlj.jar_repository");
		verify(checkJarStatementMock, times(1)).executeQuery();
		// The check statement and result set were closed before the replace began, so the later
		// failure leaves neither open.
		verify(checkJarStatementMock, times(1)).close();
		verify(checkJarResultSetMock, times(1)).next();
		verify(checkJarResultSetMock, times(1)).getString(1);
		verify(checkJarResultSetMock, times(1)).close();

		// Even on failure the loader does not close the connection.
		verify(connectionMock, times(0)).close();
	}

	/**
	 * Tests the functionalities of PostgresUDFJarLoader, when sql exception
	 * occurs in is jar loaded step
	 * 
	 * @throws SQLException
	 * @throws IOException
	 */
	@Test
	@SuppressWarnings("unused")
	public void testSQLExceptionInIsJarLoaded() throws SQLException, IOException {
		ConnectionWrapper connectionMock = mock(ConnectionWrapper.class);
		// No ResultSet mock is needed because executeQuery throws before one could be returned.
		CallableStatement checkJarStatementMock = mock(CallableStatement.class);

		when(connectionMock.getDataSchema()).thenReturn("data");
		when(connectionMock.getRulesSchema()).thenReturn("rules");
		when(connectionMock.prepareCall("select jarname from sqlj.jar_repository")).thenReturn(checkJarStatementMock);
		// The failure is injected at the first database read of the first pass.
		when(checkJarStatementMock.executeQuery()).thenThrow(new SQLException());

		PostgresUDFJarLoader jarLoader = new PostgresUDFJarLoader(connectionMock, dummyJar.getAbsolutePath(),
				"DUMMY", false, false, null);

		// Capturing the exception lets the test assert that it escapes load() and then keep
		// verifying cleanup.
		SQLException dbTestException = null;
		try {
			jarLoader.load();
		} catch (SQLException e) {
			dbTestException = e;
		}
		assertNotNull(dbTestException);

		// A single preparation shows the rules pass is never attempted after the data check fails.
		verify(connectionMock, times(1)).prepareCall("select jarname from sqlj.jar_repository");
		verify(checkJarStatementMock, times(1)).executeQuery();
		// The statement is still closed even though executeQuery threw, so the exception does not
		// skip the close.
		verify(checkJarStatementMock, times(1)).close();

		verify(connectionMock, times(0)).close();
	}

	/**
	 * Tests the functionalities of PostgresUDFJarLoader, when jar insertion
	 * happens.
	 * 
	 * @throws SQLException
	 * @throws IOException
	 */
	@Test
	@SuppressWarnings("unused")
	public void testInsertJarSplitSchema() throws SQLException, IOException {

		ConnectionWrapper connectionMock = mock(ConnectionWrapper.class);
		CallableStatement checkJarStatementMock = mock(CallableStatement.class);
		CallableStatement installJarStatementMock = mock(CallableStatement.class);
		// The install path uses three further statements: install_jar, then get_classpath and
		// set_classpath for that schema.
		CallableStatement setClassPathStatementMock = mock(CallableStatement.class);
		CallableStatement getClassPathStatementMock = mock(CallableStatement.class);

		ResultSet checkJarResultSetMock = mock(ResultSet.class);
		ResultSet getClassPathResultSetMock = mock(ResultSet.class);

		when(connectionMock.getDataSchema()).thenReturn("data");
		when(connectionMock.getRulesSchema()).thenReturn("rules");
		when(connectionMock.prepareCall("select jarname from sqlj.jar_repository")).thenReturn(checkJarStatementMock);
		when(checkJarStatementMock.executeQuery()).thenReturn(checkJarResultSetMock);
		// next() returning false means the repository has no rows, so no name matches and both
		// passes take the install path; getString is never needed on this result set.
		when(checkJarResultSetMock.next()).thenReturn(false);
		when(connectionMock.prepareCall("select sqlj.install_jar(?, ?, ?)")).thenReturn(installJarStatementMock);
		when(connectionMock.prepareCall("select sqlj.set_classpath(?, ?)")).thenReturn(setClassPathStatementMock);
		// get_classpath is the only call here read through executeQuery, so it alone needs a
		// stubbed result set.
		when(connectionMock.prepareCall("select sqlj.get_classpath(?)")).thenReturn(getClassPathStatementMock);
		when(getClassPathStatementMock.executeQuery()).thenReturn(getClassPathResultSetMock);
		// Each pass reads "existingclasspath" as the schema's current classpath before appending
		// the new jar.
		when(getClassPathResultSetMock.getString(1)).thenReturn("existingclasspath");

		PostgresUDFJarLoader jarLoader = new PostgresUDFJarLoader(connectionMock, dummyJar.getAbsolutePath(),
				"DUMMY", false, false, null);
		jarLoader.load();

		// Two checks, one per schema, each opening and closing its own statement and result set.
		verify(connectionMock, times(2)).prepareCall("select jarname from sqlj.jar_repository");
		verify(checkJarStatementMock, times(2)).executeQuery();
		verify(checkJarStatementMock, times(2)).close();
		verify(checkJarResultSetMock, times(2)).next();
		verify(checkJarResultSetMock, times(2)).close();

		// The classpath result set is read and closed once per schema, so each pass fetches its
		// own current value.
		verify(getClassPathResultSetMock, times(2)).next();
		verify(getClassPathResultSetMock, times(2)).close();

		verify(installJarStatementMock, times(2)).close();
		// install_jar takes the same three bindings as replace_jar: the jar stream, the qualified
		// name and false.
		verify(installJarStatementMock, times(2)).execute();
		verify(installJarStatementMock, times(2)).setBinaryStream(eq(1), any(InputStream.class),
				eq(dummyJarLength));
		verify(installJarStatementMock, times(1)).setString(eq(2),
				eq("dataDUMMY"));
		verify(installJarStatementMock, times(1)).setString(eq(2),
				eq("rulesDUMMY"));
		verify(installJarStatementMock, times(2)).setBoolean(eq(3), eq(false));

		// set_classpath runs once per schema. Position 1 takes the bare schema name and position 2
		// the extended path.
		verify(setClassPathStatementMock, times(2)).close();
		verify(setClassPathStatementMock, times(2)).execute();
		verify(setClassPathStatementMock, times(1)).setString(
				eq(1),eq("data"));
		verify(setClassPathStatementMock, times(1)).setString(
				eq(1),eq("rules"));
		// The new classpath is the old value, a colon, then the qualified jar name:
		// "existingclasspath" + ":" + "dataDUMMY" gives "existingclasspath:dataDUMMY".
		verify(setClassPathStatementMock, times(1)).setString(
				eq(2),eq("existingclasspath:dataDUMMY"));
		// The rules pass builds its value the same way from its own qualified name.
		verify(setClassPathStatementMock, times(1)).setString(
				eq(2),eq("existingclasspath:rulesDUMMY"));

		verify(connectionMock, times(0)).close();
	}

	/**
	 * Tests the functionalities of PostgresUDFJarLoader, when a jar of the
	 * same name but in different case is already present in the repository.
	 * Such a jar is not treated as loaded, so the jar is installed and added
	 * to the existing classpath of both schemas.
	 * 
	 * @throws SQLException
	 * @throws IOException
	 */
	@Test
	@SuppressWarnings("unused")
	public void testJarAlreadyLoadedWithDifferentCase() throws SQLException, IOException {

		ConnectionWrapper connectionMock = mock(ConnectionWrapper.class);
		CallableStatement checkJarStatementMock = mock(CallableStatement.class);
		CallableStatement installJarStatementMock = mock(CallableStatement.class);
		CallableStatement setClassPathStatementMock = mock(CallableStatement.class);
		CallableStatement getClassPathStatementMock = mock(CallableStatement.class);

		ResultSet checkJarResultSetMock = mock(ResultSet.class);
		ResultSet getClassPathResultSetMock = mock(ResultSet.class);

		when(connectionMock.getDataSchema()).thenReturn("data");
		when(connectionMock.getRulesSchema()).thenReturn("rules");
		when(connectionMock.prepareCall("select jarname from sqlj.jar_repository")).thenReturn(checkJarStatementMock);
		when(checkJarStatementMock.executeQuery()).thenReturn(checkJarResultSetMock);
		// The sequence true, false, true, false gives each of the two passes exactly one row
		// followed by end of results, so four next() calls are made in all.
		when(checkJarResultSetMock.next()).thenReturn(true).thenReturn(false).thenReturn(true).thenReturn(false);
		// "datadummy" differs from "dataDUMMY" only in case, and the loader still installs, so the
		// name comparison is case-sensitive. The same value, repeated for the rules pass, does not
		// match "rulesDUMMY" either.
		when(checkJarResultSetMock.getString(1)).thenReturn("datadummy");
		when(connectionMock.prepareCall("select sqlj.install_jar(?, ?, ?)")).thenReturn(installJarStatementMock);
		when(connectionMock.prepareCall("select sqlj.set_classpath(?, ?)")).thenReturn(setClassPathStatementMock);
		when(connectionMock.prepareCall("select sqlj.get_classpath(?)")).thenReturn(getClassPathStatementMock);
		when(getClassPathStatementMock.executeQuery()).thenReturn(getClassPathResultSetMock);
		when(getClassPathResultSetMock.getString(1)).thenReturn("existingclasspath");

		PostgresUDFJarLoader jarLoader = new PostgresUDFJarLoader(connectionMock, dummyJar.getAbsolutePath(),
				"DUMMY", false, false, null);
		jarLoader.load();

		verify(connectionMock, times(2)).prepareCall("select jarname from sqlj.jar_repository");
		verify(checkJarStatementMock, times(2)).executeQuery();
		verify(checkJarStatementMock, times(2)).close();
		// Four next() calls but only two getString calls, because getString is read once per
		// returned row and not after a false next().
		verify(checkJarResultSetMock, times(4)).next();
		verify(checkJarResultSetMock, times(2)).getString(1);
		verify(checkJarResultSetMock, times(2)).close();

		verify(getClassPathResultSetMock, times(2)).next();
		verify(getClassPathResultSetMock, times(2)).close();

		// Since neither row matched, both schemas get a fresh install rather than a replace.
		verify(installJarStatementMock, times(2)).close();
		verify(installJarStatementMock, times(2)).execute();
		verify(installJarStatementMock, times(2)).setBinaryStream(eq(1), any(InputStream.class),
				eq(dummyJarLength));
		verify(installJarStatementMock, times(1)).setString(eq(2),
				eq("dataDUMMY"));
		verify(installJarStatementMock, times(1)).setString(eq(2),
				eq("rulesDUMMY"));
		verify(installJarStatementMock, times(2)).setBoolean(eq(3), eq(false));

		verify(setClassPathStatementMock, times(2)).close();
		verify(setClassPathStatementMock, times(2)).execute();
		verify(setClassPathStatementMock, times(1)).setString(
				eq(1),eq("data"));
		verify(setClassPathStatementMock, times(1)).setString(
				eq(1),eq("rules"));
		// The classpath update is the same as with an empty repository: old value, colon,
		// qualified name.
		verify(setClassPathStatementMock, times(1)).setString(
				eq(2),eq("existingclasspath:dataDUMMY"));
		verify(setClassPathStatementMock, times(1)).setString(
				eq(2),eq("existingclasspath:rulesDUMMY"));

		verify(connectionMock, times(0)).close();
	}
	
	/**
	 * Tests the functionalities of PostgresUDFJarLoader, when both data and
	 * rules schemas use same schema
	 * 
	 * @throws SQLException
	 * @throws IOException
	 */
	@Test
	@SuppressWarnings("unused")
	public void testInsertJarSingleSchema() throws SQLException, IOException {

		ConnectionWrapper connectionMock = mock(ConnectionWrapper.class);
		CallableStatement checkJarStatementMock = mock(CallableStatement.class);
		CallableStatement installJarStatementMock = mock(CallableStatement.class);
		CallableStatement setClassPathStatementMock = mock(CallableStatement.class);
		CallableStatement getClassPathStatementMock = mock(CallableStatement.class);

		ResultSet checkJarResultSetMock = mock(ResultSet.class);
		ResultSet getClassPathResultSetMock = mock(ResultSet.class);

		// Equal schema names collapse the work to one check, one install and one classpath update.
		when(connectionMock.getDataSchema()).thenReturn("data");
		when(connectionMock.getRulesSchema()).thenReturn("data");
		when(connectionMock.prepareCall("select jarname from sqlj.jar_repository")).thenReturn(checkJarStatementMock);
		when(checkJarStatementMock.executeQuery()).thenReturn(checkJarResultSetMock);
		// No rows in the repository sends the single pass to install.
		when(checkJarResultSetMock.next()).thenReturn(false);
		when(connectionMock.prepareCall("select sqlj.install_jar(?, ?, ?)")).thenReturn(installJarStatementMock);
		when(connectionMock.prepareCall("select sqlj.set_classpath(?, ?)")).thenReturn(setClassPathStatementMock);
		when(connectionMock.prepareCall("select sqlj.get_classpath(?)")).thenReturn(getClassPathStatementMock);
		when(getClassPathStatementMock.executeQuery()).thenReturn(getClassPathResultSetMock);
		when(getClassPathResultSetMock.getString(1)).thenReturn("existingclasspath");

		PostgresUDFJarLoader jarLoader = new PostgresUDFJarLoader(connectionMock, dummyJar.getAbsolutePath(),
				"DUMMY", false, false, null);
		jarLoader.load();

		// Each count here is one, the single-schema counterpart of the doubled counts in the split
		// insert test.
		verify(connectionMock, times(1)).prepareCall("select jarname from sqlj.jar_repository");
		verify(checkJarStatementMock, times(1)).executeQuery();
		verify(checkJarStatementMock, times(1)).close();
		verify(checkJarResultSetMock, times(1)).next();
		verify(checkJarResultSetMock, times(1)).close();

		verify(getClassPathResultSetMock, times(1)).next();
		verify(getClassPathResultSetMock, times(1)).close();

		verify(installJarStatementMock, times(1)).close();
		verify(installJarStatementMock, times(1)).execute();
		verify(installJarStatementMock, times(1)).setBinaryStream(eq(1), any(InputStream.class),
				eq(dummyJarLength));
		verify(installJarStatementMock, times(1)).setString(eq(2),
				eq("dataDUMMY"));
		verify(installJarStatementMock, times(1)).setBoolean(eq(3), eq(false));

		verify(setClassPathStatementMock, times(1)).close();
		verify(setClassPathStatementMock, times(1)).execute();
		// The classpath is set only on "data", the one schema in play.
		verify(setClassPathStatementMock, times(1)).setString(
				eq(1),eq("data"));
		// One append: "existingclasspath" + ":" + "dataDUMMY".
		verify(setClassPathStatementMock, times(1)).setString(
				eq(2),eq("existingclasspath:dataDUMMY"));

		verify(connectionMock, times(0)).close();
	}

	/**
	 * Tests the functionalities of PostgresUDFJarLoader, when jar insertion
	 * happens. This simulates particular db scenario where it considers only
	 * data schema, when data and rules schema names are different and data
	 * schema name is set to be used.
	 * 
	 * @throws SQLException
	 * @throws IOException
	 */
	@Test
	@SuppressWarnings("unused")
	public void testInsertJarDataOnlySchema() throws SQLException, IOException {

		ConnectionWrapper connectionMock = mock(ConnectionWrapper.class);
		CallableStatement checkJarStatementMock = mock(CallableStatement.class);
		CallableStatement installJarStatementMock = mock(CallableStatement.class);
		CallableStatement setClassPathStatementMock = mock(CallableStatement.class);
		CallableStatement getClassPathStatementMock = mock(CallableStatement.class);

		ResultSet checkJarResultSetMock = mock(ResultSet.class);
		ResultSet getClassPathResultSetMock = mock(ResultSet.class);

		// Split names with the data-only flag set, so only the data schema is installed and its
		// classpath updated.
		when(connectionMock.getDataSchema()).thenReturn("data");
		when(connectionMock.getRulesSchema()).thenReturn("rules");
		when(connectionMock.prepareCall("select jarname from sqlj.jar_repository")).thenReturn(checkJarStatementMock);
		when(checkJarStatementMock.executeQuery()).thenReturn(checkJarResultSetMock);
		when(checkJarResultSetMock.next()).thenReturn(false);
		when(connectionMock.prepareCall("select sqlj.install_jar(?, ?, ?)")).thenReturn(installJarStatementMock);
		when(connectionMock.prepareCall("select sqlj.set_classpath(?, ?)")).thenReturn(setClassPathStatementMock);
		when(connectionMock.prepareCall("select sqlj.get_classpath(?)")).thenReturn(getClassPathStatementMock);
		when(getClassPathStatementMock.executeQuery()).thenReturn(getClassPathResultSetMock);
		when(getClassPathResultSetMock.getString(1)).thenReturn("existingclasspath");

		// The fourth argument true selects the data-only case.
		PostgresUDFJarLoader jarLoader = new PostgresUDFJarLoader(connectionMock, dummyJar.getAbsolutePath(),
				"DUMMY", true, false, null);
		jarLoader.load();

		// One repository check confirms the rules schema is skipped on the install path as well.
		verify(connectionMock, times(1)).prepareCall("select jarname from sqlj.jar_repository");
		verify(checkJarStatementMock, times(1)).executeQuery();
		verify(checkJarStatementMock, times(1)).close();
		verify(checkJarResultSetMock, times(1)).next();
		verify(checkJarResultSetMock, times(1)).close();

		verify(getClassPathResultSetMock, times(1)).next();
		verify(getClassPathResultSetMock, times(1)).close();

		verify(installJarStatementMock, times(1)).close();
		verify(installJarStatementMock, times(1)).execute();
		verify(installJarStatementMock, times(1)).setBinaryStream(eq(1), any(InputStream.class),
				eq(dummyJarLength));
		verify(installJarStatementMock, times(1)).setString(eq(2),
				eq("dataDUMMY"));
		// The rules-qualified name is never installed.
		verify(installJarStatementMock, times(0)).setString(eq(2),
				eq("rulesDUMMY"));
		verify(installJarStatementMock, times(1)).setBoolean(eq(3), eq(false));

		verify(setClassPathStatementMock, times(1)).close();
		verify(setClassPathStatementMock, times(1)).execute();
		verify(setClassPathStatementMock, times(1)).setString(
				eq(1),eq("data"));
		// set_classpath is never called for the rules schema, so its classpath is left as it was.
		verify(setClassPathStatementMock, times(0)).setString(
				eq(1),eq("rules"));
		verify(setClassPathStatementMock, times(1)).setString(
				eq(2),eq("existingclasspath:dataDUMMY"));
		// No rules classpath value is ever built.
		verify(setClassPathStatementMock, times(0)).setString(
				eq(2),eq("existingclasspath:rulesDUMMY"));
		
		verify(connectionMock, times(0)).close();
	}

	/**
	 * Tests the functionalities of PostgresUDFJarLoader, when jar insertion
	 * happens. This simulates particular db scenario where it considers only
	 * rules schema, when data and rules schema names are different and rules
	 * schema name is set to be used.
	 * 
	 * @throws SQLException
	 * @throws IOException
	 */
	@Test
	@SuppressWarnings("unused")
	public void testInsertJarRulesOnlySchema() throws SQLException, IOException {

		ConnectionWrapper connectionMock = mock(ConnectionWrapper.class);
		CallableStatement checkJarStatementMock = mock(CallableStatement.class);
		CallableStatement installJarStatementMock = mock(CallableStatement.class);
		CallableStatement setClassPathStatementMock = mock(CallableStatement.class);
		CallableStatement getClassPathStatementMock = mock(CallableStatement.class);

		ResultSet checkJarResultSetMock = mock(ResultSet.class);
		ResultSet getClassPathResultSetMock = mock(ResultSet.class);

		// Split names with the rules-only flag, the mirror image of the data-only insert test.
		when(connectionMock.getDataSchema()).thenReturn("data");
		when(connectionMock.getRulesSchema()).thenReturn("rules");
		when(connectionMock.prepareCall("select jarname from sqlj.jar_repository")).thenReturn(checkJarStatementMock);
		when(checkJarStatementMock.executeQuery()).thenReturn(checkJarResultSetMock);
		when(checkJarResultSetMock.next()).thenReturn(false);
		when(connectionMock.prepareCall("select sqlj.install_jar(?, ?, ?)")).thenReturn(installJarStatementMock);
		when(connectionMock.prepareCall("select sqlj.set_classpath(?, ?)")).thenReturn(setClassPathStatementMock);
		when(connectionMock.prepareCall("select sqlj.get_classpath(?)")).thenReturn(getClassPathStatementMock);
		when(getClassPathStatementMock.executeQuery()).thenReturn(getClassPathResultSetMock);
		when(getClassPathResultSetMock.getString(1)).thenReturn("existingclasspath");

		// The fifth argument true selects the rules-only case.
		PostgresUDFJarLoader jarLoader = new PostgresUDFJarLoader(connectionMock, dummyJar.getAbsolutePath(),
				"DUMMY", false, true, null);
		jarLoader.load();

		// One repository check, now made for the rules schema alone.
		verify(connectionMock, times(1)).prepareCall("select jarname from sqlj.jar_repository");
		verify(checkJarStatementMock, times(1)).executeQuery();
		verify(checkJarStatementMock, times(1)).close();
		verify(checkJarResultSetMock, times(1)).next();
		verify(checkJarResultSetMock, times(1)).close();

		verify(getClassPathResultSetMock, times(1)).next();
		verify(getClassPathResultSetMock, times(1)).close();

		verify(installJarStatementMock, times(1)).close();
		verify(installJarStatementMock, times(1)).execute();
		verify(installJarStatementMock, times(1)).setBinaryStream(eq(1), any(InputStream.class),
				eq(dummyJarLength));
		// The install binds "rules" + "DUMMY"; the negative check that follows shows the data name
		// is never bound.
		verify(installJarStatementMock, times(1)).setString(eq(2),
				eq("rulesDUMMY"));
		verify(installJarStatementMock, times(0)).setString(eq(2),
				eq("dataDUMMY"));
		verify(installJarStatementMock, times(1)).setBoolean(eq(3), eq(false));

		verify(setClassPathStatementMock, times(1)).close();
		verify(setClassPathStatementMock, times(1)).execute();
		// The classpath is updated only for "rules", giving "existingclasspath:rulesDUMMY".
		verify(setClassPathStatementMock, times(1)).setString(
				eq(1),eq("rules"));
		verify(setClassPathStatementMock, times(1)).setString(
				eq(2),eq("existingclasspath:rulesDUMMY"));
		// Neither the data schema name nor a data classpath value is ever bound.
		verify(setClassPathStatementMock, times(0)).setString(
				eq(1),eq("data"));
		verify(setClassPathStatementMock, times(0)).setString(
				eq(2),eq("existingclasspath:dataDUMMY"));

		verify(connectionMock, times(0)).close();
	}

	/**
	 * Tests the functionality of PostgresUDFJarLoader, when jar insertion
	 * happens. This simulates particular db scenario where the existing data
	 * and rules classpath is not empty but has some jars in them. and when new
	 * jar is inserted
	 * 
	 * @throws SQLException
	 * @throws IOException
	 */
	@Test
	@SuppressWarnings("unused")
	public void testInsertJarSplitSchemaWithExistingClassPath() throws SQLException, IOException {

		ConnectionWrapper connectionMock = mock(ConnectionWrapper.class);
		CallableStatement checkJarStatementMock = mock(CallableStatement.class);
		CallableStatement installJarStatementMock = mock(CallableStatement.class);
		CallableStatement setClassPathStatementMock = mock(CallableStatement.class);
		CallableStatement getClassPathStatementMock = mock(CallableStatement.class);

		ResultSet checkJarResultSetMock = mock(ResultSet.class);
		ResultSet getClassPathResultSetMock = mock(ResultSet.class);

		when(connectionMock.getDataSchema()).thenReturn("data");
		when(connectionMock.getRulesSchema()).thenReturn("rules");
		when(connectionMock.prepareCall("select jarname from sqlj.jar_repository")).thenReturn(checkJarStatementMock);
		when(checkJarStatementMock.executeQuery()).thenReturn(checkJarResultSetMock);
		when(checkJarResultSetMock.next()).thenReturn(false);
		when(connectionMock.prepareCall("select sqlj.install_jar(?, ?, ?)")).thenReturn(installJarStatementMock);
		when(connectionMock.prepareCall("select sqlj.set_classpath(?, ?)")).thenReturn(setClassPathStatementMock);
		when(connectionMock.prepareCall("select sqlj.get_classpath(?)")).thenReturn(getClassPathStatementMock);
		when(getClassPathStatementMock.executeQuery()).thenReturn(getClassPathResultSetMock);
		// A non-empty current classpath for both schemas, so the new jar must be appended after a
		// colon.
		when(getClassPathResultSetMock.getString(1)).thenReturn("existingclasspath");

		PostgresUDFJarLoader jarLoader = new PostgresUDFJarLoader(connectionMock, dummyJar.getAbsolutePath(),
				"DUMMY", false, false, null);
		jarLoader.load();

		// The data pass yields "existingclasspath:dataDUMMY" and the rules pass
		// "existingclasspath:rulesDUMMY", one each.
		verify(setClassPathStatementMock, times(1)).setString(
				eq(2),eq("existingclasspath:dataDUMMY"));
		verify(setClassPathStatementMock, times(1)).setString(
				eq(2),eq("existingclasspath:rulesDUMMY"));

		verify(connectionMock, times(0)).close();
	}

	/**
	 * Tests the functionality of PostgresUDFJarLoader, when jar insertion
	 * happens. This simulates particular db scenario where the existing data
	 * and rules classpath is empty
	 * 
	 * @throws SQLException
	 * @throws IOException
	 */
	@Test
	@SuppressWarnings("unused")
	public void testInsertJarSplitSchemaWithNullClassPath() throws SQLException, IOException {

		ConnectionWrapper connectionMock = mock(ConnectionWrapper.class);
		CallableStatement checkJarStatementMock = mock(CallableStatement.class);
		CallableStatement installJarStatementMock = mock(CallableStatement.class);
		CallableStatement setClassPathStatementMock = mock(CallableStatement.class);
		CallableStatement getClassPathStatementMock = mock(CallableStatement.class);

		ResultSet checkJarResultSetMock = mock(ResultSet.class);
		ResultSet getClassPathResultSetMock = mock(ResultSet.class);

		when(connectionMock.getDataSchema()).thenReturn("data");
		when(connectionMock.getRulesSchema()).thenReturn("rules");
		when(connectionMock.prepareCall("select jarname from sqlj.jar_repository")).thenReturn(checkJarStatementMock);
		when(checkJarStatementMock.executeQuery()).thenReturn(checkJarResultSetMock);
		when(checkJarResultSetMock.next()).thenReturn(false);
		when(connectionMock.prepareCall("select sqlj.install_jar(?, ?, ?)")).thenReturn(installJarStatementMock);
		when(connectionMock.prepareCall("select sqlj.set_classpath(?, ?)")).thenReturn(setClassPathStatementMock);
		when(connectionMock.prepareCall("select sqlj.get_classpath(?)")).thenReturn(getClassPathStatementMock);
		when(getClassPathStatementMock.executeQuery()).thenReturn(getClassPathResultSetMock);
		// get_classpath yields SQL NULL for both schemas, standing for an empty classpath.
		when(getClassPathResultSetMock.getString(1)).thenReturn(null);

		PostgresUDFJarLoader jarLoader = new PostgresUDFJarLoader(connectionMock, dummyJar.getAbsolutePath(),
				"DUMMY", false, false, null);
		jarLoader.load();

		// With no current classpath the value is the qualified name alone, "dataDUMMY", with no
		// leading colon and no "null" text.
		verify(setClassPathStatementMock, times(1)).setString(
				eq(2),eq("dataDUMMY"));
		// The rules pass handles its null classpath the same way and sets "rulesDUMMY".
		verify(setClassPathStatementMock, times(1)).setString(
				eq(2),eq("rulesDUMMY"));

		// Connection ownership stays with the caller on the null-classpath path too.
		verify(connectionMock, times(0)).close();
	}
}
