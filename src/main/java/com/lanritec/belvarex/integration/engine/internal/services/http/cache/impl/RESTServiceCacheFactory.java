/*
 * Chooses a RESTServiceCache singleton by cache type, defaulting to the local in-process one.
 */
package com.lanritec.belvarex.integration.engine.internal.services.http.cache.impl;

import com.lanritec.belvarex.integration.engine.internal.services.http.cache.RESTServiceCache;

public class RESTServiceCacheFactory {
    
    public static enum CacheType {
        LOCAL,
        DISTRIBUTED;
    }
    
    private RESTServiceCacheFactory() {
    	throw new AssertionError();
    }
    
    public static RESTServiceCache getRESTServiceCache() {
    	return getRESTServiceCache(CacheType.LOCAL);
    }
    
    /**
     * Any value other than DISTRIBUTED, including null, yields the local cache.
     */
    public static RESTServiceCache getRESTServiceCache(CacheType type) {        
        RESTServiceCache restServiceCache;         
        if (type == CacheType.DISTRIBUTED) {             
            restServiceCache = DistributedRESTServiceCacheImpl.getInstance(); 
        } else { 
            restServiceCache = LocalRESTServiceCacheImpl.getInstance();
        }        
        return restServiceCache; 
    }
    
    /**
     * Matches the name case-insensitively after trimming, so " distributed " selects DISTRIBUTED
     * and any other text selects the local cache; a null type throws NullPointerException at trim.
     */
    public static RESTServiceCache getRESTServiceCache(String type){
        
        RESTServiceCache restServiceCache ;
        
        if (CacheType.DISTRIBUTED.name().equalsIgnoreCase(type.trim())){
            restServiceCache = DistributedRESTServiceCacheImpl.getInstance();
        }else {
            restServiceCache = LocalRESTServiceCacheImpl.getInstance();
        }
        return restServiceCache;
                    
    }

}
