/*
 * Immutable pair of an originator name and a reason, built only through the two factories. The
 * message constructors in this package unpack it into separate string fields.
 */
package com.lanritec.dsm.dnode.impl.dataflow.message;

import com.google.common.base.MoreObjects;

import org.apache.commons.lang.StringUtils;

/**
 * Describes an event:
 * <i>originator</i> tells you what component does something,
 * <i>reason</i> tells what happened / will happen.
 */
public class EventDescription {
    private final String reason;
    private final String originatorClass;

    private EventDescription(String originator, String reason) {
        this.originatorClass = originator;
        this.reason = reason;
    }

    public static EventDescription of(final String originatorClass, final String reason) {
        return new EventDescription(originatorClass, reason);
    }

    public static EventDescription of(Class<?> originator, String reason) {
        return new EventDescription(getClassName(originator), reason);
    }

    public String getReason() {
        return reason;
    }

    public String getOriginatorClass() {
        return originatorClass;
    }

    private static String getClassName(Class<?> clazz) {
        // Anonymous classes have an empty simple name, so they fall back to the binary name, for
        // example an outer class name followed by $1.
        return StringUtils.isBlank(clazz.getSimpleName()) ? clazz.getName() : clazz.getSimpleName();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("originator", originatorClass)
                .add("reason", reason)
                .toString();
    }
}
