/*
 * For each node it is handed, looks up the node's CHANGETRACKER data and records a REMOVE on it.
 * Key and index play no part, so both visit forms do the same. Nodes without tracking data are
 * skipped, so a subtree that holds no trackers passes through with no effect.
 */
package com.lanritec.platform.clipboard.property.visitor.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.changetracking.TrackEventType;
import com.lanritec.platform.clipboard.feature.changetracking.TrackingInfo;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.visitor.internal.FeatureDataTree.FeatureDataTreeVisitor;

/**
 * Walks the runtime tree of a subtree that is going away (removed, replaced or passivated) and
 * records a removal on the tracking data of each node, so that every tracker registered in that
 * subtree reports a change.
 */
public class UpdateChangeTrackersOnDeletionVisitor implements FeatureDataTreeVisitor
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Override
  public void visit(String aKey, FeatureDataTree aNode)
  {
    markDeleted(aNode);
  }

  @Override
  public void visit(int aIndex, FeatureDataTree aNode)
  {
    markDeleted(aNode);
  }

  private void markDeleted(FeatureDataTree aNode)
  {
    TrackingInfo info = aNode.getNodeInfo().getFeatureData(Feature.CHANGETRACKER);
    if (info != null)
    {
      info.recordChange(TrackEventType.REMOVE);
    }
  }
}
