/*
 * Page feature that attaches an AncestorLinkInfo to each child scalar, page or list it hands out
 * or creates; the info records the key the child was reached under and the page holding it.
 * Lookups and creations read or build providers directly from the page's data provider and wrap
 * them, without calling the next feature. List stores let the next feature do the storing, then
 * rewrap the result. getFeature serves Feature.ANCESTORLINK from the link info stored on the page
 * and passes every other feature on.
 */
package com.lanritec.platform.clipboard.property.feature.page.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.dataproviders.ListDataProvider;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.dataproviders.ScalarDataProvider;
import com.lanritec.platform.clipboard.factories.internal.Values;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.UnsupportedFeatureException;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureFactory;
import com.lanritec.platform.clipboard.feature.internal.AncestorLinkFeatureImpl;
import com.lanritec.platform.clipboard.feature.internal.AncestorLinkInfo;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.Scalar;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.feature.PageFeature;
import com.lanritec.platform.clipboard.property.internal.ListImpl;
import com.lanritec.platform.clipboard.property.internal.ListInternal;
import com.lanritec.platform.clipboard.property.internal.PageImpl;
import com.lanritec.platform.clipboard.property.internal.PageInternal;
import com.lanritec.platform.clipboard.property.internal.ScalarImpl;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;

public class PageAncestorLinkFeature extends AbstractPageFeature
{

    private static final String VERSION = ModuleVersion.register( "$Id:$" );

    public PageAncestorLinkFeature( PageFeature aNext )
    {
        super( aNext );
    }

    @SuppressWarnings( { "unchecked", "rawtypes" } )
    @Override
    public <T> ScalarInternal<T> getScalar( String aReference, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree )
    {
        // The reference is looked up in the page's data provider. A missing entry yields null
        // rather than a new scalar.
        final ScalarDataProvider<T> provider = aPage.getDataProvider().getScalar( aReference );
        // The cast to PageImpl supplies the feature factory, so aPage must be a PageImpl here or a
        // ClassCastException follows. The raw ScalarImpl is why the unchecked and rawtypes
        // warnings are suppressed.
        return provider == null ? null : new ScalarImpl( provider, aDesigntimeFeatureTree, aRuntimeFeatureTree, ( ( PageImpl ) aPage ).getFeatureFactory(), new AncestorLinkInfo( aReference, aPage ) );
    }

    @Override
    public PageInternal getPage( String aReference, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree )
    {
        PageDataProvider provider = aPage.getDataProvider().getPage( aReference );
        // Uses the same pattern as getScalar: null for an absent child, otherwise a new PageImpl
        // wrapper built on each call, so repeated lookups give distinct wrapper objects.
        return provider == null ? null : new PageImpl( provider, aDesigntimeFeatureTree, aRuntimeFeatureTree, ( (PageImpl)aPage ).getFeatureFactory(), new AncestorLinkInfo( aReference, aPage ) );
    }

    @Override
    public ListInternal<Page> getPageList( String aReference, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree )
    {
        ListDataProvider<PageDataProvider> provider = aPage.getDataProvider().getPageList( aReference );
        // Unlike getPage, this method takes the factory from PageInternal.getFeatureFactory()
        // without a cast.
        return provider == null ? null : new ListImpl<Page>( provider, aDesigntimeFeatureTree, aRuntimeFeatureTree, aPage.getFeatureFactory(), new AncestorLinkInfo( aReference, aPage ) );
    }

    @SuppressWarnings( { "unchecked", "rawtypes" } )
    @Override
    public <T> ListInternal<Scalar<T>> getScalarList( String aReference, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree )
    {
        ListDataProvider<ScalarDataProvider<Object>> provider = aPage.getDataProvider().getScalarList( aReference );
        // The provider is typed for Object scalars, so a raw ListImpl is built and the caller's T
        // is unchecked.
        return provider == null ? null : new ListImpl(provider, aDesigntimeFeatureTree, aRuntimeFeatureTree, aPage.getFeatureFactory(), new AncestorLinkInfo( aReference, aPage ) );
    }

    /**
     * @see com.lanritec.platform.clipboard.property.feature.page.internal.AbstractPageFeature#getFeature(com.lanritec.platform.clipboard.feature.Feature,
     *      com.lanritec.platform.clipboard.property.internal.PageInternal)
     */
    @Override
    @SuppressWarnings( "unchecked" )
    public <T> T getFeature( Feature aFeature, PageInternal aPage ) throws UnsupportedFeatureException
    {
        // The link info is read from the page itself. For a page made by copy, it carries a name
        // but a null parent.
        final AncestorLinkInfo info = aPage.getAncestorLinkInfo();
        if( aFeature == Feature.ANCESTORLINK )
        {
            // A new AncestorLinkFeatureImpl is built on each call and cast to the caller's T.
            // Using it as another type fails with a ClassCastException where the result is used.
            return (T) new AncestorLinkFeatureImpl( info, aPage );
        }
        else
        {
            return next().getFeature( aFeature, aPage );
        }
    }

    @Override
    public PageInternal putPage( String aKey, PageInternal aValue, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree )
    {
        // The value's provider is passed through Values.acquirePageDataProvider, and the result is
        // stored under the key before any content is copied.
        PageDataProvider provider = Values.acquirePageDataProvider( aValue.getDataProvider() );
        aPage.getDataProvider().putPage( aKey, provider );
        PageInternal page = new PageImpl( provider, aDesigntimeFeatureTree, aRuntimeFeatureTree, aPage.getFeatureFactory(), new AncestorLinkInfo( aKey, aPage ) );
        // Because the copy happens after the store, aValue's content goes into the provider the
        // parent now holds. The returned page carries link info for aKey and aPage.
        page.putAll( aValue );
        return page;
    }

    @Override
    public void putAll( PageInternal aValue, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree )
    {
        next().putAll( aValue, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree );
    }

    @Override
    public ListInternal<Page> putPageList( String aKey, ListInternal<Page> aValue, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree )
    {
        // The next feature performs the store. Its result must be non-null, because its provider
        // and both trees are reused for the rewrapped list.
        ListInternal<Page> list = next().putPageList( aKey, aValue, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree );
        // Only the wrapper is replaced: it keeps the same provider and trees, but gains link info
        // naming aKey and aPage.
        list = new  ListImpl<Page>( list.getDataProvider(), list.getDesignTimeTree(), list.getRuntimeTree(), aPage.getFeatureFactory(), new AncestorLinkInfo( aKey, aPage ) );
        return list;
    }

    @Override
    public <T> ListInternal<Scalar<T>> putScalarList( String aKey, ListInternal<Scalar<T>> aValue, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree )
    {
        ListInternal<Scalar<T>> list = next().putScalarList( aKey, aValue, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree );
        list = new ListImpl<Scalar<T>>( list.getDataProvider(), list.getDesignTimeTree(), list.getRuntimeTree(), aPage.getFeatureFactory(), new AncestorLinkInfo( aKey, aPage ) );
        return list;
    }

    @Override
    public <T> T putScalarValue( String aReference, T aValue, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree )
    {
        // This calls the override above, so an existing scalar is found through the page provider
        // and already carries link info.
        Scalar<T> scalar = getScalar( aReference, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree );
        if( scalar == null )
        {
            // A missing scalar is created with a null source provider, which leaves
            // Values.acquireScalarProvider to supply the one that is stored.
            scalar = addScalarNode( aReference, aPage.getDataProvider(), aDesigntimeFeatureTree, aRuntimeFeatureTree, aPage.getFeatureFactory(), null, new AncestorLinkInfo( aReference, aPage ) );
        }
        return scalar.setValue( aValue );
    }

    /**
     * Stores a scalar provider under the reference in the page provider and wraps it with the given ancestor link info.
     */
    private <T> Scalar<T> addScalarNode( String aReference, PageDataProvider aPageProvider, FeatureDataTree aDesignData, FeatureDataTree aRuntimeData, FeatureFactory aFeatureFactory, ScalarDataProvider<T> aProvider, AncestorLinkInfo aInfo )
    {
        ScalarDataProvider<T> provider = Values.acquireScalarProvider( aProvider );
        aPageProvider.putScalar( aReference, provider );
        // The provider is read back from the page instead of wrapping the acquired one, so the
        // wrapper holds exactly what the page stores under the reference.
        return new ScalarImpl<T>( aPageProvider.getScalar( aReference ), aDesignData, aRuntimeData, aFeatureFactory, aInfo );
    }

    @Override
    public PageInternal copy( PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree )
    {
        // Info is null when the page was built without link info, and the copy's name then falls
        // back to an empty string. The data provider and the runtime tree are copied, while the
        // design-time tree is shared with the original.
        AncestorLinkInfo info = aPage.getAncestorLinkInfo();
        // the copy keeps the name but has no parent page
        return new PageImpl( aPage.getDataProvider().copy(), aDesigntimeFeatureTree, aRuntimeFeatureTree.copy(), aPage.getFeatureFactory(), new AncestorLinkInfo( info != null ? info.getName() : "", null ) );
    }

    @Override
    public PageInternal createPage( String aKey, PageInternal aPage, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree )
    {
        // The page's data provider creates the child provider under aKey, and the result is
        // wrapped with link info pointing to aPage. Page lists and scalar lists below follow the
        // same pattern.
        return new PageImpl( aPage.getDataProvider().createPageProvider( aKey ), aDesigntimeTree, aRuntimeTree, aPage.getFeatureFactory(), new AncestorLinkInfo( aKey, aPage ) );
    }

    @Override
    public ListInternal<Page> createPageList( String aKey, PageInternal aPage, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree )
    {
        return new ListImpl<Page>( aPage.getDataProvider().createPageListProvider( aKey ), aDesigntimeTree, aRuntimeTree, aPage.getFeatureFactory(), new AncestorLinkInfo( aKey, aPage ) );
    }

    @Override
    public <T> ListInternal<Scalar<T>> createScalarList( String aKey, PageInternal aPage, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree )
    {
        return new ListImpl<Scalar<T>>( aPage.getDataProvider().createScalarListProvider( aKey ), aDesigntimeTree, aRuntimeTree, aPage.getFeatureFactory(), new AncestorLinkInfo( aKey, aPage ) );
    }

}
