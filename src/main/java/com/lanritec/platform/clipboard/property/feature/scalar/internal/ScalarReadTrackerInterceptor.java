/*
 * Records the scalar with ReadTrackerFeature each time its value is read through the chain, and
 * answers READ_TRACKER with a new ReadTrackerFeature over the scalar.
 */
package com.lanritec.platform.clipboard.property.feature.scalar.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.internal.ReadTrackerFeature;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.feature.ScalarFeature;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;

/**
 * READ_TRACKER on a scalar: a read of the value puts the scalar's change tracker into the read
 * scope open above it.
 */
public class ScalarReadTrackerInterceptor<T> extends AbstractScalarFeature<T>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  public ScalarReadTrackerInterceptor(ScalarFeature<T> aNextFeature)
  {
    super(aNextFeature);
  }

  /**
   * The record follows the read, so a read that throws registers nothing. No change kinds are
   * given, unlike list size reads and page key tests, so any change of the scalar concerns this
   * reader.
   */
  @Override
  public T getValue(ScalarInternal<T> aScalar, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree)
  {
    T value = next().getValue(aScalar, aDesigntimeTree, aRuntimeTree);
    ReadTrackerFeature.recordRead(aScalar);
    return value;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <P> P getFeature(Feature aFeature, ScalarInternal<T> aScalar)
  {
    if (aFeature == Feature.READ_TRACKER)
    {
      return (P) new ReadTrackerFeature(aScalar);
    }
    return next().getFeature(aFeature, aScalar);
  }
}
