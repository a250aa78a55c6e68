/*
 * Declares the contract for locking presence data per operator and tenant, where initialize
 * prepares the lock store.
 */
package com.lanritec.platform.presence.datastore.database;

public interface DataGridLockController {

    String VERSION = "$Id:$";

    void initialize();

    void lock(String aOperatorId, String aTenantId);

    void unlock(String aOperatorId, String aTenantId);
}
