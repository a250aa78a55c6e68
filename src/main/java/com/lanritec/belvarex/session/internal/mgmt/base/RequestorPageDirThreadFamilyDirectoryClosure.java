/*
 * Passivator for a thread family's directory that reuses RequestorPassivationClosure's static
 * helpers, so family and requestor pages follow one rule set.
 */
package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Map;

/**
 * Passivator of the pages of a requestor's thread family: the same choice of pages as for the
 * requestor's own pages, each saved in its stream form under its name.
 */
class RequestorPageDirThreadFamilyDirectoryClosure extends AbstractPassivatorActivator
{
	private final RequestorPageDir.ThreadFamilyDirectory mFamily;

	RequestorPageDirThreadFamilyDirectoryClosure(RequestorPageDir.ThreadFamilyDirectory aFamily)
	{
		mFamily = aFamily;
	}

	@Override
	public boolean shouldPassivate(ClipboardPage aPage)
	{
		// The saveAllPages state is unboxed here, so it must be set on this passivator before any
		// pages are offered.
		return RequestorPassivationClosure.shouldPassivate(aPage, (Boolean) getState("saveAllPages"));
	}

	@Override
	public void passivate(ClipboardPage aPage, Map aPageMap)
	{
		// The family name takes the place of a requestor ID, both in the log line and in
		// getPageAsBytes.
		RequestorPassivationClosure.savePage(aPage, aPageMap, mFamily.mFamilyName);
	}
}
