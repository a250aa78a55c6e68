package com.lanritec.dsm.dnode.impl.dataflow.listener;

import com.lanritec.dsm.dnode.impl.dataflow.message.RunStatusTransitionMessage;

/**
 * A more specialized listener allowing to react on a particular transition event
 * appeared during run lifecycle.
 */
public interface RunStatusTransitionListener extends Listener<RunStatusTransitionMessage> {}
