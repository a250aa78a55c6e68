package com.lanritec.belvarex.priv.storage;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Checked exception for storage failures. The constructors only pass their arguments on to
 * Exception.
 */
public class  FileStorageException extends Exception
{
	public static final String COPYRIGHT   = "Copyright (c) 2005  Pegasystems Inc.";                //$NON-NLS-1$
	public static final String VERSION     =
		ModuleVersion.register("$Id: FileStorageException.java 0 2019-10-10 14:59:51Z - $");              //$NON-NLS-1$

	private static final LogHelper oLog = new LogHelper(FileStorageException.class);

	/**
	 * Fixed serialVersionUID, so a serialized instance stays readable as long as this value does
	 * not change.
	 */
	private static final long serialVersionUID = -6639612186996088019L;

	/**
	 * Public constructor for derived classes.
	 */
	public FileStorageException()
	{
		super();
	}

	/**
	 * Public constructor for derived classes
	 * @param aMessage the error message
	 */
	public FileStorageException(String aMessage)
	{
		super(aMessage);
	}

	/**
	 * Public constructor for derived classes
	 * @param aMessage the error message
	 * @param aThrowable the wrapped exception
	 */
	public FileStorageException(String aMessage, Throwable aThrowable)
	{
		super(aMessage, aThrowable);
	}
}
