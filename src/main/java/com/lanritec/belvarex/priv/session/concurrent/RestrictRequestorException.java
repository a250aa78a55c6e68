package com.lanritec.belvarex.priv.session.concurrent;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * This exception is thrown when a user tries to log into and operator ID and a concurrent session is
 * detected for the operator ID.  When this exception is thrown, then it means that no new sessions can
 * be created for the session but it does not necessary mean that concurrent sessions are not allowed
 * for the operator.  The RestrictedOperator exception describes cases in which the operator ID will not
 * be allowed to have 2 active sessions in the Pega PRPC system.
 */
public class RestrictRequestorException extends PRRuntimeException {
	/**
	 * Registers this class's version string when the class is loaded.
	 */
	private static final String VERSION = ModuleVersion.register("$Id: RestrictRequestorException.java 205507 2016-07-27 11:31:42Z Robin $");
	private static final long serialVersionUID = -3959815200954725645L;
	/**
	 * All three fields are final and are set only in the constructors, so an instance never
	 * changes after it is thrown.
	 */
	private final String mOperatorId;
	private final boolean isUnauthorized;
	private final boolean invalidURL;
	/**
	 * Constructor method
	 * @param message is the text returned in the RuntimeError
	 * @param operId is the operator ID used when throwing the exception and displaying the error message.
	 * @param isUnauthorized is true if unauthorized, else false. Currently used by SimpleURLService to throw exception when unauthorized.
	 */
	public RestrictRequestorException(String message, String operId, boolean isUnauthorized) {
	  // Only the message goes to the superclass; the operator ID and flags exist only on this
	  // class.
	  super(message);
	  mOperatorId = operId;
	  this.isUnauthorized = isUnauthorized;
	  // The three-argument form never marks the URL as invalid; the four-argument constructor is
	  // needed to set it.
	  this.invalidURL = false;
	}
	
	/**
	 * Constructor method
	 * @param message is the text returned in the RuntimeError
	 * @param operId is the operator ID used when throwing the exception and displaying the error message.
	 * @param isUnauthorized is true if unauthorized, else false. Currently used by SimpleURLService to 
	 * 	    throw exception when unauthorized.
	 * @param isInvalidURL is true if unauthorized validation error happens when accessing URLs. Currently
	 * 		used by SimpleURLService to throw exception when unauthorized validation error happens when 
	 * 		accessing URLs.
	 */
	public RestrictRequestorException(String message, String operId, boolean isUnauthorized, boolean isInvalidURL) {
	  super(message);
	  mOperatorId = operId;
	  this.isUnauthorized = isUnauthorized;
	  this.invalidURL = isInvalidURL;
	}

	/**
	 * @return operator id
	 */
	public String getOperatorId() {
		// May be "NA" when a subclass had no operator ID, or null when null was passed in.
		return mOperatorId;
	}

	/**
	 * used in SimpleURLService to return true when exception is thrown when unauthorized access validation error happens
	 * @return true when exception is thrown when unauthorized access validation error happens, otherwise false
	 */
	public boolean isUnauthorized() {
		return isUnauthorized;
	}

	/**
	 * used in SimpleURLService to return true when exception is thrown when unauthorized validation error happens on URL
	 * @return true when exception is thrown when unauthorized validation error happens on URL, otherwise false
	 */
	public boolean isInvalidURL() {
		return invalidURL;
	}
}
