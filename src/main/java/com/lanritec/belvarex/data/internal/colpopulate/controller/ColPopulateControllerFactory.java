package com.lanritec.belvarex.data.internal.colpopulate.controller;

import com.lanritec.belvarex.priv.ModuleVersion;

public class ColPopulateControllerFactory
{
	private static final String VERSION = ModuleVersion.register("$Id: ColPopulateControllerFactory.java 69724 2013-09-24 19:19:02Z AlexSmith $"); //$NON-NLS-1$
	private static final String COPYRIGHT = "Copyright (c) 2011  Acme Inc."; //$NON-NLS-1$

	private ColPopulateControllerFactory()
	{
		// Controller factory class is not supposed to be instantiated
	}

	/**
	 * Create instance of the controller based on the value of resaveIndex property
	 * @param resaveIndex
	 * @return Instance of the controller implementation
	 */
	public static IColPopulateController getController(boolean resaveIndex)
	{
		// A true flag selects the embedded-property controller, which runs under a locked batch
		// requestor; false runs the population directly on the caller's thread.
		if(resaveIndex == true)
		{
			return new EmbeddedPropertyControllerImpl();
		}
		else
		{
			return new TopLevelPropertyControllerImpl();
		}
	}
}
