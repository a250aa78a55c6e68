/*
 * Result listener that sets the shared flag to true as soon as any page is delivered, so the
 * caller can tell whether the query returned at least one data set. The content of the page is
 * ignored, and the flag is never reset.
 */
package com.lanritec.decision.vbd.prpcconfig.impl;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import org.apache.commons.lang.mutable.MutableBoolean;

/**
 * Marks the data set looked for as valid once the query finds it.
 */
final class PRPCConfigImplClosure implements PRPCConfigImpl.ResultListener {

	private final PRPCConfigImpl config;
	private final MutableBoolean valid;

	PRPCConfigImplClosure(PRPCConfigImpl config, MutableBoolean valid) {
		this.config = config;
		this.valid = valid;
	}

	@Override
	public void addClipboardPage(ClipboardPage dataSetCp) {
		valid.setValue(true);
	}
}
