package com.lanritec.platform.environment.configuration.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

public class DataSourceCreationException extends Exception
{
	private final static String VERSION = ModuleVersion.register("$Id:$");

	private static final long serialVersionUID = 1L;

	/**
	 * Description of DataSourceCreationException
	 * 
	 * @param name
	 *            - name of the data source
	 * 
	 */
	public DataSourceCreationException(String name)
	{
		// The message carries the data source name for locating the failing definition.
		super("Creation of data source [" + name + "] failed.");
	}

	/**
	 * Description of DataSourceCreationException
	 * 
	 * @param t
	 *            - the throwable
	 */
	DataSourceCreationException(Throwable t)
	{
		super(t);
	}

	/**
	 * Description of DataSourceCreationException
	 * 
	 * @param name
	 *            - name of the data source
	 * @param t
	 *            - the throwable
	 */
	DataSourceCreationException(String name, Throwable t)
	{
		// Keeps both the name in the message and the underlying cause.
		super("Creation of data source [" + name + "] failed.", t);
	}
}
