package com.lanritec.belvarex.integration.config.internal.mapping;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.PRObjectWrapperFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapperException;
import com.lanritec.belvarex.pub.generator.PRObjectWrapperGenerator;
import com.lanritec.belvarex.common.PREngineProvider;

import org.apache.commons.beanutils.ConstructorUtils;

/**
 *
 * This is used to return a PRObjectWrapper implementation
 * for a given class.  The PRObjectWrapperFactory allows
 * for pluggable generation of PRObjectWrapper implementations.
 *
 */

public class PRObjectWrapperFactoryImpl implements
    PRObjectWrapperFactory
{

  public static final String COPYRIGHT =
      "Copyright (c) 2005  Acme Software";
  public static final String VERSION =
      ModuleVersion.register("$Id: PRObjectWrapperFactoryImpl.java,v 1.9 2006/04/26 21:10:56 devuser Exp $");

  // ===================< Logging >===================

  // Log mechanism, used to report messages, warnings, error, and throwables.
  //
  private static final LogHelper oLog = new LogHelper(PRObjectWrapperFactoryImpl.class);

  /**
   * Generator class used for every lookup; it is static, so a change made through the singleton or
   * any other instance affects all callers.
   */
  private static Class wrapperGeneratorClass = PRObjectWrapperGeneratorImpl.class;


  /**
   * Default constructor, protected to force singleton pattern
   */

  protected PRObjectWrapperFactoryImpl() {
  }

  /**
   * Accessors to the singleton class
   */

  public static PRObjectWrapperFactoryImpl getInstance() {
    // The holder class is loaded only on first call, so the singleton is created lazily and once,
    // under the class loader's own locking.
    return PRObjectWrapperFactorySingleton.theSingleton;
  }

  /**
   *
   * This allows overriding of the default generator, in the case that
   * a different one is needed by the application than the default
   * wrapper generator provided (quite possible).
   *
   */

  public void setWrapperGenerator(Class wrapperGeneratorClass) {

    Class interfaceClass = PRObjectWrapperGenerator.class;

    // Checks the class passed in, not an instance, so a class lacking a public no-arg constructor
    // still passes here and fails later in getGeneratorInstance.
    if (!interfaceClass.isAssignableFrom(wrapperGeneratorClass)) {
      String msg = "Must supply class which extends JavaPageWrapperGenerator";
      throw new IllegalArgumentException(msg);
    }
    // Only later lookups see the new generator; wrapper classes already generated or loaded stay
    // as they are and may no longer match it.
    PRObjectWrapperFactoryImpl.wrapperGeneratorClass = wrapperGeneratorClass;
  }

  /**
   *
   * Return a new instance of the current generator class
   *
   */

  public PRObjectWrapperGenerator getGeneratorInstance() throws PRRuntimeException {
    try {
      // Reads the static field once, so a concurrent setWrapperGenerator cannot change the class
      // between the read and the instantiation.
      final Class localWrapperGeneratorClass = wrapperGeneratorClass;

      // A new generator is built on every call; no generator instance is cached or shared.
      final PRObjectWrapperGenerator wrapperGenerator = (PRObjectWrapperGenerator) localWrapperGeneratorClass.newInstance();
      return wrapperGenerator;
    }
    catch (Exception ex) {
      // Any failure, including the checked exceptions from newInstance, is rethrown unchecked with
      // the cause kept.
      throw new PRRuntimeException(ex);
    }
  }

  /**
   *
   * Return an instance from a given class.  If there is no
   * class for the requested wrapper, then a class will be
   * dynamically generated using the currently instantiated
   * generator.
   *
   * The returned PRObjectWrapper will hold on to an empty
   * instance of the class it wraps.
   *
   * @param typeToBeWrapped The class of the object to be wrapped by
   * the returned PRObjectWrapper.
   *
   * @return a PRObjectWrapper which wraps an empty instance
   * of the specified class.
   *
   */

  public PRObjectWrapper getWrapperForClass(Class typeToBeWrapped)
      throws PRObjectWrapperException {
    // A null class argument fails here with a NullPointerException before any generator is built.
    return getWrapperForClass(typeToBeWrapped.getName());
  }

  /**
   *
   * Return an instance from a given class name.  If there is no
   * class for the requested wrapper, then a class will be
   * dynamically generated using the currently instantiated
   * generator.
   *
   * The returned PRObjectWrapper will hold on to an empty
   * instance of the class it wraps.
   *
   * @param typeNameToBeWrapped The name of the class of the object to be
   * wrapped by the returned PRObjectWrapper.
   *
   * @return a PRObjectWrapper which wraps an empty instance
   * of the specified class.
   *
   */

  public PRObjectWrapper getWrapperForClass(String typeNameToBeWrapped)
      throws PRObjectWrapperException {
    // The same generator both names the wrapper and, if needed, generates it, so the name and the
    // generated class agree.
    PRObjectWrapperGenerator wrapperGenerator = getGeneratorInstance();
    String wrapperClassName = wrapperGenerator.wrapperNameFromTypeName(
        typeNameToBeWrapped);
    Class wrapperClass = getWrapperClass(wrapperGenerator, wrapperClassName);
    return getWrapperInstance(wrapperClass);
  }

  /**
   *
   * Return an instance from a given instance.  If there is no
   * class for the requested wrapper, then a class will be
   * dynamically generated using the currently instantiated
   * generator.
   *
   * The returned PRObjectWrapper will hold on to the instance
   * it is passed.
   *
   * @param instanceToBeWrapped The instance of the object to be
   * wrapped by the returned PRObjectWrapper.  The class
   * of this instance will be used for determining which
   * PRObjectWrapper class to return an instance of.
   *
   * @return a PRObjectWrapper which wraps an instance
   * of the same class of the specified instance.
   *
   */

  public PRObjectWrapper getWrapperForClass(Object instanceToBeWrapped)
      throws PRObjectWrapperException {
    // A null instance fails here with a NullPointerException, never reaching the null check in
    // getWrapperInstance.
    String className = instanceToBeWrapped.getClass().getName();
    PRObjectWrapperGenerator wrapperGenerator = getGeneratorInstance();
    String wrapperClassName = wrapperGenerator.wrapperNameFromTypeName(
        className);
    return getWrapper(wrapperClassName, instanceToBeWrapped);
  }

  /**
   *
   * Return an instance from a given wrapper class name.  If there is no
   * class for the requested wrapper, then a class will be
   * dynamically generated using the currently instantiated
   * generator.
   *
   * The returned PRObjectWrapper will hold on to an empty
   * instance of the class it wraps.
   *
   * @param wrapperClassName The name of the wrapper class to return.
   *
   * @return a PRObjectWrapper which wraps an empty instance
   * of the specified class.
   *
   */

  public PRObjectWrapper getWrapper(String wrapperClassName)
      throws PRObjectWrapperException {

    // No generator is passed; getWrapperClass builds one only if the class cannot be loaded.
    Class wrapperClass = getWrapperClass(null, wrapperClassName);
    return getWrapperInstance(wrapperClass);
  }

  /**
   *
   * Return an instance from a given wrapper class name.  If there is no
   * class for the requested wrapper, then a class will be
   * dynamically generated using the currently instantiated
   * generator.
   *
   * The returned PRObjectWrapper will hold on to the instance
   * it is passed.
   *
   * @param wrapperClassName The name of the wrapper class to return.
   * @param instanceToBeWrapped The instance to be wrapped by the
   * returned PRObjectWrapper.
   *
   * @return a PRObjectWrapper which wraps the passed instance.
   *
   */

  public PRObjectWrapper getWrapper(String wrapperClassName,
                                    Object instanceToBeWrapped)
      throws PRObjectWrapperException {
    Class wrapperClass = getWrapperClass(null, wrapperClassName);
    return getWrapperInstance(wrapperClass, instanceToBeWrapped);
  }

  /**
   *
   * Return a new empty instance of the specified wrapper class
   *
   */

  private PRObjectWrapper getWrapperInstance(Class wrapperClass) {
    Class interfaceClass = PRObjectWrapper.class;
    // Guards the cast below, since a loaded or generated class may not implement PRObjectWrapper.
    if (interfaceClass.isAssignableFrom(wrapperClass)) {
      try {
        PRObjectWrapper wrapper =
            (PRObjectWrapper) ConstructorUtils.invokeConstructor(wrapperClass,
            new Object[] {}, new Class[] {});
        return wrapper;
      }
      catch (Exception ex) {
        // didn't work.
        throw new PRRuntimeException(
            "Unable to instantiate no-arg constructor on '" +
            wrapperClass.getName() + "'", ex);
      }
    }
    else {
      // Something was wrong, perhaps someone changed
      // the wrapper generator dynamically so that
      // the most recently generated class is not
      // compatible with the currently returned
      // generator.
      throw new PRRuntimeException(wrapperClass.getName() +
                                   " does not implement the PRObjectWrapper interface."
                                   );
    }
  }

  /**
   *
   * Return a new wrapper wrapping the passed in instance
   * using the specified wrapper class
   *
   */

  private PRObjectWrapper getWrapperInstance(Class wrapperClass,
                                             Object instanceToBeWrapped) {
    if (instanceToBeWrapped == null) {
      throw new PRRuntimeException(
          "Cannot wrap a null instance, we are unable to determine its class for instantiating the wrapper.");
    }

    Class interfaceClass = PRObjectWrapper.class;
    // The constructor lookup uses the instance's exact runtime class, so a wrapper whose
    // constructor takes a supertype of it may fail to match.
    if (interfaceClass.isAssignableFrom(wrapperClass)) {
      // First, let's determine and store the Class of the Object we are wrapping
      Class instanceClass = instanceToBeWrapped.getClass();

      // Second, we need to prepare an Object array to hold the optional parameter object.
      // We do this by acquiring an object array from our PR factory, and populating it with
      // this one element.
      //
      Object[] ctorArgs = ObjectArrayFactory.acquire(instanceToBeWrapped);

      // The array from ObjectArrayFactory must be released on every path, success or failure,
      // which the finally below ensures.
      try {
        // Now, invoke the constructor method.
        // This is equivalent to "new wrapperClass(instanceToBeWrapped)"

        PRObjectWrapper wrapper =
            (PRObjectWrapper) ConstructorUtils.invokeConstructor(wrapperClass,
            ctorArgs, new Class[] {instanceClass});

        // The finally block runs before the wrapper reaches the caller, so ctorArgs must not be
        // used after this point.
        return wrapper;
      }
      catch (Exception ex) {
        // Unable to create a new instance of the class, we'll throw an un-checked
        // exception (a PRRuntimeException) at this point.
        //
        throw new PRRuntimeException("Wrapper class [" + wrapperClass.getName() +
                                     "] does not have a constructor taking one argument of type [" +
                                     instanceClass.getName() + "].", ex);
      }
      finally { // finally guards against Exceptions, ensuring we always return our ctorArgs Object[] back to the Object Array Factory
        // Release the ctorArgs back to the object array factory.
        //
        ObjectArrayFactory.release(ctorArgs);
      }
    }
    else {
      // Something was wrong, perhaps someone changed
      // the wrapper generator dynamically so that
      // the most recently generated class is not
      // compatible with the currently returned
      // generator.
      throw new PRRuntimeException(wrapperClass.getName() +
                                   " does not implement the PRObjectWrapper interface."
                                   );
    }
  }

  /**
   *
   * Returns the a Wrapper Class based on a Wrapper Class Name.
   *
   */

  private Class getWrapperClass(PRObjectWrapperGenerator wrapperGenerator,
                               String wrapperClassName)
      throws PRObjectWrapperException {
    // Get the class for the wrapper
    Class wrapperClass = null;
    // Loading is tried first; the generator runs only when the class is not found. Two threads
    // missing at the same time may each call generateWrapper for the same name.
    try {
      // Check if we already have the class
      return PREngineProvider.getExec().getPRClassLoaderUtils().loadClass(wrapperClassName);
    }
    catch (ClassNotFoundException cnfe) {

      // the class doesn't exist, so we will need to rebuild
      // the class with the new object
      if (wrapperGenerator == null) {
        // Built lazily, so the getWrapper paths that find an existing class never create a
        // generator.
        wrapperGenerator = getGeneratorInstance();
      }
      // Whatever generateWrapper returns is passed on unchecked; the interface check happens in
      // getWrapperInstance.
      wrapperClass = wrapperGenerator.generateWrapper(wrapperClassName);
      return wrapperClass;
    }
  }

  /**
   * Helper class that defers initialization of the singleton class
   * until first use.
   *
   *
   */

  private static class PRObjectWrapperFactorySingleton {

    /**
     * Public and non-final, so code that can reach the holder class could replace the singleton.
     */
    public static PRObjectWrapperFactoryImpl theSingleton = new
        PRObjectWrapperFactoryImpl();
  }
}
