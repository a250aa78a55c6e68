/*
 * Serves as the visitor that modifiedSinceStreamAdoption runs over the adopted page's runtime
 * tree. Both visit forms, by key and by index, test the node's feature data for a mutation keeper.
 * At the first one found they throw, so the walk ends early and the exception itself is the
 * answer.
 */
package com.lanritec.platform.clipboard.adapters.internal;

import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.StacklessUnsupportedClipboardOperationException;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.visitor.internal.FeatureDataTree.FeatureDataTreeVisitor;

/**
 * Looks through the runtime tree of a page adopted from a stream for a node that keeps a mutation
 * (an entry set, replaced or removed since the adoption) and stops the walk at the first one by
 * throwing, for {@link LegacyPageAdapter#modifiedSinceStreamAdoption()}.
 */
class LegacyPageAdapterClosure4 implements FeatureDataTreeVisitor
{
  private final LegacyPageAdapter mPage;

  LegacyPageAdapterClosure4(LegacyPageAdapter aPage)
  {
    mPage = aPage;
  }

  @Override
  public void visit(String aKey, FeatureDataTree aNode)
  {
    check(aKey, aNode);
  }

  @Override
  public void visit(int aIndex, FeatureDataTree aNode)
  {
    // The index is turned into text, so the exception names the entry in the same way for lists
    // and for pages.
    check(String.valueOf(aIndex), aNode);
  }

  private void check(String aKey, FeatureDataTree aNode)
  {
    if (aNode.getNodeInfo().getFeatureData(Feature.MUTATIONKEEPER) != null)
    {
      throw new StacklessUnsupportedClipboardOperationException("Modified since stream adoption: " + mPage.getReference(), aKey);
    }
  }
}
