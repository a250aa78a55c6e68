/*
 * Declares clearing and deleting a run's entries, where each call takes the run id and a
 * ServiceDeployment node instance.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.persistence;

import com.lanritec.dsm.dnode.api.prpc.service.ServiceDeployment;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public interface KeyValueStorePersistence {
    void clearForRun(PublicAPI tools, String runId, ServiceDeployment nodeInstance);

    void deleteForRun(PublicAPI tools, String runId, ServiceDeployment nodeInstance);
}
