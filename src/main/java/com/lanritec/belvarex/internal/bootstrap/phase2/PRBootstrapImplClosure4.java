/*
 * When run, builds and returns a new PRBaseLoader that has no URLs and the parent loader given at
 * construction; each run gives a separate loader.
 */
package com.lanritec.belvarex.internal.bootstrap.phase2;

import java.net.URL;
import java.security.PrivilegedAction;

/**
 * Creates the base loader in a privileged block under a security manager.
 */
class PRBootstrapImplClosure4 implements PrivilegedAction
{
    private final PRBootstrapImpl mInstance;
    private final ClassLoader mParentLoader;

    PRBootstrapImplClosure4(PRBootstrapImpl aInstance, ClassLoader aParentLoader) {
        mInstance = aInstance;
        mParentLoader = aParentLoader;
    }

    public Object run() {
        return new PRBaseLoader(new URL[0], mParentLoader);
    }
}
