/*
 * Declares a list specification that, beyond the internal list contract, also supplies a
 * result-set packager, a maximum result count and a fetch size.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.InternalListSpecification;
import com.lanritec.belvarex.priv.ModuleVersion;

public interface SQLResultSetSpecification extends InternalListSpecification 
{
	/**
	 * Interface fields are implicitly public, static and final, so this holds the value
	 * ModuleVersion.register returns.
	 */
	static final String VERSION = ModuleVersion.register("$Id: $");

 	public ResultSetResultPackager getResultSetPackager();
	
   	/**
   	 * Get the max result count.
   	 */
    public int getMaxResultCount();

	/**
   	 * Get the fetch size.
   	 */
    public int getFetchSize();


}
