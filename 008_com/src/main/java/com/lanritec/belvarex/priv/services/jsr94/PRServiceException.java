package com.lanritec.belvarex.priv.services.jsr94;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This exception is to be thrown in case there is a Service Error or Service Externalization Error.
 *
 *
 */
public class PRServiceException extends Exception
{

    /** Version information */
    private static final String VERSION = ModuleVersion.register("$Id: PRServiceException.java 31 2009-06-24 13:38:04Z dvance $");

    /**
     * The serialVersionUID is fixed so that serialized instances stay compatible while the class
     * changes; it differs from the one in ServiceInfo by one digit only.
     */
    static final long serialVersionUID = 1605070119251920001L;

    /**
     * Stays 0 unless a constructor taking an error type is used, and 0 matches none of the type
     * constants below.
     */
    private int mErrorType;

    /**
     * Signifies that there is an error with the State of the Server  
     */
    public static final int INVALID_STATE = 1;

    /**
     * Signifies that there is an error with the Server Session
     */
    public static final int INVALID_SESSION = 2;
    
    /**
     * Signifies that Service could not be executed properly
     */
    public static final int SERVICE_EXECUTION_ERROR = 3;
    
    /**
     * Signifies that there was an error while obtaining the Service metadata, or invoke the service
     * using metadaata.
     */
    public static final int SERVICE_INFO_ERROR = 4;

    /**
     * Default Constructor
     */
    public PRServiceException()
    {
    }

    /**
     * Alternate Constructor
     * 
     * @param aMsg
     */
    public PRServiceException( String aMsg )
    {

        // Call the Super Class Constructor
        super( aMsg );
    }

    /**
     * Alternate Constructor
     * 
     * @param aException
     */
    public PRServiceException( Throwable aException )
    {

        // Call the Super Class constructor
        super( aException.toString(), aException );

    }

    /**
     * Alternate Constructor
     * 
     * @param errortype
     */
    public PRServiceException( int errortype )
    {
        // No message or cause is set here, so getMessage() returns null and callers have to rely
        // on getErrorType().
        mErrorType = errortype;
    }

    /**
     * Alternate Constructor
     * 
     * @param aMsg
     * @param aException
     */
    public PRServiceException( String aMsg, Exception aException )
    {

        // Call the Super Class Constructor
        super( aMsg, aException );
    }

    /**
     * Alternate Constructor
     * 
     * @param errortype
     * @param aMsg
     */
    public PRServiceException( int errortype, String aMsg )
    {

        // Call the Super Class Constructor
        super( aMsg );

        mErrorType = errortype;
    }

    /**
     * Alternate Constructor
     * 
     * @param errortype
     * @param aException
     */
    public PRServiceException( int errortype, Exception aException )
    {

        // Call the Super Class Constructor
        super( aException.getMessage(), aException );

        // The message is taken from the cause, so it is null whenever the cause carries no
        // message; a null cause fails with a NullPointerException before the type is stored.
        mErrorType = errortype;
    }

    /**
     * Alternate Constructor
     * 
     * @param errortype
     * @param aMsg
     * @param aException
     */
    public PRServiceException( int errortype, String aMsg, Exception aException )
    {

        // Call the Super Class Constructor
        super( aMsg, aException );

        mErrorType = errortype;
    }

    /*
     * Member functions
     */

    /**
     * This method returns the exception that has caused PRServiceException.
     * 
     * @return the cause of this exception
     */
    public Throwable getCausedByException()
    {
        // Same as getCause(); whatever cause was passed to the constructor, or null when none was
        // given.
        return getCause();
    }

    
    /**
     * Returns the error type for the exception.
     * @return the error type
     */
    public int getErrorType()
    {
        // Returns 0 when no error type was supplied, so callers should not treat 0 as one of the
        // defined types.
        return mErrorType;
    }
}
