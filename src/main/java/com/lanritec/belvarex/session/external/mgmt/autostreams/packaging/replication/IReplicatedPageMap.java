/*
 * Declares a lookup that returns the IReplicatedPage stored under a given page name.
 */
package com.lanritec.belvarex.session.external.mgmt.autostreams.packaging.replication;

import com.lanritec.belvarex.priv.ModuleVersion;

public abstract interface IReplicatedPageMap {

	public static final String VERSION = ModuleVersion.register("$Id: IReplicatedPageMap.java 202112 2016-07-06 12:01:54Z AlexMorgan $");
	
	public abstract IReplicatedPage getReplicatedPage(String pageName);
	
}
