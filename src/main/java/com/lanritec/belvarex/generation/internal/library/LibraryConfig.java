/*
 * Read-only view of the settings used for library generation; DefaultLibraryConfigReader
 * implements it.
 */
package com.lanritec.belvarex.generation.internal.library;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface LibraryConfig 
{
	public static final String VERSION = ModuleVersion.register("$Id: LibraryConfig.java 188767 2016-04-21 18:45:55Z devuser1 $");
	
	public abstract int getJavaVersion ();

	public abstract boolean isPopulateLibMetadataCacheAtStartupEnabled();

	/**
	 * In DefaultLibraryConfigReader this is not stored but derived from the startup-cache setting
	 * and the Java version.
	 */
	public abstract boolean isEagerPopulationEnabled();

	public abstract boolean isSkipPreviousPegaFunctionsEnabled();
	
	public abstract String getMajorBuildVersion ();
	
	public abstract String getMinorBuildVersion ();

	public abstract boolean isPopulateLibraryInDBEnabled();

}
