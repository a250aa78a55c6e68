/*
 * Logs a forced message naming the current node and then shuts its engine down through the
 * engine's implementation interface.
 */
package com.lanritec.belvarex.deploy.external.util;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.BelvaRex;
import com.lanritec.belvarex.pub.context.Engine;
import com.lanritec.belvarex.session.external.mgmt.IEngineImpl;

/**
 * Shuts down the node that a stand-alone system management utility (hotfix commit or rollback,
 * the pre-upgrade rule analyzer) started for its own run. Callers use it only when the utility
 * itself started the engine; a node that was already running is left up by them.
 */
public class NodeShutdownUtil
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(NodeShutdownUtil.class);

    /**
     * Logs the node as one started by a system management utility and runs the engine's shutdown
     * for it.
     */
    public void shutdownNodeAndMarkAsSystemManagementUtility()
    {
        // Read once, so the logged node ID and the engine that is shut down come from the same
        // object. The engine must be an IEngineImpl, or the cast below throws ClassCastException.
        Engine engine = BelvaRex.getEngine();
        // Logged before the shutdown call, so the message is written even if shutdownEngine
        // throws.
        oLog.infoForced("Shutting down node " + engine.getNodeUniqueID()
                + ", started by a system management utility");
        ((IEngineImpl) engine).shutdownEngine();
    }
}
