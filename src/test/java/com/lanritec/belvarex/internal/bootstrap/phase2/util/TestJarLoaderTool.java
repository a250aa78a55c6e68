/*
 * Runs JarLoaderTool.mainImpl against the local PostgreSQL database with a jar written to a
 * temporary folder, checks the installed row with plain JDBC, and removes it again. The test is
 * skipped, not failed, when the database cannot be reached. It deletes its code set in finally, so
 * a failed run leaves nothing behind. mainImpl returns an exit status, 0 on success.
 */
package com.lanritec.belvarex.internal.bootstrap.phase2.util;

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
 * JarLoaderTool installs the classes of the jars of a directory into the engine class table of the
 * bootstrap database (src/main/resources/prbootstrap.properties) and removes them again; a code
 * set without a version is refused.
 */
public class TestJarLoaderTool {

	private static final String URL = "jdbc:postgresql://localhost:5432/belvarex";

	/**
	 * JUnit creates the folder before each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void installsAndRemovesACodeSet() throws Exception {
		Assume.assumeTrue("PostgreSQL not reachable", reachable());
		File jarDir = temp.newFolder("jars");
		// One entry is enough, since the bytes are only stored, never loaded.
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(new File(jarDir, "hello.jar")))) {
			out.putNextEntry(new ZipEntry("hello/Hello.class"));
			out.write(new byte[] { (byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE });
		}
		String dir = jarDir.getAbsolutePath();
		// The install without codesetversion returns 1.
		Assert.assertEquals(1, JarLoaderTool.mainImpl(new String[] { dir, "install", "codeset=jlttest" }));
		try (Connection conn = DriverManager.getConnection(URL, "belvarex", "belvarex");
				Statement stmt = conn.createStatement()) {
			try {
				// The same install with a version succeeds.
				Assert.assertEquals(0, JarLoaderTool.mainImpl(new String[] { dir, "install", "codeset=jlttest",
						"codesetversion=01-02-03" }));
				try (ResultSet rs = stmt.executeQuery("SELECT pzjar, pzpackage, pzcodesetversion FROM pr_engineclasses"
						+ " WHERE pzcodeset = 'jlttest' AND pzclass = 'Hello.class'")) {
					Assert.assertTrue(rs.next());
					// The row records the jar's file name, the package taken from the entry path
					// and the class file name.
					Assert.assertEquals("hello.jar", rs.getString(1));
					Assert.assertEquals("hello", rs.getString(2));
					Assert.assertEquals("01-02-03", rs.getString(3));
				}
				// Removal takes no directory, only the code set and its version.
				Assert.assertEquals(0, JarLoaderTool.mainImpl(new String[] { "remove", "codeset=jlttest",
						"codesetversion=01-02-03" }));
				try (ResultSet rs = stmt.executeQuery("SELECT count(*) FROM pr_engineclasses WHERE pzcodeset = 'jlttest'")) {
					rs.next();
					Assert.assertEquals(0, rs.getInt(1));
				}
			} finally {
				// Runs even when an assertion fails, so rows of this code set never carry over
				// into the next run.
				stmt.execute("DELETE FROM pr_engineclasses WHERE pzcodeset = 'jlttest'");
			}
		}
	}

	/**
	 * Opens and closes one connection; any SQLException counts as unreachable.
	 */
	private static boolean reachable() {
		try (Connection conn = DriverManager.getConnection(URL, "belvarex", "belvarex")) {
			return true;
		} catch (SQLException e) {
			return false;
		}
	}
}
