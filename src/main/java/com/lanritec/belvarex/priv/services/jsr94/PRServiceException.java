package com.lanritec.belvarex.priv.services.jsr94;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The PRServiceException is the (checked) exception thrown in the ServerSide of the
 * Jsr94 Service Interface Layer.
 */
public class PRServiceException extends Exception
{

    /** Pega Copyright */
    public static final String COPYRIGHT =
        "Copyright (c) 2003  Pegasystems Inc.";

    /** Pega Revision and History */
    public static final String VERSION =
        ModuleVersion.register("$Id: PRServiceException.java 0 2019-10-10 14:59:50Z - $");

    static final long serialVersionUID = 1605070119251920001L;

    //============================================================
    // DEFINE MEMBER VARIABLES
    //============================================================
    //Error types
    /**
     * Member variable holding the type of error
     */
    private int mErrorType;

    //Constants for defining error types.
    public final static int INVALID_STATE = 1;
    /**
     * Error type codes are stored as given. Constructors without an error type leave mErrorType at
     * 0, which matches none of these constants.
     */
    public final static int INVALID_SESSION = 2;
    public final static int SERVICE_EXECUTION_ERROR = 3;
    public final static int SERVICE_INFO_ERROR = 4;

// ============================================================
// END OF MEMBER DATA DECLARATIONS
// ============================================================

// ==================================================================
// METHOD Constructor PRServiceException()
// ==================================================================
/**
 * Constructor for PRServiceException
 */
public PRServiceException()
{
    super();

}   //  END PRServiceException()


// ==================================================================
// METHOD PRServiceException (String aMsg)
// ==================================================================
/**
 * Constructor for PRServiceException
 * @param aMsg Message to be registered with exception
 */
public PRServiceException(String aMsg)
{
    super(aMsg);

}   //  END PRServiceException (String aMsg)


// ==================================================================
// METHOD PRServiceException(Throwable aException)
// ==================================================================
/**
 * Constructor for PRServiceException
 * @param aException Exception that caused the error
 */
public PRServiceException(Throwable aException)
{
    // The message is the cause's toString, so it includes the class name. A null argument throws
    // NullPointerException here.
    super (aException.toString(), aException);

}   //  END PRServiceException(Throwable aException)


// ==================================================================
// METHOD Constructor PRServiceException(int aErrorType)
// ==================================================================
/**
 * Constructor for PRServiceException.
 * This constructor is used to register the type of
 * error thrown.
 * @param aErrorType denotes the ErrorType
 */
public PRServiceException(int aErrorType)
{
    super();
    this.mErrorType = aErrorType;

}   //  END PRServiceException(int aErrorType)


/**
 * Constructor for PRServiceException
 * @param aMsg Message to be registered with the exception
 * @param aException Exception that caused the error
 */
public PRServiceException(String aMsg, Exception aException)
{
    super(aMsg, aException);

}   //  END PRServiceException


//==================================================================
//METHOD Constructor PRServiceException(int aErrorType, String aMsg)
//==================================================================
/**
* Constructor for PRServiceException
* This constructor is used to set the error type and the
* given message.
* @param aErrorType denotes the ErrorType
* @param aMsg Message to be registered with the exception
*/
public PRServiceException(int aErrorType, String aMsg)
{
   super(aMsg);
   this.mErrorType = aErrorType;

}   //  END PRServiceException(int aErrorType, String aMsg)


//==================================================================
//METHOD PRServiceException(int aErrorType, Exception aException)
//==================================================================
/**
* Constructor for PRServiceException
* This constructor is used to set the error type; the message
* is taken from the causing exception.
* @param aErrorType denotes the ErrorType
* @param aException Exception that caused the error
*/
public PRServiceException(int aErrorType, Exception aException)
{
    // The message comes from the cause's getMessage and may be null. A null cause throws
    // NullPointerException.
    super(aException.getMessage(), aException);
   this.mErrorType = aErrorType;

}   //  END PRServiceException(int aErrorType, Exception aException)


//==================================================================
//METHOD PRServiceException(int aErrorType, String aMsg, Exception aException)
//==================================================================
/**
* Constructor for PRServiceException
* This constructor is used to set the error type and the
* given message.
* @param aErrorType denotes the ErrorType
* @param aMsg Message to be registered with the exception
* @param aException Exception that caused the error
*/
public PRServiceException(int aErrorType, String aMsg, Exception aException)
{
    super(aMsg, aException);
   this.mErrorType = aErrorType;

}   //  END PRServiceException(int aErrorType, String aMsg, Exception aException)


//==================================================================
//METHOD getCausedByException()
//==================================================================
/**
* returns the exception that caused this exception to be thrown
* @return exception that caused this exception to be thrown
*/
public Throwable getCausedByException()
{
    // This returns the standard Throwable cause, as set by the constructors that take an
    // exception.
    return getCause();

}   //  END getCausedByException()


//==================================================================
//METHOD getErrorType()
//==================================================================
/**
* returns the type of error that caused
* this exception to be thrown.
* @return ErrorType
*/
public int getErrorType()
{
    return mErrorType;

}   //  END getErrorType()

}   //  END class PRServiceException
