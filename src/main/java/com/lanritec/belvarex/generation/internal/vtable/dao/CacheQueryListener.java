/*
 * Receives each virtual table row accessor and its rule table name from the query processor,
 * before the collector adds that row.
 */
package com.lanritec.belvarex.generation.internal.vtable.dao;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableDatabaseRowAccessor;

public interface CacheQueryListener<I extends VirtualTableDatabaseRowAccessor> {
	String VERSION = ModuleVersion.register("$Id: CacheQueryListener.java 100237 2014-08-04 19:15:47Z SamSample $");
	
	void notify(I aAccessor, String aRuleTableName);
	
}
