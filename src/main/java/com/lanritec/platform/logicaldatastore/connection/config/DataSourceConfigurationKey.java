package com.lanritec.platform.logicaldatastore.connection.config;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.DataSourcePurpose;

import java.util.Objects;

/**
 * A container class for a database name and {@link DataSourcePurpose}. Can be
 * used as the match-set in placing Connections into out object store.
 *
 */
public class DataSourceConfigurationKey
{
    /**
     * Registered with ModuleVersion when the class loads.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");


    private final String dbName;
    private final DataSourcePurpose dsPurpose;


    /**
     * Neither argument may be null, because equals and hashCode dereference both fields.
     */
    public DataSourceConfigurationKey(final String dbName, final DataSourcePurpose dsPurpose)
    {
        this.dbName = dbName;
        this.dsPurpose = dsPurpose;
    }


    public String getDataAdminDbName()
    {
        return dbName;
    }


    public DataSourcePurpose getDataSourcePurpose()
    {
        return dsPurpose;
    }


    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object objectToCompare)
    {
        boolean isEqual = false;

        if (objectToCompare instanceof DataSourceConfigurationKey)
        {
            DataSourceConfigurationKey keyToCompare = (DataSourceConfigurationKey) objectToCompare;
            // Database names compare case-insensitively, so "BelvaRex" and "belvarex" with the
            // same purpose are one key.
            isEqual = dbName.equalsIgnoreCase(keyToCompare.getDataAdminDbName())
                    && dsPurpose.equals(keyToCompare.dsPurpose);
        }

        return isEqual;
    }


    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // Lower-cases the name to match the case-insensitive equals, so keys that are equal hash
        // alike.
        return Objects.hash(dbName.toLowerCase(), dsPurpose);
    }
}
