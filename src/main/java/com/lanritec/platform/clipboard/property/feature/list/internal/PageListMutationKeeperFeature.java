/*
 * Lets a page list serve its entries from a mutation keeper stored on the runtime feature tree.
 * get checks the runtime tree's MUTATIONKEEPER data and, when a keeper is present, builds the page
 * from the keeper's data provider; otherwise it defers to the next feature. markDecorated and
 * isRuntimeTreeFullyDecorated supply the page-list marker: markDecorated stores
 * Nulls.nullPageListProvider, and isRuntimeTreeFullyDecorated checks for exactly that provider.
 */
package com.lanritec.platform.clipboard.property.feature.list.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.dataproviders.ListDataProvider;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.factories.internal.Nulls;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureDataImpl;
import com.lanritec.platform.clipboard.feature.internal.AncestorLinkInfo;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.feature.ListFeature;
import com.lanritec.platform.clipboard.property.internal.ListInternal;
import com.lanritec.platform.clipboard.property.internal.PageImpl;
import com.lanritec.platform.clipboard.property.internal.PageInternal;

public class PageListMutationKeeperFeature extends AbstractListMutationKeeperFeature<PageInternal> {

    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public PageListMutationKeeperFeature(ListFeature<PageInternal> aNext) {
        super(aNext);
    }

    @SuppressWarnings("unchecked")
    public PageInternal get(int aIndex, ListInternal<PageInternal> aList, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree) {
        // The keeper is looked up on the runtime tree's node info; the unchecked cast assumes it
        // holds page data providers.
        FeatureDataImpl.MutationKeeper<PageDataProvider> mutationKeeper = (FeatureDataImpl.MutationKeeper<PageDataProvider>)aRuntimeFeatureTree.getNodeInfo().getFeatureData(Feature.MUTATIONKEEPER);
        if (mutationKeeper != null) {
            // The page's data comes only from the keeper's provider; aIndex is used solely to name
            // the ancestor link.
            return new PageImpl(mutationKeeper.getDataProvider(), aDesigntimeFeatureTree, aRuntimeFeatureTree, aList.getFeatureFactory(), new AncestorLinkInfo(String.valueOf(aIndex), aList));
        } else {
            return next().get(aIndex, aList, aDesigntimeFeatureTree, aRuntimeFeatureTree);
        }
    }

    protected FeatureDataTree markDecorated(ListInternal<PageInternal> aList, FeatureDataTree aListRuntimeFeatureTree, boolean hadChildren) {
        // Returns the tree produced by getWithFeatureAndData; the list is passed only when the
        // tree had no children, otherwise null.
        return aListRuntimeFeatureTree.getWithFeatureAndData(Feature.MUTATIONKEEPER, hadChildren ? null : aList, Nulls.nullPageListProvider);
    }

    protected boolean isRuntimeTreeFullyDecorated(FeatureDataImpl.MutationKeeper<ListDataProvider> mutationKeeper) {
        // This is an identity comparison, so a missing keeper, or one holding any other provider,
        // counts as not fully decorated.
        return mutationKeeper != null && mutationKeeper.getDataProvider() == Nulls.nullPageListProvider;
    }
}
