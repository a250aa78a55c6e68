/*
 * Plain Message, not a DataFlowMessage, carrying a set of task names; it has no run id, message id
 * or JSON support.
 */
package com.lanritec.dsm.dnode.impl.dataflow.message;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;
import com.lanritec.dsm.dnode.impl.prpc.service.message.Message;

import java.util.Collection;

public class NotifyLeaderTaskMessage extends Message {
	private static final long serialVersionUID = 7103488754741086330L;
	private final ImmutableSet<String> tasks;

	public NotifyLeaderTaskMessage(Collection<String> tasks) {
		// ImmutableSet.copyOf drops duplicates, keeps first-seen order and throws on a null
		// collection or null element.
		this.tasks = ImmutableSet.copyOf(tasks);
	}

	public ImmutableSet<String> getTasks() {
		return tasks;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("tasks", tasks).add("senderNodeId", getSenderNodeId())
				.add("timestamp", getTimestamp()).toString();
	}
}
