/*
 * Runs ErrorSearch.main on build logs with System.out captured and checks its printed outcome.
 * Because the mail host cannot be reached, "Unable to send email" is what a log with errors
 * produces, and the no-errors message is what a clean one produces.
 */
package com.lanritec.belvarex.util.deploy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ErrorSearch mails the errors and exceptions of a build log by task; a log without them sends
 * nothing. (The mail host of the program's build servers is not reachable here.)
 */
public class TestErrorSearch {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void mailsOnlyALogWithErrors() throws Exception {
		File clean = temp.newFile("clean.log");
		Files.write(clean.toPath(), "init:\n    [mkdir] Created dir: /tmp/x\n".getBytes(StandardCharsets.UTF_8));
		Assert.assertTrue(run(clean.getPath()).contains("No errors in build. Not sending Email"));
		// The checked-in build log contains errors, so the run has to get as far as the send step
		// and fail there.
		Assert.assertTrue(run("src/test/resources/tools/buildlog/build.log").contains("Unable to send email"));
	}

	@Test
	public void mailsADatabaseSetupErrorOneLineBeforeTheEndOfTheLog() throws Exception {
		File log = temp.newFile("setup.log");
		// The error line is followed by one more line before the end, so an error this close to
		// the end of the log must still be found.
		Files.write(log.toPath(), "database setup:\n    [sql] error: relation exists\n    [sql] rollback\n".getBytes(StandardCharsets.UTF_8));
		Assert.assertTrue(run(log.getPath()).contains("Unable to send email"));
	}

	/**
	 * Swaps System.out for a buffer and restores it in finally, so a throwing main cannot leave
	 * later tests writing into the buffer. The second argument is the recipient address.
	 */
	private static String run(String log) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			ErrorSearch.main(new String[] { log, "ops@localhost" });
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}
}
