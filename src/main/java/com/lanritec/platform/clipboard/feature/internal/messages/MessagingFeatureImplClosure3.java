/*
 * Visits the nodes of a runtime feature tree and adds the size of each node's MESSAGES list to a
 * counter shared with the caller, which reads the total after the walk.
 */
package com.lanritec.platform.clipboard.feature.internal.messages;

import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.visitor.internal.FeatureDataTree.FeatureDataTreeVisitor;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the messages on every node of a runtime tree, for
 * {@link MessagingFeatureImpl#getMessagesCountAll()}.
 */
class MessagingFeatureImplClosure3 implements FeatureDataTreeVisitor
{
  private final MessagingFeatureImpl mFeature;

  /**
   * The counter comes from the caller; this visitor only adds to it and never resets it.
   */
  private final AtomicInteger mCount;

  MessagingFeatureImplClosure3(MessagingFeatureImpl aFeature, AtomicInteger aCount)
  {
    mFeature = aFeature;
    mCount = aCount;
  }

  @Override
  public void visit(String aKey, FeatureDataTree aNode)
  {
    count(aNode);
  }

  @Override
  public void visit(int aIndex, FeatureDataTree aNode)
  {
    count(aNode);
  }

  private void count(FeatureDataTree aNode)
  {
    List<String[]> messages = aNode.getNodeInfo().getFeatureData(Feature.MESSAGES);
    // Nodes without message data add nothing to the total.
    if (messages != null)
    {
      mCount.addAndGet(messages.size());
    }
  }
}
