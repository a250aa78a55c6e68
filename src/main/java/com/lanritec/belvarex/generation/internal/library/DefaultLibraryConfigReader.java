/*
 * Captures the runtime Java version and three boolean engine settings once, in the constructor,
 * and serves them through LibraryConfig. The build version strings are not stored; each getter
 * call reads them from BuildInfo. isEagerPopulationEnabled is the only derived value, combining
 * the startup-cache setting with the Java version.
 */
package com.lanritec.belvarex.generation.internal.library;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.internal.bootstrap.PRBootstrap;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.BuildInfo;

/**
 * 
 * Reads library-related configuration settings and stores them
 * 
 */
class DefaultLibraryConfigReader implements LibraryConfig
{
	private final static String COPYRIGHT       = "Copyright (c) 2016  Example Vendor Inc.";
	private final static String VERSION         = ModuleVersion.register("$Id: DefaultLibraryConfigReader.java 190989 2016-05-04 19:02:25Z devuser2 $");
	private final static LogHelper oLog = new LogHelper(DefaultLibraryConfigReader.class);

	private final int mJavaVersion;
	private final boolean mIsPopulateLibMetadataCacheAtStartup;
	private final boolean mEnableSkipPreviousPegaFunction;
	private final boolean mIsPopulateLibraryInDBEnabled;

	public DefaultLibraryConfigReader ()
	{
		// All four fields are final, so a settings change after construction is not seen by this
		// instance; a new reader must be created to pick it up.
		mJavaVersion = PRBootstrap.getJavaVersion();
		// Each setting is read with true as the second argument to getAsBoolean.
		mIsPopulateLibMetadataCacheAtStartup = PREngineProvider.getExec().getSettings().getAsBoolean("initialization/library/populateLibMetadataCacheAtStartup", true);
		mEnableSkipPreviousPegaFunction = PREngineProvider.getExec().getSettings().getAsBoolean("fua/enableSkipPreviousPegaFunction", true);
		mIsPopulateLibraryInDBEnabled = PREngineProvider.getExec().getSettings().getAsBoolean("initialization/library/populateLibraryInDB", true);
	}
	
	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.generation.internal.library.LibraryConfig#getJavaVersion()
	 */
	@Override
	public int getJavaVersion ()
	{
		return mJavaVersion;
	}
	
	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.generation.internal.library.LibraryConfig#isEagerPopulationEnabled()
	 */
	@Override
	public boolean isEagerPopulationEnabled()
	{
		// Both conditions must hold: with the setting true on Java 6 the result is false, and with
		// the setting false on Java 8 it is also false.
		boolean rslt = isPopulateLibMetadataCacheAtStartupEnabled() && getJavaVersion() >= 7;
		if ( !rslt )
		{
			// Logged through warnForced on every call that returns false, so repeated calls repeat
			// the warning.
			oLog.warnForced("Not using Eager population. Config value %s, Java version %s", isPopulateLibMetadataCacheAtStartupEnabled(), getJavaVersion());
		}
		return rslt;
	}
	
	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.generation.internal.library.LibraryConfig#isPopulateLibMetadataCacheAtStartupEnabled()
	 */
	@Override
	public boolean isPopulateLibMetadataCacheAtStartupEnabled() 
	{
		return mIsPopulateLibMetadataCacheAtStartup;
	}	
	
	@Override
	public boolean isSkipPreviousPegaFunctionsEnabled()
	{
		return mEnableSkipPreviousPegaFunction;
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.generation.internal.library.LibraryConfig#getMajorBuildVersion()
	 */
	@Override
	public String getMajorBuildVersion ()
	{
		// Not cached in a field, unlike the settings above.
		return BuildInfo.getMajorVersion();
	}
	
	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.generation.internal.library.LibraryConfig#getMinorBuildVersion()
	 */
	@Override
	public String getMinorBuildVersion ()
	{
		return BuildInfo.getMinorVersion();
	}
	
	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.generation.internal.library.LibraryConfig#isPopulateLibraryInDBEnabled()
	 */
	@Override
	public boolean isPopulateLibraryInDBEnabled() 
	{
		return mIsPopulateLibraryInDBEnabled;
	}
}
