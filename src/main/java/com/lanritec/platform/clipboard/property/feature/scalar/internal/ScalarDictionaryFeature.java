/*
 * Converts scalar values to the type recorded in the property's dictionary entry, found under
 * DICTIONARY in the design-time tree. Values are converted before they are stored and converted
 * again when read. A read whose conversion produces a different object is written back, so the
 * stored value takes the converted form. The class also answers DICTIONARY feature requests from
 * that entry and measures size as the length of the value's text.
 */
package com.lanritec.platform.clipboard.property.feature.scalar.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.platform.clipboard.dataproviders.internal.FlatListDataProviderImpl;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.UnsupportedFeatureException;
import com.lanritec.platform.clipboard.feature.internal.ScalarDictionaryFeatureImpl;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.feature.ScalarFeature;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;
import com.lanritec.platform.clipboard.utils.internal.TypeUtils;

public class ScalarDictionaryFeature<T> extends AbstractScalarFeature<T>
{
  /** A string that contains the module version info. */
  @SuppressWarnings("unused")
  private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$

  public static final LogHelper oLog = new LogHelper(ScalarDictionaryFeature.class);

  public ScalarDictionaryFeature(ScalarFeature<T> nextFeature)
  {
    super(nextFeature);
  }

  @Override
  public T setValue(T aValue, ScalarInternal<T> aScalar, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree)
  {

    // Reads the entry from the scalar's own design-time tree rather than from the aDesigntimeTree
    // argument.
    ImmutablePropertyInfo info = (ImmutablePropertyInfo) aScalar.getDesignTimeTree().getNodeInfo().getFeatureData(Feature.DICTIONARY);

    // Null values, and properties with no dictionary entry, are passed on unconverted; the type
    // code is given as both the first and the third argument.
    T val = (info != null && aValue != null)
        ? (T) TypeUtils.getTypeSpecificValueForSet(info.getType(), aValue, info.getType()) : aValue;

    return next().setValue(val, aScalar, aDesigntimeTree, aRuntimeTree);
  }

  @Override
  public T getValue(ScalarInternal<T> aScalar, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree)
  {
    ImmutablePropertyInfo info = (ImmutablePropertyInfo) aDesigntimeTree.getNodeInfo().getFeatureData(Feature.DICTIONARY);

    T val = next().getValue(aScalar, aDesigntimeTree, aRuntimeTree);
    // Without a dictionary entry the type code '?' is used, so getTypeSpecificValueForGet still
    // runs on every read.
    char type = info != null? info.getType() : '?';
    T typeSpecificVal = TypeUtils.getTypeSpecificValueForGet(type,  val, type);

    // Compared by reference: the value is written back only when conversion returned a different
    // object, and never for a scalar backed by ScalarDataProviderForFlatPage. The write goes
    // through this.setValue, so the value is also converted for set.
    if (typeSpecificVal != val && !(aScalar.getDataProvider() instanceof FlatListDataProviderImpl.ScalarDataProviderForFlatPage))
    {
      setValue(typeSpecificVal, aScalar, aDesigntimeTree, aRuntimeTree);
    }

    return typeSpecificVal;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <P> P getFeature(Feature aFeature, ScalarInternal<T> aScalar) throws UnsupportedFeatureException
  {
    if (aFeature == Feature.DICTIONARY)
    {
      ImmutablePropertyInfo info = (ImmutablePropertyInfo) aScalar.getDesignTimeTree().getNodeInfo().getFeatureData(aFeature);

      if (info != null)
      {
        // A scalar with no dictionary entry falls through to the next feature, which may throw
        // UnsupportedFeatureException.
        return (P) new ScalarDictionaryFeatureImpl(info);
      }

    }

    return next().getFeature(aFeature, aScalar);
  }

  @Override
  public int size(ScalarInternal<T> aScalar)
  {
    // Uses this class's getValue, so measuring size can also write back a converted value. A value
    // whose text is "42" gives 2; a null value gives 0, which the base class's isEmpty reports as
    // empty.
    T value = this.getValue(aScalar, aScalar.getDesignTimeTree(), aScalar.getRuntimeTree());
    return value == null
        ? 0
        : value.toString().length();
  }
}
