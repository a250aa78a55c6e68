/*
 * Static helpers only; the class cannot be instantiated.
 */
package com.lanritec.belvarex.common.util;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Conversions between class names and their entries on a class path.
 */
public final class ClassPathUtils
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private ClassPathUtils()
  {
  }

  /**
   * The class path resource of a class: "com.example.Foo" gives "com/example/Foo.class" (a name
   * given with its ".class" ending gives the same).
   */
  public static String convertClassNameToClassPathSpec(String aClassName)
  {
    // Surrounding spaces are trimmed first, so " a.B.class " gives a/B.class; a nested name such
    // as a.B$C gives a/B$C.class.
    String name = aClassName.trim();
    if (name.endsWith(".class"))
      name = name.substring(0, name.length() - ".class".length());
    return name.replace('.', '/') + ".class";
  }
}
