/*
 * Adds the ANCESTORLINK feature to a scalar's feature chain. A request for that feature is
 * answered with a new AncestorLinkFeatureImpl built from the scalar's ancestor link info; every
 * other request goes on to the next feature.
 */
package com.lanritec.platform.clipboard.property.feature.scalar.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.UnsupportedFeatureException;
import com.lanritec.platform.clipboard.feature.internal.AncestorLinkFeatureImpl;
import com.lanritec.platform.clipboard.feature.internal.AncestorLinkInfo;
import com.lanritec.platform.clipboard.property.feature.ScalarFeature;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;

public class ScalarAncestorLinkFeature<T> extends AbstractScalarFeature<T>
{
  /** A string that contains the module version info. */
  @SuppressWarnings("unused")
  private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$

  public ScalarAncestorLinkFeature(ScalarFeature<T> aNextFeature)
  {
    super(aNextFeature);
  }

  @Override
  public <P> P getFeature(Feature aFeature, ScalarInternal<T> aScalar) throws UnsupportedFeatureException
  {
    // The link info is read on every call, including requests for other features, and is wrapped
    // as it is even when null.
    AncestorLinkInfo ancLInfo = aScalar.getAncestorLinkInfo();

    if (aFeature == Feature.ANCESTORLINK)
    {
      // A new wrapper is built on each request, with null as its second argument, so callers never
      // share an instance.
      return (P) new AncestorLinkFeatureImpl(ancLInfo, null);
    }
    return next().getFeature(aFeature, aScalar);
  }

}
