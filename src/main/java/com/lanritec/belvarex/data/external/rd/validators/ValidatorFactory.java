package com.lanritec.belvarex.data.external.rd.validators;

import com.lanritec.belvarex.data.external.rd.constants.DatabaseType;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A special class with utility methods to return real validator based on db type, which is in turn used to control heuristics of SQL.
 * 
 *
 */
public class ValidatorFactory {
    private static final String VERSION =
        ModuleVersion.register("$Id:$");

    private static final LogHelper oLog = new LogHelper(ValidatorFactory.class);
    /**
     * Single instance shared by every caller; the Couchbase and Cassandra validators keep
     * per-call state in fields, so getInstance returns a new one of those per call.
     */
    private static Validator emptyValidator = new ReportContentEmptyValidator();
	
	public static Validator getInstance(DatabaseType type) {
        if (type == DatabaseType.COUCHBASE) {
            // Couchbase supports (N1QL) a little bit less functionality so here we control that PG heuristics not applied
            return new ReportContentN1qlValidator();
        } else if (type == DatabaseType.CASSANDRA) {
        	return new ReportContentCassandraValidator();
        } else {
        	return emptyValidator;
        }
	}
}
