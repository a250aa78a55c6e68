/*
 * Acts as one link in a chain of list features. Each change is passed to the next feature first,
 * and once that returns, the kind of change is recorded on the list and its ancestors through
 * TrackingInfo. For removals, the element's trackers are first notified through
 * UpdateChangeTrackersOnDeletionVisitor while its runtime nodes still exist, and only then does
 * the next feature remove them. getFeature answers CHANGETRACKER itself from the list's feature
 * factory and passes every other feature on.
 */
package com.lanritec.platform.clipboard.property.feature.list.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.changetracking.TrackEventType;
import com.lanritec.platform.clipboard.feature.changetracking.TrackingInfo;
import com.lanritec.platform.clipboard.property.Property;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.feature.ListFeature;
import com.lanritec.platform.clipboard.property.internal.ListInternal;
import com.lanritec.platform.clipboard.property.visitor.internal.UpdateChangeTrackersOnDeletionVisitor;

/**
 * CHANGETRACKER on a page list or a value list: an element added, replaced or removed (and a
 * clear) is recorded on the tracking data of the list and of its ancestors; the trackers inside a
 * removed element are told of their deletion. The feature asked for is the list's change tracker.
 */
public class ListChangeTrackingFeatureInterceptor<T extends Property> extends AbstractListFeature<T>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  public ListChangeTrackingFeatureInterceptor(ListFeature<T> aNext)
  {
    super(aNext);
  }

  @Override
  public void add(int aIndex, T aValue, ListInternal<T> aList, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree)
  {
    next().add(aIndex, aValue, aList, aDesigntimeTree, aRuntimeTree);
    // Recorded only after the delegate returns, so an add that throws leaves the counts unchanged.
    TrackingInfo.recordChange(aList, TrackEventType.ADD);
  }

  @Override
  public T set(int aIndex, T aValue, ListInternal<T> aList, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree)
  {
    T result = next().set(aIndex, aValue, aList, aDesigntimeTree, aRuntimeTree);
    // A replacement counts as one UPDATE, not as a removal plus an addition.
    TrackingInfo.recordChange(aList, TrackEventType.UPDATE);
    return result;
  }

  @Override
  public void addAll(ListInternal<T> aSource, ListInternal<T> aList, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree)
  {
    next().addAll(aSource, aList, aDesigntimeTree, aRuntimeTree);
    // One ADD for the whole batch, whatever the number of elements copied, zero included.
    TrackingInfo.recordChange(aList, TrackEventType.ADD);
  }

  @Override
  public T remove(int aIndex, ListInternal<T> aList, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree)
  {
    // Only when a runtime node exists at that index; an element without one has no trackers to
    // notify.
    if (aRuntimeTree.hasChildren() && aIndex < aRuntimeTree.childrenSize())
    {
      aRuntimeTree.getElementNodeInfo(aIndex).accept(aIndex, new UpdateChangeTrackersOnDeletionVisitor());
    }
    // The delegate runs after the notification, since it removes the element and its runtime node.
    T result = next().remove(aIndex, aList, aDesigntimeTree, aRuntimeTree);
    TrackingInfo.recordChange(aList, TrackEventType.REMOVE);
    return result;
  }

  @Override
  public void clear(ListInternal<T> aList, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree)
  {
    // Emptiness is read before clearing, because afterwards there is no way to tell whether
    // anything was removed.
    boolean wasEmpty = next().isEmpty(aList, aDesigntimeTree, aRuntimeTree);
    if (!wasEmpty && aRuntimeTree.hasChildren())
    {
      for (int i = 0; i < aRuntimeTree.childrenSize(); i++)
      {
        // Each element's runtime node is visited with its own index.
        aRuntimeTree.getElementNodeInfo(i).accept(i, new UpdateChangeTrackersOnDeletionVisitor());
      }
    }
    next().clear(aList, aDesigntimeTree, aRuntimeTree);
    // Clearing an empty list records nothing; clearing a non-empty one records a single REMOVE,
    // not one per element.
    if (!wasEmpty)
    {
      TrackingInfo.recordChange(aList, TrackEventType.REMOVE);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public <P> P getFeature(Feature aFeature, ListInternal<T> aList)
  {
    if (aFeature == Feature.CHANGETRACKER)
    {
      // The CHANGETRACKER request ends here and is built by the list's feature factory; every
      // other feature goes on down the chain.
      return (P) aList.getFeatureFactory().createListChangeTrackingFeature(aList);
    }
    return next().getFeature(aFeature, aList);
  }
}
