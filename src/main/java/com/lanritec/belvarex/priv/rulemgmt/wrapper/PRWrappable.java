package com.lanritec.belvarex.priv.rulemgmt.wrapper;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Serializable type whose methods can be annotated as property getters and setters.
 */
public interface PRWrappable extends Serializable
{
  /**
   * Implementers must be Serializable; the annotations below map methods to property names.
   */
  String VERSION = ModuleVersion.register("$Id: PRWrappable.java 0 2019-10-10 14:59:48Z - $");

  /**
   * Marks a method as the getter for the named property.
   */
  @Target(ElementType.METHOD)
  @Retention(RetentionPolicy.RUNTIME)
  @interface Getter
  {
    /**
     * Runtime retention lets the annotated method be found by reflection while the program runs.
     */
    String propertyName();
  }

  /**
   * Marks a method as the setter for the named property.
   */
  @Target(ElementType.METHOD)
  @Retention(RetentionPolicy.RUNTIME)
  @interface Setter
  {
    /**
     * Names the property that this setter writes; it is kept at runtime like Getter.
     */
    String propertyName();
  }
}
