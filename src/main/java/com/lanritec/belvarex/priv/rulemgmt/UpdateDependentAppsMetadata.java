/*
 * An immutable, serializable value holding an application name, an application version and the
 * update flag. Equality and hashing use only the name and the version, so a hash-based collection
 * holds at most one entry per application version, whatever the flag.
 */
package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * This holds, for one exported application version, whether its dependent applications are to be
 * updated when the archive is imported.
 */
public class UpdateDependentAppsMetadata implements Serializable {
	/**
	 * Registers this class's version string with ModuleVersion when the class loads.
	 */
	private static final String  VERSION  = ModuleVersion.register("$Id$");

	/**
	 * Changing this value stops instances serialized under the old value from being deserialized.
	 */
	private static final long serialVersionUID = 2309271934566011374L;

	private final String applicationName;
	private final String applicationVersion;
	private final boolean updateDependentApps;

	public UpdateDependentAppsMetadata(final String applicationName, final String applicationVersion,
			final boolean updateDependentApps) {
		// Rejecting null here lets hashCode and equals call methods on both fields without null
		// checks.
		if (applicationName == null || applicationVersion == null) {
			throw new IllegalArgumentException("Application name or Application version cannot be null");
		}
		this.applicationName = applicationName;
		this.applicationVersion = applicationVersion;
		this.updateDependentApps = updateDependentApps;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public String getApplicationVersion() {
		return applicationVersion;
	}

	public boolean isUpdateDependentApps() {
		return updateDependentApps;
	}

	/**
	 * One entry per application version: the flag is not part of the identity.
	 */
	@Override
	public int hashCode() {
		// Combines the two hashes, so name "App" and version "01.01.01" give 31 * "App".hashCode()
		// + "01.01.01".hashCode().
		return 31 * applicationName.hashCode() + applicationVersion.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof UpdateDependentAppsMetadata)) {
			return false;
		}
		UpdateDependentAppsMetadata other = (UpdateDependentAppsMetadata) obj;
		// Entries that differ only in the flag are equal, so adding both to a HashSet keeps the
		// first one and drops the second.
		return applicationName.equals(other.applicationName) && applicationVersion.equals(other.applicationVersion);
	}
}
