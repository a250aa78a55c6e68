/*
 * Holds one class's load record (name, update and file-modification times, file path and size,
 * loader id, reload flags, load counters and dependent classes), filled in by the full constructor
 * and read back through getters. No method here changes a field after construction, and toString
 * folds the counters into a one-line summary.
 */
package com.lanritec.belvarex.exec.internal.util;

import com.lanritec.belvarex.exec.external.util.ClassInfoEntry;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Date;
import java.util.List;

/**
 * Implementation of {@link ClassInfoEntry}.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class ClassInfoEntryImpl implements ClassInfoEntry
{
	/**
	 * Copyright string constant.
	 */
	public static final String COPYRIGHT = "Copyright (c) 2011  Example Vendor Ltd."; //$NON-NLS-1$

	/**
	 * Version string constant.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: ClassInfoEntryImpl.java 0 2019-10-10 14:59:03Z - $"); //$NON-NLS-1$

	 
		// Leaves every reference null, both flags false and all counters zero, so the getters
		// return those defaults until the fields are assigned.
		public ClassInfoEntryImpl ()
		{
		}

		/**
		 * Creates an entry with the given class information and load statistics.
		 * @param aClassName
		 * @param aUpdateDateTime
		 * @param aFileModifyDateTime
		 * @param aFilePath
		 * @param aLoader
		 * @param aAutoReloadable
		 * @param aNoReload
		 * @param aNumLoads
		 * @param aNumPeeks
		 * @param aNumInvalidate
		 * @param aNumReload
		 * @param aFileSize
		 * @param aDependentClasses
		 */
		public ClassInfoEntryImpl ( String aClassName, Date aUpdateDateTime,
																Date aFileModifyDateTime, String aFilePath, 
																String aLoader, boolean aAutoReloadable, boolean aNoReload,
																long aNumLoads, long aNumPeeks, long aNumInvalidate, long aNumReload,
																long aFileSize,
																List aDependentClasses )
		{
			mClassName		=		aClassName;
			mUpdateDateTime=		aUpdateDateTime;
			mFileModifyDateTime=aFileModifyDateTime;
			mFilePath   	=   aFilePath;
			mLoader				=		aLoader;
			mAutoReloadable=		aAutoReloadable;
			mNoReload     =   aNoReload;
			mNumLoads			=		aNumLoads;
			mNumPeeks			=		aNumPeeks;
			mNumInvalidate=		aNumInvalidate;
			mNumReload		=		aNumReload;
			mFileSize     =   aFileSize;
			// The list is kept by reference, not copied, so later changes to the caller's list
			// show through getDependentClasses and toString.
			mDependentClasses = aDependentClasses;
		}


	// The fields are package-private and not final, so other classes in this package can assign
	// them directly.
	String mClassName;
	Date 	 mUpdateDateTime;
	Date   mFileModifyDateTime;
	String mFilePath;
	String mLoader;
	boolean mAutoReloadable;
	boolean mNoReload;

	long mNumLoads = 0;
	long mNumPeeks = 0;
	long mNumInvalidate = 0;
	long mNumReload = 0;
	long mFileSize = 0;
	List mDependentClasses;

	@Override
	public String getClassName() { return mClassName; }
	public Date   getUpdateDateTime() { return mUpdateDateTime; }
	// Returns the file modification time, not the update time.
	public Date   getFileDateTime() { return mFileModifyDateTime; }
	public String getFilePath() { return mFilePath; }
	public long   getFileSize() { return mFileSize; }
	public String getLoaderID() { return mLoader; }
	public boolean isAutoReloadable() { return mAutoReloadable; }
	public boolean isNeverReloadable() { return mNoReload; }
	public long   getNumLoads() { return mNumLoads; }
	public long   getNumPeeks() { return mNumPeeks; }
	public long   getNumInvalidate() { return mNumInvalidate; }
	public long   getNumReload() { return mNumReload; }
	public List   getDependentClasses() { return mDependentClasses; }

	// The loads figure adds loads and peeks, and the invalidate figure adds invalidations and
	// reloads. For example, 3 loads, 2 peeks, 1 invalidation, 1 reload, a set loader and 4
	// dependents give "X loads: 5 / invalidate: 2 / loader? true / numdep: 4". A null dependent
	// list counts as 0.
	@Override
	public String toString() 
	{ return mClassName + " loads: " + (mNumLoads + mNumPeeks) + //$NON-NLS-1$
					" / invalidate: " + (mNumInvalidate + mNumReload) + //$NON-NLS-1$
					" / loader? " + (mLoader != null) + //$NON-NLS-1$
					" / numdep: " + (mDependentClasses == null ? 0 : mDependentClasses.size()); //$NON-NLS-1$
	}

}
