/*
 * Runs the CompareConnectionDetails Ant task on a setup file and a resume file, then reads its
 * verdict from the project property named by setOutputProperty. The resume file has a key the
 * setup file lacks, so the result is "false" even though the one shared key has the same value in
 * both.
 */
package com.lanritec.belvarex.util.anttasks;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.Project;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CompareConnectionDetailsTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void aKeyMissingFromTheSetupFileGivesFalse() throws Exception {
		File setup = temp.newFile("setupDatabase.properties");
		Files.write(setup.toPath(), "pega.jdbc.driver.class=org.postgresql.Driver\n".getBytes("ISO-8859-1"));
		File resume = temp.newFile("resume.properties");
		Files.write(resume.toPath(), "pega.jdbc.driver.class=org.postgresql.Driver\npega.database.type=postgres\n".getBytes("ISO-8859-1"));

		Project project = new Project();
		CompareConnectionDetails task = new CompareConnectionDetails();
		// The task needs a project before execute, because the result is written as a property of
		// that project.
		task.setProject(project);
		task.setSetupDatabasePropsFilePath(setup.getPath());
		task.setResumePropsFilePath(resume.getPath());
		task.setOutputProperty("matched");
		task.execute();
		Assert.assertEquals("false", project.getProperty("matched"));
	}
}
