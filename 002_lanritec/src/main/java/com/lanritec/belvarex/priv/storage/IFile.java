package com.lanritec.belvarex.priv.storage;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;

/**
 * A virtualized interface for java.io.File. Unlike <code>java.io.File</code>
 * an <code>IFile</code> need not represent an actual physical file or
 * directory in the physical filesystem of the machine where the application
 * is executing.<br/>
 * <br/>
 * See {@link FileStorage} for more information.
 *
 */
public interface IFile
{
	/**
	 * Registers this file's revision string with ModuleVersion when the interface is loaded.
	 */
	public static final String VERSION   =
		ModuleVersion.register("$Id: IFile.java 0 2019-10-10 14:59:51Z - $"); //$NON-NLS-1$

	public static final String COPYRIGHT = "Copyright (c) 2005 Pegasystems Inc."; //$NON-NLS-1$


	/**
	 * Returns true if the file or directory represented by this object
	 * is one that can and may be read from.
	 *
	 * @return true if this object represents a readable file or directory.
	 */
	boolean canRead();

	/**
	 * Returns true if the file or directory represented by this object
	 * is one that can and may be written to.
	 *
	 * @return true if this object represents a writable file or directory.
	 */
	boolean canWrite();

	/**
	 * Attempts to delete the object (file or directory) represented by this
	 * <code>IFile</code> instance. A directory marked for deletion can only
	 * be successfully deleted if it is empty, and there are no active locks
	 * on any nested file or directory.
	 *
	 * @return true if the object represented by this <code>IFile</code>
	 *  was successfully deleted.
	 */
	boolean delete();

	/**
	 * Returns true if the file or directory represented by this object
	 * exists in the structure represented by this instance of
	 * {@link FileStorage}.
	 *
	 * @return true if this object represents a file or directory that
	 *  exists.
	 */
	boolean exists();

	/**
	 * @see java.io.File#getAbsoluteFile()
	 */
	IFile getAbsoluteFile();

	/**
	 * @see java.io.File#getAbsolutePath()
	 */
	String getAbsolutePath();

	/**
	 * @see java.io.File#getCanonicalFile()
	 */
	IFile getCanonicalFile() throws IOException;

	/**
	 * @see java.io.File#getCanonicalPath()
	 */
	String getCanonicalPath() throws IOException;

	/**
	 * @see java.io.File#getName()
	 */
	String getName();

	/**
	 * @see java.io.File#getParent()
	 */
	String getParent();

	/**
	 * @see java.io.File#getParentFile()
	 */
	IFile getParentFile();

	/**
	 * @see java.io.File#isDirectory()
	 */
	boolean isDirectory();

	/**
	 * @see java.io.File#isFile()
	 */
	boolean isFile();

	/**
	 * @see java.io.File#lastModified()
	 */
	long lastModified();

	/**
	 * @see java.io.File#length()
	 */
	long length();

	/**
	 * @see java.io.File#list()
	 */
	String[] list();

	/**
	 * @see java.io.File#listFiles()
	 */
	IFile[] listFiles();

	/**
	 * @see java.io.File#mkdir()
	 */
	boolean mkdir();

	/**
	 * @see java.io.File#mkdirs()
	 */
	boolean mkdirs();


	/**
	 * @see java.io.File#renameTo(java.io.File)
	 */
	boolean renameTo(IFile aFile);

	/**
	 * @see java.io.File#setLastModified(long)
	 */
	boolean setLastModified(long aTime);

	/**
	 * Returns the lock code of the object (file or directory) represented
	 * by this <code>IFile</code> instance.
	 *
	 * @return the lock code of the file or directory.
	 */
	int getLockCode();

}
