package com.lanritec.jargs.gnu;

/**
 * Abstract base class for all exceptions thrown when parsing options fail.
 * Enables a catch-all for option parsing errors.  Subclassed by
 * {@link IllegalOptionValueException} and
 * {@link UnknownOptionException}
 */
public abstract class OptionException extends Exception
{
	/**
	 * Package-private, so only subclasses in this package can build one.
	 */
	OptionException( String msg )
	{
		super( msg );
	}
}
