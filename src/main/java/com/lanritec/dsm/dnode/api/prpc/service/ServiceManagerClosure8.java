/*
 * Same ordering as ServiceManagerClosure5: case-insensitive first, then exact spelling, so only
 * identical strings compare as equal.
 */
package com.lanritec.dsm.dnode.api.prpc.service;

import java.util.Comparator;

/**
 * Orders node classification types by name ignoring case, names that differ only in case by their
 * exact spelling.
 */
final class ServiceManagerClosure8 implements Comparator<String> {

    private final ServiceManager manager;

    ServiceManagerClosure8(ServiceManager manager) {
        this.manager = manager;
    }

    @Override
    public int compare(String first, String second) {
        int order = first.compareToIgnoreCase(second);
        // Example: "abc" comes before "ABD" when case is ignored; "ABC" comes before "abc" on the
        // tie-break.
        return order != 0 ? order : first.compareTo(second);
    }
}
