/*
 * Filters a worklist page in place. doFilter walks the pxResults rows of the page given to the
 * constructor and removes each row whose pxRefObjectClass is missing or is not offline enabled
 * according to OfflineUtils.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.packaging.IOfflineUtils;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

/**
 * Keeps in the packaged assignment list (worklist data page) only the assignments whose work
 * object belongs to an offline-enabled case type: the client cannot open the others. Works on the
 * page it is given, which the caller has already made a modifiable copy of.
 */
public class AssignmentsFilter {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final ClipboardPage assignmentList;

	public AssignmentsFilter(ClipboardPage assignmentList) {
		this.assignmentList = assignmentList;
	}

	public void doFilter() {
		ClipboardProperty results = assignmentList.getIfPresent("pxResults");
		// A page without pxResults is left as it is.
		if (results == null) {
			return;
		}
		IOfflineUtils offlineUtils = OfflineUtils.getInstance();
		// Page lists are indexed from 1; going backwards keeps the indexes of the rows still to be
		// looked at.
		for (int i = results.size(); i >= 1; i--) {
			ClipboardPage assignment = results.getPageValue(i);
			String workClass = assignment.getStringIfPresent("pxRefObjectClass");
			// A row without a class is dropped too; e.g. with three rows where rows 1 and 3 fail,
			// i=3 removes row 3, i=2 keeps row 2 and i=1 removes row 1, leaving one row.
			if (workClass == null || !offlineUtils.isOfflineEnabled(workClass)) {
				results.remove(i);
			}
		}
	}
}
