/*
 * Merges a source runtime tree into a target tree by walking the source while two stacks move in
 * step: the source nodes visited and the target nodes matched to them. The first keyed visit is
 * the root; it merges into the tree given to the constructor. Each later visit finds or creates
 * the child under the top target, in its page by key or in its list by index, and merges into that
 * child. When the parent target is the NO_TARGET marker, or holds the other kind of container, the
 * child gets NO_TARGET and its whole subtree is skipped. The end callbacks pop both stacks, and
 * the last pop sets the target tree on the property.
 */
package com.lanritec.platform.clipboard.utils.internal.MutationKeeperFeatureUtils;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.factories.internal.Nulls;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureDataImpl;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.RuntimeTreeImpl;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;
import com.lanritec.platform.clipboard.property.visitor.internal.FeatureDataTree.FeatureDataTreeVisitor;

import java.util.ArrayDeque;
import java.util.LinkedList;
import java.util.List;

/**
 * Merges the visited runtime tree into a target runtime tree, node by node along the same keys
 * and indexes (nodes missing in the target are made): each target node gains the runtime
 * features of the visited node, with a copy of its kept mutations and messages. The mutations a
 * child keeps win over the target's; at the root they are taken only where the target keeps none,
 * its data being merged by the caller. Once done, the target tree is the property's runtime tree.
 */
public class MergeRuntimeTreeVisitor implements FeatureDataTreeVisitor
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final PropertyInternal mProperty;

  private final FeatureDataTree mTargetTree;

  /**
   * The top is the target that receives the children of the node being visited. It holds NO_TARGET
   * rather than null, because ArrayDeque rejects null elements.
   */
  private final ArrayDeque<FeatureDataTree> mTargets = new ArrayDeque<>();

  /**
   * Holds the source nodes being visited. The type of the top node tells an empty target parent
   * which kind of container to create.
   */
  private final ArrayDeque<FeatureDataTree> mVisited = new ArrayDeque<>();

  public MergeRuntimeTreeVisitor(PropertyInternal aProperty, FeatureDataTree aTargetTree)
  {
    mProperty = aProperty;
    mTargetTree = aTargetTree;
  }

  @Override
  public void visit(String aKey, FeatureDataTree aNode)
  {
    // An empty stack means this is the root visit, which has no parent target to look in.
    if (mTargets.isEmpty())
    {
      merge(aNode, mTargetTree, true);
      enter(aNode, mTargetTree);
      return;
    }
    FeatureDataTree parent = mTargets.peek();
    FeatureDataTree target = null;
    if (parent != NO_TARGET && parent instanceof RuntimeTreeImpl)
    {
      RuntimeTreeImpl parentTree = (RuntimeTreeImpl) parent;
      // A target that already holds a list cannot take keyed children, so this child stays
      // unmerged. The indexed visit makes the same check against a page.
      if (parentTree.getRuntimeTreeList() == null)
      {
        // Gives the target a page container, of the visited parent's type, when it has none yet,
        // so the lookup below has a page to read.
        parentTree.ensureTreePageNotEmpty(mVisited.peek().type());
        target = parentTree.getRuntimeTreePage().get(aKey);
        if (target == null)
        {
          target = new RuntimeTreeImpl(Nulls.nullFeatureMetaData());
          parentTree.getRuntimeTreePage().put(aKey, target);
        }
        merge(aNode, target, false);
      }
    }
    enter(aNode, target);
  }

  @Override
  public void visit(int aIndex, FeatureDataTree aNode)
  {
    FeatureDataTree parent = mTargets.peek();
    FeatureDataTree target = null;
    if (parent != NO_TARGET && parent instanceof RuntimeTreeImpl)
    {
      RuntimeTreeImpl parentTree = (RuntimeTreeImpl) parent;
      if (parentTree.getRuntimeTreePage() == null)
      {
        parentTree.ensureTreeListNotEmpty(mVisited.peek().type());
        List<FeatureDataTree> elements = parentTree.getRuntimeTreeList();
        // Pads the list with nulls up to the index. For example, an empty list visited at index 2
        // gets three nulls, and slot 2 then gets a new node. Slots 0 and 1 stay null until they
        // are visited.
        while (elements.size() <= aIndex)
        {
          elements.add(null);
        }
        target = elements.get(aIndex);
        if (target == null)
        {
          target = new RuntimeTreeImpl(Nulls.nullFeatureMetaData());
          elements.set(aIndex, target);
        }
        merge(aNode, target, false);
      }
    }
    enter(aNode, target);
  }

  @Override
  public void visitEnd(String aKey, FeatureDataTree aNode)
  {
    leave();
  }

  @Override
  public void visitEnd(int aIndex, FeatureDataTree aNode)
  {
    leave();
  }

  private void enter(FeatureDataTree aVisited, FeatureDataTree aTarget)
  {
    mVisited.push(aVisited);
    // Below a node that has no place in the target nothing is merged.
    mTargets.push(aTarget == null ? NO_TARGET : aTarget);
  }

  private void leave()
  {
    mVisited.pop();
    mTargets.pop();
    // Only the leave that empties the stacks, which is the root's, sets the runtime tree. The
    // identity check skips the set when the property already has this tree.
    if (mTargets.isEmpty() && mProperty != null && mProperty.getRuntimeTree() != mTargetTree)
    {
      mProperty.setRuntimeTree(mTargetTree);
    }
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  private void merge(FeatureDataTree aSource, FeatureDataTree aTarget, boolean aIsRoot)
  {
    FeatureDataTree.FeatureData source = aSource.getNodeInfo();
    int features = source.getFeaturesCombination();
    // Merges only features that the source has switched on and that count as runtime features. For
    // example, a source with MESSAGES on gives the target a new LinkedList holding the same
    // messages, so list changes on either side do not reach the other.
    for (Feature feature : Feature.values())
    {
      if ((features & feature.featureID()) == 0 || !Feature.FeatureCharacteristics.isRuntimeFeature(feature))
      {
        continue;
      }
      Object data = null;
      if (feature == Feature.MUTATIONKEEPER)
      {
        FeatureDataImpl.MutationKeeper keeper = source.getFeatureData(feature);
        boolean targetKeeps = aTarget.getNodeInfo().getFeatureData(feature) != null;
        // At the root, a target that already has a keeper keeps it. Below the root, a copy of the
        // source's keeper replaces the target's.
        if (keeper != null && !(aIsRoot && targetKeeps))
        {
          data = keeper.copy();
        }
      }
      else if (feature == Feature.MESSAGES)
      {
        List messages = source.getFeatureData(feature);
        data = messages == null ? null : new LinkedList(messages);
      }
      // When there is no data to set, the feature is still switched on in the target if it is off.
      // The target therefore ends up with every runtime feature the source has.
      if (data != null)
      {
        aTarget.getWithFeatureAndData(feature, null, data);
      }
      else if ((aTarget.getNodeInfo().getFeaturesCombination() & feature.featureID()) == 0)
      {
        aTarget.getWithFeatureAndData(feature, null);
      }
    }
  }

  /**
   * Stands for the missing target of a subtree that cannot be merged.
   */
  private static final FeatureDataTree NO_TARGET = Nulls.nullRuntimeTree();
}
