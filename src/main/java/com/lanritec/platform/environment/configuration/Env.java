package com.lanritec.platform.environment.configuration;

import com.google.common.base.Function;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation type for injecting parameters with system setting dynamic values.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Env {
  /**
   * The name of the configuration setting that will be used to look up the dynamic configuration
   * value
   */
  String name();

  /**
   * The default value to use when an environmental setting is not detected, can be blank. Note that
   * {@code defaultValue} should be a {@link String}.
   */
  String defaultValue();

  /**
   * Sets the description on the annotated environmental parameter
   */
  String description();

  /**
   * Sets the reader used for converting the retrieved property string to an annotated object
   */
  Class<? extends Function> reader() default UseDefaultReader.class;

  /**
   * Sets the series of transforms that should be applied to the result of the conversion by
   * {@link #reader()} (or the default reader)
   */
  Class<? extends Function>[] transforms() default {};

  /**
   * Marker default for reader(); its apply always returns null and does no conversion.
   */
  final class UseDefaultReader implements Function<String, Object> {
    @Override
    public Object apply(String input) {
      return null;
    }
  }
}
