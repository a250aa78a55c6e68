/*
 * Keeps scalar writes in MUTATIONKEEPER feature data on the runtime tree instead of passing them
 * down the chain. setValue wraps each value in a new ScalarProvider and hands it to the runtime
 * tree under that feature. The reading methods (getValue, getCompositeDataProvider, size) look the
 * keeper up in the runtime node's feature data. They use its provider when one is present, and
 * fall back to the next feature or the scalar's own provider when none is. isIdentical leaves the
 * comparison to MutationKeeperUtils.
 */
package com.lanritec.platform.clipboard.property.feature.scalar.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.dataproviders.ScalarDataProvider;
import com.lanritec.platform.clipboard.dataproviders.internal.ScalarProvider;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureDataImpl;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.feature.ScalarFeature;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;
import com.lanritec.platform.clipboard.property.internal.ScalarImpl;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;
import com.lanritec.platform.clipboard.utils.internal.MutationKeeperFeatureUtils.MutationKeeperUtils;

public class ScalarMutationKeeperFeature<T> extends AbstractScalarFeature<T>
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	public ScalarMutationKeeperFeature(ScalarFeature aNextFeature)
	{
		super(aNextFeature);
	}

	@SuppressWarnings("unchecked")
	@Override
	public T setValue(final T aValue, final ScalarInternal<T> aScalar, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree)
	{
		// A fresh provider is built for every write, and the value never reaches next().
		final ScalarDataProvider<T> scalarProvider = new ScalarProvider<T>();
		scalarProvider.setValue(aValue);
		// getValue and the other readers later look this data up under the same MUTATIONKEEPER key
		// on the runtime node.
		aRuntimeTree.getWithFeatureAndData(Feature.MUTATIONKEEPER, aScalar, scalarProvider);
		// This layer returns null instead of any previous value.
		return null;
	}
    
    @SuppressWarnings("unchecked")
	@Override
	public T getValue(ScalarInternal<T> aScalar, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree)
	{
        // Null means the runtime node holds no MUTATIONKEEPER data, so the read is left to the
        // rest of the chain.
        final FeatureDataImpl.MutationKeeper<ScalarProvider<T>> mutationKeeper = (FeatureDataImpl.MutationKeeper<ScalarProvider<T>>) aRuntimeTree.getNodeInfo().getFeatureData(Feature.MUTATIONKEEPER);
		if (mutationKeeper != null)
		{
            if (mutationKeeper.isDeleted()) {
                // If the scalar is deleted, then why keep any value?
                return null;
            }
            // The stored provider is cast to ScalarDataProvider to read the kept value.
            return ((ScalarDataProvider<T>)mutationKeeper.getDataProvider()).getValue();
		}
        else
        {
            return next().getValue(aScalar, aDesigntimeTree, aRuntimeTree);
        }
    }

	@SuppressWarnings("unchecked")
    @Override
	public ScalarDataProvider<T> getCompositeDataProvider(ScalarInternal<T> aScalar, FeatureDataTree aDesignTree, FeatureDataTree aRuntimeTree)
	{
        final FeatureDataImpl.MutationKeeper<ScalarProvider<T>> mutationKeeper = (FeatureDataImpl.MutationKeeper<ScalarProvider<T>>) aRuntimeTree.getNodeInfo().getFeatureData(Feature.MUTATIONKEEPER);
        if (mutationKeeper != null)
        {
            // Unlike getValue, a keeper marked deleted still hands back its provider here.
            return mutationKeeper.getDataProvider();
        }
		// Without a keeper, the scalar's own provider is returned directly rather than through
		// next().
		return aScalar.getDataProvider();
	}
    
    @Override
    public boolean isIdentical (ScalarInternal<T> aScalar, PropertyInternal aOtherProp, FeatureDataTree aDesignTree, FeatureDataTree aRuntimeTree)
    {
        // A null or non-ScalarImpl property is never identical; instanceof is false for null.
        boolean isScalar = aOtherProp instanceof ScalarImpl;
        if (!isScalar)
        {
            return false;
        }
        
        // Optimizations: If providers are the same, then return true without having to iterate each scalar-feature comparison
        if (MutationKeeperUtils.areMutationKeepersIdentical(aScalar, aDesignTree, aRuntimeTree, aOtherProp))
        {
            return true;
        }
        else if (MutationKeeperUtils.isCallNextFeatureForIdenticalCheck (aScalar, aDesignTree, aRuntimeTree, aOtherProp))
        {
            return next().isIdentical(aScalar, aOtherProp, aDesignTree, aRuntimeTree);
        }
        return false;
    }

	@SuppressWarnings("unchecked")
    @Override
    public int size(ScalarInternal<T> aScalar)
    {
        // size reads the runtime tree from the scalar itself, not from a tree passed in by the
        // caller.
        final FeatureDataImpl.MutationKeeper<ScalarProvider<T>> mutationKeeper = (FeatureDataImpl.MutationKeeper<ScalarProvider<T>>) aScalar.getRuntimeTree().getNodeInfo().getFeatureData(Feature.MUTATIONKEEPER);
        if (mutationKeeper != null)
        {
            return mutationKeeper.getDataProvider().size();
        }
        else
        {
            return next().size(aScalar);
        }
    }
}
