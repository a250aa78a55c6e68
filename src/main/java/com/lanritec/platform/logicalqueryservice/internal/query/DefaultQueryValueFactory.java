/*
 * Implements QueryValueFactory by passing each call to the matching Values static factory, for
 * page properties, parameter references with an optional default, scalars and multi-values; it
 * keeps no state.
 */
package com.lanritec.platform.logicalqueryservice.internal.query;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.Value;
import com.lanritec.platform.datastore.query.model.value.PagePropertyValue;
import com.lanritec.platform.datastore.query.model.value.ParameterValue;
import com.lanritec.platform.datastore.query.model.value.ScalarValue;
import com.lanritec.platform.datastore.query.model.value.Values;
import com.lanritec.platform.logicalqueryservice.query.QueryValueFactory;

public class DefaultQueryValueFactory implements QueryValueFactory {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Override
  public PagePropertyValue pageProperty(String identifier, String propertyName) {
    return Values.pageProperty(identifier, propertyName);
  }

  @Override
  public ParameterValue parameter(String reference) {
    return Values.parameter(reference);
  }

  @Override
  public ParameterValue parameter(String reference, String defaultScalarValue) {
    return Values.parameter(reference, defaultScalarValue);
  }

  @Override
  public ScalarValue scalar(String value) {
    return Values.scalar(value);
  }

  @Override
  public Value many(Value... values) {
    // Returns the plain Value type; it is the same multi-value form that in and notIn in the
    // condition factory build.
    return Values.multiValue(values);
  }
}
