/*
 * Builds one database configuration from a clipboard page that defines that database, then passes
 * the filled builder to a new DatabaseConfigurationImpl. build() runs buildFromDataAdminDbName,
 * which requires pyRWDatabase and keeps both the name as entered and a lowercase lookup name. It
 * then reads merge, batch size, connect method and the NoSQL fields, and branches on the connect
 * method: "PreferenceEntry" takes the remaining values from the preference settings, while any
 * other method reads them from the page in setValuesFromDBName. The inherited mBuilder* fields are
 * the shared state, and the order of steps matters because every later preference read uses
 * mBuilderDbName, which the branch for the special-cased name can redirect.
 */
package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.BadDatabaseDefinitionException;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 *
 * Builds a configuration using an instance of a database rule and pulling over any of the data from the PrConfig file that the
 * instance didn't have data for.
 * 
 */
final class DatabaseConfigurationBuilderFromDbNameInstance extends DatabaseConfigurationBuilder
{
    /**
     * Version declaration to compile the class with.
     */
    private final static String VERSION = ModuleVersion.register("$Id$");

    /**
     * Name from pyRWDatabase with its case intact; null until build runs, and read only when the
     * custom info data page is looked up through JNDI.
     */
    private String mOriginalDbName;

    /**
     * Inner instance of the builder
     *
     * @param aDefPage - Page defining the Database Configuration
     */
    DatabaseConfigurationBuilderFromDbNameInstance(ClipboardPage aDefPage)
    {
        // Only stores the page; nothing is read until build(), so a page without a database name
        // fails at build time rather than here.
        mBuilderDefPage = aDefPage;
    }

    /**
     * For the handoff, just build and return the instance.
     *
     * @return The Database Configuration
     * @throws BadDatabaseDefinitionException
     */
    @Override
    DatabaseConfigurationImpl build() throws BadDatabaseDefinitionException
    {
        // Fills the builder's fields first so that the configuration constructed next is given a
        // populated builder.
        buildFromDataAdminDbName();
        return new DatabaseConfigurationImpl(this);
    }

    /**
     * Builds the configuration from the database definition page.
     *
     * @throws BadDatabaseDefinitionException
     *
     */
    private void buildFromDataAdminDbName() throws BadDatabaseDefinitionException
    {
        // A null result means the page has no pyRWDatabase at all; that case is rejected just
        // below.
        ClipboardProperty bDbNameProperty = mBuilderDefPage.getIfPresent("pyRWDatabase");

        if (bDbNameProperty == null)
        {
            DatabaseConfigurationImpl.oLog.warn(("Encountered a database definition with no database name!"));
            // An empty database name is passed because no name could be read from the page.
            throw new BadDatabaseDefinitionException("", "The Database definition does not contain a database name", "Problem getting connection information for a database", 20);
        }

        // Set the original DB name to the real DB name (with case intact). Set the
        // DB name to the "matchable" type used throughout the DatabaseInfo class;
        // the "matchable" type is a case-insensitive form of the DB name
        mOriginalDbName = bDbNameProperty.getStringValue();
        // Example: "MyDB" keeps mOriginalDbName as "MyDB" and sets the lookup name to "mydb".
        mBuilderDbName = bDbNameProperty.getStringValue().toLowerCase();

        // Merge is read with the page's own lowercase name, before the possible redirect below
        // changes mBuilderDbName.
        mBuilderMerge = DataStoreConfigurationUtils.getMergeFromPreferences(settings, mBuilderDbName);
        mBuilderBatchSize = getBatchSize();
        // A missing pyConnectMethod leaves the method null; that fails every string comparison
        // below and ends in the "Invalid definition type" exception from setValuesFromDBName.
        mBuilderConnectMethodProperty = mBuilderDefPage.getIfPresent("pyConnectMethod");
        mBuilderConnectMethod = mBuilderConnectMethodProperty == null ? null : mBuilderConnectMethodProperty.getStringValue();

        // Work around the case that the requested db is PegaDATA and we didn't find any dbname info
        // "PegaDATA" directly. In that case, we should search for the BelvaRex db name instead. (Yes, this is a hack.)

        if (("PreferenceEntry".equals(mBuilderConnectMethod))
                && StringUtils.isBlank(DataStoreConfigurationUtils.getUserNameFromPreferences(settings, mBuilderDbName))
                && StringUtils.isBlank(DataStoreConfigurationUtils.getURLFromPreferences(settings, mBuilderDbName))
                && StringUtils.isBlank(DataStoreConfigurationUtils.getDataSourceNameFromPreferences(settings, mBuilderDbName)) && mBuilderDbName.equalsIgnoreCase("PegaDATA"))
        {
            // We'll *only* check for a few values in the prconfig. If one is found, we'll use all the
            // values in prconfig.

            mBuilderName = mBuilderDbName;
            // Only the lookup name is redirected; mBuilderName keeps "pegadata", so the
            // configuration still identifies as PegaDATA while every later preference read uses
            // the BelvaRex entries.
            mBuilderDbName = "belvarex";
            DatabaseConfigurationImpl.oLog.infoForced("PegaDATA is undefined in preferences file, using BelvaRex settings for PegaDATA.");
        }
        else
        {
            // Apart from the special case, the reported name and the lookup name are the same
            // lowercase string.
            mBuilderName = mBuilderDbName;
        }

        // The timeout is kept as text; an empty value becomes null, so an absent property and a
        // blank one are treated alike.
        ClipboardProperty bNoSqlConnectTimeout = mBuilderDefPage.getIfPresent("pyConnectTimeout");
        if (bNoSqlConnectTimeout != null)
        {
            mBuilderNoSqlConnectTimeout = bNoSqlConnectTimeout.getStringValue();
            if (mBuilderNoSqlConnectTimeout.isEmpty())
            {
                mBuilderNoSqlConnectTimeout = null;
            }
        }
        else
        {
            mBuilderNoSqlConnectTimeout = null;
        }

        // Unlike the timeout, an empty bucket password stays an empty string rather than null.
        ClipboardProperty bNoSqlBucketPassword = mBuilderDefPage.getIfPresent("pyBucketPassword");
        if (bNoSqlBucketPassword != null)
        {
            mBuilderNoSqlBucketPassword = bNoSqlBucketPassword.getStringValue();
        }
        else
        {
            mBuilderNoSqlBucketPassword = null;
        }

        // The Cassandra identity reads pyKeySpace from the page again instead of using this field.
        ClipboardProperty bNoSqlKeySpace = mBuilderDefPage.getIfPresent("pyKeySpace");
        if (bNoSqlKeySpace != null)
        {
            mBuilderNoSqlKeySpace = bNoSqlKeySpace.getStringValue();
        }
        else
        {
            mBuilderNoSqlKeySpace = null;
        }

        // The redirect above applies only in this branch, since it also requires
        // "PreferenceEntry"; the preference values are then read under the fallback name.
        if ("PreferenceEntry".equals(mBuilderConnectMethod))
        {
            setValuesFromPreferences();
        }
        else
        {
            setValuesFromDBName();
        }

        // Runs after either branch, with mBuilderDbName possibly redirected.
        setDbNameConfigProperties();
    }

    /**
     * Attempts to pick up settings from the Database Configuration page.
     *
     * @throws BadDatabaseDefinitionException
     */
    private void setValuesFromDBName() throws BadDatabaseDefinitionException
    {
        mBuilderUDFConfig = mBuilderDefPage.getBoolean("pyUDFConfig");

        // Both the original-case name and the lowercase name are passed because the JNDI lookup
        // uses the former while the other lookups use the latter.
        mBuilderCustomInfoDataPage = getCustomInfoDataPageDynamic(mOriginalDbName, mBuilderDbName);

        mBuilderSkipUnmappedColumns = getSkipUnmappedColumnsDB(mBuilderDbName);
        // A count of 0 stands for "no limit", as the check and error message below show.
        int nMinConnectionCount = 0;
        ClipboardProperty propMinConnectionCount = mBuilderDefPage.getIfPresent("pyMinimumConnectionCount");
        if (propMinConnectionCount != null)
        {
            String sValue = propMinConnectionCount.getStringValue();
            nMinConnectionCount = DataStoreConfigurationUtils.checkMinConnectionCount(mBuilderDbName, sValue);
        }
        int nMaxConnectionCount = 0;
        ClipboardProperty propMaxConnectionCount = mBuilderDefPage.getIfPresent("pyMaximumConnectionCount");
        if (propMaxConnectionCount != null)
        {
            String sValue = propMaxConnectionCount.getStringValue();
            nMaxConnectionCount = DataStoreConfigurationUtils.checkMaxConnectionCount(mBuilderDbName, sValue);
        }
        // Example: minimum 5 and maximum 3 logs an error and clears the maximum to 0 while the
        // minimum stays 5; minimum 5 and maximum 0 skips this check.
        if (nMinConnectionCount > nMaxConnectionCount && nMaxConnectionCount != 0)
        {
            DatabaseConfigurationImpl.oLog.error("Invalid Minimum/Maximum settings for " + mBuilderName + ", allowing unlimited connections.");
            nMaxConnectionCount = 0;
        }
        mBuilderMinConnectionCount = nMinConnectionCount;
        mBuilderMaxConnectionCount = nMaxConnectionCount;
        // Used when the page has no pyMaximumConnectionTimeout.
        int nMaxConnectionTimeout = 10;
        ClipboardProperty propMaxConnectionTimeout = mBuilderDefPage.getIfPresent("pyMaximumConnectionTimeout");
        if (propMaxConnectionTimeout != null)
        {
            String sValue = propMaxConnectionTimeout.getStringValue();
            nMaxConnectionTimeout = DataStoreConfigurationUtils.checkMaxConnectionTimeout(mBuilderDbName, sValue);
        }
        mBuilderMaxConnectionTimeout = nMaxConnectionTimeout;
        // Now work out the reserved connection count. The default value
        // is 1 when a maximum connection count is set
        int nReservedConnectionCount = 0;
        // Example: a maximum of 20 with no pyReservedConnectionCount gives 1 reserved; a maximum
        // of 0 gives 0 reserved whatever the page says.
        if (mBuilderMaxConnectionCount != 0)
        {
            nReservedConnectionCount = 1;
            ClipboardProperty propReservedConnectionCount = mBuilderDefPage.getIfPresent("pyReservedConnectionCount");
            if (propReservedConnectionCount != null)
            {
                String sValue = propReservedConnectionCount.getStringValue();
                nReservedConnectionCount = DataStoreConfigurationUtils.checkReservedConnectionCount(mBuilderDbName, sValue);
            }
        }
        mBuilderReservedConnectionCount = nReservedConnectionCount;
        // Get any pre/post commit SQL statements
        String preSQL = null;
        String postSQL = null;
        // pySQL is read as a property with PreCommit and PostCommit entries; empty values are
        // mapped to null below, so later code sees either null or a non-empty statement.
        ClipboardProperty sqlProperty = mBuilderDefPage.getIfPresent("pySQL");
        if (sqlProperty != null)
        {
            preSQL = sqlProperty.getStringValue("PreCommit");
            postSQL = sqlProperty.getStringValue("PostCommit");
        }
        if (preSQL == null || preSQL.length() == 0)
        {
            mBuilderPreCommitSQL = null;
        }
        else
        {
            mBuilderPreCommitSQL = preSQL;
        }
        if (postSQL == null || postSQL.length() == 0)
        {
            mBuilderPostCommitSQL = null;
        }
        else
        {
            mBuilderPostCommitSQL = postSQL;
        }
        ClipboardProperty propJDBCProps = mBuilderDefPage.getIfPresent("pyConnectionProperties");
        if (propJDBCProps != null)
        {
            Properties propJDBC = new Properties();
            try
            {
                // The text is parsed in properties-file format, one key=value per line; for
                // example "ssl=true" yields the property ssl with value "true".
                propJDBC.load(new ByteArrayInputStream(propJDBCProps.getStringValue().getBytes()));
                mBuilderJDBCProperties = propJDBC;
            }
            catch (IOException ioEx)
            {
                // The IOException is wrapped with the builder name so the failure is tied to this
                // database definition.
                throw new BadDatabaseDefinitionException(mBuilderName, "Unable to use JDBC properties: " + ioEx.getMessage());
            }
        }
        else
        {
            mBuilderJDBCProperties = null;
        }

        // A blank user name becomes null; the admin and read-only user names below are stored as
        // read, so an empty one stays empty.
        mBuilderUserName = mBuilderDefPage.getString("pyDBUser").isEmpty() ? null : mBuilderDefPage.getString("pyDBUser");

        // Decrypt password if it is encrypted
        mBuilderPassword = DataStoreConfigurationUtils.retrieveEncryptedPassword(mBuilderDbName, mBuilderDefPage.getString("pyDBPassword"));
        mBuilderAdminUserName = mBuilderDefPage.getString("pyDBAdminUser");

        // Decrypt password if it is encrypted
        mBuilderAdminPassword = DataStoreConfigurationUtils.retrieveEncryptedPassword(mBuilderDbName, mBuilderDefPage.getString("pyDBAdminPassword"));

        mBuilderReadOnlyUserName = mBuilderDefPage.getString("pyDBReadOnlyUser");

        // Decrypt password if it is encrypted
        mBuilderReadOnlyPassword = DataStoreConfigurationUtils.retrieveEncryptedPassword(mBuilderDbName, mBuilderDefPage.getString("pyDBReadOnlyPassword"));
        mBuilderProxyClassName = mBuilderDefPage.getString("pyProxyClass");
        // The default schema comes from the preferences even in this page-based branch, keyed by
        // the lookup name.
        mBuilderDefaultSchemaFromSettings = DataStoreConfigurationUtils.getDefaultSchemaFromPreferences(settings, mBuilderDbName);
        // get the max retries specified for the database
        requestedRetryAttempts = RetryPolicy.maxRetriesForDb(mBuilderDbName);

        // All fields above are set before this dispatch, so an unknown or null method still throws
        // only after they have been filled.
        if ("URL".equals(mBuilderConnectMethod))
        {
            setDatasourceIdentitiesFromURL();
        }
        else
        {
            if ("DataSource".equals(mBuilderConnectMethod))
            {
                setDatasourceIdentitiesFromDatasource();
            }
            else
            {
                if ("CouchbaseNoSQL".equals(mBuilderConnectMethod))
                {
                    setDatasourceIdentifiesFromNoSql(DataStoreType.COUCHBASE_VIA_URL);
                }
                else
                {
                    if ("CassandraNoSQL".equals(mBuilderConnectMethod))
                    {
                        setDatasourceIdentifiesFromNoSql(DataStoreType.CASSANDRA_VIA_URL);
                    }
                    else
                    {
                        throw new BadDatabaseDefinitionException(mBuilderName, "Invalid definition type.");
                    }
                }
            }
        }
    }

    /**
     * Sets the mechanism first, because the identity constructors below are given the field; a
     * type other than the two handled leaves the identity unchanged, though only those two are
     * passed here.
     */
    private void setDatasourceIdentifiesFromNoSql(DataStoreType aBuilderConnectionMechanism) throws BadDatabaseDefinitionException
    {
        mBuilderConnectionMechanism = aBuilderConnectionMechanism;
        if (DataStoreType.COUCHBASE_VIA_URL.equals(aBuilderConnectionMechanism))
        {
            // A Couchbase identity is made from the host information property and the bucket name.
            mBuilderDataSourceIdentity = new DataSourceIdentity(mBuilderConnectionMechanism, mBuilderDefPage.getProperty("pyHostInformation"), mBuilderDefPage.getString("pyBucketName"));
        }
        else
        {
            if (DataStoreType.CASSANDRA_VIA_URL.equals(aBuilderConnectionMechanism))
            {
                // A Cassandra identity also needs the keyspace and the admin user from the page.
                mBuilderDataSourceIdentity = new DataSourceIdentity(mBuilderConnectionMechanism, mBuilderDefPage.getProperty("pyHostInformation"), mBuilderDefPage.getString("pyKeySpace"), mBuilderDefPage.getString("pyDBAdminUser"));
            }
        }
    }

    /**
     * The parameter shadows the field of the same name, and the caller passes that field. Lookup
     * order is the dynamic system setting, then JNDI, then the engine settings, stopping at the
     * first non-blank result; standard databases return null without any lookup.
     */
    private String getCustomInfoDataPageDynamic(String originalDBName, String mBuilderDbName)
    {
        String dataPage = null;

        if (!isStandardDB())
        {
            // Example: for "MyDB" this setting is "database/databases/mydb/customInfoDataPage",
            // while the JNDI lookup also receives "database/databases/MyDB/customInfoDataPage".
            String setting = prepareCustomInfoDataPageConfiguration(mBuilderDbName);
            dataPage = retrieveCustomInfoDataPageFromDASS(setting);

            if (StringUtils.isBlank(dataPage))
            {
                dataPage = retrieveCustomInfoDataPageFromJNDI(prepareCustomInfoDataPageConfiguration(originalDBName), setting);

                if (StringUtils.isBlank(dataPage))
                {
                    // The last fallback reads the same lowercase setting name from the engine
                    // settings; its result is returned even if blank.
                    dataPage = PREngineProvider.getExec().getSettings().getSetting(setting);
                }
            }
        }

        return dataPage;
    }

    private String prepareCustomInfoDataPageConfiguration(String dbName)
    {
        // The capacity of 256 only sizes the builder; exchangeForString turns the finished builder
        // into the returned string.
        StringBuilder settingName = StringBuilderFactory.acquire(256);
        settingName.append("database/databases/").append(dbName).append("/").append("customInfoDataPage");
        return StringBuilderFactory.exchangeForString(settingName);
    }

    private String retrieveCustomInfoDataPageFromDASS(String setting)
    {
        // Reads the setting as a dynamic system setting under the fixed scope given as the first
        // argument.
        return PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-Engine", setting);
    }

}
