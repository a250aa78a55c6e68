/*
 * Unchecked exception that carries a formatted save-failure message together with the underlying
 * cause passed on by the subscriber.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor;

import com.lanritec.belvarex.priv.ModuleVersion;

class QueueProcessorDataSubscriberException extends RuntimeException {

    private static final String VERSION = ModuleVersion.register("$Id: $");

    QueueProcessorDataSubscriberException(String message, Throwable throwable) {
        super(message, throwable);
    }

}
