/*
 * Wraps one loader so its shutdown can run through AccessController.doPrivileged, which calls run.
 */
package com.lanritec.belvarex.bootstrap.loader;

import java.security.PrivilegedAction;

/**
 * Shuts the application loader down in a privileged block under a security manager.
 */
class PRAppLoaderClosure implements PrivilegedAction
{
    private final PRAppLoader mLoader;

    PRAppLoaderClosure(PRAppLoader aLoader) {
        mLoader = aLoader;
    }

    /**
     * There is no result, so null is returned.
     */
    public Object run() {
        mLoader._shutdown_privact();
        return null;
    }
}
