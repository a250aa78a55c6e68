package com.lanritec.platform.clipboard.property.feature.list.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.property.Property;
import com.lanritec.platform.clipboard.property.feature.ListFeature;
import com.lanritec.platform.clipboard.property.internal.ListInternal;

/**
 * If a dynamic feature is requested that the list does not have yet, add it to the list and return it from the
 * list in case of subsequent set/get requests.  Otherwise, forward the request.
 */
public class ListDynamicFeatureEnablerInterceptor<T extends Property>
    extends AbstractListFeature<T>
{
  private static final String VERSION = ModuleVersion.register( "$Id:$" );

  /**
   * @see AbstractListFeature#AbstractListFeature(ListFeature)
   */
  public ListDynamicFeatureEnablerInterceptor( ListFeature<T> aNextFeature )
  {
    super( aNextFeature );
  }

  @Override
  public <P> P getFeature( Feature aFeature, ListInternal<T> aList )
  {
    // A dynamic feature missing from the list is added first and then fetched from the list, so
    // later requests find it on the list itself; everything else is forwarded.
    if (Feature.FeatureCharacteristics.isDynamicFeature( aFeature ) && !aList.hasFeature( aFeature ))
    {
      aList.addFeatures( aFeature );
      return aList.getFeature( aFeature );
    }
    else
    {
      return next().getFeature( aFeature, aList );
    }
  }

}
