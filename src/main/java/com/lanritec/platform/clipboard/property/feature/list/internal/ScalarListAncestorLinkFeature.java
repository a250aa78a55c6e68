/*
 * Gives scalar lists and their entries ancestor-link information. get wraps the entry's scalar
 * data provider in a ScalarImpl whose link is named by the index and points at the list.
 * getFeature answers ANCESTORLINK from the list's own link info and forwards any other request.
 * copy returns a list with copied data and runtime tree that keeps the link name but has no
 * parent.
 */
package com.lanritec.platform.clipboard.property.feature.list.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.dataproviders.ScalarDataProvider;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.UnsupportedFeatureException;
import com.lanritec.platform.clipboard.feature.internal.AncestorLinkFeatureImpl;
import com.lanritec.platform.clipboard.feature.internal.AncestorLinkInfo;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.feature.ListFeature;
import com.lanritec.platform.clipboard.property.internal.ListImpl;
import com.lanritec.platform.clipboard.property.internal.ListInternal;
import com.lanritec.platform.clipboard.property.internal.ScalarImpl;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;

public class ScalarListAncestorLinkFeature<T> extends AbstractListFeature<ScalarInternal<T>> {

    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public ScalarListAncestorLinkFeature(ListFeature<ScalarInternal<T>> aNext) {
        super(aNext);
    }

    public ScalarInternal<T> get(int aIndex, ListInternal<ScalarInternal<T>> aList, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree) {
        // Each call creates a new ScalarImpl; for example, index 0 yields an entry whose link is
        // named "0" with aList as its ancestor. The cast requires a ScalarDataProvider element.
        return new ScalarImpl<>((ScalarDataProvider)aList.getDataProvider().get(aIndex), aDesigntimeFeatureTree, aRuntimeFeatureTree, aList.getFeatureFactory(), new AncestorLinkInfo(String.valueOf(aIndex), aList));
    }

    @SuppressWarnings("unchecked")
    public <P> P getFeature(Feature aFeature, ListInternal<ScalarInternal<T>> aList) throws UnsupportedFeatureException {
        // The link info is fetched before the feature check, even for requests that are forwarded.
        AncestorLinkInfo info = aList.getAncestorLinkInfo();
        if (aFeature == Feature.ANCESTORLINK) {
            // Built from the list's own link info with null as the second argument.
            return (P)new AncestorLinkFeatureImpl(info, null);
        }
        // Any feature other than ANCESTORLINK is resolved further down the chain.
        return next().getFeature(aFeature, aList);
    }

    public ListInternal<ScalarInternal<T>> copy(ListInternal<ScalarInternal<T>> aList, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree) {
        // The design-time tree is shared, while the data provider and runtime tree are copied; a
        // null ancestor detaches the copy from the original's parent.
        return new ListImpl<>(aList.getDataProvider().copy(), aDesigntimeTree, aRuntimeTree.copy(), aList.getFeatureFactory(), new AncestorLinkInfo(aList.getAncestorLinkInfo().getName(), null));
    }
}
