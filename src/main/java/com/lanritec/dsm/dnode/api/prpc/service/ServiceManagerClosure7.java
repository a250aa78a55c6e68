/*
 * Guava Predicate that rejects nulls and services without a node classification type, leaving
 * exactly the services on which getNodeClassificationType().get() succeeds.
 */
package com.lanritec.dsm.dnode.api.prpc.service;

import com.google.common.base.Predicate;

/**
 * Keeps the services that run on nodes of a classification type.
 */
final class ServiceManagerClosure7 implements Predicate<DsmService> {

    private final ServiceManager manager;

    ServiceManagerClosure7(ServiceManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean apply(DsmService service) {
        return service != null && service.getNodeClassificationType().isPresent();
    }
}
