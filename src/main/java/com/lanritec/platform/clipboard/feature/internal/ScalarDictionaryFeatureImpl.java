/*
 * Holds a scalar's dictionary property info as given to the constructor; getPropertyInfo returns
 * that same reference, with no lookup or copying of its own.
 */
package com.lanritec.platform.clipboard.feature.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;

/**
 * The DICTIONARY feature of a scalar value: the dictionary definition found on its design-time node.
 */
public class ScalarDictionaryFeatureImpl
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final ImmutablePropertyInfo mPropertyInfo;

  public ScalarDictionaryFeatureImpl(ImmutablePropertyInfo aPropertyInfo)
  {
    mPropertyInfo = aPropertyInfo;
  }

  public ImmutablePropertyInfo getPropertyInfo()
  {
    return mPropertyInfo;
  }
}
