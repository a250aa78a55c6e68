/*
 * Activator of a requestor that walks the saved name-to-bytes map once and builds a fresh
 * clipboard page for each entry. restorePages is static so that the thread-family activator can
 * call it without requestor context.
 */
package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.session.internal.mgmt.base.handler.AbstractPageHandler;

import java.util.Iterator;
import java.util.Map;

/**
 * Activator of a requestor's pages: rebuilds each saved page from its stream form and gives it
 * back to the page handler; a saved pxRequestor replaces the contents of the live requestor page.
 */
class RequestorPassivationClosure2 extends AbstractPassivatorActivator
{
	private final RequestorPassivation mRequestor;

	RequestorPassivationClosure2(RequestorPassivation aRequestor)
	{
		mRequestor = aRequestor;
	}

	@Override
	public void activate(AbstractPageHandler aHandler, Map aPageMap)
	{
		restorePages(aHandler, aPageMap, mRequestor.mId, mRequestor.getRequestorPage());
	}

	static void restorePages(AbstractPageHandler aHandler, Map aPageMap, String aRequestorId, ClipboardPage aRequestorPage)
	{
		Iterator itr = aPageMap.keySet().iterator();
		while (itr.hasNext())
		{
			String name = (String) itr.next();
			byte[] pageData = (byte[]) aPageMap.get(name);
			// A new page is acquired for every entry, so a page whose stream fails to load is only
			// logged and goes no further.
			ClipboardPageAPI thePage = (ClipboardPageAPI) ClipboardPageFactory.acquire();
			try
			{
				// With a requestor ID the stream is adopted for that requestor; without one, the
				// one-argument form is used.
				if (aRequestorId != null) thePage.adoptStreamForm(pageData, aRequestorId);
				else thePage.adoptStreamForm(pageData);
				if ("pxRequestor".equals(name) && aRequestorPage != null)
				{
					// The saved contents go into the existing requestor page through replace
					// rather than through the handler, so here pxRequestor is never put into the
					// handler.
					aRequestorPage.replace(thePage, true);
				}
				else
				{
					thePage.setName(name);
					aHandler.putPage(name, thePage, false);
				}
			}
			catch (InvalidStreamError e)
			{
				// A bad entry is logged and skipped, and the loop goes on with the remaining
				// names.
				RequestorPassivation.oLog.error("Error restoring page '" + name + "' -- invalid stream", e);
			}
			catch (InvalidParameterException e)
			{
				RequestorPassivation.oLog.error("Error restoring page '" + name + "'", e);
			}
		}
	}
}
