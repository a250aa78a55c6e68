/*
 * Returns one ConcurrentReplicatedPage for each page name and tenant. A Guava LoadingCache creates
 * the page on its first request and returns the same object while it stays cached. Values are held
 * softly, so under memory pressure an entry can be collected, and the next request then gets a
 * fresh, empty page. The tenant id is read from the current session on every lookup.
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

public class ConcurrentReplicatedPageMap implements IReplicatedPageMap
{
    private static final String VERSION = ModuleVersion.register("$Id: ConcurrentReplicatedPageMap.java 207693 2016-08-11 23:17:59Z SamRivera $");
    
    private final LoadingCache<String, IReplicatedPage> replicatedPageCache = CacheBuilder.newBuilder().softValues().build(
            new CacheLoader<String, IReplicatedPage> ()
            {
                public IReplicatedPage load(String pageName) {
                    // Reads offlineUtilsProvider when a page is loaded, not when the cache is
                    // built. So it sees the value the constructor assigned, even though this field
                    // initializer runs before the constructor body.
                    return new ConcurrentReplicatedPage(offlineUtilsProvider);
                }
            });

    private IOfflineUtilsProvider offlineUtilsProvider;

    public ConcurrentReplicatedPageMap() {
        this(new OfflineUtilsProvider());
    }

    public ConcurrentReplicatedPageMap(IOfflineUtilsProvider offlineUtilsProvider) {
        this.offlineUtilsProvider = offlineUtilsProvider;
    }

    public IReplicatedPage getReplicatedPage(String pageName) {
        // A null or empty name is rejected before the session is touched.
        if (StringUtils.isEmpty(pageName)) {
            throw new IllegalArgumentException("Page name cannot be null or empty");
        }
        
        String tenantId = getTenantId();

        // The key joins the name and the tenant. For example, page "Cart" and tenant "T1" give
        // "CartT1", so each tenant gets its own page object.
        return replicatedPageCache.getUnchecked(pageName + tenantId);
    }
    
    String getTenantId() {
        return PREngineProvider.getSession().getMultiTenantUtils().getTenantUniqueId();
    }
}
