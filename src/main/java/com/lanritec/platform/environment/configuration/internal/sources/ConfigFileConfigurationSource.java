/*
 * Loads the XML configuration file found through ConfigFinder into a FILE source. The constructor
 * asks the finder for a stream and URL and passes the stream to ConfigReader, through doPrivileged
 * when a security manager is installed. It then splits the parsed result: string settings go into
 * the inherited configuration map, and DataSource definitions go into a separate map. The file's
 * URL is kept for getConfigurationFile. When no file is found, that URL is null, both maps stay
 * empty and an error is logged.
 */
package com.lanritec.platform.environment.configuration.internal.sources;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.environment.configuration.SourceType;
import com.lanritec.platform.environment.configuration.internal.bridge.ConfigFinder;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigFileConfigurationSource extends MapBasedConfigurationSource {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final Logger slf4jLog = LoggerFactory.getLogger(ConfigFileConfigurationSource.class);

    private final String configurationFile;

    private final Map<String, DataSource> dataSourceConfiguration = new HashMap<>();

    public ConfigFileConfigurationSource(String configFile,
                                         ConfigFinder configFinder,
                                         ConfigReader configReader) {
        super(new HashMap<>(), SourceType.FILE);
        final com.lanritec.belvarex.priv.ConfigFinder.ReturnValues theResult = configFinder.searchStreamAndInfo("belvarex.config", configFile, "xml", "BelvaRex configuration");

        // A null result and a result without a URL both count as not found.
        if (theResult != null && theResult.getURL() != null) {
            this.configurationFile = theResult.getURL().toExternalForm();

            // readConfiguration takes over the stream and closes it when it is done.
            final ConfigEntries entries = readConfiguration(theResult.getStream(), configReader);

            this.configuration.putAll(entries.getEnvEntries());
            this.dataSourceConfiguration.putAll(entries.getResEntries());
        } else {
            this.configurationFile = null;
            slf4jLog.error("Cannot find any BelvaRex configuration file.");

        }
    }

    public String getConfigurationFile() {
        return configurationFile;
    }

    /**
     * Returns the field itself, not a copy, so changes made through it affect this source.
     */
    public Map<String, DataSource> getDataSourceConfiguration() {
        return dataSourceConfiguration;
    }

    /**
     * The try-with-resources closes the finder's stream whatever the parse outcome. Without a
     * security manager the reader is called directly. Otherwise the work runs in a closure given
     * to AccessController.doPrivileged, and its Object result is cast back to ConfigEntries. An
     * IOException is caught and not logged.
     */
    private ConfigEntries readConfiguration(final InputStream is, final ConfigReader configReader) {
        ConfigEntries entries = null;
        try (final InputStream stream = is){
            if (System.getSecurityManager() == null) {
                entries = _loadConfig_privact(stream, configReader);
            } else {
                entries = (ConfigEntries) AccessController.doPrivileged(new ConfigFileConfigurationSourceClosure(this, stream, configReader));
            }
        } catch (IOException ignore){}
        return entries;
    }

    /**
     * ConfigReader fills its maps during parse, so getConfig and getDataSources must be called
     * after it. The method is package-private, not private, so other code in this package can call
     * it.
     */
    ConfigEntries _loadConfig_privact(final InputStream stream, final ConfigReader configReader) {
        configReader.parse(stream);
        final Map<String, String> envEntries = configReader.getConfig();
        final Map<String, DataSource> resEntries = configReader.getDataSources();
        return new ConfigEntries(envEntries, resEntries);
    }

    /**
     * Pairs the two maps from one parse so they travel back as one value, including through
     * doPrivileged's single return.
     */
    private static class ConfigEntries {
        private final Map<String, String> envEntries;
        private final Map<String, DataSource> resEntries;

        public ConfigEntries(Map<String, String> envEntries, Map<String, DataSource> resEntries) {
            this.envEntries = envEntries;
            this.resEntries = resEntries;
        }

        public Map<String, String> getEnvEntries() {
            return this.envEntries;
        }

        public Map<String, DataSource> getResEntries() {
            return this.resEntries;
        }
    }
}
