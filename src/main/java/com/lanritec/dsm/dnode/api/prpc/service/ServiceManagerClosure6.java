/*
 * Guava Function that unwraps a service's node classification type; a service without one makes
 * get throw, so inputs must be filtered first, as ServiceManagerClosure7 does.
 */
package com.lanritec.dsm.dnode.api.prpc.service;

import com.google.common.base.Function;

/**
 * The node classification type a service runs on.
 */
final class ServiceManagerClosure6 implements Function<DsmService, String> {

    private final ServiceManager manager;

    ServiceManagerClosure6(ServiceManager manager) {
        this.manager = manager;
    }

    @Override
    public String apply(DsmService service) {
        return service.getNodeClassificationType().get();
    }
}
