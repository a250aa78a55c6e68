/*
 * Builds an in-memory registry of Java property transforms from the database rows of the
 * Data-Registry-JavaPropertyTransform class. The static initializer calls refreshRegistry on class
 * load, so loading the class needs a PRThread in the ThreadContainer of the loading thread.
 * refreshRegistry lists the rows and reads four string fields from each one. It then creates the
 * transform class through its public no-argument constructor and files the entry in two maps, one
 * keyed by Java class name and one by transform class name. Both maps are built beside the live
 * ones and swapped in at the end, so lookups never see a half-filled map.
 */
package com.lanritec.belvarex.priv.util;

import com.lanritec.jsr166backport.java.util.concurrent.ConcurrentHashMap;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.JavaPropertyTransform;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.Map;

public class JavaPropertyTransformRegistry
{
    public static final String COPYRIGHT = "Copyright (c) 2005  Example Software Ltd.";
    public static final String VERSION = ModuleVersion.register("$Id: JavaPropertyTransformRegistry.java 0 2019-10-10 14:59:52Z - $");

    private static final LogHelper oLog = new LogHelper(JavaPropertyTransformRegistry.class);
    /**
     * Object class whose stored instances are listed as registry rows.
     */
    private static final String REGISTRY_CLASS = "Data-Registry-JavaPropertyTransform";

    /**
     * Keyed by the Java class name; holds the same RegistryEntry objects as theInstances.
     */
    private static Map theRegistry = null;
    /**
     * Keyed by transform class name, so one transform instance can be found without knowing which
     * Java class it serves.
     */
    private static Map theInstances = null;
    
    static {
        // A PRRuntimeException here, for example when the thread has no PRThread or the browse
        // fails, surfaces as ExceptionInInitializerError and leaves the class unusable.
        refreshRegistry();
    }
    
    /**
     * Returns null for a name with no successfully registered entry.
     */
    public static RegistryEntry getRegistryEntry(final String javaClassName)
    {
        return (RegistryEntry) theRegistry.get(javaClassName);
    }
    
    /**
     * Uses Class.getName(), so a nested class must be registered under its binary name containing
     * '$'.
     */
    public static RegistryEntry getRegistryEntry(final Class javaClass)
    {
        return (RegistryEntry) theRegistry.get(javaClass.getName());
    }
    
    public static boolean isRegistered(final String javaClassName)
    {
        return null != theRegistry.get(javaClassName);
    }

    public static boolean isRegistered(final Class javaClass)
    {
        return null != theRegistry.get(javaClass.getName());
    }

    /**
     * Unlike getRegistryEntry, an unknown name throws instead of returning null; every caller gets
     * the one instance built during the last refresh.
     */
    public static JavaPropertyTransform getTransformInstance(final String transformClassName)
    {
       final RegistryEntry theEntry = (RegistryEntry) theInstances.get(transformClassName);
       if (theEntry == null)
       {
           throw new PRRuntimeException(transformClassName + " is not a registered transform.");
       }
       return theEntry.transformInstance;
    }

    public static void refreshRegistry()
    {
        // Filled separately from the live maps so concurrent lookups keep using the old contents
        // until the swap below.
        final Map freshRegistry = new ConcurrentHashMap();
        final Map freshInstances = new ConcurrentHashMap();
        
        final ClipboardProperty results = 
            JavaPropertyTransformRegistry.getRegistryInstances(JavaPropertyTransformRegistry.getThread());
        
        final Iterator it = results.iterator();
        
        while (it.hasNext())
        {
            // Each element of pxResults is a page-valued property holding one registry row.
            final ClipboardPage nextEntry = ((ClipboardProperty) it.next()).getPageValue();
            
            final RegistryEntry entry = new RegistryEntry();
            
            entry.javaClassName = nextEntry.getString("pyJavaClassName");
            entry.propertyMode = nextEntry.getString("pyPropertyMode");
            entry.propertyType = nextEntry.getString("pyPropertyType");
            entry.transformClassName = nextEntry.getString("pyTransformClassName");
            
            // Any Throwable is caught, including a missing class, no public no-arg constructor or
            // a class that is not a JavaPropertyTransform; the row is logged and skipped. Both
            // puts happen only after construction succeeds, so the two maps cover the same rows.
            // If two rows share a Java class name, the later one replaces the earlier in
            // freshRegistry.
            try
            {
                entry.transformInstance =
                    constructTransformInstance(entry.transformClassName);

                freshRegistry.put(entry.javaClassName, entry);
                freshInstances.put(entry.transformClassName, entry);
            }
            catch (Throwable th)
            {
                oLog.warnForced("Unexpected exception registering " + entry.javaClassName
                                + " registry entry will be ignored.", th);
            }
        }
        
        // Two plain assignments; a reader between them may see the new registry with the old
        // instance map.
        theRegistry = freshRegistry;
        theInstances = freshInstances;
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////
    // Non-public helper functions.
    ///////////////////////////////////////////////////////////////////////////////////////

    private static JavaPropertyTransform constructTransformInstance(final String transformClassName)
        throws Exception
    {
        final Class transformClass = Class.forName(transformClassName);
        // getConstructor() finds only a public no-argument constructor and throws
        // NoSuchMethodException otherwise.
        final Constructor ctor = transformClass.getConstructor();
        
        // The cast throws ClassCastException when the class does not implement
        // JavaPropertyTransform, which refreshRegistry catches.
        return (JavaPropertyTransform) ctor.newInstance();
    }
    
    /**
     * Runs a database list query on a fresh list page filtered by REGISTRY_CLASS and returns the
     * results property that the query fills.
     */
    private static ClipboardProperty getRegistryInstances(final PRThread thread)
    {
        final ClipboardPage browsePage =
            thread.createPage("Code-Pega-List", null);

        browsePage.putString("pyObjClass", REGISTRY_CLASS);

        try
        {
            // The returned count is used only for debug logging; the rows themselves are read from
            // the page afterwards.
            final int entryCount = thread.getDatabase().list(browsePage, false);
            
            if (oLog.isDebugEnabled())
            {
                oLog.debug("Found " + entryCount + " registry entries.");
            }
        }
        catch (final DatabaseException ex)
        {
            // Wrapped as unchecked so the failure can propagate out of the static initializer.
            throw new PRRuntimeException("Unable to browse registry entries.", ex);
        }
                
        return browsePage.getProperty("pxResults");
    }
    
    /**
     * Throws rather than returning null, so callers need no null check.
     */
    private static PRThread getThread()
    {
        final PRThread ourThread = ThreadContainer.get();

        if (ourThread == null)
        {
            throw new PRRuntimeException("Unable to obtain database connection, "
                                         + "the ThreadContainer object does not contain a PRThread.");
        }
        return ourThread;
    }
    
    /**
     * Fields are set directly by refreshRegistry; there is no getter for transformInstance, which
     * callers reach through getTransformInstance with the transform class name.
     */
    public static class RegistryEntry
    {
        protected String javaClassName;
        protected String propertyMode;
        protected String propertyType;
        protected String transformClassName;
        protected JavaPropertyTransform transformInstance;
        
        public String getJavaClassName()
        {
            return javaClassName;
        }

        public String getPropertyMode()
        {
            return propertyMode;
        }

        public String getPropertyType()
        {
            return propertyType;
        }

        public String getTransformClassName()
        {
            return transformClassName;
        }
    }
}
