/*
 * Passivator of a live requestor. The page walker calls shouldPassivate for each page and then
 * passivate for the pages it accepts, and activation later reads back the resulting name-to-bytes
 * map. Both steps are static helpers that the thread-family passivator also uses.
 */
package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.mgmt.PageCannotBeSerializedForPassivationException;

import java.util.Map;

/**
 * Passivator of a requestor's pages: decides which pages are saved (with "saveAllPages" false,
 * pages of Code- classes are left out, pxRequestor is always kept) and saves each one in its
 * stream form under its name.
 */
class RequestorPassivationClosure extends AbstractPassivatorActivator
{
	private final RequestorPassivation mRequestor;

	RequestorPassivationClosure(RequestorPassivation aRequestor)
	{
		mRequestor = aRequestor;
	}

	@Override
	public boolean shouldPassivate(ClipboardPage aPage)
	{
		return shouldPassivate(aPage, (Boolean) getState("saveAllPages"));
	}

	/**
	 * Static form shared with the thread-family passivator; with aSaveAllPages false, a page of
	 * class Code-Foo is skipped and a page of class Data-Foo is kept.
	 */
	static boolean shouldPassivate(ClipboardPage aPage, boolean aSaveAllPages)
	{
		String pageName = aPage.getName();
		// The servlet references never go with the saved pxRequestor page
		if ("pxRequestor".equals(pageName))
		{
			// The removal is made on the page passed in, before savePage serialises it.
			aPage.remove("pxHTTPServletRequest");
			aPage.remove("pxHTTPServlet");
			return true;
		}
		return aSaveAllPages || !aPage.getClassName().startsWith("Code-");
	}

	@Override
	public void passivate(ClipboardPage aPage, Map aPageMap)
	{
		savePage(aPage, aPageMap, mRequestor.mId);
	}

	@SuppressWarnings("unchecked")
	static void savePage(ClipboardPage aPage, Map aPageMap, String aRequestorId)
	{
		String pageName = aPage.getName();
		if (RequestorPassivation.oLog.isDebugEnabled())
		{
			RequestorPassivation.oLog.debug("saving user page " + pageName + " of class " + aPage.getClassName() + " in requestor " + aRequestorId);
		}
		try
		{
			aPageMap.put(pageName, NodeRequestorMgt.getPageAsBytes(aPage, aRequestorId, null, pageName));
		}
		catch (PageCannotBeSerializedForPassivationException e)
		{
			// A page that cannot be serialised is logged and left out of the map; the other pages
			// are still saved.
			RequestorPassivation.oLog.error("Requestor was unable to passivate page " + pageName + ". Data contained on the page has been lost.", e);
		}
	}
}
