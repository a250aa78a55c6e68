/*
 * Refuses page reads whose design-time flags mark properties the chain below cannot serve.
 * getPage, getScalar, getScalarList and getPageList read an Integer of flag bits from the
 * design-time node info. When bit 1 or 2 is set, or for pages bit 128, they throw
 * StacklessUnsupportedOperationException instead of delegating. After delegation, a null result
 * for a reference containing '.', '(' or '$' becomes the complex-reference error. Each exception
 * carries the message, the reference, and the absolute reference joined to the reference with a
 * dot.
 */
package com.lanritec.platform.clipboard.property.feature.page.internal;

import com.lanritec.belvarex.data.external.clipboard.ClipboardUtilities;
import com.lanritec.belvarex.data.external.clipboard.StacklessUnsupportedOperationException;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.factories.internal.Nulls;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.Scalar;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.feature.PageFeature;
import com.lanritec.platform.clipboard.property.internal.ListInternal;
import com.lanritec.platform.clipboard.property.internal.PageInternal;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;
import com.lanritec.platform.clipboard.utils.internal.ReduxUtils;

public class PageErrorReportingFeature extends AbstractPageFeature
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    public static final String NOT_SUPPORTED_COMPLEX = "Complex reference is not supported on this high performance read-only data page";
    public static final String NOT_SUPPORTED_REF_AUTO = "Property is a reference or autopopulate property and is currently not supported by redux.";
    public static final String NOT_SUPPORTED_LINKED = "Property is a linked property and is currently not supported by redux.";
    private static final String NOT_SUPPORTED_REF_AUTOCHAIN = "Property %s is an autochained and is currently not supported by redux.";

    public PageErrorReportingFeature(final PageFeature aNext)
    {
        super(aNext);
    }

    @Override
    public PageInternal getPage(String aReference, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree)
    {
        final Integer features = (Integer)aDesigntimeFeatureTree.getNodeInfo().getFeatureData(null);  //feature flags are stored under the null key
        boolean isNotLinked = isNotLinkedProperty(features);                //Linked properties are not supported
        ClipboardUtilities.StaticI utils = aPage.getFeatureFactory().getClipboardUtility();  //access the utility to know if Autopopulate is disabled
        // A null utility counts as autopopulate enabled, so bits 1 and 2 are then enforced.
        final boolean autoPopulateDisabled = utils != null && utils.isAutopopulateDisabled();
        if (usingSupportedFeatures(features, autoPopulateDisabled) && (isNotLinked))
        {
            final PageInternal page = next().getPage(aReference, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree);
            // A null page is an error only for a compound reference; for a simple name the null is
            // returned to the caller unchanged.
            if (page == null && isNotAtomicReference(aReference))
                throw new StacklessUnsupportedOperationException(NOT_SUPPORTED_COMPLEX, aReference, ReduxUtils.getAbsoluteReference(aReference, aPage)+"."+aReference);
            return page;
        }
        // For features 129, bit 128 is set, so isNotLinked is false and the linked-property
        // message is chosen even though bit 1 is also set. Features 1 gives the
        // reference/autopopulate message.
        throw new StacklessUnsupportedOperationException(isNotLinked ? NOT_SUPPORTED_REF_AUTO : NOT_SUPPORTED_LINKED, aReference, ReduxUtils.getAbsoluteReference(aReference, aPage)+"."+aReference);
    }

    @Override
    public <T> ScalarInternal<T> getScalar(String aReference, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree)
    {
        if (usingSupportedFeatures(aDesigntimeFeatureTree))
        {
            final ScalarInternal<T> scalar = next().getScalar(aReference, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree);
            // Besides the compound-null case, a scalar whose data provider is the shared
            // Nulls.unsupportedDataProvider instance (compared by identity) is rejected as
            // complex, even for a simple name.
            if ((scalar == null && isNotAtomicReference(aReference)) || (scalar != null && scalar.getDataProvider() == Nulls.unsupportedDataProvider))
                throw new StacklessUnsupportedOperationException(NOT_SUPPORTED_COMPLEX, aReference, ReduxUtils.getAbsoluteReference(aReference, aPage)+"."+aReference);
            return scalar;
        }
        throw new StacklessUnsupportedOperationException(NOT_SUPPORTED_REF_AUTO, aReference, ReduxUtils.getAbsoluteReference(aReference, aPage)+"."+aReference);
    }

    @Override
    public <T> ListInternal<Scalar<T>> getScalarList(String aKey, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree)
    {
        if (usingSupportedFeatures(aDesigntimeFeatureTree))
        {
            final ListInternal<Scalar<T>> scalarList = next().getScalarList(aKey, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree);
            if (scalarList == null && isNotAtomicReference(aKey))
                throw new StacklessUnsupportedOperationException(NOT_SUPPORTED_COMPLEX, aKey, ReduxUtils.getAbsoluteReference(aKey, aPage)+"."+aKey);
            return scalarList;
        }
        throw new StacklessUnsupportedOperationException(NOT_SUPPORTED_REF_AUTO, aKey, ReduxUtils.getAbsoluteReference(aKey, aPage)+"."+aKey);
    }

    @Override
    public ListInternal<Page> getPageList(String aKey, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree)
    {
        if (usingSupportedFeatures(aDesigntimeFeatureTree))
        {
            final ListInternal<Page> pageList = next().getPageList(aKey, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree);
            if (pageList == null && isNotAtomicReference(aKey))
                throw new StacklessUnsupportedOperationException(NOT_SUPPORTED_COMPLEX, aKey, ReduxUtils.getAbsoluteReference(aKey, aPage)+"."+aKey);
            return pageList;
        }
        throw new StacklessUnsupportedOperationException(NOT_SUPPORTED_REF_AUTO, aKey, ReduxUtils.getAbsoluteReference(aKey, aPage)+"."+aKey);
    }

    private boolean isNotAtomicReference(final String aReference)
    {
        return !isAtomicName(aReference);
    }

    private boolean usingSupportedFeatures(FeatureDataTree aDesigntimeFeatureTree)
    {
        final Integer features = (Integer)aDesigntimeFeatureTree.getNodeInfo().getFeatureData(null); //feature flags are stored under the null key
        // This passes false, so for scalars and lists bits 1 and 2 reject the property whatever
        // the clipboard utility says. Only getPage can waive them.
        return usingSupportedFeatures(features, false);
    }

    private boolean usingSupportedFeatures(final Integer aFeatures, final boolean autoPopulateDisabled)
    {
        // The null test must come first: the bit tests would otherwise unbox null and throw
        // NullPointerException.
        return aFeatures == null || (!isUnsupportedFeaturePresent(aFeatures, autoPopulateDisabled));
    }

    // flag bits 1 and 2 mark reference or autopopulate properties
    private boolean isUnsupportedFeaturePresent(final Integer features, final boolean autoPopulateDisabled)
    {
        // For features 2, (2 & 1) is 0 but (2 & 2) is 2, so the result is true; features 4 or 128
        // alone gives false. When autoPopulateDisabled is true, the bits are not read at all.
        return ! autoPopulateDisabled && (
               (features & 1) == 1
            || (features & 2) == 2
            || (features & 3) == 3);
    }

    private boolean isNotLinkedProperty(final Integer aFeatures)
    {
        int linkFeature = 128;
        // Bit 128 marks a linked property: 129 & 128 is 128, so 129 is linked, while null and 3
        // are not.
        return aFeatures == null || (aFeatures & linkFeature) != linkFeature;
    }

    private boolean isAtomicName(final String aName)
    {
        // A name is atomic only when it contains none of '.', '(' and '$'. For example, "Customer"
        // is atomic, but "Customer.Name" and "Items(1)" are not. A null name throws
        // NullPointerException here.
        return aName.indexOf('.') == -1 && aName.indexOf('(') == -1 && aName.indexOf('$') == -1;
    }
}
