package com.lanritec.belvarex.priv.mobile.build;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;

/**
 * Build server REST service client factory creates new instances of build service server components with corresponding
 * implementation.
 */
public abstract class BuildServerClientFactory
{

    /** Module copyright. */
    public static final String COPYRIGHT = "Copyright (c) 2016 Example Vendor Ltd.";

    /** Module version identification. */
    public static final String VERSION = ModuleVersion.register("$Id: BuildServerClientFactory.java 0 2019-10-10 14:59:47Z - $");

    /** Private logger instance. */
    private final static LogHelper oLog = new LogHelper(BuildServerClientFactory.class);

    /** The build server client factory instance. */
    private static BuildServerClientFactory instance;

    /**
     * Returns singleton instance of build server REST service client factory.
     *
     * @return instance of build service server factory
     * @throws BuildServerClientException the build server client exception
     */
    public synchronized static BuildServerClientFactory getInstance()
        throws BuildServerClientException
    {
        // Lazy creation under the class lock, so every caller shares one instance; after a failed
        // attempt it stays null and each later call retries the load.
        if (instance == null)
        {
            try
            {
                // The implementation is loaded by name via reflection, so it needs a public no-arg
                // constructor and must extend this class or the cast fails.
                instance = (BuildServerClientFactory) Class.forName(
                    "com.lanritec.belvarex.integration.mobile.internal.build.DefaultBuildServerClientFactory").newInstance();
            }
            catch (Exception e)
            {
                oLog.error("Can't create build server client factory", e);
                // Class-not-found, instantiation and cast failures are all logged and rethrown as
                // the checked client exception, keeping reflection errors out of the API.
                throw new BuildServerClientException("Can't create build server client factory", e);
            }
        }
        // Once set, the instance is never replaced for the life of the class loader.
        return instance;
    }

    /**
     * Creates builder of the build server REST service client configuration object.
     *
     * @return the builder of the configuration instance
     * @throws BuildServerClientException the build service client exception
     */
    public abstract BuildServerClientConfigurationBuilder createBuildServerClientConfigurationBuilder()
            throws BuildServerClientException;

    /**
     * Creates a new build customization builder for given PEGA API.
     *
     * @param pega
     *            the PEGA API
     * @return the customization builder
     * @throws BuildServerClientException
     *             the build service client exception
     */
    public abstract CustomizationBuilder createCustomizationBuilder(
        PegaAPI pega)
        throws BuildServerClientException;

    /**
     * Creates the build server REST service client.
     *
     * @param configuration
     *            the build server REST service client configuration
     * @return the build server REST service client
     * @throws BuildServerClientException
     *             the build service client exception
     * @see BuildServerClientConfiguration
     */
    public abstract BuildServerClient createBuildServerClient(
        BuildServerClientConfiguration configuration)
        throws BuildServerClientException;

    /**
     * Creates a build status tracker.
     *
     * @return the build tracker
     * @throws BuildServerClientException
     *             the build service client exception
     */
    public abstract BuildTracker createBuildTracker()
        throws BuildServerClientException;

}
