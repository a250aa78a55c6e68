package com.lanritec.belvarex.util.anttasks;

import java.io.File;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the shipped Ant build file of the program's tasks.
 */
public class TestAntBuildFile {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void runsTheTasksOfTheBuildFile() throws Exception {
		Project project = new Project();
		project.setUserProperty("work.dir", temp.getRoot().getAbsolutePath());
		project.setUserProperty("codeset.version", "08-05-01");
		project.init();
		ProjectHelper.configureProject(project, new File("src/main/resources/ant/belvarex-tasks.xml"));
		project.executeTarget("all");
		Assert.assertEquals("BELVAREX_RULES", project.getProperty("rules.schema.upper"));
		Assert.assertEquals("08-05-01", project.getProperty("manifest.codeset"));
		Assert.assertEquals("FS_ONLY", project.getProperty("runtime.codeset"));
		Assert.assertEquals("true", project.getProperty("major.is.numeric"));
	}
}
