/*
 * Loads belvarex-tasks.xml into a fresh Ant Project, with work.dir and codeset.version given as
 * user properties. It runs target "all" and asserts on the resulting project properties, one
 * system property and the collected log lines. The database targets need PostgreSQL, so the test
 * is skipped when a connection cannot be opened.
 */
package com.lanritec.belvarex.util.anttasks;

import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.DemuxOutputStream;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Assert;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the shipped Ant build file of the program's tasks and conditions (the database targets on
 * the README's PostgreSQL) and checks what each task set, wrote or reported.
 */
public class TestAntBuildFile {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void runsTheTasksOfTheBuildFile() throws Exception {
		Assume.assumeTrue("PostgreSQL not reachable", reachable());
		Project project = new Project();
		// User properties cannot be overridden by property tasks in the build file, so these two
		// values hold throughout the run.
		project.setUserProperty("work.dir", temp.getRoot().getAbsolutePath());
		project.setUserProperty("codeset.version", "08-05-01");
		List<String> messages = new ArrayList<>();
		// Overriding messageLogged bypasses DefaultLogger's level filtering and printing. Every
		// message of every priority is kept, prefixed by its task name, or by an empty name for
		// project-level messages.
		project.addBuildListener(new DefaultLogger() {
			@Override
			public void messageLogged(BuildEvent event) {
				String task = event.getTask() == null ? "" : event.getTask().getTaskName();
				messages.add(task + ": " + event.getMessage());
			}
		});
		// init must come before configureProject so the built-in tasks and types are defined when
		// the file is parsed.
		project.init();
		ProjectHelper.configureProject(project, new File("src/main/resources/ant/belvarex-tasks.xml"));
		PrintStream out = System.out;
		// While the target runs, anything written to System.out is passed into the project as log
		// output of the running task, so it reaches the listener. Passing false marks it as
		// output, not error. The original stream is restored in finally.
		System.setOut(new PrintStream(new DemuxOutputStream(project, false), true));
		try {
			project.executeTarget("all");
		} finally {
			System.setOut(out);
		}
		// Joined into one string so each contains check can look for a single logged line.
		String log = String.join("\n", messages);

		// properties, conditions, manifest
		Assert.assertEquals("BELVAREX_RULES", project.getProperty("rules.schema.upper"));
		Assert.assertEquals("-Xmx2g-Dx=1", project.getProperty("jvm.options"));
		Assert.assertEquals("rules.jar*,data.zip*", project.getProperty("ftp.list"));
		Assert.assertEquals("true", project.getProperty("version.is.valid"));
		Assert.assertEquals("/opt/belvarex", project.getProperty("install.dir"));
		Assert.assertEquals("data", project.getProperty("data.schema.name"));
		Assert.assertEquals("true", project.getProperty("sql.in.transaction"));
		Assert.assertTrue(log.contains("echoargline: arg line :-U admin -P ***** -h localhost"));
		// A JVM system property rather than a project property, so it stays set after the test.
		Assert.assertEquals("yes", System.getProperty("belvarex.ant.sample"));
		// The property holds a stack trace, which begins with the exception's class name.
		Assert.assertTrue(project.getProperty("sample.stacktrace").startsWith("java.lang.IllegalStateException"));
		Assert.assertEquals("true", project.getProperty("major.is.numeric"));
		Assert.assertEquals("true", project.getProperty("version.is.newer"));
		Assert.assertEquals("08-05-01", project.getProperty("manifest.codeset"));
		Assert.assertEquals("FS_ONLY", project.getProperty("runtime.codeset"));
		Assert.assertEquals("8.1.0", project.getProperty("spec.version"));
		Assert.assertEquals("8.1.0-20260115", project.getProperty("build.name"));
		Assert.assertTrue(log.contains("System meets basic requirements for update to 08-01-05"));
		Assert.assertTrue(log.contains("System meets basic requirements for reverse operation"));

		// files, z/OS settings, archives, browser
		Assert.assertEquals("2", project.getProperty("split.b"));
		Assert.assertEquals("true", project.getProperty("connections.match"));
		Assert.assertEquals("jdbc:postgresql://localhost:5432/belvarex", project.getProperty("temp.pega.jdbc.url"));
		Assert.assertEquals("false", project.getProperty("temp.run.ruleset.cleanup"));
		Assert.assertEquals("test.zip", project.getProperty("generated.test.export.archiveName"));
		Assert.assertEquals("true", project.getProperty("info.written"));
		Assert.assertEquals("true", project.getProperty("enough.space"));
		Assert.assertTrue(project.getProperty("zos.settings").contains("dbname=PEGADB"));
		Assert.assertTrue(project.getProperty("zos.ddl").contains("PEGAOWN.PR4_RULE (PZINSKEY VARCHAR(255)) IN PEGADB.TSRULE"));
		// Built with File.separator so the check holds on any platform.
		Assert.assertTrue(project.getProperty("engine.classpath.text").contains("engine-classes" + File.separator + "lib"
				+ File.separator + "ext" + File.separator + "*"));
		Assert.assertTrue(project.getProperty("application.xml").contains("<parfile name=\"Pega-Fix.jar\" order=\"1\""));
		Assert.assertTrue(project.getProperty("application.xml").contains("<cardir name=\"lib\" order=\"2\""));
		// The browser launcher only logs its failure. executeTarget still returned, so the build
		// was not stopped.
		Assert.assertTrue(log.contains("browserlauncher: Error opening web browser"));

		// database
		Assert.assertEquals("1", project.getProperty("cust.schema.count"));
		Assert.assertEquals("08-01-02", project.getProperty("db.codeset.version"));
		Assert.assertEquals("08-01-02", project.getProperty("dass.codeset.version"));
		Assert.assertEquals("07-10-09", project.getProperty("upgrade.from.version"));
		Assert.assertEquals("true", project.getProperty("is.pre.upgrade"));
		Assert.assertEquals("true", project.getProperty("found.superseded"));
		// "0" here and on the next line shows the cleanup targets removed the code set rows and
		// settings.
		Assert.assertEquals("0", project.getProperty("codeset.rows.left"));
		Assert.assertEquals("0", project.getProperty("codeset.settings.left"));
		Assert.assertEquals("BELVAREX_ANT", project.getProperty("migration.point"));
		Assert.assertEquals("FORCE-DISABLE-BACKGROUND-PROCESSING", project.getProperty("background.disabled"));
		Assert.assertEquals("DATA-AGENT-QUEUE PEGA-PROCOM!SLA", project.getProperty("queue.items.left"));
		// Both operations are expected to report "false".
		Assert.assertEquals("false", project.getProperty("submit.success"));
		Assert.assertEquals("false", project.getProperty("restore.success"));
	}

	private static boolean reachable() {
		try (Connection conn = DriverManager.getConnection("jdbc:postgresql://localhost:5432/belvarex", "belvarex", "belvarex")) {
			return true;
		} catch (SQLException e) {
			return false;
		}
	}
}
