/*
 * Holds the class names to process together with the name and version of the application they
 * belong to. The constructor checks all three values once and rejects the object if any is
 * missing, so the getters never return a value that failed that check.
 */
package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.EmptyUtils;

import java.io.Serializable;
import java.util.List;

public class RevalidateAndSaveMetadata implements Serializable
{

	public static final String VERSION = ModuleVersion.register("$Id: RevalidateAndSaveMetadata.java 0 2019-10-10 14:59:48Z - $");
	/**
	 * Fixed so that a serialized instance can still be read after compatible changes to this
	 * class.
	 */
	private static final long serialVersionUID = -4715472380388479554L;
	private final List<String> classNames;
	private final String applicationName;
	private final String applicationVersion;

	public RevalidateAndSaveMetadata(List<String> classNames, String applicationName, String applicationVersion)
	{
		// IllegalArgumentException is thrown if EmptyUtils.isNull reports any of the three
		// arguments. The fields are final and are set only after this check passes.
		if (EmptyUtils.isNull(applicationName) || EmptyUtils.isNull(applicationVersion)
				|| EmptyUtils.isNull(classNames))
		{
			throw new IllegalArgumentException("Application name or Application version or Classes list cannot be null");
		}
		// The caller's list reference is stored as given, without a copy, so later changes the
		// caller makes to that list show through getClasses.
		this.classNames = classNames;
		this.applicationName = applicationName;
		this.applicationVersion = applicationVersion;
	}

	public List<String> getClasses()
	{
		return this.classNames;
	}

	public String getApplicationName()
	{
		return this.applicationName;
	}

	public String getApplicationVersion()
	{
		return this.applicationVersion;
	}
}
