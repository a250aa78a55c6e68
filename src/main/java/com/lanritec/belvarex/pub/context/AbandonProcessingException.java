package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
   An unchecked exception that can be thrown from any method called during execution of the activity indicating that
   method call is part of ABANDON semantics, therefore, execution of current activity will be halted as soon as possible.
   
 * @see PRThread#abandonProcessing()
 * 
 */

public class AbandonProcessingException extends PRRuntimeException
{
    
    /**
     * This value is kept fixed so serialized instances stay compatible.
     */
    static final long serialVersionUID = 1605070119251920000L;

    private static final String VERSION = ModuleVersion.register("$Id: AbandonProcessingException.java 31 2009-06-24 13:38:04Z devuser1 $");

   /**
      Creates a new AbandonProcessingException.
   */
    public AbandonProcessingException()
    {
        // No message is set. Code that catches this exception should rely on its type, not its
        // text, to recognise abandon processing.
        super();
    }

    /**
    Creates a new AbandonProcessingException with the given cause.
    @param aThrowable root cause
    */
    public AbandonProcessingException(Throwable aThrowable)
    {
        super(aThrowable);
    }

   /**
    * Construct new exception using a specified severity.
    * @param aSeverity the severity of the exception.
    */
   public AbandonProcessingException(int aSeverity) {
      // The severity is passed through unchanged; its range is decided by the superclass.
      super(aSeverity);
   }

   /**
    * Create a new exception with a specified message.
    *
    * @param aMessage the String text specified for this exception.
    */
   public AbandonProcessingException(String aMessage)
   {
      super(aMessage);

   }

   /**
    * Create an exception with a message and cause.
    * @param aMessage a message about the exception that is being raised.
    * @param aCause another throwable that caused this exception.
    */
   public AbandonProcessingException(String aMessage, Throwable aCause)
   {
      super(aMessage, aCause);
   }

   /**
      * Construct new exception using a specified message name
      * and a message parameters String.
      *
      * @param aMessageName a String identifying the message text
      * @param aMessageParms a possibly empty message parameters string
      */
   public AbandonProcessingException(String aMessageName, String aMessageParms)
   {
      // The first argument is a message name and the second its parameters, which may be empty.
      super(aMessageName, aMessageParms);
   }

   /**
    * Construct new exception using specified severity, message name
    * and a message parameters String.
    *
    * @param aSeverity the severity of the exception.
    * @param aMessageName a String identifying the message.
    * @param aMessageParms possibly empty message parameter string.
    */
   public AbandonProcessingException(int aSeverity, String aMessageName, String aMessageParms) {
      // This combines a severity with a message name and its parameters, all passed through
      // unchanged.
      super(aSeverity, aMessageName, aMessageParms);
   }

}
