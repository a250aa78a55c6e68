/*
 * Run message reporting one lifecycle Event of a named processing thread, optionally with the
 * partitions involved and a JobStatus for them. Several constructors accept partitions as
 * Partition objects, PartitioningFeature partitions or strings. All of them funnel into the String
 * varargs constructor, which stores a null or empty input as null and any other input as an
 * ImmutableList. Null partitions and status are then left out of JSON and toString. The type label
 * is built from the event's friendly name.
 */
package com.lanritec.dsm.dnode.impl.dataflow.message;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.jsoniter.annotation.JsonProperty;
import com.lanritec.dsm.dnode.api.dataset.operation.features.PartitioningFeature;
import com.lanritec.dsm.dnode.api.metrics.JobStatus;
import com.lanritec.dsm.dnode.impl.dataflow.model.Partition;

import java.io.IOException;
import java.util.List;
import java.util.stream.Stream;

/**
 * Message about events in the lifecycle of a processing thread of a run.
 */
public class ProcessingThreadLifecycleMessage extends DataFlowRunMessage {
	private static final long serialVersionUID = 7586206568145427683L;
	public static final String TYPE_PREFIX = "Thread ";
	private final String runId;
	private final String threadName;
	private final Event event;
	private final JobStatus partitionStatus;

	/**
	 * Read back through ImmutableListDeserializer so the field gets an ImmutableList rather than a
	 * plain list.
	 */
	@JsonProperty("partitions")
	@JsonDeserialize(using = ImmutableListDeserializer.class)
	private final ImmutableList<String> partitions;

	@JsonCreator // Constructor for Jackson deserialization ONLY
	private ProcessingThreadLifecycleMessage() {
		// Goes through the three-argument constructor, so every field ends up null.
		this(null, null, null);
	}

	public ProcessingThreadLifecycleMessage(String runId, String threadName, Event event) {
		// The cast picks the String varargs constructor; a bare null would match the Partition and
		// String overloads alike.
		this(runId, threadName, event, null, (String[]) null);
	}

	public ProcessingThreadLifecycleMessage(String runId, String threadName, Event event, Partition... partitions) {
		this(runId, threadName, event, null, partitions);
	}

	public ProcessingThreadLifecycleMessage(String runId, String threadName, Event event,
			JobStatus partitionStatus, Partition... partitions) {

		// Each Partition becomes its getValuesOrEmptyPlaceholder string; a null or empty array
		// passes null on.
		this(runId, threadName, event, partitionStatus, partitions != null && partitions.length != 0
				? Stream.of(partitions).map(Partition::getValuesOrEmptyPlaceholder).toArray(String[]::new) : null);
	}

	public ProcessingThreadLifecycleMessage(String runId, String threadName, Event event,
			JobStatus partitionStatus, String... partitions) {

		this.runId = runId;
		this.threadName = threadName;
		this.event = event;
		this.partitionStatus = partitionStatus;
		// Null and empty inputs both become null, so an empty partition list never appears in the
		// output.
		this.partitions = partitions != null && partitions.length != 0 ? ImmutableList.copyOf(partitions) : null;
	}

	public ProcessingThreadLifecycleMessage(String runId, String threadName, Event event,
			PartitioningFeature.Partition... partitions) {
		// PartitioningFeature partitions are turned into strings with asString; no status is
		// recorded.
		this(runId, threadName, event, null,
				partitions != null && partitions.length != 0
						? Stream.of(partitions).map(PartitioningFeature.Partition::asString).toArray(String[]::new)
						: null);
	}

	@Override
	public String getRunId() {
		return runId;
	}

	public Event getEvent() {
		return event;
	}

	public String getThreadName() {
		return threadName;
	}

	public JobStatus getPartitionStatus() {
		return partitionStatus;
	}

	public List<String> getPartitions() {
		return partitions;
	}

	@Override
	public String getMessageType() {
		// For example, PICKED_UP_PARTITIONS gives Thread picked up partitions; a null event throws
		// NullPointerException here.
		return TYPE_PREFIX + event.friendlyName();
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("runId", runId).add("threadName", threadName)
				.add("senderNodeId", getSenderNodeId())
				.add("timestamp", getTimestamp())
				.add("event", event)
				.add("partitions", partitions)
				.add("partition status", partitionStatus)
				.omitNullValues()
				.toString();
	}

	/**
	 * Each constant carries the lowercase phrase that getMessageType appends to the prefix.
	 */
	public enum Event {
		CREATED("created"), PICKED_UP_PARTITIONS("picked up partitions"), STARTED_PROCESSING(
				"started processing"), STOPPED_PROCESSING("stopped processing"), RECYCLED("recycled");

		private final String friendlyName;

		Event(String friendlyName) {
			this.friendlyName = friendlyName;
		}

		public String friendlyName() {
			return friendlyName;
		}
	}
	
    public static class ImmutableListDeserializer extends JsonDeserializer<ImmutableList<String>> {
        @Override
        public ImmutableList<String> deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // Reads the current JSON value as a list of strings through the closure object built
            // from this deserializer, then copies it; ImmutableList.copyOf rejects null elements.
            final List<String> value = p.readValueAs(new ProcessingThreadLifecycleMessageImmutableListDeserializerClosure(this));
            return ImmutableList.copyOf(value);
        }
    }
}
