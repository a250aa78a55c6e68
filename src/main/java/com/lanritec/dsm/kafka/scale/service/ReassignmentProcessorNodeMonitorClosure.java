/*
 * Runnable run on each check of a ReassignmentProcessor.NodeMonitor: it asks for a detected node
 * event and, when one exists, stops the monitor with it.
 */
package com.lanritec.dsm.kafka.scale.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One check of a node monitor: the first event its check detects is handed to the monitor, which
 * queues it and stops; no event, or a check that fails, leaves the monitor polling (a task that
 * threw would not be scheduled again).
 */
final class ReassignmentProcessorNodeMonitorClosure implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(ReassignmentProcessorNodeMonitorClosure.class);

    private final ReassignmentProcessor.NodeMonitor monitor;

    ReassignmentProcessorNodeMonitorClosure(ReassignmentProcessor.NodeMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void run() {
        try {
            ReassignmentProcessor.Event event = ReassignmentProcessor.NodeMonitor.access$000(monitor).detectedNodeEvent();
            // A null result means nothing was detected yet, and the monitor keeps polling.
            if (event != null) {
                monitor.stop(event);
            }
        } catch (RuntimeException e) {
            // Only RuntimeException is caught; an Error still leaves run.
            logger.warn("Partition reassignment check failed, checking again", e);
        }
    }
}
