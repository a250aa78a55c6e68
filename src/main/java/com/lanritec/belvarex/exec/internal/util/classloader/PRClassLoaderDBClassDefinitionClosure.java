/*
 * Wraps one call to ClassDefinition.createLoader as a PrivilegedAction. The constructor captures
 * the owner and the definition to load from, and run makes the call and returns the new Loader.
 */
package com.lanritec.belvarex.exec.internal.util.classloader;

import java.security.PrivilegedAction;

/**
 * Creates the per-class Loader of a class definition inside doPrivileged, for
 * ClassDefinition.getLoader under a security manager. The definition given may be another one
 * than the owner: the shared definition of a jar's code base.
 */
final class PRClassLoaderDBClassDefinitionClosure implements PrivilegedAction<Object>
{
    private final PRClassLoaderDB.ClassDefinition mOwner;
    private final PRClassLoaderDB.ClassDefinition mDefinition;

    PRClassLoaderDBClassDefinitionClosure(PRClassLoaderDB.ClassDefinition aOwner, PRClassLoaderDB.ClassDefinition aDefinition)
    {
        mOwner = aOwner;
        mDefinition = aDefinition;
    }

    public PRClassLoaderDB.Loader run()
    {
        // The declared Object result is narrowed to PRClassLoaderDB.Loader through a covariant
        // return type.
        return mOwner.createLoader(mDefinition);
    }
}
