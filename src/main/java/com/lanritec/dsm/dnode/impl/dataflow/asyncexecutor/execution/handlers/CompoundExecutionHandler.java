package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.execution.handlers;

import com.google.common.collect.Lists;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.platform.executor.PostExecutionHandler;
import com.lanritec.platform.executor.PreExecutionHandler;

import java.util.Collection;

/**
 * Container class to aggregate any number of pre- and post-execution handlers and run them in batch
 *
 * @param <A> type passed to the pre-execution handlers
 * @param <B> type passed to the post-execution handlers
 */
public class CompoundExecutionHandler<A, B> implements PreExecutionHandler<A>, PostExecutionHandler<B> {

    /**
     * Handlers run in the order they were added. The first exception from a pre-handler stops the
     * rest, and the same holds for post-handlers.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final Collection<PreExecutionHandler<A>> preExecutionHandlers = Lists.newArrayList();
    private final Collection<PostExecutionHandler<B>> postExecutionHandlers = Lists.newArrayList();

    @Override
    public void beforeExecution(A input) throws PRException {
        for (PreExecutionHandler<A> handler : preExecutionHandlers) handler.beforeExecution(input);
    }

    @Override
    public void afterExecution(B output) {
        for (PostExecutionHandler<B> handler : postExecutionHandlers) handler.afterExecution(output);
    }

    public void addPreHandler(PreExecutionHandler<A> preExecutionHandler) {
        preExecutionHandlers.add(preExecutionHandler);
    }

    public void addPostHandler(PostExecutionHandler<B> postExecutionHandler) {
        postExecutionHandlers.add(postExecutionHandler);
    }

    /**
     * Registers one object in both lists, so it sees both the before and the after call.
     */
    public <C extends PreExecutionHandler<A> & PostExecutionHandler<B>> void addHandler(C handler) {
        addPreHandler(handler);
        addPostHandler(handler);
    }
}
