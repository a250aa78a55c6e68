package com.lanritec.platform.logicaldatastore.transaction;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.QueryDefinition;

import java.util.Collections;
import java.util.Map;

/**
 * Takes a {@link QueryDefinition} and applies DataSource mappings to turn
 * it into a Plan describing one or more queries to be executed.
 */
public class Planner {

    /** Constant/utility class version **/
    private static final String VERSION = ModuleVersion.register("$Id: Planner.java 207390 2016-08-08 18:26:08Z AuthorOne $");

    /**
     * Maps a data source name to the query to run there. Currently the plan is always a single
     * entry keyed by the query's own data source name.
     */
    public Map<String,QueryDefinition> formulatePlan(QueryDefinition query) {
        return Collections.singletonMap(query.getDataSourceName(), query);
    }
}
