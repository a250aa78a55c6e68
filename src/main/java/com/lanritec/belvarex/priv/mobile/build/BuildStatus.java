package com.lanritec.belvarex.priv.mobile.build;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Date;

/**
 * Build server status information.
 */
public interface BuildStatus
{

    /** Module copyright. */
    public static final String COPYRIGHT = "Copyright (c) 2016  Example Vendor Ltd.";

    /** Module version identification. */
    public static final String VERSION = ModuleVersion.register("$Id: BuildStatus.java 0 2019-10-10 14:59:47Z - $");

    /**
     * Gets the application GUID.
     *
     * @return the application GUID
     */
    public String getApplicationGuid();

    /**
     * Gets the platform.
     *
     * @return the platform
     */
    public String getPlatform();

    /**
     * Gets the status of build server.
     *
     * @return the status
     */
    public StatusCode getStatus();

    /**
     * Gets the progress of build server.
     *
     * @return the progress in percentage
     */
    public int getProgress();

    /**
     * Gets the completion correlator.
     *
     * @return the completion correlator (it's updated when build was completed)
     */
    public String getCorrelator();

    /**
     * Gets the last modification date.
     *
     * @return the last modification date
     */
    public Date getLastModificationDate();

    /**
     * Gets the exit code returned from build server in case of build failure.
     *
     * @return the exit code
     */
    public int getExitCode();

}
