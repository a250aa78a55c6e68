/*
 * An unchecked exception with a fixed message, raised for a query that lacks the class it
 * searches; because it is an IllegalStateException, it needs no throws clause.
 */
package com.lanritec.platform.search.searcher;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Thrown when a query for the search service is built without the class whose instances it
 * searches.
 */
public class QueryRequiresClassNameException extends IllegalStateException {

    private static final long serialVersionUID = 1L;

    private static final String VERSION = ModuleVersion.register("$Id:$");

    public QueryRequiresClassNameException() {
        super("A search service query needs the name of the class it searches");
    }
}
