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
import java.security.PrivilegedExceptionAction;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 *  This class provides access to the JNDI initial context,
 */

public class JNDIUtil
{

// -- CONSTANT DEFINITIONS -------------------------------------------------------

   public static final String VERSION   = ModuleVersion.register( "$Id: JNDIUtil.java 0 2019-10-10 14:59:52Z - $" );
   public static final String COPYRIGHT = "Copyright (c) 2006  Pegasystems Inc.";

   /**
    * Stays null until pegajndi.properties has been loaded, and the default InitialContext is used
    * in the meantime.
    */
   private static Hashtable   gJNDIProperties = null;
   private static boolean     gFinalPropertiesSet = false;
   private static boolean     gPostDeployment = false;
   /**
    * This flag is never set in this code, so only gErrorReported2 limits error printing.
    */
   private static boolean     gErrorReported1 = false;
   private static boolean     gErrorReported2 = false;

   private static IPRCrypto   gCrypt = null;
   private static String      gSiteCipherName = null;

// -- FUNCTION DEFINITIONS ------------------------------------------------------

   /**
    *  Get the JNDI initial context.
    *  <p>
    *  When a security manager is in place, the context class loader is
    *  switched and the initial context retrieved inside a privileged block.
    *
    *  @return  a handle to the initial context
    */

   public static final Context getInitialContext ()
      throws NamingException
   {
      Context result = null;

      try
      {
         if (System.getSecurityManager() == null)
         {
            result = JNDIUtil.getInitialContext_privact();
         }
         else
         {
            // Under a security manager, the class loader swap and context creation run with this
            // class's own permissions.
            result =
            (Context)AccessController.doPrivileged(
               new PrivilegedExceptionAction() {
                  public Object run ()
                    throws NamingException
                  {
                     return JNDIUtil.getInitialContext_privact();
                  }
               }
            );
         }
      }
      catch (PrivilegedActionException pae)
      {  //This should only throw an exception derived from
         // NamingException
         //
         Throwable cause = pae.getCause();
         if (cause instanceof NamingException)
         {
            // A NamingException from inside the privileged block is rethrown unchanged, so callers
            // see the real cause.
            throw (NamingException)cause;
         }
         else
         {
            // Some other unexpected error.
            cause.printStackTrace();
         }
      }
      catch (SecurityException ex)
      {  // We're failing to get past this with our real ccl.
         System.err.println("Security exception obtaining JNDI initial context with real contextclassloader, "+ex.getMessage());
         ex.printStackTrace();
      }

      // Null here means that a security or unexpected error was reported and swallowed.
      return  result;
   }


   protected final static Context getInitialContext_privact ()
      throws NamingException
   {
      Context                        ctxJNDI = null;
      Hashtable                      jndiparams = getJNDIProperties();
      Thread                         curThread = Thread.currentThread();
      ClassLoader                    oldCtxCL;
      ClassLoader                    realCtxCL;
      boolean                        changeCCL;

      // Remember the old context loader
      //
      oldCtxCL = curThread.getContextClassLoader();

      // get real context class loader
      //
      realCtxCL = PRBootstrap.getRealContextClassLoader();

      // The loader is only swapped when a real loader exists and it differs from the current one.
      changeCCL = (realCtxCL != null && oldCtxCL != realCtxCL);

      try
      {
         if (changeCCL)
         { // Set the real context class loader
            //
            curThread.setContextClassLoader(realCtxCL);
         }

         // Check to see if we have any JNDI properties
         //
         if (jndiparams != null)
         {
            ctxJNDI = new InitialContext(jndiparams);
         }
         else
         {
            ctxJNDI = new InitialContext();
         }
      }
      catch(NamingException ne)
      {
         // Only the first failure is printed, so repeated lookups do not flood the console; the
         // exception is still thrown every time.
         if (!gErrorReported2)
         {
            System.out.println("Error retrieving JNDI initial context:");
            ne.printStackTrace();
            gErrorReported2 = true;
         }

         throw ne;
      }
      finally
      {
         if (changeCCL)
         { // Reset the context class loader.
           //
           curThread.setContextClassLoader(oldCtxCL);
         }
      }

      return  ctxJNDI;
   }


   /**
    *  A convenience method to generate and execute a JNDI lookup with
    *  a current context class loader that can see our classes.
    *
    *  @param  aName  the name to be looked up
    *  @return        the result of the JNDI lookup
    *  @throws NamingException
    */

   public static final Object lookupUsingRealContextClassLoader (
      String aName
   ) throws NamingException
   {
      Context ctx = getInitialContext();
      return lookupUsingRealContextClassLoader(ctx, aName);
   }


   /**
    *  A convenience method to generate and execute a JNDI lookup with
    *  a current context class loader that can see our classes.
    *
    *  @param  aName  the name to be looked up
    *  @return        the result of the JNDI lookup
    *  @throws ClassNotFoundException
    *  @throws NamingException
    */

   public static final Object reflectUsingRealContextClassLoader (
      String aName
   ) throws ClassNotFoundException, NamingException
   {
      Context ctx = getInitialContext();
      return reflectUsingRealContextClassLoader(ctx, aName);
   }


   /**
    *  A convenience method to generate and execute a JNDI lookup with
    *  a current context class loader that can see our classes.
    *
    *  @param  aContext  the initial context to be used (see getInitialContext())
    *  @param  aName     the name to be looked up
    *  @return           the result of the JNDI lookup
    *  @throws NamingException
    */

   public static final Object lookupUsingRealContextClassLoader (
      final Context aContext,
      final String  aName
   ) throws NamingException
   {
      // Returns null, not an exception, for security or non-naming failures.
      LogHelper oLog = new LogHelper(JNDIUtil.class);
      Object result = null;

      try
      {
         if (System.getSecurityManager() == null)
         {
            result =
                   lookupUsingRealContextClassLoader_privact(aContext, aName);
         }
         else
         {
            result =
            AccessController.doPrivileged(
               new PrivilegedExceptionAction() {
                  public Object run ()
                    throws NamingException
                  {
                     return lookupUsingRealContextClassLoader_privact(aContext, aName);
                  }
               }
            );
         }
      }
      catch (PrivilegedActionException pae)
      {  // This should only throw an exception derived from
         // NamingException
         Throwable cause = pae.getCause();
         if (cause instanceof NamingException)
         {
            throw (NamingException)cause;
         }
         else
         {
            oLog.error("In lookupUsingRealContextClassLoader(): PrivilegedActionException performing JNDI lookup with real contextclassloader,", cause);
         }
      }
      catch (SecurityException ex)
      {  // We're failing to get past this with our real ccl.
         oLog.error("In lookupUsingRealContextClassLoader(): Security exception performing JNDI lookup with real contextclassloader, ", ex);
      }

      return  result;

   }


   /**
    *  A convenience method to use reflection to obtain in the JNDI side of
    *  the world a handle to a class within a user's application space. This
    *  method sets the context classloader and does the reflective lookup.
    *
    *  @param  aContext  the initial context to be used (see getInitialContext())
    *  @param  aName     the name to be looked up
    *  @return           the result of the JNDI lookup
    *  @throws ClassNotFoundException
    *  @throws NamingException
    */

   public static final Object reflectUsingRealContextClassLoader (
      final Context aContext,
      final String  aName
   ) throws ClassNotFoundException,
            NamingException
   {
      LogHelper oLog = new LogHelper(JNDIUtil.class);
      Object result = null;

      try
      {
         if (System.getSecurityManager() == null)
         {
            result =
                   reflectUsingRealContextClassLoader_privact(aContext, aName);
         }
         else
         {
           result =
           AccessController.doPrivileged(
               new PrivilegedExceptionAction()
               {
                  public Object run ()
                    throws ClassNotFoundException,
                           NamingException
                  {
                     return  reflectUsingRealContextClassLoader_privact(aContext, aName);
                  }
               }
            );
         }
      }
      catch (PrivilegedActionException pae)
      {  // This should only throw an exception derived from
         // NamingException or a ClassNotFoundException
         Throwable cause =  pae.getCause();
         if (cause instanceof NamingException)
         {
            throw (NamingException)cause;
         }
         else if (cause instanceof ClassNotFoundException)
         {
            throw (ClassNotFoundException)cause;
         }
         else
         {
            oLog.error("In reflectUsingRealContextClassLoader(): PrivilegedActionException performing JNDI lookup with real contextclassloader, ", cause);
         }
      }
      catch (SecurityException ex)
      {  // We're failing to get past this with our real ccl.
         oLog.error("In reflectUsingRealContextClassLoader(): Security exception performing JNDI lookup with real contextclassloader, ", ex);
      }

      return  result;
   }


   protected final static Object lookupUsingRealContextClassLoader_privact (
      Context aContext,
      String  aName
   ) throws NamingException
   {
      Thread            curThread = Thread.currentThread();
      ClassLoader       oldCtxCL;
      ClassLoader       realCtxCL;

      // Remember the old context loader
      //
      oldCtxCL = curThread.getContextClassLoader();

      // get real context class loader
      //
      realCtxCL = PRBootstrap.getRealContextClassLoader();

      try
      {
         // With no real loader available, the lookup runs with the thread's current loader, which
         // is still reset afterwards.
         if (realCtxCL != null)
         {
            // Set the real context class loader
            //
            curThread.setContextClassLoader(realCtxCL);
         }

         // The lookup runs while the real loader is current, so returned objects can resolve
         // application classes.
         return aContext.lookup(aName);
      }
      finally
      { // Reset the context class loader.
        //
        curThread.setContextClassLoader(oldCtxCL);
      }

   }


   protected final static Object reflectUsingRealContextClassLoader_privact (
      Context aContext,
      String  aName
   )
      throws ClassNotFoundException,
             NamingException
   {
      Thread            curThread = Thread.currentThread();
      ClassLoader       oldCtxCL;
      ClassLoader       realCtxCL;

      // Remember the old context loader
      //
      oldCtxCL = curThread.getContextClassLoader();

      // get real context class loader
      //
      realCtxCL = PRBootstrap.getRealContextClassLoader();

      try
      {
         if (realCtxCL != null)
         {
            // Set the real context class loader
            //
            curThread.setContextClassLoader(realCtxCL);
         }

         // Use reflection to obtain the class within the user's application space.
         //
         return Class.forName(aName, true, curThread.getContextClassLoader());
      }
      finally
      { // Reset the context class loader.
        //
        curThread.setContextClassLoader(oldCtxCL);
      }
   }


   public final static void notePostDeployment ()
   {
      // The properties are loaded on the next getJNDIProperties call after this, and only once.
      gPostDeployment = true;
      // getJNDIProperties() will now load pegajndi.properties
      return;
   }


   private final static synchronized Hashtable getJNDIProperties ()
   {
      // Synchronized, and the flag is set before loading, so the file is read at most once. A
      // missing or unreadable file still counts as done and leaves the properties null.
      if ((!gFinalPropertiesSet) && gPostDeployment)
      {
         gFinalPropertiesSet =  true;

         // look in classpath for pegajndi.properties
         //
         InputStream istr = JNDIUtil.class.getClassLoader().getResourceAsStream("pegajndi.properties");

         if (istr != null)
         {
            try
            {
               String    value ;
               Properties prop = new Properties();
               prop.load(istr);

               // The cipher name must be read before getCrypto runs, because getCrypto passes it
               // to the crypto factory.
               gSiteCipherName = prop.getProperty("pega.sitecipherclass");
               if (gSiteCipherName != null)
               {  // We've got a site cipher. Remove the property
                  // so we don't try and hook it up later.
                  //
                  prop.remove("pega.sitecipherclass");
               }

               if (gCrypt == null)
               {
                 getCrypto();
               }

               // See if we have a name.
               value = prop.getProperty("java.naming.security.principal");

               if (value != null)
               {
                  // decrypt the value if possible
                  //
                  if (gCrypt != null)
                  {
                     value = value.trim();

                     if (value.startsWith("{pr}") )
                     {
                       // Values starting with the "{pr}" marker get a leading tab before decrypt,
                       // which appears to be the format decrypt expects.
                       value = "\t" + value;
                     }
                     try{
                        // If decryption fails, the trimmed and possibly prefixed value is still
                        // stored below.
                        value = gCrypt.decrypt(value, new int[2]);
                     }catch(CryptographicException ce){
                           System.out.println("Problem decrypting jndi security principal");
                           ce.printStackTrace();
                     }catch(Exception ce){
                           System.out.println("Problem decrypting jndi security principal");
                           ce.printStackTrace();
                     }catch(Error ce){
                           System.out.println("Problem decrypting jndi security principal");
                           ce.printStackTrace();
                     }
                  }

                  // now insert the decrypted list value
                  prop.setProperty ("java.naming.security.principal", value);
               }

               // Now decrypt the credentials.
               //
               value =
               prop.getProperty("java.naming.security.credentials");


               if (value != null)
               {
                  if (gCrypt != null)
                  {
                    value = value.trim();

                    if (value.startsWith("{pr}") )
                    {
                       value = "\t" + value;
                    }
                    try{
                       value = gCrypt.decrypt(value, new int[2]);
                     }catch(CryptographicException ce){
                           System.out.println("Problem decrypting jndi security credentials");
                           ce.printStackTrace();
                     }catch(Exception ce){
                           System.out.println("Problem decrypting jndi security credentials");
                           ce.printStackTrace();
                     }catch(Error ce){
                           System.out.println("Problem decrypting jndi security credentials");
                           ce.printStackTrace();
                     }
                  }
                  // now insert the decrypted list value
                  prop.setProperty ("java.naming.security.credentials", value);
               }

               // The properties are only published when loading succeeds; an IOException leaves
               // them null.
               gJNDIProperties = prop;
            }
            catch (IOException ioe)
            {
              System.out.println("Unable to load pegajndi.properties");
              ioe.printStackTrace();
            }
            finally
            {
              try
              {
                 // The stream is closed whether or not the load succeeds.
                 istr.close();
              }
              catch (IOException ioe) {}
            }
         }
      }

      return gJNDIProperties;
   }


   /**
    * Returns the input unchanged when it is null, when no crypto is available, or when decryption
    * fails.
    */
   public final static String decryptCredential (
      String value
   )
   {

      LogHelper oLog =  new LogHelper(JNDIUtil.class);

      oLog.infoForced("%% In Method decryptCredential()");
      // The properties are read first, so the crypto is built with the site cipher.
      getJNDIProperties();
      // Crypto is created lazily and retried on each call while it is still null.
      if (gCrypt == null)
      {
         getCrypto();
      }

      if (value != null && gCrypt != null)
      {

         value = value.trim();

         if (value.startsWith("{pr}") )
         {
            value = "\t" + value;
         }
         try{
            value = gCrypt.decrypt(value);
         }
         catch(CryptographicException ce)
         {
            oLog.error("Problem decrypting ", ce);

         }
      }
      return value;

   }


   private final static void getCrypto ()
   {

      try
      {
        Class [] eClassArray =  //used for the params of the method
        {
          boolean.class, boolean.class, String.class, IPRCipher.class
        };
        //will use reflection to obtain the java object of the fxn
        Object [] eObjectArray = //used for the actual values of the args of the method call
        {
          Boolean.FALSE, Boolean.TRUE, gSiteCipherName, null
        };

        // The implementation is loaded by reflection, and any failure leaves gCrypt null so that
        // callers skip decryption.
        Class impl = Class.forName("com.lanritec.belvarex.exec.internal.util.crypto.PRCryptoImpl");
        Method meth = impl.getMethod("getInstanceForJUnit", eClassArray);
        gCrypt = (IPRCrypto)meth.invoke(null, eObjectArray);
      }
      catch (Throwable thr)
      {

         System.out.println("Unable to locate methods in PRCryptoImpl");
         thr.printStackTrace();

      }

   }




}
