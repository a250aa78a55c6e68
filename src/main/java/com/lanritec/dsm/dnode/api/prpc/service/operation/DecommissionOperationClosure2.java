/*
 * Emitter that takes one decommission path for a single member, waits on it with await, and only
 * then completes the subscriber; it never emits elements. Any failure from the awaited step is
 * thrown out of emit, which declares Throwable, so onCompleted is skipped in that case.
 */
package com.lanritec.dsm.dnode.api.prpc.service.operation;

import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.dsm.dnode.api.prpc.service.MemberInfo;
import com.lanritec.dsm.dnode.api.stream.DataEmitter;
import com.lanritec.dsm.dnode.api.stream.DataSubscriber;

/**
 * Decommissions the member when subscribed: this node through the service itself, any other node
 * as an unreachable one; completes once that is done.
 */
final class DecommissionOperationClosure2 implements DataEmitter<Void> {

    private final DecommissionOperation operation;
    private final MemberInfo member;

    DecommissionOperationClosure2(DecommissionOperation operation, MemberInfo member) {
        this.operation = operation;
        this.member = member;
    }

    @Override
    public void emit(PublicAPI tools, DataSubscriber<Void> subscriber) throws Throwable {
        DecommissionOperation.access$000().info("Decommissioning node [{}] of service [{}]", member.getPrpcId(), operation.service);
        if (operation.isLocal(member)) {
            operation.decommissionLocal().await(tools);
        } else {
            operation.decommissionUnreachable(member).await(tools);
        }
        // Reached only when the awaited step returns normally; no onNext is sent, because the
        // stream carries Void.
        subscriber.onCompleted(tools);
    }
}
