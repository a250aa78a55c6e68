package com.lanritec.belvarex.install;

import com.lanritec.belvarex.util.deploy.JDBCUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Logger;

/**
 * A wrapper class around JDBC connectors functionality.
 * Should be used instead of directly using a JDBC connection, as this
 * wrapper only establishes the connection when required and then reuses it.
 */
public class ConnectionWrapper
{
    /**
     * SCCS tracking - this class: last update date, file number marker, and production version.
     */
    private static final String VERSION = "$Id: ConnectionWrapper.java 178204 2016-02-25 07:19:13Z AlexMorgan $";

    private static final String JDBC_KEY_PASSWORD = "password";

    private static final String JDBC_KEY_USER = "user";

    private static final String PROPERTY_CUSTOM_CONNECTION_PROPERTIES = ".connectionProperties";

    private static final String PROPERTY_JDBC_CLASS = ".jdbc.class";

    private static final String PROPERTY_URL = ".url";
    private static final String PROPERTY_PASSWORD = ".password";
    private static final String PROPERTY_USERNAME = ".username";

    private static Logger logger = Logger.getLogger(ConnectionWrapper.class.getSimpleName());

    /**
     * Log output class
     */
    private Loggable oLog = new Loggable(logger);

    /**
     * The location of the database configuration file.
     */
    private final String configFileLocation;

    /**
     * The database profile to load.
     */
    private final String profileName;

    /**
     * The canonical path of the database configuration file.
     */
    private String canonicalConfigFileLocation;

    /**
     * Buffer for connection configuration properties.
     */
    private final Properties config = new Properties();

    private final boolean autoCommit;

    /**
     * JDBC Connection information - class used.
     */
    private String driverClass;

    /**
     * JDBC Connection information - url used.
     */
    private String jdbcURL;

    /**
     * JDBC Connection information - user to connect as.
     */
    private String user;

    /**
     * JDBC connection Information - password of specified user.
     */
    private String password;

    private String dbType;

    /**
     * JDBC Connection information - custom properties used.
     */
    private String customProperties;

    /**
     * Database table schema to connect as
     */
    private String schema;

    private String rulesSchema;

    /**
     * The JDBC {@link Connection} managed by the wrapper.
     */
    private Connection conn;

    /**
     * Returns the data schema name.
     *
     * @return The configured schema name, or the default ("dbo" for MSSQL, otherwise the user name)
     * if none was configured.
     */
    private String getSchema()
    {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public void setRulesSchema(String rulesSchema) {
        this.rulesSchema = rulesSchema;
    }

    /**
     * @return whether this connection should run in autoCommit mode
     */
    public boolean isAutoCommit()
    {
        return autoCommit;
    }

    /**
     * Returns the custom connection properties used by this instance.
     *
     * @return DataStorage connection properties.
     */
    public String getCustomProperties()
    {
        return customProperties;
    }

    /**
     * Sets the custom connection properties used by this instance.
     *
     * @param connectionProperties DataStorage connection properties.
     */
    private void setCustomProperties(final String connectionProperties)
    {
        this.customProperties = connectionProperties;
    }

    /**
     * Returns the JDBC Class used by this instance.
     *
     * @return JDBC Class used by this instance.
     */
    public String getDriverClass()
    {
        return driverClass;
    }

    /**
     * Set the JDBC Class used by this instance.
     *
     * @param driverClass JDBC Class used by this instance.
     */
    public void setDriverClass(final String driverClass)
    {
        this.driverClass = driverClass;
    }

    /**
     * Returns the JDBC URL used by this instance.
     * @return JDBC URL used by this instance.
     */
    public String getJdbcURL()
    {
        return jdbcURL;
    }

    /**
     * Sets the JDBC URL used by this instance.
     * @param jdbcURL JDBC URL used by this instance.
     */
    private void setJdbcURL(final String jdbcURL)
    {
        this.jdbcURL = jdbcURL;
    }

    /**
     * Returns the JDBC username used by this instance.
     * @return JDBC username used by this instance.
     */
    public String getUser()
    {
        return user;
    }

    /**
     * @param user
     */
    private void setUser(final String user)
    {
        this.user = user;
    }

    /**
     * Returns the JDBC password used by this instance.
     * @return JDBC password used by this instance.
     */
    public String getPassword()
    {
        return password;
    }

    private void setPassword(final String password)
    {
        this.password = password;
    }

    /**
     * Returns the database type the profile is for.
     *
     * @return Database type.
     */
    public String getDbType()
    {
        return dbType;
    }

    /**
     * Sets the database type the profile is for.
     *
     * @param dbType database type.
     */
    private void setDbType(final String dbType)
    {
        this.dbType = dbType;
    }

    /**
     * @return the canonicalConfigFileLocation
     */
    private String getCanonicalConfigFileLocation()
    {
        return canonicalConfigFileLocation;
    }

    /**
     * @param canonicalConfigFileLocation the canonicalConfigFileLocation to set
     */
    private void setCanonicalConfigFileLocation(final String canonicalConfigFileLocation)
    {
        this.canonicalConfigFileLocation = canonicalConfigFileLocation;
    }

    /**
     * @return the configFileLocation
     */
    public String getConfigFileLocation()
    {
        return configFileLocation;
    }

    /**
     * @return the profileName
     */
    public String getProfileName()
    {
        return profileName;
    }

    /**
     * Create a ConnectionWrapper which use the database specified by the path, profile and handler.
     *
     * @param configFileLocation Configuration file location on disk, used to load database configuration/credentials for mapped profiles.
     * @param profileName Specified name of the data source profile in configuration to use.
     * @param handler Log handler. If not null is added to this class's logger.
     * @param autoCommit whether this connection should run in autoCommit mode
     */
    public ConnectionWrapper(final String configFileLocation, final String profileName, final Handler handler, boolean autoCommit)
    {
        super();

        this.configFileLocation = configFileLocation;
        this.profileName = profileName;
        this.autoCommit = autoCommit;

        if (handler != null)
        {
            addHandler(handler);
        }

        readAndValidateConfig();
    }

    /**
     * Add handler to current logger if it exists
     *
     * @param handler
     */
    private void addHandler(final Handler handler)
    {
        logger.addHandler(handler);
    }

    /**
     * Read and validate the database configuration file.
     */
    private void readAndValidateConfig()
    {
        // Verify configuration file is valid.
        if (getConfigFileLocation() == null)
        {
            throw new IllegalArgumentException("No configuration file specified.");
        }

        final File fileCheck = new File(getConfigFileLocation());
        if (!fileCheck.exists() || !fileCheck.isFile())
        {
            throw new IllegalArgumentException("Invalid coniguration file location: " + getConfigFileLocation());
        }

        try
        {
            setCanonicalConfigFileLocation(fileCheck.getCanonicalPath());
        }
        catch (final IOException ioEx)
        {
            throw new IllegalArgumentException("Unable to determine canonical path for: " + getConfigFileLocation(), ioEx);
        }

        // Verify profile name is valid
        if (getProfileName() == null)
        {
            throw new IllegalArgumentException("No profile name specified.");
        }

        // Everything after the first '.' becomes the database type, so "prod.oracle.v2" gives the
        // type "oracle.v2"; a name ending in '.' leaves an empty type, which the blank check below
        // rejects.
        final int nProfileNameSep = getProfileName().indexOf('.');
        if (nProfileNameSep == -1)
        {
            throw new IllegalArgumentException("Expected '.' in profile name to identify database type");
        }
        // The driver class key is built from this type alone, so every profile of one type shares
        // a single "<type>.jdbc.class" entry.
        setDbType(getProfileName().substring(nProfileNameSep + 1));

        if ("".equals(getDbType().trim()))
        {
            throw new IllegalArgumentException("Database Type must not be blank");
        }

        // Load Configuration
        FileInputStream fis = null;
        try
        {
            // This reads the canonical path found above, not the raw argument, so the file checked
            // for existence is the one that gets loaded.
            fis = new FileInputStream(getCanonicalConfigFileLocation());

            config.load(fis);
        }
        catch (final FileNotFoundException fnfEx)
        {
            throw new IllegalArgumentException("Unable to load file: " + getCanonicalConfigFileLocation(), fnfEx);
        }
        catch (final IOException ioEx)
        {
            throw new IllegalArgumentException("Error reading file: " + getCanonicalConfigFileLocation(), ioEx);
        }
        finally
        {
            if (fis != null)
            {
                try
                {
                    // A failure on close is printed and ignored, because the properties are
                    // already loaded by this point.
                    fis.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // Pull out JDBC details
        setDriverClass(config.getProperty(getDbType() + PROPERTY_JDBC_CLASS));
        // Only the driver class and the URL are required; username, password, connection
        // properties and schemas may be missing.
        if (getDriverClass() == null)
        {
            throw new IllegalArgumentException("JDBC Driver not specified in bootstrap configuration");
        }

        setJdbcURL(config.getProperty(getProfileName() + PROPERTY_URL));
        if (getJdbcURL() == null)
        {
            throw new IllegalArgumentException("Unable to load URL given property name: " + getProfileName() + PROPERTY_URL);
        }

        setUser(config.getProperty(getProfileName() + PROPERTY_USERNAME));
        setPassword(config.getProperty(getProfileName() + PROPERTY_PASSWORD));

        setCustomProperties(config.getProperty(getProfileName() + PROPERTY_CUSTOM_CONNECTION_PROPERTIES));

        // Without a username in the profile, the default schema is the user of the connection
        // properties, the user the connection is opened with.
        String defaultSchema = getUser();
        if (defaultSchema == null || defaultSchema.trim().length() == 0)
        {
            defaultSchema = new JDBCUtils().parsePropertiesString(getCustomProperties(), false).getProperty(JDBC_KEY_USER);
        }

        // This reads the schema key from the profileName field directly, so it gives the same
        // result as getProfileName().
        String schema = config.getProperty(profileName + ".schema");
        if (schema == null) {
            oLog.writeMessage("Database schema property " + profileName + ".schema not specified.");
            //get default database schema
            if (getDbType().equalsIgnoreCase("MSSQL")) {
                schema = "dbo";
            } else {
                schema = defaultSchema;
            }
            oLog.writeMessage("Using schema name " + schema);
        }

        // The rules schema uses the same defaults as the data schema, but each is worked out on
        // its own, so one can be set while the other falls back.
        String rulesSchema = config.getProperty(profileName + ".rulesSchema");
        if (rulesSchema == null) {
            oLog.writeMessage("Database schema property " + profileName + ".rulesSchema not specified.");
            //get default database schema
            if (getDbType().equalsIgnoreCase("MSSQL")) {
                rulesSchema = "dbo";
            } else {
                rulesSchema = defaultSchema;
            }
            oLog.writeMessage("Using rules schema name " + rulesSchema);
        }

        // The schemas are stored only after both defaults are resolved, so a half-read profile
        // never leaves one of them set.
        setSchema(schema);
        setRulesSchema(rulesSchema);


    }

    /**
     * Create and return the JDBC connection, and cache it for later calls.
     *
     * @return A {@link Connection} based on the specified profile, and file, with the specified handler attached.
     *
     * @throws SQLException If an exception occurs while creating the connection.
     */
    private synchronized Connection get() throws SQLException
    {
        // The connection is opened lazily on first use and then reused. Because the method is
        // synchronized, concurrent callers share one connection rather than each opening their
        // own.
        if (this.conn == null)
        {
            
            final JDBCUtils jdbcUtils = new JDBCUtils();
            final Properties jdbcProps = new Properties();
            // Custom properties go in first so that a non-blank username or password from the
            // profile overrides any "user" or "password" they hold.
            jdbcProps.putAll(jdbcUtils.parsePropertiesString(getCustomProperties(), true));

            final String userName = getUser();
            // A blank or whitespace-only username is skipped, which leaves any user value from the
            // custom properties in place.
            if (userName != null && userName.trim().length() > 0)
            {
                jdbcProps.put(JDBC_KEY_USER, userName);
            }
            // A missing user is only logged, not treated as an error; the driver decides whether
            // it can connect without one.
            if (!jdbcProps.containsKey(JDBC_KEY_USER))
            {
                oLog.writeMessage("Unable to load username given property name: " + getProfileName() + PROPERTY_USERNAME);
            }

            final String password = getPassword();
            if (password != null && password.trim().length() > 0)
            {
                jdbcProps.put(JDBC_KEY_PASSWORD, password);
            }
            if (!jdbcProps.containsKey(JDBC_KEY_PASSWORD))
            {
                oLog.writeMessage("Unable to load password given property name: " + getProfileName() + PROPERTY_PASSWORD);
            }

            // The password is left out of this log on purpose, while the user name and the raw
            // custom properties are written out.
            oLog.writeMessage("Attempting to load profile \"" + profileName + "\": ");
            oLog.writeMessage("\tType: " + getDbType());
            oLog.writeMessage("\tClass: " + getDriverClass());
            oLog.writeMessage("\tURL: " + getJdbcURL());
            oLog.writeMessage("\tUser: " + getUser());
            oLog.writeMessage("\tJDBC Properties: " + getCustomProperties());

            try
            {
                // Loading the driver class registers it with DriverManager. A class that cannot be
                // found is reported as a configuration error, not as a SQLException.
                Class.forName(getDriverClass());
            }
            catch (ClassNotFoundException cnfEx)
            {
                throw new IllegalArgumentException("Unable to load class: " + getDriverClass(), cnfEx);
            }

            this.conn = DriverManager.getConnection(getJdbcURL(), jdbcProps);

            // Auto-commit is only ever switched off. When it is true, the driver's default is kept
            // as it is.
            if(!autoCommit)
            {
                oLog.writeMessage("Autocommit set to false");
                this.conn.setAutoCommit(false);
            }
            else
            {
                oLog.writeMessage("Autocommit set to true");
            }
        }
        return this.conn;
    }

    /**
     * Create a Statement that can be used with the connection wrapped by this object
     *
     * @return A new <code>Statement</code> object
     * @throws SQLException If there is a problem creating the <code>Statement</code>
     */
    public Statement createStatement() throws SQLException
    {
        return get().createStatement();
    }

    /**
     * Forces a commit on the JDBC connection.
     *
     * @throws SQLException If a problem occurred committing.
     * @throws IllegalStateException If AutoCommit is enabled.
     */
    public void commit() throws SQLException
    {
        // Commit is refused in auto-commit mode. If no connection exists yet, get() opens one just
        // to commit.
        if (autoCommit)
        {
            throw new IllegalStateException("Cannot commit when AutoCommit is enabled");
        }

        get().commit();
    }

    /**
     * Forces a rollback on the JDBC connection.
     *
     * @throws SQLException If a problem occurred rolling back.
     * @throws IllegalStateException If AutoCommit is enabled.
     */
    public void rollback() throws SQLException
    {
        if (autoCommit)
        {
            throw new IllegalStateException("Cannot rollback when AutoCommit is enabled");
        }

        get().rollback();
    }

    /**
     * The closed flag is set even when no connection was ever opened. After close, get() can still
     * return the old closed connection, because conn is never cleared.
     */
    private boolean closed = false;

    /**
     * Ensures the connection has been closed.
     *
     * @throws SQLException If a problem occurs closing the connection
     */
    public void close() throws SQLException
    {
        // Repeated calls do nothing, so close() is safe to call from a finally block.
        if (closed) return;

        closed = true;
        if (this.conn != null)
        {
            conn.close();
        }
    }

    /**
     * Returns true if the connection has been explicitly closed. If unsure, call {@link #close()} to ensure
     * the connection's closed.
     *
     * @return <code>true</code> if the connection is closed
     */
    public boolean isClosed()
    {
        return closed;
    }

    public String getDataSchema()
    {
        return getSchema();
    }

    public String getRulesSchema()
    {
        return rulesSchema;
    }

    /**
     * Prepares an SQL call for use on the connection wrapped by this object.
     * @param sql The SQL statement to prepare.
     * @return A {@link CallableStatement}.
     * @throws SQLException If an error occurs when preparing the statement.
     */
    public CallableStatement prepareCall(final String sql) throws SQLException
    {
        return get().prepareCall(sql);
    }

    /**
     * Prepares an SQL call for use on the connection wrapped by this object.
     * @param sql The SQL statement to prepare.
     * @return A {@link PreparedStatement}.
     * @throws SQLException If an error occurs when preparing the statement.
     */
    public PreparedStatement prepareStatement(final String sql) throws SQLException
    {
        return get().prepareStatement(sql);
    }

}
