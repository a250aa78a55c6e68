/*
 * Captures a resource lookup as a PrivilegedExceptionAction for later execution. The constructor
 * stores the loader, resource name and avoid-DB flag, and run hands all three to
 * PRClassLoaderDB.access$500.
 */
package com.lanritec.belvarex.exec.internal.util.classloader;

import com.lanritec.belvarex.internal.bootstrap.phase2.ResourceEntry;
import com.lanritec.belvarex.pub.PRBootstrapIOException;

import java.security.PrivilegedExceptionAction;

/**
 * Looks a resource up on the loader's classpath inside doPrivileged, for locateResource under a
 * security manager. A PRBootstrapIOException reaches the caller wrapped in a
 * PrivilegedActionException.
 */
final class PRClassLoaderDBClosure2 implements PrivilegedExceptionAction<Object>
{
    private final PRClassLoaderDB mLoader;
    private final String mResourceName;
    private final boolean mAvoidDBRead;

    PRClassLoaderDBClosure2(PRClassLoaderDB aLoader, String aResourceName, boolean aAvoidDBRead)
    {
        mLoader = aLoader;
        mResourceName = aResourceName;
        mAvoidDBRead = aAvoidDBRead;
    }

    public ResourceEntry run() throws PRBootstrapIOException
    {
        // The flag is passed on unchanged, and whatever ResourceEntry comes back, including null,
        // is returned as it is.
        return PRClassLoaderDB.access$500(mLoader, mResourceName, mAvoidDBRead);
    }
}
