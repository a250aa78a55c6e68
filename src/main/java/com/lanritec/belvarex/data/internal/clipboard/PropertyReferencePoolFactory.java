/*
 * Chooses, by a configured cache type name, how each of the three property reference pools
 * (regular references, parameterized data pages, automation pages) is built. A caller gets the
 * single factory instance and asks for one pool kind. That getter looks up the matching
 * CacheTypeConfig constant from its own setting and lets that constant construct the pool.
 * CONCURRENT_MAP_WITH_PRUNING wraps a legacy adaptor, while the other two constants request a
 * cache from the platform cache provider and wrap it in the pool class for that kind. Each getter
 * call constructs a new pool object.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.inmemory.cache.IBaseCache;
import com.lanritec.platform.modules.PRModulesProvider;

public final class PropertyReferencePoolFactory {
    private static final String VERSION = ModuleVersion.register("$Id: $");
    private static final PropertyReferencePoolFactory factoryInstance = new PropertyReferencePoolFactory();
    public static final int CACHE_SIZE_MULTIPLIER = 2;

    private PropertyReferencePoolFactory() {
    }

    /**
     * Returns the eagerly created instance; the private constructor makes it the only one.
     */
    public static synchronized PropertyReferencePoolFactory getFactoryInstance() {
        return factoryInstance;
    }

    public IPropertyReferencePool<String, PropertyReferenceImpl> getPropertyReferencePoolForRegularReferences() {
        // Each pool kind reads its own setting, so the three pools can use different cache types.
        CacheTypeConfig cacheTypeConfig = getCacheTypeConfig(PropertyReferencePoolSettings.CACHE_TYPE_FOR_REGULAR_REFERENCES);
        return cacheTypeConfig.createPropertyReferencePoolForRegularReferences();
    }

    public IPropertyReferencePool<String, PropertyReferenceImpl> getPropertyReferencePoolForParameterizedDataPages() {
        CacheTypeConfig cacheTypeConfig = getCacheTypeConfig(PropertyReferencePoolSettings.CACHE_TYPE_FOR_PARAMETERIZED_DATA_PAGES_PROPERTY_REFERENCES);
        return cacheTypeConfig.createPropertyReferencePoolForParameterizedDataPages();
    }

    public IPropertyReferencePool<String, PropertyReferenceImpl> getPropertyReferencePoolForAutomationPages() {
        CacheTypeConfig cacheTypeConfig = getCacheTypeConfig(PropertyReferencePoolSettings.CACHE_TYPE_FOR_AUTOMATION_PROPERTY_REFERENCES);
        return cacheTypeConfig.createPropertyReferencePoolForAutomationPages();
    }

    /**
     * Enum.valueOf needs the exact constant name: an unknown name throws IllegalArgumentException
     * and null throws NullPointerException, so a bad setting fails when that pool is first
     * requested.
     */
    CacheTypeConfig getCacheTypeConfig(String cacheType) {
        return CacheTypeConfig.valueOf(cacheType);
    }

    /**
     * One constant per supported cache type. Each constant implements all three abstract builders,
     * so adding a constant means supplying a builder for every pool kind.
     */
    enum CacheTypeConfig {
        CONCURRENT_MAP_WITH_PRUNING("CONCURRENT_MAP_WITH_PRUNING") {
            @Override // com.lanritec.belvarex.data.internal.clipboard.PropertyReferencePoolFactory.CacheTypeConfig
            IPropertyReferencePool<String, PropertyReferenceImpl> createPropertyReferencePoolForRegularReferences() {
                // The legacy adaptor takes its capacity directly: 100000 for regular references
                // versus 200000 for the two page kinds below.
                return new LegacyPropertyReferencePoolAdaptor(100000);
            }

            @Override // com.lanritec.belvarex.data.internal.clipboard.PropertyReferencePoolFactory.CacheTypeConfig
            IPropertyReferencePool<String, PropertyReferenceImpl> createPropertyReferencePoolForParameterizedDataPages() {
                return new LegacyPropertyReferencePoolAdaptor(200000);
            }

            @Override // com.lanritec.belvarex.data.internal.clipboard.PropertyReferencePoolFactory.CacheTypeConfig
            IPropertyReferencePool<String, PropertyReferenceImpl> createPropertyReferencePoolForAutomationPages() {
                return new LegacyPropertyReferencePoolAdaptor(200000);
            }
        },
        SIMPLE_BOUNDED_CACHE("SIMPLE_BOUNDED_CACHE") {
            @Override // com.lanritec.belvarex.data.internal.clipboard.PropertyReferencePoolFactory.CacheTypeConfig
            IPropertyReferencePool<String, PropertyReferenceImpl> createPropertyReferencePoolForRegularReferences() {
                // Each kind asks for a 200000-entry cache under its own name: PropertyReference,
                // ParameterizedDataPagesPropertyReference or AutomationPagesPropertyReference.
                IBaseCache<String, PropertyReferenceImpl> cache = PRModulesProvider.get().getCacheProvider().getSimpleBoundedCache(200000, "PropertyReference");
                return new RegularReferencesPropertyReferencePool(cache);
            }

            @Override // com.lanritec.belvarex.data.internal.clipboard.PropertyReferencePoolFactory.CacheTypeConfig
            IPropertyReferencePool<String, PropertyReferenceImpl> createPropertyReferencePoolForParameterizedDataPages() {
                IBaseCache<String, PropertyReferenceImpl> cache = PRModulesProvider.get().getCacheProvider().getSimpleBoundedCache(200000, "ParameterizedDataPagesPropertyReference");
                return new ParameterizedDataPagesPropertyReferencePool(cache);
            }

            @Override // com.lanritec.belvarex.data.internal.clipboard.PropertyReferencePoolFactory.CacheTypeConfig
            IPropertyReferencePool<String, PropertyReferenceImpl> createPropertyReferencePoolForAutomationPages() {
                IBaseCache<String, PropertyReferenceImpl> cache = PRModulesProvider.get().getCacheProvider().getSimpleBoundedCache(200000, "AutomationPagesPropertyReference");
                return new AutomationPagesPropertyReferencePool(cache);
            }
        },
        BOUNDED_CACHE_WITH_TTL_EXPIRY("BOUNDED_CACHE_WITH_TTL_EXPIRY") {
            @Override // com.lanritec.belvarex.data.internal.clipboard.PropertyReferencePoolFactory.CacheTypeConfig
            IPropertyReferencePool<String, PropertyReferenceImpl> createPropertyReferencePoolForRegularReferences() {
                // Same capacity and cache names as the simple bounded cache, plus a time-to-live
                // taken from the setting for this pool kind.
                IBaseCache<String, PropertyReferenceImpl> cache = PRModulesProvider.get().getCacheProvider().getBoundedCacheWithTTL(200000, PropertyReferencePoolSettings.REGULAR_PAGES_TTL, "PropertyReference");
                return new RegularReferencesPropertyReferencePool(cache);
            }

            @Override // com.lanritec.belvarex.data.internal.clipboard.PropertyReferencePoolFactory.CacheTypeConfig
            IPropertyReferencePool<String, PropertyReferenceImpl> createPropertyReferencePoolForParameterizedDataPages() {
                // The parameterized data page cache uses PARAMETERIZED_DATA_PAGES_TTL, which is
                // separate from the regular and automation TTL settings.
                IBaseCache<String, PropertyReferenceImpl> cache = PRModulesProvider.get().getCacheProvider().getBoundedCacheWithTTL(200000, PropertyReferencePoolSettings.PARAMETERIZED_DATA_PAGES_TTL, "ParameterizedDataPagesPropertyReference");
                return new ParameterizedDataPagesPropertyReferencePool(cache);
            }

            @Override // com.lanritec.belvarex.data.internal.clipboard.PropertyReferencePoolFactory.CacheTypeConfig
            IPropertyReferencePool<String, PropertyReferenceImpl> createPropertyReferencePoolForAutomationPages() {
                IBaseCache<String, PropertyReferenceImpl> cache = PRModulesProvider.get().getCacheProvider().getBoundedCacheWithTTL(200000, PropertyReferencePoolSettings.AUTOMATION_PAGES_TTL, "AutomationPagesPropertyReference");
                return new AutomationPagesPropertyReferencePool(cache);
            }
        };
        
        /**
         * Holds the same text as the constant's name, so getCacheType returns a string that
         * valueOf accepts.
         */
        private final String cacheType;

        abstract IPropertyReferencePool<String, PropertyReferenceImpl> createPropertyReferencePoolForAutomationPages();

        abstract IPropertyReferencePool<String, PropertyReferenceImpl> createPropertyReferencePoolForParameterizedDataPages();

        abstract IPropertyReferencePool<String, PropertyReferenceImpl> createPropertyReferencePoolForRegularReferences();

        CacheTypeConfig(String cacheType) {
            this.cacheType = cacheType;
        }

        public String getCacheType() {
            return this.cacheType;
        }
    }
}
