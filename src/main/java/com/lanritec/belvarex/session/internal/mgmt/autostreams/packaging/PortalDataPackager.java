/*
 * Walks the pxResults of an assignment list page. For each row whose referenced work class is
 * offline-enabled, it asks the packaging runtime to package that work item by its key. Both the
 * runtime and its OfflineUtils come from the current thread, so OfflineUtils.init must already
 * have run for any class to count as offline-enabled.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IPackageRuntime;
import com.lanritec.belvarex.priv.runtime.packaging.IOfflineUtils;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Iterator;

/**
 * On a full sync, packages what the portal shows behind the assignment list: the work object of
 * each assignment of an offline-enabled case type, so the client can open it without the server.
 */
public class PortalDataPackager {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final LogHelper oLog = new LogHelper(PortalDataPackager.class);

	public void packagePortalData(String dataPageName, ClipboardPage assignmentList) {
		IPackageRuntime runtime = PackageRuntime.getInstance((IPRThread) ThreadContainer.get());
		IOfflineUtils offlineUtils = runtime.getOfflineUtils();
		ClipboardProperty results = assignmentList.getIfPresent("pxResults");
		// A list with no pxResults packages nothing; dataPageName is used only in this log line.
		if (results == null) {
			oLog.debug("Assignment list " + dataPageName + " has no results to package");
			return;
		}
		for (Iterator it = results.iterator(); it.hasNext();) {
			ClipboardPage assignment = ((ClipboardProperty) it.next()).getPageValue();
			String workClass = assignment.getStringIfPresent("pxRefObjectClass");
			String workKey = assignment.getStringIfPresent("pxRefObjectKey");
			// Rows with a blank key or no class are skipped, and a class absent from the
			// configured offline case types answers false and is skipped too.
			if (!StringUtils.isBlank(workKey) && workClass != null && offlineUtils.isOfflineEnabled(workClass)) {
				runtime.packageWorkItem(workKey);
			}
		}
	}
}
