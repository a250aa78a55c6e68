/*
 * Checks the cleanup script for the index-reference table, whose version and name come from the
 * PXREFERENCING columns rather than the rule-set columns used by the other tables. The class test
 * is an exact match rather than a prefix pattern. The resulting WHERE fragment serves both as the
 * subquery filter for the summary delete and as the main delete's filter.
 */
package com.lanritec.belvarex.cleanscript.tables;

import org.junit.Assert;
import org.junit.Test;

/**
 * Assuming that table PR_INDEX_REFERENCE exists
 * 
 *
 */
public class TestPR_INDEX_REFERENCE {

	public static final String COPYRIGHT = "Copyright (c) 2016 Example Corp.";
	public static final String VERSION   = "$Id: TestPR_INDEX_REFERENCE.java 197706 2016-06-14 09:55:22Z jdoe $";

	@Test
	public void testAllParameters() {
		TABLE table = TableFactory.getTable("PR_INDEX_REFERENCE");
		table.setName("PR_INDEX_REFERENCE");
		table.setPegaVersion("07-10");
		
		table.setSchemaName("RULES");
		table.setSummaryTable("pr4_rule_vw");
		Assert.assertEquals("PXREFERENCINGRULESETVERSION", table.getVersionField());
		Assert.assertEquals("PXREFERENCINGRULESETNAME", table.getNameField());
		// In the name group, '_' is a one-character SQL wildcard, so '%_Branch_%' drops any name
		// containing Branch with at least one character before and after it.
		Assert.assertEquals(" WHERE "
				+ "(PXREFERENCINGRULESETVERSION is not null AND PXREFERENCINGRULESETVERSION < '07-10') AND "
				+ "(PXOBJCLASS = 'Index-Reference') AND "
				+ "(PXREFERENCINGRULESETNAME LIKE 'Pega-%' AND PXREFERENCINGRULESETNAME NOT LIKE '%_Branch_%')", table.getFilteredCondition());
		StringBuilder sb = new StringBuilder();
		// The subquery still selects PZINSKEY from the index table, so summary rows are removed by
		// key match.
		sb.append("DELETE FROM RULES.pr4_rule_vw"+" WHERE PZINSKEY "
				+ "IN (SELECT PZINSKEY" + " FROM RULES.PR_INDEX_REFERENCE"+
				" WHERE (PXREFERENCINGRULESETVERSION is not null AND PXREFERENCINGRULESETVERSION < '07-10') "
				+ "AND (PXOBJCLASS = 'Index-Reference') "
				+ "AND (PXREFERENCINGRULESETNAME LIKE 'Pega-%' AND PXREFERENCINGRULESETNAME NOT LIKE '%_Branch_%')"+"" + ");\n");
		sb.append("DELETE FROM RULES.PR_INDEX_REFERENCE"+" WHERE "
				+ "(PXREFERENCINGRULESETVERSION is not null AND PXREFERENCINGRULESETVERSION < '07-10') AND "
				+ "(PXOBJCLASS = 'Index-Reference') AND "
				+ "(PXREFERENCINGRULESETNAME LIKE 'Pega-%' AND PXREFERENCINGRULESETNAME NOT LIKE '%_Branch_%');\n");
		Assert.assertEquals(sb.toString(), table.build());
	}

}
