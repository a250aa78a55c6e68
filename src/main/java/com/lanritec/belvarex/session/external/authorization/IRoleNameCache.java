/*
 * Declares a cache of AccessRole objects keyed by role name, with hooks for changed pages, changed
 * options and clearing.
 */
package com.lanritec.belvarex.session.external.authorization;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

public interface IRoleNameCache {
	public void noteChange(ClipboardPage page,
			boolean isApplyOperation,
			IPRThread thread) ;
    public void pulseChange(StringMap changedOptions, IPRThread thread) ;
    public void clearCache(IPRThread prThread) ;
	/**
	 * AccessRole.populateDependentsForARole calls this for each role it walks, and treats a null
	 * result as a role with no dependents.
	 */
	public AccessRole getRoleInfo(PRThread aThread, String roleName);
}
