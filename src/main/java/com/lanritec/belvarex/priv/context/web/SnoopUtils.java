/*
 * Collects diagnostic values into maps, keyed by the labels a report shows. Each gather method
 * either builds its own map or adds entries to a map the caller passes in, so a caller can fill
 * one result map from several of them in any order. Values are strings or lists of strings, except
 * the environment attributes, which keep whatever values the tier's map holds.
 */
package com.lanritec.belvarex.priv.context.web;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.JNDIEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Gathers the runtime details of a tier that the runtime environment report shows: the tier's
 * environment settings, the class loader chains, the JVM's runtime figures and its security manager.
 */
public class SnoopUtils
{
    public static final String VERSION = ModuleVersion.register("$Id: SnoopUtils.java 0 2019-10-10 14:59:45Z - $");

    /**
     * Returns the environment of a tier: its settings under "attributes" (a TreeMap, so names come
     * out sorted) and its default engine bean under "default Engine bean name".
     */
    public static Map gatherEnvironment(JNDIEnvironment aEnv)
    {
        Map result = new HashMap();
        TreeMap attributes = new TreeMap();
        Map env = aEnv.getEnvironment();
        // A tier without settings still gets an empty attributes map, so readers never meet a
        // missing key.
        if (env != null)
        {
            attributes.putAll(env);
        }
        result.put("attributes", attributes);
        result.put("default Engine bean name", aEnv.getDefaultEngineBeanName());
        return result;
    }

    /**
     * Puts into aResult the chain of class loaders from the one that loaded aClass up to the root
     * under "All classloaders", and the chain from the current thread's context class loader under
     * "Context classloaders", each a list of the loaders' descriptions, nearest first.
     */
    public static void gatherClassloaders(Map aResult, Class aClass)
    {
        aResult.put("All classloaders", describeChain(aClass.getClassLoader()));
        aResult.put("Context classloaders", describeChain(Thread.currentThread().getContextClassLoader()));
    }

    /**
     * Puts into aResult the JVM's runtime figures as the runtime environment report names them:
     * "Total Memory" and "Free Memory" in bytes, and "Active Count", the number of live threads.
     */
    public static void gatherJVMInfo(Map aResult)
    {
        // Figures are stored as decimal strings; total and free memory come from separate calls,
        // so they are not one snapshot.
        aResult.put("Total Memory", Long.toString(Runtime.getRuntime().totalMemory()));
        aResult.put("Free Memory", Long.toString(Runtime.getRuntime().freeMemory()));
        aResult.put("Active Count", Integer.toString(Thread.activeCount()));
    }

    /**
     * Puts into aResult under "Security Manager" the installed security manager's description, or
     * "none" when no security manager is installed.
     */
    public static void gatherSecurityManager(Map aResult)
    {
        SecurityManager sm = System.getSecurityManager();
        aResult.put("Security Manager", sm != null ? sm.toString() : "none");
    }

    private static List describeChain(ClassLoader aLoader)
    {
        List chain = new ArrayList();
        // The walk ends when getParent gives null, so the bootstrap loader never appears; a class
        // loaded by it, whose getClassLoader is null, gives an empty list.
        for (ClassLoader loader = aLoader; loader != null; loader = loader.getParent())
        {
            // Each entry is the loader's class name, a colon and a space, then its toString.
            chain.add(loader.getClass().getName() + ": " + loader.toString());
        }
        return chain;
    }
}
