/*
 * Treats a failure as a corrupted-message error when the thrown exception's class name, or failing
 * that its root cause's class name, is in a fixed set. It returns whichever throwable matched, or
 * an empty Optional when neither does.
 */
package com.lanritec.platform.executor.queueprocessor.internal;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

class CorruptedByBlackListDetector implements Function<Throwable,Optional<Throwable>> {

    private static final String VERSION = ModuleVersion.register("$Id $");
    private final Set<String> blackList;
    private static final Set<String> EXCEPTION_BLACK_LIST = ImmutableSet.of("org.apache.kafka.common.errors.RecordTooLargeException");

    public CorruptedByBlackListDetector(Set<String> blackList) {
        this.blackList = ImmutableSet.copyOf(blackList);
        // Rejects an empty set, so every detector has at least one class name to match.
        Preconditions.checkArgument(!this.blackList.isEmpty());
    }

    public CorruptedByBlackListDetector() {
        this(EXCEPTION_BLACK_LIST);
    }

    @Override
    public Optional<Throwable> apply(Throwable throwable) {
        if (isBlacklisted(throwable)) {
            return Optional.of(throwable);
        }
        // Reached only when the top-level throwable misses; causes between the top and the root
        // are not examined.
        final Throwable rootCause = Throwables.getRootCause(throwable);
        return isBlacklisted(rootCause) ? Optional.of(rootCause) : Optional.empty();
    }

    private boolean isBlacklisted(Throwable throwable) {
        // Exact class-name match, so a subclass of a listed exception does not count.
        return blackList.contains(throwable.getClass().getName());
    }
}
