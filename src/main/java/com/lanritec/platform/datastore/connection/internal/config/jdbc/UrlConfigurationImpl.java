/*
 * Holds the fixed settings of a JDBC data source identified by URL and turns them into a HikariCP
 * pool configuration. Instances come from the nested builder, because the constructor is
 * package-private; the builder also reads an optional properties file at the moment it is set. The
 * password is resolved on each request, either from the configured value or from a keyring entry
 * for the database. When the identity has a user, setDataProviderModule must be called before
 * hikariConfig(), because the password is decrypted through that provider.
 */
package com.lanritec.platform.datastore.connection.internal.config.jdbc;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.exec.external.util.crypto.Keyring;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.datastore.connection.config.jdbc.UrlConfiguration;
import com.lanritec.platform.datastore.connection.config.jdbc.UrlDataSourceIdentityImpl;
import com.zaxxer.hikari.HikariConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UrlConfigurationImpl implements UrlConfiguration {

    @Override
    public UrlDataSourceIdentityImpl identity() {
        return dataSourceIdentity;
    }

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final Logger logger = LoggerFactory.getLogger(UrlConfigurationImpl.class);

    private final UrlDataSourceIdentityImpl dataSourceIdentity;
    private final String password;
    private final int leakDetectionThreshold;
    private final int connectionPoolSize;
    private final boolean useQuotedColumnNames;
    private final String exceptionsToIgnore;

    private final String customInfoDataPage;

    private final boolean skipUnmappedColumns;
    private final int connectionTimeout;
    private final Properties propertiesFile;
    private final String dbName;
    /**
     * This is the only mutable field. It stays null until setDataProviderModule is called, and
     * hikariConfig dereferences it whenever the identity has a user.
     */
    private PRDataProviderForModules dataProviderForModules;

    /**
     * Copies every builder value, so later setter calls on the builder do not change this
     * instance. The Properties object itself is shared with the builder by reference, not copied.
     */
    UrlConfigurationImpl(UrlConfigurationBuilder builder) {
        this.dataSourceIdentity = builder.getIdentity();
        this.password = builder.getPassword();
        this.leakDetectionThreshold = builder.getLeakDetectionThreshold();
        this.useQuotedColumnNames = builder.useQuotedColumnNames();
        this.connectionPoolSize = builder.getConnectionPoolSize();
        this.exceptionsToIgnore = builder.getExceptionsToIgnore();
        this.customInfoDataPage = builder.getCustomInfoDataPage();
        this.skipUnmappedColumns = builder.getSkipUnmappedColumns();
        this.connectionTimeout = builder.getConnectionTimeout();
        this.propertiesFile = builder.getPropertiesFile();
        this.dbName = builder.getDbName();
    }

    @Override
    public String password() {
        // Resolution runs on every call, so without a configured password the keyring is consulted
        // again each time.
        return retrievePassword();
    }

    @VisibleForTesting
    int connectionPoolSize() {
        return connectionPoolSize;
    }

    @VisibleForTesting
    int connectionTimeout() {
        return connectionTimeout;
    }

    @Override
    public String customInfoDataPage() {
        return this.customInfoDataPage;
    }

  @Override
  public boolean skipUnmappedColumns() {
    return skipUnmappedColumns;
  }

  public HikariConfig hikariConfig() {
        HikariConfig config = new HikariConfig();
        config.setJdbcUrl(dataSourceIdentity.url());
        // Asks HikariCP to register the pool's JMX MBeans.
        config.setRegisterMbeans(true);
        // Credentials are set only when the identity has a user; without one the pool connects
        // with the URL alone, and any configured password is ignored.
        if (dataSourceIdentity.user() != null) {
            config.setUsername(dataSourceIdentity.user());
            String usePassword = retrievePassword();
            if (usePassword != null) {
                // A keyring fallback can yield "", and that empty value is still passed through
                // decryption and set on the pool.
                config.setPassword(dataProviderForModules.decryptPasswordIfEncrypted(usePassword));
            }
        }
        // The JVM-wide system property jdbc.driver applies to every URL configuration; when it is
        // unset or empty, no driver class is set here.
        final String driverClass = System.getProperty("jdbc.driver");
        if (driverClass != null && !driverClass.isEmpty()) {
            config.setDriverClassName(driverClass);
        }
        // Each of these three settings is applied only when positive, so 0 keeps HikariCP's
        // default. For example, a pool size of 20 is logged and caps the pool at 20, while 0
        // leaves HikariCP's own maximum.
        if (leakDetectionThreshold > 0) {
            config.setLeakDetectionThreshold(leakDetectionThreshold);
        }
        if (connectionPoolSize > 0) {
            logger.info("Connection Pool size is set to \"{}\"", connectionPoolSize);
            config.setMaximumPoolSize(connectionPoolSize);
        }
        if (connectionTimeout > 0) {
            logger.info("Connection Timeout is set to \"{}\" ms", connectionTimeout);
            config.setConnectionTimeout(connectionTimeout);
        }
        // An empty properties object is skipped, just like a missing one.
        if(propertiesFile != null && !propertiesFile.isEmpty()){
            config.setDataSourceProperties(propertiesFile);
        }
        return config;
    }

    @Override
    public String toString() {
        // Only the identity is printed, so the password never appears in this output.
        return String.format("{ \"ID\": %s}", dataSourceIdentity);
    }


    public void setDataProviderModule(PRDataProviderForModules aDataProviderForModules) {
        dataProviderForModules = aDataProviderForModules;
    }

    @Override
    public boolean useQuotedColumnNames() {
        return useQuotedColumnNames;
    }

    @Override
    public String exceptionsToIgnore() {
        return exceptionsToIgnore;
    }

    @Override
    public String prefix() {
        // Always null for URL configurations.
        return null;
    }

    // Without a configured password, falls back to the keyring entry for the database (empty if none).
    private String retrievePassword() {
        // With no configured password, the lookup is made in the keyring path
        // "/database/databases", keyed by the database name after StringUtils.toLowerCase. A
        // missing entry, or an entry without a "password" key, leaves the result as "". A stored
        // value that is not a String fails the cast.
        String usePassword;
        if(password == null) {
            String passwordKey = "password";
            usePassword = "";

            String pw = null;
            Keyring keyring = getKeyring();
            Map info = keyring.getAuthorizationInfo("/database/databases", StringUtils.toLowerCase(null, dbName));
            if (info != null) {
                pw = (String) info.get(passwordKey);
                if (pw != null) {
                    usePassword = pw;
                }
            }
        } else {
            usePassword = password;
        }
        return usePassword;
    }

    @VisibleForTesting
    public Keyring getKeyring(){
        // Public and non-final, so a subclass can supply a different keyring than the one from the
        // engine.
        return PREngineProvider.getExec().getKeyring(null);
    }

    /**
     * Collects the settings of a URL configuration; each setter returns the builder for chaining.
     */
    public static class UrlConfigurationBuilder {
        /**
         * Unset fields keep the Java defaults (null, 0, false), and hikariConfig reads 0 as "use
         * HikariCP's default".
         */
        private UrlDataSourceIdentityImpl identity;
        private String password;
        private int leakDetectionThreshold;
        private boolean useQuotedColumnNames;
        private int connectionPoolSize;
        private String exceptionsToIgnore;
        private String customInfoDataPage;
        private boolean skipUnmappedColumns;
        private int connectionTimeout;
        private Properties propertiesFile;
        private String dbName;

        public UrlConfigurationBuilder setDataSourceIdentity(UrlDataSourceIdentityImpl aIdentity) {
            this.identity = aIdentity;
            return this;
        }

        public UrlConfigurationBuilder setPassword(String aPassword) {
            this.password = aPassword;
            return this;
        }

        public UrlConfigurationBuilder setLeakDetectionThreshold(int aLeakDetectionThreshold) {
            this.leakDetectionThreshold = aLeakDetectionThreshold;
            return this;
        }

        public UrlConfigurationBuilder setUseQuotedColumnNames(boolean aUseQuotedColumnNames) {
            this.useQuotedColumnNames = aUseQuotedColumnNames;
            return this;
        }

        public UrlConfigurationBuilder setConnectionPoolSize(int aConnectionPoolSize) {
            this.connectionPoolSize = aConnectionPoolSize;
            return this;
        }

        public UrlConfigurationBuilder setExceptionsToIgnore(String aExceptionsToIgnore) {
            this.exceptionsToIgnore = aExceptionsToIgnore;
            return this;
        }

        public UrlConfigurationBuilder setCustomInfoDataPage(String aCustomInfoDataPage) {
            this.customInfoDataPage = aCustomInfoDataPage;
            return this;
        }

        public UrlConfigurationBuilder setSkipUnmappedColumns(boolean aSkipUnmappedColumns) {
            this.skipUnmappedColumns = aSkipUnmappedColumns;
            return this;
        }

        public UrlConfigurationBuilder setConnectionTimeout(int aConnectionTimeout) {
            this.connectionTimeout = aConnectionTimeout;
            return this;
        }

        /**
         * Loads the extra JDBC properties from the named file. A missing, unreadable or broken file
         * is logged and leaves the properties unset, so the pool is still built without them.
         */
        public UrlConfigurationBuilder setPropertiesFile(String aFileName, String aDbName) {
            // The field is cleared first, so calling this again with a missing or unreadable file
            // drops properties loaded by an earlier call.
            this.propertiesFile = null;
            if (aFileName != null) {
                File file = new File(aFileName);
                if (!file.exists()) {
                    // The database name is used only in these log messages; it does not set
                    // dbName.
                    logger.error("The properties file specified for database " + aDbName + " does not exist");
                } else if (!file.canRead()) {
                    logger.error("The properties file specified for database " + aDbName + " cannot be read");
                } else {
                    // Try-with-resources closes the stream. The field is assigned only after load
                    // succeeds, so a file that fails partway leaves it null rather than
                    // half-filled.
                    try (FileInputStream in = new FileInputStream(file)) {
                        Properties properties = new Properties();
                        properties.load(in);
                        this.propertiesFile = properties;
                    } catch (IOException e) {
                        logger.error("I/O Exception reading properties for database " + aDbName + ", properties not used: " + e.getMessage());
                    }
                }
            }
            return this;
        }

        public UrlConfigurationBuilder setDbName(String aDbName) {
            this.dbName = aDbName;
            return this;
        }

        UrlDataSourceIdentityImpl getIdentity() {
            return identity;
        }

        String getPassword() {
            return password;
        }

        int getLeakDetectionThreshold() {
            return leakDetectionThreshold;
        }

        boolean useQuotedColumnNames() {
            return useQuotedColumnNames;
        }

        int getConnectionPoolSize() {
            return connectionPoolSize;
        }

        String getExceptionsToIgnore() {
            return exceptionsToIgnore;
        }

        String getCustomInfoDataPage() {
            return customInfoDataPage;
        }

        boolean getSkipUnmappedColumns() {
            return skipUnmappedColumns;
        }

        int getConnectionTimeout() {
            return connectionTimeout;
        }

        Properties getPropertiesFile() {
            return propertiesFile;
        }

        String getDbName() {
            return dbName;
        }

        /**
         * Each call creates a new instance, so one builder can produce several configurations,
         * though they all share the same Properties object.
         */
        public UrlConfigurationImpl build() {
            return new UrlConfigurationImpl(this);
        }
    }

}
