/*
 * Splits dotted class names at their last dot into a package part and a simple class name, in two
 * forms. The implementation-key form keeps the dots and adds no suffix. The assembled form turns
 * the package into a slash-separated path and appends ".class" to the class name.
 */
package com.lanritec.belvarex.generation.internal.assembly;

import com.lanritec.belvarex.priv.ModuleVersion;

public final class ImplKeyDecomposer
{
  private static final String VERSION = ModuleVersion.register("$Id: ImplKeyDecomposer.java 29468 2012-06-14 20:33:52Z JaneRoe $"); 
  public static DecomposedImplKey decomposeImplKey(String aImplKey)
  {
    return new DecomposedImplKey(aImplKey);
  }

  public static DecomposedAssembledClassName decomposeAssembledClassName(String aAsmClassName)
  {
    return new DecomposedAssembledClassName(aAsmClassName); 
  }

  /**
   * An implementation key split at its last dot into the package and the simple class name, both
   * as in the key (dotted package, no file suffix).
   */
  public static final class DecomposedImplKey
  {
    public String getPackageName()
    {
      return packageName;
    }

    public String getClassName()
    {
      return className;
    }

    public DecomposedImplKey(String aImplKey)
    {
      // Without a dot lastIndexOf gives -1, so the package is empty and the whole key is the class
      // name, e.g. "Foo" gives "" and "Foo".
      int lastDot = aImplKey.lastIndexOf('.');
      packageName = lastDot < 0 ? "" : aImplKey.substring(0, lastDot);
      className = aImplKey.substring(lastDot + 1);
    }

    private final String packageName;
    private final String className;
  }

  public static final class DecomposedAssembledClassName
  {
    public String getPackageName()
    {
      return packageName;
    }

    public String getClassName()
    {
      return className;
    }

    public DecomposedAssembledClassName(String ImplKey)
    {
      // Example: "a.b.C" gives package "a/b" and class "C.class".
      packageName = ImplKey.substring(0, ImplKey.lastIndexOf('.')).replace('.', '/');
      className = ImplKey.substring(ImplKey.lastIndexOf('.') + 1) + ".class";
    }

    private final String packageName;
    private final String className;
  }
}
