/*
 * Defines an indexer service that builds, optimizes and interrupts indexes, and reports on their
 * availability, age, size, status, errors and rule counts. Most methods select the index with an
 * int indexType, while a few take string types, class lists or table postfixes.
 */
package com.lanritec.belvarex.priv.search;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * This is internal application used in belvarex, not intended to use by user.
 *
 */
public interface IndexerAPI 
{
    final String VERSION = ModuleVersion.register("$Id: IndexerAPI.java 72013 2013-10-24 04:17:13Z JordanEllis $");
    /**
     * The three int constants give distinct codes for the int indexType parameters, whereas
     * dummySearch takes its index type as a String.
     */
    final int TYPE_RULE = 1;
    final int TYPE_WORK = 2;
    final int TYPE_DATA = 3;

    boolean isIndexAvailable(int indexType);

    long getAgeOfIndex(int indexType);

    void buildIndex(int indexType);

    /**
     * This overload of buildIndex also takes a list of class names and a table postfix, which the
     * single-argument form does not.
     */
    void buildIndex(int indexType, List<String> classes, String tablePostfix);

    String getDefaultIndexDir();

    boolean isErrorReported();

    int getIndexedRulesCount();

    boolean getIndexingStatus();

    String getIndexingType();

    String getErrorText();

    int getTotalRulesCount();

    void reloadIndexingSettings();

    String getFirstQueuedIndex();

    void addQueuedIndex(int rules);

    Date getLastModifiedTime(int ruleIndex);

    long getIndexSize(int indexType); 

    void optimizeIndex(int indexType);

    void interruptIndexing();

    boolean isInterrupted();

    int dummySearch(String indexType);
    String getIndexAvailabilty();
    /**
     * This is the only member that declares a checked IOException, so callers must handle it.
     */
    public String getIndexStatus(final String tablePostFix) throws IOException;
    String getDiagnosticCheckIndexStatus();
    String getDiagnosticIndexType();
    List<String> tokenizeString(String text);
}
