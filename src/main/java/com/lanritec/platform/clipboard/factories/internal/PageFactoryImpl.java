/*
 * Builds clipboard pages as PageImpl instances, each passed through MetricCollector.get with the
 * page metric logger before it is returned. The simpler createPage overloads all lead to the
 * four-argument form: one passes empty class and name, one supplies a fresh default data provider
 * from Values, and one builds a blob-backed provider from the feature factory's blob reader
 * factory. createPageWithFeatures and createPageWithoutFeatures derive a page from an existing
 * one. They copy its data provider and runtime tree, keep its design-time tree and feature
 * factory, change the runtime features and rebuild ancestor link info from the source's link name.
 */
package com.lanritec.platform.clipboard.factories.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.factory.PageFactory;
import com.lanritec.platform.clipboard.feature.AncestorLinkFeature;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureFactory;
import com.lanritec.platform.clipboard.feature.internal.AncestorLinkInfo;
import com.lanritec.platform.clipboard.metric.MetricCollector;
import com.lanritec.platform.clipboard.metric.PageMetrics;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.internal.PageImpl;
import com.lanritec.platform.clipboard.property.internal.PageInternal;

import java.util.Objects;

import javax.inject.Inject;

/**
 * Implementation of the PageFactory. 
 *
 */
public class PageFactoryImpl implements PageFactory 
{
	private static final String VERSION = ModuleVersion.register("$Id$");

	private FeatureFactory mFactory;
	
	/**
	 * Initialize a page factory which is aware of which implementations of
	 * features are available. 
	 * 
	 * @param aFactory the factory that creates feature instances. 
	 */
	@Inject
	public PageFactoryImpl(FeatureFactory aFactory)
	{
		// A null factory fails here with a NullPointerException, not later when a page is built.
		mFactory = Objects.requireNonNull(aFactory);
	}
	
	/**
	 * Initialize a page factory which is capable of returning a page
	 * without any features.
	 */
	public PageFactoryImpl()
	{
		this(FeatureFactory.EMPTY_FEATURE_FACTORY);
	}
	
	@Override
	public Page createPage(Feature... features)
	{
		return createPage("", "", features);
	}

	@Override
	public Page createPage(String pageClass, String pageName, Feature... features)
	{
		// Each call asks Values for a new default provider, so two pages made this way do not
		// share one provider object.
		return createPage(pageClass, pageName, Values.acquireDefaultPageDataProvider(), features);
	}

	@Override
	public Page createPage(String pageClass, String pageName, PageDataProvider dataProvider,
			Feature... features) 
	{
		return MetricCollector.get(PageMetrics.pageMetricLogger, 
				new PageImpl(dataProvider, pageClass, pageName, mFactory, features));
	}

	@Override
	public Page createPageWithFeatures(Page page, Feature... feature) 
	{
	    // Only PageInternal pages are accepted; any other Page implementation throws
	    // ClassCastException here.
	    PageInternal pg = (PageInternal) page;
	    // The feature changes below are applied to the copy() result, not to the source page's own
	    // runtime tree.
	    FeatureDataTree rTree = pg.getRuntimeTree().copy();
	    // Link info is rebuilt only when the source page has ANCESTORLINK, using that feature's
	    // name and null as the second argument; otherwise the new page gets null.
	    AncestorLinkInfo info = pg.hasFeature(Feature.ANCESTORLINK) ? new AncestorLinkInfo(getName(pg),null) : null;
        return MetricCollector.get(PageMetrics.pageMetricLogger, 
                new PageImpl(pg.getDataProvider().copy(), 
                        pg.getDesignTimeTree(), 
                        rTree.addFeatures(feature), 
                        pg.getFeatureFactory(),
                        info));
	}
	
	@Override
    public Page createPageWithoutFeatures(Page page, Feature... feature) 
    {
        PageInternal pg = (PageInternal) page;
        FeatureDataTree rTree = pg.getRuntimeTree().copy();
        AncestorLinkInfo info = pg.hasFeature(Feature.ANCESTORLINK) ? new AncestorLinkInfo(getName(pg),null) : null;
        return MetricCollector.get(PageMetrics.pageMetricLogger, 
                new PageImpl(pg.getDataProvider().copy(), 
                        pg.getDesignTimeTree(), 
                        rTree.getWithoutFeatures(null, feature), 
                        pg.getFeatureFactory(),
                        info));
    }

    @Override
    public Page createPage(String aPageClass, String aPageName, byte[] aBlobBytes, Feature... aFeaturesForRuntime) {

        // The blob reader comes from mFactory, so pages built with the no-argument constructor
        // read blobs through EMPTY_FEATURE_FACTORY.
        return createPage(aPageClass,aPageName, Values.acquirePageDataProvider(mFactory.getBlobReaderFactory(), aBlobBytes),aFeaturesForRuntime);
    }
    
    /**
     * Returns null when the page lacks ANCESTORLINK; otherwise it returns the name held by that
     * feature.
     */
    private String getName(PageInternal pg)
    {
        String name = null;
        
        if ( pg.hasFeature(Feature.ANCESTORLINK) )
        {
            // Assumes the feature stored under ANCESTORLINK is an AncestorLinkFeature, else
            // ClassCastException.
            AncestorLinkFeature f = (AncestorLinkFeature) pg.getFeature(Feature.ANCESTORLINK);
            name = f.getName(); 
        }
        return name;
    }
}
