/*
 * Wraps a topic name; events are posted to the names of their types. The constants name the
 * cluster topics.
 */
package com.lanritec.platform.diagnostic.event;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Type value for EventBus topic.
 */
public class EventType {

	/** Version identifier */
	private static final String VERSION = ModuleVersion.register("$Id$");

	public static final EventType CLUSTER_TOPOLOGY = new EventType("ClusterTopology");
	public static final EventType CLUSTER_HISTORY = new EventType("ClusterHistory");
	public static final EventType CLUSTER_REMOTE_EXECUTION = new EventType("ClusterRemoteExecution");
	public static final EventType CLUSTER_MIGRATION = new EventType("ClusterMigration");
	public static final EventType CLUSTER_ERROR = new EventType("ClusterError");
	public static final EventType CLUSTER_SERIALIZATION = new EventType("ClusterSerialization");

	/**
	 * Neither equals nor hashCode is overridden, so instances compare by identity, while topic
	 * routing uses only the name string.
	 */
	private final String mName;

	public EventType(String aName) {
		this.mName = aName;
	}

	public String getName() {
		return mName;
	}
	
}
