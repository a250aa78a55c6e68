/*
 * Declares a loader contract in which each overload takes a source or path plus step, run and
 * package identifiers and returns a long. The two longer overloads also take a relList of objects,
 * the longest adds a runnerCode, and only those two may throw IOException.
 */
package com.lanritec.belvarex.priv.database.uploadutility;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.io.IOException;
import java.util.List;

public interface PegaDataUploader
{
    static final String COPYRIGHT = "Copyright (c) 2013 Example Vendor Ltd.";
	static final String VERSION = ModuleVersion.register("$Id: PegaDataUploader.java 0 2019-10-10 14:59:42Z - $");
	
    long download(String source, String stpName, String runGuid, String pkgId, String pkgUnit, String run) throws DatabaseException;
    long download(String path, String stpName, String runGuid, String pkgId, String pkgUnit, String run, List<Object> relList) throws DatabaseException, IOException;
    long download(String path, String stpName, String runGuid, String pkgId, String pkgUnit, String run, List<Object> relList, String runnerCode) throws DatabaseException, IOException;
}
