package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * Runtime exception for queue errors.
 *
 */
public class PRQueueException extends PRRuntimeException {
	/**
     * Version information for this class.
     */
    private static final String VERSION = ModuleVersion.register( "$Id: PRQueueException.java 16561 2011-11-02 14:00:45Z DevUserJ $" );
	/**
	 * Default serial ID for this serializable class.
	 */
	static final long serialVersionUID = 1605070119251920000L;

	/**
	 * The three constructors pass straight through to PRRuntimeException.
	 */
	public PRQueueException() {
		super();
	}

	/**
	 * Constructs a PRQueueException with the specified detail message.
	 *
	 * @param message the detail message.
	 */
	public PRQueueException(final String message) {
		super(message);
	}

	/**
	 * Constructs a PRQueueException with the specified detail message and cause.
	 *
	 * @param message		the detail message.
	 * @param cause				the cause.
	 */
	public PRQueueException(final String message, final Throwable cause) {
		super (message, cause);
	}

}
