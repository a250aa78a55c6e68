/*
 * Resolves clipboard queries by treating each reference as one atomic property name and passing it
 * unchanged to the matching accessor or creator on the given page. Property metadata comes from
 * the page's design-time tree, with a per-type default when the node holds no dictionary entry.
 * Feature checks read a bitmask from the same tree. No reference pool is supplied.
 */
package com.lanritec.platform.clipboard.adapters.internal;

import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.Scalar;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.internal.ListInternal;
import com.lanritec.platform.clipboard.property.internal.PageInternal;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;
import com.lanritec.platform.clipboard.types.ValueType;
import com.lanritec.platform.clipboard.utils.internal.ClipboardQueryResolver;

public class AtomicReferenceQueryResolver implements ClipboardQueryResolver
{
    private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$
    
    @Override
    public <T> T getScalarValue(String aReference, PageInternal aPage)
    {
        return aPage.getScalarValue(aReference);
    }

    @Override
    public PageInternal getPage(String aReference, PageInternal aPage)
    {
        return aPage.getPage(aReference);
    }

    @Override
    public <T> ScalarInternal<T> getScalar(String aReference, PageInternal aPage)
    {
        return aPage.getScalar(aReference);
    }

    @Override
    public <T> ListInternal<Scalar<T>> getScalarList(String aReference, PageInternal aPage)
    {
        return aPage.getScalarList(aReference);
    }

    @Override
    public ListInternal<Page> getPageList(String aReference, PageInternal aPage)
    {
        return aPage.getPageList(aReference);
    }

    @Override
    public <T> T putScalarValue(String aReference, T scalarValue, PageInternal aPage)
    {
        return aPage.putScalarValue(aReference, scalarValue);
    }

    @Override
    public ImmutablePropertyInfo getChildInfo(String aPropertyReference, PageInternal aPage)
    {
        // The child's design-time node carries feature data, and its dictionary entry, when
        // present, is the property info returned to the caller.
        FeatureDataTree tree = aPage.getDesignTimeTree().getChildNodeInfo(aPropertyReference);
        ImmutablePropertyInfo info = (ImmutablePropertyInfo) tree.getNodeInfo().getFeatureData(Feature.DICTIONARY);
        
        if(info == null)
        {
            // Without dictionary data, the info is built from the child type reported by the
            // composite data provider, the same source that guessTypeViaDataProvider uses.
            ValueType type = aPage.getCompositeDataProvider().getChildType(aPropertyReference);
            info = ComplexQueryResolver.getDefaultInfoForType(type);
        }
               
        return info;
    }

    @Override
    public PropertyReferencePool.StaticI getReferencePool()
    {
        // This resolver has no reference pool, so callers receive null.
        return null;
    }

    @Override
    public ValueType guessTypeViaDataProvider(PageInternal aPage, String aReference)
    {
        return aPage.getCompositeDataProvider().getChildType(aReference);
    }

    @Override
    public boolean isFeaturePresent(String aPropertyReference, PageInternal aPage, int featureBit)
    {
        FeatureDataTree tree = aPage.getDesignTimeTree().getChildNodeInfo(aPropertyReference);
        // Feature data read with a null key is treated as an Integer bitmask of the features
        // present on the child.
        Integer f = (Integer)tree.getNodeInfo().getFeatureData(null);
        // Every bit of featureBit must be set. With mask 6 (binary 110), featureBit 2 gives true
        // and featureBit 10 (binary 1010) gives false, since 6 & 10 is 2. A missing mask gives
        // false.
        return f != null? ((f & featureBit) == featureBit) : false;
    }
    
    @Override
    public PageInternal createPage(String aReference, PageInternal aPage)
    {
        return aPage.createPage(aReference);
    }
    
    @Override
    public <T> ScalarInternal<T> createScalar(String aReference, PageInternal aPage)
    {
        // Storing an empty string first puts the property on the page, so the following getScalar
        // reads back the newly stored scalar.
        aPage.putScalarValue(aReference, "");
        return aPage.getScalar(aReference);
    }
    
    @Override
    public <T> ListInternal<Scalar<T>> createScalarList(String aReference, PageInternal aPage)
    {
        return aPage.createScalarList(aReference);
    }
    
    @Override
    public ListInternal<Page> createPageList(String aReference, PageInternal aPage)
    {
        return aPage.createPageList(aReference);
    }
}
