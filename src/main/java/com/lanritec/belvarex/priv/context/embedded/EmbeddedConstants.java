package com.lanritec.belvarex.priv.context.embedded;

import com.lanritec.belvarex.priv.context.BaseConstants;

/**
 * Constants for Embedded initialization
 */
public interface EmbeddedConstants extends BaseConstants
{
	static final String		COPYRIGHT		= ( "Copyright (c) 2005  Pegasystems Inc." );
	static final String		VERSION			= "$Id: EmbeddedConstants.java,v 1.1 2006/10/25 17:32:10 devuser Exp $";

	/**
	 * Property key for the bootstrap setting of embedded initialization.
	 */
	static final String	BOOTSTRAP = "com.lanritec.embedded.init.bootstap";

	/**
	 * Property key telling embedded initialization whether to extract libraries.
	 */
	static final String	EXTRACT_LIBRARIES = "com.lanritec.embedded.init.extract_libraries";


	/**
	 * Property key telling embedded initialization whether agents may run.
	 */
	static final String	ALLOW_AGENTS = "com.lanritec.embedded.init.allow_agents";

	
	/**
	 * Property key for running embedded initialization in JUnit mode.
	 */
	static final String JUNIT_MODE = "com.lanritec.embedded.init.junit";
}
