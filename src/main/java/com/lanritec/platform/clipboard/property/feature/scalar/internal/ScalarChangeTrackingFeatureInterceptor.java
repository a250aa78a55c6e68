/*
 * After the next feature has carried out each write or clear, records an UPDATE on the scalar
 * through TrackingInfo. It answers CHANGETRACKER with a tracker built by the scalar's feature
 * factory, and other requests go down the chain.
 */
package com.lanritec.platform.clipboard.property.feature.scalar.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.changetracking.TrackEventType;
import com.lanritec.platform.clipboard.feature.changetracking.TrackingInfo;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.feature.ScalarFeature;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;

/**
 * CHANGETRACKER on a scalar: every write or clear of the value is recorded on the tracking data of
 * the scalar and of its ancestors, and the feature asked for is the scalar's change tracker.
 */
public class ScalarChangeTrackingFeatureInterceptor<T> extends AbstractScalarFeature<T>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  public ScalarChangeTrackingFeatureInterceptor(ScalarFeature<T> aNextFeature)
  {
    super(aNextFeature);
  }

  /**
   * Every write counts, even one that stores the value already held; a write that throws records
   * nothing.
   */
  @Override
  public T setValue(T aValue, ScalarInternal<T> aScalar, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree)
  {
    T result = next().setValue(aValue, aScalar, aDesigntimeTree, aRuntimeTree);
    TrackingInfo.recordChange(aScalar, TrackEventType.UPDATE);
    return result;
  }

  /**
   * A clear is recorded as UPDATE, not REMOVE: the scalar stays in place and only its value
   * changes.
   */
  @Override
  public void clear(ScalarInternal<T> aScalar)
  {
    next().clear(aScalar);
    TrackingInfo.recordChange(aScalar, TrackEventType.UPDATE);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <P> P getFeature(Feature aFeature, ScalarInternal<T> aScalar)
  {
    if (aFeature == Feature.CHANGETRACKER)
    {
      return (P) aScalar.getFeatureFactory().createScalarChangeTrackingFeature(aScalar);
    }
    return next().getFeature(aFeature, aScalar);
  }
}
