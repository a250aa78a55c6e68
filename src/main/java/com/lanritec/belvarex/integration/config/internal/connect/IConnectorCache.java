package com.lanritec.belvarex.integration.config.internal.connect;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Stores connectors by name; implementations decide eviction and scoping.
 */
public interface IConnectorCache<T extends Connector>
{
    final static String VERSION = ModuleVersion.register("$Id: IConnectorCache.java 162800 2015-11-11 19:19:05Z ChrisTaylor $");

    /**
     * Retrieve the connector associated to the given name from the cache.
     * 
     * @param aKey String
     * @return Connector or null.
     */
    T getConnector(String aKey);

    /**
     * Store the connector under the given name.
     * 
     * @param aKey The name to identify the connector to the store.
     * @param aCon the connector to store.
     */
    void storeConnector(String aKey, T aCon);

    /** Clear all connectors from this cache. */
    void clearCache();

    /**
     * Clear this specific connector from the cache and return it.
     * 
     * @param aKey String key of the connector to remove. If no connector exists in the cache, null will be returned.
     * @return The cached connector that was just removed;
     */
    T removeConnector(String aKey);

}
