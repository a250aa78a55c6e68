/*
 * Refreshes the mutations kept on a runtime tree's children from a source page provider, walking
 * the tree while a stack tracks the source entry that matches each node. The first keyed visit is
 * the root and only pushes the whole source, or NONE when the source is null. Each later keyed
 * visit reads the source entry with the same key and type and merges it into the node's keeper
 * when both are present. It then pushes that entry if it is a page, so the children can look
 * themselves up in it; otherwise it pushes NONE. Indexed visits always push NONE, and every end
 * callback pops once.
 */
package com.lanritec.platform.clipboard.utils.internal.MutationKeeperFeatureUtils;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.dataproviders.DataProvider;
import com.lanritec.platform.clipboard.dataproviders.ListDataProvider;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureDataImpl;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.visitor.internal.FeatureDataTree.FeatureDataTreeVisitor;
import com.lanritec.platform.clipboard.types.ValueType;

import java.util.ArrayDeque;

/**
 * Merges a source page provider into the mutations kept on a runtime tree's children (the root's
 * keeper is merged by the caller): where a child node keeps a provider for an entry the source
 * has too, the source's entry is merged into it (pages and lists entry by entry, a value
 * replaced), and an entry marked deleted takes the source's entry again. Embedded pages of the
 * source are followed down along the nodes that have children.
 */
public class MergeSourceDataProviderToRuntimeTreeVisitor implements FeatureDataTreeVisitor
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Pushed wherever a node has no matching source page, because ArrayDeque accepts no null
   * elements.
   */
  private static final Object NONE = new Object();

  private final PageDataProvider mSource;

  private final ArrayDeque<Object> mSources = new ArrayDeque<>();

  public MergeSourceDataProviderToRuntimeTreeVisitor(PageDataProvider aSource)
  {
    mSource = aSource;
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Override
  public void visit(String aKey, FeatureDataTree aNode)
  {
    if (mSources.isEmpty())
    {
      mSources.push(mSource == null ? NONE : mSource);
      return;
    }
    Object parent = mSources.peek();
    // When the parent is NONE or the source page lacks the key, this node and everything below it
    // are left untouched.
    if (!(parent instanceof PageDataProvider) || !((PageDataProvider) parent).containsKey(aKey))
    {
      mSources.push(NONE);
      return;
    }
    PageDataProvider sourcePage = (PageDataProvider) parent;
    ValueType type = sourcePage.getChildType(aKey);
    DataProvider sourceChild = child(sourcePage, aKey, type);
    FeatureDataImpl.MutationKeeper keeper = aNode.getNodeInfo().getFeatureData(Feature.MUTATIONKEEPER);
    if (keeper != null && sourceChild != null)
    {
      DataProvider kept = keeper.getDataProvider();
      // A keeper marked deleted, or one whose kept type differs from the source's, is not merged:
      // it takes the source entry instead. A page goes through convertToMapProvider; any other
      // type is copied.
      if (keeper.isDeleted() || kept.type() != type)
      {
        keeper.setDataProvider(type == ValueType.PAGE ? MutationKeeperUtils.convertToMapProvider((PageDataProvider) sourceChild) : sourceChild.copy());
      }
      else if (type == ValueType.PAGE)
      {
        keeper.setDataProvider(MutationKeeperUtils.mergeProvides((PageDataProvider) kept, (PageDataProvider) sourceChild));
      }
      else if (type == ValueType.PAGELIST || type == ValueType.SCALARLIST)
      {
        // The kept list is first made mutable, then the source list is merged into it according to
        // the list type, and the result becomes the kept provider.
        ListDataProvider target = MutationKeeperUtils.convertToMutableProvider((ListDataProvider) kept);
        MutationKeeperUtils.mergeList(type, target, (ListDataProvider) sourceChild);
        keeper.setDataProvider(target);
      }
      else
      {
        keeper.setDataProvider(sourceChild.copy());
      }
    }
    // Only a page can serve its children's lookups, so lists and scalars push NONE. A node without
    // a keeper still passes its source page down to its children.
    mSources.push(type == ValueType.PAGE && sourceChild != null ? sourceChild : NONE);
  }

  @Override
  public void visit(int aIndex, FeatureDataTree aNode)
  {
    // Lists are merged whole at their own node.
    mSources.push(NONE);
  }

  @Override
  public void visitEnd(String aKey, FeatureDataTree aNode)
  {
    mSources.pop();
  }

  @Override
  public void visitEnd(int aIndex, FeatureDataTree aNode)
  {
    mSources.pop();
  }

  private static DataProvider child(PageDataProvider aPage, String aKey, ValueType aType)
  {
    switch (aType)
    {
      case PAGE:
        return aPage.getPage(aKey);
      case SCALAR:
        return aPage.getScalar(aKey);
      case PAGELIST:
        return aPage.getPageList(aKey);
      case SCALARLIST:
        return aPage.getScalarList(aKey);
      default:
        // Any other type gives null, which skips the merge and makes the caller push NONE.
        return null;
    }
  }
}
