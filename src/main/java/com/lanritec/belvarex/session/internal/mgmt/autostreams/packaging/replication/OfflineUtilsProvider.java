/*
 * Gives replicated pages the IOfflineUtils they need, returning OfflineUtils.getInstance on every
 * call, and holds no state of its own.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.replication;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.packaging.IOfflineUtils;
import com.lanritec.belvarex.priv.runtime.packaging.IOfflineUtilsProvider;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.OfflineUtils;

public class OfflineUtilsProvider implements IOfflineUtilsProvider {

    private static final String VERSION = ModuleVersion.register("$Id$");
    
    public IOfflineUtils provide() {
        return OfflineUtils.getInstance();
    }

}
