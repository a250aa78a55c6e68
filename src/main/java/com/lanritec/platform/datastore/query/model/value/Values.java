/*
 * A static factory for the value kinds, and the way to build scalar and multi values outside this
 * package, since their constructors are package-private. The private constructor keeps it from
 * being instantiated.
 */
package com.lanritec.platform.datastore.query.model.value;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.Value;

import java.util.Optional;

/**
 * Factory methods for query values.
 * 
 */
public final class Values {
  /**
   * Registers this file's version marker when the class loads.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$

  private Values() {
  }

  public static ScalarValue scalar(final String value) {
    // Null text throws a NullPointerException in the ScalarValue constructor; optionalScalar is
    // the form that accepts null.
    return new ScalarValue(value);
  }

  /**
   * @return A scalar value, or empty when the text is null
   */
  public static Optional<Value> optionalScalar(final String value) {
    return Optional.ofNullable(value).map(Values::scalar);
  }

  public static MultiValue multiValue(final Value... values) {
    return new MultiValue(values);
  }

  public static ParameterValue parameter(final String parameterName) {
    // The same as the two-argument form with null as the default.
    return new ParameterValue(parameterName, null);
  }

  public static ParameterValue parameter(final String parameterName, final String defaultValue) {
    return new ParameterValue(parameterName, defaultValue);
  }

  public static PagePropertyValue pageProperty(final String pageName, final String propertyName) {
    return new PagePropertyValue(pageName, propertyName);
  }
}
