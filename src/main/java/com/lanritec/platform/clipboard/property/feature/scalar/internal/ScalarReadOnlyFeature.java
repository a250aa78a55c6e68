/*
 * Makes a scalar read-only by rejecting every write with a ReadOnlyException. The exception
 * carries a reference from PageReadOnlyFeature.getReference.
 */
package com.lanritec.platform.clipboard.property.feature.scalar.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.feature.ScalarFeature;
import com.lanritec.platform.clipboard.property.feature.page.internal.PageReadOnlyFeature;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;

public class ScalarReadOnlyFeature<T> extends AbstractScalarFeature<T>
{

    private static final String VERSION = ModuleVersion.register("$Id:$");

    public ScalarReadOnlyFeature(ScalarFeature aNextFeature)
    {
        super(aNextFeature);
    }

    @Override
    public T setValue(T aValue, ScalarInternal<T> scalar, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree)
    {
        // Throwing before next() is called means no feature further down the chain ever sees the
        // value.
        throw new ReadOnlyException(PageReadOnlyFeature.getReference(null, scalar));
    }
}
