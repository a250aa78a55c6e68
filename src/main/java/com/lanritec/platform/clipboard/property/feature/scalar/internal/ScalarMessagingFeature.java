/*
 * Serves the MESSAGES feature of a scalar by asking the scalar's feature factory for a messaging
 * feature bound to that scalar; any other feature request goes to the next feature in the chain.
 */
package com.lanritec.platform.clipboard.property.feature.scalar.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.UnsupportedFeatureException;
import com.lanritec.platform.clipboard.property.feature.ScalarFeature;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;

public class ScalarMessagingFeature<T> extends AbstractScalarFeature<T>
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	public ScalarMessagingFeature(final ScalarFeature<T> aNextFeature)
	{
		super(aNextFeature);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <P> P getFeature(final Feature aFeature, final ScalarInternal<T> aScalar) throws UnsupportedFeatureException
	{
		// Compared by reference, so only the Feature.MESSAGES instance itself matches.
		if (aFeature == Feature.MESSAGES)
		{
			// The cast to P is unchecked; a caller expecting another type fails at its own
			// assignment.
			return (P) aScalar.getFeatureFactory().getMessagingFeature(aScalar);
		}

		return next().getFeature(aFeature, aScalar);
	}
}
