package com.lanritec.belvarex.services;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.util.PRClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextHelper;
import org.omg.CosNaming.NamingContextPackage.NotFound;

/**
 * Holds an ORB instance and a naming service reference,
 * and registers and removes CORBA object references on request.
 */
public class CORBAService implements Runnable
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";

    public static final String VERSION = ModuleVersion.register("$Id: CORBAService.java,v 1.8 2006/04/26 21:10:12 mlee Exp $");

    private static final String AUTH_METHOD = "setAuthentication";

    private static final String LOG_METHOD = "setLogging";

    private static final String CLOSE_METHOD = "close";

    private static final LogHelper oLog = new LogHelper(
            CORBAService.class);

    private static final PRClassLoader gLoader = (PRClassLoader) ((PRNodeImpl) PREnvironment
            .getNodeContainer()).getClassLoader();

    /**
     * Java objects and their CORBA object references.
     * Key is the IOR, value is the Java object.
     */
    private static Map mIORMap = new Hashtable();

    private static ORB mORB = null;

    private static NamingContext mNaming = null;

    private static boolean mIsInitialized = false;

    /**
     * Creates an ORB instance and gets a reference to the nameserver.
     */
    static
    {
        // Any failure here leaves mIsInitialized false, and every register or remove call then
        // logs an error and returns null or false instead of throwing.
        try
        {
            String orbPort = Settings.getSetting("initservices/orbinitialport", "7900");
            String orbHost = Settings.getSetting("initservices/orbinitialhost", "localhost");

            // Pass the configured host and port to the naming service.
            Properties props = new Properties();
            props.put("org.omg.CORBA.ORBInitialPort", orbPort);
            props.put("org.omg.CORBA.ORBInitialHost", orbHost);

            // ORB.init reads the initial host and port from these properties when resolving
            // NameService below.
            mORB = ORB.init(new String[0], props);

            org.omg.CORBA.Object namingSvc = mORB
                    .resolve_initial_references("NameService");
            mNaming = NamingContextHelper.narrow(namingSvc);
            // Set only after the naming context is narrowed, so a true flag means both mORB and
            // mNaming are usable.
            mIsInitialized = true;
        }
        catch (Throwable e)
        {
            // Log and eat an uncaught exception
            oLog.error("Unexpected throwable caught in static initializer", e);
        }
    }

    /**
     * Run method so that the thread can pause until it is interrupted.  Once
     * interrupted, all registered CORBA objects are removed.
     */
    public void run()
    {
        Object sync = new Object();
        synchronized (sync)
        {
            try
            {
                // Nothing ever notifies this private monitor, so the thread only leaves the wait
                // through interruption.
                sync.wait();
            }
            catch (InterruptedException e)
            {
                // Remove every registered object; iterate over a copy of the
                // keys because removeObject modifies the map.
                //
                Iterator iter = new ArrayList(mIORMap.keySet()).iterator();
                while (iter.hasNext())
                {
                    String key = (String) iter.next();
                    removeObject(key);
                }
            }
        }
    }

    /**
     * This method should be called once per Java object that represents a CORBA
     * service.
     * @param aImplClass Name of class that implements a CORBA service.
     * @param aUserName Username to register with the authentication object.
     * @param aPassword Password to register with the authentication object.
     * @param aJNDIName Name to register object with, in nameserver.
     * @param aRemoteHost (may be null) name or IP address of the server hosting
     *            the remote logging service
     * @param aRemotePort (may be null) port number within the specified remote
     *            server hosting the remote logging service
     * @return IOR for registered CORBA object, or null if problems occur
     */
    public static synchronized String registerObject(String aImplClass,
            String aUserName, String aPassword, String aJNDIName,
            String aRemoteHost, String aRemotePort)
    {
        if (!mIsInitialized)
        {
            oLog.error("CORBA service was not sucessfully initialized");
            return null;
        }

        // remember which object we're registering, so we can apply methods to
        // it.
        //
        Class javaClass = null;
        Object javaObj = null;
        try
        {
            javaClass = gLoader.loadClass(aImplClass);
            Constructor theConstructor = javaClass
                    .getConstructor(ORB.class);
            // The implementation class must have a public constructor taking the ORB; otherwise
            // registration returns null.
            javaObj = theConstructor.newInstance(new Object[]
            { mORB });
        }
        catch (Exception e)
        {
            oLog.error(
                    "Couldn't create instance of implementation class: "
                            + aImplClass, e);
            return null;
        }

        // If a user name has been defined, apply the authentication service
        // information to it.
        //
        if (aUserName != null && aUserName.length() > 0 && aPassword != null
                && aPassword.length() > 0)
        {
            try
            {
                Method authMethod = javaClass.getMethod(AUTH_METHOD,
                        new Class[]
                { String.class, String.class });
                authMethod.invoke(javaObj, new Object[]
                { aUserName, aPassword });
            }
            catch (Exception e)
            {
                oLog.error("Couldn't invoke method '" + AUTH_METHOD
                        + "' of implementation class: " + javaClass, e);
                return null;
            }
        }

        // If a remote host and a remote port have been defined for the logging
        // service, then set them in the object
        //
        if (aRemoteHost != null && aRemoteHost.length() > 0 && aRemotePort != null
                && aRemotePort.length() > 0)
        {
            try
            {
                Method logMethod = javaClass.getMethod(LOG_METHOD,
                        new Class[]
                { String.class, String.class });
                logMethod.invoke(javaObj, new Object[]
                { aRemoteHost, aRemotePort });
            }
            catch (Exception e)
            {
                oLog.error("Couldn't invoke method '" + LOG_METHOD
                        + "' of implementation class: " + javaClass,
                        e);
                return null;
            }
        }

        // Make sure that the new object is the correct type.
        // You must be able to upcast it to ObjectImpl
        //
        Class corbaClass = ObjectImpl.class;
        // The type check runs after the instance is built and configured, so a mismatched class
        // has already had its setters invoked before null is returned.
        if (!corbaClass.isAssignableFrom(javaClass))
        {
            oLog.error("Implementation class '" + aImplClass
                    + "' is not compatible with " + corbaClass);
            return null;
        }

        ObjectImpl corbaObj = (ObjectImpl) javaObj;

        // Register the CORBA object
        //
        mORB.connect(corbaObj);

        // Store the CORBA object reference
        //
        String theIOR = mORB.object_to_string(corbaObj);
        // The map holds the object keyed by its IOR so removeObject can find it again; this
        // happens before name binding, so a binding failure returns null while the object stays
        // connected and mapped.
        mIORMap.put(theIOR, corbaObj);
        if (oLog.isInfoEnabled()) oLog.info("Bound CORBA implementation class '" + aImplClass
                + "' to IOR: " + theIOR);

        // Put it in the nameserver, if that was requested.
        //
        if (aJNDIName != null)
        {
            NameComponent[] path = new NameComponent[1];
            // A single-component name with an empty kind, so the JNDI name is bound directly in
            // the root context.
            path[0] = new NameComponent(aJNDIName, "");

            try
            {
                try
                {
                    // rebind replaces an existing binding; bind is the retry when the name is not
                    // found.
                    mNaming.rebind(path, corbaObj);
                }
                catch (NotFound e)
                {
                    mNaming.bind(path, corbaObj);
                }
            }
            catch (Exception e)
            {
                oLog.error("Couldn't bind object name component: " + aJNDIName,
                        e);
                return null;
            }
            if (oLog.isInfoEnabled()) oLog.info("Registered CORBA object '" + aJNDIName
                    + "' with nameserver");
        }

        return theIOR;
    }

    public static synchronized String registerObject(String aImplClass,
            String aUserName, String aPassword, String aJNDIName)
    {
        return registerObject(aImplClass, aUserName, aPassword, aJNDIName, null,
                null);
    }

    /**
     * Remove a CORBA object reference. The object is disconnected from the ORB
     * and its &quot;close&quot; method is called.
     * @param aIOR IOR of the object to remove.
     * @return true if the object is removed.
     */
    public static synchronized boolean removeObject(String aIOR)
    {
        if (!mIsInitialized)
        {
            oLog.error("CORBA service was not sucessfully initialized");
            return false;
        }

        // Get the object
        Object javaObj = null;
        // The method is already synchronized on the class; this inner lock also guards the map
        // against access through its own monitor.
        synchronized (mIORMap)
        {
            javaObj = (Object) mIORMap.get(aIOR);

            // If there's no object, then nothing to do
            //
            if (javaObj == null) return false;

            // Remove from the map
            //
            mIORMap.remove(aIOR);
        }

        if (oLog.isInfoEnabled()) oLog.info("Removing CORBA object: " + aIOR);

        ObjectImpl corbaObj = (ObjectImpl) javaObj;

        // Disconnect, then call the object's close method.
        //
        mORB.disconnect(corbaObj);
        Class javaClass = javaObj.getClass();
        try
        {
            Method closeMethod = javaClass.getMethod(CLOSE_METHOD);
            // close() is called with no arguments; if it is missing, the object is already
            // disconnected and unmapped but false is returned.
            closeMethod.invoke(javaObj);
        }
        catch (Exception e)
        {
            oLog.error("Couldn't invoke method '" + CLOSE_METHOD
                    + "' of implementation class: " + javaClass, e);
            return false;
        }

        return true;
    }
}
