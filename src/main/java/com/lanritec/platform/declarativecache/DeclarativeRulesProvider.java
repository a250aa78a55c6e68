package com.lanritec.platform.declarativecache;

import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Iterator;
import java.util.Set;

/**
 * Iterators over the retrieved declarative rules data.
 */
public interface DeclarativeRulesProvider {

    /**
     * Provides iterator over declarative rules data for a class.
     *
     * @param className Class name.
     * @return Iterator over declarative rules data.
     */
    Iterator<StringMap> getRulesDataIterator(String className);

    /**
     * Provides iterator over declarative expressions data for a class.
     *
     * @param className Class name.
     * @return Iterator over declarative expressions data.
     */
    Iterator<StringMap> getExpressionsDataIterator(String className);

    /**
     * Provides iterator over instance changes data for a class.
     *
     * @param className Class name.
     * @return Iterator over instance changes data.
     */
    Iterator<StringMap> getDeclareChangesDataIterator(String className);

    /**
     * Returns the set of class names to load at startup.
     */
    Set<String> classesToLoadForStartUp();
}
