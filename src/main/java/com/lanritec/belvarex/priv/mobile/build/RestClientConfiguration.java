package com.lanritec.belvarex.priv.mobile.build;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Configuration settings for REST services client. It provides all the configuration parameters of given service.
 */
public interface RestClientConfiguration
{

    /** Module version identification. */
    public static final String VERSION = ModuleVersion.register("$Id: RestClientConfiguration.java 0 2019-10-10 14:59:47Z - $");

    /** Module copyright. */
    public static final String COPYRIGHT = "Copyright (c) 2016  Example Vendor Ltd.";

    /**
     * Gets the base URL of REST service.
     *
     * @return the base URL
     */
    public String getBaseUrl();

    /**
     * Gets the user id used for user authentication in REST service.
     *
     * @return the user id
     */
    public String getUser();

    /**
     * Gets the password used for user authentication in REST service.
     *
     * @return the password
     */
    public String getPassword();

    /**
     * Gets the configured connection timeout in seconds to all new connections. If not set or if set to 0 the timeout is
     * infinite.
     *
     * @return the connection timeout in seconds
     */
    public int getConnectionTimeout();

    /**
     * Gets the configured socket timeout in seconds to all new connections. If not set or if set to 0 the timeout is
     * infinite.
     *
     * @return the socket timeout in seconds
     */
    public int getSocketTimeout();

}
