/*
 * Ties the shared change tracking base to lists. The constructor hands the list and a resolver
 * from reference strings to properties to the base class, and getChange asks the base for one
 * count per event kind since registration and puts them into a ListChange.
 */
package com.lanritec.platform.clipboard.feature.changetracking;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.property.internal.ListInternal;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;

import java.util.Optional;
import java.util.function.Function;

/**
 * Tracks the elements added to, replaced in and removed from a list and its subtree.
 */
public class ListChangeTrackingFeatureImpl extends AbstractChangeTrackingFeature implements ListChangeTrackingFeature
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final long serialVersionUID = 1L;

  public ListChangeTrackingFeatureImpl(ListInternal aList, Function<String, Optional<PropertyInternal>> aReferenceResolver)
  {
    super(aList, aReferenceResolver);
  }

  @Override
  public ListChange getChange()
  {
    // One base-class query per kind, in the ADD, UPDATE, REMOVE order of the ListChange
    // constructor parameters; swapping them would mislabel the counts.
    return new ListChange(changesSinceRegistration(TrackEventType.ADD), changesSinceRegistration(TrackEventType.UPDATE),
        changesSinceRegistration(TrackEventType.REMOVE));
  }
}
