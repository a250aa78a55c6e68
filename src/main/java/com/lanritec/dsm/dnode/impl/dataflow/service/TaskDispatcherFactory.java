/*
 * Creates a new PulseTaskDispatcher on each call. Each one starts with empty request collections,
 * while every dispatcher shares the injected pulse provider and instance supplier.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service;

import com.google.inject.Inject;
import com.google.inject.Provider;

public interface TaskDispatcherFactory {
    TaskDispatcher create();

    class PulseTaskDispatcherFactory implements TaskDispatcherFactory {

        private final Provider<DataFlowServicePulseOperation> pulse;
        private final ServiceInstanceSupplier instanceSupplier;

        @Inject
        PulseTaskDispatcherFactory(
                Provider<DataFlowServicePulseOperation> pulse,
                ServiceInstanceSupplier instanceSupplier) {
            this.pulse = pulse;
            this.instanceSupplier = instanceSupplier;
        }

        @Override
        public TaskDispatcher create() {
            // A fresh dispatcher per call keeps pending requests of separate users apart.
            return new TaskDispatcher.PulseTaskDispatcher(pulse, instanceSupplier);
        }
    }
}
