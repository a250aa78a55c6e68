/*
 * Result listener that adds the pyPurpose of each delivered page to a builder the caller owns.
 * Guava's ImmutableSet builder drops repeats, so a name returned twice appears once, in the
 * position where it first arrived.
 */
package com.lanritec.decision.vbd.prpcconfig.impl;

import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Collects the name (purpose) of every VBD data set found, in the order the query returns them.
 */
final class PRPCConfigImplClosure2 implements PRPCConfigImpl.ResultListener {

	private final PRPCConfigImpl config;
	private final ImmutableSet.Builder<String> dataSetNames;

	PRPCConfigImplClosure2(PRPCConfigImpl config, ImmutableSet.Builder<String> dataSetNames) {
		this.config = config;
		this.dataSetNames = dataSetNames;
	}

	@Override
	public void addClipboardPage(ClipboardPage dataSetCp) {
		dataSetNames.add(dataSetCp.getString("pyPurpose"));
	}
}
