package com.lanritec.platform.clipboard.property.feature.scalar.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.property.feature.ScalarFeature;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;

/**
 * If a dynamic feature is requested of the scalar and the scalar does not have it yet, the feature is enabled
 * on demand.
 * 
 * @param <T>
 *            Data type
 */
public class ScalarDynamicFeatureEnablerInterceptor<T> extends AbstractScalarFeature<T>
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	public ScalarDynamicFeatureEnablerInterceptor(final ScalarFeature<T> aNextFeature)
	{
		super(aNextFeature);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <P> P getFeature(final Feature aFeature, final ScalarInternal<T> aScalar)
	{
		// Only a dynamic feature the scalar lacks is added here; every other request, including a
		// dynamic one already present, goes down the chain unchanged.
		if (Feature.FeatureCharacteristics.isDynamicFeature(aFeature) && !aScalar.hasFeature(aFeature))
		{
			// After adding, the lookup restarts on the scalar itself so the request runs through
			// the chain that now includes the new feature.
			aScalar.addFeatures(aFeature);
			return aScalar.getFeature(aFeature);
		}

		return next().getFeature(aFeature, aScalar);
	}
}
