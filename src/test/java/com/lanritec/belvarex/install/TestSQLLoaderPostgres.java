/*
 * Builds a config file with DeployTestUtils under the install.postgres profile, runs SQLLoader on
 * a temporary directory of two SQL files, and then queries the table they create. The test is
 * skipped, not failed, when no connection can be opened.
 */
package com.lanritec.belvarex.install;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanritec.belvarex.util.DeployTestUtils;

/**
 * Runs SQLLoader against the local PostgreSQL database (bin/setup-db.sh): the .sql files of a
 * directory are run in name order.
 */
public class TestSQLLoaderPostgres {

	/**
	 * The test, the generated config file and reachable() all use this same database and account.
	 */
	private static final String URL = "jdbc:postgresql://localhost:5432/belvarex";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void loadsFilesInNameOrder() throws Exception {
		Assume.assumeTrue("PostgreSQL not reachable", reachable());
		File schemaDir = temp.newFolder("schema");
		// 02_rows.sql is written before 01_table.sql, and the INSERT can only succeed if the
		// loader sorts by name and runs the table file first.
		Files.write(new File(schemaDir, "02_rows.sql").toPath(),
				"INSERT INTO sqlloader_test VALUES (1, 'one')".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(schemaDir, "01_table.sql").toPath(),
				"CREATE TABLE sqlloader_test (id INT PRIMARY KEY, name VARCHAR(40))".getBytes(StandardCharsets.UTF_8));
		// The url, username and password keys take the profile name as their prefix, while the
		// driver class is keyed by postgres.jdbc.class.
		Properties config = new Properties();
		config.setProperty("postgres.jdbc.class", "org.postgresql.Driver");
		config.setProperty("install.postgres.url", URL);
		config.setProperty("install.postgres.username", "belvarex");
		config.setProperty("install.postgres.password", "belvarex");
		File configFile = DeployTestUtils.generatePropertyFile(temp.getRoot(), "loader.properties", config);

		try (Connection conn = DriverManager.getConnection(URL, "belvarex", "belvarex");
				Statement stmt = conn.createStatement()) {
			// Dropping first keeps a table left over from an earlier run from breaking the CREATE
			// TABLE.
			stmt.execute("DROP TABLE IF EXISTS sqlloader_test");
			// Arguments: the config file, the profile prefix that matches the keys above, and then
			// the directory to load.
			new SQLLoader(new String[] { "--config=" + configFile.getAbsolutePath(), "--profile=install.postgres",
					schemaDir.getAbsolutePath() }).load();
			try (ResultSet rs = stmt.executeQuery("SELECT name FROM sqlloader_test WHERE id = 1")) {
				Assert.assertTrue(rs.next());
				Assert.assertEquals("one", rs.getString(1));
			} finally {
				// The table is dropped whether the assertions pass or not.
				stmt.execute("DROP TABLE IF EXISTS sqlloader_test");
			}
		}
	}

	/**
	 * Opens and closes one connection; any SQLException counts as unreachable, not only a refused
	 * connection.
	 */
	private static boolean reachable() {
		try (Connection conn = DriverManager.getConnection(URL, "belvarex", "belvarex")) {
			return true;
		} catch (SQLException e) {
			return false;
		}
	}
}
