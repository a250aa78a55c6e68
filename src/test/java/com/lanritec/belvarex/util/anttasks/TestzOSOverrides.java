/*
 * Runs zOSOverrides.main with a DDL file, an overrides file and an output path, then checks two
 * output lines. Index 2 is a "--" header line. Index 4, the fifth line, is the first statement
 * with the overrides applied.
 */
package com.lanritec.belvarex.util.anttasks;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * zOSOverrides replaces the keys of an overrides file in a DDL file, whatever their case, below a
 * short header.
 */
public class TestzOSOverrides {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void appliesTheOverrides() throws Exception {
		File out = new File(temp.getRoot(), "ddl.sql");
		// The input paths are relative to the working directory, so the test must run from the
		// project root.
		zOSOverrides.main(new String[] { "src/test/resources/tools/zos/ddl.sql", "src/test/resources/tools/zos/overrides.txt",
				out.getPath() });
		List<String> lines = Files.readAllLines(out.toPath());
		Assert.assertEquals("--", lines.get(2));
		Assert.assertEquals("CREATE TABLE PEGAOWN.PR4_RULE (PZINSKEY VARCHAR(255) NOT NULL) IN PEGADB.TSRULE CCSID UNICODE;",
				lines.get(4));
	}
}
