/*
 * Maps the dispatcher's change type onto the indexer's own enum, using UNKNOWN for null and for
 * any value without a match.
 */
package com.lanritec.platform.indexer.engine.dispatcher;

import com.lanritec.belvarex.search.external.dispatcher.ChangeDescription.DispatchedChangeType;

/**
 * The kind of change an index request carries for an instance. Its name is what an index request
 * keeps in its queue item (.pzChangeType).
 */
public enum ChangeType {

    INSERT,
    UPDATE,
    DELETE,
    UNKNOWN;

    /**
     * The change type of a change as the dispatcher received it; a null type is UNKNOWN.
     */
    public static ChangeType fromDispatchedChangeType(DispatchedChangeType aDispatchedChangeType) {
        // Null is checked first because switching on a null enum throws NullPointerException.
        if (aDispatchedChangeType == null) {
            return UNKNOWN;
        }
        switch (aDispatchedChangeType) {
            case INSERT:
                return INSERT;
            case UPDATE:
                return UPDATE;
            case DELETE:
                return DELETE;
            // Any dispatched constant not listed above becomes UNKNOWN rather than failing.
            default:
                return UNKNOWN;
        }
    }
}
