package com.lanritec.belvarex.session.internal.engineinterface.etier.impl;

import com.lanritec.belvarex.internal.etier.interfaces.LockManagerBILocal;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.LockManager;
import com.lanritec.belvarex.pub.util.StringMap;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.Map;
import java.util.Set;

/**
 * Implementation to support equivalent client-side lock manager, implementation
 * within an appserver environment. 
 * 
 */
public class LockManagerImpl implements LockManagerBILocal
{
    public static final String COPYRIGHT = "Copyright (c) 2005  Example Software Co.";
    public static final String VERSION = ModuleVersion.register("$Id: LockManagerImpl.java,v 1.5 2006/05/09 19:09:16 mjones Exp $");
    static Class lockManagerImplClass;
    /**
     * Cached by the initializer so the class lookup happens once; a missing class becomes
     * NoClassDefFoundError.
     */
    static final LogHelper oLog = new LogHelper(lockManagerImplClass == null ? (lockManagerImplClass = classForName("com.lanritec.belvarex.session.internal.engineinterface.etier.impl.LockManagerImpl")) : lockManagerImplClass);    
    /**
     * Neither pool size constant is read in this class.
     */
    public static final int POOL_DEFAULT_SIZE   = 100;
    public static final int POOL_LIMIT_SIZE     = 200;

    /**
     * @ejb.interface-method
     * @ejb.transaction type="Supports"
     * 
     */
    public void cleanForReuse()
    {
    	// Holds no per-instance state, so there is nothing to clear before reuse.
    	return;
    }

    /**
     * Attempts to acquire/create a lock for a given name and info.
     * 
     * @param aLockName The name of the lock to acquire/create.
     * @param aUnlockOnCommit Whether or not to unlock the lock on commit
     * @param aInfo A StringMap of optional info
     * @return an int that specifies the result of the acquireLock operation
     * @exception DatabaseException
     * 
     * @ejb.interface-method
     * @ejb.transaction type="Required"
     * 
     */
    public int acquireLock( final String aLockName, final boolean aUnlockOnCommit, final Map aInfo ) throws Exception
    {
        // Each public method follows the same pattern: call the static worker directly when no
        // SecurityManager is installed, otherwise run it inside doPrivileged so the engine's own
        // permissions apply rather than the caller's.
        if ( System.getSecurityManager() == null ) {
            return _acquireLock_privact(aLockName,aUnlockOnCommit,(StringMap) aInfo);
        }
        // doPrivileged must return an Object, so the int result is boxed through IntegerPool and
        // unboxed afterwards. A checked exception from the worker reaches the caller wrapped in
        // PrivilegedActionException.
        Integer lockStatus = (Integer)AccessController.doPrivileged(new PrivilegedExceptionAction() {
            public Object run() throws Exception {
                return IntegerPool.get(_acquireLock_privact(aLockName, aUnlockOnCommit, (StringMap) aInfo));
            }
        });
        return lockStatus.intValue();
    }
    
    
    protected static int _acquireLock_privact(String aLockName, boolean aUnlockOnCommit, StringMap aInfo) throws DatabaseException {
        // Works on the lock manager of the current thread's database, so the caller's thread must
        // have a ThreadContainer set.
        LockManager lm = ThreadContainer.get().getDatabase().getLockManager();
        return lm.acquireLock(
            aLockName,
            aUnlockOnCommit,
            aInfo);
    }
    
    /**
     * verifies that all locks in the specified set have been acquired.
     *
     * @param keyset set of ITEMKEY strings, representing locks that should have
     * been acquired.
     * 
     * @ejb.interface-method
     * @ejb.transaction type="Required"
     * 
     */
    public void checkRequiredLocks(final Set keyset) throws Exception
    {
        if ( System.getSecurityManager() == null ) {
            _checkRequiredLocks_privact(keyset);
            return;
        }
        AccessController.doPrivileged(new PrivilegedExceptionAction() {
            public Object run() throws Exception {
                _checkRequiredLocks_privact(keyset);
                return null;
            }
        });
    }
    
    protected static void _checkRequiredLocks_privact(Set aKeySet) throws DatabaseException {
        // The cast requires the engine's LockManagerImpl, since checkRequiredLocks is called on
        // that class; any other LockManager raises ClassCastException.
        com.lanritec.belvarex.data.external.access.ILockManager lm = (com.lanritec.belvarex.data.external.access.ILockManager)ThreadContainer.get().getDatabase().getLockManager();
        lm.checkRequiredLocks(aKeySet);
    }

    /**
     * @ejb.interface-method
     * @ejb.transaction type="Required"
     * 
     */
    public int unlockAllForOperator() throws Exception
    {
        if (System.getSecurityManager() == null) {
            return _unlockAllForOperator_privact();
        }
        Integer lockCount = (Integer)AccessController.doPrivileged(new PrivilegedExceptionAction() {
            public Object run() throws Exception {
                return IntegerPool.get(_unlockAllForOperator_privact());
            }
        });
        return lockCount.intValue();
    }
    
    protected static int _unlockAllForOperator_privact() throws DatabaseException
    {
        return ThreadContainer.get().getDatabase().getLockManager().unlockAllForOperator();
    }
    
    /**
     * @ejb.interface-method
     * @ejb.transaction type="Required"
     * 
     */
    public int unlockForRequestor() throws Exception
    {
        if(System.getSecurityManager() == null) {
            return ThreadContainer.get() == null ? 0 : _unlockForRequestor_privact();
        }
        Integer lockCount = (Integer)AccessController.doPrivileged(new PrivilegedExceptionAction() {
            public Object run() throws Exception {
            	// A missing ThreadContainer means 0 locks released, the same as on the direct
            	// path above.
            	if (ThreadContainer.get()==null) {
            		return IntegerPool.get(0);
            	} else {
            		return IntegerPool.get(_unlockForRequestor_privact());
            	}
            }
        });
        return lockCount.intValue();
    }
    
    protected static int _unlockForRequestor_privact() throws DatabaseException
    {
        return ThreadContainer.get().getDatabase().getLockManager().unlockForRequestor();
    }
    
    /**
     * Removes all locks that have a requestor ID of zero.
     * 
     * @ejb.interface-method
     * @ejb.transaction type="Required"
     * 
     */
    public void releaseSystemLocks() throws Exception
    {
        if (System.getSecurityManager() == null) {
            _releaseSystemLocks_privact();
            return;
        }
        AccessController.doPrivileged(new PrivilegedExceptionAction() {
            public Object run() throws Exception {
                _releaseSystemLocks_privact();
                return null;
            }
        });
    }
    
    /**
     * Like checkRequiredLocks, this depends on the engine LockManagerImpl type being behind the
     * database.
     */
    protected static void _releaseSystemLocks_privact() throws DatabaseException {
        ((com.lanritec.belvarex.data.external.access.ILockManager)ThreadContainer.get().getDatabase().getLockManager()).releaseSystemLocks();
    }

    /**
     * Attempts to unlock a lock for a given name.
     * 
     * @param aLockName The name of the lock to unlock.
     * @param aInDifferentRequestor Whether or not to unlock the lock regardless of
     * its requestor
     * @param aRemoveLock removes the lock from the table
     * @return boolean
     * @exception DatabaseException
     * 
     * @ejb.interface-method
     * @ejb.transaction type="Required"
     * 
     */
    
    public boolean unlock(final String aLockName, final boolean aInDifferentRequestor, final boolean aRemoveLock) throws Exception
    {
        if ( System.getSecurityManager() == null ) {
            return _unlock_privact(aLockName,aInDifferentRequestor,aRemoveLock);
        }
        Boolean lockStatus = (Boolean)AccessController.doPrivileged(new PrivilegedExceptionAction() {
            public Object run() throws Exception {
                // Boxed because doPrivileged returns an Object; the value is unboxed again below.
                return new Boolean(_unlock_privact(aLockName, aInDifferentRequestor, aRemoveLock));
            }
        });
        return lockStatus.booleanValue();
    }
    
    protected static boolean _unlock_privact(String aLockName, boolean aInDifferentRequestor, boolean aRemoveLock) throws DatabaseException {
        return ((com.lanritec.belvarex.data.external.access.ILockManager)ThreadContainer.get().getDatabase().getLockManager()).unlock(aLockName,aInDifferentRequestor,aRemoveLock);
    }
    
    /**
     * Determines if a lock exists for a given name and info.
     * 
     * @param aLockName The name of the lock to look up
     * @param aInfo A StringMap of optional info
     * @return true if the lock exists
     * @exception DatabaseException
     * 
     * @ejb.interface-method
     * @ejb.transaction type="Required"
     * 
     */
    public boolean isLocked(final String aLockName, final Map aInfo) throws Exception
    {

        if ( System.getSecurityManager() == null ) {
        	
            return _isLocked_privact(aLockName,(StringMap) aInfo);
            
        }
        Boolean lockStatus = (Boolean)AccessController.doPrivileged(new PrivilegedExceptionAction() {
            public Object run() throws Exception {
                return new Boolean(_isLocked_privact(aLockName, (StringMap) aInfo));
                
            }
        });
        return lockStatus.booleanValue();
    }
    
    protected static boolean _isLocked_privact(String aLockName, StringMap aInfo) throws DatabaseException {
        return ThreadContainer.get().getDatabase().getLockManager().isLocked(aLockName, aInfo);
    }
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }


}
