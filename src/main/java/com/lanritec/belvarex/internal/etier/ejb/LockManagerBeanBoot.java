/*
 * Session bean shell for lock handling whose lifecycle and lock methods each forward to a bridge
 * call chosen by an index into gDescriptor. The acquire, check, query and several unlock
 * operations pass their arguments in an Object[] along with this instance. Results come back as
 * objects that are cast and unboxed to int or boolean. The descriptor rows and the index constants
 * must change together.
 */
package com.lanritec.belvarex.internal.etier.ejb;

import com.lanritec.belvarex.boot.internal.extbridge.AppServerBridgeToPega;
import com.lanritec.belvarex.internal.etier.interfaces.LockManagerBILocal;

import java.util.Map;
import java.util.Set;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;





public class LockManagerBeanBoot
        implements SessionBean, LockManagerBILocal
{
    private static final String VERSION =
            "$Id: LockManagerBeanBoot.java 0 2024-03-15 20:51:46Z - $";
    /**
     * Row 0 pairs the target class name with this boot class. Rows 1 to 12 pair each method name
     * with its parameter types, and boolean flags are listed as boolean.class.
     */
    private static final Object [][] gDescriptor = {
            { "com.lanritec.belvarex.session.internal.engineinterface.etier.ejb.LockManagerBean", LockManagerBeanBoot.class},
            { "ejbActivate", new Class[] {} },
            { "ejbPassivate", new Class[] {} },
            { "ejbRemove", new Class[] {} },
            { "setSessionContext", new Class[] {javax.ejb.SessionContext.class} },
            { "ejbCreate", new Class[] {} },
            { "acquireLock", new Class[] {java.lang.String.class, boolean.class, java.util.Map.class} },
            { "checkRequiredLocks", new Class[] {java.util.Set.class} },
            { "isLocked", new Class[] {java.lang.String.class, java.util.Map.class} },
            { "releaseSystemLocks", new Class[] {} },
            { "unlock", new Class[] {java.lang.String.class, boolean.class, boolean.class} },
            { "unlockAllForOperator", new Class[] {} },
            { "unlockForRequestor", new Class[] {} },
    };
    /**
     * Each constant is one less than its row; for example, gUnlockForRequestorMethod 11 names row
     * 12, unlockForRequestor. The constants follow the order of the rows, not the order in which
     * the methods appear below.
     */
    private static final int gEjbActivateMethod = 0;
    private static final int gEjbPassivateMethod = 1;
    private static final int gEjbRemoveMethod = 2;
    private static final int gSetSessionContextMethod = 3;
    private static final int gEjbCreateMethod = 4;
    private static final int gAcquireLockMethod = 5;
    private static final int gCheckRequiredLocksMethod = 6;
    private static final int gIsLockedMethod = 7;
    private static final int gReleaseSystemLocksMethod = 8;
    private static final int gUnlockMethod = 9;
    private static final int gUnlockAllForOperatorMethod = 10;
    private static final int gUnlockForRequestorMethod = 11;

    
    public void ejbActivate() throws javax.ejb.EJBException, java.rmi.RemoteException
    {
        AppServerBridgeToPega.invokeMethod(gDescriptor, gEjbActivateMethod, this, gEmptyArgs);
    }

    public void ejbPassivate() throws javax.ejb.EJBException, java.rmi.RemoteException
    {
        AppServerBridgeToPega.invokeMethod(gDescriptor, gEjbPassivateMethod, this, gEmptyArgs);
    }

    public void ejbRemove() throws javax.ejb.EJBException, java.rmi.RemoteException
    {
        AppServerBridgeToPega.invokeMethod(gDescriptor, gEjbRemoveMethod, this, gEmptyArgs);
    }

    
    public void setSessionContext(SessionContext ctx)
            throws javax.ejb.EJBException, java.rmi.RemoteException
    {
        AppServerBridgeToPega.invokeMethod(gDescriptor, gSetSessionContextMethod, this, new Object[] {ctx});
    }

    public void ejbCreate() throws CreateException
    {
        AppServerBridgeToPega.invokeMethod(gDescriptor, gEjbCreateMethod, this, gEmptyArgs);
    }


    /**
     * Serialized-form identifier; it differs in its last digit from the value used in the other
     * two boot beans.
     */
    static final long serialVersionUID = 1605070119251920000L;

    private static final Object[] gEmptyArgs = new Object[] {};

    public int acquireLock(String aLockName, boolean aUnlockOnCommit, Map aInfo)
        throws java.lang.Exception
    {
        // The returned object is cast to Integer and auto-unboxed to int. A null result would
        // therefore raise NullPointerException, and a result that is not an Integer would raise
        // ClassCastException.
        return (Integer)AppServerBridgeToPega.invokeMethod(gDescriptor, gAcquireLockMethod, this,
                new Object[] {aLockName,  aUnlockOnCommit ? Boolean.TRUE : Boolean.FALSE, aInfo});
    }


    public void checkRequiredLocks( Set keyset ) throws java.lang.Exception
    {
    	// Any returned value is discarded, and the Set is passed as a single argument.
    	AppServerBridgeToPega.invokeMethod(gDescriptor, gCheckRequiredLocksMethod, this, new Object[] {keyset});
    }

    public int unlockAllForOperator()
        throws java.lang.Exception
    {
        // Uses the shared empty argument array and unboxes the Integer result the same way
        // acquireLock does.
        return (Integer)AppServerBridgeToPega.invokeMethod(gDescriptor, gUnlockAllForOperatorMethod, this,
                gEmptyArgs);
    }

    public int unlockForRequestor()
        throws java.lang.Exception
    {
        return (Integer)AppServerBridgeToPega.invokeMethod(gDescriptor, gUnlockForRequestorMethod, this,
                gEmptyArgs);
    }

    public void releaseSystemLocks() throws java.lang.Exception
    {
    	AppServerBridgeToPega.invokeMethod(gDescriptor, gReleaseSystemLocksMethod, this, gEmptyArgs);
    }


    public boolean unlock(String aLockName, boolean aInDifferentRequestor, boolean aRemoveLock)
            throws java.lang.Exception
    {
        // Both flags are boxed to the shared Boolean constants in declared order. The Boolean
        // result is then unboxed, so a null result would raise NullPointerException.
        return (Boolean) AppServerBridgeToPega.invokeMethod(gDescriptor, gUnlockMethod, this,
                new Object[]{aLockName, aInDifferentRequestor ? Boolean.TRUE : Boolean.FALSE, aRemoveLock ? Boolean.TRUE : Boolean.FALSE});
    }


    public boolean isLocked( String aLockName, Map aInfo ) throws java.lang.Exception
    {
        // aInfo is forwarded as it is, and the Boolean result is unboxed the same way as in
        // unlock.
        return (Boolean) AppServerBridgeToPega.invokeMethod(gDescriptor, gIsLockedMethod, this, new Object[] {aLockName, aInfo});
    }

}
