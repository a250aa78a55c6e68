/*
 * Checks the filter and cleanup script for the table whose version and name columns carry the PX
 * prefix. The object is configured through the usual setter sequence, and then the getters and
 * build output are compared with fixed SQL.
 */
package com.lanritec.belvarex.cleanscript.tables;

import org.junit.Assert;
import org.junit.Test;

public class TestPR_SYS_DECCHG {

	public static final String COPYRIGHT = "Copyright (c) 2016 Example Corp.";
	public static final String VERSION   = "$Id: TestPR_SYS_DECCHG.java 197706 2016-06-14 09:55:22Z jdoe $";

	@Test
	public void testAllParameters() {
		TABLE table = TableFactory.getTable("PR_SYS_DECCHG");
		table.setName("PR_SYS_DECCHG");
		table.setPegaVersion("07-10");
		
		table.setSchemaName("RULES");
		table.setSummaryTable("pr4_rule_vw");
		Assert.assertEquals("PXRULESETVERSION", table.getVersionField());
		Assert.assertEquals("PXRULESET", table.getNameField());
		// Apart from the PX column names, the fragment has the same three groups as the generic
		// table: a version below '07-10', a class prefix of 'Rule-', and a name prefix that
		// excludes branch names.
		Assert.assertEquals(" WHERE "
				+ "(PXRULESETVERSION is not null AND PXRULESETVERSION < '07-10') AND "
				+ "(PXOBJCLASS LIKE 'Rule-%') AND "
				+ "(PXRULESET LIKE 'Pega-%' AND PXRULESET NOT LIKE '%_Branch_%')", table.getFilteredCondition());
		StringBuilder sb = new StringBuilder();
		sb.append("DELETE FROM RULES.pr4_rule_vw"+" WHERE PZINSKEY "
				+ "IN (SELECT PZINSKEY" + " FROM RULES.PR_SYS_DECCHG"+
				" WHERE (PXRULESETVERSION is not null AND PXRULESETVERSION < '07-10') "
				+ "AND (PXOBJCLASS LIKE 'Rule-%') "
				+ "AND (PXRULESET LIKE 'Pega-%' AND PXRULESET NOT LIKE '%_Branch_%')"+"" + ");\n");
		sb.append("DELETE FROM RULES.PR_SYS_DECCHG"+" WHERE "
				+ "(PXRULESETVERSION is not null AND PXRULESETVERSION < '07-10') AND "
				+ "(PXOBJCLASS LIKE 'Rule-%') AND "
				+ "(PXRULESET LIKE 'Pega-%' AND PXRULESET NOT LIKE '%_Branch_%');\n");
		// Both statements end in ";\n", with the summary table first, so the script can be run top
		// to bottom.
		Assert.assertEquals(sb.toString(), table.build());
	}

}
