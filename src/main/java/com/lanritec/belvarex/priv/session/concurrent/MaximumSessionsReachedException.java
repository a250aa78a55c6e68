package com.lanritec.belvarex.priv.session.concurrent;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Indicates that the maximum number of concurrent authenticated sessions was reached.
 */
@SuppressWarnings("squid:S1948")
public class MaximumSessionsReachedException extends RestrictRequestorException {

	/**
	 * Standard
	 */
	private static final long serialVersionUID = 3603659002611131295L;
	/**
	 * Registers this class's version string when the class is loaded.
	 */
	private static final String VERSION = ModuleVersion.register("$Id: MaxSessionsRuntimeException.java 190898 2016-05-04 13:17:47Z PatReyes $");

	
	/**
	 * The message is "" and the operator is the placeholder "NA"; the unauthorized flag is always
	 * false for this subtype.
	 */
	public MaximumSessionsReachedException() {
	  super("", "NA", false);
    }
	

	/**
	 * Alternate constructor
	 * @param s - pass in a message
	 */
	public MaximumSessionsReachedException(String s) {
	  // No operator is known here, so "NA" is stored in place of one.
	  super(s, "NA", false);
	}

	
	/**
     * Constructor method
     * @param message pass the message to be displayed
     * @param operId pass the operator ID
     */
	public MaximumSessionsReachedException(String message, String operId) {
	  // The unauthorized flag is fixed at false; only the message and operator vary.
	  super(message, operId, false);
	}
}
