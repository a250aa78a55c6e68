/*
 * Sits in a chain of page features. For each operation aimed at one child key, it narrows the
 * design-time feature tree to that child's node and asks the next feature for the child's runtime
 * tree, then forwards the call. Later features therefore receive metadata for the child rather
 * than for the page. Operations on the page as a whole pass both trees through unchanged. The put
 * methods first let the page take values that inherit its features directly, skipping the rest of
 * the chain.
 */
package com.lanritec.platform.clipboard.property.feature.page.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.UnsupportedFeatureException;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.ForwardToNext;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.RuntimeTreeImpl;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.Scalar;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.feature.PageFeature;
import com.lanritec.platform.clipboard.property.internal.ListInternal;
import com.lanritec.platform.clipboard.property.internal.PageInternal;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;
import com.lanritec.platform.clipboard.property.visitor.PropertyVisitor;

public class PageFetchChildMetadataFeature extends ForwardToNext<PageFeature>  implements PageFeature {
    /**
     * Registered with ModuleVersion once, when the class is initialized.
     */
    @SuppressWarnings("hiding")
    private static final String  VERSION  = ModuleVersion.register("$Id:$");

    /**
     * aNext becomes the feature that next() returns, so every forwarded call below goes to it.
     */
    public PageFetchChildMetadataFeature(PageFeature aNext) {
        super(aNext);
    }
    
    /**
     * Goes through this class's own getScalar, so the key is narrowed exactly once there; a
     * missing scalar yields null instead of a value.
     */
    @Override
    @SuppressWarnings("rawtypes")
    public <T> T getScalarValue(String aReference, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree,
            FeatureDataTree aRuntimeFeatureTree
    ) {
        Scalar<T> val = getScalar(aReference, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree);
        return val != null ? val.getValue() : null;
    }

    @Override
    public PageInternal getPage(String aReference, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree,
            FeatureDataTree aRuntimeFeatureTree
    ) {
        // For key "address", next() receives the design node from getChildNodeInfo("address") and
        // the runtime tree that next().getRuntimeMetaDataTreeForChild returns for "address"; a
        // blank key leaves the design tree as it is.
        return next().getPage(aReference, aPage, getDesignMetaDataTreeForChild(aReference, aDesigntimeFeatureTree),
                getRuntimeMetaDataTreeForChild(aReference, aRuntimeFeatureTree));
    }

    /**
     * getScalarValue also reads through this method, so a change to its narrowing affects both
     * kinds of read.
     */
    @Override
    public <T> ScalarInternal<T> getScalar(String aReference, PageInternal aPage,
            FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree
    ) {
        return next().getScalar(aReference, aPage, getDesignMetaDataTreeForChild(aReference, aDesigntimeFeatureTree),
                getRuntimeMetaDataTreeForChild(aReference, aRuntimeFeatureTree));
    }

    /**
     * Writes receive the same child trees as reads of the same key.
     */
    @Override
    @SuppressWarnings("rawtypes")
    public <T> T putScalarValue(String aReference, T aValue, PageInternal aPage,
            FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree
    ) {
        return next().putScalarValue(aReference, aValue, aPage, 
                getDesignMetaDataTreeForChild(aReference, aDesigntimeFeatureTree),
                getRuntimeMetaDataTreeForChild(aReference, aRuntimeFeatureTree));
    }

    @Override
    public <T> ScalarInternal<T> putScalar(String aReference, ScalarInternal<T> aValue, PageInternal aPage,
            FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree
    ) {
        return next().putScalar(aReference, aValue, aPage, getDesignMetaDataTreeForChild(aReference, aDesigntimeFeatureTree),
                getRuntimeMetaDataTreeForChild(aReference, aRuntimeFeatureTree));
    }

    /**
     * List reads are narrowed by aKey in the same way as single-value references.
     */
    @Override
    public <T> ListInternal<Scalar<T>> getScalarList(String aKey, PageInternal aPage,
            FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree
    ) {
        return next().getScalarList(aKey, aPage, getDesignMetaDataTreeForChild(aKey, aDesigntimeFeatureTree),
                getRuntimeMetaDataTreeForChild(aKey, aRuntimeFeatureTree));
    }
    
    /**
     * Same narrowing by aKey as getScalarList, for lists of pages.
     */
    @Override
    public ListInternal<Page> getPageList(
            String aKey, PageInternal aPage, FeatureDataTree aDesignTimeFeatureTree,
            FeatureDataTree aRuntimeFeatureTree
    ) {
        return next().getPageList(aKey, aPage, getDesignMetaDataTreeForChild(aKey, aDesignTimeFeatureTree), 
                getRuntimeMetaDataTreeForChild(aKey, aRuntimeFeatureTree));
    }
    /**
     * Even the presence check is forwarded with the child's trees, not the page's.
     */
    @Override
    public boolean containsKey(String aKey, PageInternal aPage,
            FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree
    ) {
        return next().containsKey(aKey, aPage, getDesignMetaDataTreeForChild(aKey, aDesigntimeFeatureTree),
                getRuntimeMetaDataTreeForChild(aKey, aRuntimeFeatureTree));
    }

    /**
     * A property value carries no key to narrow by, so the page-level trees are passed unchanged.
     */
    @Override
    public boolean contains(PropertyInternal aValue, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree,
            FeatureDataTree aRuntimeFeatureTree
    ) {
        return next().contains(aValue, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree);
    }

    /**
     * Requires the runtime tree to be a RuntimeTreeImpl: any other type throws ClassCastException
     * and null throws NullPointerException. next() receives the result of its copy() rather than
     * the caller's tree, while the design-time tree goes through as is.
     */
    @Override
    public PageInternal copy(PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree,
            FeatureDataTree aRuntimeFeatureTree
    ) {
        return next().copy(aPage, aDesigntimeFeatureTree, ((RuntimeTreeImpl) aRuntimeFeatureTree).copy());
    }

    /**
     * Whole-page operation: there is no key, so both trees go through unchanged.
     */
    @Override
    public int size(PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree) {
        return next().size(aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree);
    }

    /**
     * Whole-page operation forwarded with the page-level trees.
     */
    @Override
    public void clear(PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree) {
        next().clear(aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree);
    }

    /**
     * Whole-page operation forwarded with the page-level trees.
     */
    @Override
    public boolean isEmpty(PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree) {
        return next().isEmpty(aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree);
    }

    @Override
    public void remove(String aKey, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree,
            FeatureDataTree aRuntimeFeatureTree
    ) {
        // Narrows by the key being removed, like the read and write paths for that key.
        next().remove(aKey,aPage,getDesignMetaDataTreeForChild(aKey, aDesigntimeFeatureTree), 
                getRuntimeMetaDataTreeForChild(aKey, aRuntimeFeatureTree));
    }

    @Override
    public PageInternal putPage(String aKey, PageInternal aValue, PageInternal aPage,
            FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree
    ) {
        // If the page reports that aValue inherits its features, the value goes straight into
        // aPage. No later feature in the chain and no child tree takes part. Otherwise it is
        // forwarded with the child trees for aKey. aPage must not be null.
        if (aPage.inheritFeatures(aValue)) {
            return aPage.putPage(aKey, aValue);
        } else {
            return next().putPage(aKey, aValue, aPage, getDesignMetaDataTreeForChild(aKey, aDesigntimeFeatureTree),
                    getRuntimeMetaDataTreeForChild(aKey, aRuntimeFeatureTree));
        }
    }

    @Override
    public <T> ListInternal<Scalar<T>> putScalarList(String aKey, ListInternal<Scalar<T>> aValue, PageInternal aPage,
            FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree
    ) {
        // Same inherit-or-forward choice as putPage, applied to scalar lists.
        if (aPage.inheritFeatures(aValue)) {
            return aPage.putScalarList(aKey, aValue);
        } else {
            return next().putScalarList(aKey, aValue, aPage,
                    getDesignMetaDataTreeForChild(aKey, aDesigntimeFeatureTree),
                    getRuntimeMetaDataTreeForChild(aKey, aRuntimeFeatureTree));
        }
    }

    @Override
    public ListInternal<Page> putPageList(
            String aKey, ListInternal<Page> aValue, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree,
            FeatureDataTree aRuntimeFeatureTree
    ) {

        // Same inherit-or-forward choice as putPage, applied to page lists.
        if (aPage.inheritFeatures(aValue)) {
            return aPage.putPageList(aKey, aValue);
        } else {
            return next().putPageList(aKey, aValue, aPage, getDesignMetaDataTreeForChild(aKey, aDesigntimeFeatureTree),
                    getRuntimeMetaDataTreeForChild(aKey, aRuntimeFeatureTree));
        }
    }

    @Override
    public void putAll(PageInternal aValue, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree,
            FeatureDataTree aRuntimeFeatureTree
    ) {
        // putAll has no single key, so the forwarded path keeps the page-level trees; the
        // inheriting path merges through aPage.putAll instead.
        if (aPage.inheritFeatures(aValue)) {
            aPage.putAll(aValue);
        } else {
            next().putAll(aValue, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree);
        }
    }

    @Override
    public void accept(PropertyVisitor aVisitor, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree,
            FeatureDataTree aRuntimeFeatureTree
    ) {
        // The visitor walk concerns the whole page, so no narrowing is applied.
        next().accept(aVisitor, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree);
    }

    @Override
    public <T> T getFeature(Feature aFeature, PageInternal aPage) throws UnsupportedFeatureException {
        // Feature lookup takes no trees and is left entirely to the next feature.
        return next().getFeature(aFeature, aPage);
    }

    @Override
    public <T> ListInternal<Scalar<T>> createScalarList(
            String aKey, PageInternal aPage, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree
    ) {
        // Creation is narrowed by aKey, so the new list is made against the child's trees rather
        // than the page's.
        return next().createScalarList(aKey, aPage, 
                getDesignMetaDataTreeForChild(aKey, aDesigntimeTree),
                getRuntimeMetaDataTreeForChild(aKey, aRuntimeTree));
    }

    @Override
    public ListInternal<Page> createPageList(
            String aKey, PageInternal page, FeatureDataTree aDesignTree, FeatureDataTree aRuntimeTree
    ) {
        // Page-list creation is narrowed by aKey in the same way as createScalarList.
        return next().createPageList(aKey, page, 
                getDesignMetaDataTreeForChild(aKey, aDesignTree), 
                getRuntimeMetaDataTreeForChild(aKey, aRuntimeTree));
    }

    @Override
    public PageInternal createPage(String aKey, PageInternal page, FeatureDataTree aDesignTree,
            FeatureDataTree aRuntimeTree
    ) {
        // Child-page creation is narrowed by aKey in the same way as the list creators.
        return next().createPage(aKey, page, 
                getDesignMetaDataTreeForChild(aKey, aDesignTree), 
                getRuntimeMetaDataTreeForChild(aKey, aRuntimeTree));
    }

    /**
     * When StringUtils.isBlank judges the reference blank, the design tree is returned unchanged,
     * so a blank key keeps the page's own tree. Otherwise the child node from getChildNodeInfo is
     * returned. A non-blank reference with a null tree throws NullPointerException.
     */
    private FeatureDataTree getDesignMetaDataTreeForChild(String aReference, FeatureDataTree aDesigntimeFeatureTree) {
        return StringUtils.isBlank(aReference)?aDesigntimeFeatureTree:aDesigntimeFeatureTree.getChildNodeInfo(aReference);
    }
    /**
     * Unlike the design-time side, runtime narrowing is not done here but delegated, so the next
     * feature decides which runtime tree a child gets. Every keyed method above relies on this
     * result.
     */
    @Override
    public FeatureDataTree getRuntimeMetaDataTreeForChild(String aReference, FeatureDataTree aRuntimeFeatureTree) {
        return next().getRuntimeMetaDataTreeForChild(aReference, aRuntimeFeatureTree);
    }

    @Override
    public PageDataProvider getCompositeDataProvider(
            PageInternal aPage, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree
    ) {
        // The composite provider is built for the whole page, with the page-level trees.
        return next().getCompositeDataProvider(aPage, aDesigntimeTree, aRuntimeTree);
    }

    @Override
    public boolean isIdentical(
            PageInternal aPage, PropertyInternal aOther, FeatureDataTree aDesignTree, FeatureDataTree aRuntimeTree
    ) {
        // The identity comparison is forwarded with the page-level trees, without narrowing.
        return next().isIdentical(aPage, aOther, aDesignTree, aRuntimeTree);
    }
}
