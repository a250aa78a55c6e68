/*
 * Has no state: each run calls the static PRBootstrapImpl._shutdown_privact and returns null.
 */
package com.lanritec.belvarex.internal.bootstrap.phase2;

import java.security.PrivilegedAction;

/**
 * Runs the phase 2 shutdown in a privileged block under a security manager.
 */
class PRBootstrapImplClosure3 implements PrivilegedAction
{
    public Object run() {
        PRBootstrapImpl._shutdown_privact();
        return null;
    }
}
