/*
 * Passes the storage's mStorageRoot, the stored path and the append flag to
 * FilesystemStorage._getOutputStream_privact from run, so the open can be handed to
 * AccessController.doPrivileged.
 */
package com.lanritec.belvarex.storage.fs.direct;

import java.security.PrivilegedExceptionAction;

/**
 * Opens an OutputStream on a file of a FilesystemStorage inside a privileged block.
 */
class FilesystemStorageClosure3 implements PrivilegedExceptionAction
{
	private final FilesystemStorage mStorage;
	private final String mPath;
	private final boolean mAppend;

	FilesystemStorageClosure3(FilesystemStorage aStorage, String aPath, boolean aAppend)
	{
		mStorage = aStorage;
		mPath = aPath;
		mAppend = aAppend;
	}

	public Object run() throws Exception
	{
		// The root is read from the storage when run executes, not when the action is built.
		return FilesystemStorage._getOutputStream_privact(mStorage.mStorageRoot, mPath, mAppend);
	}
}
