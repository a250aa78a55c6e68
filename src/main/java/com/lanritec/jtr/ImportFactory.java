/*
 * Declares how a name string becomes an Import, optionally forced to be on-demand.
 */
package com.lanritec.jtr;

import com.lanritec.jtr.types.Import;

public interface ImportFactory {

	static final String VERSION = "$Id: ImportFactory.java 181126 2016-03-10 20:52:18Z CaseyRivers $";

	public Import parse(String name, boolean forceOnDemand);
}
