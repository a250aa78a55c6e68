package com.lanritec.belvarex.storage;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.PRFile;

public interface FileStorageUtils
{
	public static final String VERSION = ModuleVersion.register("$Id: FileStorageUtils.java 183780 2016-03-25 16:43:20Z ChrisWalden $");

	/**
	 * Convert a file to the tenant root for the currently registered tenant / user
	 */
	public abstract String convertToTenantRoot(String afilePath);

	/**
	 * Same as the one-argument form, but for the given tenant hash rather than the one of the
	 * current requestor.
	 */
	public abstract String convertToTenantRoot(String afilePath, String aTenantHash);
	
	/**
	 * Get a compressed file
	 * 
	 * @param aFilePath
	 *            the file to return
	 * @param aCompressedExtension
	 *            - extension to apply for compressed file e.g. .gz2; may be empty
	 * @return the PRFile representing the file in question
	 */
	public abstract PRFile getCompressedPRFileInternal(String aFilePath, String aCompressedExtension);
	
	/**
	 * Get a path where new files should be created for the provided tenantHash
	 * @param aTenantHash the tenantHash to get the tenant root for
	 * @return the root directory for the tenant; should return with a trailing "/" so it can be concatenated with a path immediately
	 */
	public String getTenantRoot(final String aTenantHash);
	
	/**
	 * Lock a particular file to ensure no other process is either reading or writing it. This method will
	 * block until the lock is obtained. This should be used with a finally block calling unlock to ensure
	 * calls work properly.
	 * 
	 * @param file - the file to lock. Only non-compressed files will be recognized.
	 */
	public void lock(PRFile file);
	
	/**
	 * 
	 * @param file - the file to unlock. Only non-compressed files will be recognized.
	 */
	public void unlock(PRFile file);
	
	/**
	 * Resolves the storage path used as the lock key; lock and unlock must resolve to the same key
	 * for one file.
	 */
	public String getRealPathForFile(PRFile aFile);

}
