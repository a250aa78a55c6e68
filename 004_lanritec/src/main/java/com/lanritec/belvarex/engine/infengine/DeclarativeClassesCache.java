/*
 * Keeps one DeclarativeClass per name, creating it the first time that name is requested. Lookups
 * and clearing both lock the map, so concurrent requests for one name get the same instance. After
 * clear, each old instance has been destroyed, and later requests create new ones.
 */
package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DeclarativeClassesCache
{
    public static final String COPYRIGHT = "Copyright (c) 2006  Acme Corp.";

    public static final String VERSION =
        ModuleVersion.register("$Id: DeclarativeClassesCache.java,v 1.4 2006/12/28 01:42:07 devuser Exp $");

    private static final LogHelper oLog =
        new LogHelper(
            DeclarativeClassesCache.declarativeClassesCacheLiteral == null
                ? (DeclarativeClassesCache.declarativeClassesCacheLiteral = loadClassLiteral("com.lanritec.belvarex.engine.infengine.DeclarativeClassesCache"))
                : DeclarativeClassesCache.declarativeClassesCacheLiteral);

    /**
     * Maps name to DeclarativeClass. Every access is guarded by this map's own monitor.
     */
    private Map mDeclarativeClassesMap = new HashMap();

    DeclarativeClassesCache()
    {
    }

    public DeclarativeClass getDeclarativeClass(String aName)
    {
        DeclarativeClass declClass = null;
        synchronized (mDeclarativeClassesMap) {
            declClass = (DeclarativeClass)mDeclarativeClassesMap.get(aName);
            // First request for this name, so it is created and stored while the lock is still
            // held.
            if (declClass == null) {
                declClass = new DeclarativeClass(aName);
                mDeclarativeClassesMap.put(aName, declClass);
            }
        }
        return declClass;
    }


    void clear()
    {
        synchronized (mDeclarativeClassesMap) {
            // Each instance is destroyed before the map is emptied, which unlinks its CacheBridge.
            for (Iterator it = mDeclarativeClassesMap.values().iterator(); it.hasNext();) {
                DeclarativeClass declClass = (DeclarativeClass) it.next();
                declClass.destroy();
            }
            mDeclarativeClassesMap.clear();
        }
    }

    /**
     * Turns a missing class into NoClassDefFoundError, keeping the original message.
     */
    static Class loadClassLiteral(String s)
    {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException wrappedException) {
            throw new NoClassDefFoundError(wrappedException.getMessage());
        }
    }

    static Class declarativeClassesCacheLiteral; /* synthetic field */
}
