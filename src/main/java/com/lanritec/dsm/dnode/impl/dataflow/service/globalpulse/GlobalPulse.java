package com.lanritec.dsm.dnode.impl.dataflow.service.globalpulse;

import com.google.inject.Inject;
import com.lanritec.dsm.dnode.impl.dataflow.service.Pulse;
import com.lanritec.dsm.dnode.impl.dataflow.service.PulseTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.module.GlobalTasks;

import java.util.Map;

/**
 * A pulse that runs the global tasks.
 */
public class GlobalPulse extends Pulse {
    /**
     * The type of the pulse.
     */
    public static final String TYPE = "GlobalPulse";

    /**
     * Construct the pulse.
     *
     * @param tasks the global tasks by name.
     */
    @Inject
    public GlobalPulse(@GlobalTasks Map<String, PulseTask> tasks) {
        // Every task bound under GlobalTasks is registered by its map key, so keys must be unique
        // task names.
        super(TYPE);
        for (Map.Entry<String, PulseTask> entry: tasks.entrySet()) {
            registerTask(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public boolean shouldExecute() {
        return true;
    }
}
