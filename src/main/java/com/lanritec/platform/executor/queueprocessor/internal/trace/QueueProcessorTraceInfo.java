/*
 * Carries one trace request as a serializable value stored in the trace distributed map. The
 * requesting side's requestor, node and queue item key are fixed at construction. The target
 * requestor and target node stay null until a node processing the item claims the request and
 * fills them in. Pollers treat a non-blank target node ID as the sign that the request was
 * answered.
 */
package com.lanritec.platform.executor.queueprocessor.internal.trace;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executor.queueprocessor.IQueueProcessorTraceInfo;

import java.io.Serializable;
import java.util.Objects;

/**
 * POJO class which holds all the necessary information.
 * This is used in pollForupdate to wait for tracer details
 *
 */
public class QueueProcessorTraceInfo implements Serializable, IQueueProcessorTraceInfo {
	
	private static final String VERSION = ModuleVersion.register("$Id:$");
	
	/**
	 * Changing this value makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String targetRequestor;
	
	private String targetNodeID;
	
	private final String sourceRequestor;
	
	private final String traceKey;
	
	private final String sourceNodeID;

	/**
	 * Parameters arrive as requestor, node ID, key, which is not the order the fields are assigned
	 * in.
	 */
	public QueueProcessorTraceInfo(String requestorID, String pegaNodeId, String key) {
		sourceNodeID = pegaNodeId;	
		sourceRequestor = requestorID;
		traceKey = key;
	}
	
	@Override
	public String getTargetRequestor() {
		return targetRequestor;
	}
	
	@Override
	public void setTargetRequestor(String targetRequestor) {
		this.targetRequestor = targetRequestor;
	}

	@Override
	public String toString() {
		return "QueueProcessorTraceInfo [targetRequestor=" + targetRequestor + ", targetNodeID=" + targetNodeID
				+ ", sourceRequestor=" + sourceRequestor + ", sourceNodeID=" + sourceNodeID + ", traceKey=" + traceKey
				+ "]";
	}

	@Override
	public String getTargetNodeID() {
		return targetNodeID;
	}

	@Override
	public void setTargetNodeID(String targetNodeID) {
		this.targetNodeID = targetNodeID;
	}

	@Override
	public String getSourceRequestor() {
		return sourceRequestor;
	}


	@Override
	public String getSourceNodeID() {
		return sourceNodeID;
	}

	@Override
	public String getTraceKey() {
		return traceKey;
	}

	/**
	 * Compares all five fields, including the mutable target ones, so an instance stops equaling
	 * an unanswered copy once its target is set.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		QueueProcessorTraceInfo that = (QueueProcessorTraceInfo) o;
		return Objects.equals(targetRequestor, that.targetRequestor) &&
				Objects.equals(targetNodeID, that.targetNodeID) &&
				Objects.equals(sourceRequestor, that.sourceRequestor) &&
				Objects.equals(traceKey, that.traceKey) &&
				Objects.equals(sourceNodeID, that.sourceNodeID);
	}

	@Override
	public int hashCode() {
		// The hash also covers the target fields, so it changes when they are set. An instance
		// kept in a hash-based collection across that change can no longer be found there.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((sourceNodeID == null) ? 0 : sourceNodeID.hashCode());
		result = prime * result + ((sourceRequestor == null) ? 0 : sourceRequestor.hashCode());
		result = prime * result + ((targetNodeID == null) ? 0 : targetNodeID.hashCode());
		result = prime * result + ((targetRequestor == null) ? 0 : targetRequestor.hashCode());
		result = prime * result + ((traceKey == null) ? 0 : traceKey.hashCode());
		return result;
	}
}
