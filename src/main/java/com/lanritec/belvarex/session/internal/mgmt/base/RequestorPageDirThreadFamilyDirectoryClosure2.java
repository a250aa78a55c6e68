/*
 * Activator for a thread family's directory that reuses RequestorPassivationClosure2.restorePages,
 * passing no requestor context.
 */
package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.session.internal.mgmt.base.handler.AbstractPageHandler;

import java.util.Map;

/**
 * Activator of the pages of a requestor's thread family: rebuilds each saved page from its stream
 * form and gives it back to the family's page handler.
 */
class RequestorPageDirThreadFamilyDirectoryClosure2 extends AbstractPassivatorActivator
{
	private final RequestorPageDir.ThreadFamilyDirectory mFamily;

	RequestorPageDirThreadFamilyDirectoryClosure2(RequestorPageDir.ThreadFamilyDirectory aFamily)
	{
		mFamily = aFamily;
	}

	/**
	 * With a null requestor ID each page is rebuilt with the one-argument adoptStreamForm, and
	 * with a null requestor page a saved pxRequestor is stored through the handler like any other
	 * page.
	 */
	@Override
	public void activate(AbstractPageHandler aHandler, Map aPageMap)
	{
		// A family has no pxRequestor page of its own: every page of family "mFamilyName" goes to
		// the family's handler
		RequestorPassivationClosure2.restorePages(aHandler, aPageMap, null, null);
	}
}
