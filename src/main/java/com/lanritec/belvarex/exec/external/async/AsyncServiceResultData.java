/*
 * Empty abstract base for results of async services; it holds only a static version string
 * registered through ModuleVersion when loaded.
 */
package com.lanritec.belvarex.exec.external.async;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Base class for the results from any type of async service that has been initiated using async services manager.
 */
public abstract class AsyncServiceResultData {
	private static final String	VERSION = ModuleVersion.register("$Id: AsyncServiceResultData.java 127813 2015-03-12 05:34:35Z DevThree $");
}
