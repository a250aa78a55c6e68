/*
 * Lets a caller poll an object for its current LogMessage, which carries status, completion and
 * error.
 */
package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface ProgressEmitter {
	 static final String VERSION = ModuleVersion.register ("$Id: ProgressEmitter.java 122400 2015-01-29 20:54:43Z JohnDoe $");
	 
	 public LogMessage getLogMessage();
	
}
