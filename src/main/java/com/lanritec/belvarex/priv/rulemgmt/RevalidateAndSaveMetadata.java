/*
 * Carries a list of class names with an application name and version as one Serializable value.
 * The fields are final and set only after the constructor's check passes; the list is kept as the
 * very reference the caller passed, so later changes to it show through getClasses.
 */
package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.EmptyUtils;

import java.io.Serializable;
import java.util.List;

public class RevalidateAndSaveMetadata implements Serializable {
	private static final String  VERSION  = ModuleVersion.register("$Id$");

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -4715472380388479554L;

	private final List<String> classNames;
	private final String applicationName;
	private final String applicationVersion;

	public RevalidateAndSaveMetadata(final List<String> classNames, final String applicationName,
			final String applicationVersion) {
		// Any argument for which EmptyUtils.isNull is true aborts construction with
		// IllegalArgumentException before a field is set.
		if (EmptyUtils.isNull(applicationName) || EmptyUtils.isNull(applicationVersion) || EmptyUtils.isNull(classNames)) {
			throw new IllegalArgumentException("Application name or Application version or Classes list cannot be null");
		}
		this.classNames = classNames;
		this.applicationName = applicationName;
		this.applicationVersion = applicationVersion;
	}

	public List<String> getClasses() {
		return classNames;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public String getApplicationVersion() {
		return applicationVersion;
	}
}
