/*
 * Result listener that forwards each delivered page to a listener the caller supplies, passing
 * pyPurpose and pyLabel as read from the page. It makes one call per page, in the order of
 * delivery, without filtering or removing duplicates.
 */
package com.lanritec.decision.vbd.prpcconfig.impl;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.decision.vbd.prpcconfig.PRPCConfig.DataSetPropertyListener;

/**
 * Hands each VBD data set found to the listener as its name (purpose) and label.
 */
final class PRPCConfigImplClosure4 implements PRPCConfigImpl.ResultListener {

	private final PRPCConfigImpl config;
	private final DataSetPropertyListener listener;

	PRPCConfigImplClosure4(PRPCConfigImpl config, DataSetPropertyListener listener) {
		this.config = config;
		this.listener = listener;
	}

	@Override
	public void addClipboardPage(ClipboardPage dataSetCp) {
		listener.apply(dataSetCp.getString("pyPurpose"), dataSetCp.getString("pyLabel"));
	}
}
