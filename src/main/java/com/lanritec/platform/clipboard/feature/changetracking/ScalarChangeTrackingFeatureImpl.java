/*
 * Ties the change tracking base to a single scalar, which can only be updated, so getChange asks
 * the base only for the UPDATE count.
 */
package com.lanritec.platform.clipboard.feature.changetracking;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;

import java.util.Optional;
import java.util.function.Function;

/**
 * Tracks the updates of one scalar value.
 */
public class ScalarChangeTrackingFeatureImpl extends AbstractChangeTrackingFeature implements ScalarChangeTrackingFeature
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final long serialVersionUID = 1L;

  public ScalarChangeTrackingFeatureImpl(ScalarInternal aScalar, Function<String, Optional<PropertyInternal>> aReferenceResolver)
  {
    super(aScalar, aReferenceResolver);
  }

  @Override
  public ScalarChange getChange()
  {
    // The changed flag comes from the base class's hasChanges, not from the count being non-zero,
    // so the two values are read by separate calls.
    return new ScalarChange(changesSinceRegistration(TrackEventType.UPDATE), hasChanges());
  }
}
