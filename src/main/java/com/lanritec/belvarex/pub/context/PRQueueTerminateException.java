/*
 * Exception type under PRQueueException that adds no state of its own; each constructor passes its
 * optional message and cause straight to the parent.
 */
package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Queue exception thrown by an activity to stop queue processing.
 */

public class PRQueueTerminateException extends PRQueueException {
	@SuppressWarnings("hiding")
	private static final String VERSION = ModuleVersion.register("$Id: PRQueueTerminateException.java 10898 2011-05-19 20:02:45Z JordanBlake $");
    /**
     * This serialVersionUID matches the other exceptions in this package; changing it stops
     * earlier serialized instances from deserializing.
     */
    static final long serialVersionUID = 1605070119251920000L;

    public PRQueueTerminateException() {
        super();
    }

    public PRQueueTerminateException(String aMessage) {
        super(aMessage);
    }

    public PRQueueTerminateException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }

}
