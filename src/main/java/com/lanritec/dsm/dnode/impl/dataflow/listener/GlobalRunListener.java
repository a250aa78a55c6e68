package com.lanritec.dsm.dnode.impl.dataflow.listener;

import com.lanritec.dsm.dnode.impl.dataflow.message.DataFlowMessage;

/**
 * A listener for Run (and Partition) messages, to be consumed always, no matter whether we're
 * actually processing a particular run
 */
public interface GlobalRunListener extends Listener<DataFlowMessage> {}
