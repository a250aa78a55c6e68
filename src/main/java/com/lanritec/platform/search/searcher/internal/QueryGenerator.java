package com.lanritec.platform.search.searcher.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Query Generator
 *
 */
public interface QueryGenerator<T,R> {
    /**
     * Turns a source of type T into a query of type R.
     */
    String VERSION = ModuleVersion.register("$Id: QueryGenerator.java 88335 2014-05-02 06:08:57Z JaneDoe $");

    /**
     * Creates a query from the given source.
     * @param source the input to build the query from
     * @return the generated query
     */
    R generateQuery(T source);
}
