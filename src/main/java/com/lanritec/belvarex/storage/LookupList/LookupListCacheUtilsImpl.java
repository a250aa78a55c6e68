/*
 * Deletes lookup list cache files and directories under the root that the static content utils
 * report. The deleteCache methods build a relative path with cachePath, put getRoot in front of it
 * and call deleteDirectory with bDeleteRoot set. deleteDirectory then removes the whole tree,
 * removes files by mask, or walks the tree with deleteContents so the top directory survives.
 * Single files go through PRFile.delete. I/O failures are logged rather than thrown, and callers
 * get back the path that was targeted.
 */
package com.lanritec.belvarex.storage.LookupList;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.priv.mgmt.lookuplist.LookupListCacheUtils;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import com.lanritec.belvarex.pub.util.PRFile;

import java.io.IOException;

/**
 * Deletes the lookup list caches: the files that the lists keep in the lookup list cache storage
 * (the "llc:" file storage, StaticContentUtils.getLookupListRoot), one directory level per key
 * part, the tenant's name after the first level on a multi-tenant node (as ReportLLC lays them
 * out). The files are reached as PRFiles through the file storage, and the deletions are handed on
 * to the exec layer's OSFileUtils.
 * <p>
 * A "mod choice" names the kind of cache file to delete by its ending, such as ".xml"; a blank
 * one deletes every file.
 */
public class LookupListCacheUtilsImpl implements LookupListCacheUtils
{
	private static final String VERSION = ModuleVersion.register("$Id: LookupListCacheUtilsImpl.java $");

	private static final LogHelper oLog = new LogHelper(LookupListCacheUtilsImpl.class);

	/**
	 * The only instance, handed out by getInstance. It holds no fields, so threads share it
	 * without coordination.
	 */
	private static final LookupListCacheUtilsImpl gInstance = new LookupListCacheUtilsImpl();

	private LookupListCacheUtilsImpl()
	{
	}

	public static LookupListCacheUtilsImpl getInstance()
	{
		return gInstance;
	}

	/**
	 * Deletes the cache directory of one lookup list: ruleset, version, key name and value,
	 * organization, division and unit, blank parts left out.
	 * 
	 * @return the directory deleted, or a message why none was
	 */
	@Override
	public String deleteCache(PublicAPI oPublic, String sRuleSetName, String sRuleSetVersion, String sPrimaryKeyName,
			String sPrimaryKeyValue, String sOrgName, String sDivName, String sUnitName)
	{
		// A null access group is skipped by cachePath as blank, so the path ends at the last
		// non-blank of the unit, division and organization.
		return deleteCacheDirectory(oPublic, sRuleSetName, sRuleSetVersion, sPrimaryKeyName, sPrimaryKeyValue, sOrgName,
				sDivName, sUnitName, null);
	}

	/**
	 * Like deleteCache, with the caches of one access group (workbench profile) as the last level.
	 */
	@Override
	public String deleteCacheDirectory(PublicAPI oPublic, String sRuleSetName, String sRuleSetVersion, String sPrimaryKeyName,
			String sPrimaryKeyValue, String sOrgName, String sDivName, String sUnitName, String sWBProf)
	{
		// Every path starts with the ruleset. A blank one would be skipped by cachePath together
		// with the tenant level after it, so the path would begin at the next part.
		if (isBlank(sRuleSetName))
		{
			return "No lookup list cache named: the ruleset is blank";
		}
		// For example, MyRules, 01-01-01, ClassA, blank, Org, then three blanks, on a
		// single-tenant node give MyRules/01-01-01/ClassA/Org/.
		String partialPath = cachePath(oPublic, sRuleSetName, sRuleSetVersion, sPrimaryKeyName, sPrimaryKeyValue, sOrgName,
				sDivName, sUnitName, sWBProf);
		String root = getRoot(oPublic);
		// true removes the directory itself along with its files. A directory that does not exist
		// is only logged at debug level.
		deleteDirectory(root, partialPath, true);
		// The targeted path is returned whether or not anything was there to delete.
		return root + partialPath;
	}

	/**
	 * Deletes the caches of one class (key name) under one ruleset.
	 */
	@Override
	public String deleteClassCache(String sRuleSetName, String sPrimaryKeyName)
	{
		if (isBlank(sRuleSetName) || isBlank(sPrimaryKeyName))
		{
			return "No lookup list cache named: the ruleset or the class is blank";
		}
		// This variant has no PublicAPI argument, so the current thread's is used for both the
		// tenant name and the root.
		PublicAPI tools = ThreadContainer.get().getPublicAPI();
		String partialPath = cachePath(tools, sRuleSetName, sPrimaryKeyName);
		String root = getRoot(tools);
		deleteDirectory(root, partialPath, true);
		return root + partialPath;
	}

	@Override
	public void deleteDirectory(String sRoot, String sPartialPath, boolean bDeleteRoot)
	{
		deleteDirectory(sRoot, sPartialPath, bDeleteRoot, null);
	}

	/**
	 * Deletes the cache files of the choice under sRoot + sPartialPath, its subdirectories
	 * included; with bDeleteRoot the directories go as well, once empty.
	 */
	@Override
	public void deleteDirectory(String sRoot, String sPartialPath, boolean bDeleteRoot, String sModChoice)
	{
		// The two are joined without adding a separator. sRoot must therefore end with one when
		// the partial path does not begin with one, and paths from cachePath never begin with one.
		PRFile dir = new PRFile(sRoot + (sPartialPath == null ? "" : sPartialPath));
		// Covers both a missing path and a plain file; nothing is deleted in either case.
		if (!dir.isDirectory())
		{
			oLog.debug("No lookup list cache directory " + dir.getAbsolutePath());
			return;
		}
		try
		{
			if (bDeleteRoot)
			{
				if (isBlank(sModChoice))
				{
					PREngineProvider.getExec().getOSFileUtils().deleteDirectory(dir, true);
				}
				else
				{
					// mask turns a choice such as ".xml" into the pattern "*.xml" that OSFileUtils
					// receives.
					PREngineProvider.getExec().getOSFileUtils().deleteDirectory(dir, mask(sModChoice), true);
				}
			}
			else
			{
				// Without bDeleteRoot the walk is done here, so dir itself stays.
				deleteContents(dir, sModChoice);
			}
		}
		catch (IOException e)
		{
			// An IOException from OSFileUtils is logged and swallowed, so callers see no failure.
			oLog.error("Failed to delete lookup list cache directory " + dir.getAbsolutePath(), e);
		}
	}

	/**
	 * Deletes the files of the choice in aDir and below, keeping aDir; with no choice the
	 * subdirectories go whole.
	 */
	private static void deleteContents(PRFile aDir, String aModChoice)
	{
		// listFiles gives null when the directory cannot be listed, and this level then ends
		// quietly.
		PRFile[] files = aDir.listFiles();
		if (files == null)
		{
			return;
		}
		for (PRFile file : files)
		{
			if (file.isDirectory())
			{
				if (isBlank(aModChoice))
				{
					// With a blank choice each subdirectory goes whole, while the files at this
					// level are deleted one by one below.
					PREngineProvider.getExec().getOSFileUtils().deleteDirectory(file, true);
				}
				else
				{
					// With a choice, subdirectories are kept and only their matching files are
					// removed, at every depth.
					deleteContents(file, aModChoice);
				}
			}
			else if (isBlank(aModChoice) || file.getName().endsWith(aModChoice))
			{
				// Matching is on the end of the file name: choice ".xml" matches "list.xml" but
				// not "list.xml.bak".
				deleteFile(file);
			}
		}
	}

	/**
	 * Deletes the cache files of the choice in the directory sFilePath (not below it).
	 */
	@Override
	public void deleteFiles(String sFilePath, String sDotModChoice)
	{
		PRFile dir = new PRFile(sFilePath);
		if (!dir.isDirectory())
		{
			return;
		}
		try
		{
			// A blank choice gives the mask "*", which covers every file.
			PREngineProvider.getExec().getOSFileUtils().deleteDirectory(dir, mask(sDotModChoice), false);
		}
		catch (IOException e)
		{
			oLog.error("Failed to delete lookup list cache files in " + sFilePath, e);
		}
	}

	/**
	 * Deletes the cache file sFileName + sFileExtn and the one of the choice beside it
	 * (sFileName + sDotModChoice).
	 */
	@Override
	public void deleteFiles(String sFileName, String sFileExtn, String sDotModChoice)
	{
		// A null extension means sFileName is already the full name.
		deleteFile(new PRFile(sFileName + (sFileExtn == null ? "" : sFileExtn)));
		if (!isBlank(sDotModChoice))
		{
			// For example, sFileName /root/a, extension ".dat" and choice ".xml" delete
			// /root/a.dat and /root/a.xml.
			deleteFile(new PRFile(sFileName + sDotModChoice));
		}
	}

	private static void deleteFile(PRFile aFile)
	{
		// isFile is tested first, so a missing file or a directory is passed over silently; only a
		// failed delete is logged.
		if (aFile.isFile() && !aFile.delete())
		{
			oLog.warn("Cannot delete lookup list cache file: " + aFile.getAbsolutePath());
		}
	}

	private static String mask(String aModChoice)
	{
		// A blank choice gives "*"; ".xml" gives "*.xml".
		return isBlank(aModChoice) ? "*" : "*" + aModChoice;
	}

	private static String getRoot(PublicAPI aTools)
	{
		// The cast requires the PublicAPI to be a PegaAPI; any other implementation fails with
		// ClassCastException.
		return ((PegaAPI) aTools).getStaticContentUtils().getLookupListRoot();
	}

	/**
	 * The non-blank parts joined by "/", the tenant's name after the first on a multi-tenant node.
	 */
	private static String cachePath(PublicAPI aTools, String... aParts)
	{
		StringBuilder path = new StringBuilder();
		// In this class's calls index 0 is always the ruleset, so the tenant level follows it:
		// MyRules/Tenant1/ClassA/ on a multi-tenant node.
		for (int i = 0; i < aParts.length; i++)
		{
			// Blank parts are skipped without leaving an empty level, so two non-blank parts are
			// always joined by exactly one "/".
			if (isBlank(aParts[i]))
			{
				continue;
			}
			path.append(aParts[i]).append('/');
			if (i == 0 && PREngineProvider.getData().isMultiTenantEnvironment())
			{
				path.append(((PegaRequestor) aTools.getThread().getRequestor()).getTenantName()).append('/');
			}
		}
		return path.toString();
	}

	private static boolean isBlank(String aValue)
	{
		// Whitespace-only text counts as blank.
		return aValue == null || aValue.trim().length() == 0;
	}
}
