/*
 * Adds messaging to a page's feature chain. A request for Feature.MESSAGES is answered by the
 * page's own feature factory, and any other request goes to the next feature.
 */
package com.lanritec.platform.clipboard.property.feature.page.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.UnsupportedFeatureException;
import com.lanritec.platform.clipboard.property.feature.PageFeature;
import com.lanritec.platform.clipboard.property.internal.PageInternal;

/**
 * Delegate the Message related operations to the relevantObject.
 * 
 */
public class PageMessagingFeature extends AbstractPageFeature {

    @SuppressWarnings("hiding")
    private static final String  VERSION  = ModuleVersion.register("$Id:$");

    public PageMessagingFeature(PageFeature aNext) {
        super(aNext);
    }

    /**
     * The unchecked cast means the caller's expected type must match what getMessagingFeature
     * returns, or a ClassCastException surfaces at the caller.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getFeature(Feature aFeature, PageInternal aPage) throws UnsupportedFeatureException {
        if (aFeature == Feature.MESSAGES) {
            return (T) aPage.getFeatureFactory().getMessagingFeature(aPage);
        }
        return next().getFeature(aFeature, aPage);
    }
}
