/*
 * Projection field that also records the aggregate applied to it, named after the wrapped field.
 * The aggregate type is required and throws NullPointerException if null. The property type stays
 * null until setPropertyType is called, and it decides MIN and MAX alias families.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.model.AggregateType;
import com.lanritec.platform.datastore.query.model.ProjectionField;
import com.lanritec.platform.datastore.query.model.PropertyType;

import java.util.Objects;

public class ESAggregateField extends ESProjectionField {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final AggregateType aggregateType;
  private PropertyType propertyType;

  public ESAggregateField(ProjectionField field, AggregateType aggregateType) {
    super(field, field.getName());
    this.aggregateType = Objects.requireNonNull(aggregateType);
  }

  public AggregateType getAggregateType() {
    return aggregateType;
  }

  public PropertyType getPropertyType() {
    return propertyType;
  }

  public void setPropertyType(PropertyType propertyType) {
    this.propertyType = propertyType;
  }

  @Override
  public String toString() {
    return createStringHelper().toString();
  }

  /**
   * Adds both aggregate details to the parent's string output, so toString shows them.
   */
  @Override
  protected MoreObjects.ToStringHelper createStringHelper() {
    return super.createStringHelper()
      .add("aggregation", aggregateType)
      .add("propType", propertyType);
  }
}
