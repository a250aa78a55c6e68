/*
 * Holds the conclusion cache type that a clear job should target, set once in the constructor and
 * read through getConclusionCacheType.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobinput;

import com.lanritec.belvarex.priv.ModuleVersion;

public class ConclusionCacheClearJobInput extends SystemOperationsJobInput { 	

	private static final String VERSION = ModuleVersion.register("$Id$");
	private static final long serialVersionUID = 1L;
	/**
	 * Stored without validation, so a null or empty type reaches the job unchanged.
	 */
	private String conclusionType;

	/**
	 * @param conclusionType the conclusion cache type to clear
	 */


	public ConclusionCacheClearJobInput(String conclusionType) {
		this.conclusionType = conclusionType;
	}

	public String getConclusionCacheType() {	
		return conclusionType;
	}
}
