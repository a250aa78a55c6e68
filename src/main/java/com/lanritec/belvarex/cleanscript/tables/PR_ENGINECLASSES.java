/*
 * Supplies the column names and the WHERE text used to pick older engine code rows; the summary
 * filter repeats the main one.
 */
package com.lanritec.belvarex.cleanscript.tables;

import com.lanritec.belvarex.util.NullUtils;

/**
 * Engine class rows are matched by their code-set version only, within the engine code set
 * 'pega-enginecode'; no ruleset or class filter applies.
 */
public class PR_ENGINECLASSES extends TABLE {

	@Override
	public String getVersionField() {
		return "PZCODESETVERSION";
	}

	@Override
	public String getNameField() {
		return "PZCODESET";
	}

	@Override
	public String getFilteredCondition() {
		// Fails before any text is built when the version is null or empty.
		NullUtils.notEmpty(getPegaVersion(), "PegaVersion cannot be null or empty");
		// Example: with version V the result is WHERE PZCODESETVERSION is not null AND
		// PZCODESETVERSION < 'V' AND PZCODESET = followed by the fixed code-set name.
		return new StringBuilder(" WHERE ").append(getVersionField()).append(" is not null AND ").append(getVersionField())
				.append(" < '").append(getPegaVersion()).append("' AND ").append(getNameField())
				.append(" = 'pega-enginecode'").toString();
	}

	@Override
	public String getSummaryTableFilteredCondition() {
		// The summary table uses the same filter as the primary table.
		return getFilteredCondition();
	}

}
