/*
 * Passes the storage's mStorageRoot and the stored path to
 * FilesystemStorage._getInputStream_privact from run, so the open can be handed to
 * AccessController.doPrivileged.
 */
package com.lanritec.belvarex.storage.fs.direct;

import java.security.PrivilegedExceptionAction;

/**
 * Opens an InputStream on a file of a FilesystemStorage inside a privileged block.
 */
class FilesystemStorageClosure2 implements PrivilegedExceptionAction
{
	private final FilesystemStorage mStorage;
	private final String mPath;

	FilesystemStorageClosure2(FilesystemStorage aStorage, String aPath)
	{
		mStorage = aStorage;
		mPath = aPath;
	}

	public Object run() throws Exception
	{
		// The root is read from the storage when run executes, not when the action is built.
		return FilesystemStorage._getInputStream_privact(mStorage.mStorageRoot, mPath);
	}
}
