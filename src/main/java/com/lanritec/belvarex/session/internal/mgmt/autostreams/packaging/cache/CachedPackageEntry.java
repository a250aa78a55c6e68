/*
 * Built once per common package and fixed at construction apart from the pending-update flag. That
 * flag is volatile, so a change made by one thread is seen by the other threads reading the shared
 * entry.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.cache;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.priv.runtime.packaging.ICachedDataPageInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The common offline package that a full sync built once and that later full syncs of the node
 * reuse: the package page, the case type list it was built for, the data pages each user still
 * packages privately, and the flows it already holds (their keys feed the flow cache, so those
 * flows are not packaged again).
 */
public class CachedPackageEntry {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final ClipboardPage commonOfflinePackage;
	private final String caseTypeListStr;
	private final Set<ICachedDataPageInfo> privateDataPageSet;
	private final Map<String, String> flowCache;
	private volatile boolean pendingUpdate;

	public CachedPackageEntry(ClipboardPage commonOfflinePackage, String caseTypeListStr, Set<ICachedDataPageInfo> privateDataPageSet,
			Map<String, String> flowCache) {
		this.commonOfflinePackage = commonOfflinePackage;
		this.caseTypeListStr = caseTypeListStr;
		// The set and map are copied, so later changes to the caller's collections do not reach
		// the entry. A null argument becomes an empty collection that cannot be modified.
		this.privateDataPageSet = privateDataPageSet == null ? Collections.<ICachedDataPageInfo>emptySet() : new HashSet<>(privateDataPageSet);
		this.flowCache = flowCache == null ? Collections.<String, String>emptyMap() : new HashMap<>(flowCache);
	}

	public ClipboardPage getCommonOfflinePackage() {
		return commonOfflinePackage;
	}

	public String getCaseTypeListStr() {
		return caseTypeListStr;
	}

	public Set<ICachedDataPageInfo> getPrivateDataPageSet() {
		// Returns the entry's own set, not a copy, so a change made through it is seen by every
		// reader of the entry.
		return privateDataPageSet;
	}

	public Map<String, String> getFlowCache() {
		// Same as the data page set: the live map is returned, shared with every reader of the
		// entry.
		return flowCache;
	}

	/**
	 * True while a newer common package is being built to replace this one; until then the
	 * entry must not be used.
	 */
	public boolean isPendingUpdate() {
		return pendingUpdate;
	}

	public void setPendingUpdate(boolean pendingUpdate) {
		this.pendingUpdate = pendingUpdate;
	}
}
