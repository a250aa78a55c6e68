package com.lanritec.belvarex.priv;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Registration service for classes that need shutdown callbacks.
 * Use the register calls to register methods and singleton instances
 * that can be restarted; a restart method must be a public method of the
 * class that takes no arguments.
 */
public class ShutdownHandlerRegistry
{
  public static final String COPYRIGHT =
    "Copyright (c) 2005  Example Software Corp.";
  public static final String VERSION =
    ModuleVersion.register("$Id: ShutdownHandlerRegistry.java,v 1.7 2006/04/27 15:03:02 jdoe Exp $");

  private static final LogHelper oLog = new LogHelper(ShutdownHandlerRegistry.class);

  /**
   * Placed in gHandlerMethods in place of a Method to mark entries whose context is an
   * IRegisteredInstance, so shutdown calls the interface methods instead of reflection.
   */
  private static final Object gRegisteredMarker = new Object();

  /**
   * Parallel to gHandlerContext: index i of both lists describes one registration, so they must
   * always be added to and cleared together.
   */
  private static final List gHandlerMethods = new ArrayList(100);

  private static final List gHandlerContext = new ArrayList(100);

  /**
   * Parallel to gRestartMethods: index i names a class and the name of its public no-argument
   * restart method.
   */
  private static final List gRestartClasses = new ArrayList(100);

  private static final List gRestartMethods = new ArrayList(100);

  /**
   * Snapshot of gRestartClasses taken at the first shutdown after a start; null until then and
   * reset to null by restart.
   */
  private static List gRestartClassesAtShutdown = null;

  private static List gRestartMethodsAtShutdown = null;

  private static final Class[] gStdArgs = new Class[0];

  /**
   * True until shutdown copies the restart lists, so a second shutdown before restart does not
   * append duplicates to the snapshot.
   */
  private static boolean gStarted = true;


  /**
   * Only static methods
   */
  private ShutdownHandlerRegistry()
  {    
  }


  /**
   * Register a method as a handler. When no context is given, the
   * "pzInitializeSelf" method of the declaring class is registered
   * as its restart method.
   *
   * @param aMethod the method to register
   * @param aContext the object to invoke the method on (null for a static method)
   */
  public final static synchronized void register(Method aMethod, Object aContext)
  {
    if (aMethod != null)
    {
      gHandlerMethods.add(aMethod);
      gHandlerContext.add(aContext);

      // Only static handlers (no context) get a default restart method; instance handlers are
      // invoked but never restarted.
      if (aContext == null)
      {
        Method aMeth = null;

        // Get declaring class
        Class aClazz = aMethod.getDeclaringClass();
        if (aClazz != null)
        {
          String aClassName = aClazz.getName();
          // The restart method is looked up by name with no arguments; a missing method is logged
          // and the handler is still kept.
          aMeth = getHandlerMethod(aClazz, "pzInitializeSelf");
          if (aMeth == null)
            oLog.infoForced("Registered (static) class " + aClassName + " cannot be restarted, no static pzInitializeSelf method");
          else
          {
            // Register
            synchronized(gRestartClasses)
            {
              gRestartClasses.add(aClassName);
              gRestartMethods.add("pzInitializeSelf");
            }
          }
        }
      }
    }
  }
  
  /**
   * Register a method as a handler and, when a restart method name is
   * given, register that method of the declaring class as its restart method
   *
   * @param aMethod the method to register
   * @param aContext the object to invoke the method on (null for a static method)
   * @param aRestartMethodName name of the restart method, or null for none
   */
  public final static synchronized void register(Method aMethod, Object aContext, String aRestartMethodName)
  {
    // A null method is ignored entirely, so neither a handler nor a restart entry is recorded.
    if (aMethod != null)
    {
      gHandlerMethods.add(aMethod);
      gHandlerContext.add(aContext);

      if (aRestartMethodName != null)
      {
        Method aMeth = null;

        // Get declaring class
        Class aClazz = aMethod.getDeclaringClass();
        if (aClazz != null)
        {
          String aClassName = aClazz.getName();
          aMeth = getHandlerMethod(aClazz, aRestartMethodName);
          if (aMeth == null)
            oLog.infoForced("Registered (static) class " + aClassName + " cannot be restarted, no static " + aRestartMethodName + " method");
          else
          {
            // Register
            synchronized(gRestartClasses)
            {
              gRestartClasses.add(aClassName);
              gRestartMethods.add(aRestartMethodName);
            }
          }
        }
      }
    }
  }


  /**
   * Register an object as a global singleton. Register the class of the
   * object as a restart class
   *
   * @param aContext the singleton
   */
  public final static synchronized void registerSingleton(Object aContext)
  {
    // Store requisite info
    Class aClazz = aContext.getClass();
    String aClassName = aClazz.getName();
    // Objects that do not implement IRegisteredInstance are logged and dropped, since shutdown
    // casts every marker context to that interface.
    if (aContext instanceof IRegisteredInstance)
    {
      // The marker goes in the method list so both lists stay the same length and the context at
      // the same index is the singleton.
      gHandlerMethods.add(gRegisteredMarker);
      gHandlerContext.add(aContext);

      // Register
      Method aMeth = getHandlerMethod(aClazz, "pzInitializeSelf");
      if (aMeth == null)
        oLog.infoForced("Registered (singleton) class " + aClassName + " cannot be restarted, no static pzInitializeSelf method");
      else
      {
        // Register
        synchronized(gRestartClasses)
        {
          gRestartClasses.add(aClassName);
          gRestartMethods.add("pzInitializeSelf");
        }
      }

    }
    else
      oLog.error("Class does not implement IRegisteredInstance, registerSingleton for shutdown ignored: " + aClassName);

  }


  /**
   * Callback the pzShutdown and pzRemoveSelf methods in reverse and move the restart
   * list to the "at shutdown" version
   *
   * @param aRemove true to call pzRemoveSelf, false to call pzShutdown
   */
  public final static synchronized void shutdown(boolean aRemove)
  {
    // Only the first shutdown after a start takes the snapshot; the live lists are cleared every
    // time so registrations made during restart can be told apart.
    if (gStarted)
    {
      // Store restart methods list 
      int aSize = gRestartClasses.size();

      if (aSize > 0)
      {
        if (gRestartClassesAtShutdown == null)
          gRestartClassesAtShutdown = new ArrayList(aSize);

        if (gRestartMethodsAtShutdown == null)
          gRestartMethodsAtShutdown = new ArrayList(aSize);

        gRestartClassesAtShutdown.addAll(gRestartClasses);
        gRestartMethodsAtShutdown.addAll(gRestartMethods);
      }
      gStarted = false;
    }

    // Clear for possible re-use
    gRestartClasses.clear();
    gRestartMethods.clear();

    oLog.infoForced("There are " + gHandlerMethods.size() + " registered shutdown methods");

    // Get reverse iterator
    ListIterator aIterator = gHandlerMethods.listIterator(gHandlerMethods.size());
    Method aMeth = null;

    Object aObj = null;
    Object aContext = null;
    String aMethodName;
    String aClassName;
    Object[] aArgs = new Object[0];

    // Loop through methods in reverse
    while (aIterator.hasPrevious())
    {
      aObj = aIterator.previous();
      // After previous(), nextIndex() is the index of the element just returned, which keeps the
      // context aligned with its method.
      aContext = gHandlerContext.get(aIterator.nextIndex());

      // Log invocation
      try
      {
        if (aObj == gRegisteredMarker)
        {
          aClassName = aContext.getClass().getName();
          if (aRemove)
          {
            oLog.debug("invoking pzRemoveSelf in " + aClassName);
            ((IRegisteredInstance) aContext).pzRemoveSelf();
          }
          else
          {
            oLog.debug("invoking pzShutdown in " + aClassName);
            ((IRegisteredInstance) aContext).pzShutdown();
          }
        }
        else
        {
          // When removing, only singletons get pzRemoveSelf; plain method handlers run only on a
          // non-removing shutdown.
          if (! aRemove)
          {
            aMeth = (Method) aObj;
            aClassName = aMeth.getDeclaringClass().getName();
            aMethodName = aMeth.getName();
            oLog.debug("invoking " + aMethodName + " in " + aClassName);
            aMeth.invoke(aContext, aArgs);
          }
        }
      }
      catch(IllegalArgumentException ex)
      {
        ex.printStackTrace();
      }
      catch(IllegalAccessException ex)
      {
        ex.printStackTrace();
      }
      catch(InvocationTargetException ex)
      {
        ex.printStackTrace();
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
      catch (Error ex)
      {
        ex.printStackTrace();
      }
    }
    aArgs = null;
    aMeth = null;
    aIterator = null;

    // Handlers survive a plain shutdown and run again on the next one; only a removing shutdown
    // forgets them.
    if (aRemove)
    {
      // Clear the lists
      gHandlerContext.clear();
      gHandlerMethods.clear();
    }
  }


  /**
   * Runs thru classes marked for reinitiaization and call their restart methods
   * Can only be invoked AFTER a call to "shutdown" followed by the code to
   * initialize the services again
   */
  public final static void restart()
  {
    List aClassList = null;
    List aMethodList = null;

    // Restarts no class unless a shutdown has taken a snapshot; an empty snapshot returns early without
    // setting gStarted back to true.
    if (gRestartClassesAtShutdown != null)
    {
      // Size the list
      int aSize = gRestartClassesAtShutdown.size();
      if (aSize == 0)
        return;

      oLog.infoForced("There are " + aSize + " registered restart classes");
      aClassList = new ArrayList(aSize);
      aClassList.addAll(gRestartClassesAtShutdown);
      aMethodList = new ArrayList(aSize);
      aMethodList.addAll(gRestartMethodsAtShutdown);

      // Handle singletons that may be stored during startup
      String aClassName = null;
      // Classes registered again while services were reinitialized already ran their start-up
      // code, so they are dropped from the restart list. Removing by the same index keeps the
      // method list aligned.
      Iterator aIterator = gRestartClasses.iterator();
      int aIndex;
      while (aIterator.hasNext())
      {
        aClassName = (String) aIterator.next();
        aIndex = aClassList.indexOf(aClassName);
        if (aIndex >= 0)
        {
          aClassList.remove(aIndex);
          aMethodList.remove(aIndex);
          oLog.infoForced("Removed class "
                     + aClassName + " from restart list, already initialized");
        }
      }

      // Clear the lists
      gRestartClassesAtShutdown.clear();
      gRestartClassesAtShutdown = null;
      gRestartMethodsAtShutdown.clear();
      gRestartMethodsAtShutdown = null;

      // Iterator
      ListIterator aItr = aClassList.listIterator();
      Method aMeth = null;
      Class aClazz = null;
      String aClName = null;
      String aMethodName = null;
      int aIdx = -1;
      Object[] aArgs = new Object[0];
      while (aItr.hasNext())
      {
        aClName = (String) aItr.next();
        // aIdx tracks the position of aClName so the matching method name is read from
        // aMethodList; it must advance even when the class fails to load.
        aIdx++;
        aClazz = null;

        try
        {
          aClazz = Class.forName(aClName);
        }
        catch(ClassNotFoundException ex)
        {
          ex.printStackTrace();
        }

        // Get restart method and invoke
        aMethodName = (String) aMethodList.get(aIdx);
        aMeth = null;
        if (aClazz != null)
        {
          aMeth = getHandlerMethod(aClazz, aMethodName);
        }     
        if (aMeth == null)
        {
          oLog.infoForced("Class " + aClName + " cannot be restarted, no static " + aMethodName + " method");
        }
        else
        {
          try
          {
            oLog.infoForced("Initializing class " + aClName + " for restart");
            // The restart method is invoked with a null target, so it must be static; an instance
            // method makes invoke throw and the error is only printed.
            aMeth.invoke(null, aArgs);
          }
          catch(IllegalArgumentException ex)
          {
            ex.printStackTrace();
          }
          catch(IllegalAccessException ex)
          {
            ex.printStackTrace();
          }
          catch(InvocationTargetException ex)
          {
            ex.printStackTrace();
          }
          catch(NullPointerException ex)
          {
            ex.printStackTrace();
          }
        }
      }
    }
    // Set after every restart, letting the next shutdown take a fresh snapshot.
    gStarted = true;
  }


  /**
   * Returns the public no-argument method, if any, for the specified class &amp; name
   *
   * @return   Method, or null if none was found
   */
  public final static Method getHandlerMethod(Class aClass, String aName)
  {
    Method aMethod = null;
    try
    {
      // getMethod finds only public methods, inherited ones included, so a non-public restart
      // method is reported as missing.
      aMethod = aClass.getMethod(aName, gStdArgs);
    }
    catch (Exception e)
    {
      oLog.warn("Unable to get method for " + aClass.getName() + "." + aName, e);
    }
    return aMethod;
  }
}
