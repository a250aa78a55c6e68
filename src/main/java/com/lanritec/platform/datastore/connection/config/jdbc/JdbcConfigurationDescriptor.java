/*
 * Holds the complete connection settings for one named database. These cover where to connect (a
 * data source name, or a URL with credentials), pool sizes, separate read-only, admin and
 * maintenance connection settings, DB2 for z/OS storage options and several flags. Values enter
 * either through the nested Builder, whose setters record them and whose build() copies them into
 * a new descriptor, or through the no-argument constructor, which assigns nothing. The Builder
 * refuses some combinations at the moment a setter runs, so the order of setter calls decides
 * which mixes are rejected. A built descriptor exposes its values only through getters, and three
 * string flags are parsed to booleans on every read.
 */
package com.lanritec.platform.datastore.connection.config.jdbc;

import com.lanritec.belvarex.internal.bootstrap.PRBootstrapDataSource;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.connection.config.DataSourceConfigurationDescriptor;
import com.lanritec.platform.pegaclass.Property;
import com.lanritec.platform.pegaconfig.Config;
import com.lanritec.platform.pegaconfig.Root;

@com.lanritec.platform.pegaclass.Class(name = "Data-Admin-DB-Name")
@Root(root = "database/databases")
public class JdbcConfigurationDescriptor implements DataSourceConfigurationDescriptor {

    /**
     * Registered once when the class loads; nothing else in this class reads VERSION afterwards.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * The only value the Builder treats as required. It is fixed by builder(databaseName) and
     * can't be changed through any setter.
     */
    @Property(name = "pyRWDatabase")
    private String database;

    /**
     * Kept as an uninterpreted string. toString prints it without surrounding quotes, unlike the
     * other string fields it shows.
     */
    @Property(name = "pyConnectMethod")
    private String connectMethod;

    /**
     * The Builder keeps this value apart from url and from userName/password (see setDataSource
     * and setUrl). The descriptor itself performs no such check on its fields.
     */
    @Property(name = "pyDataSourceJNDIName")
    @Config(name = "{database}/dataSource")
    private String dataSource;

    @Property(name = "pyDatabaseURL")
    @Config(name = "{database}/url")
    private String url;

    @Property(name = "pyDBUser")
    @Config(name = "{database}/userName")
    private String userName;

    /**
     * Masked in toString. Only a non-null value turns into asterisks; a null one prints as null.
     */
    @Property(name = "pyDBPassword")
    @Config(name = "{database}/password")
    private String password;

    /**
     * This int and the others below default to 0 when never assigned, so a stored 0 can't be told
     * apart from an unset value.
     */
    @Config(name = "{database}/leakDetectionThreshold")
    private int leakDetectionThreshold;

    @Config(name = "{database}/defaultSchema")
    private String defaultSchema;

    @Config(name = "{database}/customInfoDataPage")
    private String customInfoDataPage;

    /**
     * skipUnmappedColumns, openUsingUDF and db2LobPaging are stored as strings but read back as
     * booleans. useMerge and useQuotedColumnNames stay raw strings for callers to interpret.
     */
    @Config(name = "{database}/skipUnmappedColumns")
    private String skipUnmappedColumns;

    @Config(name = "{database}/openUsingUDF")
    private String openUsingUDF;

    @Config(name = "{database}/useMerge")
    private String useMerge;

    /**
     * Pool size for the main connection. The Builder refuses it once a main data source has been
     * set.
     */
    @Config(name = "{database}/connectionPoolSize")
    private int connectionPoolSize;

    @Config(name = "{database}/useQuotedColumnNames")
    private String useQuotedColumnNames;

    @Config(name = "{database}/exceptionstoignore")
    private String exceptionsToIgnore;

    @Config(name = "{database}/propertiesFile")
    private String propertiesFile;

    @Config(name = "{database}/defaultReportingDataBase")
    private String defaultReportingDataBase;
    
    @Property(name = "pyReadonlyDataSourceJNDIName")
    @Config(name = "{database}/datasourcereadonly")
    private String readOnlyDataSourceClassic;

    @Config(name = "{database}/readonly/datasource")
    private String readOnlyDataSource;

    @Config(name = "{database}/readonly/userName")
    private String readOnlyUserName;

    @Config(name = "{database}/readonly/password")
    private String readOnlyPassword;

    @Property(name = "pyDBReadOnlyUser")
    @Config(name = "{database}/readOnlyUserName")
    private String readOnlyUserNameClassic;

    @Property(name = "pyDBReadOnlyPassword")
    @Config(name = "{database}/readOnlyPassword")
    private String readOnlyPasswordClassic;
    
    @Config(name = "{database}/readonly/connectionPoolSize")
    private int readOnlyConnectionPoolSize;

    @Property(name = "pyAdminDataSourceJNDIName")
    @Config(name = "{database}/datasourceadmin")
    private String adminDataSourceClassic;

    @Config(name = "{database}/admin/datasource")
    private String adminDataSource;

    @Config(name = "{database}/admin/userName")
    private String adminUserName;

    @Config(name = "{database}/admin/password")
    private String adminPassword;

    @Property(name = "pyDBAdminUser")
    @Config(name = "{database}/adminUserName")
    private String adminUserNameClassic;

    @Property(name = "pyDBAdminPassword")
    @Config(name = "{database}/adminPassword")
    private String adminPasswordClassic;
    
    @Config(name = "{database}/admin/connectionPoolSize")
    private int adminConnectionPoolSize;

    @Config(name = "{database}/maintenance/userName")
    private String maintenanceUserName;

    @Config(name = "{database}/maintenance/password")
    private String maintenancePassword;

    @Config(name = "{database}/maintenance/datasource")
    private String maintenanceDataSource;

    @Config(name = "{database}/maintenance/connectionPoolSize")
    private int maintenanceConnectionPoolSize;

    /**
     * The db2zos values are kept as strings and returned unchanged by their getters. The short
     * suffixes in the config names are used as they stand.
     */
    @Config(name = "{database}/db2zos/dbname")
    private String db2zosDbName;

    @Config(name = "{database}/db2zos/blbbfp")
    private String db2zosLobBufferPool;

    @Config(name = "{database}/db2zos/blbstg")
    private String db2zosLobStorageGroup;

    @Config(name = "{database}/db2zos/blblck")
    private String db2zosLobLockSize;

    @Config(name = "{database}/db2zos/blblcm")
    private String db2zosLobLockMax;

    @Config(name = "{database}/db2zos/blblog")
    private String db2zosLobLogging;

    @Config(name = "{database}/db2zos/blbpri")
    private String db2zosLobPrimaryAllocation;

    @Config(name = "{database}/db2zos/blbsec")
    private String db2zosLobSecondaryAllocation;

    @Config(name = "{database}/db2zos/idxbp")
    private String db2zosIndexBufferPool;

    @Config(name = "{database}/db2zos/idxpri")
    private String db2zosIndexPrimaryAllocation;

    @Config(name = "{database}/db2zos/idxsec")
    private String db2zosIndexSecondaryAllocation;

    @Config(name = "{database}/db2zos/idxstg")
    private String db2zosIndexStorageGroup;

    @Config(name = "{database}/db2zos/tsplck")
    private String db2zosTSLockSize;

    @Config(name = "{database}/db2zos/tsplcm")
    private String db2zosTSLockMax;

    @Config(name = "{database}/db2zos/tsppri")
    private String db2zosTSPrimaryAllocation;

    @Config(name = "{database}/db2zos/tspsec")
    private String db2zosTSSecondaryAllocation;

    @Config(name = "{database}/db2zos/tspstg")
    private String db2zosTSStorageGroup;

    @Config(name = "{database}/db2zos/ts32bp")
    private String db2zosTSBufferPool;

    @Config(name = "{database}/db2zos/ccsid")
    private String db2zosEncoding;

    @Config(name = "{database}/db2zos/dbownr")
    private String db2zosDbOwner;

    @Config(name = "{database}/db2zos/dbuser")
    private String db2zosDbUser;

    @Config(name = "{database}/db2zos/wlmudf")
    private String db2zosJavaWLM;

    @Config(name = "{database}/db2LobPaging")
    private String db2LobPaging;

    /**
     * Stored as a string rather than an int, so any numeric parsing, and its failure, falls to
     * whoever reads getBatchSize.
     */
    @Config(name = "{database}/batchSize")
    private String batchSize;

    @Property(name = "pyMaximumConnectionTimeout")
    @Config(name = "{database}/maxConnectionsTimeout")
    private int connectionTimeout;
    
    @Config(name = "{database}/postgres/autoexplain")
    private String postgresAutoExplain;

    /**
     * Only a class name string; nothing here loads or checks it.
     */
    @Property(name = "pyProxyClass")
    @Config(name = "{database}/proxyClassName")
    private String proxyClass;

    /**
     * Assigns nothing, so every String field starts null and every int field starts at 0. Nothing
     * in this class calls this constructor.
     */
    @SuppressWarnings("unused")
    public JdbcConfigurationDescriptor() {
        super();
    }

    /**
     * Copies each Builder field one for one and adds no validation of its own. The Builder's
     * setters are the only place where combinations are checked. Because the values are copied,
     * later setter calls on the same Builder leave this instance unchanged. The constructor is
     * public, so passing a Builder here directly gives the same result as build().
     */
    public JdbcConfigurationDescriptor(Builder builder) {

        // database is final in the Builder, so it is always the name given to builder(). That name
        // may be null, since builder() does not check it.
        this.database = builder.database;
        this.connectMethod = builder.connectMethod;
        this.dataSource = builder.dataSource;
        this.url = builder.url;
        this.userName = builder.userName;
        this.password = builder.password;
        this.leakDetectionThreshold = builder.leakDetectionThreshold;
        this.defaultSchema = builder.defaultSchema;
        this.connectionPoolSize = builder.connectionPoolSize;
        this.useQuotedColumnNames = builder.useQuotedColumnNames;
        this.exceptionsToIgnore = builder.exceptionsToIgnore;
        this.readOnlyDataSource = builder.readOnlyDataSource;
        this.readOnlyUserName = builder.readOnlyUserName;
        this.readOnlyPassword = builder.readOnlyPassword;
        this.readOnlyConnectionPoolSize = builder.readOnlyConnectionPoolSize;
        this.adminDataSource = builder.adminDataSource;
        this.adminUserName = builder.adminUserName;
        this.adminPassword = builder.adminPassword;
        this.adminConnectionPoolSize = builder.adminConnectionPoolSize;
        this.maintenanceConnectionPoolSize = builder.maintenanceConnectionPoolSize;
        this.maintenanceDataSource = builder.maintenanceDataSource;
        this.maintenanceUserName = builder.maintenanceUserName;
        this.maintenancePassword = builder.maintenancePassword;
        this.propertiesFile = builder.propertiesFile;
        this.defaultReportingDataBase = builder.defaultReportingDataBase;
        this.readOnlyDataSourceClassic = builder.readOnlyDataSourceClassic;
        this.readOnlyUserNameClassic = builder.readOnlyUserNameClassic;
        this.readOnlyPasswordClassic = builder.readOnlyPasswordClassic;
        this.adminDataSourceClassic = builder.adminDataSourceClassic;
        this.adminUserNameClassic = builder.adminUserNameClassic;
        this.adminPasswordClassic = builder.adminPasswordClassic;

        // The DB2 for z/OS settings are copied exactly like the other fields, with no check that
        // they belong together.
        this.db2zosDbName = builder.db2zosDbName;
        this.db2zosLobBufferPool = builder.db2zosLobBufferPool;
        this.db2zosLobStorageGroup = builder.db2zosLobStorageGroup;
        this.db2zosLobLockSize = builder.db2zosLobLockSize;
        this.db2zosLobLockMax = builder.db2zosLobLockMax;
        this.db2zosLobLogging = builder.db2zosLobLogging;
        this.db2zosLobPrimaryAllocation = builder.db2zosLobPrimaryAllocation;
        this.db2zosLobSecondaryAllocation = builder.db2zosLobSecondaryAllocation;
        this.db2zosIndexBufferPool = builder.db2zosIndexBufferPool;
        this.db2zosIndexPrimaryAllocation = builder.db2zosIndexPrimaryAllocation;
        this.db2zosIndexSecondaryAllocation = builder.db2zosIndexSecondaryAllocation;
        this.db2zosIndexStorageGroup = builder.db2zosIndexStorageGroup;
        this.db2zosTSLockSize = builder.db2zosTSLockSize;
        this.db2zosTSLockMax = builder.db2zosTSLockMax;
        this.db2zosTSPrimaryAllocation = builder.db2zosTSPrimaryAllocation;
        this.db2zosTSSecondaryAllocation = builder.db2zosTSSecondaryAllocation;
        this.db2zosTSStorageGroup = builder.db2zosTSStorageGroup;
        this.db2zosTSBufferPool = builder.db2zosTSBufferPool;
        this.db2zosEncoding = builder.db2zosEncoding;
        this.db2zosDbOwner = builder.db2zosDbOwner;
        this.db2zosDbUser = builder.db2zosDbUser;
        this.db2zosJavaWLM = builder.db2zosJavaWLM;
        this.postgresAutoExplain = builder.postgresAutoExplain;
        this.customInfoDataPage = builder.customInfoDataPage;
        this.skipUnmappedColumns = builder.skipUnmappedColumns;
        this.useMerge = builder.useMerge;
        this.openUsingUDF = builder.openUsingUDF;
        this.db2LobPaging = builder.db2LobPaging;
        this.batchSize = builder.batchSize;
        this.connectionTimeout = builder.connectionTimeout;
        this.proxyClass = builder.proxyClass;

    }

    /**
     * Besides toString, this is the only member marked as an override of
     * DataSourceConfigurationDescriptor.
     */
    @Override
    public String getDatabase() {
        return database;
    }

    public String getConnectMethod() {
        return connectMethod;
    }

    public String getDataSource() {
        return dataSource;
    }

    public String getUrl() {
        return url;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Returns 0 when the threshold was never set.
     */
    public int getleakDetectionThreshold() {
        return leakDetectionThreshold;
    }

    /**
     * Returns 0 when the Builder never set a size, including every case built with a main data
     * source.
     */
    public int getConnectionPoolSize() {
        return connectionPoolSize;
    }

    public String getUseQuotedColumnNames() {
        return useQuotedColumnNames;
    }

    public String getExceptionsToIgnore() {
        return exceptionsToIgnore;
    }

    /**
     * Returns only the nested readonly/datasource value and never falls back to
     * getReadOnlyDataSourceClassic. Callers that accept either form must check both.
     */
    public String getReadOnlyDataSource() {
        return readOnlyDataSource;
    }
    
    public String getReadOnlyDataSourceClassic() {
        return readOnlyDataSourceClassic;
    }

    public String getReadOnlyUserName() {
        return readOnlyUserName;
    }

    public String getReadOnlyPassword() {
        return readOnlyPassword;
    }
    
    /**
     * Like the other Classic getters, returns only the flat-name value and never consults the
     * nested readOnlyUserName.
     */
    public String getReadOnlyUserNameClassic() {
        return readOnlyUserNameClassic;
    }

    public String getReadOnlyPasswordClassic() {
        return readOnlyPasswordClassic;
    }

    public int getReadOnlyConnectionPoolSize() {
        return readOnlyConnectionPoolSize;
    }
    
    /**
     * Returns only the flat-name admin data source, independent of getAdminDataSource.
     */
    public String getAdminDataSourceClassic() {
        return adminDataSourceClassic;
    }

    /**
     * Returns only the nested admin/datasource value, with no fallback to the Classic field.
     */
    public String getAdminDataSource() {
        return adminDataSource;
    }

    public String getAdminUserName() {
        return adminUserName;
    }

    public String getAdminPassword() {
        return adminPassword;
    }
    
    public String getAdminUserNameClassic() {
        return adminUserNameClassic;
    }

    public String getAdminPasswordClassic() {
        return adminPasswordClassic;
    }

    public int getAdminConnectionPoolSize() {
        return adminConnectionPoolSize;
    }

    /**
     * The maintenance getters have no Classic alternative, so a null here means nothing was set
     * for maintenance at all.
     */
    public String getMaintenanceDataSource() {
        return maintenanceDataSource;
    }

    public String getMaintenanceUserName() {
        return maintenanceUserName;
    }

    public String getMaintenancePassword() {
        return maintenancePassword;
    }

    public int getMaintenanceConnectionPoolSize() {
        return maintenanceConnectionPoolSize;
    }

    public String getCustomInfoDataPage() {
        return customInfoDataPage;
    }

    public String getUseMerge() {
        return useMerge;
    }

    /**
     * Boolean.parseBoolean yields true only for "true" in any letter case. A null field, "yes" or
     * "1" all give false. For example, "TRUE" returns true and "1" returns false.
     */
    public boolean getOpenUsingUDF() {
        return Boolean.parseBoolean(openUsingUDF);
    }

    /**
     * Unlike its siblings, this getter has no "get" prefix, but it parses the same way: an unset
     * field reads as false, so skipping is off unless the value is "true".
     */
    public boolean skipUnmappedColumns() {
        return Boolean.parseBoolean(skipUnmappedColumns);
    }

    /**
     * Same parsing as getOpenUsingUDF: false unless the stored string equals "true", ignoring
     * case.
     */
    public boolean getDb2LobPaging() {
        return Boolean.parseBoolean(db2LobPaging);
    }

    public String getPropertiesFileName() {
        return propertiesFile;
    }

    public String getDefaultReportingDataBase() {
        return defaultReportingDataBase;
    }

    /**
     * Lists only database, connectMethod, leakDetectionThreshold, connectionPoolSize, dataSource,
     * url, userName, password and db2zosDbName. The read-only, admin and maintenance credentials
     * are left out entirely.
     */
    @Override
    @SuppressWarnings("squid:S1192")
    public String toString() {
        // A null password prints as password='null' and any other value as eight asterisks. The
        // output shows whether a password is set, but not its value or its length.
        return "JdbcConfigurationObject{" +
                "database='" + database + '\'' +
                ", connectMethod=" + connectMethod +
                ", leakDetectionThreshold=" + leakDetectionThreshold +
                ", connectionPoolSize=" + connectionPoolSize +
                ", dataSource='" + dataSource + '\'' +
                ", url='" + url + '\'' +
                ", userName='" + userName + '\'' +
                ", password='" + (password == null ? null : "********") + '\'' +
                ", db2zosDbName='" + db2zosDbName + '\'' +
                '}';
    }

    public String getDefaultSchema() {
        return defaultSchema;
    }

    public String getDb2zosDbName() {
        return db2zosDbName;
    }

    public String getDb2zosLobBufferPool() {
        return db2zosLobBufferPool;
    }

    public String getDb2zosLobStorageGroup() {
        return db2zosLobStorageGroup;
    }

    public String getDb2zosLobLockSize() {
        return db2zosLobLockSize;
    }

    public String getDb2zosLobLockMax() {
        return db2zosLobLockMax;
    }

    public String getDb2zosLobLogging() {
        return db2zosLobLogging;
    }

    public String getDb2zosLobPrimaryAllocation() {
        return db2zosLobPrimaryAllocation;
    }

    public String getDb2zosLobSecondaryAllocation() {
        return db2zosLobSecondaryAllocation;
    }

    public String getDb2zosIndexBufferPool() {
        return db2zosIndexBufferPool;
    }

    public String getDb2zosIndexPrimaryAllocation() {
        return db2zosIndexPrimaryAllocation;
    }

    public String getDb2zosIndexSecondaryAllocation() {
        return db2zosIndexSecondaryAllocation;
    }

    public String getDb2zosIndexStorageGroup() {
        return db2zosIndexStorageGroup;
    }

    public String getDb2zosTSLockSize() {
        return db2zosTSLockSize;
    }

    public String getDb2zosTSLockMax() {
        return db2zosTSLockMax;
    }

    public String getDb2zosTSPrimaryAllocation() {
        return db2zosTSPrimaryAllocation;
    }

    public String getDb2zosTSSecondaryAllocation() {
        return db2zosTSSecondaryAllocation;
    }

    public String getDb2zosTSStorageGroup() {
        return db2zosTSStorageGroup;
    }

    public String getDb2zosTSBufferPool() {
        return db2zosTSBufferPool;
    }

    public String getDb2zosEncoding() {
        return db2zosEncoding;
    }

    public String getDb2zosDbOwner() {
        return db2zosDbOwner;
    }

    public String getDb2zosDbUser() {
        return db2zosDbUser;
    }

    public String getDb2zosJavaWLM() {
        return db2zosJavaWLM;
    }

    /**
     * Returns the postgresAutoExplain string exactly as stored.
     */
    public String getPostgreAutoExplain() {
        return postgresAutoExplain;
    }

    public String getBatchSize() {
        return batchSize;
    }

    /**
     * Returns 0 when no timeout was set.
     */
    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public String getProxyClass() {
        return proxyClass;
    }

    /**
     * The only way to obtain a Builder, because its constructor is private. The given name becomes
     * the Builder's single final field.
     */
    public static Builder builder(String databaseName) {
        return new Builder(databaseName);
    }

    /**
     * A mutable collector with no synchronization. Each setter returns this for chaining. Only
     * setDataSource, setUrl, setUserNameAndPassword and setConnectionPoolSize check earlier state,
     * and they check only what has been set so far.
     */
    @SuppressWarnings("squid:S2130")
    public static class Builder {
        /**
         * Copied into the descriptor like every other field, despite its position ahead of the
         * required parameter.
         */
        private String proxyClass;

        // required parameters
        private final String database;

        // optional parameters
        private String connectMethod;
        private String dataSource;
        private String url;
        private String userName;
        private String password;
        private int leakDetectionThreshold;
        private String defaultSchema;
        private int connectionPoolSize;
        private String useQuotedColumnNames;
        private String exceptionsToIgnore;
        private String propertiesFile;
        private String defaultReportingDataBase;
        private String db2zosDbName;
        private String db2zosLobBufferPool;
        private String db2zosLobStorageGroup;
        private String db2zosLobLockSize;
        private String db2zosLobLockMax;
        private String db2zosLobLogging;
        private String db2zosLobPrimaryAllocation;
        private String db2zosLobSecondaryAllocation;
        private String db2zosIndexBufferPool;
        private String db2zosIndexPrimaryAllocation;
        private String db2zosIndexSecondaryAllocation;
        private String db2zosIndexStorageGroup;
        private String db2zosTSLockSize;
        private String db2zosTSLockMax;
        private String db2zosTSPrimaryAllocation;
        private String db2zosTSSecondaryAllocation;
        private String db2zosTSStorageGroup;
        private String db2zosTSBufferPool;
        private String db2zosEncoding;
        private String db2zosDbOwner;
        private String db2zosDbUser;
        private String db2zosJavaWLM;
        private String postgresAutoExplain;
        private String adminDataSource;
        private String adminUserName;
        private String adminPassword;
        private int adminConnectionPoolSize;
        private String adminDataSourceClassic;
        private String adminUserNameClassic;
        private String adminPasswordClassic;
        private String readOnlyDataSource;
        private String readOnlyUserName;
        private String readOnlyPassword;
        private int readOnlyConnectionPoolSize;
        private String readOnlyDataSourceClassic;
        private String readOnlyUserNameClassic;
        private String readOnlyPasswordClassic;
        private int maintenanceConnectionPoolSize;
        private String maintenanceDataSource;
        private String maintenanceUserName;
        private String maintenancePassword;
        private String customInfoDataPage;
        private String skipUnmappedColumns;
        private String useMerge;
        private String openUsingUDF;
        private String db2LobPaging;
        private String batchSize;
        private int connectionTimeout;

        /**
         * Sets only the name; every other field starts null or 0 until its setter is called.
         */
        private Builder(String databaseName) {
            this.database = databaseName;
        }

        /**
         * Stored as given, with no check against the data source or the URL.
         */
        public Builder setConnectMethod(String connectMethod) {
            this.connectMethod = connectMethod;
            return this;
        }

        /*
         * We cannot have a data source AND a URL.  If you specify a data source that has a user name or password, it's an
         * exception.
         */
        public Builder setDataSource(String dataSource) {
            // This check sees only what has already been set. For example,
            // builder("db").setUrl("u").setDataSource("ds") throws here, while calling
            // setDataSource first moves the conflict into setUrl. This check does not consult
            // PRBootstrapDataSource.ignoreJNDI(), unlike setUrl. So when that returns true, a URL
            // may follow a data source but may not precede one.
            if (this.url != null) {
                throw new IllegalStateException("Cannot have both a data source and a URL");
            }
            // Either credential being non-null is enough to refuse. setUserNameAndPassword(null,
            // null) leaves both null and so does not block this call. The pool size is not checked
            // here, so a size set earlier survives.
            if (this.userName != null || this.password != null) {
                throw new IllegalStateException("Cannot have a data source with a user name or password");
            }
            // Passing null stores null, which leaves setUrl, setUserNameAndPassword and
            // setConnectionPoolSize unblocked afterwards.
            this.dataSource = dataSource;
            return this;
        }

        public Builder setUrl(String url) {
            // a URL may accompany a data source only when JNDI is ignored
            if (this.dataSource != null && ! PRBootstrapDataSource.ignoreJNDI()) {
                throw new IllegalStateException("Cannot have both a data source and a URL");
            }
            // Credentials are not checked here, so a URL and a user name/password may be combined
            // in either order. Storing null later leaves setDataSource unblocked.
            this.url = url;
            return this;
        }

        /**
         * Sets both values as a pair, so a later call replaces both and a null argument clears
         * that one. Refused once a main data source is set; allowed alongside a URL in any order.
         */
        public Builder setUserNameAndPassword(String userName, String password) {
            if (this.dataSource != null) {
                throw new IllegalStateException("Cannot have a data source with a user name or password");
            }
            this.userName = userName;
            this.password = password;
            return this;
        }

        public Builder setPropertiesFile(String propertiesFile) {
            this.propertiesFile = propertiesFile;
            return this;
        }

        public Builder setDefaultReportingDataBase(String defaultReportingDataBase) {
            this.defaultReportingDataBase = defaultReportingDataBase;
            return this;
        }

        public Builder setLeakDetectionThreshold(int leakDetectionThreshold) {
            this.leakDetectionThreshold = leakDetectionThreshold;
            return this;
        }

        public Builder setDefaultSchema(String defaultSchema) {
            this.defaultSchema = defaultSchema;
            return this;
        }

        public Builder setCustomInfoDataPage(String customInfoDataPage) {
            this.customInfoDataPage = customInfoDataPage;
            return this;
        }

        public Builder setOpenUsingUDF(String openUsingUDF) {
            this.openUsingUDF = openUsingUDF;
            return this;
        }

        public Builder setDb2LobPaging(String db2LobPaging) {
            this.db2LobPaging = db2LobPaging;
            return this;
        }

        public Builder setSkipUnmappedColumns(String skipUnmappedColumns) {
            this.skipUnmappedColumns = skipUnmappedColumns;
            return this;
        }

        public Builder setUseMerge(String useMerge) {
            this.useMerge = useMerge;
            return this;
        }

        /**
         * The check runs in one direction only. setConnectionPoolSize(10).setDataSource("ds")
         * builds with a size of 10, because setDataSource does not look at the size. The reverse
         * order throws here. Any int is accepted, including 0 and negatives.
         */
        public Builder setConnectionPoolSize(int connectionPoolSize) {
            if (this.dataSource != null) {
                throw new IllegalStateException("Cannot set the connection pool size when using a data source");
            }
            this.connectionPoolSize = connectionPoolSize;
            return this;
        }

        public Builder setUseQuotedColumnNames(String useQuotedColumnNames) {
            this.useQuotedColumnNames = useQuotedColumnNames;
            return this;
        }

        public Builder setExceptionsToIgnore(String exceptionsToIgnore) {
            this.exceptionsToIgnore = exceptionsToIgnore;
            return this;
        }

        /**
         * The admin, read-only and maintenance setters apply none of the main-connection rules. A
         * nested data source may be combined freely with its own user name, password and pool
         * size.
         */
        public Builder setAdminDataSource(String adminDataSource) {
            this.adminDataSource = adminDataSource;
            return this;
        }

        public Builder setAdminUserName(String adminUserName) {
            this.adminUserName = adminUserName;
            return this;
        }

        public Builder setAdminPassword(String adminPassword) {
            this.adminPassword = adminPassword;
            return this;
        }

        /**
         * Accepts any int without a range check; 0 is also what an unset size reads as.
         */
        public Builder setAdminConnectionPoolSize(int adminConnectionPoolSize) {
            this.adminConnectionPoolSize = adminConnectionPoolSize;
            return this;
        }

        /**
         * Sets only the Classic admin value; the nested admin fields keep whatever was set
         * separately.
         */
        public Builder setAdminDataSourceClassic(String adminDataSourceClassic) {
            this.adminDataSourceClassic = adminDataSourceClassic;
            return this;
        }

        public Builder setAdminUserNameClassic(String adminUserNameClassic) {
            this.adminUserNameClassic = adminUserNameClassic;
            return this;
        }

        public Builder setAdminPasswordClassic(String adminPasswordClassic) {
            this.adminPasswordClassic = adminPasswordClassic;
            return this;
        }

        public Builder setReadOnlyDataSource(String readOnlyDataSource) {
            this.readOnlyDataSource = readOnlyDataSource;
            return this;
        }

        public Builder setReadOnlyUserName(String readOnlyUserName) {
            this.readOnlyUserName = readOnlyUserName;
            return this;
        }

        public Builder setReadOnlyPassword(String readOnlyPassword) {
            this.readOnlyPassword = readOnlyPassword;
            return this;
        }

        public Builder setReadOnlyConnectionPoolSize(int readOnlyConnectionPoolSize) {
            this.readOnlyConnectionPoolSize = readOnlyConnectionPoolSize;
            return this;
        }

        /**
         * Sets only the Classic read-only value, independent of setReadOnlyDataSource.
         */
        public Builder setReadOnlyDataSourceClassic(String readOnlyDataSourceClassic) {
            this.readOnlyDataSourceClassic = readOnlyDataSourceClassic;
            return this;
        }

        public Builder setReadOnlyUserNameClassic(String readOnlyUserNameClassic) {
            this.readOnlyUserNameClassic = readOnlyUserNameClassic;
            return this;
        }

        public Builder setReadOnlyPasswordClassic(String readOnlyPasswordClassic) {
            this.readOnlyPasswordClassic = readOnlyPasswordClassic;
            return this;
        }

        /**
         * Accepts any int, like the other nested pool sizes.
         */
        public Builder setMaintenanceConnectionPoolSize(int maintenanceConnectionPoolSize) {
            this.maintenanceConnectionPoolSize = maintenanceConnectionPoolSize;
            return this;
        }

        public Builder setMaintenanceDataSource(String maintenanceDataSource) {
            this.maintenanceDataSource = maintenanceDataSource;
            return this;
        }

        /**
         * The parameter spelling differs from the field, but the value lands in
         * maintenanceUserName as usual.
         */
        public Builder setMaintenanceUserName(String maintenanceUsername) {
            this.maintenanceUserName = maintenanceUsername;
            return this;
        }

        public Builder setMaintenancePassword(String maintenancePassword) {
            this.maintenancePassword = maintenancePassword;
            return this;
        }

        /**
         * Stored without any numeric check; a non-numeric value is accepted here.
         */
        public Builder setBatchSize(String batchSize) {
            this.batchSize = batchSize;
            return this;
        }

        /**
         * Any int is accepted, and 0 is indistinguishable from not setting it.
         */
        public Builder setConnectionTimeout(int connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
            return this;
        }

        /**
         * This setter and the other db2zos setters below store their value as given, with no
         * validation or cross-field check.
         */
        public Builder setDb2zosDbName(String db2zosDbName) {
            this.db2zosDbName = db2zosDbName;
            return this;
        }

        public Builder setDb2zosLobBufferPool(String db2zosLobBufferPool) {
            this.db2zosLobBufferPool = db2zosLobBufferPool;
            return this;
        }

        public Builder setDb2zosLobStorageGroup(String db2zosLobStorageGroup) {
            this.db2zosLobStorageGroup = db2zosLobStorageGroup;
            return this;
        }

        public Builder setDb2zosLobLockSize(String db2zosLobLockSize) {
            this.db2zosLobLockSize = db2zosLobLockSize;
            return this;
        }

        public Builder setDb2zosLobLockMax(String db2zosLobLockMax) {
            this.db2zosLobLockMax = db2zosLobLockMax;
            return this;
        }

        public Builder setDb2zosLobLogging(String db2zosLobLogging) {
            this.db2zosLobLogging = db2zosLobLogging;
            return this;
        }

        public Builder setDb2zosLobPrimaryAllocation(String db2zosLobPrimaryAllocation) {
            this.db2zosLobPrimaryAllocation = db2zosLobPrimaryAllocation;
            return this;
        }

        public Builder setDb2zosLobSecondaryAllocation(String db2zosLobSecondaryAllocation) {
            this.db2zosLobSecondaryAllocation = db2zosLobSecondaryAllocation;
            return this;
        }

        public Builder setDb2zosIndexBufferPool(String db2zosIndexBufferPool) {
            this.db2zosIndexBufferPool = db2zosIndexBufferPool;
            return this;
        }

        public Builder setDb2zosIndexPrimaryAllocation(String db2zosIndexPrimaryAllocation) {
            this.db2zosIndexPrimaryAllocation = db2zosIndexPrimaryAllocation;
            return this;
        }

        public Builder setDb2zosIndexSecondaryAllocation(String db2zosIndexSecondaryAllocation) {
            this.db2zosIndexSecondaryAllocation = db2zosIndexSecondaryAllocation;
            return this;
        }

        public Builder setDb2zosIndexStorageGroup(String db2zosIndexStorageGroup) {
            this.db2zosIndexStorageGroup = db2zosIndexStorageGroup;
            return this;
        }

        public Builder setDb2zosTSLockSize(String db2zosTSLockSize) {
            this.db2zosTSLockSize = db2zosTSLockSize;
            return this;
        }

        public Builder setDb2zosTSLockMax(String db2zosTSLockMax) {
            this.db2zosTSLockMax = db2zosTSLockMax;
            return this;
        }

        public Builder setDb2zosTSPrimaryAllocation(String db2zosTSPrimaryAllocation) {
            this.db2zosTSPrimaryAllocation = db2zosTSPrimaryAllocation;
            return this;
        }

        public Builder setDb2zosTSSecondaryAllocation(String db2zosTSSecondaryAllocation) {
            this.db2zosTSSecondaryAllocation = db2zosTSSecondaryAllocation;
            return this;
        }

        public Builder setDb2zosTSStorageGroup(String db2zosTSStorageGroup) {
            this.db2zosTSStorageGroup = db2zosTSStorageGroup;
            return this;
        }

        public Builder setDb2zosTSBufferPool(String db2zosTSBufferPool) {
            this.db2zosTSBufferPool = db2zosTSBufferPool;
            return this;
        }

        public Builder setDb2zosEncoding(String db2zosEncoding) {
            this.db2zosEncoding = db2zosEncoding;
            return this;
        }

        public Builder setDb2zosDbOwner(String db2zosDbOwner) {
            this.db2zosDbOwner = db2zosDbOwner;
            return this;
        }

        public Builder setDb2zosDbUser(String db2zosDbUser) {
            this.db2zosDbUser = db2zosDbUser;
            return this;
        }

        public Builder setDb2zosJavaWLM(String db2zosJavaWLM) {
            this.db2zosJavaWLM = db2zosJavaWLM;
            return this;
        }

        /**
         * Stored as a raw string; no parsing happens in the Builder or in the descriptor.
         */
        public Builder setPostgresAutoExplain(String postgresAutoExplain) {
            this.postgresAutoExplain = postgresAutoExplain;
            return this;
        }

        /**
         * Stored as a name only, with no attempt to load the class.
         */
        public Builder setProxyClass(String proxyClass) {
            this.proxyClass = proxyClass;
            return this;
        }

        /**
         * Returns a new descriptor on each call while the Builder stays usable. Building, changing
         * one setter and building again yields two descriptors that differ only in that value.
         */
        public JdbcConfigurationDescriptor build() {
            return new JdbcConfigurationDescriptor(this);
        }
    }
}
