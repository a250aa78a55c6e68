package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.BadDatabaseDefinitionException;

/**
 *
 * Builds a configuration for a database name using only the data from the PrConfig file.
 * 
 */
final class DatabaseConfigurationBuilderFromSettings extends DatabaseConfigurationBuilder
{
    /**
     * Version declaration to compile the class with.
     */
    private final static String VERSION = ModuleVersion.register("$Id$");

    /**
     * Inner instance of the builder
     *
     * @param aDbName - Name of the Database to configure
     */
    DatabaseConfigurationBuilderFromSettings(String aDbName)
    {
        // Lowercased to match the case-insensitive names used in settings lookups; the name is
        // never redirected here, so mBuilderName and mBuilderDbName stay equal.
        mBuilderName = aDbName.toLowerCase();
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
        buildFromPrconfigSettings();
        return new DatabaseConfigurationImpl(this);
    }

    /**
     * Attempts to pick up settings from the Prconfig File.
     *
     * @throws BadDatabaseDefinitionException
     */
    private void buildFromPrconfigSettings() throws BadDatabaseDefinitionException
    {
        mBuilderDbName = mBuilderName;

        mBuilderMerge = DataStoreConfigurationUtils.getMergeFromPreferences(settings, mBuilderDbName);
        mBuilderBatchSize = getBatchSize();
        // No rule page exists here, so every connection value comes from preferences, as if the
        // connect method were PreferenceEntry.
        mBuilderConnectMethod = "PreferenceEntry";
        setValuesFromPreferences();

        setDbNameConfigProperties();
    }

}
