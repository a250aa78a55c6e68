/*
 * Serializes presence updates for one operator and tenant across nodes by soft-locking a key in
 * the distributed map "PresenceMap". The map is assigned only in initialize, so initialize must
 * run before any call to lock or unlock.
 */
package com.lanritec.platform.presence.datastore.database;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datagrid.map.DistributedMap;
import com.lanritec.platform.datagrid.map.DistributedMapController;

public class DataGridLockControllerImpl implements DataGridLockController {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(DataGridLockControllerImpl.class);

    private DistributedMapController distributedMapController;
    private DistributedMap<String, String> distributedMap;

    @Inject
    DataGridLockControllerImpl(DistributedMapController mapController) {
        distributedMapController = mapController;
    }

    @Override
    public void initialize() {

        distributedMap = distributedMapController.getOrCreateDistributedMap("PresenceMap", String.class, -1);
        oLog.debug("Initialized presence map for locking");
    }

    @Override
    public void lock(String aOperatorId, String aTenantId) {
        String lockKey = getLockKey(aOperatorId, aTenantId);
        // The key joins both ids and uppercases them; for example, operator "op1" with tenant "t1"
        // locks "OP1T1".
        distributedMap.softLock(lockKey);
    }

    @Override
    public void unlock(String aOperatorId, String aTenantId) {
        String lockKey = getLockKey(aOperatorId, aTenantId);
        // The map unlock is skipped when the key is not currently locked, so an unlock without a
        // matching lock makes no map unlock call.
        if (distributedMap.isLocked(lockKey)) {
            distributedMap.unlock(lockKey);
        }
    }


    private String getLockKey(String aOperatorId, String aTenantId){
        return (aOperatorId + aTenantId).toUpperCase();
    }
}
