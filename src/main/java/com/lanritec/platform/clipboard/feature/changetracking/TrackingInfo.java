/*
 * Keeps per-node change counters as CHANGETRACKER feature data in a property's runtime tree.
 * getOrCreate attaches a counter set to a node. After that, recordChange walks from a changed
 * property up through its ancestor links and bumps the counter on every node that has one, so a
 * node counts changes anywhere in its subtree. Nodes without data are skipped, not given data, so
 * only nodes that already registered accumulate counts.
 */
package com.lanritec.platform.clipboard.feature.changetracking;

import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.internal.AncestorLinkInfo;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;

import java.io.Serializable;

/**
 * The CHANGETRACKER data of a runtime node: how many changes of each kind the node, or a node of
 * its subtree, went through. A tracker keeps the counts it saw when it registered and reports a
 * change when they move on.
 */
public class TrackingInfo implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * One slot per TrackEventType, indexed by ordinal; the counters only ever grow.
   */
  private final long[] mCounts = new long[TrackEventType.values().length];

  public void recordChange(TrackEventType aType)
  {
    mCounts[aType.ordinal()]++;
  }

  /**
   * The count of the given kinds of change, of all kinds when none is given.
   */
  public long getChangeCount(TrackEventType... aTypes)
  {
    // Null and empty arguments both mean every kind; for counts ADD 2, UPDATE 1, REMOVE 3 this
    // gives 6 with no arguments and 5 for ADD, REMOVE. A kind passed twice is summed twice.
    TrackEventType[] types = aTypes == null || aTypes.length == 0 ? TrackEventType.values() : aTypes;
    long count = 0;
    for (TrackEventType type : types)
    {
      count += mCounts[type.ordinal()];
    }
    return count;
  }

  /**
   * The tracking data on the node of the property, null when nothing registered there yet.
   */
  public static TrackingInfo get(PropertyInternal aProperty)
  {
    FeatureDataTree tree = aProperty.getRuntimeTree();
    // A property without a runtime tree cannot carry data, so the answer is null without a lookup.
    return tree == null ? null : (TrackingInfo) tree.getNodeInfo().getFeatureData(Feature.CHANGETRACKER);
  }

  /**
   * The tracking data on the node of the property, put there first when missing.
   */
  public static TrackingInfo getOrCreate(PropertyInternal aProperty)
  {
    TrackingInfo info = get(aProperty);
    if (info == null)
    {
      info = new TrackingInfo();
      // Keeps the tree the property links into its ancestors', so a later read finds the data.
      aProperty.setRuntimeTree(aProperty.getRuntimeTree().getWithFeatureAndData(Feature.CHANGETRACKER, aProperty, info));
    }
    return info;
  }

  /**
   * Records the change on the property's node and on those of its ancestors: a tracker follows
   * the changes of the whole subtree.
   */
  public static void recordChange(PropertyInternal aProperty, TrackEventType aType)
  {
    Object current = aProperty;
    // The walk ends when a link is missing or the parent is not a PropertyInternal, that is past
    // the top of the property tree.
    while (current instanceof PropertyInternal)
    {
      PropertyInternal property = (PropertyInternal) current;
      TrackingInfo info = get(property);
      // Only nodes that already carry data are counted; nothing is created on the way up.
      if (info != null)
      {
        info.recordChange(aType);
      }
      AncestorLinkInfo link = property.getAncestorLinkInfo();
      current = link == null ? null : link.getParent();
    }
  }

  @Override
  public String toString()
  {
    return "added " + mCounts[TrackEventType.ADD.ordinal()] + ", updated " + mCounts[TrackEventType.UPDATE.ordinal()]
        + ", removed " + mCounts[TrackEventType.REMOVE.ordinal()];
  }
}
