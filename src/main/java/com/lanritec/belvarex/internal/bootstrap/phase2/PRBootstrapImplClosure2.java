/*
 * Holds a method, its target and its arguments. When run, it passes them to
 * PRBootstrapImpl._invokeMethod_privact and returns that call's result.
 */
package com.lanritec.belvarex.internal.bootstrap.phase2;

import java.lang.reflect.Method;
import java.security.PrivilegedExceptionAction;

/**
 * Invokes a method in a privileged block under a security manager. A Throwable that is no
 * Exception is wrapped in one whose message PRBootstrapImpl.invokeMethod recognizes, so that it
 * can rethrow the original.
 */
class PRBootstrapImplClosure2 implements PrivilegedExceptionAction
{
    private final Method mMethod;
    private final Object mObject;
    private final Object[] mArgs;

    PRBootstrapImplClosure2(Method aMethod, Object aObject, Object[] aArgs) {
        mMethod = aMethod;
        mObject = aObject;
        mArgs = aArgs;
    }

    public Object run() throws Exception {
        try {
            return PRBootstrapImpl._invokeMethod_privact(mMethod, mObject, mArgs);
        }
        catch (Exception e) {
            // Exceptions pass through unchanged, checked or not.
            throw e;
        }
        catch (Throwable t) {
            // Only Errors and other Throwables that are not Exceptions reach this point; the
            // message marks the wrapper, and the original rides along as its cause.
            throw new Exception("PRBootstrapImplInvokeMethodWrapperException", t);
        }
    }
}
