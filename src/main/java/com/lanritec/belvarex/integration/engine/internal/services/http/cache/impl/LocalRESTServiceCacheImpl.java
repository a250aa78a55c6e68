/*
 * Keeps URI-to-node entries in one process-wide ConcurrentHashMap, handed out as a lazily created
 * singleton.
 */
package com.lanritec.belvarex.integration.engine.internal.services.http.cache.impl;

import com.lanritec.belvarex.integration.engine.internal.services.http.URLTemplateNode;
import com.lanritec.belvarex.integration.engine.internal.services.http.cache.RESTServiceCache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class LocalRESTServiceCacheImpl implements RESTServiceCache{
    
    /**
     * ConcurrentHashMap rejects null keys and values, so a null uri or node throws
     * NullPointerException.
     */
    private Map<String, URLTemplateNode>  cache = new ConcurrentHashMap<String, URLTemplateNode>();
    
    /**
     * The holder class is initialised, and the instance built, only on the first getInstance call;
     * JVM class initialisation makes that creation happen once.
     */
    private static class InstanceHolder {
        static final RESTServiceCache INSTANCE = new LocalRESTServiceCacheImpl();
    }

    static RESTServiceCache getInstance() {
        return InstanceHolder.INSTANCE;
    }
    
    @Override
    public void add(String uri, URLTemplateNode node) {
        cache.put(uri, node);
    }

    @Override
    public URLTemplateNode get(String uri) {
        return cache.get(uri);
    }

    @Override
    public void remove(String uri) {
        cache.remove(uri);
    }
    
}
