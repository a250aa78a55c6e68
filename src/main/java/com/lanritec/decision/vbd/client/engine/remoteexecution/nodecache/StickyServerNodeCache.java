package com.lanritec.decision.vbd.client.engine.remoteexecution.nodecache;

import com.lanritec.decision.vbd.node.VBDTopology;

import java.security.SecureRandom;
import java.util.Random;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server node cache that will attempt to stick to a node for as long as it is available
 */
public class StickyServerNodeCache extends ServerNodeCache {
	private static final Logger LOGGER = LoggerFactory.getLogger(StickyServerNodeCache.class);
	private Random random = new SecureRandom();

	private int selectedNode = -1;

	public StickyServerNodeCache(VBDTopology vbdTopology) {
		super(vbdTopology);
	}

	@Override
	protected UUID selectNode() {
		// invalidation may shrink the node list without resetting the selection
		if (selectedNode == -1 || selectedNode >= uuids.length) {
			// A random start spreads clients across nodes. The same node is then reused until it
			// is removed or the list changes.
			selectedNode = random.nextInt(uuids.length);
			LOGGER.trace("Selected node [{},{}] from cache", selectedNode, uuids[selectedNode]);

		}

		return uuids[selectedNode];
	}

	/**
	 * Any change to the membership drops the sticky choice, so the next call picks again.
	 */
	@Override
	public void onNodeAdded(UUID uuid) {
		selectedNode = -1;
	}

	@Override
	public void onNodeRemoved(UUID uuid) {
		selectedNode = -1;
	}

}
