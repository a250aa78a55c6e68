package com.lanritec.belvarex.priv.mobile.build;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Builder of the build server REST service client configuration object.
 */
public interface BuildServerClientConfigurationBuilder
{

    /** Module copyright. */
    public static final String COPYRIGHT = "Copyright (c) 2016 Example Vendor Ltd.";

    /** Module version identification. */
    public static final String VERSION = ModuleVersion.register("$Id: BuildServerClientConfigurationBuilder.java 0 2019-10-10 14:59:47Z - $");

    /**
     * Configure standard build server REST service access - using Rest service alias. Standard access means: basic
     * authorization enabled, access through https protocol and host name - alias for Rest service.
     *
     * @return the build server REST service client configuration builder
     */
    public BuildServerClientConfigurationBuilder withStandardAccess();

    /**
     * Configure alternative build server REST service access - custom. Custom access means all required parameters are
     * provided.
     *
     * @param baseUrl
     *            the basic URL to build service
     * @param user
     *            the user id used for login
     * @param password
     *            the password used for login
     * @return the build server REST service client configuration builder
     */
    public BuildServerClientConfigurationBuilder withAlternativeAccess(
        String baseUrl,
        String user,
        String password);

    /**
     * Instructs client to set specified connection timeout to all new connections.
     *
     * @param connectionTimeout
     *            the timeout in seconds until a connection with the server is established
     * @return the build server REST service client configuration builder
     */
    public BuildServerClientConfigurationBuilder withConnectionTimeout(
        int connectionTimeout);

    /**
     * Instructs client to set specified socket timeout to all new connections.
     *
     * @param socketTimeout
     *            the socket timeout in seconds
     * @return the build server REST service client configuration builder
     */
    public BuildServerClientConfigurationBuilder withSocketTimeout(
        int socketTimeout);

    /**
     * Pool interval for build status in seconds. Pool interval is used in "Submit" method during waiting for build
     * status complete, cancel or error.
     *
     * @param interval
     *          the pool interval
     * @return the build server REST service client configuration builder
     */
    public BuildServerClientConfigurationBuilder withPoolInterval(
        int interval);

    /**
     * Instructs client to submit build requests to build service with specified distribution channel.
     *
     * @param channel
     *          the distribution channel
     * @return the build server REST service client configuration builder
     */
    public BuildServerClientConfigurationBuilder withChannel(String channel);

    /**
     * Instructs client to submit build requests to build service with specified HC version.
     *
     * @param hcVersion
     *          the HC version
     * @return the build server REST service client configuration builder
     */
    public BuildServerClientConfigurationBuilder withHcVersion(String hcVersion);

    /**
     * Create build server REST service client configuration from given settings.
     *
     * @return the instance of build server REST service client configuration builder
     * @throws BuildServerClientException
     *             the build service client exception
     */
    public BuildServerClientConfiguration build()
        throws BuildServerClientException;

}
