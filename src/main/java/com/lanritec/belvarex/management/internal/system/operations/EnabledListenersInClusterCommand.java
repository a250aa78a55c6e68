/*
 * Adds no behaviour of its own. The constructor hands the operation, job input, job class and
 * executor straight to RunningListenersInClusterCommand, so this type acts exactly like its
 * parent.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.management.internal.system.operations.jobinput.SystemOperationsJobInput;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

public class EnabledListenersInClusterCommand extends RunningListenersInClusterCommand {

    public static final String VERSION = ModuleVersion.register("$Id$");

    public EnabledListenersInClusterCommand(SystemOperation aOperation, SystemOperationsJobInput aJobInput, Class aJobClass, ClusterRemoteExecutor executor) {
        super(aOperation, aJobInput, aJobClass, executor);
    }

}
