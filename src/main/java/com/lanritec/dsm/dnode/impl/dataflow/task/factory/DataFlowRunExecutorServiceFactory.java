/*
 * Abstracts creation of the executor services that run data flows; the nested default builds a
 * fixed pool of numThreads threads through PrpcExecutors, passing user id, access group and thread
 * prefix unchanged.
 */
package com.lanritec.dsm.dnode.impl.dataflow.task.factory;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.lanritec.dsm.dnode.impl.prpc.PrpcExecutors;

public interface DataFlowRunExecutorServiceFactory {

  ListeningExecutorService create(String userId, String accessGroup, String threadPreFix, int numThreads);

  class DefaultExecutorFactory implements DataFlowRunExecutorServiceFactory {

    @Override
    public ListeningExecutorService create(String userId, String accessGroup, String threadPreFix, int numThreads) {
      return PrpcExecutors.newFixedThreadPool(userId, accessGroup, threadPreFix, numThreads);
    }
  }
}
