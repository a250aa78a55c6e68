package com.lanritec.belvarex.updatemanager.comparator;

import com.google.common.base.Strings;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Utility class for creating different versions of version based on the source
 * control system
 *
 */
public class SCMVersionFactory {

	private static final String VERSION = ModuleVersion.register("$Id: SCMVersionFactory.java 183610 2016-03-24 14:29:41Z builduser $");
	
	
	/**
	 * Factory method for creating an SCMVersion from a raw version string
	 * @param aVersion
	 * 		the original version string being passed in
	 * @return
	 * 		SCM Version instance for the Source Code Management System that the version
	 * 		string originated from, or null for a null or empty string
	 */
	public static SCMVersion getSCMTypeFromVersion(String aVersion) {
		SCMVersion scmVersion = null;
		// A null or empty input yields null rather than an exception, so callers must handle a
		// null result.
		if (!Strings.isNullOrEmpty(aVersion)) {
			String version = aVersion.trim();
			
			// Anything after the first space is dropped, so "1234 extra" is read as "1234".
			int spacePos = version.indexOf(' ');
			if ( spacePos > -1 ) {
				version = version.substring(0, spacePos);
			}
			
			// The order of these checks matters: the Git pattern "123-abc" is tested first, then
			// SVN digits only, then CVS with dots. A string like "1.2" reaches only the CVS
			// branch.
			if (version.matches("[\\d]+-[a-zA-Z0-9]+")) {
				scmVersion = new GitVersion(version);
			} else if (version.matches("[\\d]+")) {
				scmVersion = new SVNVersion(version);
			} else if (version.matches("[\\.\\d]+")) {
				scmVersion = new CVSVersion(version);
			} else {
				// Any other format, including one with letters and no dash, throws here rather
				// than returning null.
				throw new IllegalStateException(
						"Unsupported version format: " + version);
			}
		}
		return scmVersion;
	}



}
