/*
 * Callback contract that handles session records one by one through process, with a separate
 * postProcess step.
 */
package com.lanritec.platform.presence.datastore.database;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface RecordProcessorDatabase {
    public static final String VERSION = ModuleVersion.register("$Id$");
    
    public boolean process(SessionRecord record);

	
	public void postProcess();
}
