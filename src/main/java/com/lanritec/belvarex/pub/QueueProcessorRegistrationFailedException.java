package com.lanritec.belvarex.pub;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Unlike PRRuntimeException, it has no severity or parameter constructors; the others resolve
 * messages and record status the same way.
 */
public class QueueProcessorRegistrationFailedException extends RuntimeException
{
  private static final String VERSION = ModuleVersion
      .register("$Id: PRRuntimeException.java 62112 2013-07-15 09:07:58Z DevFive $");
  
  static final long serialVersionUID = 1605070119251920001L;
  
  /**
   * The default message equals PRRuntimeException's, so the default message alone does not tell
   * the two apart.
   */
  private static String sDefaultMessage = "PRRuntimeException";
  
  // Diagnostic ID can be null if there is no available thread/requestor
  private String mDiagID = null;
  
  /**
   * Constructs a new QueueProcessorRegistrationFailedException with the default message.
   */
  public QueueProcessorRegistrationFailedException()
  {
    super(QueueProcessorRegistrationFailedException.sDefaultMessage);
    // Records the default message with severity 30 on the thread's step status, when that status
    // exists.
    PRException.setStatus(QueueProcessorRegistrationFailedException.sDefaultMessage, null);
    this.mDiagID = PRException.getExceptionDiagId();
  }
  
  /**
   * Constructs a new QueueProcessorRegistrationFailedException with the specified cause and the default exception message.
   * 
   * @param aCause
   *          the cause of the exception
   */
  public QueueProcessorRegistrationFailedException(Throwable aCause)
  {
    super(QueueProcessorRegistrationFailedException.sDefaultMessage, aCause);
    PRException.setStatus(QueueProcessorRegistrationFailedException.sDefaultMessage, null);
    this.mDiagID = PRException.getExceptionDiagId();
  }
  
  /**
   * Constructs a new QueueProcessorRegistrationFailedException with the specified message.
   * 
   * @param aMessage
   *          the detail message (used when translating exceptions into user-friendly messages). This is the name of an error message or sentence
   *          rule that resolves to a user-friendly error message.
   */
  public QueueProcessorRegistrationFailedException(String aMessage)
  {
    // The id is resolved to rule text for getMessage, while the status receives the raw id.
    super(PRException.getRuleMessage(aMessage));
    PRException.setStatus(aMessage, null);
    this.mDiagID = PRException.getExceptionDiagId();
  }
  
  /**
   * Constructs a new QueueProcessorRegistrationFailedException instance with the specified message id and cause.
   * 
   * @param aMessage
   *          the detail message (used when translating exceptions into user-friendly messages). This is the name of an error message or sentence
   *          rule that resolves to a user-friendly error message.
   * @param aCause
   *          the cause of the exception
   */
  public QueueProcessorRegistrationFailedException(String aMessage, Throwable aCause)
  {
    super(PRException.getRuleMessage(aMessage), aCause);
    PRException.setStatus(aMessage, null);
    this.mDiagID = PRException.getExceptionDiagId();
  }
}
