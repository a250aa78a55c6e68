/*
 * Writes a one-entry jar to a temp directory and runs FilteredJarLoader.main twice, with code set
 * "FJLTest" and versions "1-2-3" and "01-02-03". It then expects exactly one Tool.class row,
 * holding the jar name, package path, the zero-padded version and non-empty content. It is skipped
 * rather than failed when the database cannot be opened.
 */
package com.lanritec.belvarex.util;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs FilteredJarLoader against the engine class table of the bootstrap database
 * (bin/setup-db.sh, src/main/resources/prbootstrap.properties): each entry of the jars of a
 * directory becomes a row of its code set and version; a malformed version loads nothing.
 */
public class TestFilteredJarLoaderPostgres {

	private static final String URL = "jdbc:postgresql://localhost:5432/belvarex";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void loadsJarEntriesUnderCodeSetAndVersion() throws Exception {
		Assume.assumeTrue("PostgreSQL not reachable", reachable());
		File jarDir = temp.newFolder("jars");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(new File(jarDir, "lib.jar")))) {
			// As the row shows, this entry path is split into the package "com/acme" and the class
			// "Tool.class".
			out.putNextEntry(new ZipEntry("com/acme/Tool.class"));
			out.write(new byte[] { 1, 2, 3 });
		}
		try (Connection conn = DriverManager.getConnection(URL, "belvarex", "belvarex");
				Statement stmt = conn.createStatement()) {
			// The code set is matched in lower case although "FJLTest" is passed, so the stored
			// value is lower-cased. Clearing it first keeps leftover rows from earlier runs out of
			// the count.
			stmt.execute("DELETE FROM pr_engineclasses WHERE pzcodeset = 'fjltest'");
			try {
				FilteredJarLoader.main(new String[] { jarDir.getAbsolutePath(), "FJLTest", "1-2-3" });
				FilteredJarLoader.main(new String[] { jarDir.getAbsolutePath(), "FJLTest", "01-02-03" });
				try (ResultSet rs = stmt.executeQuery("SELECT pzjar, pzpackage, pzcodesetversion, length(pzbinarycontent)"
						+ " FROM pr_engineclasses WHERE pzcodeset = 'fjltest' AND pzclass = 'Tool.class'")) {
					Assert.assertTrue(rs.next());
					Assert.assertEquals("lib.jar", rs.getString(1));
					Assert.assertEquals("com/acme", rs.getString(2));
					// Only the second run's version is present, so the "1-2-3" run left no row.
					Assert.assertEquals("01-02-03", rs.getString(3));
					Assert.assertTrue(rs.getInt(4) > 0);
					Assert.assertFalse(rs.next());
				}
			} finally {
				// Runs in finally so the rows are removed even when an assertion fails.
				stmt.execute("DELETE FROM pr_engineclasses WHERE pzcodeset = 'fjltest'");
			}
		}
	}

	/**
	 * Opens and closes one connection. Any SQLException means the database is taken as absent and
	 * the test is skipped.
	 */
	private static boolean reachable() {
		try (Connection conn = DriverManager.getConnection(URL, "belvarex", "belvarex")) {
			return true;
		} catch (SQLException e) {
			return false;
		}
	}
}
