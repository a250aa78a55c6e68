/*
 * Declares an abstract requestor layer over RequestorTrace whose only members register its version
 * string with ModuleVersion and create its logger.
 */
package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public abstract class RequestorImpl extends RequestorTrace {

	private static final String VERSION = ModuleVersion
			.register("$Id: RequestorImpl.java 596 2009-10-05 15:57:42Z devuserB $");
    private static final LogHelper oLog = new LogHelper( RequestorImpl.class );

}
