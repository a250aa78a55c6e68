package com.lanritec.platform.datagrid.cache.provider;

import com.lanritec.platform.datagrid.cache.exceptions.ClusteringNotEnabledException;

import java.io.Serializable;

/**
 * Factory interface to create CacheBuilder instances.
 *
 */
public interface DistributedCacheBuilderFactoryInternal
{
  /**
   * One shared message so every implementation rejects missing arguments with the same text.
   */
  String CACHE_NAME_AND_OR_KEY_CLASS_AND_OR_VALUE_CLASS_CAN_T_BE_NULL = "CacheName and/or KeyClass and/or ValueClass can't be null";

  /**
   * Method will create a CacheBuilder instance back.
   * 
   * @param aCacheName
   * @param aKeyClass
   * @param aValueClass
   * @return
   */
  <K extends Serializable, V extends Serializable> CacheBuilder<K, V> createDistributedCacheBuilder(String aCacheName, Class<K> aKeyClass,
      Class<V> aValueClass) throws ClusteringNotEnabledException;

  /**
   * Validate if parameters are present and then only use them
   * 
   * @param aCacheName
   * @param aKeyClass
   * @param aValueClass
   */
  default void validate(String aCacheName, Class aKeyClass, Class aValueClass)
  {
    // Any one of the three being null is enough to fail; an empty cache name is let through.
    if (aCacheName == null || aKeyClass == null || aValueClass == null)
    {
      throw new IllegalArgumentException(CACHE_NAME_AND_OR_KEY_CLASS_AND_OR_VALUE_CLASS_CAN_T_BE_NULL);
    }
  }
}
