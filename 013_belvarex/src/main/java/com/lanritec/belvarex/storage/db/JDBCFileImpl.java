package com.lanritec.belvarex.storage.db;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.storage.FileStorageException;
import com.lanritec.belvarex.priv.storage.IFile;
import com.lanritec.belvarex.pub.PRRuntimeException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * An IFile view of one pr_file_store row, addressed by a path relative to mURLPrefix. exists and
 * isDirectory results are cached per instance.
 */
public class JDBCFileImpl implements IFile
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: JDBCFileImpl.java,v 1.3 2006/04/26 21:05:51 devuser Exp $");

	private static final LogHelper oLog = new LogHelper(JDBCFileImpl.jdbcFileImplClass == null ? (JDBCFileImpl.jdbcFileImplClass = lookupClass("com.lanritec.belvarex.storage.db.JDBCFileImpl")) : JDBCFileImpl.jdbcFileImplClass);

	private JDBCStorage mStorageHandle;
	private String mURLPrefix;
	private String mRelativePath;
	private String mAbsoluteURL;

	// cached values - only updated when the item is created or when called
	private Boolean mCachedExists = null;
	private Boolean mCachedIsDirectory = null;

	static Class jdbcFileImplClass;

	public JDBCFileImpl(JDBCStorage aStorageHandle, String aURLPrefix, String aPath)
	{
		super();

		mStorageHandle = aStorageHandle;
		mURLPrefix = aURLPrefix;

		// The relative path always starts with "/", so "a/b" becomes "/a/b" and the URL is prefix
		// + "/a/b".
		if (!aPath.startsWith("/"))
			aPath = "/" + aPath;

		mRelativePath = aPath;

		mAbsoluteURL = aURLPrefix + mRelativePath;

		// directories get a trailing slash on their URL
		try
		{
			// If the check fails, the error is only logged and the URL keeps no trailing slash;
			// isDirectory can add the slash later.
			if (mStorageHandle.isDirectory(aPath) && !mAbsoluteURL.endsWith("/"))
				mAbsoluteURL = mAbsoluteURL + "/";
		}
		catch (FileStorageException fsEx)
		{
			oLog.debug("Error accessing database to check for directory existance", fsEx);
		}
	}

	// ================================================================
	// major functionality methods - these will normally be called...

	public boolean canRead()
	{
		return true;
	}

	public boolean canWrite()
	{
		return true;
	}

	public synchronized boolean delete()
	{
		// Only empty directories may be deleted; a directory that still has entries returns false
		// without touching storage.
		if (this.isDirectory())
		{
			String[] sEntries = this.list();

			if ((sEntries != null) && (sEntries.length != 0))
				return false;
		}

		try
		{
			mCachedExists = null;
			mCachedIsDirectory = null;

			// The cache is keyed by absolute URL here, while renameTo removes entries by relative
			// path.
			JDBCFileImplCache.removeEntry(mAbsoluteURL);
			return mStorageHandle.deleteFile(mRelativePath);
		}
		catch (FileStorageException fsEx)
		{
			oLog.error("Error checking for the existance of " + mRelativePath, fsEx);
			throw new PRRuntimeException("Error checking for the existance of " + mRelativePath);
		}
	}

	public synchronized boolean exists()
	{
		// return the cached value if it's there
		if (mCachedExists != null)
			return mCachedExists.booleanValue();

		String sLookup = mRelativePath;

		// The trailing slash is stripped before the lookup, so "/dir/" is checked as "/dir".
		if (sLookup.endsWith("/"))
			sLookup = sLookup.substring(0, sLookup.length() - 1);

		try
		{
			mCachedExists = mStorageHandle.fileExists(sLookup) ? Boolean.TRUE : Boolean.FALSE;

			return mCachedExists.booleanValue();
		}
		catch (FileStorageException fsEx)
		{
			oLog.error("Error checking for the existance of " + mRelativePath, fsEx);
			throw new PRRuntimeException("Error checking for the existance of " + mRelativePath);
		}
	}

	public synchronized IFile getAbsoluteFile()
	{
		return this;
	}

	public synchronized String getAbsolutePath()
	{
		return mAbsoluteURL;
	}

	public synchronized IFile getCanonicalFile() throws IOException
	{
		return this;
	}

	public synchronized String getCanonicalPath() throws IOException
	{
		return mAbsoluteURL;
	}

	public synchronized String getName()
	{
		// remove the trailing slash, then pull off the last path-component

		int nLastSlash = mRelativePath.lastIndexOf('/');

		// Because the constructor adds a leading slash, this branch only runs if mRelativePath is
		// changed to a value without one.
		if (nLastSlash == -1)
		{
			if (mRelativePath.length() != 0)
			{
				return mRelativePath;
			}
			else
			{
				return "/";
			}
		}
		else if ((nLastSlash + 1) == mRelativePath.length())
		{
			// we have a trailing slash - the point is to pull off everything after
			// the next-to-last slash

			int nBeforeLastSlash = mRelativePath.lastIndexOf('/', nLastSlash - 1);

			// For "/a/b/" the last slash is at 4 and the one before it at 2, so this returns "b".
			return mRelativePath.substring(nBeforeLastSlash + 1, nLastSlash);
		}

		return mRelativePath.substring(nLastSlash + 1);
	}

	public synchronized String getParent()
	{
		// if we have a single slash, our parent is the URLPrefix
		if (mRelativePath.equals("/") || (mRelativePath.indexOf('/') == -1))
		{
			return mURLPrefix;
		}

		// For "/a/b" this gives prefix + "/a"; for "/a" the result is just the prefix.
		int nLastSlash = mRelativePath.lastIndexOf('/');

		// we need to check to see if the last slash was the last character
		if (nLastSlash == (mRelativePath.length() - 1))
		{
			nLastSlash = mRelativePath.lastIndexOf('/', nLastSlash - 1);
		}

		return mURLPrefix + mRelativePath.substring(0, nLastSlash);
	}

	public synchronized IFile getParentFile()
	{
		// if we have a single slash, our parent is the root
		if (mRelativePath.equals("/") || (mRelativePath.indexOf('/') == -1))
		{
			return JDBCFileImplCache.getFileImpl(mStorageHandle, mURLPrefix, "/");
		}

		int nLastSlash = mRelativePath.lastIndexOf('/');

		// we need to check to see if the last slash was the last character
		if (nLastSlash == (mRelativePath.length() - 1))
		{
			nLastSlash = mRelativePath.lastIndexOf('/', nLastSlash - 1);
		}

		// The substring keeps the trailing slash, so "/a/b" maps to the parent path "/a/".
		return JDBCFileImplCache.getFileImpl(mStorageHandle, mURLPrefix, mRelativePath.substring(0, nLastSlash + 1));
	}

	public synchronized boolean isDirectory()
	{
		// if we already have a cached is-directory value, return that
		if (mCachedIsDirectory != null)
			return mCachedIsDirectory.booleanValue();

		try
		{
			boolean bResult = mStorageHandle.isDirectory(mRelativePath);

			// A directory's URL gets its trailing slash the first time it is recognised as one.
			if (bResult && !mAbsoluteURL.endsWith("/"))
				mAbsoluteURL = mAbsoluteURL + "/";

			mCachedIsDirectory = bResult ? Boolean.TRUE : Boolean.FALSE;

			return bResult;
		}
		catch (FileStorageException fsEx)
		{
			throw new PRRuntimeException("Unable to validate that " + mRelativePath + " is a directory");
		}
	}

	public synchronized boolean isFile()
	{
		return ((!isDirectory()) && exists());
	}

	public synchronized long lastModified()
	{
		try
		{
			Date dtResult = mStorageHandle.getLastUpdatedDateTime(mRelativePath);

			// A missing timestamp is reported as 0, the same as java.io.File reports for a missing
			// file.
			return dtResult != null ? dtResult.getTime() : 0;
		}
		catch (FileStorageException fsEx)
		{
			oLog.error("Error checking last-modified timestamp of " + mRelativePath, fsEx);
			throw new PRRuntimeException("Error checking last-modified timestamp of " + mRelativePath);
		}
	}

	public synchronized long length()
	{
		try
		{
			return mStorageHandle.getFileSize(mRelativePath);
		}
		catch (FileStorageException fsEx)
		{
			oLog.error("Error checking length of " + mRelativePath, fsEx);
			throw new PRRuntimeException("Error checking length of " + mRelativePath);
		}
	}

	public synchronized String[] list()
	{
		// Like java.io.File, this returns null when the path is not a directory.
		if (!isDirectory())
			return null;

		String[] sMatches = null;

		try
		{
			sMatches = mStorageHandle.list(mRelativePath);
		}
		catch (FileStorageException fsEx)
		{
			oLog.error("Error running list of " + mRelativePath, fsEx);
			throw new PRRuntimeException("Error running list of " + mRelativePath);
		}

		return sMatches;
	}

	public synchronized IFile[] listFiles()
	{
		if (!isDirectory())
			return null;

		String[] sMatches = null;
		JDBCFileImpl[] dfiResults = null;

		try
		{
			sMatches = mStorageHandle.list(mRelativePath);
		}
		catch (FileStorageException fsEx)
		{
			oLog.error("Error running list of " + mRelativePath, fsEx);
			throw new PRRuntimeException("Error running list of " + mRelativePath);
		}

		if (sMatches != null)
		{
			dfiResults = new JDBCFileImpl[sMatches.length];

			for (int i = 0; i < sMatches.length; i++)
			{
				dfiResults[i] = JDBCFileImplCache.getFileImpl(mStorageHandle, mURLPrefix, sMatches[i]);
			}
		}

		return dfiResults;
	}

	public synchronized boolean mkdir()
	{
		// if the directory already exists, we can consider this a success
		if (isDirectory())
			return true;

		// Only one level is created; if the parent is missing this returns false, and mkdirs is
		// the method that creates ancestors.
		if (getParentFile().isDirectory())
		{
			try
			{
				boolean bResult = mStorageHandle.createDirectory(mRelativePath);

				if (bResult && !mAbsoluteURL.endsWith("/"))
					mAbsoluteURL = mAbsoluteURL + "/";

				mCachedIsDirectory = bResult ? Boolean.TRUE : Boolean.FALSE;
				// A failed create leaves exists unknown (null) rather than false, so the next call
				// queries storage.
				mCachedExists = bResult ? Boolean.TRUE : null; // since we've successfully created the directory, we know it must exist

				return bResult;
			}
			catch (FileStorageException fsEx)
			{
				throw new PRRuntimeException("Unable to create directory", fsEx);
			}
		}

		return false;
	}

	public synchronized boolean mkdirs()
	{
		// if the directory already exists, nothing to do here
		if (isDirectory())
			return true;

		// we have to walk up the tree, then reverse
		boolean bFoundBase = false;
		ArrayList alCreateThese = new ArrayList();
		JDBCFileImpl jfiCurrent = this;

		// This walks up to the nearest existing directory. A file anywhere on the way stops it;
		// the root is assumed to be a directory, otherwise the loop would not end.
		while (!bFoundBase)
		{
			if (jfiCurrent.isDirectory())
			{
				bFoundBase = true;
			}
			else if (jfiCurrent.isFile())
			{
				// No directories found, but a file found - we cannot continue
				return false;
			}
			else
			{
				alCreateThese.add(jfiCurrent);
				jfiCurrent = (JDBCFileImpl) jfiCurrent.getParentFile();
			}
		}

		// now, we run down the array and create all directories, starting with the end of the list
		while (alCreateThese.size() != 0)
		{
			// The list is processed from the end, which creates ancestors before their children.
			jfiCurrent = (JDBCFileImpl) alCreateThese.remove(alCreateThese.size() - 1);

			try
			{
				boolean bResult = mStorageHandle.createDirectory(jfiCurrent.mRelativePath);

				jfiCurrent.mCachedIsDirectory = bResult ? Boolean.TRUE : Boolean.FALSE;
				jfiCurrent.mCachedExists = bResult ? Boolean.TRUE : null; // since we've successfully created the directory, we know it must exist

				if (!bResult)
					return false;
			}
			catch (FileStorageException fsEx)
			{
				throw new PRRuntimeException("Unable to create directory", fsEx);
			}
		}

		if (!mAbsoluteURL.endsWith("/"))
			mAbsoluteURL = mAbsoluteURL + "/";

		return true;
	}

	public synchronized boolean renameTo(IFile aDest)
	{
		// file should exist, and destination should not
		if (!exists() || aDest.exists())
			return false;

		// destination must be like us
		if (!(aDest instanceof JDBCFileImpl))
			return false;

		JDBCFileImpl jfiDest = (JDBCFileImpl) aDest;

		try
		{
			mStorageHandle.renameFile(mRelativePath, jfiDest.mRelativePath);

			// if we get here, we've successfully performed the rename
			// what we need to do now is clear the cache of the item we're renaming,
			// and we need to update ourselves

			JDBCFileImplCache.removeEntry(mRelativePath);

			jfiDest.clearCachedContent();

			// so, first, we update ourselves
			this.mAbsoluteURL = jfiDest.mAbsoluteURL;
			this.mCachedExists = null;
			this.mCachedIsDirectory = null;
			// This instance takes on the destination's identity, so the caches are cleared and
			// refilled from storage on the next query.
			this.mRelativePath = jfiDest.mRelativePath;
			this.mURLPrefix = jfiDest.mURLPrefix;

			return true;
		}
		catch (FileStorageException fsEx)
		{
			throw new PRRuntimeException("Failure renaming file", fsEx);
		}
	}

	// ================================================================
	// cache handling

	protected synchronized void clearCachedContent()
	{
		mCachedExists = null;
		mCachedIsDirectory = null;
	}

	static Class lookupClass (String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
