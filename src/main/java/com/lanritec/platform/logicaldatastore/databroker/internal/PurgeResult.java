package com.lanritec.platform.logicaldatastore.databroker.internal;

import java.sql.Timestamp;

/**
 * Result of a purge task.
 */
public interface PurgeResult
{

    /**
     * Registers this file's identifier with the module version registry when the interface is
     * first initialised; the identifier names DataBroker, not this type.
     */
    String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id:DataBroker.java$");

    /**
     * Gets the entry date and time of the purge task.
     */
    Timestamp getPurgeTimestamp();

    /**
     * Gets the unique sequence of the purge task
     */
    int getPurgeTaskSequence();

    /**
     * Gets the name of the purge task.
     */
    String getPurgeTaskName();

    /**
     * Gets the result message from the purge task which was run.
     */
    String getPurgeTaskMessage();


    /**
     * Gets the starting time of when the purge task started.
     */
    long getPurgeTaskStartTime();


    /**
     * Returns the ending time that the purge task finished.
     */
    long getPurgeTaskEndTime();

}
