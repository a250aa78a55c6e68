/*
 * Builds JNDI initial contexts and runs lookups and class loads with the thread context class
 * loader temporarily swapped for the one PRBootstrap reports as real, then restored. Each public
 * entry point does its work directly when no security manager is installed, and otherwise through
 * AccessController.doPrivileged, unwrapping NamingException (and, for class loads,
 * ClassNotFoundException) from the PrivilegedActionException. The environment for the initial
 * context is read from a classpath resource at most once, and only after notePostDeployment has
 * been called. The principal and credentials entries are passed through an IPRCrypto built
 * reflectively. That crypto object and the site cipher name are shared static state that
 * decryptCredential also uses.
 */
package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.internal.bootstrap.PRBootstrap;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.CryptographicException;
import com.lanritec.belvarex.pub.crypto.IPRCipher;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class JNDIUtil
{
	private static final String VERSION = ModuleVersion.register("$Id: JNDIUtil.java 183787 2016-03-25 16:48:26Z AlexMorgan $");


  /**
   * Cached environment for new InitialContext; it stays null until a post-deployment load
   * succeeds, and while it is null the no-argument InitialContext constructor is used.
   */
  private static Hashtable gJNDIProperties = null;
  /**
   * Set once the single load attempt has been made, whether or not it succeeded, so the resource
   * is never read twice.
   */
  private static boolean gFinalPropertiesSet = false;
  /**
   * Loading is deferred until notePostDeployment sets this; before that, getJNDIProperties returns
   * the cached value, which is still null.
   */
  private static boolean gPostDeployment = false;
  private static boolean gErrorReported1   = false;
  /**
   * Limits the console report of an initial-context NamingException to the first occurrence; later
   * failures are still rethrown without a report.
   */
  private static boolean gErrorReported2   = false;
  /**
   * Built lazily by getCrypto; if reflection fails it stays null and principal and credentials are
   * passed on without decryption.
   */
  private static IPRCrypto gCrypt = null;
  /**
   * Read from the properties resource before getCrypto runs, so the crypto object is built with
   * this cipher name when one is configured.
   */
  private static String gSiteCipherName = null;

  /**
   * Returns null rather than throwing when the privileged action fails with anything other than a
   * NamingException, or when a SecurityException is raised, so callers must handle a null context.
   */
  public static final Context getInitialContext() throws NamingException
  {
    Context result = null;

    try
    {
      if (System.getSecurityManager() == null)
        result = getInitialContext_privact();
      else
        result = (Context) AccessController.doPrivileged(new JNDIUtilClosure());
    }
    catch (PrivilegedActionException pae)
    {
      Throwable cause = pae.getCause();
      if (cause instanceof NamingException)
        throw (NamingException) cause;
      cause.printStackTrace();
    }
    catch (SecurityException ex)
    {
      System.err.println("Security exception obtaining JNDI initial context with real contextclassloader, " + ex.getMessage());
      ex.printStackTrace();
    }

    return result;
  }

  protected static final Context  getInitialContext_privact()
                                 throws NamingException
  {
    Context         ctxJNDI     = null;
    // Fetched before the loader switch; the resource is located through this class's own loader
    // either way.
    Hashtable       jndiparams  = getJNDIProperties();
    Thread          curThread   = Thread.currentThread();
    ClassLoader     oldCtxCL    = curThread.getContextClassLoader();
    ClassLoader     realCtxCL   = PRBootstrap.getRealContextClassLoader();
    // The context loader is swapped only when a real loader exists and differs, and the finally
    // block restores it only in that case, so the thread always ends with its original loader.
    boolean         changeCCL   = (realCtxCL != null && oldCtxCL != realCtxCL);

    try
    {
      if (changeCCL)
        curThread.setContextClassLoader(realCtxCL);
      if (jndiparams != null)
        ctxJNDI = new InitialContext(jndiparams);
      else
        ctxJNDI = new InitialContext();
    }
    catch (NamingException ne)
    {
      if (gErrorReported2 == false)
      {
        System.out.println("Error retrieving JNDI initial context:");
        ne.printStackTrace();
        gErrorReported2 = true;
      }
      // Rethrown after the one-time report so the caller, or getInitialContext's unwrapping, still
      // sees the failure.
      throw ne;
    }
    finally
    {
      if (changeCCL)
        curThread.setContextClassLoader(oldCtxCL);
    }
    return ctxJNDI;
  }

  public static final Object   lookupUsingRealContextClassLoader(String aName)
    throws NamingException
  {
    Context   context = JNDIUtil.getInitialContext();
    return JNDIUtil.lookupUsingRealContextClassLoader(context, aName);
  }

  public static final Object  reflectUsingRealContextClassLoader(String aName)
                              throws ClassNotFoundException,  NamingException
  {
    Context context = JNDIUtil.getInitialContext();
    return JNDIUtil.reflectUsingRealContextClassLoader(context, aName);
  }

  /**
   * Follows the same pattern as getInitialContext: it logs and returns null when the privileged
   * action fails with a non-naming cause or a SecurityException.
   */
  public static final Object   lookupUsingRealContextClassLoader(Context aContext, final String aName)
    throws NamingException
  {
    LogHelper   oLog   = new LogHelper(JNDIUtil.class);
    Object      result = null;

    try
    {
      if (System.getSecurityManager() == null)
        result = lookupUsingRealContextClassLoader_privact(aContext, aName);
      else
        result = AccessController.doPrivileged(new JNDIUtilClosure2(aContext, aName));
    }
    catch (PrivilegedActionException pae)
    {
      Throwable cause = pae.getCause();
      if (cause instanceof NamingException)
        throw (NamingException) cause;
      oLog.error("In lookupUsingRealContextClassLoader(): PrivilegedActionException performing JNDI lookup with real contextclassloader,", cause);
    }
    catch (SecurityException ex)
    {
      oLog.error("In lookupUsingRealContextClassLoader(): Security exception performing JNDI lookup with real contextclassloader, ", ex);
    }
    return result;
  }

  /**
   * ClassNotFoundException thrown inside doPrivileged arrives wrapped in a
   * PrivilegedActionException and is unwrapped and rethrown, as a NamingException is.
   */
  public static final Object   reflectUsingRealContextClassLoader(Context aContext, final String aName)
    throws ClassNotFoundException, NamingException
  {
    LogHelper   oLog   = new LogHelper(JNDIUtil.class);
    Object      result = null;

    try
    {
      if (System.getSecurityManager() == null)
        result = reflectUsingRealContextClassLoader_privact(aContext, aName);
      else
        result = AccessController.doPrivileged(new JNDIUtilClosure3(aContext, aName));
    }
    catch (PrivilegedActionException pae)
    {
      Throwable cause = pae.getCause();
      if (cause instanceof NamingException)
        throw (NamingException) cause;
      if (cause instanceof ClassNotFoundException)
        throw (ClassNotFoundException) cause;
      oLog.error("In reflectUsingRealContextClassLoader(): PrivilegedActionException performing JNDI lookup with real contextclassloader, ", cause);
    }
    catch (SecurityException ex)
    {
      oLog.error("In reflectUsingRealContextClassLoader(): Security exception performing JNDI lookup with real contextclassloader, ", ex);
    }
    return result;
  }

  protected static final Object   lookupUsingRealContextClassLoader_privact(Context aContext, String aName)
            throws NamingException
  {
    Thread      curThread   = Thread.currentThread();
    ClassLoader oldCtxCL    = curThread.getContextClassLoader();
    ClassLoader realCtxCL   = PRBootstrap.getRealContextClassLoader();

    try
    {
      // When no real loader is reported, the lookup runs with the current loader; the finally
      // block resets the original loader in every case.
      if (realCtxCL != null)
        curThread.setContextClassLoader(realCtxCL);
      return aContext.lookup(aName);
    }
    finally
    {
      curThread.setContextClassLoader(oldCtxCL);
    }
  }

  protected static final Object   reflectUsingRealContextClassLoader_privact(Context aContext, String aName)
            throws ClassNotFoundException, NamingException
  {
    Thread      curThread   = Thread.currentThread();
    ClassLoader oldCtxCL    = curThread.getContextClassLoader();
    ClassLoader realCtxCL   = PRBootstrap.getRealContextClassLoader();

    try
    {
      if (realCtxCL != null)
        curThread.setContextClassLoader(realCtxCL);
      // Loads and initializes the named class through whichever loader is now the context loader,
      // and returns the Class object itself, not an instance.
      return Class.forName(aName, true, curThread.getContextClassLoader());
    }
    finally
    {
      curThread.setContextClassLoader(oldCtxCL);
    }
  }

  /**
   * Contexts created before this call use the default environment; the next getJNDIProperties call
   * after it performs the one-time load.
   */
  public static final void    notePostDeployment()
  {
    gPostDeployment = true;
  }

  /**
   * Synchronized so that concurrent first calls check and set the loaded flag under one lock and
   * load the resource only once.
   */
  private static final synchronized Hashtable getJNDIProperties()
  {
    if (gFinalPropertiesSet == false && gPostDeployment == true)
    {
      // Marked before reading, so a missing resource or a failed parse is not retried.
      gFinalPropertiesSet = true;

      InputStream istr = JNDIUtil.class.getClassLoader().getResourceAsStream("pegajndi.properties");
      if (istr != null)
      {
        try
        {
          Properties prop = new Properties();
          prop.load(istr);
          gSiteCipherName = prop.getProperty("pega.sitecipherclass");
          if (gSiteCipherName != null)
          {
            // Do not pass to JNDI
            prop.remove("pega.sitecipherclass");
          }
          
          // The crypto object is created after the cipher name is read, because getCrypto passes
          // gSiteCipherName to the factory method.
          if (gCrypt == null)
            getCrypto();

          String value = prop.getProperty("java.naming.security.principal");
          if (value != null)
          {
            if (gCrypt != null)
            {
              value  = value.trim();
              // A value starting with "{pr}" gets a leading tab before decryption; any other value
              // is passed on trimmed.
              if (value.startsWith("{pr}"))
                value = "\t" + value;
              // If decryption throws anything, value keeps the trimmed, possibly tab-prefixed
              // text, and that text is written back into the properties.
              try
              {
               int[] offset = new int[2];
               value = gCrypt.decrypt(value, offset);
              }
              catch (CryptographicException ce)
              {
                System.out.println("Problem decrypting jndi security principal");
                ce.printStackTrace();
              }
              catch (Exception ce)
              {
                System.out.println("Problem decrypting jndi security principal");
                ce.printStackTrace();
              }
              catch (Error ce)
              {
                System.out.println("Problem decrypting jndi security principal");
                ce.printStackTrace();
              }
            }
            // Without crypto, the original untrimmed value is written back unchanged.
            prop.setProperty("java.naming.security.principal", value);
          }

          // Credentials go through the same trim, prefix and decrypt steps as the principal.
          value = prop.getProperty("java.naming.security.credentials");
          if (value != null)
          {
            if (gCrypt != null)
            {
              value  = value.trim();
              if (value.startsWith("{pr}"))
                value = "\t" + value;
              try
              {
               int[] offset = new int[2];
               value = gCrypt.decrypt(value, offset);
              }
              catch (CryptographicException ce)
              {
                System.out.println("Problem decrypting jndi security credentials");
                ce.printStackTrace();
              }
              catch (Exception ce)
              {
                System.out.println("Problem decrypting jndi security credentials");
                ce.printStackTrace();
              }
              catch (Error ce)
              {
                System.out.println("Problem decrypting jndi security credentials");
                ce.printStackTrace();
              }
            }
            prop.setProperty("java.naming.security.credentials", value);
          }
          // Assigned only after a successful parse; an IOException leaves the cache null for good,
          // since the loaded flag is already set.
          gJNDIProperties = prop;
        }
        catch (IOException ioe)
        {
          System.out.println("Unable to load pegajndi.properties");
          ioe.printStackTrace();
        } finally {
    		// The stream is closed whether or not loading succeeded, and a failure to close is
    		// ignored.
    		try {
    			istr.close();
    		} catch(IOException exceptionFromClose) { }
        }    	  
      }
    } 	
    return gJNDIProperties;
  }

  /**
   * Calls getJNDIProperties first so that, after post-deployment, the site cipher name is known
   * before the crypto object is built; it returns the input unchanged when the input is null or no
   * crypto exists, and returns the trimmed, possibly tab-prefixed text when decryption fails.
   */
  public static final String decryptCredential(String value)
  {
    LogHelper oLog = new LogHelper(JNDIUtil.class);
    oLog.infoForced("%% In Method decryptCredential()");
    getJNDIProperties();
    if (gCrypt == null)
      getCrypto();

    if (value != null && gCrypt != null)
    {
      value  = value.trim();
      if (value.startsWith("{pr}"))
        value = "\t" + value;
      try
      {
        value = gCrypt.decrypt(value);
      }
      catch (CryptographicException ce)
      {
        oLog.error("Problem decrypting ", ce);
      }
    }
    return value;
  }

  // Loads the crypto implementation reflectively, using the site cipher class if one was configured
  private static final void getCrypto()
  {
    try
    {
      // getMethod matches exact parameter types, so the two booleans must be given as primitives
      // through Boolean.TYPE.
      Class eClassArray[]  = {Boolean.TYPE, Boolean.TYPE, String.class,   IPRCipher.class};
      // Arguments follow the order of eClassArray; the cipher name is null when none is
      // configured, and the last argument is always null.
      Object eObjectArray[]= {Boolean.FALSE, Boolean.TRUE, gSiteCipherName, null};
      Class impl     = Class.forName("com.lanritec.belvarex.exec.internal.util.crypto.PRCryptoImpl");
      Method meth    = impl.getMethod("getInstanceForJUnit", eClassArray);

      gCrypt = (IPRCrypto)meth.invoke(null, eObjectArray);
    }
    catch (Throwable thr)
    {
      System.out.println("Unable to locate methods in PRCryptoImpl");
      thr.printStackTrace();
    }
  }
}
