/*
 * Result listener that checks each delivered page against a fixed set of wanted names and adds to
 * the caller's builder only the pyPurpose values found in that set. For example, wanted names {a,
 * b} and returned pages a and c give {a}, so a name that was wanted but never returned is simply
 * absent.
 */
package com.lanritec.decision.vbd.prpcconfig.impl;

import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Collects the names asked for that the query finds as VBD data sets.
 */
final class PRPCConfigImplClosure3 implements PRPCConfigImpl.ResultListener {

	private final PRPCConfigImpl config;
	private final ImmutableSet<String> collectionNames;
	private final ImmutableSet.Builder<String> result;

	PRPCConfigImplClosure3(PRPCConfigImpl config, ImmutableSet<String> collectionNames, ImmutableSet.Builder<String> result) {
		this.config = config;
		this.collectionNames = collectionNames;
		this.result = result;
	}

	@Override
	public void addClipboardPage(ClipboardPage dataSetCp) {
		String name = dataSetCp.getString("pyPurpose");
		if (collectionNames.contains(name)) {
			result.add(name);
		}
	}
}
