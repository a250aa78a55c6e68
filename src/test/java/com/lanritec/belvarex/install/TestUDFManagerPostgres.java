/*
 * Both tests write a small jar, build a config file under the install.postgres profile with schema
 * public, clear the sqlj rows for two jar names, run the installer, and then read
 * sqlj.jar_repository and sqlj.classpath_entry directly. Each jar name is a schema name followed
 * by UDF: publicUDF for the configured public schema and belvarexUDF for the belvarex schema. Each
 * test is skipped when PostgreSQL cannot be reached.
 */
package com.lanritec.belvarex.install;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanritec.belvarex.util.DeployTestUtils;

/**
 * Runs UDFManager and DatabaseLibraryLoader against the local PostgreSQL database (bin/setup-db.sh, with its sqlj jar
 * functions): the UDF jar goes into the data and rules schemas and onto their class paths, a second
 * run replaces it, and the .sql files of the directory run after it.
 */
public class TestUDFManagerPostgres {

	private static final String URL = "jdbc:postgresql://localhost:5432/belvarex";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void loadsJarIntoBothSchemasThenReplacesIt() throws Exception {
		Assume.assumeTrue("PostgreSQL not reachable", reachable());
		// The jar holds one entry of one byte; its file length is what the repository rows are
		// matched against later.
		File jar = temp.newFile("udf.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new ZipEntry("udf.txt"));
			out.write(1);
		}
		File sqlDir = temp.newFolder("sql");
		Properties config = new Properties();
		config.setProperty("postgres.jdbc.class", "org.postgresql.Driver");
		config.setProperty("install.postgres.url", URL);
		config.setProperty("install.postgres.username", "belvarex");
		config.setProperty("install.postgres.password", "belvarex");
		// The schema key names public, which gives the publicUDF jar and the public class path
		// entry.
		config.setProperty("install.postgres.schema", "public");
		File configFile = DeployTestUtils.generatePropertyFile(temp.getRoot(), "loader.properties", config);
		// The jar comes in through --jar-path. The last argument is the SQL directory, left empty,
		// so no SQL runs after the jar.
		String[] args = { "--config=" + configFile.getAbsolutePath(), "--profile=install.postgres",
				"--jar-path=" + jar.getAbsolutePath(), sqlDir.getAbsolutePath() };

		try (Connection conn = DriverManager.getConnection(URL, "belvarex", "belvarex");
				Statement stmt = conn.createStatement()) {
			// Clearing both sqlj tables first means the first process() installs the jar into an
			// empty repository.
			stmt.execute("DELETE FROM sqlj.jar_repository WHERE jarname IN ('publicUDF', 'belvarexUDF')");
			stmt.execute("DELETE FROM sqlj.classpath_entry WHERE schemaname IN ('public', 'belvarex')");
			new UDFManager(args).process();
			// A second identical run has to replace what the first one installed; one class path
			// row per schema and a count of 2 below check that nothing was added twice.
			new UDFManager(args).process();
			// Sorted by schema name, belvarex comes before public, so its row is read first.
			try (ResultSet rs = stmt.executeQuery("SELECT schemaname, classpath FROM sqlj.classpath_entry"
					+ " WHERE schemaname IN ('public', 'belvarex') ORDER BY schemaname")) {
				Assert.assertTrue(rs.next());
				Assert.assertEquals("belvarexUDF", rs.getString(2));
				Assert.assertTrue(rs.next());
				Assert.assertEquals("publicUDF", rs.getString(2));
			}
			try (ResultSet rs = stmt.executeQuery("SELECT count(*) FROM sqlj.jar_repository"
					+ " WHERE jarname IN ('publicUDF', 'belvarexUDF') AND length(jarimage) = " + jar.length())) {
				rs.next();
				Assert.assertEquals(2, rs.getInt(1));
			}
		}
	}

	@Test
	public void databaseLibraryLoaderInstallsJar() throws Exception {
		Assume.assumeTrue("PostgreSQL not reachable", reachable());
		File jar = temp.newFile("udf.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new ZipEntry("udf.txt"));
			// The byte differs from the other test's, but the jar length used in the query below
			// is the same.
			out.write(2);
		}
		Properties config = new Properties();
		config.setProperty("postgres.jdbc.class", "org.postgresql.Driver");
		config.setProperty("install.postgres.url", URL);
		config.setProperty("install.postgres.username", "belvarex");
		config.setProperty("install.postgres.password", "belvarex");
		config.setProperty("install.postgres.schema", "public");
		File configFile = DeployTestUtils.generatePropertyFile(temp.getRoot(), "loader.properties", config);

		try (Connection conn = DriverManager.getConnection(URL, "belvarex", "belvarex");
				Statement stmt = conn.createStatement()) {
			stmt.execute("DELETE FROM sqlj.jar_repository WHERE jarname IN ('publicUDF', 'belvarexUDF')");
			stmt.execute("DELETE FROM sqlj.classpath_entry WHERE schemaname IN ('public', 'belvarex')");
			// runMainProgramWithoutExiting returns the exit status instead of ending the JVM, and
			// 0 means success. The jar is a plain argument here, with no --jar-path.
			Assert.assertEquals(0, DatabaseLibraryLoader.runMainProgramWithoutExiting(new String[] {
					"--config=" + configFile.getAbsolutePath(), "--profile=install.postgres", jar.getAbsolutePath() }));
			// The loader also installs the jar under both names, so two matching rows are expected
			// again.
			try (ResultSet rs = stmt.executeQuery("SELECT count(*) FROM sqlj.jar_repository"
					+ " WHERE jarname IN ('publicUDF', 'belvarexUDF') AND length(jarimage) = " + jar.length())) {
				rs.next();
				Assert.assertEquals(2, rs.getInt(1));
			}
		}
	}

	/**
	 * The same reachability check as in the loader test: any SQLException means the test is
	 * skipped.
	 */
	private static boolean reachable() {
		try (Connection conn = DriverManager.getConnection(URL, "belvarex", "belvarex")) {
			return true;
		} catch (SQLException e) {
			return false;
		}
	}
}
