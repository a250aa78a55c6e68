package com.lanritec.belvarex.priv.mobile.build;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Configuration settings for build server REST service client. It provides all the configuration parameters or other
 * parameters used for configuration.
 */
public interface BuildServerClientConfiguration
    extends RestClientConfiguration
{

    /** Module copyright. */
    public static final String COPYRIGHT = "Copyright (c) 2016 Example Vendor Ltd.";

    /** Module version identification. */
    public static final String VERSION = ModuleVersion.register("$Id: BuildServerClientConfiguration.java 0 2019-10-10 14:59:47Z - $");

    /**
     * Gets the pool interval for retrieving build status in seconds.
     *
     * @return the pool interval in seconds
     */
    public int getPoolInterval();

    /**
     * Gets the distribution channel.
     *
     * @return the distribution channel
     */
    public String getChannel();

    /**
     * Gets the HC version.
     *
     * @return the HC version
     */
    public String getHcVersion();

}
