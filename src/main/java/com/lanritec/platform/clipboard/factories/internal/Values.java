package com.lanritec.platform.clipboard.factories.internal;

import com.lanritec.belvarex.data.external.clipboard.BlobReaderFactory;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.clipboard.dataproviders.ListDataProvider;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.dataproviders.ScalarDataProvider;
import com.lanritec.platform.clipboard.dataproviders.internal.BlobPageDataProvider;
import com.lanritec.platform.clipboard.dataproviders.internal.FlatListDataProviderImpl;
import com.lanritec.platform.clipboard.dataproviders.internal.ListProvider;
import com.lanritec.platform.clipboard.dataproviders.internal.MapProvider;
import com.lanritec.platform.clipboard.dataproviders.internal.ScalarProvider;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureDataImpl;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureFactory;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.RuntimeTreeImpl;
import com.lanritec.platform.clipboard.feature.internal.AncestorLinkInfo;
import com.lanritec.platform.clipboard.property.List;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.Scalar;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.internal.ListImpl;
import com.lanritec.platform.clipboard.property.internal.PageImpl;
import com.lanritec.platform.clipboard.property.internal.PageInternal;
import com.lanritec.platform.clipboard.property.internal.ScalarImpl;
import com.lanritec.platform.clipboard.types.ValueType;
import com.lanritec.platform.clipboard.utils.internal.LegacyToReduxConverter;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Utility class for quick creation of Redux values
 */
@Deprecated
public class Values
{

	private static final LogHelper oLog = new LogHelper(Values.class);
	
	private Values(){}
	
	/**
	 * Factory method for initializing a page instance with the supplied FeatureInfo.  
	 * 
	 * @param aClassName the initial page class of the Page.
	 * @param aName the name of the page.
	 * @param aFactory the factory that keeps track of features. 
	 * @param aRuntimeFeatures the runtime feature info, specified by details at runtime
	 * @return PageInternal the blank page.
	 */
	public static PageInternal acquirePage(String aClassName, String aName, FeatureFactory aFactory, Feature... aRuntimeFeatures)
	{
	    // A null factory is replaced with the empty feature factory, so the page is built with no
	    // feature implementations instead of failing.
	    return new PageImpl(acquireDefaultPageDataProvider(), aClassName, aName, (aFactory == null) ? 
	            FeatureFactory.EMPTY_FEATURE_FACTORY : aFactory,
	            aRuntimeFeatures);
	}
	
	/**
	 * Factory method for initializing a page instance.
	 * 
	 * @param aRuntimeFeatures the runtime feature info, specified by details at runtime
	 * @return PageInternal the blank page.
	 */
	public static PageInternal acquirePage(Feature... aRuntimeFeatures)
    {
	    // Blank page with empty class and name and no feature implementations available.
	    return new PageImpl(acquireDefaultPageDataProvider(), "", "", FeatureFactory.EMPTY_FEATURE_FACTORY, aRuntimeFeatures);
    }
	
	/**
	 * Factory method for initializing a page instance with a specific page data provider
	 * @param aProvider the page data provider to use
	 * @param aFactory the factory that keeps track of features
	 * @return PageInternal the blank page
	 */
	public static PageInternal acquirePageWithProvider(PageDataProvider aProvider, FeatureFactory aFactory)
	{
	    // The provider and factory are passed through unchecked; unlike acquirePage, a null
	    // factory is not replaced here.
	    return new PageImpl(aProvider, aFactory);
	}

	
	/**
	 * Factory method for initializing a list instance. A default provider will be used
	 * to provide the underlying list.
	 * @return a ScalarList 
	 * @deprecated use {@link Values.acquireScalarListWithProvider}
	 */
	@Deprecated
	public static <T>List<Scalar<T>> acquireScalarList()
	{
		return new ListImpl(acquireDefaultScalarListProvider(), FeatureFactory.EMPTY_FEATURE_FACTORY);
	}
	
	/**
	 * Factory method for initializing a list instance. A default provider will be used
	 * to provide the underlying list.
	 * @return a PageList 
	 * @deprecated use {@link Values.acquirePageListWithProvider}
	 */
	@Deprecated
	public static List<Page> acquirePageList()
	{
		return new ListImpl(acquireDefaultPageListProvider(), FeatureFactory.EMPTY_FEATURE_FACTORY);
	}
	
	/**
	 * Factory method for initializing a list instance with the supplied provider
	 * for the underlying list.
	 * @return a ScalarList 
	 */
	public static <T>List<Scalar<T>> acquireScalarListWithProvider(ListDataProvider<ScalarDataProvider<T>> aProvider)
	{
		return new ListImpl(aProvider, FeatureFactory.EMPTY_FEATURE_FACTORY);
	}
	
	/**
	 * Factory method for initializing a list instance with the supplied provider
	 * for the underlying list.
	 * @return a PageList 
	 */
	public static List<Page> acquirePageListWithProvider(ListDataProvider<PageDataProvider> aProvider)
	{
		// The list is built over a page list provider, so its elements are pages.
		return new ListImpl(aProvider, FeatureFactory.EMPTY_FEATURE_FACTORY);
	}
	
	/**
	 * Factory method for initializing a scalar instance with the supplied FeatureInfo and
	 * underlying data provider
	 * @param aProvider the provider for the scalar
	 * @param aFactory the factory that keeps track of features
	 * @return ScalarInternal the blank scalar
	 */
	public static <T> Scalar<T> acquireScalarWithProvider(ScalarDataProvider<T> aProvider, FeatureFactory aFactory) 
	{
		return new ScalarImpl<>(aProvider, aFactory);
	}

	/**
	 * Factory method for initializing a scalar instance. A default provider will be used
	 * to provide the underlying scalar.
	 *  
	 * @return ScalarInternal the blank scalar
	 */
	public static <T> Scalar<T> acquireScalar()
	{
		return new ScalarImpl<>(acquireDefaultScalarProvider(), FeatureFactory.EMPTY_FEATURE_FACTORY);
	}

	/**
     * Factory method for initializing a scalar instance. A default provider will be used
     * to provide the underlying scalar.
     *  
     * @return ScalarInternal the blank scalar
     */
	public static <T> Scalar<T> acquireScalar(FeatureFactory aFactory)
	{
		return new ScalarImpl<>(acquireDefaultScalarProvider(), aFactory);
	}

	/**
	 * Create a default scalar data provider
	 * @return ScalarDataProvider the default scalar data provider
	 */
	public static <T> ScalarDataProvider<T> acquireDefaultScalarProvider()
	{
		return new ScalarProvider<>();
	}

	/**
	 * Create a default scalar data provider with a pre-specified initial value
	 * @return ScalarDataProvider the default scalar data provider
	 */
	public static <T> ScalarDataProvider<T> acquireDefaultScalarProvider(T value)
	{
		return new ScalarProvider<>(value);
	}

	/**
     * Create a default scalar list data provider.
     *   
     * @return ListDataProvider a ListDataProvider for storing scalar values
     */
	public static <T> ListDataProvider<ScalarDataProvider<T>> acquireDefaultScalarListProvider()
	{
		return new ListProvider<ScalarDataProvider<T>>(ValueType.SCALARLIST);
	}
	
	/**
     * Create a default page list data provider.
     * 
     * @return ListDataProvider a ListDataProvider for storing page values
     */
	public static ListDataProvider<PageDataProvider> acquireDefaultPageListProvider()
	{
		return new ListProvider<PageDataProvider>(ValueType.PAGELIST);
	}

	/**
	 * Create a new flat page list data provider.
	 * 
	 * @return ListDataProvider the data provider
	 */
	public static ListDataProvider<PageDataProvider> acquireDefaultFlatPageListProvider()
	{
		return new FlatListDataProviderImpl<PageDataProvider>();
	}

	/**
	 * Create a default page data provider
	 * @return PageDataProvider a data provider for building pages
	 */
	public static PageDataProvider acquireDefaultPageDataProvider()
	{
		return new MapProvider();
	}
	
	/**
	 * Acquire a page data provider for use. The provider acquired will be
	 * of the same type as the specified one. This is most useful when the page data
	 * provider in question is "associated" with a factory method of other
	 * page(s) and therefore it needs to operate on these other pages.
	 * @param aParentDataProvider a non-mandatory parent data provider that the acquired
	 * 							new one will be based on. This may be null, in which case
	 * 							the default page data provider will be used.
	 * @return a page data provider which will be of the same implementation as the specified
	 * 			one
	 */
	public static PageDataProvider acquirePageDataProvider(PageDataProvider aParentDataProvider) 
	{
		if (aParentDataProvider == null) 
		{
			return acquireDefaultPageDataProvider();
		}
		
		try 
		{
			// This needs a public no-argument constructor on the parent's class; without one, a
			// default MapProvider is returned and a warning is logged. The new provider starts
			// empty and copies no data from the parent.
			return aParentDataProvider.getClass().newInstance();
		} 
		catch (InstantiationException | IllegalAccessException e) 
		{
			oLog.warn("Could not instantiate desired data provider - "
					+ aParentDataProvider.getClass().getName() 
					+ ". Using default page data provider.", 
					e);
			
			return acquireDefaultPageDataProvider();
		} 
	}
	
	/**
	 * Acquire a list data provider of type PAGELIST for use. The provider acquired will be
	 * of the same type as the specified one. This is most useful when the page data
	 * provider in question is "associated" with a factory method of other
	 * page(s) and therefore it needs to operate on these other pages.
	 * @param aParentDataProvider a non-mandatory parent list data provider that the acquired
	 * 							new one will be based on. This may be null, in which case
	 * 							the default list page data provider will be used.
	 * @return a PAGELIST list data provider which will be of the same implementation as the specified
	 * 			one
	 */
	public static ListDataProvider<PageDataProvider> acquirePageListDataProvider(ListDataProvider<PageDataProvider> aParentDataProvider) 
	{
		if (aParentDataProvider == null) 
		{
			return acquireDefaultPageListProvider();
		}
		
		try 
		{
			// The parent's class must declare a constructor taking a ValueType; if it lacks one or
			// the call fails, a warning is logged and the default list provider is returned.
			Constructor<? extends Object> valueTypeConstructor = aParentDataProvider.getClass().getDeclaredConstructor(ValueType.class);
			// The new provider is always of type PAGELIST, whatever type the parent was built
			// with.
			return (ListDataProvider<PageDataProvider>) valueTypeConstructor.newInstance(ValueType.PAGELIST);
		} 
		catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) 
		{
			oLog.warn("Could not instantiate desired data provider - "
					+ aParentDataProvider.getClass().getName() 
					+ ". Using default list data provider.", 
					e);
			
			return acquireDefaultPageListProvider();
		}  
	}
	
	/**
	 * Acquire a list data provider of type SCALARLIST for use. The provider acquired will be
	 * of the same type as the specified one. This is most useful when the list data
	 * provider in question is "associated" with a factory method of other
	 * list(s) and therefore it needs to operate on these other lists.
	 * @param aParentDataProvider a non-mandatory parent list data provider that the acquired
	 * 							new one will be based on. This may be null, in which case
	 * 							the default scalar list data provider will be used.
	 * @return a SCALARLIST list data provider which will be of the same implementation as the specified
	 * 			one
	 */
	@Deprecated
	public static <T> ListDataProvider<ScalarDataProvider<T>> acquireScalarListDataProvider(ListDataProvider<ScalarDataProvider<T>> aParentDataProvider) 
	{
		if (aParentDataProvider == null) 
		{
			return acquireDefaultScalarListProvider();
		}
		
		try 
		{
			Constructor<? extends Object> valueTypeConstructor = aParentDataProvider.getClass().getDeclaredConstructor(ValueType.class);
			// The new provider is always of type SCALARLIST, whatever type the parent was built
			// with.
			return (ListDataProvider<ScalarDataProvider<T>>) valueTypeConstructor.newInstance(ValueType.SCALARLIST);
		} 
		catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) 
		{
			oLog.warn("Could not instantiate desired data provider - "
					+ aParentDataProvider.getClass().getName() 
					+ ". Using default list data provider.", 
					e);
			
			return acquireDefaultScalarListProvider();
		}  
	}

	/**
	 * Acquire a scalar data provider for use. The provider acquired will be
	 * of the same type as the specified one. This is most useful when the scalar data
	 * provider in question is "associated" with a factory method of other
	 * page(s) and therefore it needs to operate on these other pages.
	 * @param aParentDataProvider a non-mandatory parent data provider that the acquired
	 * 							new one will be based on. This may be null, in which case
	 * 							the default scalar data provider will be used.
	 * @return a scalar data provider which will be of the same implementation as the specified
	 * 			one
	 */
	@Deprecated
	public static <T> ScalarDataProvider<T> acquireScalarProvider(ScalarDataProvider<T> aParentDataProvider) 
	{
		if (aParentDataProvider == null) 
		{
			return acquireDefaultScalarProvider();
		}
		
		try 
		{
			// As with page providers, this needs a no-argument constructor; otherwise the default
			// scalar provider is used.
			return aParentDataProvider.getClass().newInstance();
		} 
		catch (InstantiationException | IllegalAccessException e) 
		{
			oLog.warn("Could not instantiate desired data provider - "
					+ aParentDataProvider.getClass().getName() 
					+ ". Using default scalar data provider.", 
					e);
			
			return acquireDefaultScalarProvider();
		} 
	}	
	
	/*
	 * Helper for converting from legacy classes.
	 */
	public static PageInternal acquirePageUsingLegacyPage(ClipboardPage aPage, 
			                                         FeatureFactory aFactory,
	                                                 PropertyReferencePool.StaticI aReferencePool,
	                                                 boolean aAddDesignTimeFeatures, 
	                                                 boolean aRemoveDuplicateInfo,
	                                                 boolean aFailSafeStrategyActive,
	                                                 Feature... aFeatures)
	{
		// Passing null as the target makes the converter build a new page instead of filling an
		// existing one.
		return populatePageUsingLegacyPage(null, aPage, aFactory, aReferencePool, aAddDesignTimeFeatures, aRemoveDuplicateInfo, aFailSafeStrategyActive, createRuntimeTreeWithFeatures(aFeatures));
	}

	/*
     * Helper for converting from legacy classes to redux class hiearachy.
     */
	public static PageInternal populatePageUsingLegacyPage(PageInternal targetReduxPage,
	        								      ClipboardPage aSourcePage, 
			                                      FeatureFactory aFactory,
	                                              PropertyReferencePool.StaticI aReferencePool,
	                                              boolean aAddDesignTimeFeatures, 
	                                              boolean aRemoveDuplicateInfo,
	                                              boolean aFailSafeStrategyActive,
	                                              FeatureDataTree aFeatureTree)
	{
	    // get the legacy page and put the clipboard into the redux page
	    LegacyToReduxConverter conv = null;
	    
	    ClipboardPageAPI legacyPage = (ClipboardPageAPI) aSourcePage;

	    PageInternal page;
	    // no work to do when we are mirroring
	    if ( legacyPage.getReduxPage() != null )
	    {
	        PageInternal sourcePage = (PageInternal) legacyPage.getReduxPage();
	        if ( targetReduxPage != null )
	        {
	            page = copyFastWithReduxNativeAPI( targetReduxPage, aFactory, sourcePage );
	        }
	        else
	        {
	            // Without a target, the returned page is the wrapped page itself, so feature
	            // changes below also affect the legacy page's view.
	            page = sourcePage;
	        }
	        // ensure that whatever features you passed in, you get.  They could be the default.
	        page.getRuntimeTree().inheritFeatures(  // if a copy preferable while changing features if the pages already exists, could do that later
	                (targetReduxPage != null ? 
	                        targetReduxPage.getRuntimeTree().getNodeInfo().getFeaturesCombination() : 0) |
	                sourcePage.getRuntimeTree().getNodeInfo().getFeaturesCombination() |
	                aFeatureTree.getNodeInfo().getFeaturesCombination());
	    }
	    else
	    {
	    	// Duplicate info is removed only when the fail-safe strategy is also active.
	    	boolean z = aFailSafeStrategyActive && aRemoveDuplicateInfo; 
	    	
	        conv = new LegacyToReduxConverter(false, 
	        		                          aFactory, 
	        		                          aReferencePool,
	        		                          z,
	        		                          aFailSafeStrategyActive,
	        		                          new Feature[]{Feature.MESSAGES});
	        
	        page = conv.putOn(targetReduxPage, legacyPage, legacyPage.getName(), null);
	        // ensure that whatever features you passed in, you get.  They could be the default.
	        page.getRuntimeTree().inheritFeatures(aFeatureTree.getNodeInfo().getFeaturesCombination());
	    }
	    
		// The page is rebuilt so that it gets the requested design-time tree and an ancestor link
		// named after the legacy page. The data provider and runtime tree are reused, not copied.
		page=new PageImpl(page.getDataProvider(),
										aAddDesignTimeFeatures?aFactory.getDesignTimeFeatureMetaData(legacyPage.getClassName()):Nulls.gNullFeatureMetadataTree,
										page.getRuntimeTree(),
										aFactory,
										page.hasFeature(Feature.ANCESTORLINK) ? getAncestorLinkForName(legacyPage.getName()) : null);
	    // This only has effect on the conversion path; on the mirroring path conv is still null.
	    turnOffReadOnlyFeatureForFlatProvider (conv, page);
		return page;
	}
	
	/*
     * Copies the source page into a new page built on the target page's data provider,
     * runtime tree and ancestor link.
     */
    private static PageInternal copyFastWithReduxNativeAPI(
            PageInternal targetReduxPage,
            FeatureFactory aFactory, PageInternal sourcePage) 
    {
        // The new page shares the target's data provider and runtime tree, so putAll writes the
        // source's contents into the target's storage.
        PageInternal tempPage = new PageImpl( targetReduxPage.getDataProvider(), 
                Nulls.gNullFeatureMetadataTree,
                targetReduxPage.getRuntimeTree(),
                aFactory,
                targetReduxPage.getAncestorLinkInfo() );
        tempPage.putAll( sourcePage );

        
        return tempPage;
    }

	private static boolean isFeaturePresent(FeatureDataTree featureTree, Feature feature)
    {
    	// The feature counts as present when its ID bit is set in the tree's combination mask; for
    	// example, a mask of 6 contains the feature with ID 2.
    	return ((featureTree.getNodeInfo().getFeaturesCombination() & feature.featureID()) > 0);
    }

	
	private static void turnOffReadOnlyFeatureForFlatProvider (LegacyToReduxConverter conv,
															   PageInternal page)
	{
        if ( conv != null && conv.turnOffReadonlyForFlatProviderDueToBackwardCompatability() )
        {
            //re-set features
            List<Page> pxResults = page.getPageList("pxResults");
            // READONLY is swapped for AUTOCHAIN and THROW_ERRORS only when the converter asks for
            // this backward-compatible behaviour, and only on the pxResults list.
            pxResults.removeFeatures(Feature.READONLY);
            pxResults.addFeatures(Feature.AUTOCHAIN,Feature.THROW_ERRORS);
        }
	}
	
	/**
     * Return the run time feature tree.
	 * @param aRuntimeFeatures
	 * @return run time tree
	 */
    public static FeatureDataTree createRuntimeTreeWithFeatures(Feature... aRuntimeFeatures)
    {
        // With no features given, the shared null runtime tree is returned instead of a new tree.
        if ( aRuntimeFeatures.length > 0 )
        {
            return new RuntimeTreeImpl(new FeatureDataImpl(null).getWithFeature(aRuntimeFeatures));
        }
        else
        {
            return Nulls.nullRuntimeTree();
        }
    }

	private static AncestorLinkInfo getAncestorLinkForName(String name) 
	{
		return StringUtils.isBlank(name) ? null :
			   new AncestorLinkInfo(name, null);
	}

	private static boolean hasFeature(FeatureDataTree aTree, Feature feature)
	{
		return ((aTree.getNodeInfo().getFeaturesCombination() & feature.featureID()) > 0);
	}

    public static PageDataProvider acquirePageDataProvider(BlobReaderFactory factory , byte[] aBlobBytes) 
    {

        // The provider reads the blob from offset 0.
        return new BlobPageDataProvider(factory.getBlobReader(aBlobBytes), 0);
    }

	
}
