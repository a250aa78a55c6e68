package com.lanritec.belvarex.management;

import com.lanritec.belvarex.etier.interfaces.EngineServantWithRequestor;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.GenericPoolable;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Map;

/**
 *
 * MB2EngineAccess is the receiver of MBean invocations as they traverse
 * into the Pega Tier. It is invoked by the MBeanHelper and it is executed within the 
 * Pega Tier.
 * It then uses Java reflection to invoke the target class and method.
 */
public class MB2EngineAccess implements EngineServantWithRequestor, GenericPoolable
{
  public static final String COPYRIGHT = "Copyright (c) 2005 Pegasystems Inc.";

  public static final String VERSION = ModuleVersion.register("$Id: MB2EngineAccess.java,v 1.13 2006/06/15 19:24:59 devuser2 Exp $");
  private static final LogHelper oLog = new LogHelper(MB2EngineAccess.class);

  /**
   * Dispatcher that uses java reflection to divert the request
   * to the appropriate class and method.
   */

  public Object[] invoke(Object[] aInput, Map aInfo) {

    // aInput holds, in order, the class name, method name, parameter types and argument values,
    // matching the array MBeanHelper builds.
    String response = null;

    // pick up input variables
    String classname = (String)aInput[0];
    String op = (String)aInput[1];

    // build the input types and input objects for the java reflection
    // based on the input objects passed in
    ArrayList types = (ArrayList)aInput[2];
    ArrayList obs = (ArrayList)aInput[3];

    // A null types list stays null, so getMethod looks up a method with no parameters.
    Class mtypes[] = null;
    if (types != null) {
      mtypes = new Class[types.size()];
      for (int i=0; i < types.size(); i++) {
        mtypes[i] = (Class)types.get(i);
      }
    }

    Object [] args = null;
    if (obs != null) {
      // The argument array comes from a pool and is returned in the finally block, so it must not
      // be kept after the call.
      args = ObjectArrayFactory.acquire(obs.size());
      for (int i=0; i < obs.size(); i++) {
        args[i] = obs.get(i);
      }
    }

    // work variables used for java reflection
    Method m;
    Constructor ctor;
    Class c;
    Object o = null;
    int mod;

    // The caller's context loader is saved so it can be restored in the finally block whatever the
    // outcome.
    ClassLoader savedClassLoader = Thread.currentThread().getContextClassLoader();
	ClassLoader currentClassLoader = this.getClass().getClassLoader();

    if ( oLog.isDebugEnabled() ) {
	  if ( null != savedClassLoader )
        oLog.debug("Context Class Loader: " + savedClassLoader.toString());
      else
        oLog.debug("Context Class Loader is null");
	  if ( null != currentClassLoader )
        oLog.debug("Class Loader: " + currentClassLoader.toString());
      else
        oLog.debug("Class Loader is null");
    }

	// Set the thread context class loader
	Thread.currentThread().setContextClassLoader( currentClassLoader );
    try {
      // get class and method information, check if method is static
      c = Class.forName(classname);
      // Only public methods are found, because getMethod is used for the lookup.
      m = c.getMethod(op,mtypes);
      mod = m.getModifiers();
      // Instance methods need a public no-argument constructor; if there is none, the call is made
      // with a null target and fails unless the method is static.
      if (!Modifier.isStatic(mod)) {
        // ok, not a static method.  is there a default constructor?
        try {
          ctor = c.getConstructor(null);
          o = ctor.newInstance(null);

        } catch (NoSuchMethodException nsme) {
          // no default constructor, invoke without an instance
          o = null;
        }
      }

      //call the method
      response = (String)m.invoke(o,args);

    } catch (Exception e) {
      // Reflection wraps target failures, so the cause is reported when one exists, giving the
      // real exception instead of the wrapper.
      Throwable responseException = (e.getCause() == null) ? e : e.getCause();

      response =
       ManagementAPIHelper.processFatalException(StringUtils.concat(0, "Exception during engine invocation: ", classname, ".", op),responseException);
    } finally {
      ObjectArrayFactory.release(args);
	  Thread.currentThread().setContextClassLoader( savedClassLoader );
    }


    // The single-element pooled array is released by MBeanHelper after it reads element 0.
    return(ObjectArrayFactory.acquire(response));


  }


 /* Clean this object for reuse */
  public void cleanForReuse() {
  }
}
