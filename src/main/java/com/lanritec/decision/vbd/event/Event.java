/*
 * An immutable, serializable record of one store event; only its fields and a one-line text form
 * are defined here.
 */
package com.lanritec.decision.vbd.event;

import java.io.Serializable;

/**
 * Something that happened in the VBD store (a collection loaded, aggregated, cleared...), with
 * its sequence number, when, the collection and a message.
 */
public class Event implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long sequenceNumber;
    private final long timeStamp;
    private final String collectionName;
    private final String type;
    private final String message;

    public Event(long sequenceNumber, long timeStamp, String collectionName, String type, String message) {
        this.sequenceNumber = sequenceNumber;
        this.timeStamp = timeStamp;
        this.collectionName = collectionName;
        this.type = type;
        this.message = message;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Leaves out the time stamp. Sequence 7, type "load", collection "C" and message "ok"
        // print as "7 load C: ok".
        return sequenceNumber + " " + type + " " + collectionName + ": " + message;
    }
}
