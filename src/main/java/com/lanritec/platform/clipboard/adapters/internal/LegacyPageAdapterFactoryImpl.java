package com.lanritec.platform.clipboard.adapters.internal;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.clipboard.factories.internal.PageFactoryImpl;
import com.lanritec.platform.clipboard.factories.internal.Values;
import com.lanritec.platform.clipboard.factory.LegacyPageAdapterFactory;
import com.lanritec.platform.clipboard.factory.PageFactory;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureFactory;
import com.lanritec.platform.clipboard.metric.AdapterMetrics;
import com.lanritec.platform.clipboard.metric.MetricCollector;
import com.lanritec.platform.clipboard.metric.PageMetrics;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.internal.PageInternal;
import com.lanritec.platform.clipboard.utils.internal.ClipboardQueryResolver;

import javax.inject.Inject;

/**
 * Adapter Factory - Creates ClipboardPageAPIs from {@link Page}s and vice versa.<br>
 *
 */
public class LegacyPageAdapterFactoryImpl implements LegacyPageAdapterFactory {
  
  private static final String VERSION = ModuleVersion.register("$Id:$");
  
  private final FeatureFactory mFactory;		//Redux Feature factory to use.
  private final PropertyReferencePool.StaticI mReferencePool;
  
  private final ClipboardQueryResolver cbQueryResolver;
  private final ClipboardQueryResolver atomicResolver;

  /**
   * Constructs the AdapterFactory with the given PageFactory and PropertyReferencePool.
   * IMPORTANT - these instance will create ALL Redux Pages and Properties through this Factories created in this domain.   
   * 
   * @param featureFactory	A FeatureFactory that will contain ALL the baseFeatures and RuntimeFeatures used in this domain.
   * @param aReferencePool The reference pool instance to use.
   * @param pageFactory  The page Factory to use.
   * @see FeatureFactory
   * @see #createPage(String, String, Feature...)
   */
  @Inject
  public LegacyPageAdapterFactoryImpl(FeatureFactory featureFactory, PropertyReferencePool.StaticI aReferencePool, PageFactory pageFactory) {
    mFactory = featureFactory;
    mReferencePool = aReferencePool;
    this.pageFactory = pageFactory;
    
    this.atomicResolver = new AtomicReferenceQueryResolver();
    // Without a reference pool only atomic references can be resolved, so both resolvers become
    // the same atomic one.
    this.cbQueryResolver = (mReferencePool == null ? atomicResolver: new ComplexQueryResolver(mReferencePool));
  }
  
  /**
   * Constructs the AdapterFactory with the given Feature factory and PropertyReferencePool. Uses the {@link PageFactoryImpl#PageFactoryImpl(FeatureFactory)} default
   * IMPORTANT - these instance will create ALL dataObj sets, Redux ages & properties through this factories created in this domain.   
   * 
   * @param featureFactory	A FeatureFactory that will contain ALL the baseFeatures and RuntimeFeatures used in this domain.
   * @param aReferencePool The reference pool instance to use.
   * @see FeatureFactory
   * @see #createPage(String, String, Feature...)
   */
  public LegacyPageAdapterFactoryImpl(FeatureFactory featureFactory, PropertyReferencePool.StaticI aReferencePool) {
    this(featureFactory, aReferencePool, new PageFactoryImpl(featureFactory));
  }
  
  
  /**
   * Constructs a {@link LegacyPageAdapterFactoryImpl}; uses {@link PageFactoryImpl} by default, w/o any RuntimeFeatures. This is mainly targeted towards unit testing.
   * IMPORTANT - these instance will create ALL Redux pages and Properties through this Factories created in this domain.   
   * 
   * @param aReferencePool The reference pool instance to use.
   */
  public LegacyPageAdapterFactoryImpl(PropertyReferencePool.StaticI aReferencePool) {
    this(FeatureFactory.EMPTY_FEATURE_FACTORY, aReferencePool, new PageFactoryImpl());
  }
  
  public LegacyPageAdapterFactoryImpl() {
    // Delegates with a null pool, so this instance resolves only atomic references and uses no
    // runtime features.
    this(null);
  }

  @Override
  public ClipboardPage createPage(Feature... aRuntimeFeatures) {
    return createPage("","",aRuntimeFeatures);
  }
  
  @Override
  public ClipboardPage createPage(Page page) {
    // Always uses the complex-capable resolver; that is the atomic one when no reference pool was
    // given.
    return MetricCollector.get(AdapterMetrics.adapterPageLogger, new LegacyPageAdapter(page, this.pageFactory, getClipboardQueryResolver(true)));
  }

  @Override
  public ClipboardPage createPage(String pageClass, final String pageName, Feature... aRuntimeFeatures) {
    final PageInternal baseReduxPage = (PageInternal) pageFactory.createPage(pageClass, pageName, aRuntimeFeatures);
    // A newly created page has no legacy page behind it, so the fail-safe page is null.
    return MetricCollector.get(AdapterMetrics.adapterPageLogger, LegacyPageAdapter.create(baseReduxPage, this.pageFactory, null, cbQueryResolver));
  }

  
  @Override
  public void copyMessagesToLegacy(final Page reduxPage, final ClipboardPage legacyPage) {
    // Existing messages on the legacy page are cleared first so that repeated copies replace
    // messages rather than piling up duplicates.
    legacyPage.clearMessages();
    // The visitor walks the whole redux page and adds each property's messages at the matching
    // reference on legacyPage.
    reduxPage.accept(new LegacyMessageCopyVisitor(legacyPage, reduxPage));
  }
  
  
  @Override
  public ClipboardPage createPageWithLegacyPage(final ClipboardPage aPage, final boolean aAddDictionaryFeatures, final boolean aRemoveDuplicates, final Feature... aRuntimeFeatures) {
    // The class name is passed as blank, so only the dictionary flag and the runtime features
    // decide whether the minimal adapter is used.
    boolean isNofeaturePage = isFeaturelessPage("", aRuntimeFeatures, aAddDictionaryFeatures);
    // Duplicate removal is skipped for featureless pages even when requested, since those pages
    // get the minimal adapter.
    final PageInternal page = Values.acquirePageUsingLegacyPage(aPage, mFactory, mReferencePool, aAddDictionaryFeatures, !isNofeaturePage && aRemoveDuplicates, true, aRuntimeFeatures);
    // When the source is already an adapter, its own fail-safe page is reused instead of wrapping
    // the adapter again.
    ClipboardPageAPI failSafePage = (aPage instanceof LegacyPageAdapter ? 
            (ClipboardPageAPI) ((LegacyPageAdapter) aPage).getFailSafePage() :
              ((ClipboardPageAPI)aPage));
    
    // Featureless pages get the minimal adapter, which has no fail-safe page and resolves only
    // atomic references through the shared atomic resolver.
    final ClipboardPageAPI adapterPage = (isNofeaturePage  ? 
        new LegacyPageAdapterMinFeature((Page) page, this.pageFactory, LegacyPageAdapter.gAtomicResolver) :
        new LegacyPageAdapter((Page) page, this.pageFactory, failSafePage, this.cbQueryResolver));
    // The name and the async-declare-page flag are copied over so the adapter reports them the
    // same as the page it replaces.
    adapterPage.setName(aPage.getName());
    adapterPage.setIsThisAnAsyncLoadedDeclarePage(((ClipboardPageAPI)aPage).isThisAnAsyncLoadedDeclarePage());
    return MetricCollector.get(AdapterMetrics.adapterPageLogger, adapterPage);
  }
  
  private ClipboardQueryResolver getClipboardQueryResolver(boolean hasComplex) {
    return hasComplex ? this.cbQueryResolver : atomicResolver;
  }

  private final PageFactory pageFactory;
  
  private boolean isFeaturelessPage(String pageClass, Feature[] aRuntimeFeatures, boolean addDictionaryFeatures) {
	    // A page with a class name, or one that needs dictionary features, always needs the full
	    // adapter.
	    if (!StringUtils.isBlank(pageClass))
	      return false;
	    if (addDictionaryFeatures)
	      return false;
	    return LegacyPageAdapterMinFeature.useMiniFeaturePageAdapter(aRuntimeFeatures);
	  }



  @Override
  public Page acquirePageUsingLegacyPage(final ClipboardPage aPage, final boolean aAddDesignTimeFeatures, final boolean aRemoveDuplicateInfo, final Feature... aRuntimeFeatures) {
    return MetricCollector.get(PageMetrics.pageMetricLogger,
            Values.acquirePageUsingLegacyPage(aPage, mFactory, mReferencePool, aAddDesignTimeFeatures, aRemoveDuplicateInfo, false, aRuntimeFeatures)
    );
  }

  public Page populatePageUsingLegacyPage(final Page aReduxPage, final ClipboardPage aPage, final boolean aAddDesignTimeFeatures, final boolean aRemoveDuplicateInfo,
	      final FeatureDataTree aRuntimeFeatureTree) {
		  return MetricCollector.get(PageMetrics.pageMetricLogger,
				  Values.populatePageUsingLegacyPage((PageInternal) aReduxPage, aPage, mFactory, mReferencePool, aAddDesignTimeFeatures, aRemoveDuplicateInfo, false, aRuntimeFeatureTree)
				  );
  }
}
