/*
 * Gives subsystem providers a shared way to create objects from a class name. Each class is loaded
 * once and a descriptor with its public constructors is cached in a static map shared by every
 * subclass. The one-argument construct passes null argument types, which selects the no-argument
 * path.
 */
package com.lanritec.belvarex.common;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Base class for subsystem providers; constructs java objects by class
 * name and caches their class descriptors.
 */
public abstract class SubsystemProviderImpl implements SubsystemProvider
{
  private final static String VERSION =
    ModuleVersion.register
    ("$Id: SubsystemProviderImpl.java 10898 2011-05-19 20:02:45Z BachirBerrachedi $");

  private static final Map<String, ClassDescriptor> oJavaClasses = new ConcurrentHashMap<String, ClassDescriptor>();

  /** Constructs a java object given a class name. */
	public Object construct(String aClassName)
  {
    return construct(aClassName,null,null);
  }

  /** Constructs a java object given a class name. */
	public Object construct(String aClassName, Class[] someClassArgs, Object[] someObjectArgs)
  {
    // On a cache miss the class is loaded with Class.forName. Two threads missing at once may each
    // build a descriptor, and the later put replaces the earlier.
    ClassDescriptor classDescriptor = oJavaClasses.get(aClassName);
    Class clazz = null;
    if (classDescriptor == null) 
    {
      try
      {
        clazz = Class.forName(aClassName);
      }
      catch (ClassNotFoundException ex)
      {
        throw new PRProviderException("Unable to find class definition: " + aClassName,ex);
      }
      // The descriptor keeps the provider that first loaded the class, even when later lookups
      // come from other providers.
      classDescriptor = new ClassDescriptor(this,clazz,clazz.getConstructors());
      oJavaClasses.put(aClassName,classDescriptor);
    }
    else
      clazz = classDescriptor.getTheClass();
    Object instance = null;
    // A null type array uses the public no-argument constructor and ignores someObjectArgs.
    // Otherwise the descriptor picks the constructor matching the given types.
    if (someClassArgs == null)
    {
      try
      {
        instance = clazz.newInstance();
      }
      catch (Exception ex)
      {
        throw new PRProviderException("Unable to construct class: " + aClassName,ex);
      }
    }
    else
    {
      Constructor constructor = classDescriptor.getCtor(someClassArgs);
      try
      {
        instance = constructor.newInstance(someObjectArgs);
      }
      catch (Exception ex)
      {
        throw new PRProviderException("Unable to call constructor for class: " + aClassName,ex);
      }
    }
    return instance;
  }
}
