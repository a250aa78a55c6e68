/*
 * Implements a clipboard list property around a ListDataProvider and forwards almost every
 * operation to a ListFeature, passing itself and its design and runtime trees. The feature is
 * picked from the provider's value type and the current feature combination. Public indices are
 * 1-based: calculateListIndex rejects 0 and subtracts one before any indexed call reaches the
 * feature. equals and hashCode both rest on the provider's string form.
 */
package com.lanritec.platform.clipboard.property.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.dataproviders.DataProvider;
import com.lanritec.platform.clipboard.dataproviders.ListDataProvider;
import com.lanritec.platform.clipboard.factories.internal.Nulls;
import com.lanritec.platform.clipboard.factories.internal.Values;
import com.lanritec.platform.clipboard.feature.AncestorLinkFeature;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.AbstractFeatureSupport;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureFactory;
import com.lanritec.platform.clipboard.feature.internal.AncestorLinkInfo;
import com.lanritec.platform.clipboard.functions.ComputePropertyFunction;
import com.lanritec.platform.clipboard.property.List;
import com.lanritec.platform.clipboard.property.Property;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.feature.ListFeature;
import com.lanritec.platform.clipboard.property.visitor.PropertyVisitor;
import com.lanritec.platform.clipboard.types.ValueType;

public class ListImpl<T extends Property> extends AbstractFeatureSupport implements ListInternal<T>
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    /**
     * The same provider backs type(), toString(), getDataProvider() and
     * getCompositeDataProvider().
     */
    private final ListDataProvider<? extends DataProvider> mDataProvider;
    /**
     * Not final, because the public initializeFeatures rebuilds it whenever it is called.
     */
    private ListFeature<T> mListFeature;

    public ListImpl(final ListDataProvider<? extends DataProvider> aProvider, final FeatureFactory aFeatureFactory, final Feature... aRuntimeFeatures)
    {
        // This constructor uses the null design tree, builds a runtime tree from the given
        // features and sets no ancestor link.
        this(aProvider, Nulls.gNullFeatureMetadataTree, Values.createRuntimeTreeWithFeatures(aRuntimeFeatures), aFeatureFactory, null);
    }

    public ListImpl(final ListDataProvider<? extends DataProvider> aAcquireDefaultListProvider, final FeatureDataTree aDesignData,
            final FeatureDataTree aRuntimeFeatureData, final FeatureFactory aFactory, final AncestorLinkInfo aInfo)
    {
        // Whether the property is immutable follows the provider.
        super(aDesignData, aRuntimeFeatureData, aFactory, aInfo, aAcquireDefaultListProvider.isImmutable());
        mDataProvider = aAcquireDefaultListProvider;
        // Must run after mDataProvider is assigned, because initializeFeatures reads
        // getDataProvider().type(); in the other order it would throw a NullPointerException.
        initializeFeatures();
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public void initializeFeatures()
    {
        // SCALARLIST gets the scalar-list feature, and every other type gets the page-list
        // feature. Both casts are unchecked.
        mListFeature = (getDataProvider().type() == ValueType.SCALARLIST) ? (ListFeature<T>) (ListFeature) mFeatureFactory.getScalarListFeature(getFeaturesCombination()) : (ListFeature<T>) (ListFeature) mFeatureFactory.getPageListFeature(getFeaturesCombination());
    }

    @Override
    public ListInternal<T> copy()
    {
        return mListFeature.copy(this, mDesignTree, mRuntimeTree);
    }

    @Override
    public ValueType type()
    {
        return mDataProvider.type();
    }

    @Override
    public void clear()
    {
        mListFeature.clear(this, mDesignTree, mRuntimeTree);
    }

    @Override
    public boolean isEmpty()
    {
        return mListFeature.isEmpty(this, mDesignTree, mRuntimeTree);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void addAll(final List<T> aValue)
    {
        // A null or empty argument skips the feature call. The cast to ListInternal throws
        // ClassCastException for any other List implementation.
        if (!isEmpty(aValue))
        {
            mListFeature.addAll((ListInternal) aValue, this, mDesignTree, mRuntimeTree);
        }
    }

    @Override
    public void accept(final PropertyVisitor aVisitor)
    {
        mListFeature.accept(this, aVisitor, mDesignTree, mRuntimeTree);
    }

    @Override
    public void add(final T aValue)
    {
        mListFeature.add(aValue, this, mDesignTree, mRuntimeTree);
    }

    @Override
    public void add(final int aIndex, final T aValue)
    {
        // For example, add(1, x) inserts at feature index 0, while add(0, x) throws before the
        // feature is reached.
        mListFeature.add(calculateListIndex(aIndex), aValue, this, mDesignTree, mRuntimeTree);
    }

    @Override
    public T get(final int aIndex)
    {
        // get, set and remove convert indices the same way, so get(3) reads feature index 2.
        return mListFeature.get(calculateListIndex(aIndex), this, mDesignTree, mRuntimeTree);
    }

    @Override
    public T set(final int aIndex, final T aValue)
    {
        return mListFeature.set(calculateListIndex(aIndex), aValue, this, mDesignTree, mRuntimeTree);

    }

    @Override
    public T remove(final int aIndex)
    {
        return mListFeature.remove(calculateListIndex(aIndex), this, mDesignTree, mRuntimeTree);
    }

    @Override
    public T newElement()
    {
        return mListFeature.newElement(this, mDesignTree, mRuntimeTree);
    }

    @Override
    public boolean contains(final T aValue)
    {
        return mListFeature.contains(aValue, this, mDesignTree, mRuntimeTree);
    }

    @Override
    public int size()
    {
        return mListFeature.size(this, mDesignTree, mRuntimeTree);
    }

    private boolean isEmpty(final List<T> aValue)
    {
        return aValue == null || aValue.isEmpty();
    }

    @Override
    public ListDataProvider<? extends DataProvider> getDataProvider()
    {
        return mDataProvider;
    }

    @Override
    public String toString()
    {
        return mDataProvider.toString();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <P> P getFeature(final Feature aFeature)
    {
        // Feature lookups go through the list feature chain, which may answer differently from the
        // stored feature set.
        return (P) mListFeature.getFeature(aFeature, this);
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (obj == null)
        {
            return false;
        }

        if (getClass() != obj.getClass())
        {
            return false;
        }

        // Lists of the same class are compared by their string form.
        return toString().equals(obj.toString());
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Uses the same string as equals, so equal lists get equal hashes; starting from 1 the
        // result is 31 + toString().hashCode().
        result = (prime * result) + toString().hashCode();

        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <P extends List, R extends Property> R computeIfAbsent(final int aIndex, final ComputePropertyFunction<P, R, Integer> aComputeFunction)
    {
        // A null function returns null without touching the list.
        if (null == aComputeFunction)
        {
            return null;
        }

        // Nothing here checks whether the position is already filled. The function gets the
        // caller's index unchanged, still 1-based, plus this list.
        return aComputeFunction.apply(aIndex, (P) this);
    }

    private int calculateListIndex(final int aIndex)
    {
        if (0 == aIndex)
        {
            // Without an ancestor link the message shows an empty reference.
            String propertyReference = "";
            if (hasFeature(Feature.ANCESTORLINK))
            {
                propertyReference = ((AncestorLinkFeature) getFeature(Feature.ANCESTORLINK)).getReference();
            }

            // For example, index 0 always throws here, while index 3 returns 2.
            throw new IndexOutOfBoundsException(String.format("Invalid reference to the zeroth(0) element in list, %s. Lists start from 1.", propertyReference));
        }

        return aIndex - 1;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public ListDataProvider getCompositeDataProvider()
    {
        // This returns the same provider as getDataProvider(), as a raw type.
        return mDataProvider;
    }

    @Override
    public boolean isIdentical(PropertyInternal aOtherProp)
    {
        // The comparison is left to the list feature chain with this list's trees.
        return mListFeature.isIdentical(this, aOtherProp, mDesignTree, mRuntimeTree);
    }
}
