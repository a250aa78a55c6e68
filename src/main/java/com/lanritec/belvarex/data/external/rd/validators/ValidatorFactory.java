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
     * Single instances shared by every caller; the Couchbase and Cassandra validators keep
     * per-call state in fields, so concurrent use shares that state.
     */
    private static Validator n1qlValidator = new ReportContentN1qlValidator();
    private static Validator emptyValidator = new ReportContentEmptyValidator();
    private static Validator cassandraValidator = new ReportContentCassandraValidator();
	
	public static Validator getInstance(DatabaseType type) {
        if (type == DatabaseType.COUCHBASE) {
            // Couchbase supports (N1QL) a little bit less functionality so here we control that PG heuristics not applied
            return n1qlValidator;
        } else if (type == DatabaseType.CASSANDRA) {
        	return cassandraValidator;
        } else {
        	return emptyValidator;
        }
	}
}
