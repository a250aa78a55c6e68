/*
 * Plain Message pairing an instance string with an immutable set of task names; unlike the run
 * messages it has no run id or JSON methods.
 */
package com.lanritec.dsm.dnode.impl.dataflow.message;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;
import com.lanritec.dsm.dnode.impl.prpc.service.message.Message;

import java.util.Collection;

public class NotifyServiceTaskMessage extends Message {
    private static final long serialVersionUID = 4339846418966837061L;
    private final String instance;
    private final ImmutableSet<String> tasks;

    public NotifyServiceTaskMessage(String instance, Collection<String> tasks) {
        this.instance = instance;
        // The copy removes duplicate names and fixes iteration order at first occurrence; a null
        // collection or element throws NullPointerException, while a null instance is accepted.
        this.tasks = ImmutableSet.copyOf(tasks);
    }

    public String getInstance() {
        return instance;
    }

    public ImmutableSet<String> getTasks() {
        return tasks;
    }


    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("instance", instance)
                .add("tasks", tasks)
                .add("senderNodeId", getSenderNodeId())
                .add("timestamp", getTimestamp())
                .toString();
    }

}
