/*
 * Defers one call on a PRClassLoaderDB to a PrivilegedAction. The constructor captures the target
 * loader and the dev-external flag, and run passes both to PRClassLoaderDB.access$300.
 */
package com.lanritec.belvarex.exec.internal.util.classloader;

import java.security.PrivilegedAction;

/**
 * Builds a new PRClassLoaderDB's shared state (class cache, jar loaders, excluded prefixes,
 * public interface packages, rule permissions) inside doPrivileged, for the constructor under a
 * security manager.
 */
final class PRClassLoaderDBClosure implements PrivilegedAction<Object>
{
    private final PRClassLoaderDB mTarget;
    private final boolean mIsDevExternalLoader;

    /** aLoader and aTarget are the same loader: the one being constructed. */
    PRClassLoaderDBClosure(PRClassLoaderDB aLoader, PRClassLoaderDB aTarget, boolean aIsDevExternalLoader)
    {
        mTarget = aTarget;
        mIsDevExternalLoader = aIsDevExternalLoader;
    }

    public Object run()
    {
        PRClassLoaderDB.access$300(mTarget, mIsDevExternalLoader);
        // The null return carries no value; doPrivileged callers have nothing to read from this
        // action.
        return null;
    }
}
