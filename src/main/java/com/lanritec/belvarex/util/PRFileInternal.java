package com.lanritec.belvarex.util;

import edu.emory.mathcs.backport.java.util.Arrays;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.storage.IFile;
import com.lanritec.belvarex.priv.storage.PRFileInternalURLHandler;
import com.lanritec.belvarex.priv.storage.StorageUtils;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRFilenameFilter;
import com.lanritec.belvarex.pub.util.PROutputStream;
import com.lanritec.belvarex.storage.FileStorageManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.ArrayList;
import java.util.List;

/**
 * File wrapper whose storage is an IFile obtained from FileStorageManager; the parent for a child
 * file must itself be a PRFileInternal.
 */
public class PRFileInternal extends PRFile
{
	private static final String VERSION = ModuleVersion.register("$Id: PRFileInternal.java 125306 2015-02-24 05:40:29Z jsmith $");

	private static final LogHelper oLog = new LogHelper(PRFileInternal.class);

	/*
	 * FIELDS
	 */
	private final IFile impl;

	/**
	 * Constructor Initializes the implementation object with either a PRFile or
	 * a string based on parms
	 */
	public PRFileInternal(PRFile aParent, String aChild)
	{
		this(createImpl(aParent, aChild));
	}

	/**
	 * Construtor initializing the impl with aFileSpec
	 */
	public PRFileInternal(String aFileSpec)
	{
		this(createImpl(aFileSpec));
	}

	/**
	 * Keeps the IFile both in the superclass and locally, so the methods here can call it directly
	 * without going through PRFile.
	 */
	private PRFileInternal(IFile aImpl)
	{
		super(aImpl);
		impl = aImpl;
	}

	/**
	 * Method to set the path on impl given aFileSpec
	 * 
	 * @param aFileSpec
	 *            : file to be created
	 * @return : IFile object which is a PRFileInternal
	 */
	private static IFile createImpl(String aFileSpec)
	{
		if (oLog.isDebugEnabled())
			oLog.debug("aFileSpec:" + aFileSpec);

		// A null spec fails fast here with NullPointerException rather than being passed to the
		// storage manager.
		if (aFileSpec == null)
			throw new NullPointerException();

		IFile mImpl = FileStorageManager.getFile(aFileSpec, true);
		return mImpl;
	}

	/**
	 * Method to set the relative path on the parent passed and return a file
	 * which is PRFileInternal
	 * 
	 * @param aParent
	 *            : parent path of the following father
	 * @param aChild
	 *            : child path of the parent
	 * @return : IFile in the relative path setup
	 */
	private static IFile createImpl(PRFile aParent, String aChild)
	{
		if (oLog.isDebugEnabled())
		{
			String parentPath = (aParent != null) ? aParent.getAbsolutePath() : "";
			oLog.debug("PRFileInternal aParent's absoultePath:" + parentPath + "Child:" + aChild);
		}
		IFile mImpl;

		// A null child is rejected even when the parent is null.
		if (aChild == null)
			throw new NullPointerException();

		// With no parent, the child is resolved on its own as a full file spec.
		if (aParent == null)
			return FileStorageManager.getFile(aChild, true);

		// Only a PRFileInternal parent is accepted; any other PRFile raises ClassCastException.
		if (!(aParent instanceof PRFileInternal))
			throw new ClassCastException("PRFile object should not be used as parent to construct PRFileInternal Object");

		// eliminate child like ../ etc which would resolve to same
		// normalize it
		String sNormalizedPath = StorageUtils.normalizeRelativePath(aChild);

		// A parent that is an existing directory or ends with "/" is used as the
		// base for the child path.
		if ((aParent.exists() && aParent.isDirectory()) || aParent.getAbsolutePath().endsWith("/"))
		{
			mImpl = FileStorageManager.getFile(StorageUtils.evaluateRelativePath(aParent.getAbsolutePath(), sNormalizedPath), true);
		}
		else
		{// Otherwise resolve the child against the parent's parent.
			// The parent is treated as a file, so the child becomes its sibling: a parent
			// "a/b.txt" with child "c" resolves against "a".
			mImpl = FileStorageManager.getFile(StorageUtils.evaluateRelativePath(aParent.getParent(), sNormalizedPath), true);
		}

		return mImpl;
	}

	/**
	 * Return the IFile's return which is a PRFileInternal of the path specified
	 * at aChild
	 */
	@Override
	public PRFileInternal getChildFile(String aChild)
	{
		return new PRFileInternal(this, aChild);
	}

	@Override
	public PRFileInternal getAbsoluteFile()
	{
		// Returns this object itself, not a copy.
		return this;
	}

	@Override
	public PRFileInternal getCanonicalFile() throws IOException
	{
		return new PRFileInternal(impl.getCanonicalFile());
	}

	/**
	 * Return IFile's return i.e File's parent
	 */
	@Override
	public PRFileInternal getParentFile()
	{
		return new PRFileInternal(impl.getParentFile());
	}

	/**
	 * Return the array of files which exists in that directory i.e FILE's
	 * return
	 */
	@Override
	public PRFileInternal[] listFiles()
	{
		// The cast works because the helper builds a PRFileInternal[] when not asked for a list.
		// It returns null when the directory cannot be listed.
		return (PRFileInternal[]) listFilesHelper(false);
	}

	/**
	 * Return aListHelper as a list
	 */
	public List<PRFileInternal> listFilesAsList()
	{
		return (List<PRFileInternal>) listFilesHelper(true);
	}

	/**
	 * Method to return the collections of IFile array as PRFileInternal files
	 * 
	 * @param aReturnList
	 *            : IFile array as list or not?
	 * @return : return the IFile's return as PRFileInternal files
	 */
	private Object listFilesHelper(boolean aReturnList)
	{
		// Null from the IFile listing is passed back as null rather than as an empty result.
		IFile[] ifResults = impl.listFiles();
		if (ifResults == null)
		{
			return null;
		}
		PRFileInternal[] prfResults = new PRFileInternal[ifResults.length];
		for (int i = 0; i < ifResults.length; i++)
		{
			prfResults[i] = new PRFileInternal(ifResults[i]);
		}
		if (aReturnList)
		{
			// The list is backed by the array, so it has a fixed size.
			return Arrays.asList(prfResults);
		}
		return prfResults;
	}

	/** Lists the files whose names are accepted by the filter. */
	@Override
	public PRFileInternal[] listFiles(PRFilenameFilter aFilter)
	{
		IFile[] ifResults = impl.listFiles();
		if (ifResults == null)
		{
			return null;
		}
		List<PRFile> prfResults = new ArrayList<PRFile>();
		for (int i = 0; i < ifResults.length; i++)
		{
			IFile currentFile = ifResults[i];
			// The filter receives this directory and the bare entry name, not the full path.
			if (aFilter.accept(this, currentFile.getName()))
			{
				prfResults.add(new PRFileInternal(currentFile));
			}
		}
		return prfResults.toArray(new PRFileInternal[prfResults.size()]);
	}

	/**
	 * Create temporary directory method
	 * @param aNamePrefix
	 * @param aNameSuffix
	 * @return
	 * @throws IOException
	 */
	public static PRFileInternal createTempDir(String aNamePrefix, String aNameSuffix) throws IOException
	{
		return createTempDir(aNamePrefix, aNameSuffix, null);
	}

	/**
	 * create temporary directory method
	 * @param aNamePrefix
	 * @param aNameSuffix
	 * @param aInDirectory
	 * @return
	 * @throws IOException
	 */
	public static synchronized PRFileInternal createTempDir(String aNamePrefix, String aNameSuffix, PRFile aInDirectory) throws IOException
	{
		// A null prefix is not defaulted, so aNamePrefix.length() below throws
		// NullPointerException.
		if (aNameSuffix == null)
		{
			aNameSuffix = "_tempDir";
		}
		if (aInDirectory == null)
		{
			aInDirectory = new PRFileInternal("file://default:/");
		}

		if (aInDirectory.getAbsolutePath().startsWith("file://"))
		{
			if (!aInDirectory.exists())
			{
				aInDirectory.mkdirs();
			}
		}

		if (!aInDirectory.canWrite())
		{
			throw new IOException("Unable to write to " + aInDirectory.getAbsolutePath());
		}

		boolean bCreatedDir = false;
		int nAttemptCounter = 0;
		PRFileInternal prfResult = null;

		while (!bCreatedDir)
		{

			// Capacity allows the prefix, the suffix and up to ten characters for the index.
			StringBuilder sbFileName = StringBuilderFactory.acquire(aNamePrefix.length() + aNameSuffix.length() + 10);
			sbFileName.append(aNamePrefix);
			// Each attempt reads gUniqueIndex again under its lock, so a retry uses a new name as
			// long as getValue changes between calls.
			synchronized (gUniqueIndex)
			{
				sbFileName.append(gUniqueIndex.getValue());
			}
			sbFileName.append(aNameSuffix);

			prfResult = new PRFileInternal(aInDirectory, StringBuilderFactory.exchangeForString(sbFileName));

			// now lets create this file.
			if (prfResult.exists())
			{
				throw new IOException("Attempt to create a Unique temp directory which already exist: " + prfResult.getAbsolutePath());
			}
			bCreatedDir = prfResult.mkdirs();

			// Stop after repeated attempts
			if (++nAttemptCounter > 5)
			{
				throw new IOException("Failed to create directory" + prfResult.getAbsolutePath());
			}
		}
		return prfResult;
	}

	/*
	 * Creates a uniquely named temp file, retrying when writing it fails and
	 * rethrowing the last failure once the attempts run out.
	 */
	public static synchronized PRFileInternal createTempFile(String aNamePrefix, String aNameSuffix, PRFile aInDirectory) throws IOException
	{
		if (aNameSuffix == null)
		{
			aNameSuffix = ".tempfile";
		}

		if (aInDirectory == null)
		{
			aInDirectory = new PRFileInternal("file://default:/");
		}

		if (!aInDirectory.canWrite())
		{
			throw new IOException("Unable to write to " + aInDirectory.getAbsolutePath());
		}

		boolean bCreatedFile = false;
		int nAttemptCounter = 0;
		PRFileInternal prfResult = null;

		while (!bCreatedFile)
		{

			StringBuilder sbFileName = StringBuilderFactory.acquire(aNamePrefix.length() + aNameSuffix.length() + 10);
			sbFileName.append(aNamePrefix);
			synchronized (gUniqueIndex)
			{
				sbFileName.append(gUniqueIndex.getValue());
			}
			sbFileName.append(aNameSuffix);

			prfResult = new PRFileInternal(aInDirectory, StringBuilderFactory.exchangeForString(sbFileName));

			// now lets create this file.
			if (prfResult.exists())
			{
				throw new IOException("Attempt to create a Unique temp file which already exist: " + prfResult.getAbsolutePath());
			}

			try
			{
				// Writing one zero byte creates the file, so a temp file is never empty: its
				// length is 1.
				PROutputStream prosTouch = new PROutputStream(prfResult);
				prosTouch.write(0);
				prosTouch.close();
				bCreatedFile = true;
			}
			catch (IOException ioEx)
			{
				// Creating the temp file can fail transiently; retry and
				// throw the exception that we last encountered.
				prfResult = null;
				oLog.debug("Failed in attempt to create temp file", ioEx);
				// Stop after repeated attempts
				if (++nAttemptCounter > 5)
				{
					throw ioEx;
				}
			}
		}
		return prfResult;
	}

	/**
	 * This will return a URL for the PRFile.
	 * 
	 * @return URL The return value can be null.
	 */
	@Override
	public URL toURL() throws MalformedURLException
	{
		URL theURL = null;

		// Without a security manager the URL is built directly. Otherwise the privileged block
		// below builds it.
		if (System.getSecurityManager() == null)
		{
			// The "pegavfs" scheme is handled by PRFileInternalURLHandler, not by the JVM's
			// built-in handlers.
			theURL = new URL("pegavfs", "", 0, getAbsolutePath(), PRFileInternalURLHandler.getInstance());
		}
		else
		{
			try
			{
				theURL = (URL) AccessController.doPrivileged(new PRFileInternalClosure(this));
			}
			catch (PrivilegedActionException e)
			{
				// Checked causes other than MalformedURLException are swallowed, and null is
				// returned.
				Throwable t = e.getCause();
				if (t instanceof MalformedURLException)
				{
					throw (MalformedURLException) t;
				}
				else if (t instanceof RuntimeException)
				{
					throw (RuntimeException) t;
				}
			}
		}

		return theURL;
	}

}
