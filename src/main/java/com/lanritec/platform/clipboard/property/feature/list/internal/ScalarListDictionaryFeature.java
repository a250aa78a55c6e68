/*
 * Answers DICTIONARY requests for scalar lists by wrapping the property info stored on the list's
 * design-time tree in a ScalarListDictionaryFeatureImpl, and passes every other request down the
 * feature chain.
 */
package com.lanritec.platform.clipboard.property.feature.list.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.UnsupportedFeatureException;
import com.lanritec.platform.clipboard.feature.internal.ScalarListDictionaryFeatureImpl;
import com.lanritec.platform.clipboard.property.feature.ListFeature;
import com.lanritec.platform.clipboard.property.internal.ListInternal;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;

public class ScalarListDictionaryFeature<T> extends AbstractListFeature<ScalarInternal<T>> {

    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public ScalarListDictionaryFeature(ListFeature<ScalarInternal<T>> aNext) {
        super(aNext);
    }

    @SuppressWarnings("unchecked")
    public <P> P getFeature(Feature aFeature, ListInternal<ScalarInternal<T>> aList) throws UnsupportedFeatureException
    {
        if (aFeature == Feature.DICTIONARY) {
            // The info is read from the node info of the list's design-time tree; the cast assumes
            // the stored data is an ImmutablePropertyInfo.
            ImmutablePropertyInfo info = (ImmutablePropertyInfo) aList.getDesignTimeTree().getNodeInfo().getFeatureData(aFeature);
            if (info != null) {
                return (P)new ScalarListDictionaryFeatureImpl(info);
            }
        }
        // Used for other features and for DICTIONARY when no info is stored, so a missing entry is
        // left to the rest of the chain.
        return (P)next().getFeature(aFeature, aList);

    }
}
