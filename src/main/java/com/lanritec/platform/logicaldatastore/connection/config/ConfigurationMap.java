package com.lanritec.platform.logicaldatastore.connection.config;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.datastore.DataSourcePurpose;
import com.lanritec.platform.datastore.connection.config.AccessConfiguration;
import com.lanritec.platform.datastore.connection.config.DataSourceConfiguration;
import com.lanritec.platform.datastore.connection.config.DataSourceConfigurationDescriptor;
import com.lanritec.platform.datastore.connection.config.DataSourceIdentity;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Entry point for access to DataSourceConfiguration objects for each Data
 * Admin database definition.
 *
 * @deprecated - Please transition away from this API in favor of
 *             {@link com.lanritec.platform.connection.ConnectionPoolManager}
 *             {@link com.lanritec.platform.datastore.connection.config.DataSourceMap}
 */
@Deprecated
public interface ConfigurationMap
{
    /**
     * Initialize the configuration map with all database-related definitions.
     *
     * @param finder
     *            a facility to find rules of type Data-AdminDB-Name in the
     *            Rules Database
     */
    void initialize(DataAdminDbNameFinder finder);

    /**
     * BUSINESS METHOD.
     *
     * Register database definitions contained in the Set of ClipboardPages.
     * Maps are immutable because Data-AdminDB-Name rules are immutable (we only
     * think that we alter them.)
     *
     * @param pages
     *            the DataAdminDB pages to register
     */
    void initializeSetOfDbNames(Set<ClipboardPage> pages);

    /**
     * Register a DataAdminDB clipboard page that is not in the immutable set.
     * Unregisters and then registers an existing record. Returns an
     * {@code Optional} with the new information.
     *
     * @param page
     *            require full page
     * @return the new configuration
     */
    Optional<DataSourceConfigurationDescriptor> registerDbName(ClipboardPage page);

    /**
     * BUSINESS METHOD. Unregister a database definition.
     *
     * @param dbName
     *            logical name of the database
     */
    void unregisterDbName(String dbName);

    /**
     * BUSINESS METHOD. Report database identification information.
     * 
     * @param dbName
     *            logical name of the database
     * @param dsPurpose
     *            a DataSourcePurpose enumeration
     * @return the database identification information
     */
    DataSourceIdentity identityForDbName(String dbName, DataSourcePurpose dsPurpose);

    /**
     * BUSINESS METHOD. Report database configuration information.
     *
     * @param dbName
     *            logical name of the database
     * @param dsPurpose
     *            a DataSourcePurpose enumeration
     * @return the database configuration information
     */
    DataSourceConfiguration configForDbName(String dbName, DataSourcePurpose dsPurpose);

    /**
     * Returns the {@link AccessConfiguration} from DataAdminDB Rule for the
     * given logical name of the database.
     * 
     * @param dbName
     *            logical name of the database
     * @return returns the {@link AccessConfiguration} from DataAdminDB Rule
     */
    AccessConfiguration getAccessConfigurationForDbName(String dbName);

    /**
     * In support of MultiTenant. We are now performing an interrogation of all
     * known LDB Names in order to find a match on a particular URL. If we find
     * a match (of the primary or secondary URL values), we note the owning
     * DbName and pass it through the authentication mechanism for verification.
     *
     * @param dbName
     *            which is DIFFERENT from the LDB name we know!
     */
    String resolveDbNameForConnectionConfiguration(String dbName);

    /**
     * Discovery method. Discover whether {@code dbName} is known. We prime the
     * map in all cases so we are generally guaranteed to know a {@code dbName}
     * regardless of if it is truly defined or not.
     */
    boolean knowsDbName(String dbName);

    /**
     * Discovery method..
     */
    boolean knowsDbNameAndPurpose(String dbName, DataSourcePurpose dsPurpose);

    /**
     * Return a map of
     * ({@link String DataAdminDbName}, {@link DataSourcePurpose}) =>
     * {@link DataSourceConfigurationDescriptor} for all mapped keys and
     * configurations.
     *
     * @return map of {@link DataSourceConfigurationKey} =>
     *         {@link DataSourceConfiguration} key-value pairs
     */
    Map<DataSourceConfigurationKey, DataSourceConfiguration> configMap();

    /**
     * Return an {@code List<ConfigurationBean>} describing our current state.
     *
     * @return list of {@link ConfigurationInformationBean} beanified reports
     *         all mapped keys and configurations
     */
    List<ConfigurationInformationBean> getConfigurationInformation();

    /**
     * Use the {@code ConfigurationBootstrap} object to load the configuration
     * data for Pega Rules. This should only be needed when forcing application
     * of configuration on the Rules database.
     */
    void loadBelvaRexConfigurationForBootstrap();
}
