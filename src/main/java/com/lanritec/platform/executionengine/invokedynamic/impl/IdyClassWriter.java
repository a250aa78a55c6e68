package com.lanritec.platform.executionengine.invokedynamic.impl;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Custom ClassWriter used by IdyClassVisitors. Resolves common super classes
 * involving the class being written from its recorded superclass and interfaces.
 * 
 */
public class IdyClassWriter
  extends ClassWriter
{
  /** Version */
  private final static String VERSION = ModuleVersion.register("$Id:$");

  final String[] mOutputClassParents;
  final String mClassName;

  /**
   * Constructor.
   */
  public IdyClassWriter(ClassReader aInput, int flags)
  {
    super(flags);
    String[] in = aInput.getInterfaces();
    String su = aInput.getSuperName();
    // Slot 0 holds the superclass and the interfaces follow; with 2 interfaces the array has
    // length 3.
    mOutputClassParents = new String[(in == null ? 1 : in.length + 1)];
    // A missing superclass name is treated as java/lang/Object.
    mOutputClassParents[0] = (su == null ? "java/lang/Object" : su);
    for (int i = 1; i < mOutputClassParents.length; i++)
    {
      if (in == null)
      {
        throw new NullPointerException("ClassReader contains no interfaces");
      }
      mOutputClassParents[i] = in[i - 1];
    }
    // The name is kept to detect when frame computation asks about the class being written.
    mClassName = aInput.getClassName();
  }

  // inherit javadoc
  @Override
  protected String getCommonSuperClass(
    final String type1,
    final String type2)
  {
    // Identical types are returned directly without loading either class.
    if (type1.equals(type2))
    {
      return type1;
    }
    // the class being written cannot be loaded yet, so resolve it through its parents
    if (mClassName.equals(type1))
    {
      return getCommonClassOfWriterAnd(type2);
    }
    else if (mClassName.equals(type2))
    {
      return getCommonClassOfWriterAnd(type1);
    }
    return super.getCommonSuperClass(type1, type2);
  }

  /**
   * Parents are tried in order, superclass first, and the first result other than java/lang/Object
   * wins; if none gives one, java/lang/Object is returned.
   */
  private String getCommonClassOfWriterAnd(final String type)
  {
    String commonClass = "java/lang/Object";
    for (int i = 0; i < mOutputClassParents.length; i++)
    {
      // A parent that cannot be loaded makes the base lookup throw, which ends the search.
      String check = super.getCommonSuperClass(mOutputClassParents[i], type);
      if (!"java/lang/Object".equals(check))
      {
        commonClass = check;
        break;
      }
    }
    return commonClass;
  }
}
