/*
 * Runs MasterSchemaParser.main on the schema resource with -r and an -o output path, then reads
 * back the written file one table name per line.
 */
package com.lanritec.belvarex.util.deploy;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MasterSchemaParser -r lists the rules tables of the schema XML resource it is given.
 */
public class TestMasterSchemaParser {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void listsTheRulesTablesOfTheSchema() throws Exception {
		File list = new File(temp.getRoot(), "rules-tables.txt");
		MasterSchemaParser.main(new String[] { "-f", "/schema/belvarex-master.xml", "-r", "-o", list.getPath() });
		// The list is compared in order, so a change in the order the parser emits tables fails
		// here even if the set of tables is the same.
		Assert.assertEquals(Arrays.asList("pr4_base", "pr4_rule_vw", "pr_sys_decchg", "pr4_fieldvalue", "pr4_rule_access_policy", "pr_index_reference", "pr4_rule_file", "pr_engineclasses", "pr_sys_rule_impl", "pr4_rule_property", "pr4_rule"), Files.readAllLines(list.toPath()));
	}
}
