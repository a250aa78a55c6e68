/*
 * Computes, on a chosen cluster node, the smaller of the agent thread pool size and the
 * services/maxrequestorchildren setting. The static method submits this class as a distributed job
 * to that node and blocks for the answer, while execute is the part that runs on the node.
 */
package com.lanritec.decision.dsm.util;

import com.google.common.util.concurrent.ListenableFuture;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRCluster;
import com.lanritec.belvarex.pub.session.Job;

public class TopologyUtils implements Job<String, Integer>
{

  public static final String COPYRIGHT = "Copyright (c) 2014  Pegasystems Inc."; 
  public static final String VERSION = ModuleVersion.register("$Id: TopologyUtils.java 0 2019-10-10 14:59:40Z - $" );
  private static final LogHelper oLog = new LogHelper(TopologyUtils.class);
  private static final String MAXREQUESTORCHILDREN = "services/maxrequestorchildren";

  public static int getNodeLevelMinOfMaxRequestorChildrenVsThreadPoolSize(String nodeID)
  {
	  // runs this job on the given node and waits for its result; -1 on any failure
	  try
	  {
		PRCluster cluster =  PREngineProvider.getCluster().getInstance();
		
	    // No job data is sent, because execute never reads its argument.
	    ListenableFuture<Integer> feature = cluster.getDistributedExecutor().executeOnNode(TopologyUtils.class, null, cluster.getClusterId(nodeID));
	    return feature.get();
	  }
	  catch(Throwable e) {
	    // Any Throwable during cluster lookup, submission or waiting yields -1 instead of a size.
	    return -1;
	  }
  }
  
  public Integer execute(String aJobData)
  {
	  int threadpoolsize = PREngineProvider.getSession().static_Agent().getThreadPoolSize();
	  // When the setting is absent, 10 is used: a pool of 5 then gives min(5, 10) = 5, and a pool
	  // of 20 gives 10.
	  int maxrequestorchildren = PREngineProvider.getExec().getSettings().getAsInt(MAXREQUESTORCHILDREN, 10);
	  if(oLog.isDebugEnabled()) { 
		  oLog.debug("Agent threadpoolsize : " + threadpoolsize + " & maxrequestorchildren: " + maxrequestorchildren);
	  }
	  return new Integer(Math.min(threadpoolsize, maxrequestorchildren));
  }
  

}
