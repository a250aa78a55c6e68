/*
 * Declares helpers that turn a RulesetList into a hash string, rebuild clipboard state for an
 * IPRThread, and recalculate paths on a clipboard page from its old flags and an authorization
 * page.
 */
package com.lanritec.belvarex.session.external.authorization;

import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

public interface IAuthorizationUtils
{
	/**
	 * The value is whatever ModuleVersion.register returns for the id string, computed when the
	 * interface is initialized.
	 */
	public static final String	VERSION	= ModuleVersion.register("$Id: IAuthorizationUtils.java 28680 2012-06-04 11:39:03Z TerryQuinn $");

	/**
	 * 
	 * @param ruleSets
	 * @return
	 */
	String getHashForList(RulesetList ruleSets);

	/**
	 * 
	 * @param aThread
	 */
	void rebuildClipboardState(IPRThread aThread);

	/**
	 * 
	 * @param page
	 * @param oldPXFlags
	 * @param pegaAuthorization
	 * @param update
	 * @param requestor
	 */
	void recalculatePaths(ClipboardPage page,
		String oldPXFlags,
		ClipboardPage pegaAuthorization,
		boolean update,
		IPRRequestor requestor);
}
