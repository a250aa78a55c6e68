/*
 * Builds PRObjectWrapper objects by class name: a generator, whose class is held in a static
 * field, maps a type name to a wrapper class name, PRClassLoaderUtils tries to load that class,
 * and on ClassNotFoundException the generator generates it. The class is then checked to implement
 * PRObjectWrapper and constructed through commons-beanutils ConstructorUtils, either with no
 * arguments or with the wrapped instance as its one argument. getWrapper skips the name mapping
 * and takes the wrapper class name as given. A new generator is made per call rather than stored,
 * and one factory instance is shared through getInstance.
 */
package com.lanritec.belvarex.engine.factory;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.PRObjectWrapperFactory;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.generator.PRObjectWrapperGenerator;
import com.lanritec.belvarex.util.PRClassLoaderUtils;

import org.apache.commons.beanutils.ConstructorUtils;

/**
 * This is the root of the PRObjectWrapper factory.  Calling getInstance() returns
 * a singleton which is capable of generating wrapper classes on the fly.
 *
 * <p>The generator used to create wrappers is specified by 
 * {@link #setWrapperGenerator(Class)}.</p>
 */
public class PRObjectWrapperFactoryImpl implements PRObjectWrapperFactory 
{
  public static final String COPYRIGHT =
  "Copyright (c) 2005  Example Corp.";

  public final static String VERSION =
  ModuleVersion.register("$Id: PRObjectWrapperFactoryImpl.java,v 1.10 2006/10/02 18:01:57 builduser Exp $");
  
  ///////////////////////////////////////////////////////////////////////
  // Private data
  ///////////////////////////////////////////////////////////////////////
  /** Log */
  private static final LogHelper oLog = new LogHelper(com.lanritec.belvarex.engine.factory.PRObjectWrapperFactoryImpl.class);
  /**
   * Static, so the generator class is shared by every instance and caller; it starts as
   * PRObjectWrapperGeneratorImpl and setWrapperGenerator replaces it.
   */
  private static Class wrapperGeneratorClass = com.lanritec.belvarex.engine.generator.PRObjectWrapperGeneratorImpl.class;

  ///////////////////////////////////////////////////////////////////////
  // Construction
  ///////////////////////////////////////////////////////////////////////
  protected PRObjectWrapperFactoryImpl() 
  {
    super();
  }
  
  public static PRObjectWrapperFactoryImpl getInstance()
  {
    // The instance lives in a nested holder class, which the JVM initializes only when this line
    // first touches it.
    return PRObjectWrapperFactorySingleton.theSingleton;
  }
  


  ///////////////////////////////////////////////////////////////////////
  // Public methods
  ///////////////////////////////////////////////////////////////////////

  /** @see PRObjectWrapperFactory#setWrapperGenerator(Class) */
  public void setWrapperGenerator(Class wrapperGeneratorClass)
  {
    // Classes that are not PRObjectWrapperGenerator subtypes get IllegalArgumentException; a null
    // argument makes isAssignableFrom throw NullPointerException instead.
    if(!com.lanritec.belvarex.pub.generator.PRObjectWrapperGenerator.class.isAssignableFrom(wrapperGeneratorClass))
      throw new IllegalArgumentException( "Must supply class which extends JavaPageWrapperGenerator");
    // Affects every later getGeneratorInstance call in the process, not just this instance.
    PRObjectWrapperFactoryImpl.wrapperGeneratorClass = wrapperGeneratorClass;
  }
  
  /** @see PRObjectWrapperFactory#getGeneratorInstance() */
  public com.lanritec.belvarex.pub.generator.PRObjectWrapperGenerator getGeneratorInstance()
    throws com.lanritec.belvarex.pub.PRRuntimeException
  {
    try
    {
      // Reading the static field once into a local means one call uses one class even if
      // setWrapperGenerator runs meanwhile.
      Class localWrapperGeneratorClass = PRObjectWrapperFactoryImpl.wrapperGeneratorClass;
      // Class.newInstance needs an accessible no-arg constructor, and a new generator is created
      // on each call.
      com.lanritec.belvarex.pub.generator.PRObjectWrapperGenerator wrapperGenerator = 
        (com.lanritec.belvarex.pub.generator.PRObjectWrapperGenerator)localWrapperGeneratorClass.newInstance();
      return wrapperGenerator;
    }
    catch(Exception ex)
    {
      // Any failure, including a ClassCastException from the cast, is wrapped in
      // PRRuntimeException.
      throw new com.lanritec.belvarex.pub.PRRuntimeException(ex);
    }
    
  }
  
  /**
   * @see PRObjectWrapperFactory#getWrapperForClass(java.lang.Class)
   */
  public com.lanritec.belvarex.pub.clipboard.PRObjectWrapper getWrapperForClass(Class typeToBeWrapped) throws com.lanritec.belvarex.pub.clipboard.PRObjectWrapperException
  {
    // Uses the class's binary name, such as java.util.Date; a null argument throws
    // NullPointerException.
    return getWrapperForClass(typeToBeWrapped.getName());
  }

  /**
   * @param typeNameToBeWrapped The name of the class to be wrapped.
   *
   * @see PRObjectWrapperFactory#getWrapperForClass(java.lang.String)
   */
  public com.lanritec.belvarex.pub.clipboard.PRObjectWrapper getWrapperForClass(String typeNameToBeWrapped) throws com.lanritec.belvarex.pub.clipboard.PRObjectWrapperException
  {
    // The same generator maps the name and, if loading fails, generates the class, so one call
    // creates one generator.
    PRObjectWrapperGenerator wrapperGenerator = getGeneratorInstance();
    String wrapperClassName = wrapperGenerator.wrapperNameFromTypeName(typeNameToBeWrapped);
    Class wrapperClass = getWrapperClass(wrapperGenerator, wrapperClassName);
    return getWrapperInstance(wrapperClass);
  }

  /**
   * @see PRObjectWrapperFactory#getWrapperForClass(java.lang.Object)
   */
  public com.lanritec.belvarex.pub.clipboard.PRObjectWrapper getWrapperForClass(Object instanceToBeWrapped) throws com.lanritec.belvarex.pub.clipboard.PRObjectWrapperException
  {
    // Uses the runtime class, so an instance of a subclass gets the wrapper name for that
    // subclass, not for a declared supertype.
    String className = instanceToBeWrapped.getClass().getName();
    PRObjectWrapperGenerator wrapperGenerator = getGeneratorInstance();
    String wrapperClassName = wrapperGenerator.wrapperNameFromTypeName(className);
    // getWrapper passes a null generator to getWrapperClass, so a wrapper class that cannot be
    // loaded leads to a second generator being created there.
    return getWrapper(wrapperClassName, instanceToBeWrapped);
  }

  /**
   * @see PRObjectWrapperFactory#getWrapper(java.lang.String)
   */
  public com.lanritec.belvarex.pub.clipboard.PRObjectWrapper getWrapper(String wrapperClassName)
    throws com.lanritec.belvarex.pub.clipboard.PRObjectWrapperException
  {
     // With a null generator, one is created only when loading the class fails.
     Class wrapperClass = getWrapperClass(null, wrapperClassName);
     return getWrapperInstance(wrapperClass);
  }

  /**
   * @see PRObjectWrapperFactory#getWrapper(java.lang.String, java.lang.Object)
   */
  public com.lanritec.belvarex.pub.clipboard.PRObjectWrapper getWrapper(String wrapperClassName, Object instanceToBeWrapped)
      throws com.lanritec.belvarex.pub.clipboard.PRObjectWrapperException
  {
    Class wrapperClass = getWrapperClass(null, wrapperClassName);
    return getWrapperInstance(wrapperClass,instanceToBeWrapped);
  }
  
  
  ///////////////////////////////////////////////////////////////////////
  // Private methods
  ///////////////////////////////////////////////////////////////////////

  /** Instantiates the wrapper class through its no-arg constructor. */
  private PRObjectWrapper getWrapperInstance(Class wrapperClass)
  {
    // Checked before construction so a class that loads but is not a wrapper gives a
    // PRRuntimeException naming it rather than a ClassCastException.
    if (PRObjectWrapper.class.isAssignableFrom(wrapperClass))
    {

      try
      {
        // Empty argument and type arrays select the no-argument constructor.
        return (PRObjectWrapper) ConstructorUtils.invokeConstructor(wrapperClass, new Object[0], new Class[0]);
      }
      catch (Exception ex)
      {
        throw new com.lanritec.belvarex.pub.PRRuntimeException(
          "Unable to instantiate no-arg constructor on '" + wrapperClass.getName() + "'", ex);
      }
    }
    else
    {
      throw new com.lanritec.belvarex.pub.PRRuntimeException(
        wrapperClass.getName() + " does not implement the PRObjectWrapper interface.");
    }
  }

  /** Instantiates the wrapper class through a constructor taking the instance to be wrapped. */
  private PRObjectWrapper getWrapperInstance(Class wrapperClass,Object instanceToBeWrapped)
  {
    // Checked first because the instance's class is needed to pick the constructor.
    if(instanceToBeWrapped == null)
      throw new com.lanritec.belvarex.pub.PRRuntimeException(
        "Cannot wrap a null instance, we are unable to determine its class for instantiating the wrapper.");
    
    if (PRObjectWrapper.class.isAssignableFrom(wrapperClass))
    {
      Class instanceClass = instanceToBeWrapped.getClass();
      // Pooled one-element argument array, released once the constructor has been invoked
      Object[] ctorArgs = ObjectArrayFactory.acquire(instanceToBeWrapped);

      try
      {
        // The parameter type is the instance's runtime class, so wrapping an ArrayList asks
        // ConstructorUtils for a constructor accepting an ArrayList argument, resolved by its
        // matching rules.
        return (PRObjectWrapper) ConstructorUtils.invokeConstructor(wrapperClass,
          ctorArgs,new Class[]{instanceClass});
      }
      catch (Exception ex)
      {
        throw new com.lanritec.belvarex.pub.PRRuntimeException(
          "Wrapper class [" + wrapperClass.getName() + "] does not have a constructor taking one argument of type ["
              + instanceClass.getName() + "].", ex);
      }
      finally
      {
        // Runs after the return value or exception is produced, so the array goes back to the pool
        // on both paths.
        ObjectArrayFactory.release(ctorArgs);
      }
    }
    else
    {
      throw new com.lanritec.belvarex.pub.PRRuntimeException(
        wrapperClass.getName() + " does not implement the PRObjectWrapper interface.");
    }
  }

  /** Loads the wrapper class, generating it if it cannot be found. */
  private Class getWrapperClass(PRObjectWrapperGenerator wrapperGenerator, String wrapperClassName) throws com.lanritec.belvarex.pub.clipboard.PRObjectWrapperException
  {
    Class wrapperClass = null;
    try
    {
      // Loading is tried first, so any class the loader can already find is used as is; only
      // ClassNotFoundException falls through to generation.
      wrapperClass = PRClassLoaderUtils.loadClass(wrapperClassName);
    }
    catch (ClassNotFoundException cnfe)
    {
      if(wrapperGenerator == null)
        wrapperGenerator = getGeneratorInstance();
      // Whatever generateWrapper throws propagates to the caller.
      wrapperClass = wrapperGenerator.generateWrapper(wrapperClassName);
    }
    return wrapperClass;
  }
  
  /**
   * Holder idiom: theSingleton is built during this class's initialization, which the JVM runs
   * once, on the first getInstance call.
   */
  private static class PRObjectWrapperFactorySingleton
  {
    public static PRObjectWrapperFactoryImpl theSingleton = new PRObjectWrapperFactoryImpl();
  }


}
