/*
 * Singleton that rewrites file paths so a per-tenant directory follows the storage scheme prefix,
 * builds compressed-file paths, and maps PRFiles to real paths for locking and streams. The
 * one-argument conversion takes its tenant from the requestor of the thread bound in
 * ThreadContainer. The lock and unlock calls key one shared KeybasedLock on the real path, so they
 * must be paired on the same file.
 */
package com.lanritec.belvarex.storage;

import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.KeybasedLock;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.util.PRFileInternal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileStorageUtilsImpl implements FileStorageUtils
{
	private static final String VERSION = ModuleVersion.register("$Id: FileStorageUtilsImpl.java 183782 2016-03-25 16:45:25Z ChrisWalden $");

	/**
	 * Created eagerly; the private constructor blocks other instances, so getInstance hands out
	 * this object.
	 */
	private static FileStorageUtilsImpl gInstance =  new FileStorageUtilsImpl();
	/**
	 * Static, so every caller locking the same real path contends on the same key.
	 */
	private static final KeybasedLock readWriteLock = new KeybasedLock();

	private FileStorageUtilsImpl() 
	{
		
	}
	
	public static FileStorageUtilsImpl getInstance() {
		return gInstance;
	}
	
	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.storage.FileStorageUtils#convertToTenantRoot(java.lang.String)
	 */
	@Override
	public String convertToTenantRoot(String afilePath) 
	{
		// Fails unless a thread is bound to the current context; the cast assumes it is an
		// IPRThread.
		IPRThread currThread = (IPRThread) ThreadContainer.get();
		if( currThread == null)
			throw new IllegalArgumentException("A PRThread is needed to complete processing");

		String currentTenantHash = currThread.getRequestor().getTenantIdentifier().getTenantHash();
		return convertToTenantRoot(afilePath, currentTenantHash);
	}
	
	@Override
	public String convertToTenantRoot(String afilePath, String aTenantHash) 
	{
		// inserts the tenant root right after the last ":/" of the path
		String tenantizedFilePath = afilePath.substring(0, afilePath.lastIndexOf(":/")+2) + getTenantRoot(aTenantHash) + afilePath.substring(afilePath.lastIndexOf(":/")+2);
		return tenantizedFilePath;
	}
	
	@SuppressWarnings("unused")
	private boolean isFilePathLLC(String afilePath) 
	{
		String strRoot = afilePath.substring(0,afilePath.lastIndexOf(":/")+2);
		String strRootLLc = "file://llc:/LLC/";
		String strRef = strRootLLc.substring(0, strRootLLc.lastIndexOf(":/")+2);
		return strRef.equals(strRoot);
	}

	@Override
	public PRFile getCompressedPRFileInternal(String aFilePath, String aCompressedExtension)
	{
		if(aFilePath == null || aFilePath.length() == 0)
		{
			throw new IllegalArgumentException("File path cannot be null or blank");
		}
		String aCompressedPath=null;
		// A null or empty extension keeps the path; otherwise ".gz" on "a/b.txt" gives
		// "a/b.txt.gz".
		if(aCompressedExtension == null || aCompressedExtension.length() == 0)
		{
			aCompressedPath=aFilePath;
		}else{
			aCompressedPath=StringUtils.concat(0,aFilePath,aCompressedExtension);
		}
		
		return new PRFileInternal(aCompressedPath);
	}

	@Override
	public String getTenantRoot(final String aTenantHash) {
		// The default shared tenant gets an empty root, so its paths are unchanged; "t1" gives
		// "t1/".
		if(TenantIdentifier.oDefaultShared.getTenantHash().equals(aTenantHash))
			return "";

		return aTenantHash + "/";
	}

	@Override
	public void lock(PRFile file) {
		readWriteLock.lock(getRealPathForFile(file));
	}

	@Override
	public void unlock(PRFile file) {
		readWriteLock.unlock(getRealPathForFile(file));
	}

	@Override
	public String getRealPathForFile(PRFile file) {
		// PRFileInternal instances resolve with the internal flag true and any other PRFile as
		// external; the stream getters below use the same rule.
		if(file instanceof PRFileInternal)
			return FileStorageManager.getRealPathForFile(file.getAbsolutePath(), true);
		return FileStorageManager.getRealPathForFile(file.getAbsolutePath(), false);
	}

	public static InputStream getInputStream(PRFile aFile) throws IOException
	{
		if(aFile instanceof PRFileInternal)
			return FileStorageManager.getInputStream(aFile.getAbsolutePath(), true);
		return FileStorageManager.getInputStream(aFile.getAbsolutePath(), false); 
		
	}
	
	public static OutputStream getOutputStream(PRFile aFile, boolean aAppend) throws IOException
	{
		if(aFile instanceof PRFileInternal)
			return FileStorageManager.getOutputStream(aFile.getAbsolutePath(), aAppend, true);
		return FileStorageManager.getOutputStream(aFile.getAbsolutePath(), aAppend, false);
	}
}
