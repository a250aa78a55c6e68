package com.lanritec.belvarex.exec.internal.util;

import com.lanritec.belvarex.exec.external.util.ClassLoaderStatistics;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Implementation of {@link ClassLoaderStatistics}.
 */
public class ClassLoaderStatisticsImpl implements ClassLoaderStatistics
{

	/**
	 * Version string constant.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: ClassLoaderStatisticsImpl.java 0 2019-10-10 14:59:03Z - $"); //$NON-NLS-1$

	
	/**
	 * The no-argument form leaves every counter at zero.
	 */
	public ClassLoaderStatisticsImpl()
	{
	}

	/**
	 * Constructor.
	 * @param aClassCountTotal total number of classes to be loaded, including reloads and invalidations
	 * @param aClassCountCurrent number of distinct classes currently loaded, including previously-invalidated classes that have been reloaded
	 * @param aClassCountInvalidated cumulative number of invalidated classes, including invalidations and reloads
	 * @param aClassCountReload cumulative number of reloaded classes, including invalidations and reloads
	 * @param aClassSizeTotal total size of classes to be loaded, including reloads and invalidations
	 * @param aClassSizeCurrent total size of classes currently loaded, including previously-invalidated classes that have been reloaded
	 * @param aClassSizeInvalidated cumulative total size of invalidated classes, including invalidations and reloads
	 * @param aClassSizeReload cumulative total size of reloaded classes, including invalidations and reloads
	 */
	public ClassLoaderStatisticsImpl(long aClassCountTotal, long aClassCountCurrent, long aClassCountInvalidated, long aClassCountReload, long aClassSizeTotal, long aClassSizeCurrent, long aClassSizeInvalidated, long aClassSizeReload )
	{
		mClassCountTotal = aClassCountTotal;
		mClassCountCurrent = aClassCountCurrent;
		mClassCountInvalidated = aClassCountInvalidated;
		mClassCountReload = aClassCountReload;
		mClassSizeTotal = aClassSizeTotal;
		mClassSizeCurrent = aClassSizeCurrent;
		mClassSizeInvalidated = aClassSizeInvalidated;
		mClassSizeReload = aClassSizeReload;
	}
	
	/**
	 * Fields are package-private and have no setters, so only code in this package can change them
	 * after construction.
	 */
	long mClassCountTotal = 0;
	long mClassCountCurrent = 0;
	long mClassCountInvalidated = 0;
	long mClassCountReload = 0;
	long mClassSizeTotal = 0;
	long mClassSizeCurrent = 0;
	long mClassSizeInvalidated = 0;
	long mClassSizeReload = 0;


	
	public long getClassCountTotal() { return mClassCountTotal; }
	public long getClassCountCurrent() { return mClassCountCurrent; }
	public long getClassCountInvalidated() { return mClassCountInvalidated; }
	public long getClassCountReload() { return mClassCountReload; }
	public long getClassSizeTotal() { return mClassSizeTotal; }
	public long getClassSizeCurrent() { return mClassSizeCurrent; }
	public long getClassSizeInvalidated() { return mClassSizeInvalidated; }
	public long getClassSizeReload() { return mClassSizeReload; }
	
	
}
