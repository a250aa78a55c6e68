package com.lanritec.decision.vbd.client.engine.remoteexecution.nodecache;

import com.google.common.base.Joiner;
import com.lanritec.decision.vbd.node.VBDNodeInfo;
import com.lanritec.decision.vbd.node.VBDTopology;
import com.lanritec.decision.vbd.service.VBDServiceNotActiveException;
import com.lanritec.decision.vbd.service.VBDServiceTimeoutException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains a representative cache of the servers available in the cluster by periodically checking the cluster state
 * at a given interval and making any necessary adjustments to internal state, such as adding new or removing dead nodes
 */

public abstract class ServerNodeCache {
	private static final Logger LOGGER = LoggerFactory.getLogger(ServerNodeCache.class);

	// maintain the lock here since the base class handles the locking from the subclasses
	private Lock operationLock = new ReentrantLock();
	// expose to subclasses
	protected VBDTopology vbdTopology;
	// expose to subclasses
	protected UUID[] uuids = new UUID[] {};
	/**
	 * Milliseconds between reloads of the node list.
	 */
	private int reloadInterval = 20 * 1000; // 20 seconds
	private AtomicLong lastReload = new AtomicLong(0);
	/**
	 * Shared position for subclasses; it is reset to 0 on every reload and invalidation so it
	 * never points past a shrunken array.
	 */
	AtomicInteger lastIndex = new AtomicInteger(0);

	ServerNodeCache(VBDTopology vbdTopology) {
		this.vbdTopology = vbdTopology;
	}

	/**
	 * Reload the uuids
	 */
	public void reload() {
		operationLock.lock();
		try {
			// The old list is kept so compare can report which nodes were added or removed.
			UUID[] currentUuids = Arrays.copyOf(uuids, uuids.length);
			List<VBDNodeInfo> nodes = vbdTopology.getFunctionalVBDNodes();

			uuids = new UUID[nodes.size()];
			for (int i = 0; i < nodes.size(); i++) {
				uuids[i] = nodes.get(i).getPrpcMemberUuid();
			}

			// Recording the time here marks the cache as loaded, so reloadCheck skips reloading
			// until the interval has passed.
			lastReload.set(System.currentTimeMillis());
			lastIndex.set(0);

			// Runs under the lock, so subclass callbacks see the new uuids and cannot race with
			// selectNode.
			compare(currentUuids, uuids);
		} finally {
			operationLock.unlock();
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Server node cache reloaded.\nCurrent uuids [{}]. VBD Topology:\n{}", logUuids(uuids),
						vbdTopology.logTopology());
			}
		}
	}

	private String logUuids(UUID[] uuids) {
		Joiner joiner = Joiner.on(", ").skipNulls();
		return joiner.join(uuids);
	}

	/**
	 * Quadratic in the node count, which is fine for cluster-sized lists. Callbacks fire before
	 * the info log is written.
	 */
	private void compare(UUID[] oldUuids, UUID[] newUuids) {
		List<UUID> added = new ArrayList<>();
		List<UUID> removed = new ArrayList<>();
		for (UUID uuid : newUuids) {
			boolean isUnchanged = false;
			for (UUID oldUuid : oldUuids) {
				if (oldUuid.equals(uuid)) {
					isUnchanged = true;
					break;
				}
			}
			if (!isUnchanged) {
				onNodeAdded(uuid);
				added.add(uuid);
			}
		}

		for (UUID uuid : oldUuids) {
			boolean isUnchanged = false;
			for (UUID newUuid : newUuids) {
				if (newUuid.equals(uuid)) {
					isUnchanged = true;
					break;
				}
			}
			if (!isUnchanged) {
				onNodeRemoved(uuid);
				removed.add(uuid);
			}
		}

		if (LOGGER.isInfoEnabled() && (!added.isEmpty() || !removed.isEmpty())) {
			StringBuilder log = new StringBuilder();
			log.append("VBD Topology:\n");
			log.append(vbdTopology.logTopology());
			if (!added.isEmpty()) {
				log.append(String.format("Added: %s\n", added));
			}
			if (!removed.isEmpty()) {
				log.append(String.format("Removed: %s\n", removed));
			}

			LOGGER.info(log.toString());
		}
	}

	/**
	 * Called when a node is added to the cache
	 */
	public abstract void onNodeAdded(UUID uuid);

	/**
	 * Called when a node is removed from the cache
	 */
	public abstract void onNodeRemoved(UUID uuid);

	public int size() {
		return uuids.length;
	}

	/**
	 * A zero timestamp means never loaded or forced, so the elapsed-time check is skipped.
	 */
	private void reloadCheck() {
		if (lastReload.get() == 0L) {
			reload();
		} else if (System.currentTimeMillis() - lastReload.get() > reloadInterval) {
			reload();
		}
	}

	/**
	 * Retrieve the next available node for use, reloading the cache first if it is due
	 * 
	 * @throws VBDServiceNotActiveException
	 *             if the cluster state can't be read or no node is available
	 */
	public UUID getNode() {
		// The same lock as reload and invalidate, so selection always sees a consistent uuids
		// array.
		operationLock.lock();
		try {
			try {
				reloadCheck();
			} catch (VBDServiceNotActiveException | VBDServiceTimeoutException e) {
				// just throw these
				throw e;
			} catch (RuntimeException e) {
				// any other failure is reported as VBDServiceNotActiveException
				throw new VBDServiceNotActiveException("Unable to retrieve cluster state", e);
			}

			if (uuids.length == 0) {
				throw new VBDServiceNotActiveException("No server nodes available");
			}

			// A single node skips the subclass strategy, so selectNode always sees at least two
			// nodes.
			if (uuids.length == 1) {
				return uuids[0];
			}

			return selectNode();
		} finally {
			operationLock.unlock();
		}
	}

	/**
	 * Retrieve a copy of the nodes in the cache
	 */
	public UUID[] getNodes() {
		// Reads outside the lock; it returns whichever array was current at the time.
		return Arrays.copyOf(uuids, uuids.length);
	}

	/**
	 * Implementation specific logic for determining which node to use. This method will always be called within a lock
	 */
	protected abstract UUID selectNode();

	/**
	 * Only clears the timestamp; the reload itself happens on the next getNode call.
	 */
	public void forceReload() {
		lastReload.set(0L);
	}

	/**
	 * Invalidate the given uuid
	 */
	public void invalidate(UUID uuid) {
		operationLock.lock();
		try {
			lastIndex.set(0);
			if (hasUuid(uuid)) {
				// The capacity is one less than the current length; hasUuid has just confirmed the
				// uuid is present.
				List<UUID> newUuids = new ArrayList<>(uuids.length - 1);
				for (UUID existing : uuids) {
					if (!existing.equals(uuid)) {
						newUuids.add(existing);
					}
				}
				uuids = newUuids.toArray(new UUID[] {});
			}
		} finally {
			operationLock.unlock();
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Node {} was invalidated. Remaining: {}, new VBD Topology:\n{}", uuid.toString(),
					logUuids(uuids), vbdTopology.logTopology());
		}
	}

	private boolean hasUuid(UUID uuid) {
		for (UUID existing : uuids) {
			if (existing.equals(uuid)) {
				return true;
			}
		}

		return false;
	}

	public int getReloadInterval() {
		return reloadInterval;
	}

	public void setReloadInterval(int reloadInterval) {
		this.reloadInterval = reloadInterval;
	}

}
