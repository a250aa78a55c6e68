package com.lanritec.decision.vbd.service;

import com.lanritec.decision.vbd.VBDException;

/** VBD Service initialization failed.
 *
 */
public class VBDServiceInitializationException extends VBDException
{
	/** Generated serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Public constructor.
	 */
	public VBDServiceInitializationException()
	{
		// Used when there is no message or cause to report.
		super();
	}

	/** Public constructor.
	 *
	 * @param message message for handling (might be shown to the user)
	 * @param cause exception initializing the engine
	 */
	public VBDServiceInitializationException(final String message, final Throwable cause)
	{
		// Carries the failure raised while starting the engine along with a message.
		super(message, cause);
	}

	/** Public constructor.
	 *
	 * @param message message for handling (might be shown to the user)
	 */
	public VBDServiceInitializationException(final String message)
	{
		// For a failure detected directly, with no underlying exception.
		super(message);
	}

	/** Public constructor.
	 *
	 * @param cause exception initializing the engine
	 */
	public VBDServiceInitializationException(final Throwable cause)
	{
		// Wraps the engine failure; the message comes from the cause.
		super(cause);
	}

}
