package com.lanritec.platform.logicaldatastore.databroker.internal;

import java.sql.Timestamp;

/**
 * Result of an indexer task.
 *
 */
public interface IndexerResult
{

    /**
     * Registered when the interface is first initialised, under an identifier of its own rather
     * than the shared DataBroker one.
     */
    String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$IndexerResult$");

    /**
     * Gets the entry date and time of the indexer task.
     */
    Timestamp getIndexerTimestamp();

    /**
     * Gets the unique sequence of the indexer task
     */
    int getIndexerTaskSequence();

    /**
     * Gets the name of the indexer task.
     */
    String getIndexerTaskName();

    /**
     * Gets the result message from the indexer task which was run.
     */
    String getIndexerTaskMessage();


    /**
     * Gets the starting time of when the indexer task started.
     */
    long getIndexerTaskStartTime();


    /**
     * Returns the ending time that the indexer task finished.
     */
    long getIndexerTaskEndTime();

}
