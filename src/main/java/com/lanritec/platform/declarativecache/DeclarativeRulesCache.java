package com.lanritec.platform.declarativecache;

import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/**
 * Responsible for fetching declarative rules and related meta data.
 */
public interface DeclarativeRulesCache {

    /**
     * Sentinel class name that requests data for every class instead of a single class.
     */
    String LOAD_ALL = "Load All";

    /**
     * Returns the declarative data iterators for the provided class name or all classes if className is LOAD_ALL.
     *
     * @param className Class name.
     * @return DeclarativeRulesProvider Iterators over the retrieved declarative rules data.
     */
    DeclarativeRulesProvider getDeclarativeRulesProvider(String className, IPRThread aThread);
}
