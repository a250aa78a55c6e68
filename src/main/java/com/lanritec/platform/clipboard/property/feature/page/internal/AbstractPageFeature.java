/*
 * Base of the page feature chain: each PageFeature operation here passes its arguments unchanged
 * to the feature reached through next() and returns that feature's result. Subclasses override
 * only the operations they change and inherit plain forwarding for the rest, so a chain of
 * wrappers ends in whichever feature finally handles a call. Most operations take the target page
 * plus a design-time and a runtime FeatureDataTree, and these travel down the chain untouched.
 * getFeature takes no trees, and getRuntimeMetaDataTreeForChild takes no page.
 */
package com.lanritec.platform.clipboard.property.feature.page.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.UnsupportedFeatureException;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.ForwardToNext;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.Scalar;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.feature.PageFeature;
import com.lanritec.platform.clipboard.property.internal.ListInternal;
import com.lanritec.platform.clipboard.property.internal.PageInternal;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;
import com.lanritec.platform.clipboard.property.visitor.PropertyVisitor;

/**
 * Abstract even though every interface method has a body, so it is used only through a subclass
 * placed somewhere in the chain.
 */
public abstract class AbstractPageFeature extends ForwardToNext<PageFeature> implements PageFeature
{

    /**
     * ModuleVersion.register is called once, when the class is initialised; each subclass declares
     * its own private copy of this field.
     */
    private static final String VERSION = ModuleVersion.register( "$Id:$" );

    /**
     * The given feature becomes the one that every forwarding call reaches through next(). It is
     * handed to ForwardToNext and is not stored in a field of this class.
     */
    public AbstractPageFeature( PageFeature aNext )
    {
        super( aNext );
    }

    /**
     * No cast is made here: T is inferred from the caller and carried through the generic
     * signature of the next feature's method.
     */
    @Override
    public <T> T getScalarValue( String aReference, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree )
    {
        return next().getScalarValue( aReference, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree );
    }

    /**
     * Lookups by reference return whatever the next feature returns, including null, with no
     * wrapping. PageAncestorLinkFeature overrides this to attach link information.
     */
    @Override
    public PageInternal getPage( String aReference, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree )
    {
        return next().getPage( aReference, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree );
    }

    @Override
    public <T> ScalarInternal<T> getScalar( String aReference, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree )
    {
        return next().getScalar( aReference, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree );
    }

    /**
     * There is no local work around the store. A subclass that must act on the result should call
     * next() and post-process the returned value, as PageAncestorLinkFeature does for lists.
     */
    @Override
    public <T> T putScalarValue( String aReference, T aValue, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree )
    {
        return next().putScalarValue( aReference, aValue, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree );
    }

    @Override
    public <T> ScalarInternal<T> putScalar( String aReference, ScalarInternal<T> aValue, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree )
    {
        return next().putScalar( aReference, aValue, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree );
    }

    @Override
    public <T> ListInternal<Scalar<T>> getScalarList( String aKey, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree )
    {
        return next().getScalarList( aKey, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree );
    }

    /**
     * The key is passed through as given. This layer does no checking, so empty or null keys reach
     * the next feature as they are.
     */
    @Override
    public ListInternal<Page> getPageList( String aKey, PageInternal aPage, FeatureDataTree aDesignTimeFeatureTree, FeatureDataTree aRuntimeFeatureTree )
    {
        return next().getPageList( aKey, aPage, aDesignTimeFeatureTree, aRuntimeFeatureTree );
    }

    @Override
    public boolean containsKey( String aKey, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree )
    {
        return next().containsKey( aKey, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree );
    }

    @Override
    public boolean contains( PropertyInternal aValue, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree )
    {
        return next().contains( aValue, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree );
    }

    /**
     * The copy is produced entirely by the next feature. Both tree references are passed along, so
     * whether the trees are copied is decided further down the chain.
     */
    @Override
    public PageInternal copy( PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree )
    {
        return next().copy( aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree );
    }

    @Override
    public int size( PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree )
    {
        return next().size( aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree );
    }

    /**
     * This layer keeps no state of its own, so size, isEmpty, containsKey and clear all reflect
     * only what the next feature does.
     */
    @Override
    public void clear( PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree )
    {
        next().clear( aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree );
    }

    @Override
    public boolean isEmpty( PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree )
    {
        return next().isEmpty( aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree );
    }

    @Override
    public void remove( String aKey, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree )
    {
        next().remove( aKey, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree );
    }

    @Override
    public PageInternal putPage( String aKey, PageInternal aValue, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree )
    {
        return next().putPage( aKey, aValue, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree );
    }

    @Override
    public <T> ListInternal<Scalar<T>> putScalarList( String aKey, ListInternal<Scalar<T>> aValue, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree )
    {
        return next().putScalarList( aKey, aValue, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree );
    }

    @Override
    public ListInternal<Page> putPageList( String aKey, ListInternal<Page> aValue, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree )
    {
        return next().putPageList( aKey, aValue, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree );
    }

    @Override
    public void putAll( PageInternal aValue, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree )
    {
        next().putAll( aValue, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree );
    }

    /**
     * The visitor is handed on unchanged. A subclass can override accept to act on the visitor
     * before forwarding it.
     */
    @Override
    public void accept( PropertyVisitor aVisitor, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree )
    {
        next().accept( aVisitor, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree );
    }

    /**
     * Feature lookup needs only the page. An UnsupportedFeatureException thrown further down
     * propagates out of this method unchanged.
     */
    @Override
    public <T> T getFeature( Feature aFeature, PageInternal aPage ) throws UnsupportedFeatureException
    {
        return next().getFeature( aFeature, aPage );
    }

    /**
     * The create methods take no value, unlike the put methods. They ask the next feature to build
     * a child under the key.
     */
    @Override
    public <T> ListInternal<Scalar<T>> createScalarList( String aKey, PageInternal aPage, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree )
    {
        return next().createScalarList( aKey, aPage, aDesigntimeTree, aRuntimeTree );
    }

    @Override
    public ListInternal<Page> createPageList( String aKey, PageInternal aPage, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree )
    {
        return next().createPageList( aKey, aPage, aDesigntimeTree, aRuntimeTree );
    }

    @Override
    public PageInternal createPage( String aKey, PageInternal aPage, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree )
    {
        return next().createPage( aKey, aPage, aDesigntimeTree, aRuntimeTree );
    }

    @Override
    public PageDataProvider getCompositeDataProvider( PageInternal aPage, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree )
    {
        return next().getCompositeDataProvider( aPage, aDesigntimeTree, aRuntimeTree );
    }

    /**
     * Picking a child's runtime metadata needs only the reference and the runtime tree, so no page
     * or design-time tree is passed along.
     */
    @Override
    public FeatureDataTree getRuntimeMetaDataTreeForChild( String aReference, FeatureDataTree aRuntimeFeatureTree )
    {
        return next().getRuntimeMetaDataTreeForChild( aReference, aRuntimeFeatureTree );
    }

    /**
     * Identity comparison is left wholly to the next feature. aOther may be any PropertyInternal,
     * not only a page.
     */
    @Override
    public boolean isIdentical( PageInternal aPage, PropertyInternal aOther, FeatureDataTree aDesignTree, FeatureDataTree aRuntimeTree )
    {
        return next().isIdentical( aPage, aOther, aDesignTree, aRuntimeTree );
    }

}
