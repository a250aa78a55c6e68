package com.lanritec.belvarex.priv.mobile.build;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Build status tracker.
 */
public interface BuildTracker
{

    /** Module copyright. */
    public static final String COPYRIGHT = "Copyright (c) 2016  Example Vendor Ltd.";

    /** Module version identification. */
    public static final String VERSION = ModuleVersion.register("$Id: BuildTracker.java 0 2019-10-10 14:59:47Z - $");

    /**
     * Gets the status of current build for requested application and platform.
     *
     * @param applicationGuid
     *            application GUID
     * @param platform
     *            platform name
     * @return the build status
     * @throws BuildServerClientException
     *             the build server client exception
     */
    public BuildStatus getStatus(
        String applicationGuid,
        String platform)
        throws BuildServerClientException;

    /**
     * Updates build status for COMPLETE status or when build failed before it is submitted to build server - for example to client side validation failed.
     *
     * @param applicationGuid
     *            application GUID
     * @param platform
     *            platform name
     * @param status
     *            the new build status
     * @return the build status
     * @throws BuildServerClientException
     *            the build server client exception
     */
    public BuildStatus updateStatus(
        String applicationGuid,
        String platform,
        StatusCode status)
        throws BuildServerClientException;

}
