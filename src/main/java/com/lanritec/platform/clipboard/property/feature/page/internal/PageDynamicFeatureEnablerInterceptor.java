/*
 * Switches on dynamic features lazily: a getFeature request for a dynamic feature the page lacks
 * first adds it to the page, then asks the page for it.
 */
package com.lanritec.platform.clipboard.property.feature.page.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.property.feature.PageFeature;
import com.lanritec.platform.clipboard.property.internal.PageInternal;

/**
 * When a dynamic feature is not present on the page, this interceptor will automatically add the feature.
 */
public class PageDynamicFeatureEnablerInterceptor extends AbstractPageFeature
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public PageDynamicFeatureEnablerInterceptor(PageFeature aNextFeature)
    {
        super(aNextFeature);
    }

    @Override
    public <P> P getFeature(Feature aFeature, PageInternal aPage)
    {
        // Non-dynamic features, and dynamic ones already on the page, go straight to next(). A
        // newly added feature is fetched through aPage, not next(), so the page's own lookup
        // resolves it.
        if (Feature.FeatureCharacteristics.isDynamicFeature(aFeature) && !aPage.hasFeature(aFeature))
        {
            aPage.addFeatures(aFeature);
            return aPage.getFeature(aFeature);
        }
        return next().getFeature(aFeature, aPage);
    }
}
