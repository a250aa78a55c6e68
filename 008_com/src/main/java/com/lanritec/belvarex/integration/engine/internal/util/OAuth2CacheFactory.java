/*
 * Hands out cache singletons for OAuth 2.0 data. The private overload picks the data-page or
 * cluster implementation by a case-insensitive name. The public no-argument overload always passes
 * the cluster name, so no caller in this class reaches the data-page branch. getTokenKeyPairCache
 * returns the key-pair cache singleton.
 */
package com.lanritec.belvarex.integration.engine.internal.util;

import com.lanritec.belvarex.integration.engine.internal.security.keypair.TokenKeyPairCache;
import com.lanritec.belvarex.integration.engine.internal.security.keypair.TokenKeyPairCacheImpl;
import com.lanritec.belvarex.priv.ModuleVersion;

public class OAuth2CacheFactory
{
	private static final String VERSION = ModuleVersion.register("$Id: OAuth2CacheFactory.java 186439 2016-04-08 12:11:47Z DevUserB $");
	
    private static final String DATA_PAGE_IMPLEMENTATION = "DATA_PAGE";
    private static final String CLUSTER_IMPLEMENTATION = "CLUSTER";
    private static final String DEFAULT_IMPLEMENTATION = CLUSTER_IMPLEMENTATION;

    public static OAuth2Cache getOAuthCache()
    {
        return getOAuthCache(DEFAULT_IMPLEMENTATION);
    }
    
    public static TokenKeyPairCache getTokenKeyPairCache()
    {
        return TokenKeyPairCacheImpl.getInstance();
    }
    
    private static OAuth2Cache getOAuthCache(String implementationChoice)
    {    
        if (implementationChoice.equalsIgnoreCase(DATA_PAGE_IMPLEMENTATION))
        {
            return OAuth2DataPageCacheImpl.getInstance();
        }
        else if (implementationChoice.equalsIgnoreCase(CLUSTER_IMPLEMENTATION))
        {
            return OAuth2ClusterCacheImpl.getInstance();
        }
        else
        {
            return OAuth2ClusterCacheImpl.getInstance();
        }
    }
}
