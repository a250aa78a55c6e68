/*
 * Wraps the list operations of a feature chain so that each read of a list passes the list's
 * change tracker to ReadTrackerFeature after the next feature in the chain has answered. Element
 * reads and membership tests register for every change kind. Size and emptiness checks register
 * only for additions and removals. Asking for the READ_TRACKER feature yields a fresh
 * ReadTrackerFeature over the list, and every other feature request goes on down the chain.
 */
package com.lanritec.platform.clipboard.property.feature.list.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.changetracking.TrackEventType;
import com.lanritec.platform.clipboard.feature.internal.ReadTrackerFeature;
import com.lanritec.platform.clipboard.property.Property;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.feature.ListFeature;
import com.lanritec.platform.clipboard.property.internal.ListInternal;

/**
 * READ_TRACKER on a list: reading an element or testing membership depends on every change of
 * the list, reading its size only on elements added or removed; the list's change tracker goes
 * into the read scope open above it for those kinds. The values read inside an element are
 * recorded by the element itself.
 */
public class ListReadTrackerInterceptor<T extends Property> extends AbstractListFeature<T>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  public ListReadTrackerInterceptor(ListFeature<T> aNext)
  {
    super(aNext);
  }

  /**
   * The read is recorded only after next() returns, so a get that throws (for example on a bad
   * index) leaves nothing in the read scope.
   */
  @Override
  public T get(int aIndex, ListInternal<T> aList, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree)
  {
    T element = next().get(aIndex, aList, aDesigntimeTree, aRuntimeTree);
    ReadTrackerFeature.recordRead(aList);
    return element;
  }

  @Override
  public boolean contains(T aElement, ListInternal<T> aList, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree)
  {
    boolean contains = next().contains(aElement, aList, aDesigntimeTree, aRuntimeTree);
    ReadTrackerFeature.recordRead(aList);
    return contains;
  }

  /**
   * Registering only ADD and REMOVE means that replacing an element's value, which leaves the
   * count unchanged, is not a change for a reader of size. isEmpty below follows the same rule for
   * the same reason.
   */
  @Override
  public int size(ListInternal<T> aList, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree)
  {
    int size = next().size(aList, aDesigntimeTree, aRuntimeTree);
    ReadTrackerFeature.recordRead(aList, TrackEventType.ADD, TrackEventType.REMOVE);
    return size;
  }

  @Override
  public boolean isEmpty(ListInternal<T> aList, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree)
  {
    boolean empty = next().isEmpty(aList, aDesigntimeTree, aRuntimeTree);
    ReadTrackerFeature.recordRead(aList, TrackEventType.ADD, TrackEventType.REMOVE);
    return empty;
  }

  /**
   * A new ReadTrackerFeature is built on every request; nothing is cached on the interceptor.
   */
  @SuppressWarnings("unchecked")
  @Override
  public <P> P getFeature(Feature aFeature, ListInternal<T> aList)
  {
    if (aFeature == Feature.READ_TRACKER)
    {
      return (P) new ReadTrackerFeature(aList);
    }
    return next().getFeature(aFeature, aList);
  }
}
