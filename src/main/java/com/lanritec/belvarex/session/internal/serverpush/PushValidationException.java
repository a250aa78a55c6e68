package com.lanritec.belvarex.session.internal.serverpush;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.serverpush.PushException;

/**
 * Subclass of PushException. To be used for throwing exceptions from Push Service Modules during validation process.
 */
public class PushValidationException extends PushException
{
  private static final long serialVersionUID = -4520979791604588717L;

  private static final String VERSION = ModuleVersion.register("$Id: PushValidationException.java 202275 2016-07-07 09:53:08Z devuser $");

  /**
   * Fixed at construction; every constructor sets it, so getErrorCode returns the code the caller
   * supplied.
   */
  private final PushEngineErrorCode mErrorCode;

  /**
   * Construct with a specific message and a specific cause.
   *
   * @param aMessage    a message specific to this exception
   * @param aThrowable  throwable that cause this exception
   */
  public PushValidationException(PushEngineErrorCode mPushEngineError, String aMessage, Throwable aThrowable)
  {
    super(aMessage, aThrowable);
    this.mErrorCode = mPushEngineError;

  }

  /**
   * Construct with a specific message.
   *
   * @param aMessage    a message specific to this exception
   */
  public PushValidationException(PushEngineErrorCode mPushEngineError, String aMessage)
  {
    super(aMessage);
    this.mErrorCode = mPushEngineError;

  }

  /**
   * Construct with just error code.
   * Error code must have been initialized with a message description.
   */
  public PushValidationException(PushEngineErrorCode mPushEngineError)
  {
    // The message comes from the error code, so a null code throws NullPointerException before the
    // code is stored.
    super(mPushEngineError.getDescription());
    this.mErrorCode = mPushEngineError;
  }


  public PushEngineErrorCode getErrorCode()
  {
    return mErrorCode;
  }


}
