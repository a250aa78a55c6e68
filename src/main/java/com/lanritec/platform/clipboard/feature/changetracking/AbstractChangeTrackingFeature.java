/*
 * Gives every tracker a snapshot-and-compare scheme. registerTracker resolves the property, gets
 * its node's tracking info and stores the change count of each chosen event kind. hasChanges later
 * compares the current total with the stored one. Because the property is resolved again through
 * its absolute reference on each check, a property that has been replaced shows as a change.
 * deRegisterTracker drops the snapshot, and resetTracker registers again with the same kinds.
 */
package com.lanritec.platform.clipboard.feature.changetracking;

import com.lanritec.platform.clipboard.property.internal.PropertyInternal;
import com.lanritec.platform.clipboard.utils.internal.ReduxUtils;

import java.io.Serializable;
import java.util.Optional;
import java.util.function.Function;

/**
 * What the scalar, page and list trackers share. A tracker registers on the tracking data of its
 * property's node and keeps the counts it saw then; it reports a change when the counts moved on,
 * or when the property found under its absolute reference is no longer the one it registered on.
 */
abstract class AbstractChangeTrackingFeature implements ChangeTracker, Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Transient, so after deserialization only the reference resolver can supply the property.
   */
  private transient PropertyInternal mProperty;

  private final String mReference;

  private final Function<String, Optional<PropertyInternal>> mReferenceResolver;

  private TrackingInfo mTrackingInfo;

  private TrackEventType[] mEventTypes = TrackEventType.values();

  private long[] mRegisteredCounts;

  AbstractChangeTrackingFeature(PropertyInternal aProperty, Function<String, Optional<PropertyInternal>> aReferenceResolver)
  {
    mProperty = aProperty;
    mReference = ReduxUtils.getAbsoluteReference(null, aProperty);
    mReferenceResolver = aReferenceResolver;
  }

  /**
   * The property now found under the tracked reference; the property given at creation when the
   * reference resolves to nothing here (no thread, or a property linked to no page).
   */
  PropertyInternal property()
  {
    if (mReferenceResolver != null && mReference != null)
    {
      Optional<PropertyInternal> resolved = mReferenceResolver.apply(mReference);
      if (resolved != null && resolved.isPresent())
      {
        return resolved.get();
      }
    }
    return mProperty;
  }

  @Override
  public boolean registerTracker()
  {
    return registerTracker(TrackEventType.values());
  }

  public boolean registerTracker(TrackEventType... aEventTypes)
  {
    PropertyInternal property = property();
    if (property == null)
    {
      return false;
    }
    // Null or empty means all kinds. The kinds are stored before the counts are taken, so the
    // count array lines up with them by index.
    mEventTypes = aEventTypes == null || aEventTypes.length == 0 ? TrackEventType.values() : aEventTypes;
    mTrackingInfo = TrackingInfo.getOrCreate(property);
    mRegisteredCounts = counts(mTrackingInfo);
    return true;
  }

  @Override
  public boolean hasChanges()
  {
    if (mTrackingInfo == null)
    {
      // Nothing is known of a tracker that is not registered.
      return true;
    }
    PropertyInternal property = property();
    // A different tracking info means the node under the reference is not the one registered on,
    // and that counts as a change.
    if (property == null || TrackingInfo.get(property) != mTrackingInfo)
    {
      return true;
    }
    // Example: counts of 2 and 5 at registration sum to 7. One more change of the first kind gives
    // 8, so hasChanges returns true.
    return mTrackingInfo.getChangeCount(mEventTypes) != sum(mRegisteredCounts);
  }

  @Override
  public boolean deRegisterTracker()
  {
    boolean wasRegistered = mTrackingInfo != null;
    mTrackingInfo = null;
    mRegisteredCounts = null;
    return wasRegistered;
  }

  @Override
  public boolean resetTracker()
  {
    if (mTrackingInfo == null)
    {
      return false;
    }
    // An unregistered tracker stays unregistered. A registered one takes a fresh snapshot of the
    // same kinds.
    return registerTracker(mEventTypes);
  }

  @Override
  public boolean matches(ChangeTracker aGivenTracker)
  {
    // Two trackers match only when both are registered on the same tracking info instance.
    return aGivenTracker instanceof AbstractChangeTrackingFeature && mTrackingInfo != null
        && mTrackingInfo == ((AbstractChangeTrackingFeature) aGivenTracker).mTrackingInfo;
  }

  /**
   * The changes of one kind since registration, 0 for a kind not registered for.
   */
  long changesSinceRegistration(TrackEventType aType)
  {
    if (mTrackingInfo == null)
    {
      return 0;
    }
    for (int i = 0; i < mEventTypes.length; i++)
    {
      if (mEventTypes[i] == aType)
      {
        // Example: a kind registered at count 4 that now stands at 7 gives 3.
        return mTrackingInfo.getChangeCount(aType) - mRegisteredCounts[i];
      }
    }
    return 0;
  }

  private long[] counts(TrackingInfo aInfo)
  {
    long[] counts = new long[mEventTypes.length];
    for (int i = 0; i < mEventTypes.length; i++)
    {
      counts[i] = aInfo.getChangeCount(mEventTypes[i]);
    }
    return counts;
  }

  private static long sum(long[] aCounts)
  {
    long sum = 0;
    for (long count : aCounts)
    {
      sum += count;
    }
    return sum;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + mReference + (mTrackingInfo == null ? ", not registered]" : ", " + mTrackingInfo + "]");
  }
}
