/*
 * Decides whether a newly found resource should replace one already stored. A missing existing
 * resource is always stored; otherwise a higher revision number parsed from the version info wins,
 * and failing that, a later last-modified timestamp wins. getSVNRevision supplies the numbers,
 * with -1 meaning none, and debug prints the decisions when setDebug enabled it.
 */
package com.lanritec.belvarex.util;

import com.lanritec.belvarex.internal.bootstrap.phase2.util.ResourceDescriptor;
import com.lanritec.belvarex.internal.bootstrap.phase2.util.ResourceFilter;

import java.sql.Timestamp;

/**
 * This class is a filter that will filter resources based on an SVN version
 * check, falling back to the last-modified timestamp.
 *
 */
public class MPResourceFilter implements ResourceFilter {
	private static final String VERSION = "$Id: MPResourceFilter.java 69730 2013-09-24 20:45:58Z CaseyMorgan $";

	private static final int REV_NOT_AVAILABLE = -1;
	private static final long serialVersionUID = 0L;

	private boolean bDebugEnabled = false; // debug is turned off by default

	protected void setDebug(boolean debugEnabled) {
		bDebugEnabled = debugEnabled;
	}

	private void debug(ResourceDescriptor aRD, String aMsg) {
		if (aRD.getVersionInfo() == null)
			System.out.println(aMsg + " " + aRD.getClassName() + " ( NO VERSION INFO )");
		else
			System.out.println(aMsg + " " + aRD.getClassName() + " (" + aRD.getVersionInfo() + ")");
		return;
	}

	private int getSVNRevision(ResourceDescriptor aRD) {
		int result = REV_NOT_AVAILABLE;
		String versionString = aRD.getVersionInfo();
		if (versionString == null)
			return REV_NOT_AVAILABLE;
		versionString = versionString.trim();
		// The revision is the text before the first space, e.g. 1234 abc gives 1234; text with no
		// space, such as 1234 alone, or a non-number gives -1.
		int pos = versionString.indexOf(' ');
		if (pos > 0)
			try {				
				result = Integer.parseInt(versionString.substring(0, pos));
			} catch (NumberFormatException nfe) {
				debug(aRD, "Unable to parse SVN revision number for resource: ");
			}
		return result;
	}

	@Override
	public boolean doStoreResource(ResourceDescriptor aExistingResource, ResourceDescriptor aNewResource) {
		// if there is no existing resource to compare to, then, by default, we want
		// to add the new one
		if (aExistingResource == null) {
			if (bDebugEnabled == true)
				debug(aNewResource, "Adding new resource: ");
			return true;
		}

		// otherwise, we'll have to compare
		if (aNewResource != null) {
			int existingSVNRev = getSVNRevision(aExistingResource);
			int newSVNRev = getSVNRevision(aNewResource);
			// A lower or missing new revision does not keep the old resource; it falls through to
			// the timestamp test, e.g. existing 100 and new 90 with a newer date still replaces.
			if ((existingSVNRev > REV_NOT_AVAILABLE) || (newSVNRev > REV_NOT_AVAILABLE)) {
				if (newSVNRev > existingSVNRev) {
					if (bDebugEnabled == true)
						debug(aNewResource, "Replacing revision " + Integer.toString(existingSVNRev) + " with revision "
								+ Integer.toString(newSVNRev) + ": ");
					return true;
				}
			}
			Timestamp exTS = aExistingResource.getLastModified();
			Timestamp newTS = aNewResource.getLastModified();
			if (newTS.after(exTS)) {
				if (bDebugEnabled == true)
					debug(aNewResource, "Replacing resource dated " + exTS.toString() + " resource dated "
							+ newTS.toString() + ": ");
				return true;
			}
		}

		// Reached when the new resource is null or neither test favours it; this message prints
		// even with debug off.
		debug(aExistingResource, "Keeping the existing resource: ");
		return false;
	}
}
