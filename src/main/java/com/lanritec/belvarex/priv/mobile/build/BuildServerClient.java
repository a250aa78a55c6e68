package com.lanritec.belvarex.priv.mobile.build;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Build server REST service client.
 */
public interface BuildServerClient
    extends BuildTracker
{

    /** Module copyright. */
    public static final String COPYRIGHT = "Copyright (c) 2016  Example Vendor Ltd.";

    /** Module version identification. */
    public static final String VERSION = ModuleVersion.register("$Id: BuildServerClient.java 0 2019-10-10 14:59:47Z - $");

    /**
     * Submit build request to build server.
     *
     * @param applicationGuid
     *            application GUID
     * @param platform
     *            platform name
     * @param data
     *            the customization data
     * @param version
     *          build version
     * @return the build status
     * @throws BuildServerClientException
     *             the build server client exception
     */
    public BuildStatus submit(
        String applicationGuid,
        String platform,
        CustomizationData data,
        String version)
        throws BuildServerClientException;

    /**
     * Cancel running build.
     *
     * @param applicationGuid
     *            the application GUID
     * @param platform
     *            the platform
     * @return the build status
     * @throws BuildServerClientException
     *             the build server client exception
     */
    public BuildStatus cancel(
        String applicationGuid,
        String platform)
        throws BuildServerClientException;

}
