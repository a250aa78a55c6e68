/*
 * Answers property-metadata and transient-flag questions by looking each class and property pair
 * up in the engine dictionary once and caching the result, misses included. Both public methods
 * read the same LoadingCache. Its loader builds a CompletePropertyInfo or returns absent, and the
 * public methods turn absent into null or false.
 */
package com.lanritec.decision.dsm.strategy.clipboard;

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

/**
 * Provides property information coming from the PRPC engine Dictionary, cached per class and property.
 */
public class PRPCPropertyInfoProvider implements DSMPropertyInfoProvider{
  private static final String VERSION = ModuleVersion.register("$Id: PRPCPropertyInfoProvider.java 185943 2016-04-06 12:01:18Z QingwenChen $");
  private static final LogHelper oLog = new LogHelper(PRPCPropertyInfoProvider.class);

  /**
   * Values are wrapped in Optional because a Guava cache cannot hold null, and an absent value
   * records that the lookup found nothing. The builder sets no size limit or expiry, so entries
   * stay for the life of this provider.
   */
  private final LoadingCache<Property, Optional<CompletePropertyInfo>> cache;

  PRPCPropertyInfoProvider() {
    this.cache = CacheBuilder.newBuilder().build(createCacheLoader());
  }

  @Override
  public ImmutablePropertyInfo getPropertyInfo(String className, String propertyName) {
    // A fresh Property key is built per call, and a cached entry is reused only when the keys
    // compare equal.
    CompletePropertyInfo cpi = cache.getUnchecked(new Property(className, propertyName)).orNull();
    return cpi == null ? null : cpi.getPropertyInfo();
  }

  @Override
  public boolean isTransient(String className, String propertyName) {
    CompletePropertyInfo cpi = cache.getUnchecked(new Property(className, propertyName)).orNull();
    return cpi == null ? false : cpi.isTransient();
  }

  private CacheLoader<Property, Optional<CompletePropertyInfo>> createCacheLoader() {
    return new CacheLoader<Property, Optional<CompletePropertyInfo>>() {
      @Override
      public Optional<CompletePropertyInfo> load(Property property) throws Exception {
        if (oLog.isDebugEnabled()) oLog.debug(String.format("Loading property info for %s", property));

        CompletePropertyInfo cpi = null;
        try {
          final ClassInfo classInfo = EngineDictionary.getInstance().getClassInfo(property.getClassName());
          // A missing class and a missing terminal property both leave cpi null, so either case is
          // cached as absent.
          ImmutablePropertyInfo propInfo = classInfo == null ? null : classInfo.getImmutableTerminalPropertyInfo(property.getPropertyName());
          if (propInfo != null) {
            // Boolean.parseBoolean gives true only for "true" in any letter case; null or any
            // other text yields false.
            String propIsTransient = classInfo.fromDefinition(property.getPropertyName(), "pyIsTransient");
            cpi = new CompletePropertyInfo(propInfo, Boolean.parseBoolean(propIsTransient));
          }

          if (oLog.isDebugEnabled()) oLog.debug(String.format("Loaded property info %s: %s", property, cpi));
        } catch (RuntimeException e) {
          oLog.error("Unable to load property info for " + property, e);
        }

        return Optional.fromNullable(cpi);
      }
    };
  }


  @Override
  public String toString() {
    return Objects.toStringHelper(this).toString();
  }

}
