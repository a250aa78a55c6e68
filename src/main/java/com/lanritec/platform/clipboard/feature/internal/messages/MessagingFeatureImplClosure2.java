/*
 * Visits the nodes of a runtime feature tree and empties each node's MESSAGES list, whether the
 * node is reached by key or by index.
 */
package com.lanritec.platform.clipboard.feature.internal.messages;

import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.visitor.internal.FeatureDataTree.FeatureDataTreeVisitor;

import java.util.List;

/**
 * Clears the message list of every node of a runtime tree, for
 * {@link MessagingFeatureImpl#clearEmbeddedMessages()}.
 */
class MessagingFeatureImplClosure2 implements FeatureDataTreeVisitor
{
  private final MessagingFeatureImpl mFeature;

  MessagingFeatureImplClosure2(MessagingFeatureImpl aFeature)
  {
    mFeature = aFeature;
  }

  @Override
  public void visit(String aKey, FeatureDataTree aNode)
  {
    clear(aNode);
  }

  @Override
  public void visit(int aIndex, FeatureDataTree aNode)
  {
    clear(aNode);
  }

  private void clear(FeatureDataTree aNode)
  {
    List<String[]> messages = aNode.getNodeInfo().getFeatureData(Feature.MESSAGES);
    if (messages != null)
    {
      // The list is cleared in place, not removed, so the node keeps its MESSAGES data, and anyone
      // holding that list sees it empty.
      messages.clear();
    }
  }
}
