/*
 * Declares the two callbacks a listener implements to hear of cluster membership changes, each
 * receiving the joining or leaving ClusterMember.
 */
package com.lanritec.platform.cluster.internal.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.cluster.ClusterMember;

/**
 * Listener notified when members join or leave the cluster.
 *
 */
public interface PRPCMembershipListener
{
    final static String COPYRIGHT = "Copyright (c) 2018  Example Corp.";

    /**
     * Interface fields are implicitly public static final, so this registration runs once when the
     * interface is initialized.
     */
    final static String VERSION = ModuleVersion
            .register("$Id: PRPCMembershipListener $");

    void memberAdded(final ClusterMember aMemberJoining);

    void memberRemoved(final ClusterMember aMemberLeaving);
}
