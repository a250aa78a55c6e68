/*
 * Answers property metadata lookups for a class and property name pair by querying the engine
 * dictionary once and keeping the outcome in a Guava LoadingCache. Both public lookups build the
 * same Property key, go through the shared cache and read one field of the cached
 * CompletePropertyInfo, so a single dictionary load serves both getPropertyInfo and isTransient. A
 * result that is missing or failed is stored as Optional.absent(), because a Guava cache cannot
 * hold null values, and the lookups then answer null or false.
 */
package com.lanritec.decision.dsm.strategy.clipboard;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;

public class PRPCPropertyInfoProvider implements DSMPropertyInfoProvider
{
	public static final String COPYRIGHT = "Copyright (c) 2013  Example Corp.";  //$NON-NLS-1$

	public static final String VERSION = ModuleVersion.register("$Id: PRPCPropertyInfoProvider.java 0 2019-10-10 14:59:40Z - $"); //$NON-NLS-1$

    private static final LogHelper oLog = new LogHelper(PRPCPropertyInfoProvider.class);
    
    /**
     * The constructor sets no size or expiry limit, so each distinct key stays cached for the life
     * of the provider. This includes keys whose lookup found nothing or threw, and those are never
     * retried.
     */
    private final LoadingCache<Property, Optional<CompletePropertyInfo>> cache;

    PRPCPropertyInfoProvider()
    {
        this.cache = CacheBuilder.newBuilder().build(createCacheLoader());
    }

    @Override
    public ImmutablePropertyInfo getPropertyInfo(String className, String propertyName)
    {
        // orNull turns a cached absent entry into null. For example, an unknown class or property
        // name makes this method return null.
        CompletePropertyInfo info = cache.getUnchecked(new Property(className, propertyName)).orNull();
        return info == null ? null : info.propertyInfo;
    }
    
    @Override
    public boolean isTransient(String className, String propertyName)
    {
        // An absent entry, whether from a missing property or a failed load, reads as not
        // transient.
        CompletePropertyInfo info = cache.getUnchecked(new Property(className, propertyName)).orNull();
        return info == null ? false : info.isTransient;
    }
    
    private CacheLoader<com.lanritec.decision.dsm.strategy.clipboard.PRPCPropertyInfoProvider.Property, Optional<com.lanritec.decision.dsm.strategy.clipboard.PRPCPropertyInfoProvider.CompletePropertyInfo>> createCacheLoader()
    {
        return new CacheLoader<Property, Optional<CompletePropertyInfo>>()
        {
            @Override
            public Optional<CompletePropertyInfo> load(Property property) throws Exception
            {
                // The guard skips building the String.format message when debug logging is off.
                if (oLog.isDebugEnabled())
                {
                    oLog.debug(String.format("Loading property info for %s", property));
                }

                // The transient flag is read from the property definition.
                CompletePropertyInfo info = null;
                // Any RuntimeException from the dictionary is logged and becomes an absent entry.
                // The failure is then cached like a missing property instead of reaching callers
                // of getUnchecked.
                try
                {
                    ClassInfo classInfo = EngineDictionary.getInstance().getClassInfo(property.className);
                    // info stays null when the class is unknown or the name is not a terminal
                    // property of that class.
                    if (classInfo != null)
                    {
                        ImmutablePropertyInfo propertyInfo = classInfo.getImmutableTerminalPropertyInfo(property.propertyName);
                        if (propertyInfo != null)
                        {
                            // Boolean.parseBoolean gives true only for "true" in any letter case.
                            // A null value or any other text, such as "yes", gives false.
                            String isTransient = classInfo.fromDefinition(property.propertyName, "pyIsTransient");
                            info = new CompletePropertyInfo(propertyInfo, Boolean.parseBoolean(isTransient));
                        }
                    }
                    
                    if (oLog.isDebugEnabled())
                    {
                        oLog.debug(String.format("Loaded property info %s: %s", property, info));
                    }
                }
                catch (RuntimeException e)
                {
                    oLog.error("Unable to load property info for " + property, e);
                }
                return Optional.fromNullable(info);
            }
        };
    }
    
    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this).toString();
    }

    /**
     * Pairs the dictionary metadata with the transient flag so that one cache entry answers both
     * public lookups. The loader creates it only with a non-null propertyInfo, and toString relies
     * on that when it calls getMode and getType.
     */
    private static final class CompletePropertyInfo
    {
        private final ImmutablePropertyInfo propertyInfo;
        private final boolean isTransient;

        public CompletePropertyInfo(ImmutablePropertyInfo propertyInfo, boolean isTransient)
        {
            this.propertyInfo = propertyInfo;
            this.isTransient = isTransient;
        }

        @Override
        public String toString()
        {
            return MoreObjects.toStringHelper(this)
            		.add("propertyInfo", propertyInfo)
            		.add("isTransient", isTransient)
            		.add("mode", propertyInfo.getMode())
                    .add("type", propertyInfo.getType())
                    .toString();
        }
    }

    /**
     * Cache key made from both names. Guava Objects handles null for equality and hashing, so two
     * keys with equal class and property names, nulls included, reach the same cache entry.
     */
    private static final class Property
    {
        private final String className;
        private final String propertyName;

        Property(String className, String propertyName)
        {
            this.className = className;
            this.propertyName = propertyName;
        }

        @Override
        public int hashCode()
        {
            return Objects.hashCode(this.className, this.propertyName);
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (obj == null)
            {
                return false;
            }
            if (getClass() != obj.getClass())
            {
                return false;
            }
            Property other = (Property) obj;
            return Objects.equal(className, other.className) 
                    && Objects.equal(propertyName, other.propertyName);
        }

        @Override
        public String toString()
        {
            return MoreObjects.toStringHelper(this)
            		.add("className", className)
                    .add("property", propertyName)
                    .toString();
        }
    }
}
