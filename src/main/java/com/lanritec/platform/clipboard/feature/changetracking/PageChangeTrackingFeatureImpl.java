/*
 * Ties the shared change tracking base to pages. The constructor hands the page and a resolver
 * from reference strings to properties to the base class, and getChange asks the base for one
 * count per event kind since registration and puts them into a PageChange.
 */
package com.lanritec.platform.clipboard.feature.changetracking;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.property.internal.PageInternal;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;

import java.util.Optional;
import java.util.function.Function;

/**
 * Tracks the entries added to, replaced in and removed from a page and its subtree.
 */
public class PageChangeTrackingFeatureImpl extends AbstractChangeTrackingFeature implements PageChangeTrackingFeature
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final long serialVersionUID = 1L;

  public PageChangeTrackingFeatureImpl(PageInternal aPage, Function<String, Optional<PropertyInternal>> aReferenceResolver)
  {
    super(aPage, aReferenceResolver);
  }

  @Override
  public PageChange getChange()
  {
    // One base-class query per kind, in the ADD, UPDATE, REMOVE order of the PageChange
    // constructor parameters; swapping them would mislabel the counts.
    return new PageChange(changesSinceRegistration(TrackEventType.ADD), changesSinceRegistration(TrackEventType.UPDATE),
        changesSinceRegistration(TrackEventType.REMOVE));
  }
}
