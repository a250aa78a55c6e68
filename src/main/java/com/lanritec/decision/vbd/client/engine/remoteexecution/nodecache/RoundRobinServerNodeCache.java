package com.lanritec.decision.vbd.client.engine.remoteexecution.nodecache;

import com.lanritec.decision.vbd.node.VBDTopology;

import java.util.UUID;

/**
 * Server node cache that uses round robin for determining which node to use next
 */
public class RoundRobinServerNodeCache extends ServerNodeCache {

	public RoundRobinServerNodeCache(VBDTopology vbdTopology) {
		super(vbdTopology);
	}

	@Override
	protected UUID selectNode() {
		// The index wraps to 0 once the last slot is handed out; e.g. with 3 nodes the indices go
		// 0, 1, 2, 0.
		int nextIndex = lastIndex.getAndIncrement();
		if (nextIndex == uuids.length - 1) {
			lastIndex.set(0);
		}

		return uuids[nextIndex];
	}

	@Override
	public void onNodeAdded(UUID aUuid) {
	}

	@Override
	public void onNodeRemoved(UUID aUuid) {
	}

}
