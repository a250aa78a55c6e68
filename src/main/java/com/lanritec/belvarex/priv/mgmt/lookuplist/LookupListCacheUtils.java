/*
 * Contract for removing lookup-list cache data. Callers work either by rule set, primary key and
 * organisation identifiers, or by directory and file paths.
 */
package com.lanritec.belvarex.priv.mgmt.lookuplist;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Deletes Lookup List cache entries, directories and files.
 *
 */
public interface LookupListCacheUtils
{
	static final String VERSION=ModuleVersion.register("$Id: LookupListCacheUtils.java 117342 2014-12-18 09:52:10Z bjones $");

	/**
	 * Unlike the directory and file deletions, this returns a String, so callers get a result back
	 * from removal by organisation, division and unit.
	 */
	String deleteCache(PublicAPI oPublic, String sRuleSetName, String sRuleSetVersion, String 
sPrimaryKeyName, String sPrimaryKeyValue, String sOrgName, String sDivName, String sUnitName);
	
	void deleteDirectory(String sRoot, String sPartialPath, boolean bDeleteRoot);

	String deleteClassCache(String sRuleSetName, String sPrimaryKeyName);
	
	/**
	 * This overload matches the one above except for the extra sModChoice string.
	 */
	void deleteDirectory(String sRoot, String sPartialPath, boolean bDeleteRoot, String sModChoice);

	/**
	 * Takes the same identifiers as deleteCache plus sWBProf, and likewise returns a String.
	 */
	String deleteCacheDirectory(PublicAPI oPublic, String sRuleSetName, String sRuleSetVersion, 
			String sPrimaryKeyName, String sPrimaryKeyValue, String sOrgName, String sDivName, String sUnitName, String sWBProf);

	/**
	 * Callers give either a single path or a name and extension, and each form carries a
	 * sDotModChoice string.
	 */
	public void deleteFiles(String sFilePath, String sDotModChoice);

	public void deleteFiles(String sFileName, String sFileExtn, String sDotModChoice);
}
