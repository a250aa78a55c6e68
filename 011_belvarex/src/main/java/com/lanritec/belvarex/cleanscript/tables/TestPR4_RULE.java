/*
 * Checks the cleanup script for the table whose filter accepts a row when either of two version
 * columns is below the limit. The object is configured through its setters, then the filter
 * fragment is compared, then the two-statement script returned by build is compared.
 */
package com.lanritec.belvarex.cleanscript.tables;

import org.junit.Assert;
import org.junit.Test;

/**
 * Assuming that table PR4_RULE exists
 * 
 *
 */
public class TestPR4_RULE {

	@Test
	public void testAllParameters() {
		TABLE table = TableFactory.getTable("PR4_RULE");
		table.setName("PR4_RULE");
		table.setPegaVersion("07-10");
		
		table.setSchemaName("RULES");
		table.setSummaryTable("pr4_rule_vw");
		
		Assert.assertEquals("PYRULESETVERSION", table.getVersionField());
		Assert.assertEquals("PYRULESET", table.getNameField());
		
		// The version clause is an OR of two null-guarded comparisons, so a row where only
		// PYRULESETVERSIONID is set and is below '07-10' still matches.
		Assert.assertEquals(" WHERE "
				+ "((PYRULESETVERSION is not null AND PYRULESETVERSION < '07-10') OR ( PYRULESETVERSIONID is not null  AND PYRULESETVERSIONID < '07-10'  )) AND "
				+ "(PXOBJCLASS LIKE 'Rule-%') AND "
				+ "(PYRULESET LIKE 'Pega-%' AND PYRULESET NOT LIKE '%_Branch_%')", table.getFilteredCondition());
		StringBuilder sb = new StringBuilder();
		sb.append("DELETE FROM RULES.pr4_rule_vw"+" WHERE PZINSKEY "
				+ "IN (SELECT PZINSKEY" + " FROM RULES.PR4_RULE"+
				" WHERE (PYRULESETVERSION is not null AND PYRULESETVERSION < '07-10') "
				+ "AND (PXOBJCLASS LIKE 'Rule-%') "
				+ "AND (PYRULESET LIKE 'Pega-%' AND PYRULESET NOT LIKE '%_Branch_%')"+"" + ");\n");
		sb.append("DELETE FROM RULES.PR4_RULE"+" WHERE "
				+ "((PYRULESETVERSION is not null AND PYRULESETVERSION < '07-10') OR ( "
				+ "PYRULESETVERSIONID is not null "+" AND PYRULESETVERSIONID < '07-10' "+" )) AND "
				+ "(PXOBJCLASS LIKE 'Rule-%') AND "
				+ "(PYRULESET LIKE 'Pega-%' AND PYRULESET NOT LIKE '%_Branch_%');\n");
		// build is called here and again in the assertion, so it must return the same text on
		// every call rather than adding to earlier output.
		System.out.println(table.build());
		Assert.assertEquals(sb.toString(), table.build());

	}

}
