/*
 * Runs the data flow service tasks on a pulse, but only while data flow service instances exist.
 * Guice injects the tasks map and each entry is registered under its key when the pulse is built.
 * On each check, shouldExecute asks the instance supplier for the current instances and lets
 * ServiceUtils decide whether any of them is a data flow service instance.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.servicepulse;

import com.google.inject.Inject;
import com.lanritec.dsm.dnode.impl.dataflow.service.Pulse;
import com.lanritec.dsm.dnode.impl.dataflow.service.PulseTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.ServiceInstanceSupplier;
import com.lanritec.dsm.dnode.impl.dataflow.service.ServiceUtils;
import com.lanritec.dsm.dnode.impl.dataflow.service.module.ServiceTasks;

import java.util.Map;

/**
 * Pulse that runs the registered service tasks, as long as there are data flow service instances.
 */
public class ServicePulse extends Pulse {

    public static final String TYPE = "ServicePulse";

    private final ServiceInstanceSupplier instanceSupplier;

    @Inject
    public ServicePulse(ServiceInstanceSupplier instanceSupplier, @ServiceTasks Map<String, PulseTask> tasks) {
        super(TYPE);
        this.instanceSupplier = instanceSupplier;
        // Each map key becomes the task's registered name, and the map is read only here in the
        // constructor.
        for (Map.Entry<String, PulseTask> entry : tasks.entrySet()) {
            registerTask(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public boolean shouldExecute() {
        // The instance list is fetched fresh on each call, so the answer follows instances as they
        // come and go.
        return ServiceUtils.hasDataFlowServiceInstances(instanceSupplier.getAll());
    }
}
