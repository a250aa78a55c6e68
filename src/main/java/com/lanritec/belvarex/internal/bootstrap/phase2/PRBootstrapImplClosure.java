/*
 * Captures the bootstrap instance and its init arguments, so that run later calls
 * _finishInitialization_privact on them and returns its result.
 */
package com.lanritec.belvarex.internal.bootstrap.phase2;

import java.security.PrivilegedAction;
import java.util.Map;

/**
 * Runs phase 2 initialization in a privileged block under a security manager.
 */
class PRBootstrapImplClosure implements PrivilegedAction
{
    private final PRBootstrapImpl mInstance;
    private final Map mInitArgs;

    PRBootstrapImplClosure(PRBootstrapImpl aInstance, Map aInitArgs) {
        mInstance = aInstance;
        mInitArgs = aInitArgs;
    }

    public Object run() {
        return mInstance._finishInitialization_privact(mInitArgs);
    }
}
