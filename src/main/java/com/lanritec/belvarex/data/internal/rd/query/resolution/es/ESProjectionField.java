/*
 * Pairs a projection field with the name used to sort on it, and adds both to the string form
 * built by ESField.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.model.ProjectionField;

import java.util.Objects;

public class ESProjectionField extends ESField {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final ProjectionField field;
  private final String         sortFieldName;

  public ESProjectionField(ProjectionField field, String sortFieldName) {
    // The field is mandatory, while the sort field name may be null and is returned unchanged.
    this.field = Objects.requireNonNull(field);
    this.sortFieldName = sortFieldName;
  }

  public ProjectionField getField() {
    return field;
  }

  public String getSortFieldName() {
    return sortFieldName;
  }

  @Override
  public String toString() {
    return createStringHelper().toString();
  }

  @Override
  protected MoreObjects.ToStringHelper createStringHelper() {
    // The two entries follow whatever ESField's helper already holds.
    return super.createStringHelper().add("field", field)
      .add("sortFieldName", sortFieldName);
  }

}
