package com.lanritec.belvarex.cleanscript.tables;

import com.lanritec.belvarex.util.NullUtils;

/**
 * Inherits the version and name fields from DEFAULT, but also matches rows whose
 * PYRULESETVERSIONID is older.
 */
public class PR4_RULE extends DEFAULT {

	public static final String VERSION = "$Id$";

	@Override
	public String getFilteredCondition() {
		NullUtils.notEmpty(getPegaVersion(), "PegaVersion cannot be null or empty");
		// A row matches if either version column is set and below the target version. The
		// parentheses keep that OR inside the later ANDs.
		return new StringBuilder(" WHERE ((")
				.append(getVersionField()).append(" is not null AND ").append(getVersionField()).append(" < '")
				.append(getPegaVersion()).append("') OR (" + " PYRULESETVERSIONID is not null "
						+ " AND PYRULESETVERSIONID < '").append(getPegaVersion())
				.append("'  )) AND ").append("PXOBJCLASS LIKE 'Rule-%'").append(" AND ").append(getNameField())
				.append(" LIKE 'Pega-%'")
				.toString();
	}

	@Override
	public String getSummaryTableFilteredCondition() {
		NullUtils.notEmpty(getPegaVersion(), "PegaVersion cannot be null or empty");
		// The summary filter selects the same primary rows as getFilteredCondition, including those
		// matched only by PYRULESETVERSIONID, so their summary rows are deleted with them.
		return getFilteredCondition();
	}

}
