/*
 * Builds the delete filter for a table keyed by PYRULESETVERSIONID. It selects Rule- rows whose
 * version is below getPegaVersion(), in rulesets whose names start with Pega-.
 */
package com.lanritec.belvarex.cleanscript.tables;

import com.lanritec.belvarex.util.NullUtils;

public class PR4_RULE_RULESET extends TABLE {

	public static final String VERSION = "$Id$";

	@Override
	public String getVersionField() {
		return "PYRULESETVERSIONID";
	}

	@Override
	public String getNameField() {
		return "PYRULESET";
	}

	@Override
	public String getFilteredCondition() {
		NullUtils.notEmpty(getPegaVersion(), "PegaVersion cannot be null or empty");		
		// Same shape as DEFAULT's clause, but an extra final term keeps rows of class
		// Rule-RuleSet-Name out of the delete.
		return new StringBuilder(" WHERE ").append(getVersionField()).append(" is not null AND ").append(getVersionField())
				.append(" < '").append(getPegaVersion()).append("' AND ").append("PXOBJCLASS LIKE 'Rule-%'")
				.append(" AND ").append(getNameField()).append(" LIKE 'Pega-%'")
				.append(" AND PXOBJCLASS <> 'Rule-RuleSet-Name'").toString();
	}
	
	/*The summary table uses the same filter as getFilteredCondition()*/
	@Override
	public String getSummaryTableFilteredCondition() {
		// The notEmpty check runs inside getFilteredCondition, so the summary path is guarded too.
		return getFilteredCondition();
	}

}
