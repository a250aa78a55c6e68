/*
 * Lazily resolves the class loader from the current session's node container and keeps it in an
 * instance field, so each subclass looks it up at most once after a non-null result.
 */
package com.lanritec.belvarex.management.internal.observability.metaspace;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;

public abstract class AbstractClassStatsMBean {
    private static final String VERSION = ModuleVersion.register("$Id$");
    private  PRClassLoader prClassLoader;

    public PRClassLoader getPRClassLoader() {
        if (prClassLoader != null){
            return prClassLoader;
        }
        // Runs only while the field is still null; both casts throw ClassCastException if the
        // session returns other types.
        IPRNode oNode = (IPRNode)PREngineProvider.getSession().getNodeContainer();
        prClassLoader = (PRClassLoader) oNode.getClassLoader();
        return prClassLoader;
    }
}
