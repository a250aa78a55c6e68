package com.lanritec.platform.logicaldatastore.databroker.internal;

import java.sql.Timestamp;

/**
 * Result of a crawler task.
 *
 */
public interface CrawlerResult
{

    /**
     * Registers this file's identifier with the module version registry when the interface is
     * first initialised; the identifier names DataBroker, not this type.
     */
    String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id:DataBroker.java$");

    /**
     * Gets the entry date and time of the crawler task.
     */
    Timestamp getCrawlerTimestamp();

    /**
     * Gets the unique sequence of the crawler task
     */
    int getCrawlerTaskSequence();

    /**
     * Gets the name of the crawler task.
     */
    String getCrawlerTaskName();

    /**
     * Gets the result message from the crawler task which was run.
     */
    String getCrawlerTaskMessage();


    /**
     * Gets the starting time of when the crawler task started.
     */
    long getCrawlerTaskStartTime();


    /**
     * Returns the ending time that the crawler task finished.
     */
    long getCrawlerTaskEndTime();

}
