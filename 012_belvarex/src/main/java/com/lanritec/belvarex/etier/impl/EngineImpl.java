package com.lanritec.belvarex.etier.impl;

import com.lanritec.belvarex.engine.context.EngineRunnable;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.etier.engine.EngineStartup;
import com.lanritec.belvarex.etier.interfaces.EngineBILocal;
import com.lanritec.belvarex.etier.interfaces.EngineBIRemote;
import com.lanritec.belvarex.etier.interfaces.EngineServant;
import com.lanritec.belvarex.etier.interfaces.EngineServantWithRequestor;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.InvalidClassInvocationException;
import com.lanritec.belvarex.priv.factory.GenericObjectFactoryPool;
import com.lanritec.belvarex.priv.factory.GenericPoolable;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.services.PRApplicationException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.resadap.RAClientContainer;
import com.lanritec.belvarex.staticcontent.StaticContentResolver;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;

/**
 * Concrete implementation class for EngineBILocal.
 */
public class EngineImpl implements EngineBIRemote, EngineBILocal,
  EngineRunnable, GenericPoolable
{
  public static final String COPYRIGHT =
    "Copyright (c) 2005  Example Software Co.";

  public static final String VERSION =
    ModuleVersion.register("$Id: EngineImpl.java,v 1.18 2006/04/26 21:10:35 devuser Exp $");
  final static LogHelper oLog = new LogHelper(EngineImpl.class);

  /** The default pool size for instances of this class */
  public final static int POOL_DEFAULT_SIZE = 100;
  /** The pool limit size for instances of this class */
  public final static int POOL_LIMIT_SIZE = 200;  // allow 2x bursting

  public void cleanForReuse()
  {

  }

  /**
   * Handle any needed startup or initialization of the engine as a whole.
   * Returns the HashMap produced by the engine startup.
   */
  public HashMap doStartup( HashMap aInput )
  {
    // Pooled server threads may carry a context left by earlier work, so it is cleared before
    // startup to keep it from leaking into the new run.
    PRThread oldThread = ThreadContainer.get();
    if ( oldThread != null )
    {
      oLog.error( "doStartup: ThreadContainer not null on entry -- clearing." );
      ThreadContainer.clear();
    }

    HashMap infoForWeb = null;

    if ( System.getSecurityManager() == null )
    {
      infoForWeb = _initEngine_privact();
    }
    else
    {
      // Unlike invokeEngine, a PrivilegedAction is used here, so runtime exceptions from
      // initEngine propagate unchanged.
      infoForWeb = ( HashMap ) AccessController.doPrivileged( new PrivilegedAction()
      {
        public Object run()
        {
          return _initEngine_privact();
        }
      } );
    }

    try
    {
      // Cleanup failures are logged and swallowed so the startup result is still returned.
      RAClientContainer.cleanup();
    }
    catch ( Exception e )
    {
      oLog.error( "Error cleaning up RAClient after startup", e );
    }

    // Startup may leave a thread context behind; it is cleared so the pooled thread goes back
    // clean.
    PRThread newThread = ThreadContainer.get();
    if ( newThread != null )
    {
      oLog.error( "doStartup: ThreadContainer not null on exit -- clearing." );
      ThreadContainer.clear();
    }

    return infoForWeb;
  } // end doStartup


  /**
   * Actual processing done for doStartup; done as privileged code.
   */
  protected static HashMap _initEngine_privact()
  {
    return EngineStartup.initEngine();
  }

  /**
   * Handle any needed shutdown of the engine as a whole. A null will be
   * returned to the calling client.
   */
  public HashMap doShutdown( HashMap aInput)
  {
    if ( System.getSecurityManager() == null )
    {
      _shutdownEngine_privact();
    }
    else
    {
      AccessController.doPrivileged( new PrivilegedAction()
      {
        public Object run()
        {
          _shutdownEngine_privact();
          return null;
        }
      } );
    }

    // Shutdown always returns null whatever the engine reports.
    return null;
  } // end doShutdown


  /**
   * Actual processing done for doShutdown; done as privileged code.
   */
  protected static void _shutdownEngine_privact()
  {
    EngineStartup.shutEngine();
  }


  /**
   * Handle processing of a static content request.
   * The information is passed in as a HashMap and the result is returned
   * to the calling client as a HashMap.
   */
  public HashMap getStaticContent( HashMap aInput )
  {
    // A null request yields null without touching the thread context.
    if ( aInput == null )
    {
      return null;
    }

    PRThread oldThread = ThreadContainer.get();
    if ( oldThread != null )
    {
      oLog.error( "getStaticContent: ThreadContainer not null on entry -- clearing." );
      ThreadContainer.clear();
    }

    HashMap results = null;

    try
    {
      if ( System.getSecurityManager() == null )
      {
        results = _getStaticContent_privact( aInput );
      }
      else
      {
        results = ( HashMap ) AccessController.doPrivileged( new PrivilegedAction()
        {
          public Object run()
          {
            return _getStaticContent_privact( aInput );
          }
        } );
      }

    }
    finally
    {
      // Unlike doStartup and invokeEngine, cleanup here sits in a finally block and so runs even
      // when content resolution throws.
      try
      {
        RAClientContainer.cleanup();
      }
      catch ( Exception e )
      {
        oLog.error( "Error cleaning up RAClient after static content lookup", e );
      }
    }

    // This exit check sits outside the finally, so it is skipped when resolution throws.
    PRThread newThread = ThreadContainer.get();
    if ( newThread != null )
    {
      oLog.error( "getStaticContent: ThreadContainer not null on exit -- clearing." );
      ThreadContainer.clear();
    }

    return results;

  } // end getStaticContent


  /** Resolves the static content request; run as privileged code. **/
  protected HashMap _getStaticContent_privact( final HashMap aInput )
  {
    HashMap results;
    results = StaticContentResolver.processRequest( aInput );
    return results;
  }


  /**
   * Invoke an arbitrary engine-related class from the remote tier. Interactions
   * between the remote client and the engine are driven by the Object[] input
   * and output arguments. The type of object and its meaning are a matter for
   * agreement between the client and the engine.
   * <p/>
   * @exception Exception if the target class cannot be instantiated or is not
   *   assignable to <code>EngineServant</code> or <code>EngineServantWithRequestor</code>.
   */
  public Object[] invokeEngine( String aClass, Object[] aInputArgs )
    throws Exception
  {
    return invokeEngine( aClass, aInputArgs, null );
  }


  /**
   * Invoke an arbitrary engine-related class from the remote tier. Interactions
   * between the remote client and the engine are driven by the Object[] input
   * and output arguments. The type of object and its meaning are a matter for
   * agreement between the client and the engine.
   * <p/>
   * The Map argument may be used for auxiliary information that governs or
   * annotates the invoke call.
   * <p/>
   * @exception Exception if the target class cannot be instantiated or is not
   *   assignable to <code>EngineServant</code> or <code>EngineServantWithRequestor</code>.
   */
  public Object[] invokeEngine( final String aClassName, final Object[] aInputs,
    final Map aInfo )
    throws Exception
  {

    if ( aInputs == null )
    {
      return null;
    }

    PRThread oldThread = ThreadContainer.get();
    if ( oldThread != null )
    {
      oLog.error( "invokeEngine: ThreadContainer not null on entry -- clearing." );
      ThreadContainer.clear();
    }

    Object[] results = null;

    // Passed to doWithRequestorLocked as the EngineRunnable, so run() on this instance does the
    // actual servant call.
    final EngineRunnable fThis = this;
    try
    {
      if ( System.getSecurityManager() == null )
      {
        results = ( Object[] ) _invokeEngine_privact( aClassName, aInputs, aInfo, fThis );
      }
      else
      {
        results = ( Object[] ) AccessController.doPrivileged( new PrivilegedExceptionAction()
        {
          public Object run() throws Exception
          {
            return _invokeEngine_privact( aClassName, aInputs, aInfo, fThis );
          }
        } );
      }
    }
    catch ( PrivilegedActionException pae )
    {
      // The privileged action's checked cause is rethrown so callers see the servant's own
      // exception rather than the wrapper.
      Throwable cause = pae.getCause();
      if ( cause instanceof Exception )
      {
        throw ( Exception ) cause;
      }
      else
      {
        throw pae;
      }
    }

    // Cleanup and the exit context check run only on success; an exception skips both.
    try
    {
      RAClientContainer.cleanup();
    }
    catch ( Exception e )
    {
      oLog.error( "Error cleaning up RAClient after engine invocation", e );
    }

    PRThread newThread = ThreadContainer.get();
    if ( newThread != null )
    {
      oLog.error( "invokeEngine: ThreadContainer not null on exit -- clearing." );
      ThreadContainer.clear();
    }

    return results;

  } // end invokeEngine


  /**
   * Actual worker for invokeEngine; called as privileged code.
   */
  protected static final Object _invokeEngine_privact( String aClassName, Object[] aInputs, Map aInfo, EngineRunnable aThis )
    throws InvalidClassInvocationException, PRApplicationException
  {
    EngineServant impl;

    Object[] results = null;
    // The class name decides which pooled implementation runs; any class name reaching here is
    // acquired before its type is checked.
    Object implObject = GenericObjectFactoryPool.acquire( aClassName );
    if ( implObject != null )
    {
      Class implClass = implObject.getClass();
      // Plain EngineServant is tried first, so a class implementing both interfaces is run without
      // the requestor lock.
      if ( engineServantClass.isAssignableFrom( implClass ) )
      {
        impl = ( EngineServant ) implObject;
        try
        {
          results = impl.invoke( aInputs, aInfo );
        }
        finally
        {
          // Released in finally so the instance goes back to the pool even if invoke throws.
          GenericObjectFactoryPool.release( implObject );
        }
      }
      else if ( engineServantWithRequestorClass.isAssignableFrom( implClass ) )
      {
        try
        {
          // Runs the servant under a locked requestor; the lock call eventually calls back run()
          // with implObject as aBase2.
          results = ( Object[] ) PREnvironment.doWithRequestorLocked( null,
            0,
            0L,
            null,
            implObject,
            aInputs,
            aInfo,
            aThis );
        }
        finally
        {
          // Released in finally so the pooled instance is returned even when the locked call
          // fails.
          GenericObjectFactoryPool.release( implObject );
        }
      }
      else
      {
        String errmsg = StringUtils.concat( 0,
          "Class \"",
          aClassName,
          "\" may not be used with invokeEngine.",
          " Bad class name or not an instance of EngineServant or EngineServantWithRequestor" );
        oLog.error( errmsg );
        // Instances of the wrong type are not released to the pool on this path.
        throw new InvalidClassInvocationException( errmsg );
      }

    }
    else
    {
      String errmsg = StringUtils.concat( 0,
        "Class \"",
        aClassName,
        "\" could not be instantiated." );
      oLog.error( errmsg );
      throw new InvalidClassInvocationException( errmsg );
    }

    return results;
  }


  /**
   * Implementation of EngineRunnable - invokes the EngineServantWithRequestor
   * passed as aBase2 with the given inputs and info map.
   */
  public Object run( Object aBase1, Object aBase2, Object[] aInputs, Map aInfo )
  {
    // aBase2 must be an EngineServantWithRequestor; anything else throws ClassCastException here.
    final EngineServantWithRequestor impl = ( EngineServantWithRequestor ) aBase2;
    final Object[] aFinalInfo = aInputs;
    final Map aFinalInput = aInfo;

    Object results = null;

    if ( System.getSecurityManager() == null )
    {
      results = _invoke_privact( impl, aFinalInfo, aFinalInput );
    }
    else
    {
      // The privileged path calls impl.invoke directly instead of going through _invoke_privact;
      // both paths do the same call.
      results = AccessController.doPrivileged( new PrivilegedAction()
      {
        public Object run()
        {
          return impl.invoke( aFinalInfo, aFinalInput );
        }
      } );
    }

    return results;

  }


  /** Invokes the servant; run as privileged code. **/
  protected Object _invoke_privact( final EngineServantWithRequestor aEngineContext, final Object[] aInputs, final Map aInfo )
  {
    return aEngineContext.invoke( aInputs, aInfo );
  }


  // cache some classes

  static Class engineServantClass = EngineServant.class;
  /**
   * Cached once so each invocation's assignability checks reuse the same Class objects.
   */
  static Class engineServantWithRequestorClass = EngineServantWithRequestor.class;


}
