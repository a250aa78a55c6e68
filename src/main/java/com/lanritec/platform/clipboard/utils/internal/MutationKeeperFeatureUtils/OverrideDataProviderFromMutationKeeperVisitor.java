/*
 * Applies the mutations kept in a runtime tree to a merged page provider, walking the tree with a
 * stack that holds one write target per visited node. The first keyed visit is the root and pushes
 * the merged provider. Each later visit works on its parent's target. On a page, the entry is
 * kept, removed, or replaced by a copy of the keeper's provider. On a list, the element is kept or
 * replaced in the same way. The pushed target is where that node's children write. NONE stops all
 * writes below it, and each end callback pops once.
 */
package com.lanritec.platform.clipboard.utils.internal.MutationKeeperFeatureUtils;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.dataproviders.DataProvider;
import com.lanritec.platform.clipboard.dataproviders.ListDataProvider;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.dataproviders.ScalarDataProvider;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureDataImpl;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.visitor.internal.FeatureDataTree.FeatureDataTreeVisitor;
import com.lanritec.platform.clipboard.types.ValueType;

import java.util.ArrayDeque;

/**
 * Walks a runtime tree and writes the mutations it keeps into a merged provider built from the
 * node's data: an entry or element whose node keeps a provider takes a copy of that provider, a
 * node marked deleted takes the entry away, and a node with no keeper leaves the entry as it is
 * while its children are applied inside it. The root's own keeper is merged by the caller.
 */
public class OverrideDataProviderFromMutationKeeperVisitor implements FeatureDataTreeVisitor
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * The page provider being written into. It is changed in place and nothing is returned.
   */
  private final PageDataProvider mMerge;

  /**
   * The provider each visited node's children are written into; null below an entry that is gone.
   */
  private final ArrayDeque<Object> mTargets = new ArrayDeque<>();

  /**
   * Pushed wherever a node's children have nothing to write into: a scalar, a removed entry, a
   * missing key or an index out of range. ArrayDeque does not accept null.
   */
  private static final Object NONE = new Object();

  public OverrideDataProviderFromMutationKeeperVisitor(PageDataProvider aMerge)
  {
    mMerge = aMerge;
  }

  @Override
  public void visit(String aKey, FeatureDataTree aNode)
  {
    if (mTargets.isEmpty())
    {
      mTargets.push(mMerge);
      return;
    }
    Object parent = mTargets.peek();
    // The children of a list, a scalar or a removed entry have no page to write into.
    if (!(parent instanceof PageDataProvider))
    {
      mTargets.push(NONE);
      return;
    }
    PageDataProvider page = (PageDataProvider) parent;
    FeatureDataImpl.MutationKeeper<DataProvider> keeper = aNode.getNodeInfo().getFeatureData(Feature.MUTATIONKEEPER);
    if (keeper == null)
    {
      // Without a keeper, the walk descends into the existing entry so that keepers further down
      // still apply. A scalar or a missing key gives NONE.
      mTargets.push(existingChild(page, aKey));
    }
    else if (keeper.isDeleted())
    {
      // A deleted keeper removes the key from the page, so its subtree has nothing left to change.
      page.remove(aKey);
      mTargets.push(NONE);
    }
    else
    {
      mTargets.push(putCopy(page, aKey, keeper.getDataProvider()));
    }
  }

  @Override
  public void visit(int aIndex, FeatureDataTree aNode)
  {
    Object parent = mTargets.peek();
    // An index past the end, such as 3 on a list of size 3, has no element to replace, so it is
    // skipped together with its subtree.
    if (!(parent instanceof ListDataProvider) || aIndex >= ((ListDataProvider) parent).size())
    {
      mTargets.push(NONE);
      return;
    }
    @SuppressWarnings("unchecked")
    ListDataProvider<DataProvider> list = (ListDataProvider<DataProvider>) parent;
    FeatureDataImpl.MutationKeeper<DataProvider> keeper = aNode.getNodeInfo().getFeatureData(Feature.MUTATIONKEEPER);
    if (keeper != null && keeper.isDeleted())
    {
      // Removed elements are already gone from the list's own provider, so their children have no target.
      mTargets.push(NONE);
    }
    else if (keeper == null)
    {
      mTargets.push(list.get(aIndex));
    }
    else
    {
      DataProvider copy = mutableCopy(keeper.getDataProvider());
      // The copy, not the keeper's provider, is stored and pushed, so the children's writes leave
      // the keeper unchanged.
      list.set(aIndex, copy);
      mTargets.push(copy);
    }
  }

  @Override
  public void visitEnd(String aKey, FeatureDataTree aNode)
  {
    mTargets.pop();
  }

  @Override
  public void visitEnd(int aIndex, FeatureDataTree aNode)
  {
    mTargets.pop();
  }

  private Object existingChild(PageDataProvider aPage, String aKey)
  {
    ValueType type = aPage.containsKey(aKey) ? aPage.getChildType(aKey) : ValueType.UNKNOWN;
    switch (type)
    {
      case PAGE:
        return aPage.getPage(aKey);
      case PAGELIST:
        return aPage.getPageList(aKey);
      case SCALARLIST:
        return aPage.getScalarList(aKey);
      default:
        return NONE;
    }
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  private Object putCopy(PageDataProvider aPage, String aKey, DataProvider aProvider)
  {
    DataProvider copy = mutableCopy(aProvider);
    // For pages and lists, the value returned by the put becomes the target for the children. A
    // scalar has no children, so NONE is returned.
    switch (copy.type())
    {
      case PAGE:
        return aPage.putPage(aKey, (PageDataProvider) copy);
      case PAGELIST:
        return aPage.putPageList(aKey, (ListDataProvider) copy);
      case SCALARLIST:
        return aPage.putScalarList(aKey, (ListDataProvider) copy);
      case SCALAR:
        aPage.putScalar(aKey, (ScalarDataProvider) copy);
        return NONE;
      default:
        return NONE;
    }
  }

  /**
   * The merged provider is written into by the children's mutations, so the keeper's own provider
   * is never put there as it is.
   */
  @SuppressWarnings("rawtypes")
  private static DataProvider mutableCopy(DataProvider aProvider)
  {
    if (aProvider.type() == ValueType.PAGE)
    {
      return MutationKeeperUtils.convertToMapProvider((PageDataProvider) aProvider);
    }
    if (aProvider.type() == ValueType.PAGELIST || aProvider.type() == ValueType.SCALARLIST)
    {
      // A list is copied and then made mutable. A page goes straight to convertToMapProvider, and
      // a scalar is only copied.
      return MutationKeeperUtils.convertToMutableProvider((ListDataProvider) aProvider.copy());
    }
    return aProvider.copy();
  }
}
