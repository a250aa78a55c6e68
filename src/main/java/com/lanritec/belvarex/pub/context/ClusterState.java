/*
 * Enumerates three cluster states, each holding a display label that toString returns in place of
 * the constant name.
 */
package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * Enum for representing State of the cluster.
 */
public enum ClusterState implements Serializable {
	CLUSTER_STATE_UP("Up"),
	CLUSTER_STATE_UPGRADING("Upgrading"),
	CLUSTER_STATE_DOWN("Down");
	
	public static final String COPYRIGHT = "Copyright (c) 2014  Pegasystems Inc.";

    public static final String VERSION = ModuleVersion.register(
            "$Id: ClusterState.java 0 2019-10-10 14:59:53Z - $"); //$NON-NLS-1$
	
	private final String aState;
	
	private ClusterState(String aAState) {
		aState = aAState;
	}
	
	@Override
	public String toString() {
        // Example: CLUSTER_STATE_UPGRADING prints as "Upgrading", while Enum.valueOf still needs
        // the constant name.
        return this.aState;
    }
}
