package com.lanritec.platform.clipboard.property.internal;

import com.lanritec.platform.clipboard.dataproviders.DataProvider;
import com.lanritec.platform.clipboard.dataproviders.internal.UsesDataProvider;
import com.lanritec.platform.clipboard.property.Property;
import com.lanritec.platform.clipboard.property.feature.FeatureSupportInternal;

/**
 * @param <T> {@link DataProvider} type being used for internal data management.
 * {@code PropertyInternal} is an interface defining further the capabilities of a {@link Property} within the internal implementation context
 * of the library.
 */
public interface PropertyInternal<T extends DataProvider> extends Property, FeatureSupportInternal, UsesDataProvider<T> {
  /**
   * Gets the composite data provider of this {@linkplain Property} instance.
   * <p><b>This is not intended for use by end user code.</b></p>
   * @return the data provider (initial/previous, or composite)
   */
  @Deprecated
  public T getCompositeDataProvider();

  /**
   * Gets whether this {@linkplain Property} instance is modified or is identical to the read-only {@linkplain Property} instance
   * <p><b>This is not intended for use by end user code.</b></p>
   * @param aOtherProp read-only instance of Property
   * @return true if both the {@linkplain Property} instance and the read-only instance are equal, false otherwise.
   */
  public boolean isIdentical(PropertyInternal aOtherProp);
}
