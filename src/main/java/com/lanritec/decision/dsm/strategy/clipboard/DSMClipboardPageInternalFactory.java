/*
 * Creates clipboard pages of the internal DSM type to meet the ClipboardPageFactory contract.
 */
package com.lanritec.decision.dsm.strategy.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public class DSMClipboardPageInternalFactory implements ClipboardPageFactory {
	public static final String COPYRIGHT =

			"Copyright (c) 2016  Example Vendor Ltd.";

	public static final String VERSION = ModuleVersion
			.register("$Id: DSMClipboardPageInternalFactory.java 0 2019-10-10 14:59:39Z - $");

	/**
	 * Each call builds a new DSMClipboardPageInternal, passing all three arguments through
	 * unchanged.
	 */
	@Override
	public ClipboardPage createClipboardPage(final String pageClassName, final String unqualifiedPageName,
			final DSMPropertyInfoProvider propertyInfoProvider) {
		return new DSMClipboardPageInternal(pageClassName, unqualifiedPageName, propertyInfoProvider);
	}
}
