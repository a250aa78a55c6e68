/*
 * Builds page lists whose entries and copies carry ancestor-link information. get wraps the
 * entry's page data provider in a PageImpl linked back to the list under the entry's index.
 * getFeature answers ANCESTORLINK from the list's own link info and passes any other feature to
 * the next link in the chain. copy produces a list that keeps the link name but has no parent.
 */
package com.lanritec.platform.clipboard.property.feature.list.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.UnsupportedFeatureException;
import com.lanritec.platform.clipboard.feature.internal.AncestorLinkFeatureImpl;
import com.lanritec.platform.clipboard.feature.internal.AncestorLinkInfo;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.feature.ListFeature;
import com.lanritec.platform.clipboard.property.internal.ListImpl;
import com.lanritec.platform.clipboard.property.internal.ListInternal;
import com.lanritec.platform.clipboard.property.internal.PageImpl;
import com.lanritec.platform.clipboard.property.internal.PageInternal;

public class PageListAncestorLinkFeature extends AbstractListFeature<PageInternal> {

    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public PageListAncestorLinkFeature(ListFeature<PageInternal> aNext) {
        super(aNext);
    }

    public PageInternal get(int aIndex, ListInternal<PageInternal> aList, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree) {
        // A new PageImpl is built on every call; for example, index 3 gives an entry whose link is
        // named "3" with aList as its ancestor. The cast requires the provider's element to be a
        // PageDataProvider.
        return new PageImpl((PageDataProvider)aList.getDataProvider().get(aIndex), aDesigntimeFeatureTree, aRuntimeFeatureTree, aList.getFeatureFactory(), new AncestorLinkInfo(String.valueOf(aIndex), aList));
    }

    @SuppressWarnings("unchecked")
    public <P> P getFeature(Feature aFeature, ListInternal<PageInternal> aList) throws UnsupportedFeatureException {
        // The link info is read even when the request is then forwarded to the next feature.
        AncestorLinkInfo info = aList.getAncestorLinkInfo();
        if (aFeature == Feature.ANCESTORLINK) {
            // The feature is built from the list's own link info, with null as its second
            // argument.
            return (P) new AncestorLinkFeatureImpl(info, null);
        }
        return next().getFeature(aFeature, aList);
    }

    public ListInternal<PageInternal> copy(ListInternal<PageInternal> aList, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree) {
        // The data provider and runtime tree are copied while the design-time tree is reused; the
        // new link keeps the original name but a null ancestor, so the copy is not attached to the
        // original's parent.
        return new ListImpl<>(aList.getDataProvider().copy(), aDesigntimeTree, aRuntimeTree.copy(), aList.getFeatureFactory(), new AncestorLinkInfo(aList.getAncestorLinkInfo().getName(), null));
    }
}
