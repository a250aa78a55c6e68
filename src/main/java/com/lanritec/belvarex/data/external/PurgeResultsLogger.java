package com.lanritec.belvarex.data.external;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * Custom logging for IPurgeStrategy results.  Use this to log results of any purge strategy
 * that is not (yet) part of the framework, any required information must be saved in the 
 * savePurgeResults() method.
 *
 */
public interface PurgeResultsLogger
{
	/**
	 * The empty version tag is still registered with ModuleVersion.
	 */
	public static final String VERSION = ModuleVersion.register("$Id:$");
	
	/**
	 * Save a purge strategy's results
	 * @param prUncastResults cast PurgeResults from interface IPurgeStrategy to this PurgeResults instance
	 */
	public void savePurgeResults( Object prUncastResults ) throws DatabaseException;
}
