/*
 * Pairs a class with a fixed set of constructors and picks one by the classes of the arguments at
 * hand.
 */
package com.lanritec.belvarex.common;

import java.lang.reflect.Constructor;

/**
 * A class that a subsystem provider constructs by name, with its public constructors, cached by
 * SubsystemProviderImpl.construct.
 */
final class ClassDescriptor
{
  private final SubsystemProvider mProvider;
  private final Class mClass;
  private final Constructor[] mConstructors;

  ClassDescriptor(SubsystemProvider aProvider, Class aClass, Constructor[] aConstructors)
  {
    mProvider = aProvider;
    mClass = aClass;
    mConstructors = aConstructors;
  }

  Class getTheClass()
  {
    return mClass;
  }

  /**
   * Returns the public constructor whose parameters take the given argument classes (each
   * argument class assignable to the parameter type; a null class stands for a null argument).
   */
  Constructor getCtor(Class[] aArgClasses)
  {
    // The first constructor in array order that fits wins, so with both (Object) and (String) a
    // String argument gets whichever is listed first.
    for (Constructor ctor : mConstructors)
    {
      Class[] params = ctor.getParameterTypes();
      if (params.length != aArgClasses.length)
        continue;
      boolean fits = true;
      for (int i = 0; i < params.length && fits; i++)
        fits = aArgClasses[i] == null ? !params[i].isPrimitive() : params[i].isAssignableFrom(aArgClasses[i]);
      if (fits)
        return ctor;
    }
    // Reached when no constructor fits, including when the array is empty; no cause is attached.
    throw new PRProviderException("No public constructor of " + mClass.getName() + " takes the given arguments", null);
  }
}
