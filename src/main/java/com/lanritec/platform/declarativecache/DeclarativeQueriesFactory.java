package com.lanritec.platform.declarativecache;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Factory class to provide class specific or multi class declarative queries.
 */
public class DeclarativeQueriesFactory {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * LOAD_ALL selects the unfiltered queries; any other value, null included, produces a
     * class-specific query for that name.
     */
    public static DeclarativeQueries create(String className) {
        if (DeclarativeRulesCache.LOAD_ALL.equals(className)) {
            return new DeclarativeQueriesImpl();
        } else {
            return new ClassSpecificDeclarativeQueries(className);
        }
    }
}
