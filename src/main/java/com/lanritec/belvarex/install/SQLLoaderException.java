package com.lanritec.belvarex.install;

/**
 * Exceptions that occur during a schema load.
 */
public class SQLLoaderException extends RuntimeException
{
    private static final long serialVersionUID = -7528777150290491521L;
	private static final String VERSION = "$Id: SQLLoaderException.java 178204 2016-02-25 07:19:13Z AlexMorgan $";

    /**
     * Basic constructor. Overwrites {@link RuntimeException} with the given exception message.
     *
     * @param message Exception message
     */
    public SQLLoaderException(String message)
    {
        // An unchecked exception, so callers are not forced to catch load failures.
        super(message);
    }

    /**
     * Advanced constructor. Overwrites {@link RuntimeException} with the given message and cause.
     *
     * @param message Exception message
     * @param cause   The cause of the exception - rethrown to be caught by the parent.
     */
    public SQLLoaderException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
