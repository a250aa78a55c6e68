/*
 * Wraps a PRPCTask built from the job class name and its serializable data, and meets the
 * remote-execution Task contract by delegating to it: call, getClassName and getJobData all answer
 * from that one wrapped task.
 */
package com.lanritec.platform.pegasearch.clustermanager.internal;

import com.lanritec.belvarex.cluster.external.PRPCTask;
import com.lanritec.platform.remoteexecution.Task;

import java.io.Serializable;

/**
 * A search job sent to another cluster node. It carries the job class name and data with the
 * sending requestor's tenant and user, and on the remote node runs the job as that user in a
 * batch requestor, so the job finds a thread context.
 */
class SearchTask<P extends Serializable, R extends Serializable> implements Task<P, R> {

    /**
     * Instances are serialized to travel between nodes, so this value must stay fixed for sender
     * and receiver to agree.
     */
    private static final long serialVersionUID = 2864216306874381262L;

    /**
     * Created once in the constructor and final, so a SearchTask always stands for the same job.
     */
    private final PRPCTask<P, R> task;

    SearchTask(String className, P jobData) {
        this.task = new PRPCTask<>(className, jobData);
    }

    @Override
    public R call() throws Exception {
        return task.call();
    }

    @Override
    public String getClassName() {
        return task.getClassName();
    }

    @Override
    public P getJobData() {
        return task.getJobData();
    }
}
