/*
 * Checks the filter and cleanup script for the table whose version is held in PYRULESETVERSIONID,
 * set up through the same setter sequence as the other table tests. Besides the version, class and
 * name groups, the filter carries a fourth, unparenthesised clause that keeps rows of class
 * 'Rule-RuleSet-Name' out of both deletes.
 */
package com.lanritec.belvarex.cleanscript.tables;

import org.junit.Assert;
import org.junit.Test;

/**
 * Assuming that table PR4_RULE_RULESET  exists
 * 
 *
 */
public class TestPR4_RULE_RULESET {

	public static final String COPYRIGHT = "Copyright (c) 2016 Example Corp.";
	public static final String VERSION   = "$Id: TestPR4_RULE_RULESET.java 197706 2016-06-14 09:55:22Z jdoe $";

	@Test
	public void testAllParameters() {
		TABLE table = TableFactory.getTable("PR4_RULE_RULESET");
		table.setName("PR4_RULE_RULESET");
		table.setPegaVersion("07-10");
		
		table.setSchemaName("RULES");
		table.setSummaryTable("pr4_rule_vw");
		Assert.assertEquals("PYRULESETVERSIONID", table.getVersionField());
		Assert.assertEquals("PYRULESET", table.getNameField());
		// The class pattern 'Rule-%' on its own would match 'Rule-RuleSet-Name', so the trailing
		// <> clause is what excludes those rows. It is ANDed after the name group.
		Assert.assertEquals(" WHERE "
				+ "(PYRULESETVERSIONID is not null AND PYRULESETVERSIONID < '07-10') AND "
				+ "(PXOBJCLASS LIKE 'Rule-%') AND "
				+ "(PYRULESET LIKE 'Pega-%' AND PYRULESET NOT LIKE '%_Branch_%') AND "
				+"PXOBJCLASS <> 'Rule-RuleSet-Name'", table.getFilteredCondition());
		StringBuilder sb = new StringBuilder();
		// The same trailing clause appears inside the summary subquery, so summary rows for the
		// excluded records remain as well.
		sb.append("DELETE FROM RULES.pr4_rule_vw"+" WHERE PZINSKEY "
				+ "IN (SELECT PZINSKEY" + " FROM RULES.PR4_RULE_RULESET"+
				" WHERE (PYRULESETVERSIONID is not null AND PYRULESETVERSIONID < '07-10') AND (PXOBJCLASS LIKE 'Rule-%') "
				+ "AND (PYRULESET LIKE 'Pega-%' AND PYRULESET NOT LIKE '%_Branch_%')"+" AND PXOBJCLASS <> 'Rule-RuleSet-Name'" + ");\n");
		sb.append("DELETE FROM RULES.PR4_RULE_RULESET"+" WHERE "
				+ "(PYRULESETVERSIONID is not null AND PYRULESETVERSIONID < '07-10') AND "
				+ "(PXOBJCLASS LIKE 'Rule-%') AND "
				+ "(PYRULESET LIKE 'Pega-%' AND PYRULESET NOT LIKE '%_Branch_%') AND PXOBJCLASS <> 'Rule-RuleSet-Name';\n");
		Assert.assertEquals(sb.toString(), table.build());
	}

}
