package com.lanritec.belvarex.priv.storage;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The basic FileStorage interface.
 */
public interface FileStorage
{
	/**
	 * Registers this file's revision string with ModuleVersion when the interface is loaded.
	 */
	public static final String VERSION   =
		ModuleVersion.register("$Id: FileStorage.java 0 2019-10-10 14:59:51Z - $");  //$NON-NLS-1$

	public static final String COPYRIGHT = "Copyright (c) 2005 Pegasystems Inc."; //$NON-NLS-1$


	/**
	 * Returns an {@link IFile} instance representing a file or directory
	 * at a particular path.
	 *
	 * @param aPath the pathname to the physical object represented by the
	 * given <code>IFile</code> instance.
	 *
	 * @return an <code>IFile</code> instance for the file at the given pathname.
	 */
	IFile getFile(String aPath);


	/**
	 * Returns the type of this <code>FileStorage</code>. This will be a
	 * short name for this type of storage.
	 *
	 * @return the storage type;
	 */
	String getType();

	/**
	 * Returns the name used to access this storage. The meaning of this
	 * name is storage dependent. For local storage this may be a filename
	 * or base directory path - for database storage this may be a table name.
	 *
	 * @return the path (or other name) used to access this storage.
	 */
	String getPath();

	InputStream getInputStream(String aPath) throws IOException;

	OutputStream getOutputStream(String aPath) throws IOException;

	OutputStream getOutputStream(String aPath, boolean append) throws IOException;
	
	/**
	 * Each storage type sets the character rules that StorageUtils.normalizeRelativePath applies
	 * to paths for that store.
	 */
	public enum FileStorageType {
		/**
		 * CLOUD overrides all three rules: it bans no characters and allows both colons and
		 * backslashes in path elements.
		 */
		CLOUD{
			public String[] getIllegalCharacters() {
				return new String[] { };
			}
			public boolean isColonAllowedInPathElements() {
				return true;
			}
			public boolean isBackslashAllowedInPathElements() {
				return true;
			}
		}, DB, LOCAL;

		public String[] getIllegalCharacters() {
			return StorageUtils.WINDOWS_ILLEGAL_CHARS;
		}
		public boolean isColonAllowedInPathElements() {
			return false;
		}
		public boolean isBackslashAllowedInPathElements() {
			return false;
		}
	}
	
	FileStorageType getStoreType();
}
