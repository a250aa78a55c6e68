/*
 * Answers requests for the messaging feature with the one the list's feature factory makes for
 * that list, and passes every other feature request and list operation on to the next feature.
 */
package com.lanritec.platform.clipboard.property.feature.list.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.UnsupportedFeatureException;
import com.lanritec.platform.clipboard.property.Property;
import com.lanritec.platform.clipboard.property.feature.ListFeature;
import com.lanritec.platform.clipboard.property.internal.ListInternal;

/**
 * Supplies the messaging feature of a list from the list's feature factory.
 */
public class ListMessagingFeature<T extends Property>
    extends AbstractListFeature<T>
{
  private static final String VERSION = ModuleVersion.register( "$Id:$" );

  public ListMessagingFeature( ListFeature<T> aNext )
  {
    super( aNext );
  }

  @Override
  public <P> P getFeature( Feature aFeature, ListInternal<T> aList ) throws UnsupportedFeatureException
  {
    // Feature.MESSAGES is matched by reference, and the factory's result is cast unchecked to the
    // caller's P.
    if (aFeature == Feature.MESSAGES)
    {
      return (P)aList.getFeatureFactory().getMessagingFeature( aList );
    }
    else
    {
      return next().getFeature( aFeature, aList );
    }
  }

}
