/*
 * Checks that AddYVALUE takes a log whose first two lines are a start and an end timestamp and
 * writes the elapsed minutes as a YVALUE line and the 24-hour start time into the same file. A
 * second run must leave the file unchanged.
 */
package com.lanritec.belvarex.util.deploy;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestAddYVALUE {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void writesElapsedMinutesOnce() throws Exception {
		File log = temp.newFile("run.log");
		Files.write(log.toPath(), "2016 3 14 11 30 0 0 PM\n2016 3 15 12 15 30 500 AM\n".getBytes(StandardCharsets.UTF_8));
		AddYVALUE.main(new String[] { log.getAbsolutePath() });
		List<String> lines = Files.readAllLines(log.toPath());
		// From 23:30:00.000 on the 14th to 00:15:30.500 on the 15th is 45 min 30.5 s, or 45.508...
		// minutes, so only the prefix is compared.
		Assert.assertTrue(lines.get(1), lines.get(1).startsWith("YVALUE=45.508"));
		Assert.assertEquals("StartTime=2016-3-14 23:30:0,0", lines.get(2));
		// The file already has its YVALUE line, so calling addYVALUE again must not add another
		// one.
		AddYVALUE.addYVALUE(log);
		Assert.assertEquals(lines, Files.readAllLines(log.toPath()));
	}
}
