/*
 * Contract for running a Job class on the cluster with serializable input, returning its
 * serializable result.
 */
package com.lanritec.decision.vbd.client.engine.remoteexecution;

import com.lanritec.belvarex.pub.session.Job;

import java.io.Serializable;

public interface ClientClusterExecutor {

	<P extends Serializable, R extends  Serializable> R execute(Class<? extends Job<P,R>> jobClass, P jobData);
}
