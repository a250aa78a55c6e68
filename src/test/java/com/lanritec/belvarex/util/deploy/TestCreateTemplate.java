/*
 * Loads the sample rows and writes a key file. It then runs CreateTemplate as a launcher run with
 * the key file, the archive path and one property change. It checks the exit code, the exact text
 * of the generated script and the two instance entries of the jar. The script is written outside
 * the temporary folder, so the test deletes it itself.
 */
package com.lanritec.belvarex.util.deploy;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarFile;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanritec.belvarex.pub.LauncherRun;

/**
 * CreateTemplate writes the export script of the given instance keys with the remapped properties
 * to tmpScript.xml in the working directory and runs it through the launcher on the started engine
 * (deploy.internal.util.ExportImplScripted): the archive holds each instance with the remapped
 * values (needs bin/setup-db.sh after mvn package; loads the rows of archive-sample-postgres.sql).
 */
public class TestCreateTemplate {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void writesTheArchiveOfTheScript() throws Exception {
		LauncherRun.loadSql("src/test/resources/jobs/archive-sample-postgres.sql");
		File archive = new File(temp.getRoot(), "template.jar");
		// The script is written to the working directory, not the temporary folder, so the finally
		// block deletes it even when an assertion fails.
		File script = new File("tmpScript.xml");
		// the blank lines of the key file name no instance
		File keys = temp.newFile("keys.txt");
		Files.write(keys.toPath(), "DATA-ARCHIVESAMPLE FIRST\n\nDATA-ARCHIVESAMPLE SECOND\n\n".getBytes(StandardCharsets.UTF_8));
		try {
			// A nonzero exit code fails the test with the run's log as the message, which is where
			// a failure of the child process shows up.
			LauncherRun r = LauncherRun.run(CreateTemplate.class.getName(), keys.getPath(), archive.getPath(), ".pyLabel=@NewLabel");
			Assert.assertEquals(r.log, 0, r.exitCode);
			// The expected text pins every space and newline of the script. With blank key lines
			// present, exactly two instance blocks must appear, in file order.
			Assert.assertEquals("<job>\n< archive file=\"" + archive.getPath() + "\">\n"
					+ "<instance key = \"DATA-ARCHIVESAMPLE FIRST\">\n<change property=\".pyLabel\" value=\"@NewLabel\"/>\n</instance>\n"
					+ "<instance key = \"DATA-ARCHIVESAMPLE SECOND\">\n<change property=\".pyLabel\" value=\"@NewLabel\"/>\n</instance>\n"
					+ "< /archive>\n</job>",
					new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8));
			try (JarFile jar = new JarFile(archive)) {
				// instances_00000.bin must hold the FIRST key with the changed label; for the next
				// entry only the label is checked.
				String first = read(jar, "instances_00000.bin");
				Assert.assertTrue(first, first.contains("<pzInsKey>DATA-ARCHIVESAMPLE FIRST</pzInsKey>"));
				Assert.assertTrue(first, first.contains("<pyLabel>@NewLabel</pyLabel>"));
				Assert.assertTrue(read(jar, "instances_00001.bin").contains("<pyLabel>@NewLabel</pyLabel>"));
			}
		} finally {
			script.delete();
		}
	}

	/**
	 * Asserts that the entry exists, so a missing entry fails with its name instead of a null
	 * passed to getInputStream. It then decodes the whole entry as UTF-8.
	 */
	private static String read(JarFile aJar, String aEntry) throws Exception {
		Assert.assertNotNull(aEntry, aJar.getEntry(aEntry));
		try (InputStream in = aJar.getInputStream(aJar.getEntry(aEntry))) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
