/*
 * Turns a JdbcConfigurationDescriptor and a DataSourcePurpose into either a JNDI or a URL
 * DataSourceConfiguration, throwing ConfigurationException for settings that break its rules.
 * getDataSourceConfiguration first runs validate, then tries three branch tests in a fixed order:
 * JNDI, standard URL, and a looser URL test that can only pass when
 * PRBootstrapDataSource.ignoreJNDI() is true. Within a branch, per-purpose switches resolve the
 * username, password, data source name and pool size. READONLY and ADMIN values may come from a
 * current or a classic setting but never from both, while MAINTENANCE has a single setting. The
 * class keeps no instance state, and validate and two of the branch tests consult the ignoreJNDI
 * flag through a static call.
 */
package com.lanritec.platform.datastore.connection.internal.config.jdbc;

import static com.lanritec.platform.datastore.internal.DataStoreImpl.messageFinder;

import com.lanritec.belvarex.internal.bootstrap.PRBootstrapDataSource;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.ConfigurationException;
import com.lanritec.platform.datastore.DataSourcePurpose;
import com.lanritec.platform.datastore.connection.config.DataSourceConfiguration;
import com.lanritec.platform.datastore.connection.config.jdbc.JdbcConfigurationDescriptor;
import com.lanritec.platform.datastore.connection.config.jdbc.JndiConfiguration;
import com.lanritec.platform.datastore.connection.config.jdbc.JndiDataSourceIdentity;
import com.lanritec.platform.datastore.connection.config.jdbc.UrlDataSourceIdentityImpl;
import com.lanritec.platform.message.MessageKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds JDBC data source configurations from a Data-Admin-DB-Name configuration descriptor.
 * All configuration settings are validated here and invalid settings throw a meaningful {@link ConfigurationException}.
 */
public class JdbcConfigurationFactory
{
    /**
     * Registered with ModuleVersion once, when the class is initialised.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final Logger logger = LoggerFactory.getLogger(JdbcConfigurationFactory.class);

    /**
     * Compared with descriptor.getConnectMethod() to choose a branch, and also passed as branch
     * labels into the purpose-mismatch messages in validate.
     */
    public static final String URL = "URL";
    public static final String DATASOURCE = "DataSource";

    /**
     * Pool-size defaults apply only when the descriptor reports 0 for the matching purpose. They
     * are package-private, so code in the same package can read them.
     */
    static final int DEFAULT_POOL_SIZE_STANDARD = 20;

    static final int DEFAULT_POOL_SIZE_READONLY = 5;
    static final int DEFAULT_POOL_SIZE_ADMIN = 5;
    static final int DEFAULT_POOL_SIZE_MAINTENANCE = 5;
    /**
     * Already in milliseconds; getConnectionTimeout returns it as is, while a descriptor value is
     * multiplied by 1000.
     */
    static final int DEFAULT_CONNECTION_TIMEOUT = 10000;

    /**
     * Serves as the message-bundle key prefix for every ConfigurationException raised here and as
     * the label in the error logs.
     */
    private static final String DATA_ADMIN_DB_NAME = "Data-Admin-DB-Name";

    /**
     * The %s receives the enum constant. Every purpose switch uses this text when it meets a
     * constant that none of its cases lists.
     */
    private static final String UNSUPPORTED_DATASOURCEPURPOSE = "Provided DataSourcePurpose is not supported: %s";
    private static final String NULL_DATASOURCEPURPOSE = "Provided DataSourcePurpose cannot be null";

    /**
     * Creates a {@link DataSourceConfiguration} from a {@link JdbcConfigurationDescriptor} and a {@link DataSourcePurpose} representing the purpose
     * of the {@code DataSourceConfiguration}. Executing code may determine the purpose of a {@code DataSourceConfiguration} from context. i.e.
     * executing code may need an admin connection, so will specify the purpose as {@link DataSourcePurpose#ADMIN}.
     * <p>
     * This {@code DataSourceConfiguration} may come from either PegaDATA or BelvaRex; it is not the responsibility of this class to determine
     * which node the code is running on. Executing code should use other means to intelligently decide which node's {@code DataSourceConfiguration}
     * to use.
     *
     * @param descriptor A configuration descriptor of JNDI or URL based configuration
     * @param dsPurpose  The purpose of the configuration
     * @return The valid configuration. Note that the configuration is not registered anywhere by this method
     * @throws ConfigurationException Thrown when the configuration node is incorrectly configured
     */
    public DataSourceConfiguration getDataSourceConfiguration(JdbcConfigurationDescriptor descriptor, DataSourcePurpose dsPurpose)
    {
        // Validation runs before any branch is chosen, so a descriptor that fails a rule throws
        // ConfigurationException even if it would otherwise build. Under ignoreJNDI only the
        // BelvaRex/PegaDATA checks at the end still apply.
        validate(descriptor);
        // The order matters: under ignoreJNDI this test always returns false, so a DataSource
        // descriptor falls through to the two URL tests below.
        if (isStandardConfigurationJndi(descriptor))
        {
            logger.info("Building JNDI configuration for " + descriptor.getDatabase());
            return buildJndiConfiguration(descriptor, dsPurpose);
        }
        else if (isStandardConfigurationUrl(descriptor))
        {
            logger.info("Building URL configuration for " + descriptor.getDatabase());
            return buildUrlConfiguration(descriptor, dsPurpose);
        }
        else if (isNonStandardConfigurationUrl(descriptor)) {
            logger.info("IgnoreJNDI enabled. Building URL configuration for " + descriptor.getDatabase());
            return buildUrlConfiguration(descriptor, dsPurpose);
        }

        // Example: a PreferenceEntry descriptor whose data source and URL are both null or empty,
        // or whose URL is just "jdbc:", ends up here. The error is an IllegalStateException, not a
        // ConfigurationException.
        throw new IllegalStateException(String.format("Component JDBC configuration builder cannot handle the following database configuration; it does not appear to specify a datasource or a JDBC URL: %s", descriptor));
    }

    private DataSourceConfiguration buildUrlConfiguration(JdbcConfigurationDescriptor descriptor, DataSourcePurpose dsPurpose)
    {
        // The identity is built first, so a username error for the purpose surfaces before any
        // password error. Any useQuotedColumnNames value other than "false" in any case, null
        // included, yields true. Pool size and timeout fall back to defaults when the descriptor
        // holds 0.
        return new UrlConfigurationImpl.UrlConfigurationBuilder().setDataSourceIdentity(getUrlDataSourceIdentity(descriptor, dsPurpose))
                .setPassword(getPasswordFromDescriptorBasedOnPurpose(descriptor, dsPurpose))
                .setLeakDetectionThreshold(descriptor.getleakDetectionThreshold())
                .setUseQuotedColumnNames(!"false".equalsIgnoreCase(descriptor.getUseQuotedColumnNames()))
                .setConnectionPoolSize(getConnectionPoolSize(descriptor, dsPurpose))
                .setExceptionsToIgnore(descriptor.getExceptionsToIgnore())
                .setCustomInfoDataPage(descriptor.getCustomInfoDataPage())
                .setSkipUnmappedColumns(descriptor.skipUnmappedColumns())
                .setConnectionTimeout(getConnectionTimeout(descriptor))
                .setPropertiesFile(descriptor.getPropertiesFileName(), descriptor.getDatabase())
                .setDbName(descriptor.getDatabase())
                .build();
    }

    private UrlDataSourceIdentityImpl getUrlDataSourceIdentity(JdbcConfigurationDescriptor descriptor, DataSourcePurpose dsPurpose)
    {
        // Because the username is resolved first, a null purpose or a bad READONLY, ADMIN or
        // MAINTENANCE username setting throws before the URL is examined.
        String username = getUsernameFromDescriptorBasedOnPurpose(descriptor, dsPurpose);

        // A missing URL is only logged; the identity is still built with it
        if (descriptor.getUrl() == null)
        {
            logger.error("DataSourceIdentity URL for database: " + descriptor.getDatabase() + ", datasource: " + descriptor.getDataSource() + " should not be null.");
        }

        return new UrlDataSourceIdentityImpl(descriptor.getUrl(), username);
    }

    /**
     * STANDARD reads getUserName() directly, with no definedness check. The other purposes go
     * through helpers that throw ConfigurationException when their setting is missing or
     * ambiguous.
     */
    private String getUsernameFromDescriptorBasedOnPurpose(JdbcConfigurationDescriptor descriptor, DataSourcePurpose dsPurpose)
    {
        String username;

        // This check comes before the switch because switching on a null enum would throw
        // NullPointerException rather than this message.
        if (dsPurpose == null)
        {
            throw new IllegalArgumentException(NULL_DATASOURCEPURPOSE);
        }

        switch (dsPurpose)
        {
            case STANDARD:
                username = descriptor.getUserName();

                break;
            case READONLY:
                username = getUsernameForReadOnlyConnection(descriptor);

                break;
            case ADMIN:
                username = getUsernameForAdminConnection(descriptor);

                break;
            case MAINTENANCE:
                username = getUsernameForMaintenanceConnection(descriptor);

                break;
            // Reached only by an enum constant that is not listed above.
            default:
                throw new IllegalArgumentException(String.format(UNSUPPORTED_DATASOURCEPURPOSE, dsPurpose));
        }

        return username;
    }

    /**
     * Uses the same dispatch as the username lookup, but runs as a separate call, so each lookup
     * applies its own checks to its own pair of settings.
     */
    private String getPasswordFromDescriptorBasedOnPurpose(JdbcConfigurationDescriptor descriptor, DataSourcePurpose dsPurpose)
    {
        String password;

        if (dsPurpose == null)
        {
            throw new IllegalArgumentException(NULL_DATASOURCEPURPOSE);
        }

        switch (dsPurpose)
        {
            case STANDARD:
                password = descriptor.getPassword();

                break;
            case READONLY:
                password = getPasswordForReadOnlyConnection(descriptor);

                break;
            case ADMIN:
                password = getPasswordForAdminConnection(descriptor);

                break;
            case MAINTENANCE:
                password = getPasswordForMaintenanceConnection(descriptor);

                break;
            default:
                throw new IllegalArgumentException(String.format(UNSUPPORTED_DATASOURCEPURPOSE, dsPurpose));
        }

        return password;
    }

    /**
     * Only the JNDI branch uses this lookup. STANDARD takes getDataSource() as it is, which may be
     * null or empty, because no check applies to it.
     */
    private String getDataSourceNameBasedOnPurpose(JdbcConfigurationDescriptor descriptor, DataSourcePurpose dsPurpose)
    {
        String dataSourceName;

        if (dsPurpose == null)
        {
            throw new IllegalArgumentException(NULL_DATASOURCEPURPOSE);
        }

        switch (dsPurpose)
        {
            case STANDARD:
                dataSourceName = descriptor.getDataSource();

                break;
            case READONLY:
                dataSourceName = getDataSourceForReadOnlyConnection(descriptor);

                break;
            case ADMIN:
                dataSourceName = getDataSourceForAdminConnection(descriptor);

                break;
            case MAINTENANCE:
                dataSourceName = getDataSourceForMaintenanceConnection(descriptor);

                break;
            default:
                throw new IllegalArgumentException(String.format(UNSUPPORTED_DATASOURCEPURPOSE, dsPurpose));
        }

        return dataSourceName;
    }

    /**
     * Both checks run before the value is read, and together they require exactly one of the
     * current and classic settings to be non-empty. With readOnlyUserName "ro" and the classic
     * value null, the result is "ro". If both are "ro", a redundant-setting error is thrown; if
     * both are null or empty, a neither-defined error is thrown.
     */
    private String getUsernameForReadOnlyConnection(JdbcConfigurationDescriptor descriptor)
    {
        throwExceptionIfNeitherSettingIsDefined(descriptor.getDatabase(), "READONLY/username", descriptor.getReadOnlyUserName(), "readOnlyUserName", descriptor.getReadOnlyUserNameClassic());
        throwExceptionIfBothSettingsAreDefined(descriptor.getDatabase(), "READONLY/username", descriptor.getReadOnlyUserName(), "readOnlyUserName", descriptor.getReadOnlyUserNameClassic());

        String readOnlyUsername = descriptor.getReadOnlyUserName();
        String readOnlyUsernameClassic = descriptor.getReadOnlyUserNameClassic();

        return isSettingDefined(readOnlyUsername) ? readOnlyUsername : readOnlyUsernameClassic;
    }

    /**
     * Applies the same one-of-two rule as the read-only username. A conflict message for this pair
     * masks both values because the first label ends in "/password".
     */
    private String getPasswordForReadOnlyConnection(JdbcConfigurationDescriptor descriptor)
    {
        throwExceptionIfNeitherSettingIsDefined(descriptor.getDatabase(), "READONLY/password", descriptor.getReadOnlyPassword(), "readOnlyPassword", descriptor.getReadOnlyPasswordClassic());
        throwExceptionIfBothSettingsAreDefined(descriptor.getDatabase(), "READONLY/password", descriptor.getReadOnlyPassword(), "readOnlyPassword", descriptor.getReadOnlyPasswordClassic());

        String readOnlyPassword = descriptor.getReadOnlyPassword();
        String readOnlyPasswordClassic = descriptor.getReadOnlyPasswordClassic();

        return isSettingDefined(readOnlyPassword) ? readOnlyPassword : readOnlyPasswordClassic;
    }

    /**
     * The string arguments are labels for the error message only; the values themselves come from
     * the two descriptor getters.
     */
    private String getDataSourceForReadOnlyConnection(JdbcConfigurationDescriptor descriptor)
    {
        throwExceptionIfNeitherSettingIsDefined(descriptor.getDatabase(), "READONLY/datasource", descriptor.getReadOnlyDataSource(), "datasourcereadonly", descriptor.getReadOnlyDataSourceClassic());
        throwExceptionIfBothSettingsAreDefined(descriptor.getDatabase(), "READONLY/datasource", descriptor.getReadOnlyDataSource(), "datasourcereadonly", descriptor.getReadOnlyDataSourceClassic());

        String readOnlyDataSource = descriptor.getReadOnlyDataSource();
        String readOnlyDataSourceClassic = descriptor.getReadOnlyDataSourceClassic();

        return isSettingDefined(readOnlyDataSource) ? readOnlyDataSource : readOnlyDataSourceClassic;
    }

    /**
     * Applies the one-of-two rule to the admin username pair. An empty string counts as undefined
     * here, although validate treats any non-null value as present.
     */
    private String getUsernameForAdminConnection(JdbcConfigurationDescriptor descriptor)
    {
        throwExceptionIfNeitherSettingIsDefined(descriptor.getDatabase(), "ADMIN/username", descriptor.getAdminUserName(), "adminUserName", descriptor.getAdminUserNameClassic());
        throwExceptionIfBothSettingsAreDefined(descriptor.getDatabase(), "ADMIN/username", descriptor.getAdminUserName(), "adminUserName", descriptor.getAdminUserNameClassic());

        String adminUsername = descriptor.getAdminUserName();
        String adminUsernameClassic = descriptor.getAdminUserNameClassic();

        return isSettingDefined(adminUsername) ? adminUsername : adminUsernameClassic;
    }

    /**
     * Admin password pair; both values are masked in a conflict message because the label ends in
     * "/password".
     */
    private String getPasswordForAdminConnection(JdbcConfigurationDescriptor descriptor)
    {
        throwExceptionIfNeitherSettingIsDefined(descriptor.getDatabase(), "ADMIN/password", descriptor.getAdminPassword(), "adminPassword", descriptor.getAdminPasswordClassic());
        throwExceptionIfBothSettingsAreDefined(descriptor.getDatabase(), "ADMIN/password", descriptor.getAdminPassword(), "adminPassword", descriptor.getAdminPasswordClassic());

        String adminPassword = descriptor.getAdminPassword();
        String adminPasswordClassic = descriptor.getAdminPasswordClassic();

        return isSettingDefined(adminPassword) ? adminPassword : adminPasswordClassic;
    }

    /**
     * Admin data source pair; only the JNDI branch reaches this lookup, through
     * getDataSourceNameBasedOnPurpose.
     */
    private String getDataSourceForAdminConnection(JdbcConfigurationDescriptor descriptor)
    {
        throwExceptionIfNeitherSettingIsDefined(descriptor.getDatabase(), "ADMIN/datasource", descriptor.getAdminDataSource(), "datasourceadmin", descriptor.getAdminDataSourceClassic());
        throwExceptionIfBothSettingsAreDefined(descriptor.getDatabase(), "ADMIN/datasource", descriptor.getAdminDataSource(), "datasourceadmin", descriptor.getAdminDataSourceClassic());

        String adminDataSource = descriptor.getAdminDataSource();
        String adminDataSourceClassic = descriptor.getAdminDataSourceClassic();

        return isSettingDefined(adminDataSource) ? adminDataSource : adminDataSourceClassic;
    }

    /**
     * MAINTENANCE has a single setting with no classic alternative, so the only error is a missing
     * or empty value, reported under the label "maintenance/username".
     */
    private String getUsernameForMaintenanceConnection(JdbcConfigurationDescriptor descriptor)
    {
        String maintenanceUsername = descriptor.getMaintenanceUserName();

        if (isSettingDefined(maintenanceUsername))
        {
            return maintenanceUsername;
        }

        throw new ConfigurationException(messageFinder().get(new MessageKey(DATA_ADMIN_DB_NAME, "DataStore-Configuration-SettingNotDefined")), descriptor.getDatabase(), "maintenance/username");
    }

    /**
     * Same single-setting rule; the label in the error is "maintenance/password" and the value is
     * never shown.
     */
    private String getPasswordForMaintenanceConnection(JdbcConfigurationDescriptor descriptor)
    {
        String maintenancePassword = descriptor.getMaintenancePassword();

        if (isSettingDefined(maintenancePassword))
        {
            return maintenancePassword;
        }

        throw new ConfigurationException(messageFinder().get(new MessageKey(DATA_ADMIN_DB_NAME, "DataStore-Configuration-SettingNotDefined")), descriptor.getDatabase(), "maintenance/password");
    }

    /**
     * Same single-setting rule, for the data source name used by the JNDI branch.
     */
    private String getDataSourceForMaintenanceConnection(JdbcConfigurationDescriptor descriptor)
    {
        String maintenanceDataSource = descriptor.getMaintenanceDataSource();

        if (isSettingDefined(maintenanceDataSource))
        {
            return maintenanceDataSource;
        }

        throw new ConfigurationException(messageFinder().get(new MessageKey(DATA_ADMIN_DB_NAME, "DataStore-Configuration-SettingNotDefined")), descriptor.getDatabase(), "maintenance/datasource");
    }

    /**
     * dbName must be non-null, because isEmpty is called on it. An empty database name skips the
     * check entirely, so the caller may then return null or an empty classic value.
     */
    private void throwExceptionIfNeitherSettingIsDefined(String dbName, String settingName1, String settingValue1, String settingName2, String settingValue2)
    {
        if (!dbName.isEmpty() // No check when the database name is empty
                && !isSettingDefined(settingValue1)
                && !isSettingDefined(settingValue2))
        {
            throw new ConfigurationException(messageFinder().get(new MessageKey(DATA_ADMIN_DB_NAME, "DataStore-Configuration-NeitherConfigurationSettingDefined")), dbName, settingName1, settingName2);
        }
    }

    /**
     * Null and the empty string both count as undefined. A value made only of spaces counts as
     * defined.
     */
    private boolean isSettingDefined(String settingValue1)
    {
        return settingValue1 != null && !settingValue1.isEmpty();
    }

    /**
     * Callers run this after the neither-defined check, so a throw here means both values are
     * non-empty. With an empty dbName both may be set, and the caller's ternary then picks the
     * current setting.
     */
    private void throwExceptionIfBothSettingsAreDefined(String dbName, String settingName1, String settingValue1, String settingName2, String settingValue2)
    {
        if (!dbName.isEmpty() // No check when the database name is empty
                && isSettingDefined(settingValue1)
                && isSettingDefined(settingValue2))
        {
            // The message receives both values as well as both names, so it can show the
            // conflicting pair. For password settings the values are masked.
            boolean maskValues = settingName1.endsWith("/password");
            throw new ConfigurationException(messageFinder().get(new MessageKey(DATA_ADMIN_DB_NAME, "DataStore-Configuration-RedundantConfigurationSetting")), dbName, settingName1, maskValues ? "********" : settingValue1, settingName2, maskValues ? "********" : settingValue2);
        }
    }

    /**
     * A descriptor value of 0 means unset and selects the purpose default. For example, STANDARD
     * with 0 gives 20, READONLY with 0 gives 5, and ADMIN with 12 gives 12. Any non-zero value,
     * negative ones included, passes through unchanged.
     */
    private int getConnectionPoolSize(JdbcConfigurationDescriptor descriptor, DataSourcePurpose dsPurpose)
    {
        int connectionPoolSize;

        if (dsPurpose == null)
        {
            throw new IllegalArgumentException(NULL_DATASOURCEPURPOSE);
        }

        switch (dsPurpose)
        {
            case STANDARD:
                connectionPoolSize = descriptor.getConnectionPoolSize() != 0 ? descriptor.getConnectionPoolSize() : DEFAULT_POOL_SIZE_STANDARD;

                break;
            case READONLY:
                connectionPoolSize = descriptor.getReadOnlyConnectionPoolSize() != 0 ? descriptor.getReadOnlyConnectionPoolSize() : DEFAULT_POOL_SIZE_READONLY;

                break;
            case ADMIN:
                connectionPoolSize = descriptor.getAdminConnectionPoolSize() != 0 ? descriptor.getAdminConnectionPoolSize() : DEFAULT_POOL_SIZE_ADMIN;

                break;
            case MAINTENANCE:
                connectionPoolSize = descriptor.getMaintenanceConnectionPoolSize() != 0 ? descriptor.getMaintenanceConnectionPoolSize() : DEFAULT_POOL_SIZE_MAINTENANCE;

                break;
            default:
                throw new IllegalArgumentException(String.format(UNSUPPORTED_DATASOURCEPURPOSE, dsPurpose));
        }

        return connectionPoolSize;

    }

    /**
     * For example, a descriptor value of 30 gives 30000, while 0 gives the 10000 default, which is
     * not multiplied again.
     */
    private int getConnectionTimeout(JdbcConfigurationDescriptor descriptor)
    {
        // note that the connectionTimeout value is converted to milliseconds regardless of the value via a *1000
        return descriptor.getConnectionTimeout() != 0 ? descriptor.getConnectionTimeout() * 1000 : DEFAULT_CONNECTION_TIMEOUT;
    }

    /**
     * Only the data source name depends on the purpose here. No username, password, pool size or
     * timeout is set, and useQuotedColumnNames is passed as the raw string instead of being turned
     * into a boolean as in the URL branch.
     */
    private DataSourceConfiguration buildJndiConfiguration(JdbcConfigurationDescriptor descriptor, DataSourcePurpose dsPurpose)
    {
        return new JndiConfiguration.JndiConfigurationBuilder()
                .setDataSource(getDataSourceForIdentity(descriptor, dsPurpose))
                .setExceptionsToIgnore(descriptor.getExceptionsToIgnore())
                .setUseQuotedColumnNames(descriptor.getUseQuotedColumnNames())
                .setCustomInfoDataPage(descriptor.getCustomInfoDataPage())
                .setSkipUnmappedColumns(descriptor.skipUnmappedColumns())
                .build();
    }

    /**
     * For READONLY, ADMIN and MAINTENANCE, a missing name has already thrown
     * ConfigurationException inside the lookup before this constructor runs.
     */
    private JndiDataSourceIdentity getDataSourceForIdentity(JdbcConfigurationDescriptor descriptor, DataSourcePurpose dsPurpose)
    {
        return new JndiDataSourceIdentity(getDataSourceNameBasedOnPurpose(descriptor, dsPurpose));
    }

    /**
     * Returns true for connect method DataSource whatever its data source value, and for
     * PreferenceEntry with a non-empty data source. validate also calls it, so its result decides
     * which purpose-mismatch rules apply.
     */
    private boolean isStandardConfigurationJndi(JdbcConfigurationDescriptor descriptor)
    {
        // For IgnoreJNDI
        if (PRBootstrapDataSource.ignoreJNDI()) {
            return false;
        }
        return DATASOURCE.equals(descriptor.getConnectMethod()) ||
                ("PreferenceEntry".equals(descriptor.getConnectMethod()) &&
                        descriptor.getDataSource() != null &&
                        !descriptor.getDataSource().isEmpty());
    }

    /**
     * This test does not consult ignoreJNDI. Under PreferenceEntry, a URL of exactly "jdbc:"
     * counts as absent. Connect method URL passes even with a null URL, a case
     * getUrlDataSourceIdentity only logs.
     */
    private boolean isStandardConfigurationUrl(JdbcConfigurationDescriptor config)
    {
        return URL.equals(config.getConnectMethod()) ||
                ("PreferenceEntry".equals(config.getConnectMethod()) &&
                        config.getUrl() != null &&
                        !config.getUrl().isEmpty() && !"jdbc:".equals(config.getUrl()));
   }

    //for IgnoreJNDI flag
    private boolean isNonStandardConfigurationUrl(JdbcConfigurationDescriptor config){
        // When ignoreJNDI is on and a usable URL is present, the connect method is ignored; a URL
        // equal to "jdbc:" or empty never passes unless the connect method is URL.
        return PRBootstrapDataSource.ignoreJNDI() &&
                    (URL.equals(config.getConnectMethod()) ||
                            ((config.getUrl() != null &&
                            !config.getUrl().isEmpty()) && !"jdbc:".equals(config.getUrl())));
    }

    /**
     * Rules are checked in order, and the first one that fails is logged and thrown, so each call
     * reports only one problem.
     */
    private void validate(JdbcConfigurationDescriptor descriptor)
    {
        // for IgnoreJNDI
        if (!PRBootstrapDataSource.ignoreJNDI()) {
            // This rule tests for null rather than for emptiness, so an empty URL together with
            // any data source string fails; a URL of exactly "jdbc:" is exempt.
            if (descriptor.getUrl() != null &&
                    descriptor.getDataSource() != null && !"jdbc:".equals(descriptor.getUrl())) {
                ConfigurationException e = new ConfigurationException(messageFinder().get(
                        new MessageKey(DATA_ADMIN_DB_NAME, "DataStore-Configuration-URLAndDataSource")),
                        descriptor.getDatabase(), descriptor.getUrl(), descriptor.getDataSource());
                logger.error("Encountered bad {} definition", DATA_ADMIN_DB_NAME, e);

                throw e;
            }

            // The mismatch rules also test only for null: an empty admin username on a JNDI
            // descriptor still fails. The message arguments are the database, this branch's label,
            // the purpose, and the other branch's label.
            if (isStandardConfigurationJndi(descriptor) &&
                    (descriptor.getAdminUserName() != null || descriptor.getAdminUserNameClassic() != null)) {
                ConfigurationException e = new ConfigurationException(messageFinder().get(
                        new MessageKey(DATA_ADMIN_DB_NAME, "DataStore-Configuration-ConfigurationPurposeMismatch")),
                        descriptor.getDatabase(), DATASOURCE, "Admin", URL);
                logger.error("Encountered bad {} definition", DATA_ADMIN_DB_NAME, e);

                throw e;
            }

            if (isStandardConfigurationJndi(descriptor) &&
                    (descriptor.getReadOnlyUserName() != null || descriptor.getReadOnlyUserNameClassic() != null)) {
                ConfigurationException e = new ConfigurationException(messageFinder().get(
                        new MessageKey(DATA_ADMIN_DB_NAME, "DataStore-Configuration-ConfigurationPurposeMismatch")),
                        descriptor.getDatabase(), DATASOURCE, "ReadOnly", URL);
                logger.error("Encountered bad {} definition", DATA_ADMIN_DB_NAME, e);

                throw e;
            }

            if (isStandardConfigurationJndi(descriptor) &&
                    descriptor.getMaintenanceUserName() != null) {
                ConfigurationException e = new ConfigurationException(messageFinder().get(
                        new MessageKey(DATA_ADMIN_DB_NAME, "DataStore-Configuration-ConfigurationPurposeMismatch")),
                        descriptor.getDatabase(), DATASOURCE, "Maintenance", URL);
                logger.error("Encountered bad {} definition", DATA_ADMIN_DB_NAME, e);

                throw e;
            }

            // These rules mirror the JNDI ones for URL descriptors and reject any data source
            // setting for a non-standard purpose, which the URL branch never reads.
            if (isStandardConfigurationUrl(descriptor) &&
                    (descriptor.getAdminDataSource() != null || descriptor.getAdminDataSourceClassic() != null)) {
                ConfigurationException e = new ConfigurationException(messageFinder().get(
                        new MessageKey(DATA_ADMIN_DB_NAME, "DataStore-Configuration-ConfigurationPurposeMismatch")),
                        descriptor.getDatabase(), URL, "Admin", DATASOURCE);
                logger.error("Encountered bad {} definition", DATA_ADMIN_DB_NAME, e);

                throw e;
            }

            if (isStandardConfigurationUrl(descriptor) &&
                    ((descriptor.getReadOnlyDataSource()) != null || descriptor.getReadOnlyDataSourceClassic() != null)) {
                ConfigurationException e = new ConfigurationException(messageFinder().get(
                        new MessageKey(DATA_ADMIN_DB_NAME, "DataStore-Configuration-ConfigurationPurposeMismatch")),
                        descriptor.getDatabase(), URL, "ReadOnly", DATASOURCE);
                logger.error("Encountered bad {} definition", DATA_ADMIN_DB_NAME, e);

                throw e;
            }

            if (isStandardConfigurationUrl(descriptor) &&
                    descriptor.getMaintenanceDataSource() != null) {
                ConfigurationException e = new ConfigurationException(messageFinder().get(
                        new MessageKey(DATA_ADMIN_DB_NAME, "DataStore-Configuration-ConfigurationPurposeMismatch")),
                        descriptor.getDatabase(), URL, "Maintenance", DATASOURCE);
                logger.error("Encountered bad {} definition", DATA_ADMIN_DB_NAME, e);

                throw e;
            }
        }
        else {
            // Under ignoreJNDI, neither the URL-plus-DataSource rule nor any purpose-mismatch rule
            // runs, so a descriptor holding both a URL and a data source goes straight on to
            // branch selection.
            logger.info("ignoreJNDI is enabled. Skipping validation for JNDI {} definitions.", DATA_ADMIN_DB_NAME);
        }

        // This and the next rule hold even under ignoreJNDI. The names are compared ignoring case,
        // so "belvarex" is caught as well.
        if (descriptor.getCustomInfoDataPage() != null &&
                ("BelvaRex".equalsIgnoreCase(descriptor.getDatabase()) ||
                        "PegaDATA".equalsIgnoreCase(descriptor.getDatabase())))
        {
            ConfigurationException e = new ConfigurationException(messageFinder().get(
                    new MessageKey(DATA_ADMIN_DB_NAME, "DataStore-Configuration-CustomInfoDataPageDefined")),
                    descriptor.getDatabase());
            logger.error("Encountered bad {} definition", DATA_ADMIN_DB_NAME, e);

            throw e;
        }

        // Uses the same two reserved database names as the rule above; here the trigger is
        // skipUnmappedColumns returning true.
        if (descriptor.skipUnmappedColumns() &&
                ("BelvaRex".equalsIgnoreCase(descriptor.getDatabase()) ||
                        "PegaDATA".equalsIgnoreCase(descriptor.getDatabase()))) {
            ConfigurationException e = new ConfigurationException(messageFinder().get(
                    new MessageKey(DATA_ADMIN_DB_NAME, "DataStore-Configuration-SkipUnmappedColumnsDefined")),
                    descriptor.getDatabase());
            logger.error("Encountered bad {} definition", DATA_ADMIN_DB_NAME, e);

            throw e;
        }
    }
}
