/*
 * Gives code in this package a MemberInfo builder; it holds no state or logic of its own.
 */
package com.lanritec.dsm.dnode.api;

import com.lanritec.dsm.dnode.api.prpc.service.MemberInfo;

/**
 * Members of the decision data store's cluster as the deployment reports them.
 */
final class DdsMemberInfo {

    private DdsMemberInfo() {
    }

    static MemberInfo.Builder newBuilder() {
        return MemberInfo.newBuilder();
    }
}
