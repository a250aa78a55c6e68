package com.lanritec.platform.logicaldatastore.databroker.internal;

import java.sql.Timestamp;

/**
 * Result of an archive task.
 *
 */
public interface ArchiveResult
{

    /**
     * Registers this file's identifier with the module version registry when the interface is
     * first initialised; the identifier names DataBroker, not this type.
     */
    String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id:DataBroker.java$");

    /**
     * Gets the entry date and time of the archive task.
     */
    Timestamp getArchiveTimestamp();

    /**
     * Gets the unique sequence of the archive task
     */
    int getArchiveTaskSequence();

    /**
     * Gets the name of the archive task.
     */
    String getArchiveTaskName();

    /**
     * Gets the result message from the archive task which was run.
     */
    String getArchiveTaskMessage();


    /**
     * Gets the starting time of when the archive task started.
     */
    long getArchiveTaskStartTime();


    /**
     * Returns the ending time that the archive task finished.
     */
    long getArchiveTaskEndTime();

}
