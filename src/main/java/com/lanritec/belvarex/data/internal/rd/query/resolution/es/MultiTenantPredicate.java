/*
 * Reports whether the requestor's node for a thread runs in a multi-tenant environment.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.pub.context.PRNode;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.function.Predicate;

/**
 * Predicate to check if Pega is running in a multi tenant environment.
 */
@SuppressWarnings({"PMD.CommentRequired", "java:S1448"})
class MultiTenantPredicate implements Predicate<PRThread> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public boolean test(PRThread input) {
        PRNode node = input.getRequestor().getNode();
        // A node that is not a PegaNode, including null, counts as not multi-tenant.
        return (node instanceof PegaNode) && ((PegaNode) node).isMultiTenantEnvironment();
    }
}
