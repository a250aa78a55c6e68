/*
 * Captures a per-class Loader and a resolved class, and when run, returns the ClassLoader that
 * getLoaderForClass reports for that class.
 */
package com.lanritec.belvarex.exec.internal.util.classloader;

import java.security.PrivilegedAction;

/**
 * Gets the defining class loader of a class that a per-class Loader resolved, inside
 * doPrivileged, so that Loader.loadClass can record the dependency under a security manager.
 */
final class PRClassLoaderDBLoaderClosure implements PrivilegedAction<Object>
{
    private final PRClassLoaderDB.Loader mLoader;
    private final Class mClass;

    PRClassLoaderDBLoaderClosure(PRClassLoaderDB.Loader aLoader, Class aClass)
    {
        mLoader = aLoader;
        mClass = aClass;
    }

    public ClassLoader run()
    {
        // The result type is narrowed from Object to ClassLoader.
        return mLoader.getLoaderForClass(mClass);
    }
}
