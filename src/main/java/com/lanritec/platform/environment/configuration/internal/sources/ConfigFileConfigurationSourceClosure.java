/*
 * Wraps a call to the source's _loadConfig_privact in a PrivilegedAction so that it can be handed
 * to a doPrivileged call. The stream and reader are captured at construction and passed over
 * unchanged when run is called.
 */
package com.lanritec.platform.environment.configuration.internal.sources;

import java.io.InputStream;
import java.security.PrivilegedAction;

/**
 * Parses the configuration file inside doPrivileged, for readConfiguration under a security
 * manager: the read runs with this code's own permissions.
 */
final class ConfigFileConfigurationSourceClosure implements PrivilegedAction<Object>
{
    private final ConfigFileConfigurationSource mSource;
    private final InputStream mStream;
    private final ConfigReader mConfigReader;

    ConfigFileConfigurationSourceClosure(ConfigFileConfigurationSource aSource, InputStream aStream, ConfigReader aConfigReader)
    {
        mSource = aSource;
        mStream = aStream;
        mConfigReader = aConfigReader;
    }

    public Object run()
    {
        // Returns whatever _loadConfig_privact returns. An unchecked exception it throws leaves
        // run unchanged.
        return mSource._loadConfig_privact(mStream, mConfigReader);
    }
}
