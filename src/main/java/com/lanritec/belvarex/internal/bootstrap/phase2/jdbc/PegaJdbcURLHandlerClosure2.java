/*
 * Carries a handler, a port and a file so that building the URL through the handler can run as a
 * PrivilegedExceptionAction.
 */
package com.lanritec.belvarex.internal.bootstrap.phase2.jdbc;

import java.security.PrivilegedExceptionAction;

/**
 * Creates a jdbc URL in a privileged block under a security manager.
 */
class PegaJdbcURLHandlerClosure2 implements PrivilegedExceptionAction
{
    private final PegaJdbcURLHandler mHandler;
    private final int mPort;
    private final String mFile;

    PegaJdbcURLHandlerClosure2(PegaJdbcURLHandler aHandler, int aPort, String aFile) {
        mHandler = aHandler;
        mPort = aPort;
        mFile = aFile;
    }

    /**
     * When run through doPrivileged, a checked exception from the handler reaches the caller
     * wrapped in a PrivilegedActionException.
     */
    public Object run() throws Exception {
        return mHandler._createURL_privact(mPort, mFile);
    }
}
