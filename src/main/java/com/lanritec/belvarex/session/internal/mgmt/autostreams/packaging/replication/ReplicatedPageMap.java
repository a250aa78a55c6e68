/*
 * Returns one ReplicatedPage for each page name and tenant. A Guava LoadingCache with soft values
 * creates the page the first time it is asked for and returns the same object while it stays
 * cached. The garbage collector can reclaim an entry, and the next request then builds a new page.
 * The tenant id is read from the current session on each call.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.replication;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import org.apache.commons.lang.StringUtils;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.packaging.IOfflineUtilsProvider;
import com.lanritec.belvarex.session.external.mgmt.autostreams.packaging.replication.IReplicatedPage;
import com.lanritec.belvarex.session.external.mgmt.autostreams.packaging.replication.IReplicatedPageMap;

public class ReplicatedPageMap implements IReplicatedPageMap
{
    private static final String VERSION = ModuleVersion.register("$Id: ReplicatedPageMap.java 207693 2016-08-11 23:17:59Z SamRivera $");
    
    private final LoadingCache<String, IReplicatedPage> replicatedPageCache = CacheBuilder.newBuilder().softValues().build(
            new CacheLoader<String, IReplicatedPage> ()
            {
                public IReplicatedPage load(String pageName) {
                    // The provider field is read when a page is loaded, after the constructor has
                    // set it, not while this initializer runs.
                    return new ReplicatedPage(offlineUtilsProvider);
                }
            });

    private IOfflineUtilsProvider offlineUtilsProvider;

    public ReplicatedPageMap() {
        this(new OfflineUtilsProvider());
    }

    public ReplicatedPageMap(IOfflineUtilsProvider offlineUtilsProvider) {
        this.offlineUtilsProvider = offlineUtilsProvider;
    }

    public IReplicatedPage getReplicatedPage(String pageName) {
        // StringUtils.isEmpty treats null and "" alike, and both throw here.
        if (StringUtils.isEmpty(pageName)) {
            throw new IllegalArgumentException("Page name cannot be null or empty");
        }
        
        String tenantId = getTenantId();

        // Pages are cached under the name followed by the tenant id. For example, "Home" with
        // tenant "A" becomes "HomeA".
        return replicatedPageCache.getUnchecked(pageName + tenantId);
    }
    
    String getTenantId() {
        return PREngineProvider.getSession().getMultiTenantUtils().getTenantUniqueId();
    }
}
