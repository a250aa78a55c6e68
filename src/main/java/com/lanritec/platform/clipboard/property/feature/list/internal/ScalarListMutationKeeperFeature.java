/*
 * Answers element reads of a value list from a data provider kept on the element's runtime node.
 * It also supplies the two hooks its base class uses to mark a list runtime tree as fully
 * decorated and to recognise one. Everything it does not handle goes to the next feature in the
 * chain.
 */
package com.lanritec.platform.clipboard.property.feature.list.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.dataproviders.ListDataProvider;
import com.lanritec.platform.clipboard.dataproviders.ScalarDataProvider;
import com.lanritec.platform.clipboard.factories.internal.Nulls;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureDataImpl;
import com.lanritec.platform.clipboard.feature.internal.AncestorLinkInfo;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.feature.ListFeature;
import com.lanritec.platform.clipboard.property.internal.ListInternal;
import com.lanritec.platform.clipboard.property.internal.ScalarImpl;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;

/**
 * MUTATIONKEEPER on a value list, the counterpart of {@link PageListMutationKeeperFeature}: an
 * element whose runtime node keeps a mutated data provider is read from that provider, and the
 * null value-list provider marks the list's runtime tree as fully decorated.
 */
public class ScalarListMutationKeeperFeature extends AbstractListMutationKeeperFeature<ScalarInternal<?>>
{
  @SuppressWarnings("unused")
  private static final String VERSION = ModuleVersion.register("$Id:$");

  public ScalarListMutationKeeperFeature(ListFeature<ScalarInternal<?>> aNext)
  {
    super(aNext);
  }

  /**
   * The runtime tree passed in is used as the element's own, so the MUTATIONKEEPER data looked up
   * here is the element's; the cast assumes that data holds a ScalarDataProvider.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Override
  public ScalarInternal<?> get(int aIndex, ListInternal<ScalarInternal<?>> aList, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree)
  {
    FeatureDataImpl.MutationKeeper<ScalarDataProvider> mutationKeeper = (FeatureDataImpl.MutationKeeper<ScalarDataProvider>) aRuntimeFeatureTree.getNodeInfo().getFeatureData(Feature.MUTATIONKEEPER);
    // With a keeper, a new ScalarImpl is built on every call over the kept provider, linked to the
    // list under the index as text (index 3 gives the key "3"). Without one, the chain below
    // answers.
    if (mutationKeeper != null)
    {
      return new ScalarImpl(mutationKeeper.getDataProvider(), aDesigntimeFeatureTree, aRuntimeFeatureTree, aList.getFeatureFactory(), new AncestorLinkInfo(String.valueOf(aIndex), aList));
    }
    return next().get(aIndex, aList, aDesigntimeFeatureTree, aRuntimeFeatureTree);
  }

  /**
   * The list is passed as data only when the tree had no children; with children, null goes in its
   * place. In both cases the null value-list provider is stored, which is what
   * isRuntimeTreeFullyDecorated looks for.
   */
  @Override
  protected FeatureDataTree markDecorated(ListInternal<ScalarInternal<?>> aList, FeatureDataTree aListRuntimeFeatureTree, boolean hadChildren)
  {
    return aListRuntimeFeatureTree.getWithFeatureAndData(Feature.MUTATIONKEEPER, hadChildren ? null : aList, Nulls.nullScalarListProvider);
  }

  /**
   * This is an identity comparison: only the shared Nulls.nullScalarListProvider instance counts.
   * A keeper holding any other provider, or no keeper at all, means not fully decorated.
   */
  @Override
  protected boolean isRuntimeTreeFullyDecorated(FeatureDataImpl.MutationKeeper<ListDataProvider> mutationKeeper)
  {
    return mutationKeeper != null && mutationKeeper.getDataProvider() == Nulls.nullScalarListProvider;
  }
}
