/*
 * Returns isSchemaOperationAllowed("BelvaRex") from the database of the PublicAPI passed in, and
 * false when that call raises DatabaseException. invoke passes its one argument through as that
 * PublicAPI.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Answers from whether schema operations are allowed on the BelvaRex database, not from the
 * vendor name.
 */
public class pzIsPostgreSQLDB_080101__8670204869899722296 extends pega_rulesengine_dbschemautils implements Function {

	private static final LogHelper oLog = new LogHelper(pega_rulesengine_dbschemautils.class);

	public Object invoke(Object[] params) throws Exception {

		// params[0] must be a PublicAPI; any other type throws ClassCastException here.
		boolean pzReturnValue = pzIsPostgreSQLDB08_01_01(((PublicAPI) params[0]));
		return Boolean.valueOf(pzReturnValue);
	}

	public static final boolean pzIsPostgreSQLDB08_01_01(PublicAPI tools) {
		try {
			// tools.getDatabase() must return a PegaDatabase; a different type, or a null tools,
			// throws rather than yielding false.
			return ((PegaDatabase) tools.getDatabase()).isSchemaOperationAllowed("BelvaRex");
		} catch (DatabaseException de) {
			// Only DatabaseException maps to false; any other exception reaches the caller.
			return false;
		}
	}

	private static final String[] pzMetadataString = { "pzIsPostgreSQLDB",
			"RULE-UTILITY-FUNCTION DBSCHEMAUTILS PZISPOSTGRESQLDB--(PUBLICAPI) #20180713T132723.157 GMT", "08-01-01",
			"20180713T132723.157 GMT", "Pega-RulesEngine", "Final" };

	public final String[] pzGetMetaData() {
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion() {
		// Builds a new array on each call holding the fifth and then the third metadata entry.
		return new String[] { pzMetadataString[4], pzMetadataString[2] };
	}

}
