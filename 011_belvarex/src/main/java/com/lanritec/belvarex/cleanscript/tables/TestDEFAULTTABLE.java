/*
 * Checks the SQL that a table object produces for a name with no dedicated class, after the caller
 * has set the name, version limit, schema and summary table in turn. getFilteredCondition supplies
 * a WHERE fragment, and build wraps it into two DELETE statements whose exact text, spacing and
 * newlines are compared.
 */
package com.lanritec.belvarex.cleanscript.tables;

import org.junit.Assert;
import org.junit.Test;

/**
 * Assuming that table OTHERTABLE  exists
 * 
 *
 */
public class TestDEFAULTTABLE {

	public static final String COPYRIGHT = "Copyright (c) 2016 Example Corp.";
	public static final String VERSION   = "$Id: TestDEFAULTTABLE.java 197706 2016-06-14 09:55:22Z jdoe $";

	@Test
	public void testAllParameters() {
		TABLE table = TableFactory.getTable("OTHERTABLE");
		table.setName("OTHERTABLE");
		table.setPegaVersion("07-10");
		
		table.setSchemaName("RULES");
		table.setSummaryTable("pr4_rule_vw");
		Assert.assertEquals("PYRULESETVERSION", table.getVersionField());
		Assert.assertEquals("PYRULESET", table.getNameField());
		// The fragment keeps its leading space so it can follow a table name directly. The version
		// test is a strict string comparison, so a version of '06-02' is removed but '07-10'
		// itself is kept.
		Assert.assertEquals(" WHERE "
				+ "(PYRULESETVERSION is not null AND PYRULESETVERSION < '07-10') AND "
				+ "(PXOBJCLASS LIKE 'Rule-%') AND "
				+ "(PYRULESET LIKE 'Pega-%' AND PYRULESET NOT LIKE '%_Branch_%')", table.getFilteredCondition());
		// The summary-table DELETE comes first because its subquery reads PZINSKEY from the main
		// table, and deleting the main rows first would leave that subquery empty.
		StringBuilder sb = new StringBuilder();
		sb.append("DELETE FROM RULES.pr4_rule_vw"+" WHERE PZINSKEY "
				+ "IN (SELECT PZINSKEY" + " FROM RULES.OTHERTABLE"+
				" WHERE (PYRULESETVERSION is not null AND PYRULESETVERSION < '07-10') AND (PXOBJCLASS LIKE 'Rule-%') "
				+ "AND (PYRULESET LIKE 'Pega-%' AND PYRULESET NOT LIKE '%_Branch_%')"+"" + ");\n");
		sb.append("DELETE FROM RULES.OTHERTABLE"+" WHERE "
				+ "(PYRULESETVERSION is not null AND PYRULESETVERSION < '07-10') AND "
				+ "(PXOBJCLASS LIKE 'Rule-%') AND "
				+ "(PYRULESET LIKE 'Pega-%' AND PYRULESET NOT LIKE '%_Branch_%');\n");
		Assert.assertEquals(sb.toString(), table.build());
	}

}
