/*
 * Type predicates that the Java property mode uses to decide whether a bean property is held as a
 * String. isStringable builds on isPrimitiveWrapper and the transform registry.
 */
package com.lanritec.belvarex.integration.config.internal.mdconverters.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.JavaPropertyTransformRegistry;

/**
 * Type tests of the Java property mode: which bean property types the generated object wrappers
 * read and write in String form.
 */
public class BeanUtils
{
  private static final String VERSION = ModuleVersion.register("$Id: BeanUtils.java 0 2019-10-10 14:59:55Z - $");

  private BeanUtils()
  {
  }

  /**
   * True for the wrapper classes of the primitive types and for String, whose values the wrappers
   * convert with toString.
   */
  public static boolean isPrimitiveWrapper(Class aType)
  {
    // Identity comparisons; all these classes are final, so no subclass can slip past.
    return aType == String.class || aType == Boolean.class || aType == Character.class
        || aType == Byte.class || aType == Short.class || aType == Integer.class
        || aType == Long.class || aType == Float.class || aType == Double.class;
  }

  /**
   * True for the types a wrapper holds in String form: primitives, primitive wrappers and String,
   * and the types a Java property transform is registered for.
   */
  public static boolean isStringable(Class aType)
  {
    // For example int.class, Integer.class and String.class pass; any other class passes only
    // while a transform is registered for it.
    return aType.isPrimitive() || isPrimitiveWrapper(aType) || JavaPropertyTransformRegistry.isRegistered(aType);
  }
}
