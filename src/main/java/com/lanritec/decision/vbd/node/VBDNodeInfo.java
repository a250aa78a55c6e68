/*
 * Immutable description of one node, assembled through the fluent Builder: each with-method sets
 * one field, and build copies the current values. A field left unset stays null, because neither
 * class checks its input.
 */
package com.lanritec.decision.vbd.node;

import java.util.UUID;

/**
 * A VBD node of the cluster: its address, its PRPC node id and the UUID of its cluster member.
 */
public final class VBDNodeInfo {

	private final String address;
	private final String prpcNodeId;
	private final UUID prpcMemberUuid;

	/**
	 * Reads the builder's fields once, so changing or reusing the builder afterwards does not
	 * affect this instance.
	 */
	private VBDNodeInfo(Builder builder) {
		this.address = builder.address;
		this.prpcNodeId = builder.prpcNodeId;
		this.prpcMemberUuid = builder.prpcMemberUuid;
	}

	/**
	 * @return the node's address
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * @return the UUID of the node's cluster member
	 */
	public UUID getPrpcMemberUuid() {
		return prpcMemberUuid;
	}

	@Override
	public String toString() {
		return "VBDNodeInfo[address=" + address + ", prpcNodeId=" + prpcNodeId + ", prpcMemberUuid=" + prpcMemberUuid + "]";
	}

	/**
	 * Builds {@link VBDNodeInfo} instances.
	 */
	public static final class Builder {
		private String address;
		private String prpcNodeId;
		private UUID prpcMemberUuid;

		public Builder withAddress(String address) {
			this.address = address;
			return this;
		}

		public Builder withPrpcNodeId(String prpcNodeId) {
			this.prpcNodeId = prpcNodeId;
			return this;
		}

		public Builder withPrpcMemberUuid(UUID prpcMemberUuid) {
			this.prpcMemberUuid = prpcMemberUuid;
			return this;
		}

		public VBDNodeInfo build() {
			return new VBDNodeInfo(this);
		}
	}
}
