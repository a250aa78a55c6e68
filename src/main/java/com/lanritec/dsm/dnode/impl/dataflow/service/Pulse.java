/*
 * Named group of tasks: a subclass supplies its type string, registers tasks by name and decides
 * through shouldExecute whether to run them.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

public abstract class Pulse {
    private final String pulseType;
    private final Map<String, PulseTask> tasks;

    protected Pulse(String pulseType) {
        this.pulseType = pulseType;
        this.tasks = new HashMap<>();
    }

    public abstract boolean shouldExecute();

    public Map<String, PulseTask> getTasks() {
        // Returns an immutable snapshot, so later registrations are not reflected in it.
        return ImmutableMap.copyOf(this.tasks);
    }

    /**
     * Registering an existing name replaces the earlier task.
     */
    protected void registerTask(String name, PulseTask task) {
        this.tasks.put(name, task);
    }

    public final String getPulseType() {
        return this.pulseType;
    }
}
