/*
 * Attaches one JMX notification listener to each garbage collector bean that can emit
 * notifications, and turns each collection notification into a GCEvent handled on the supplied
 * executor. The constructor keeps the builder's consumer lists, creates the listener, registers it
 * and reports the known collectors and pools to the subscription consumer. Each task records the
 * event in the metrics recorder, passes it to every GC event consumer, then to each trend consumer
 * that has an earlier event inside its window, and finally clears the event factory. Closing
 * removes the listener, shuts down the executor and closes the recorder, in that order.
 */
package com.lanritec.gcs.m3;

import com.lanritec.gcs.m3.metrics.EventsRecorder;
import com.sun.management.GarbageCollectionNotificationInfo;

import java.io.Closeable;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

import javax.management.ListenerNotFoundException;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * JMX aware class which registers a {@link NotificationListener} on the garbage collectors so as to receive
 * {@link GCEvent}s when they happen
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class MemoryManagementMonitor implements Closeable {

    private static final Logger log = LogManager.getLogger(MemoryManagementMonitor.class);

    private final Consumer<SubscriptionEvent> subscriptionConsumer;
    private final List<Consumer<GCEvent>> gcEventConsumers;
    private final List<MemoryTrendConsumer> memoryTrendConsumers;
    private final ExecutorService executorService;
    private final GCEventFactory gcEventFactory;
    private final Map<String, GarbageCollector> collectors = new HashMap<>();
    private final long startTime;
    private final NotificationListener gcListener;
    private final EventsRecorder metrics;

    MemoryManagementMonitor(EventsRecorder metrics, Consumer<SubscriptionEvent> subscriptionConsumer,
                            List<Consumer<GCEvent>> gcEventConsumers, List<MemoryTrendConsumer> memoryTrendConsumers,
                            ExecutorService executorService, GCEventFactory gcEventFactory) {
        this.subscriptionConsumer = subscriptionConsumer;
        // Read-only views over the builder's lists, so tasks can iterate them but cannot add or
        // remove consumers.
        this.gcEventConsumers = Collections.unmodifiableList(gcEventConsumers);
        this.memoryTrendConsumers = Collections.unmodifiableList(memoryTrendConsumers);
        this.executorService = executorService;
        this.gcEventFactory = gcEventFactory;
        // JVM start time in epoch milliseconds, passed to the event factory with every
        // notification.
        this.startTime = ManagementFactory.getRuntimeMXBean().getStartTime();
        this.metrics = metrics;
        // Kept in a field because the same listener instance must be handed to
        // removeNotificationListener when closing.
        this.gcListener = getGCNotificationListener();
        // Without this class the notification data cannot be decoded, so no listener is registered
        // and the subscription consumer is never called.
        if (isManagementExtensionsPresent()) {
            registerGCListeners();
        }
    }

    private NotificationListener getGCNotificationListener() {
        return (notification, handback) -> {
            // we only care if the notification is a GC event
            if (notification.getType().equals(GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION)) {
                // get the information associated with this notification
                var info = GarbageCollectionNotificationInfo.from((CompositeData) notification.getUserData());
                // Once the executor no longer accepts work, the task runs on the notifying thread
                // so events arriving during close are still handled.
                if (executorService.isShutdown() || executorService.isTerminated()) {
                    log.warn("Shutdown in progress. Executing notification task in JVM Service Thread");
                    getRunnableTask(info).run();
                } else {
                    try {
                        executorService.submit(getRunnableTask(info));
                    } catch (RejectedExecutionException rexe) {
                        log.error("Notification of GC event [{}] rejected by Executor Service (full queue?)",
                                gcEventFactory.get(startTime, collectors.get(info.getGcName()), info), rexe);
                        // clear the event instances
                        gcEventFactory.clear();
                    }
                }
            }
        };
    }

    private Runnable getRunnableTask(GarbageCollectionNotificationInfo info) {
        return () -> {
            var gcEvent = gcEventFactory.get(startTime, collectors.get(info.getGcName()), info);
            log.debug("observing event [{}]", gcEvent);
            // consume metrics
            metrics.accept(gcEvent);
            // regular consumers
            for (var ob : gcEventConsumers) {
                // Each consumer is wrapped so that one that throws does not stop the remaining
                // consumers or the final clear.
                consumeWithErrorHandling(() -> ob.accept(gcEvent));
            }
            if (!memoryTrendConsumers.isEmpty()) {
                for (var consumer : memoryTrendConsumers) {
                    // check if there are any previous stored events
                    metrics.getPreviousEvent(gcEvent, consumer.getSlidingWindowInMillis())
                            .ifPresent(prevEvent -> consumeWithErrorHandling(() -> consumer.consume(gcEvent, prevEvent)));
                }
            }
            // clear the event instances
            gcEventFactory.clear();
        };
    }

    private void consumeWithErrorHandling(Runnable task) {
        try {
            task.run();
        } catch (Exception e) {
            log.error("Error consuming event: ", e);
        }
    }

    private void registerGCListeners() {
        List<GarbageCollectorMXBean> gcbeans = ManagementFactory.getGarbageCollectorMXBeans();
        for (GarbageCollectorMXBean gcbean : gcbeans) {
            // Beans that cannot emit notifications are skipped and never enter the collectors map.
            if (!(gcbean instanceof NotificationEmitter)) {
                continue;
            }
            NotificationEmitter emitter = (NotificationEmitter) gcbean;
            // register notification listener
            var collector = new GarbageCollector(gcbean.getName());
            collectors.put(gcbean.getName(), collector);

            log.debug("Registering collector: [{}]", collector);

            emitter.addNotificationListener(gcListener, null, null);
        }
        // return the pools and the collectors on the subscription
        subscriptionConsumer.accept(new SubscriptionEvent(collectors.values(), MemoryPool.getPools()));
    }

    private static boolean isManagementExtensionsPresent() {
        try {
            // Passing false loads the class without initializing it; any exception, such as
            // ClassNotFoundException, is treated as no support.
            Class.forName("com.sun.management.GarbageCollectionNotificationInfo", false,
                          Thread.currentThread().getContextClassLoader());
            return true;
        } catch (Exception e) {
            log.warn("GC notifications not supported by this JVM: " + e);
            return false;
        }
    }

    @Override
    public void close() {
        // The listener is removed first so no new tasks arrive, then queued tasks finish, and only
        // then is the recorder those tasks use closed.
        unregisterGCListeners();
        Utils.shutdownAndAwaitTermination(executorService);
        metrics.close();
    }

    public String getMetricsSnapshot() {
        return metrics.getMetricsSnapshot();
    }

    private void unregisterGCListeners() {
        List<GarbageCollectorMXBean> gcbeans = ManagementFactory.getGarbageCollectorMXBeans();
        for (GarbageCollectorMXBean gcbean : gcbeans) {
            if (!(gcbean instanceof NotificationEmitter)) {
                continue;
            }
            NotificationEmitter emitter = (NotificationEmitter) gcbean;

            // The listener is removed only from beans whose name was registered in the
            // constructor.
            Optional<GarbageCollector> collector = collectors.values().stream()
                    .filter(c -> c.getName().equals(gcbean.getName()))
                    .findFirst();

            if (collector.isPresent()) {
                log.debug("Unregistering collector: {}", collector.get());
                try {
                    emitter.removeNotificationListener(gcListener, null, null);
                } catch (ListenerNotFoundException e) {
                    log.error("listener not found", e);
                }
            }
        }
    }

}
