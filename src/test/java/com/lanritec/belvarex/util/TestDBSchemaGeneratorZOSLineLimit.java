/*
 * Builds a schema directory holding a short .sql file, a nested .sql file whose second line is too
 * long, and a .log file with a long line. It runs DBSchemaGeneratorZOSLineLimit.check with
 * System.err captured, then asserts that only the nested .sql line is reported, with its line
 * number. This shows that check descends into subdirectories and reports on .sql files only.
 */
package com.lanritec.belvarex.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestDBSchemaGeneratorZOSLineLimit {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void reportsLinesOfSeventyTwoColumnsOrMore() throws Exception {
		File dir = temp.newFolder("schema");
		File sub = new File(dir, "tables");
		sub.mkdir();
		// 71 columns of 'a'. Such lines pass, while ok + "b" is 72 columns and is reported, so 72
		// or more counts as over the limit.
		String ok = new String(new char[71]).replace('\0', 'a');
		Files.write(new File(dir, "ok.sql").toPath(), (ok + "\n").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(sub, "long.sql").toPath(), (ok + "\n" + ok + "b\n").getBytes(StandardCharsets.UTF_8));
		// A 74-column line in a .log file, which must not be reported.
		Files.write(new File(dir, "skipped.log").toPath(), (ok + "bbb\n").getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream oldErr = System.err;
		// System.err is swapped only around the call and restored in finally, so a failing check
		// cannot leave the stream redirected for later tests.
		System.setErr(new PrintStream(err, true, "UTF-8"));
		try {
			DBSchemaGeneratorZOSLineLimit.check(dir);
		} finally {
			System.setErr(oldErr);
		}
		String report = err.toString("UTF-8");
		Assert.assertTrue(report, report.contains("long.sql Line: 2 is over db2zos line limit"));
		Assert.assertFalse(report, report.contains("ok.sql"));
		Assert.assertFalse(report, report.contains("skipped.log"));
	}
}
