/*
 * Holds the settings of a service package read from a clipboard page: its name, processing mode,
 * default and allowed access groups, and authentication and stream flags. The page constructor
 * fills every field and marks the instance as page-backed. The name-only constructor sets just the
 * name, so the flags stay false, the default access group stays empty and the access group list is
 * null. The getters expose the fields, and copy makes a shallow clone, so copies share one access
 * group list.
 */
package com.lanritec.belvarex.services;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Caches details about the service package, including whether it requires authentication.
 */
public class ServicePackage implements Cloneable {

	public static final String COPYRIGHT = "Copyright (c) 2004  Acme Software";
	public static final String VERSION = ModuleVersion.register("$Id: ServicePackage.java,v 1.5 2006/04/26 21:10:12 asmith Exp $");

	private boolean mHasInstance = false;
	private String mPackageName;
	private boolean mIsStateless = false;
	private List mAccessGroups;
	private String mDefaultAccessGroup = "";
	private boolean mRequiresAuthentication = false;
	private boolean mSuppressStreams = false;




	/**
	 * Copies the settings from the service package page.
	 */
	public ServicePackage(ClipboardPage aPackagePage)
	{
		mHasInstance = true;
		mPackageName = aPackagePage.getString("pyServicePackage");
		// The mode is compared without regard to case, so "Stateless" or "STATELESS" both count as
		// stateless and any other value gives false.
		mIsStateless = aPackagePage.getString("pyProcessingMode").equalsIgnoreCase("stateless");

		mDefaultAccessGroup = aPackagePage.getString("pyAccessGroup");

		ClipboardProperty propAGList = aPackagePage.getProperty("pyAccessGroups");

		mAccessGroups = new ArrayList();

		// Indexes run from 1 through size inclusive, so a size of 3 reads entries 1, 2 and 3 in
		// order.
		for (int i=1;i<=propAGList.size();i++) {
			mAccessGroups.add( propAGList.getStringValue(i));
		}

		mRequiresAuthentication = aPackagePage.getBoolean("pyRequiresAuthentication");
		mSuppressStreams = aPackagePage.getBoolean("pySuppressShowMethod");
	}

	/**
	 * Creates a package with only a name and no instance data.
	 */
	public ServicePackage(String aPackageName)
	{
		mPackageName =  aPackageName;
	}


	public ServicePackage copy() {
		try {
			return (ServicePackage)clone();
		}
		catch (CloneNotSupportedException e) {
			return null; // but should never occur
		}
	}

	// true if this instance was created from a package page.
	//
	public boolean hasInstance() { return mHasInstance; }


	public String getPackageName() { return mPackageName; }


	public String getDefaultAccessGroup()
	{
		return mDefaultAccessGroup;
	}


	public List getAccessGroups()
	{
		// Returns the stored list itself, so changes made through it are seen by this object and
		// its copies; it is null for a name-only package.
		return mAccessGroups;
	}


	public boolean isStateless()
	{
		return mIsStateless;
	}


	public boolean requiresAuthentication ()
	{
	    return mRequiresAuthentication;
	}

	public boolean suppressStreams ()
	{
	    return mSuppressStreams;
	}
}
