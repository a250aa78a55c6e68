/*
 * Carries a handler, a reader and a table name so that registering the reader's MBean can run as a
 * PrivilegedAction.
 */
package com.lanritec.belvarex.internal.bootstrap.phase2.jdbc;

import java.security.PrivilegedAction;

/**
 * Registers the MBean of a jar reader in a privileged block under a security manager.
 */
class PegaJdbcURLHandlerClosure implements PrivilegedAction
{
    private final PegaJdbcURLHandler mHandler;
    private final Object mReader;
    private final String mTable;

    PegaJdbcURLHandlerClosure(PegaJdbcURLHandler aHandler, Object aReader, String aTable) {
        mHandler = aHandler;
        mReader = aReader;
        mTable = aTable;
    }

    /**
     * Always returns null, since the registration gives nothing back to the privileged caller.
     */
    public Object run() {
        mHandler.registerMBeanForReader(mReader, mTable);
        return null;
    }
}
