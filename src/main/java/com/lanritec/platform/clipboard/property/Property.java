package com.lanritec.platform.clipboard.property;

import com.lanritec.platform.clipboard.feature.FeatureSupport;
import com.lanritec.platform.clipboard.property.visitor.PropertyVisitor;
import com.lanritec.platform.clipboard.types.ValueType;

/**
 * The {@link Property} interface for any property type.
 *
 */
public interface Property extends FeatureSupport {

  /**
   * Implementations narrow the return type, as Page, List and Scalar do.
   */
  Property copy();

  /**
   * Gets the type of the Property for the content.
   *
   * @return The ValueType which represents this properties content type.
   */
  ValueType type();

  void clear();

  boolean isEmpty();

  /**
   * Implementations count entries for pages and lists.
   */
  int size();

  void accept(PropertyVisitor visitor);

}
