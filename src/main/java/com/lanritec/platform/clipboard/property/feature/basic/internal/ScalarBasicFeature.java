/*
 * Carries out scalar operations by handing them to the scalar's data provider. The tree arguments
 * are ignored by getValue and setValue. clear also empties the scalar's own runtime tree,
 * getFeature supports no extra features, and copy wraps a copied provider with the same feature
 * factory.
 */
package com.lanritec.platform.clipboard.property.feature.basic.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.UnsupportedFeatureException;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.feature.ScalarFeature;
import com.lanritec.platform.clipboard.property.internal.ScalarImpl;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;
import com.lanritec.platform.clipboard.utils.internal.ReduxUtils;

public class ScalarBasicFeature<T> implements ScalarFeature<T> {

	@SuppressWarnings("unused")
	private static final String VERSION = ModuleVersion.register("$Id:$");

	public ScalarBasicFeature() {
		super();
	}

	@Override
	public T getValue(ScalarInternal<T> scalar, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree) {
		return scalar.getDataProvider().getValue();
	}

	@Override
	public T setValue(T aValue, ScalarInternal<T> scalar, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree) {
		// Returns whatever the provider's setValue returns for the replaced value.
		return scalar.getDataProvider().setValue(aValue);
	}

	@Override
	public <P> P getFeature(Feature aFeature, ScalarInternal<T> aScalar) throws UnsupportedFeatureException {
		// The reference in the exception is the scalar's absolute reference from an empty prefix.
		throw new UnsupportedFeatureException(aFeature, ReduxUtils.getAbsoluteReference("", aScalar));
	}

	@Override
	public void clear(ScalarInternal<T> aScalar) {
		aScalar.getDataProvider().clear();
		// The runtime tree comes from the scalar itself, not from an argument as in the list
		// variant.
		aScalar.getRuntimeTree().clear();
	}

	@Override
	public boolean isEmpty(ScalarInternal<T> aScalar) {
		return aScalar.getDataProvider().isEmpty();
	}

	@Override
	public int size(ScalarInternal<T> aScalar) {
		return aScalar.getDataProvider().size();
	}

	@Override
	public ScalarInternal<T> copy(ScalarInternal<T> aScalar) {
		// Uses the two-argument constructor, so no design or runtime tree is passed to the copy.
		return new ScalarImpl<T>(aScalar.getDataProvider().copy(), aScalar.getFeatureFactory());
	}
}
