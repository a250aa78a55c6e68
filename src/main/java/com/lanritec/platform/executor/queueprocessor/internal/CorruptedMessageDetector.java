/*
 * Static factory that builds a detector with the default exception-name set and exposes it only as
 * a Function from throwable to optional match.
 */
package com.lanritec.platform.executor.queueprocessor.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Optional;
import java.util.function.Function;

final class CorruptedMessageDetector {
    private static final String VERSION = ModuleVersion.register("$Id $");

    private CorruptedMessageDetector() {
    }

    public static Function<Throwable, Optional<Throwable>> create() {
        return new CorruptedByBlackListDetector();
    }
}
