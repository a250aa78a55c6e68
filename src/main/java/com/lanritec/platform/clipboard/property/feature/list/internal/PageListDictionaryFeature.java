/*
 * Adds data-dictionary behaviour to page lists. getFeature answers DICTIONARY from the property
 * info stored on the list's design-time tree and otherwise defers to the next feature. get first
 * resolves which design-time metadata fits the entry: when the list is declared with the class
 * "-", it takes the class named by the entry's pxObjClass or, failing that, by the parent page's
 * pyObjClass. It then builds the entry through the base class with that metadata.
 */
package com.lanritec.platform.clipboard.property.feature.list.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.clipboard.feature.AncestorLinkFeature;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.UnsupportedFeatureException;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.DesignTimeTreeImpl;
import com.lanritec.platform.clipboard.feature.internal.PageListDictionaryFeatureImpl;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.feature.ListFeature;
import com.lanritec.platform.clipboard.property.internal.ListInternal;
import com.lanritec.platform.clipboard.property.internal.PageInternal;

public class PageListDictionaryFeature extends AbstractListFeature<PageInternal> {

    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public PageListDictionaryFeature(ListFeature<PageInternal> aNext) {
        super(aNext);
    }

    @SuppressWarnings("unchecked")
    public <P> P getFeature(Feature aFeature, ListInternal<PageInternal> aList) throws UnsupportedFeatureException
    {
        if (aFeature == Feature.DICTIONARY) {
            // The dictionary data comes from the node info of the list's design-time tree, not
            // from the tree passed to get.
            ImmutablePropertyInfo info = (ImmutablePropertyInfo) aList.getDesignTimeTree().getNodeInfo().getFeatureData(aFeature);
            if (info != null) {
                return (P)new PageListDictionaryFeatureImpl(info);
            }
        }
        // Reached for every other feature, and for DICTIONARY when no property info is stored.
        return (P)next().getFeature(aFeature, aList);

    }

    @Override
    public PageInternal get(int aIndex, ListInternal<PageInternal> aList, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree) {
        FeatureDataTree featureMetadataTree = aDesigntimeFeatureTree;
        // Resolve the real class of entries declared with any class ("-")
        featureMetadataTree = handleAnyClassForList(aIndex, aList, aDesigntimeFeatureTree, featureMetadataTree, aRuntimeFeatureTree);
        // Only the design-time tree may have been replaced; the runtime tree is passed on
        // unchanged.
        return super.get(aIndex, aList, featureMetadataTree, aRuntimeFeatureTree);
    }

    // Picks the design-time metadata of the entry's actual class when the list is declared with any class
    private FeatureDataTree handleAnyClassForList(int aIndex, ListInternal<PageInternal> aList,
        FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree featureMetadataTree, FeatureDataTree aRuntimeTree) {
        // Only a list declared with "-" is resolved; any other class name returns the passed-in
        // tree untouched. The cast requires the design-time tree to be a DesignTimeTreeImpl.
        if ("-".equals(((DesignTimeTreeImpl)aDesigntimeFeatureTree).getClassName()))
        {
            // Stays empty when aIndex is at or past the end, so such an index goes straight to the
            // parent-page fallback.
            String embeddedClassName = "";
            // Try extracting proper class for the current page
            if (aList.size() > aIndex) {
                // The entry is read through the next feature rather than this one, because calling
                // this class's get would run the same "-" resolution again and recurse without
                // end.
                PageInternal curPage = next().get(aIndex, aList, aDesigntimeFeatureTree, aRuntimeTree);
                embeddedClassName = (String) curPage.getScalarValue("pxObjClass");
            }
            if (!StringUtils.isBlank(embeddedClassName)) {
                // The entry's own class takes precedence over the class named by the parent page.
                featureMetadataTree = aList.getFeatureFactory().getDesignTimeFeatureMetaData(embeddedClassName);
            } else {
                // Fall back to the class named by the parent page
                embeddedClassName = guessClassFromParentPageMetadata(aList);
                // If both lookups give a blank name, the "-" metadata tree is kept.
                if(!StringUtils.isBlank(embeddedClassName)) {
                    featureMetadataTree = aList.getFeatureFactory().getDesignTimeFeatureMetaData(embeddedClassName);
                }
            }
        }
        return featureMetadataTree;
    }

    // Reads the class named by the parent page's pyObjClass
    private String guessClassFromParentPageMetadata(ListInternal<PageInternal> aList) {
        // Returned empty when the list has no ancestor link or no parent page.
        String embeddedClassName = "";
        try {
            // Asks the list's own feature chain, so an ANCESTORLINK feature such as
            // PageListAncestorLinkFeature must be present for the fallback to find anything.
            AncestorLinkFeature ancestorLinkFeature = (AncestorLinkFeature) aList.getFeature(Feature.ANCESTORLINK);

            Page parentPage = (Page) ancestorLinkFeature.getParent();

            if (parentPage != null) {
                // The parent is read through its pyObjClass property, whereas the entry itself is
                // read through pxObjClass.
                embeddedClassName = (String) parentPage.getScalarValue("pyObjClass");
            }

        } catch (UnsupportedFeatureException e) {
            // No ancestor link available; keep the empty class name
        }
        return embeddedClassName;
    }
}
