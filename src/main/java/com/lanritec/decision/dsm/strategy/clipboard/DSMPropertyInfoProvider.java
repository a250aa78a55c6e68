package com.lanritec.decision.dsm.strategy.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;

/**
 * Provides property information for classes and their properties.
 */
public interface DSMPropertyInfoProvider {
  /**
   * Implementations answer by class and property name; a property that is not found yields null
   * from getPropertyInfo and false from isTransient.
   */
  String VERSION = ModuleVersion.register("$Id: DSMPropertyInfoProvider.java 126062 2015-02-27 14:07:41Z AndreiAdamian $");

  /**
   * Provide {@link ImmutablePropertyInfo property meta information}, or null if it doesn't exist
   *
   * @param className the name of the property className
   * @param propertyName the name of the property
   * @return metadata for the property
   */
  ImmutablePropertyInfo getPropertyInfo(String className, String propertyName);

  /**
   * Tells whether the property is marked as transient.
   *
   * @param className the name of the property className
   * @param propertyName the name of the property
   * @return true if the property is transient, false otherwise
   */
  boolean isTransient(String className, String propertyName);
}
