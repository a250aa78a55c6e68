package com.lanritec.platform.environment.configuration.internal;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.logging.SLF4JLog;
import com.lanritec.platform.environment.configuration.SourceType;
import com.lanritec.platform.environment.configuration.internal.bridge.ConfigFinder;
import com.lanritec.platform.environment.configuration.internal.bridge.SettingReaderDB;
import com.lanritec.platform.environment.configuration.internal.bridge.SettingReaderJNDI;
import com.lanritec.platform.environment.configuration.internal.sources.CommandLineConfigurationSource;
import com.lanritec.platform.environment.configuration.internal.sources.ConfigFileConfigurationSource;
import com.lanritec.platform.environment.configuration.internal.sources.ConfigReader;
import com.lanritec.platform.environment.configuration.internal.sources.ConfigurationReaderJVM;
import com.lanritec.platform.environment.configuration.internal.sources.ConfigurationSource;
import com.lanritec.platform.environment.configuration.internal.sources.DataAdminSystemConfigurationSource;
import com.lanritec.platform.environment.configuration.internal.sources.JndiConfigurationSource;
import com.lanritec.platform.environment.configuration.internal.sources.VoidConfigurationSource;
import com.lanritec.platform.environment.nodeclassification.NodeClassification;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Exposes default configuration sources for processing and making available the configuration settings
 * in a standard configuration of the Rules Engine. 
 */

class DefaultConfigurationSource {

    private static final String VERSION = ModuleVersion.register("$Id:$");           // Standard version generator 
    private static final Logger slf4jLog = LoggerFactory.getLogger(DefaultConfigurationSource.class);
    private static final String FILE_DEFAULT_NAME = "prconfig";
    private static final String JNDI_SETTING_PREFIX = "java:comp/env/prconfig/";
    private static final String JNDI_SETTING_PREFIX_SECONDARY = "prconfig";
    private static final String JVM_DEFAULT_ARG = "NodeSettings";
    private static final String KEY_BELVAREX_DATASOURCE = "database/databases/belvarex/datasource";
    private static final String KEY_SETTINGS_SOURCE = "initialization/settingsource";
    private static final String KEY_NODE_CLASSIFICATION = "initialization/nodeclassification";
    private final ConfigurationSource fileSource;
    private final ConfigurationSource jndiSource;
    private final ConfigurationSource databaseSource;
    private final ConfigurationSource cmdlineSource;
    private final NodeClassification nodeClassification;

    /**
     * Initializes a set of default configuration sources 
     * 
     */
    DefaultConfigurationSource(NodeClassification nodeClassification) {
        // Passing null makes the other constructor build its own JndiDataSource from the file
        // settings, so JNDI environment overrides in prconfig still apply.
        this(null, nodeClassification);
    }
    
    /**
     * Initializes a set of default configuration sources with supplied JndiDataSource
     */
    DefaultConfigurationSource(JndiDataSource jndiDataSource, NodeClassification nodeClassification) {
        // Set up settings from prconfig file.
        fileSource = getFileConfigurationSource();

        // Set up settings supplied as environment settings in heap by application server.
        jndiSource = getJndiConfigurationSource();

        // Set up settings supplied on the command line; needed before the database source reads the schema name
        cmdlineSource = getCommandLineConfigurationSource();
        // Must be assigned before getDatabaseConfigurationSource runs, because getClassification
        // reads this field while the database source is built.
        this.nodeClassification = nodeClassification;

        // set up settings that must be retrieved from the database
        databaseSource = getDatabaseConfigurationSource(
                jndiDataSource != null ? jndiDataSource : new JndiDataSource(fileSource.readAll()));

        // Log messages to alert user to setup in progress
        logConfigurationSetup();
    }
    

    /**
     * Sets up default sources in this order:
     *
     * <ol>
     *   <li>command line source</li>
     *   <li>JNDI source</li>
     *   <li>file source</li>
     *   <li>database source</li>
     * </ol>
     * @return array containing default ConfigurationSource to use
     */
    public ConfigurationSource[] getDefaultSources() {
        // List order is lookup precedence: earlier sources win, so command line settings take
        // priority over JNDI, file and database settings.
        List<ConfigurationSource> sources = new ArrayList<>();

        sources.add(cmdlineSource);
        sources.add(jndiSource);
        sources.add(fileSource);
        sources.add(databaseSource);
        
        return sources.toArray(new ConfigurationSource[sources.size()]);
    }

    private ConfigurationSource getFileConfigurationSource() {
        return new ConfigFileConfigurationSource(
                FILE_DEFAULT_NAME,
                new ConfigFinder(),
                new ConfigReader());
    }

    private ConfigurationSource getJndiConfigurationSource() {
        return new JndiConfigurationSource(
                new SettingReaderJNDI(),
                JNDI_SETTING_PREFIX,
                JNDI_SETTING_PREFIX_SECONDARY);
    }

    private ConfigurationSource getDatabaseConfigurationSource(JndiDataSource jndiDataSource) {
        // The Void source stands in whenever database settings are not used, so callers always get
        // four non-null sources.
        ConfigurationSource source = new VoidConfigurationSource(SourceType.DATABASE);

        // Only the "merged" mode reads settings from the database; "defaulted", "file", "override"
        // and unrecognised values all return the Void source.
        if (!isConfigurationMerged()) {
            return source;
        }

        // retrieve the DataSource for the database setting reads
        DataSource dataSource = jndiDataSource.lookupDataSource(getJNDIDataSourceName());

        // if DataSource available, set up database connection
        if (dataSource != null) {
            source = new DataAdminSystemConfigurationSource(
                    dataSource,
                    new SettingReaderDB(),
                    getClassification(),
                    getDataSchemaName());
        } else  {
            // Reached only in merged mode, so the check inside warnIfMerged always passes from
            // here.
            warnIfMerged();
        }

        return source;
    }
    
    private void warnIfMerged() {
        if (getConfigurationMode() == ConfigurationMode.MERGED) {
            slf4jLog.warn(SLF4JLog.FORCE_LOGGING_MARKER,
                    "The setting source specified in prconfig is \"merged\"; however, no JNDI connection is available. " +
                    "Data-Admin-System Settings will NOT override prconfig settings.");
        }
    }

    private ConfigurationSource getCommandLineConfigurationSource() {
        return new CommandLineConfigurationSource(System.getProperty(JVM_DEFAULT_ARG), new ConfigurationReaderJVM());
    }

    /**
     * With node classification enabled, the current node types are joined with commas, e.g. types
     * A and B give "A,B". Otherwise the prconfig value is used, or "default" when it is absent.
     */
    String getClassification() {
        if (nodeClassification != null && nodeClassification.isNodeClassificationEnabled()) {
            String seperator = "";
            StringBuilder classification = new StringBuilder();
            for (String nodeType : nodeClassification.getCurrentNodeTypes()) {
                classification = classification.append(seperator).append(nodeType);
                seperator = ",";
            }
            return classification.toString();
        } else {
            String classification = fileSource.read(KEY_NODE_CLASSIFICATION);
            return classification == null ? "default" : classification;
        }
    }

    @VisibleForTesting
    protected String getDataSchemaName() {
        // Keys are matched in lower case, so "PegaDATA/defaultSchema" is looked up as
        // "pegadata/defaultschema". Order is command line, then file, then JNDI, and an empty
        // string counts as absent. May return null when no source has a value.
        String dataSchemaName = cmdlineSource.read("database/databases/PegaDATA/defaultSchema".toLowerCase());

        if (dataSchemaName == null || "".equals(dataSchemaName)) {
            dataSchemaName = fileSource.read("database/databases/PegaDATA/defaultSchema".toLowerCase());
        }

        if (dataSchemaName == null || "".equals(dataSchemaName)) {
            dataSchemaName = jndiSource.read("database/databases/PegaDATA/defaultSchema".toLowerCase());
        }

        return dataSchemaName;
    }

    private String getJNDIDataSourceName() {
        // A value that is blank after trimming becomes null, which makes the JNDI lookup return no
        // DataSource.
        String jndiDataSourceName = fileSource.read(KEY_BELVAREX_DATASOURCE);
        if (jndiDataSourceName != null) {
            jndiDataSourceName = jndiDataSourceName.trim();
            if (jndiDataSourceName.length() == 0) {
                jndiDataSourceName = null;
            }
        }
        return jndiDataSourceName;
    }
    
    /**
     * Simple indicator as to whether or not file settings 
     * must be supplemented by settings in the database
     */
    private boolean isConfigurationMerged() {
        return getConfigurationMode() == ConfigurationMode.MERGED;
    }


    /**
     * Comparison is exact and case-sensitive, so "Merged" gives UNKNOWN.
     */
    private ConfigurationMode getConfigurationMode() {
        String configurationInDB = getConfigurationSource();

        if ("defaulted".equals(configurationInDB)) {
            return ConfigurationMode.DEFAULT;
        }

        if ("file".equals(configurationInDB)) {
            return ConfigurationMode.FILE;
        }

        if ("merged".equals(configurationInDB)) {
            return ConfigurationMode.MERGED;
        }

        if ("override".equals(configurationInDB)) {
            return ConfigurationMode.OVERRIDE;
        }

        return ConfigurationMode.UNKNOWN;
    }


    private String getConfigurationSource(){
        // A missing settingsource key is read as "defaulted", so database settings are off unless
        // prconfig asks for them.
        return fileSource.read(KEY_SETTINGS_SOURCE,"defaulted");
    }

    /**
     * Perform some sensible logging of (configuration) activity being conducted here
     */
    private void logConfigurationSetup() {
        // receive any logging information for the current configuration mode
        Map<ConfigurationModeLogger.Level, String> logs =
                new ConfigurationModeLogger(getConfigurationMode(), fileSource.readAll(), databaseSource.readAll()).log();

        // dispatch the logged messages to the slf4j logging calls
        for (ConfigurationModeLogger.Level level : logs.keySet()) {
            // Only WARNING and INFO messages are written, and both are force-logged so they appear
            // whatever the logger level is.
            switch (level) {
                case WARNING:
                    slf4jLog.warn(SLF4JLog.FORCE_LOGGING_MARKER, logs.get(level));
                    break;
                case INFO:
                    slf4jLog.info(SLF4JLog.FORCE_LOGGING_MARKER, logs.get(level));
                    break;
                default:
                    // other levels are ignored
            }
        }
    }

}
