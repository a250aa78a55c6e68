package com.lanritec.platform.diagnostic.eventhandler.module.cluster;

import com.lanritec.belvarex.cluster.external.ClusterInfo;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.diagnostic.event.Event;
import com.lanritec.platform.diagnostic.event.cluster.SerializationEvent;
import com.lanritec.platform.diagnostic.eventhandler.EventHandler;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This handler aggregates all classes reported by serialization events that are not currently whitelisted
 * for deserialization, and logs them once per logging interval.
 */
public class WhitelistSerializationHandler implements EventHandler<Event> {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    // The collected classes are written through this logger every hour.
    private final LogHelper oLog = new LogHelper("DistributedDiagnostics");

    // Backed by a ConcurrentHashMap so that it can be updated concurrently.
    private final Set<String> classSet;
    private final HashSet<String> whitelistedClasses;
    /**
     * Packages and prefixes are matched by substring, not by exact name, see whitelisted.
     */
    private final List<String> whitelistedPackages = Arrays.asList(ClusterInfo.DESERIALIZABLE_PACKAGES);

    private final List<String> whitelistedPrefixes = Arrays.asList(ClusterInfo.DESERIALIZABLE_PREFIXES);

    private final Duration loggingInterval = Duration.ofHours(1L);
    private Duration difference;
    private LocalDateTime start;
    private LocalDateTime now;

    public WhitelistSerializationHandler() {
        ConcurrentHashMap<String, Boolean> tempMap = new ConcurrentHashMap<String, Boolean>();
        whitelistedClasses = new HashSet<String>();
        whitelistedClasses.addAll(Arrays.asList(ClusterInfo.DESERIALIZABLE_CLASSES));
        classSet = Collections.newSetFromMap(tempMap);
        start = LocalDateTime.now();
    }

    // This method has side-effects
    // When it sees a new, non-whitelisted, class, it persists it to a local, concurrent set.
    // It checks the time as well, and at a determined scheduled interval it will log all the output it tracked locally.
    @Override
    public void onMessage(Event event) {
        String clazz = event.getMessage();
        // The message of a SerializationEvent is taken to be the class name; other event types add
        // nothing but can still trigger the hourly log.
        if (event instanceof SerializationEvent && !whitelisted(clazz)) {
            // The set drops duplicates and is never cleared, so each hourly log repeats every
            // class seen since construction.
            classSet.add(clazz);
        }

        // The interval is checked on every event, so logging happens only when an event arrives
        // after the hour has passed, never on a timer.
        now = LocalDateTime.now();
        if (intervalHasPassed(start, now)) {
            oLog.infoForced(generateMessageForLogs());
        }
    }

    boolean whitelisted(String clazz) {
        // A class passes if it is listed exactly or its name contains any whitelisted package or
        // prefix anywhere; with both lists empty only the exact set applies.
        return whitelistedClasses.contains(clazz)
                || whitelistedPackages.stream().map(clazz::contains).reduce((a,b) -> a || b).orElse(false)
                || whitelistedPrefixes.stream().map(clazz::contains).reduce((a,b) -> a || b).orElse(false);
    }

    boolean intervalHasPassed(LocalDateTime st, LocalDateTime now) {
        difference = Duration.between(st, now);
        // Resets start to the current time only when at least one hour has elapsed, e.g. events at
        // 10:00 and 11:05 log at 11:05 and restart the hour there.
        if (difference.compareTo(loggingInterval) >= 0) {
            start = now;
            return true;
        }
        return false;
    }

    String generateMessageForLogs() {
        StringBuilder builder = new StringBuilder();
        builder.append("The following classes need to be added to the whitelist: \n");
        // With no classes collected the list section is empty but the message is still logged.
        builder.append(classSet.stream().reduce((a,b) -> a + "\n" + b).orElse(""));
        builder.append("\nThe above message is helping the Axon dev team generate a whitelist for a critical serialization vulnerability, and will be removed shortly");

        return builder.toString();
    }
}
