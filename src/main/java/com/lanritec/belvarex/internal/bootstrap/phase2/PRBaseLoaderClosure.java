/*
 * Wraps a single base-resource lookup as an action: run calls
 * PRBaseLoader._privact_getBaseResource with the loader's mCP, the name and the avoid-database
 * flag, and hands back its result or exception unchanged.
 */
package com.lanritec.belvarex.internal.bootstrap.phase2;

import java.security.PrivilegedExceptionAction;

/**
 * Looks up a resource of the base loader in a privileged block under a security manager.
 */
class PRBaseLoaderClosure implements PrivilegedExceptionAction
{
    private final PRBaseLoader mLoader;
    private final String mName;
    private final boolean mAvoidDbRead;

    PRBaseLoaderClosure(PRBaseLoader aLoader, String aName, boolean aAvoidDbRead) {
        mLoader = aLoader;
        mName = aName;
        mAvoidDbRead = aAvoidDbRead;
    }

    public Object run() throws Exception {
        return PRBaseLoader._privact_getBaseResource(mLoader.mCP, mName, mAvoidDbRead);
    }
}
