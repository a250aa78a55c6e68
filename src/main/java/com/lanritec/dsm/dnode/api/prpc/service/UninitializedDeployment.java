/*
 * Both the live cluster state and the last snapshot are the same one-element set holding thisNode,
 * which comes from SingleNodeDeployment.
 */
package com.lanritec.dsm.dnode.api.prpc.service;

import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * The deployment of a service that could not be initialized on this node: it reaches no other node, and the only
 * member it reports is this node, carrying the state and error of the failed initialization.
 */
class UninitializedDeployment extends SingleNodeDeployment {

    UninitializedDeployment(MemberInfo thisNode) {
        super(thisNode);
    }

    @Override
    public ImmutableSet<MemberInfo> getClusterState(PublicAPI tools) {
        // tools is not used, and no other node is asked.
        return ImmutableSet.of(thisNode);
    }

    @Override
    public ImmutableSet<MemberInfo> getLastKnownSnapshot() {
        return ImmutableSet.of(thisNode);
    }
}
