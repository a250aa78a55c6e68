/*
 * Checks that TableFactory returns the matching TABLE subclass for each known name and rejects
 * null or empty names. A further test confirms that, for PR4_RULE, the filter used for the summary
 * table equals the main filter.
 */
package com.lanritec.belvarex.cleanscript.tables;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;

public class TestTableFactory {

	public static final String COPYRIGHT = "Copyright (c) 2016 Example Corp.";
	public static final String VERSION   = "$Id: TestTableFactory.java 197706 2016-06-14 09:55:22Z jdoe $";

	/**
	 * JUnit requires a rule field to be public. Each exception test sets its expectation before
	 * the failing call, because nothing after the throw runs.
	 */
	@Rule
	public ExpectedException exception = ExpectedException.none();

	@Test
	public void testTableFactory() {
		TABLE table = TableFactory.getTable("PR_INDEX_REFERENCE");
		Assert.assertTrue(table instanceof PR_INDEX_REFERENCE);
		table = TableFactory.getTable("PR_SYS_DECCHG");
		Assert.assertTrue(table instanceof PR_SYS_DECCHG);
		table = TableFactory.getTable("PR4_RULE_RULESET");
		Assert.assertTrue(table instanceof PR4_RULE_RULESET);
		table = TableFactory.getTable("PR4_RULE");
		Assert.assertTrue(table instanceof PR4_RULE);
		table = TableFactory.getTable("DEFAULT");
		Assert.assertTrue(table instanceof DEFAULT);
	}

	/**
	 * The summary delete must select the same PR4_RULE rows as the main delete, including rows
	 * matched only by PYRULESETVERSIONID.
	 */
	@Test
	public void testPR4RuleSummaryFilterMatchesMainFilter() {
		// Only the version limit is set here, and the comparison runs without a name, schema or
		// summary table.
		TABLE table = TableFactory.getTable("PR4_RULE");
		table.setPegaVersion("08-01-01");
		Assert.assertEquals(table.getFilteredCondition(), table.getSummaryTableFilteredCondition());
	}

	@Test
	public void testTableFactoryTableNameNull(){
		exception.expect(IllegalArgumentException.class);
		exception.expectMessage("TableName cannot be null or empty");
		TableFactory.getTable(null);
	}

	@Test
	public void testTableFactoryTableNameEmpty(){
		exception.expect(IllegalArgumentException.class);
		exception.expectMessage("TableName cannot be null or empty");
		TableFactory.getTable("");
	}

}
