/*
 * Supplies property metadata and a transient flag, each looked up by page class and property name;
 * DSMVirtualPageList passes its provider to every page that addRow creates.
 */
package com.lanritec.decision.dsm.strategy.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;

/**
 * Provides property metadata for DSM pages.
 */
public interface DSMPropertyInfoProvider {

  public static final String COPYRIGHT = "Copyright (c) 2013  Pegasystems Inc.";

  public static final String VERSION = ModuleVersion.register("$Id: DSMPropertyInfoProvider.java 0 2019-10-10 14:59:40Z - $");

  public abstract ImmutablePropertyInfo getPropertyInfo(String pageClass, String propertyName);

  public abstract boolean isTransient(String pageClass, String propertyName);

}
