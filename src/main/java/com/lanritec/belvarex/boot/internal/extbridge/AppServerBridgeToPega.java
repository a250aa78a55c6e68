package com.lanritec.belvarex.boot.internal.extbridge;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

/*
 * Forwards calls from individual components to the Pega Platform, bootstrapping it
 * when needed.
 */
public class AppServerBridgeToPega
{
  private static final String VERSION = "$Id: AppServerBridgeToPega.java 0 2024-03-15 20:51:46Z - $";
  
  private final static AppServerBaseLogger oLog = new AppServerBaseLogger(AppServerBridgeToPega.class);

  /**
   * Public marker object.
   */
  public static final Object gNewNonCachedInstance = new Object();
  /**
   * Set by shutdown(); afterwards only the web application lifecycle listener descriptor may bring
   * the platform back up.
   */
  private static boolean gInShutdownTransition = false;
  private static IAppServerBridge gDelegate;
  private static final Object gDelegateSync = new Object();
  private static IOSGiLaunch gLauncher;
  private static final Object gLauncherSync = new Object();
  private static Properties gPegaOSGiProperties;
  private static File gServletTempDir;

  // Ensures that a delegate to the Pega Platform is available, loading it through
  // PRBootstrap if needed. During shutdown, only the web application lifecycle
  // listener may trigger a new startup.
  // @param aDescriptor descriptor of the incoming call
  // @param aArgs the arguments of the incoming call
  // @return true if Pega Platform is available
  private static final boolean checkForStartup(Object[][] aDescriptor, Object[] aArgs)
  {
    // The null check and the assignment run outside gDelegateSync, so concurrent first calls may
    // each load PRBootstrap.
    if (gDelegate == null) // we have not set up yet
    {
      if (gInShutdownTransition)
      {
        if (aDescriptor != null && aDescriptor.length > 0)
        {
          // Descriptor row 0, column 0 must hold the class name.
          String clazzName = (String) aDescriptor[0][0]; // required

          if ("com.lanritec.belvarex.web.servlet.WebAppLifeCycleListener".equals(clazzName))
          {
            // Reset the flag and attempt to start up
            gInShutdownTransition = false;
          }
        }

        if (gInShutdownTransition) // still true
        {
          return false;
        }
      }

      try
      {
        Class bootstrapClass = AppServerBridgeToPega.class.getClassLoader()
            .loadClass("com.lanritec.belvarex.internal.bootstrap.PRBootstrap");
        Method theMethod = bootstrapClass.getMethod("getInstance", (Class[]) null);
        // A static getInstance returns the delegate; a missing class silently leaves gDelegate
        // null.
        gDelegate = (IAppServerBridge) theMethod.invoke(null, (Object[]) null);
      }
      catch (ClassNotFoundException e)
      {
        // PRBootstrap is not available; no delegate is set
      }
      catch (IllegalAccessException e) {
        e.printStackTrace();
      } 
      catch (SecurityException e) {
        e.printStackTrace();
      } 
      catch (NoSuchMethodException e) {
        e.printStackTrace();
      } 
      catch (IllegalArgumentException e) {
        e.printStackTrace();
      } 
      catch (InvocationTargetException e) {
      	e.printStackTrace();
      }
      if (gDelegate == null)
      {
      }
    }

    return gDelegate != null; // Did we get through all of that?
  }

  /**
   * @return the Pega OSGi Properties, or <code>null</code> if not set
   */
  public static Properties getPegaOSGiProperties()
  {
    return gPegaOSGiProperties;
  }

  /**
   * Sets the Pega OSGi Properties.
   * @param aProperties the Properties to store
   */
  public static void setPegaOSGiProperties(Properties aProperties)
  {
    gPegaOSGiProperties = aProperties;
  }

  /**
   * Returns the servlet temp directory that was previously set through
   * the setPaaSTempDir(File) call, or null if that hasn't happened yet.
   * @return String path name of the temp directory.
   */
  public static String getServletTempDir()
  {
    return gServletTempDir == null ? null : gServletTempDir.getPath(); 
  }

  /**
   * Calls the Pega Platform, propagating any Throwable thrown by the
   * forwarded-to method.
   * @param aDescriptor description of the callee: class name in the first row,
   *   then one row per method
   * @param aMethodIndex index (within the descriptor) to use for this call
   * @param aSourceInstance the source of this call, or <code>null</code> if the call
   *   is a static call
   * @param aArgs the arguments of the call
   * @return response from called method, or <code>null</code> if the Pega Platform is unavailable
   * @throws Throwable not bound to a specific throwable parent class
   */
  public static final Object invokeMethodPropagatingThrowable(Object[][] aDescriptor, int aMethodIndex,
      Object aSourceInstance, Object[] aArgs) throws Throwable
  {
    // Without a delegate, the call is logged at INFO and null is returned, which also covers
    // primitive-returning callers.
    if (checkForStartup(aDescriptor, aArgs))
    {
      return gDelegate.invokeMethodPropagatingThrowable(aDescriptor, aMethodIndex, aSourceInstance, aArgs);
    }
    // else...

    // No delegate is available: log what was skipped and do not process.
    String clazzName = (String) aDescriptor[0][0]; // required
    // Method rows start at index 1, so method index n uses row n+1.
    String methodName = (String) aDescriptor[aMethodIndex + 1][0]; // required
    oLog.infoForced("Ignoring post-shutdown invocation of " + clazzName + "." + methodName);
    return null;
  }

  /**
   * Calls the Pega Platform, propagating any Exception thrown by the
   * forwarded-to method.
   * @param aDescriptor
   *        description of the callee: class name in the first row,
   *        then one row per method
   * @param aMethodIndex
   *        index (within the descriptor) to use for this call
   * @param aSourceInstance
   *        the source of this call, or <code>null</code> if the call
   *        is a static call
   * @param aArgs
   *        the arguments of the call
   * @return response from called method, or <code>null</code> if the Pega Platform is unavailable
   * @throws Exception
   * @throws RuntimeException wrapping any Throwable that is not an Exception
   * @see #invokeMethodPropagatingThrowable(Object[][], int, Object, Object[])
   */
  public static final Object invokeMethodPropagatingException(Object[][] aDescriptor, int aMethodIndex,
      Object aSourceInstance, Object[] aArgs)
    throws Exception
  {
    try
    {
      return invokeMethodPropagatingThrowable(aDescriptor, aMethodIndex, aSourceInstance, aArgs);
    }
    // Exceptions are rethrown; any other Throwables (errors)
    // are logged and wrapped in a RuntimeException
    catch (Throwable t)
    {
      // RuntimeException is also an Exception, so the first branch already rethrows it; only
      // Errors and other Throwables reach the wrapping below.
      if (t instanceof Exception)
      {
        throw (Exception) t;
      }
      else if (t instanceof RuntimeException)
      {
        throw (RuntimeException) t;
      }

      String methodName = (String) aDescriptor[aMethodIndex + 1][0]; // required
      String msg = "Problem during method invocation (" + methodName + ")";
      oLog.error(msg, t);
      throw new RuntimeException(msg, t);
    }
  }

  /**
   * Calls the Pega Platform. Static methods are called with <code>null</code>
   * as their aSourceInstance. Any Throwable is logged and wrapped in a RuntimeException.
   * @param aDescriptor description of the callee: class name in the first row,
   *   then one row per method
   * @param aMethodIndex index (within the descriptor) to use for this call
   * @param aSourceInstance the source of this call, or <code>null</code> if the call
   *   is a static call
   * @param aArgs the arguments of the call
   * @return response from called method, or <code>null</code> if the Pega Platform is unavailable
   */
  public static final Object invokeMethod(Object[][] aDescriptor, int aMethodIndex,
      Object aSourceInstance, Object[] aArgs)
  {
    try
    {
      return invokeMethodPropagatingThrowable(aDescriptor, aMethodIndex, aSourceInstance, aArgs);
    }
    catch (Throwable t)
    {
      String methodName = (String) aDescriptor[aMethodIndex + 1][0]; // required
      String msg = "Problem during method invocation (" + methodName + ")";
      oLog.error(msg, t);
      throw new RuntimeException(msg, t);
    }
  }

  /**
   * Sets the servlet temp directory to be used by the Pega Platform.
   * @param aFile the temp directory
   */
  public static void setPaaSTempDir(File aFile)
  {
    gServletTempDir = aFile;
  }

  /**
   * Marks the bridge as shutting down and stops the OSGi framework, if a launcher is present.
   */
  public static final void shutdown()
  {
    // Only gLauncherSync is held. gInShutdownTransition is also read without a lock in
    // checkForStartup.
    synchronized (gLauncherSync)
    {
      gInShutdownTransition = true;
      if (gLauncher != null)
      {
        gLauncher.stopOSGiFramework();
      }
    }
  }

  /**
   * Registers the delegate that forwards calls to the Pega Platform.
   * Throws if:
   * <ul>
   * <li>a delegate has already been registered (IllegalStateException), or</li>
   * <li>a <code>null</code> delegate is supplied (NullPointerException)</li>
   * </ul>
   * @param aDelegate non-null bridge object
   */
  public static void registerServletDelegate(IAppServerBridge aDelegate)
  {
    if (aDelegate == null)
    {
      throw new NullPointerException("cannot register a null delegate");
    }

    // Only one delegate may be registered at a time; unregister it first to replace it.
    synchronized (gDelegateSync)
    {
      if (gDelegate != null)
      {
        throw new IllegalStateException("An OSGi bridge delegate is already registered");
      }

      gDelegate = aDelegate;
    }
  }

  /**
   * Unregisters the delegate that forwards calls to the Pega Platform.
   * Throws a NullPointerException if the supplied delegate is not the
   * registered one.
   * @param aDelegate same delegate which had been previously supplied
   */
  public static void unregisterServletDelegate(IAppServerBridge aDelegate)
  {
    synchronized (gDelegateSync)
    {
      // The comparison is by identity; passing null while none is registered succeeds.
      if (aDelegate != gDelegate)
      {
        throw new NullPointerException("OSGi bridge delegate does not match registered delegate");
      }

      gDelegate = null;
    }
  }

  /**
   * Returns the delegate's real context class-loader if a delegate is set, falling back
   * to the thread's context class-loader if necessary.
   * @return a class loader, possibly <code>null</code>
   */
  public static ClassLoader getRealContextClassLoader()
  {
    ClassLoader cl = null;

    if (gDelegate != null)
    {
      // A null result from the delegate falls back to the thread context loader.
      cl = gDelegate.getRealContextClassLoader_forBridge();
    }

    if (cl == null)
    {
      cl = Thread.currentThread().getContextClassLoader();
    }

    return cl;
  }
}
