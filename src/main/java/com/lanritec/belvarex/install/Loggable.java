/*
 * Sends messages to a given java.util.logging Logger, plain ones at INFO and error ones at
 * WARNING, with or without a throwable.
 */
package com.lanritec.belvarex.install;

import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Simple utility class the main functionality of which is to log messages using the logger
 */
public class Loggable
{
	private static final String VERSION = "$Id: Loggable.java 178204 2016-02-25 07:19:13Z AlexMorgan $";
	
    /**
     * Supplied by the caller, so messages reach whatever handlers that logger already has.
     */
    private final Logger logger;

    public Loggable(final Logger logger)
    {
        this.logger = logger;
    }

    public void writeMessage(String msg)
    {
        logger.info(msg);
    }

    public void writeErrorMessage(String msg)
    {
        logger.warning(msg);
    }

    public void writeException(Throwable aThrowable, String msg)
    {
        // Exceptions logged here go out at INFO, so a handler set to WARNING drops them.
        logger.log(Level.INFO, msg, aThrowable);
    }

    public void writeErrorException(Throwable aThrowable, String msg)
    {
        logger.log(Level.WARNING, msg, aThrowable);
    }
    
}
