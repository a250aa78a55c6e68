/*
 * Wraps another ServiceDeployment and forwards every call unchanged, passing its arguments and
 * returning its results as is. A subclass can override individual methods to change one behaviour
 * while the rest still reach the wrapped deployment.
 */
package com.lanritec.dsm.dnode.api.prpc.service;

import com.google.common.collect.ImmutableSet;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.io.Serializable;

public class DelegatingServiceDeployment implements ServiceDeployment {

    /**
     * Receives every call; it is never replaced after construction.
     */
    private final ServiceDeployment delegate;

    public DelegatingServiceDeployment(final ServiceDeployment delegate) {
        this.delegate = delegate;
    }

    @Override
    public ImmutableSet<MemberInfo> getClusterState(final PublicAPI tools) {
        return delegate.getClusterState(tools);
    }

    @Override
    public ImmutableSet<MemberInfo> getFunctionalServerNodes() {
        return delegate.getFunctionalServerNodes();
    }

    @Override
    public ImmutableSet<MemberInfo> getServerNodes() {
        return delegate.getServerNodes();
    }

    @Override
    public ImmutableSet<MemberInfo> getLastKnownSnapshot() {
        return delegate.getLastKnownSnapshot();
    }

    @Override
    public MemberInfo getThisNode() {
        return delegate.getThisNode();
    }

    /**
     * Forwards the node varargs array as received, without copying or filtering it.
     */
    @Override
    public void broadcast(final Serializable message, final MemberInfo... nodes) {
        delegate.broadcast(message, nodes);
    }

    @Override
    public void broadcastToAll(final Serializable message) {
        delegate.broadcastToAll(message);
    }

    @Override
    public void broadcastToServerNodes(final Serializable message) {
        delegate.broadcastToServerNodes(message);
    }

    @Override
    public <T extends Serializable> DataObservable<T> postMessage(final CallableMessage<T> message, final MemberInfo node) {
        return delegate.postMessage(message, node);
    }

    @Override
    public void shutdown() {
        delegate.shutdown();
    }

}
