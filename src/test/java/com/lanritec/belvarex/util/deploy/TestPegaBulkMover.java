/*
 * Round-trip tests of PegaBulkMover against a local PostgreSQL database. Each test creates a
 * scratch schema with one table and runs process with the DUMP action. It then truncates the
 * table, runs a new mover with LOAD and reads the rows back. When no server answers, Assume skips
 * the test, and the schema is dropped in finally. dumpAndLoad holds these steps for one-row
 * tables, with the columns, values and read-back expression given by the caller.
 */
package com.lanritec.belvarex.util.deploy;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * PegaBulkMover dumps the tables of a schema to files and loads them back, null values included.
 */
public class TestPegaBulkMover {

	/**
	 * The same URL and credentials go into the properties file read by the mover, into the test's
	 * own connection and into reachable.
	 */
	private static final String URL = "jdbc:postgresql://localhost:5432/belvarex";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void dumpsAndLoadsATable() throws Exception {
		Assume.assumeTrue("PostgreSQL not reachable", reachable());
		File props = temp.newFile("db.properties");
		Files.write(props.toPath(), ("pega.jdbc.url=" + URL + "\npega.jdbc.username=belvarex\npega.jdbc.password=belvarex\n"
				+ "pega.jdbc.driver.class=org.postgresql.Driver\npega.jdbc.driver.jar=postgresql.jar\n"
				+ "pega.database.type=postgres\n").getBytes(StandardCharsets.UTF_8));
		temp.newFolder("logs");
		// args[7] is the action value, which is switched from DUMP to LOAD later. Inserting
		// arguments before it would break that index.
		String[] args = { "-d", props.getPath(), "-s", "bulktest", "-f", new File(temp.getRoot(), "dump").getPath(),
				"-a", "DUMP", "-logDir", temp.getRoot().getPath() };
		try (Connection conn = DriverManager.getConnection(URL, "belvarex", "belvarex");
				Statement stmt = conn.createStatement()) {
			// Dropping first clears a schema that an interrupted earlier run left behind.
			stmt.execute("DROP SCHEMA IF EXISTS bulktest CASCADE");
			stmt.execute("CREATE SCHEMA bulktest");
			try {
				stmt.execute("CREATE TABLE bulktest.pr_sample (pzinskey varchar(64), pyvalue numeric(10,2),"
						+ " pzupdated timestamp, pzstream bytea)");
				stmt.execute("INSERT INTO bulktest.pr_sample VALUES ('K1', 1.5, timestamp '2026-01-02 03:04:05', 'abc'::bytea),"
						+ " ('K2', null, null, null)");
				new PegaBulkMover(temp.getRoot().getPath()).process(args);
				// Emptying the table ensures that every row read below came from the LOAD and not
				// from the original inserts.
				stmt.execute("TRUNCATE bulktest.pr_sample");
				args[7] = "LOAD";
				new PegaBulkMover(temp.getRoot().getPath()).process(args);
				try (ResultSet rs = stmt.executeQuery("SELECT pzinskey, pyvalue, pzupdated, convert_from(pzstream, 'UTF8')"
						+ " FROM bulktest.pr_sample ORDER BY pzinskey")) {
					Assert.assertTrue(rs.next());
					// numeric(10,2) returns the inserted 1.5 as 1.50, Timestamp.toString adds .0
					// for zero fractional seconds, and the bytea is read back through convert_from
					// as text.
					Assert.assertEquals("K1 1.50 2026-01-02 03:04:05.0 abc",
							rs.getString(1) + " " + rs.getString(2) + " " + rs.getTimestamp(3) + " " + rs.getString(4));
					Assert.assertTrue(rs.next());
					Assert.assertEquals("K2", rs.getString(1));
					// For K2 only the key and the null bytea are asserted; the other null columns
					// are not compared.
					Assert.assertNull(rs.getString(4));
					Assert.assertFalse(rs.next());
				}
			} finally {
				stmt.execute("DROP SCHEMA bulktest CASCADE");
			}
		}
	}

	@Test
	public void loadsEachBinaryColumnOfARowWithItsOwnBytes() throws Exception {
		Assume.assumeTrue("PostgreSQL not reachable", reachable());
		// Two bytea columns of one row hold different bytes. "abc xyz" comes back only if each
		// column is loaded with its own value, not the other column's.
		Assert.assertEquals("abc xyz", dumpAndLoad("bulkbinary", "pzinskey varchar(64), pzstream bytea, pzsecond bytea",
				"'K1', 'abc'::bytea, 'xyz'::bytea", "convert_from(pzstream, 'UTF8') || ' ' || convert_from(pzsecond, 'UTF8')"));
	}

	@Test
	public void loadsANumericWithMoreDigitsThanADoubleHolds() throws Exception {
		Assume.assumeTrue("PostgreSQL not reachable", reachable());
		// The value has 29 significant digits, well beyond the 15 to 17 a double keeps. A load
		// through double would round it, while the text of numeric(30,9) keeps all nine scale
		// digits.
		Assert.assertEquals("12345678901234567890.123456789", dumpAndLoad("bulknumeric", "pzinskey varchar(64), pyvalue numeric(30,9)",
				"'K1', 12345678901234567890.123456789", "pyvalue::text"));
	}

	/**
	 * Dumps a one-row table of the given columns and values, loads it back into the emptied table
	 * and returns the selected expression of the loaded row.
	 */
	private String dumpAndLoad(String schema, String columns, String values, String selected) throws Exception {
		// The file and folder names repeat those of dumpsAndLoadsATable, which is fine because
		// JUnit gives each test a fresh TemporaryFolder, where newFile and newFolder would fail on
		// a name already taken.
		File props = temp.newFile("db.properties");
		Files.write(props.toPath(), ("pega.jdbc.url=" + URL + "\npega.jdbc.username=belvarex\npega.jdbc.password=belvarex\n"
				+ "pega.jdbc.driver.class=org.postgresql.Driver\npega.jdbc.driver.jar=postgresql.jar\n"
				+ "pega.database.type=postgres\n").getBytes(StandardCharsets.UTF_8));
		temp.newFolder("logs");
		String[] args = { "-d", props.getPath(), "-s", schema, "-f", new File(temp.getRoot(), "dump").getPath(),
				"-a", "DUMP", "-logDir", temp.getRoot().getPath() };
		try (Connection conn = DriverManager.getConnection(URL, "belvarex", "belvarex");
				Statement stmt = conn.createStatement()) {
			// The schema name is concatenated into the SQL, so callers pass plain unquoted
			// identifiers such as bulkbinary.
			stmt.execute("DROP SCHEMA IF EXISTS " + schema + " CASCADE");
			stmt.execute("CREATE SCHEMA " + schema);
			try {
				stmt.execute("CREATE TABLE " + schema + ".pr_sample (" + columns + ")");
				stmt.execute("INSERT INTO " + schema + ".pr_sample VALUES (" + values + ")");
				new PegaBulkMover(temp.getRoot().getPath()).process(args);
				stmt.execute("TRUNCATE " + schema + ".pr_sample");
				args[7] = "LOAD";
				new PegaBulkMover(temp.getRoot().getPath()).process(args);
				try (ResultSet rs = stmt.executeQuery("SELECT " + selected + " FROM " + schema + ".pr_sample")) {
					Assert.assertTrue(rs.next());
					// Only the first column of the first row is returned; the assertion before it
					// makes a missing row fail rather than throw from getString.
					return rs.getString(1);
				}
			} finally {
				stmt.execute("DROP SCHEMA " + schema + " CASCADE");
			}
		}
	}

	/**
	 * Opens and closes one connection. Any SQLException, whether the server is down, the login is
	 * refused or no driver matches the URL, counts as unreachable.
	 */
	private static boolean reachable() {
		try (Connection conn = DriverManager.getConnection(URL, "belvarex", "belvarex")) {
			return true;
		} catch (SQLException e) {
			return false;
		}
	}
}
