/*
 * Stands in for cluster deployment on a single, non-HA node, reporting only the local member it
 * was built with. Every cluster view returns an empty set, and broadcasts and shutdown do nothing.
 * Posting a message returns an empty observable, so callers see no peers and get no replies.
 */
package com.lanritec.dsm.dnode.api.prpc.service;

import com.google.common.collect.ImmutableSet;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.io.Serializable;

/**
 * A deployment scenario for a single node, non HA deployment
 */
class SingleNodeDeployment implements ServiceDeployment {

    /**
     * Local member given at construction and returned by getThisNode; protected so that subclasses
     * can read it.
     */
    protected final MemberInfo thisNode;

    SingleNodeDeployment(MemberInfo thisNode) {
        this.thisNode = thisNode;
    }

    @Override
    public ImmutableSet<MemberInfo> getClusterState(PublicAPI tools) {
        return ImmutableSet.of();
    }

    @Override
    public ImmutableSet<MemberInfo> getFunctionalServerNodes() {
        return ImmutableSet.of();
    }

    @Override
    public ImmutableSet<MemberInfo> getServerNodes() {
        return ImmutableSet.of();
    }

    @Override
    public ImmutableSet<MemberInfo> getLastKnownSnapshot() {
        return ImmutableSet.of();
    }

    @Override
    public MemberInfo getThisNode() {
        return thisNode;
    }

    @Override
    public void broadcast(Serializable message, MemberInfo... nodes) {
        // no-op
    }

    @Override
    public void broadcastToAll(Serializable message) {
        //NOOP
    }

    @Override
    public void broadcastToServerNodes(Serializable message) {
        //NOOP
    }

    @Override
    public <T extends Serializable> DataObservable<T> postMessage(CallableMessage<T> message, MemberInfo node) {
        return DataObservables.empty();
    }

    @Override
    public void shutdown() {
        // No op
    }
}
