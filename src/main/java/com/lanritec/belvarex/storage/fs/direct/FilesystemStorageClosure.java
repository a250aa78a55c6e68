/*
 * Holds a root path for FilesystemStorage._init_privact and returns that call's result from run,
 * so the call can be handed to AccessController.doPrivileged.
 */
package com.lanritec.belvarex.storage.fs.direct;

import java.security.PrivilegedExceptionAction;

/**
 * Checks and creates the root path of a FilesystemStorage inside a privileged block.
 */
class FilesystemStorageClosure implements PrivilegedExceptionAction
{
	private final FilesystemStorage mStorage;
	private final String mRootPath;

	FilesystemStorageClosure(FilesystemStorage aStorage, String aRootPath)
	{
		mStorage = aStorage;
		mRootPath = aRootPath;
	}

	public Object run() throws Exception
	{
		return FilesystemStorage._init_privact(mRootPath);
	}
}
