package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * <p>Public enumeration ClusterState for the cluster state.</p>
 *
 * <p>This enum exposes the String representation of the possible cluster states.</p>
 *
 * @see Enum
 */
public enum ClusterState implements Serializable
{
    /**
     * Default cluster state. All nodes participating run the current version
     */
    CLUSTER_STATE_UP("Up"),
    /**
     * Cluster participants run both the current and older versions
     */
    CLUSTER_STATE_UPGRADING("Upgrading"),
    /**
     * Cluster participants run older versions
     */
    CLUSTER_STATE_DOWN("Down");

    /**
     * Registered at class load so the module version string is recorded once per enum, not per
     * constant.
     */
    private static final String VERSION = ModuleVersion.register("$Id: ClusterState.java 186437 2016-04-08 12:10:22Z dev01 $");
    /**
     * internal state
     */
    private final String aState;


    /**
     * Constructor
     *
     * @param aState the state
     */
    ClusterState(String aState)
    {
        // The label is fixed per constant; toString returns it, so callers comparing strings rely
        // on these exact values.
        this.aState = aState;
    }

    /**
     * return value of the state
     */
    @Override
    public String toString()
    {
        // Returns the display label such as "Up", not the constant name; use name() or valueOf
        // with the constant name to round-trip.
        return aState;
    }
}
