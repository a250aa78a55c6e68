/*
 * Keeps parsed URL template nodes keyed by URI in one data-grid map that the whole cluster shares,
 * so a template added on one node can be read or removed on any other. One instance is built
 * lazily by the holder idiom on the first getInstance call, and its constructor fetches or creates
 * the map at that moment. The add, get and remove calls pass straight through to that map.
 */
package com.lanritec.belvarex.integration.engine.internal.services.http.cache.impl;

import com.lanritec.belvarex.integration.engine.internal.services.http.URLTemplateNode;
import com.lanritec.belvarex.integration.engine.internal.services.http.cache.RESTServiceCache;
import com.lanritec.platform.datagrid.map.DistributedMap;
import com.lanritec.platform.modules.PRModulesProvider;

/**
 * The REST service URL template cache shared by the nodes of the cluster ("restservice/cachetype"
 * DISTRIBUTED): the templates live in a distributed map of the data grid instead of each node's
 * own map (LocalRESTServiceCacheImpl).
 */
class DistributedRESTServiceCacheImpl implements RESTServiceCache {

    /**
     * Every node opens the map by this same name, which is what makes the nodes share one cache.
     */
    private static final String MAP_NAME = "RESTServiceCache";

    private final DistributedMap<String, URLTemplateNode> cache;

    private DistributedRESTServiceCacheImpl() {
        cache = PRModulesProvider.get().getDistributedMapController().getOrCreateDistributedMap(MAP_NAME, URLTemplateNode.class, -1);
    }

    private static class InstanceHolder {
        static final RESTServiceCache INSTANCE = new DistributedRESTServiceCacheImpl();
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
