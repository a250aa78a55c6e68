/*
 * Before each test, copies the timing files into a fresh folder, because the tools write their
 * summary and property files beside their input. The tests then run RuntimeRatios, plus AppendURL
 * in the second test, on that copy. The data gives a 6.0-minute total with 4.5 minutes in
 * LoadRules, and a 5.0-minute import total with 3.0 minutes for rules.jar.
 */
package com.lanritec.belvarex.util.deploy;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * RuntimeRatios sums the minutes of the run timings (src/test/resources/tools/runtimes) into a
 * summary of Ant steps and imports; AppendURL adds each step's share of it to the step's file.
 */
public class TestRunTimings {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private File runs;

	@Before
	public void copyTimings() throws Exception {
		runs = temp.newFolder("runs");
		// listFiles returns null if the resource folder is missing, and the loop then throws, so
		// the tests need the working directory at the project root.
		for (File f : new File("src/test/resources/tools/runtimes").listFiles()) {
			Files.copy(f.toPath(), new File(runs, f.getName()).toPath());
		}
	}

	@Test
	public void summarizesStepsAndImports() throws Exception {
		File summary = new File(runs, "summary.txt");
		RuntimeRatios.main(new String[] { runs.getPath(), summary.getPath() });
		String text = read(summary.toPath());
		Assert.assertTrue(text, text.contains("Total runtime: 6.0 minutes"));
		// 4.5 of 6.0 minutes is 75.0%. The spaces and tab in the line are matched exactly, so any
		// change to the summary's layout fails here.
		Assert.assertTrue(text.contains("4.5     minutes, or\t75.0% \tof the total runtime can be attributed to LoadRules"));
		Assert.assertTrue(text.contains("Total import time (Rules Load, Data Load and System Template Archives): 5.0 minutes"));
		// Import shares are taken of the 5.0-minute import total, not the runtime: 3.0 / 5.0 is
		// 60.0%, where 3.0 / 6.0 would be 50%.
		Assert.assertTrue(text.contains("3.0     minutes, or\t60.0% \tof the total time can be attributed to  load 1200   records from rules.jar"));
		Assert.assertTrue(read(new File(runs, "TEST-runtime.xml").toPath()).contains("<testsuite name=\"package\">"));
	}

	@Test
	public void appendsEachStepsShare() throws Exception {
		File summary = new File(runs, "summary.txt");
		RuntimeRatios.main(new String[] { runs.getPath(), summary.getPath() });
		AppendURL.main(new String[] { runs.getPath(), summary.getPath() });
		List<String> lines = Files.readAllLines(new File(runs, "LoadRules.properties").toPath());
		// The URL line is expected last, as AppendURL adds it to the end of the step's existing
		// properties file.
		Assert.assertEquals("URL=<--LoadRules_took_75.0_of_the_total_time-->", lines.get(lines.size() - 1));
		// 25.0 is CreateSchema's share of the 6.0-minute total, that is 1.5 minutes. It is written
		// under percents into its own file, with a comment line above it.
		Assert.assertEquals("#YVALUE gives the percent of the total runtime for CreateSchema\nYVALUE=25.0",
				read(Paths.get(runs.getPath(), "percents", "PercentCreateSchema.properties")));
	}

	private static String read(Path path) throws Exception {
		return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
	}
}
